/*
 * Exposes a single show call for a hint.
 */
package com.tencent.mtt.video.browser.export.player.ui;

public interface IMiUIFloatWndHinter {
    void show();
}
