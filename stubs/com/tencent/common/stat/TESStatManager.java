// Stand-in for the host application's statistics service: it counts behaviour keys and logs each record.
package com.tencent.common.stat;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import MTT.VideoStatPlayInfo;
import MTT.VideoStatQualityNew;

public class TESStatManager {
    private static final String TAG = "TESStatManager";
    private static final TESStatManager sInstance = new TESStatManager();
    private final Map<String, Integer> counts = new HashMap<>();

    public static TESStatManager getInstance() {
        return sInstance;
    }

    public synchronized void userBehaviorStatistics(String key) {
        Integer n = counts.get(key);
        counts.put(key, n == null ? 1 : n + 1);
        Log.d(TAG, "behaviour " + key + " x" + counts.get(key));
    }

    public void videoPvStat(VideoStatPlayInfo info) {
        VideoStatQualityNew q = info.stVideoStatQuality;
        Log.d(TAG, "video pv: page=" + info.sWebUrl + " from=" + info.iFrom + " sniff=" + info.iSniff
                + (q == null ? "" : " url=" + q.sPlayUrl + " play=" + q.lPlayTime + "/" + q.lTotalTime
                + " error=" + q.iErrorCode + "/" + q.iPlayerErrorCode));
    }
}
