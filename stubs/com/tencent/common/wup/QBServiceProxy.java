// Stand-in for the host application's service proxy: user-action statistics, kept by TESStatManager.
package com.tencent.common.wup;

import android.content.Context;

import com.tencent.common.stat.TESStatManager;

public class QBServiceProxy {
    private static final QBServiceProxy sInstance = new QBServiceProxy();

    public static QBServiceProxy getInstance(Context ctx) {
        return sInstance;
    }

    public void addUserAction(int action) {
        TESStatManager.getInstance().userBehaviorStatistics("UA" + action);
    }

    public void userBehaviorStatistics(String key) {
        TESStatManager.getInstance().userBehaviorStatistics(key);
    }
}
