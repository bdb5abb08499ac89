/*
 * Receives sniffed video URLs together with the chosen index and request details.
 */
package com.tencent.mtt.video.browser.export.player;

import java.util.List;

public interface ISnifferObserver {
    void onSniffCompleted(List<String> videoUrls, int selectedIndex, int type, String refPage, String ua);
}
