package com.tencent.mtt.video.example;

import android.content.Context;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import com.tencent.mtt.video.browser.export.player.IVipPlayController;
import com.tencent.mtt.video.browser.export.player.ui.IBottomBarAdvController;
import com.tencent.mtt.video.browser.export.player.ui.IFloatAdvController;
import com.tencent.mtt.video.browser.export.player.ui.IFloatAdvProvider;
import com.tencent.mtt.video.browser.export.player.ui.IPopAdvController;

/**
 * The host's VIP play controller, as a plain stand-in: the user has no VIP rights, so the player starts
 * and seeks by itself; once a video shows, the host's one advert text goes up as a float ad, a bottom-bar
 * text and a pop-up, and a click on the bottom-bar ad takes them all down.
 */
public class ExampleVipPlay implements IVipPlayController, IFloatAdvProvider, IVipPlayController.IBottomBarAdvProvider,
        IVipPlayController.IPopAdvProvider {
    final Context context;
    final String advText;
    IFloatAdvController floatAdv;
    IBottomBarAdvController barAdv;
    IPopAdvController popAdv;
    View floatView;

    public ExampleVipPlay(Context context, String advText) {
        this.context = context;
        this.advText = advText;
    }

    public boolean reqStart() { return false; }
    public boolean reqSeek(int msec) { return false; }
    public int getCurrentPosition(int playerPosition) { return playerPosition; }
    public void onSeekCompleted() {}
    public boolean isVipUser() { return false; }
    public IBottomBarAdvProvider getBottomBarAdvProvider() { return this; }
    public IPopAdvProvider getPopAdvProvider() { return this; }
    public IFloatAdvProvider getFloatAdvProvider() { return this; }
    public void setFloatAdvController(IFloatAdvController controller) { floatAdv = controller; }
    public void setBottomBarAdvController(IBottomBarAdvController controller) { barAdv = controller; }
    public void setPopAdvController(IPopAdvController controller) { popAdv = controller; }

    public View getFloatAdvView() {
        if (floatView == null)
            floatView = text();
        return floatView;
    }

    public void onVideoShowing() {
        if (floatAdv != null)
            floatAdv.reqShowFloatAdv(this);
        if (barAdv != null)
            barAdv.setBottomBarAdvText(new SpannableString(advText));
        if (popAdv != null)
            popAdv.reqShowPopAdv(text());
    }

    public void onAdvOnClick() {
        if (floatAdv != null)
            floatAdv.reqHideAdv(this);
        if (barAdv != null)
            barAdv.setBottomBarAdvText(null);
        if (popAdv != null)
            popAdv.reqHidePopAdv();
    }

    TextView text() {
        TextView t = new TextView(context);
        t.setText(advText);
        return t;
    }
}
