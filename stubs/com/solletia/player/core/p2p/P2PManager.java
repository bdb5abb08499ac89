// Stand-in for the P2P download SDK. It has no peers: the data of a hash is whatever lies in the file
// <app files dir>/p2p/<hash>, and the download rate is how fast that file grows. It keeps per-hash state
// and reports its state and a too-full cache disk to the listeners on the main looper: it is up (1) once made,
// and fails (2) when a hash's play starts where its data can't be stored.
package com.solletia.player.core.p2p;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class P2PManager implements IP2PManager {
    // Below this much free space on the cache disk a started hash reports "disk not enough".
    private static final long MIN_FREE = 10485760L;

    private static class HashState {
        long lastLength;
        long lastTime;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<IP2PStateChangedListener> stateListeners = new CopyOnWriteArrayList<>();
    private final List<IP2PErrorDiskNotEnough> diskListeners = new CopyOnWriteArrayList<>();
    private final Map<String, HashState> hashes = new HashMap<>();
    private final File cacheDir;
    private volatile int state = 0;

    private P2PManager(Context ctx) {
        cacheDir = new File(ctx.getFilesDir(), "p2p");
        cacheDir.mkdirs();
        // The engine starts up asynchronously, so listeners added right after creation hear of it.
        handler.post(() -> setState(1));
    }

    public static IP2PManager getP2PManagerByUnOfficalApp(Context ctx, String appkey) throws Exception {
        if (appkey == null || appkey.length() == 0) {
            throw new IllegalArgumentException("no app key");
        }
        return new P2PManager(ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx);
    }

    private void setState(int s) {
        state = s;
        for (IP2PStateChangedListener l : stateListeners) {
            l.onP2PStateChanged(s);
        }
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public synchronized void playStarted(String hash) {
        if (hash == null) {
            return;
        }
        HashState h = new HashState();
        h.lastLength = new File(cacheDir, hash).length();
        h.lastTime = SystemClock.elapsedRealtime();
        hashes.put(hash, h);
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
            handler.post(() -> setState(2));
        } else if (cacheDir.getUsableSpace() < MIN_FREE) {
            handler.post(() -> {
                for (IP2PErrorDiskNotEnough l : diskListeners) {
                    l.onP2pErrorWithDiskNotEnough();
                }
            });
        }
    }

    @Override
    public synchronized void playStoped(String hash) {
        hashes.remove(hash);
    }

    @Override
    public void setCanUse3G(boolean canUse) {
        // Without peers nothing is fetched over any network, so there is no mobile-data policy to apply.
    }

    // 0 when the hash is being played, -1 otherwise.
    @Override
    public synchronized int setFileIndexPosition(String hash, long pos) {
        return hashes.containsKey(hash) ? 0 : -1;
    }

    // Bytes per second received for the hash since the last query (or since play started).
    @Override
    public synchronized int queryDownloadRateByHash(String hash) {
        HashState h = hashes.get(hash);
        if (h == null) {
            return 0;
        }
        long len = new File(cacheDir, hash).length();
        long now = SystemClock.elapsedRealtime();
        int rate = now > h.lastTime ? (int) ((len - h.lastLength) * 1000 / (now - h.lastTime)) : 0;
        h.lastLength = len;
        h.lastTime = now;
        return Math.max(rate, 0);
    }

    @Override
    public void addP2PStateChangedListener(IP2PStateChangedListener listener) {
        if (listener != null && !stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    @Override
    public void removeP2PStateChangedListener(IP2PStateChangedListener listener) {
        stateListeners.remove(listener);
    }

    @Override
    public void addP2PErrorWithDiskFullListener(IP2PErrorDiskNotEnough listener) {
        if (listener != null && !diskListeners.contains(listener)) {
            diskListeners.add(listener);
        }
    }

    @Override
    public void removeP2PErrorWithDiskFullListener(IP2PErrorDiskNotEnough listener) {
        diskListeners.remove(listener);
    }

    @Override
    public synchronized void release() {
        handler.removeCallbacksAndMessages(null);
        stateListeners.clear();
        diskListeners.clear();
        hashes.clear();
        state = 0;
    }
}
