// Stand-in for the host application's statistics service: it counts behaviour keys, keeps each play record
// and logs both.
package com.tencent.common.stat;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import MTT.VideoStatPlayInfo;
import MTT.VideoStatQualityNew;

public class TESStatManager {
    private static final String TAG = "TESStatManager";
    private static final TESStatManager sInstance = new TESStatManager();
    private final Map<String, Integer> counts = new HashMap<>();
    private final List<VideoStatPlayInfo> playRecords = new ArrayList<>();

    public static TESStatManager getInstance() {
        return sInstance;
    }

    public synchronized void userBehaviorStatistics(String key) {
        Integer n = counts.get(key);
        counts.put(key, n == null ? 1 : n + 1);
        Log.d(TAG, "behaviour " + key + " x" + counts.get(key));
    }

    public synchronized List<VideoStatPlayInfo> getPlayRecords() {
        return new ArrayList<>(playRecords);
    }

    public synchronized void videoPvStat(VideoStatPlayInfo info) {
        playRecords.add(info);
        VideoStatQualityNew q = info.stVideoStatQuality;
        Log.d(TAG, "video pv: page=" + info.sWebUrl + " from=" + info.iFrom + " sniff=" + info.iSniff
                + (q == null ? "" : " url=" + q.sPlayUrl + " play=" + q.lPlayTime + "/" + q.lTotalTime
                + " error=" + q.iErrorCode + "/" + q.iPlayerErrorCode));
    }
}
