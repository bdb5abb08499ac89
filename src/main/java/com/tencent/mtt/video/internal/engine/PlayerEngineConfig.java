/*
 * A lazily created singleton over one SharedPreferences file; each setter writes its key with
 * apply, and each getter reads it with false as the default.
 */
package com.tencent.mtt.video.internal.engine;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Player settings kept in SharedPreferences: the last decode type and the guides already shown.
 */
public class PlayerEngineConfig {
    private static PlayerEngineConfig instance;
    private final SharedPreferences prefs;

    private PlayerEngineConfig() {
        // VideoManager.init must have run first: before it the application context is null and
        // this throws a NullPointerException.
        prefs = VideoManager.getInstance().getApplicationContext().getSharedPreferences("video_engine_config", Context.MODE_PRIVATE);
    }

    /**
     * synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized PlayerEngineConfig getInstance() {
        if (instance == null)
            instance = new PlayerEngineConfig();
        return instance;
    }

    public void setDecodeType(int decodeType) {
        prefs.edit().putInt("decode_type", decodeType).apply();
    }

    public boolean isGuideShown() {
        return prefs.getBoolean("guide_shown", false);
    }

    public void setGuideShown(boolean shown) {
        prefs.edit().putBoolean("guide_shown", shown).apply();
    }

    public boolean isSeekGuideShown() {
        return prefs.getBoolean("seek_guide_shown", false);
    }

    public void setSeekGuideShown(boolean shown) {
        prefs.edit().putBoolean("seek_guide_shown", shown).apply();
    }
}
