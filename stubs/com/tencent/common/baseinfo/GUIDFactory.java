// Stand-in for the host application's device identity: a GUID made once and kept in SharedPreferences.
package com.tencent.common.baseinfo;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class GUIDFactory {
    private static final GUIDFactory sInstance = new GUIDFactory();

    public static GUIDFactory getInstance() {
        return sInstance;
    }

    public synchronized String getStrGuid() {
        SharedPreferences prefs = ActivityThread.currentApplication().getSharedPreferences("guid", Context.MODE_PRIVATE);
        String guid = prefs.getString("guid", null);
        if (guid == null) {
            guid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("guid", guid).apply();
        }
        return guid;
    }
}
