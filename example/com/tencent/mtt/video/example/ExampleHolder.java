package com.tencent.mtt.video.example;

import android.os.Bundle;

import com.tencent.mtt.video.browser.export.player.ILocalFileLister;
import com.tencent.mtt.video.browser.export.player.IPlayConfirmController;
import com.tencent.mtt.video.browser.export.player.IVipPlayController;
import com.tencent.mtt.video.browser.export.player.OnPlayConfirmListener;
import com.tencent.mtt.video.browser.export.player.ui.IH5VideoMediaController;
import com.tencent.mtt.video.browser.export.player.ui.IH5VideoQbAbilityControllerHolder;
import com.tencent.mtt.video.browser.export.player.ui.IVideoCpInfoController;
import com.tencent.mtt.video.browser.export.player.ui.VideoMediaAbilityControllerBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host's controllers for the player: the VIP one it is given, and the CP-info rules, read from the
 * page's CP info ({"can":[abilities the CP serves: 1 cache, 2 clarity switch], "clarity": how many clarities}). No other controller.
 */
public class ExampleHolder implements IH5VideoQbAbilityControllerHolder, IVideoCpInfoController {
    final IVipPlayController vip;

    public ExampleHolder(IVipPlayController vip) {
        this.vip = vip;
    }

    static JSONObject cpInfo(Bundle data) {
        try {
            return new JSONObject(data.getString("cp_info", ""));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public boolean can(int ability, Bundle data) {
        JSONArray can = cpInfo(data).optJSONArray("can");
        for (int i = 0; can != null && i < can.length(); i++)
            if (can.optInt(i) == ability)
                return true;
        return false;
    }

    public int getClarity(Bundle data) {
        return cpInfo(data).optInt("clarity");
    }

    public void reqCpAction(Bundle data) {
        System.out.println("host: cp " + cpInfo(data).optString("cp") + " action " + data.getByte("action_type")
                + " clarity " + data.getInt("clarity", -1));
    }

    public IVideoCpInfoController getVideoCpInfoController() { return this; }
    public IVipPlayController getVipPlayController() { return vip; }
    public ILocalFileLister getLocalFileLister(String videoUrl) { return null; }
    public IPlayConfirmController getPlayerConfirmController(OnPlayConfirmListener listener) { return null; }
    public VideoMediaCacheAbilityController getCacheVideoController(IH5VideoMediaController c) { return null; }
    public VideoMediaAbilityControllerBase getCollectController(IH5VideoMediaController c) { return null; }
    public VideoMediaDlnaAbilityController getDLNAController(IH5VideoMediaController c) { return null; }
    public VideoMediaAbilityControllerBase getEpisodeController(IH5VideoMediaController c) { return null; }
    public VideoMediaAbilityControllerBase getLiveController(IH5VideoMediaController c) { return null; }
    public VideoMediaAbilityControllerBase getShareController(IH5VideoMediaController c) { return null; }
    public IH5VideoErrorController getErrorController(IH5VideoMediaController c) { return null; }
}
