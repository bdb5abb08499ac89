/*
 * Sets the styled advert text shown in the player's bottom bar.
 */
package com.tencent.mtt.video.browser.export.player.ui;

import android.text.SpannableString;

public interface IBottomBarAdvController {
    void setBottomBarAdvText(SpannableString text);
}
