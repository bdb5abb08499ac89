// Stand-in for the host application's settings: booleans in the SharedPreferences file "public_settings"
// under the keys "video_product_jsapi" and "video_product_open_qb" (false when not set).
package com.tencent.common.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class PublicSettingManager {
    private static PublicSettingManager sInstance;
    private final SharedPreferences prefs;

    private PublicSettingManager(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static synchronized PublicSettingManager getInstance(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("public_settings", Context.MODE_PRIVATE);
        if (sInstance == null || sInstance.prefs != prefs) {
            sInstance = new PublicSettingManager(prefs);
        }
        return sInstance;
    }

    public boolean getVideoProductJsApi() {
        return prefs.getBoolean("video_product_jsapi", false);
    }

    public boolean getVideoProductOpenQb() {
        return prefs.getBoolean("video_product_open_qb", false);
    }
}
