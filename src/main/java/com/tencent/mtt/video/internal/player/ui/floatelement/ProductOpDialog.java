/*
 * Builds a frame around a web view supplied by the caller. The page sits below a bar-high strip
 * that holds the site's host name on the left and a close icon on the right. A progress bar and an
 * error text are centred on top, both hidden at first. Loading begins in the constructor.
 * showDialog, relayout and dismiss add, resize and remove the frame through the host, sized each
 * time to four fifths of the display. dismiss also removes and destroys the web view.
 */
package com.tencent.mtt.video.internal.player.ui.floatelement;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.common.resources.TESResources;
import com.tencent.common.utils.UrlUtils;
import com.tencent.mtt.video.browser.export.player.IVideoWebViewProxy;
import com.tencent.mtt.video.browser.export.player.ui.IH5VideoMediaController;
import com.tencent.mtt.video.internal.player.ui.H5VideoProductOperationController;

/**
 * The recommendation page of the product operations: the host's web view floating over the player,
 * with a link to the site (id 11), a close button (id 12) and loading and error states.
 * The page starts loading at once; the dialog shows when the controller says so.
 */
public class ProductOpDialog {
    private final IH5VideoMediaController host;
    private final IVideoWebViewProxy webView;
    private final String showType;
    private final FrameLayout root;
    private final View home;
    private final View close;
    private final ProgressBar loading;
    private final TextView error;
    /**
     * Set by showDialog and cleared by dismiss. It is the only record of whether the frame is
     * attached to the host.
     */
    private boolean showing;

    public ProductOpDialog(IH5VideoMediaController host, H5VideoProductOperationController controller, Context context,
            IVideoWebViewProxy webView, String type, String url) {
        this.host = host;
        this.webView = webView;
        this.showType = type;
        root = new FrameLayout(context);
        root.setBackgroundColor(TESResources.getColor("video_bar_bg"));
        int bar = TESResources.getDimensionPixelSize("video_dp_40");
        View page = webView.getView();
        // A view can have only one parent, so the page is detached from any earlier container
        // first. Otherwise addView would throw.
        if (page.getParent() instanceof ViewGroup) {
            ((ViewGroup) page.getParent()).removeView(page);
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // The page starts below the top strip. The same bar size sets the strip's height and the
        // close icon's width and height.
        lp.topMargin = bar;
        root.addView(page, lp);

        TextView site = new TextView(context);
        // Only the host part of the URL is shown, as the site label.
        site.setText(UrlUtils.getHost(url));
        site.setTextColor(Color.WHITE);
        site.setGravity(Gravity.CENTER_VERTICAL);
        int pad = TESResources.getDimensionPixelSize("video_dp_12");
        site.setPadding(pad, 0, pad, 0);
        home = site;
        // Ids 11 and 12 let the single listener passed to setClickListener tell the site link from
        // the close button.
        home.setId(11);
        root.addView(home, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                bar, Gravity.TOP | Gravity.LEFT));

        ImageView closeIcon = new ImageView(context);
        closeIcon.setImageDrawable(TESResources.getDrawable("video_small_window_close"));
        closeIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        close = closeIcon;
        close.setId(12);
        root.addView(close, new FrameLayout.LayoutParams(bar, bar, Gravity.TOP | Gravity.RIGHT));

        loading = new ProgressBar(context);
        loading.setVisibility(View.GONE);
        root.addView(loading, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        error = new TextView(context);
        error.setText(TESResources.getText("video_no_recomm_becauseof_no_network"));
        error.setTextColor(Color.WHITE);
        error.setVisibility(View.GONE);
        root.addView(error, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Loading starts here, before the dialog is shown, so the page may already be loaded when
        // showDialog runs.
        webView.loadUrl(url);
    }

    public void setClickListener(View.OnClickListener listener) {
        home.setOnClickListener(listener);
        close.setOnClickListener(listener);
    }

    public void showDialog() {
        // The guard keeps a second call from adding the same frame to the host twice.
        if (!showing) {
            showing = true;
            host.showAbsoluteView(root, layoutParams());
        }
    }

    public boolean isDialogShowing() {
        return showing;
    }

    public String getShowType() {
        return showType;
    }

    // After a rotation: four fifths of the new screen.
    public void relayout() {
        if (showing) {
            // Reapplies a size computed from the current display metrics. While hidden it does
            // nothing, since showDialog computes fresh params anyway.
            root.setLayoutParams(layoutParams());
        }
    }

    public void setLoadingVisibility(int visibility) {
        loading.setVisibility(visibility);
    }

    public void setErrorVisibility(int visibility) {
        error.setVisibility(visibility);
    }

    public void setContentVisibility(int visibility) {
        root.setVisibility(visibility);
    }

    // Takes the dialog away and frees its web view.
    public void dismiss() {
        if (showing) {
            showing = false;
            host.dismissAbsoluteView(root);
        }
        // The web view is removed and destroyed even if the dialog never showed, because loading
        // started in the constructor.
        root.removeView(webView.getView());
        webView.destroy();
    }

    private FrameLayout.LayoutParams layoutParams() {
        DisplayMetrics dm = root.getResources().getDisplayMetrics();
        // Uses integer math. A 1080 by 1920 display gives 864 by 1536, and a width of 1081 also
        // gives 864 because 4324 / 5 truncates.
        return new FrameLayout.LayoutParams(dm.widthPixels * 4 / 5, dm.heightPixels * 4 / 5, Gravity.CENTER);
    }
}
