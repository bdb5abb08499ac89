/*
 * Supplies a floating advert view and receives the controller that shows and hides it.
 */
package com.tencent.mtt.video.browser.export.player.ui;

import android.view.View;

public interface IFloatAdvProvider {
    View getFloatAdvView();

    void setFloatAdvController(IFloatAdvController controller);
}
