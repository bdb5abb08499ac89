/*
 * Keeps one process-wide MediaCapabilityChecker, which MediaCapabilityChecker.getInstance returns.
 * It is made lazily under the class lock and bound to the application context when there is one,
 * so an activity isn't held. Later calls ignore their context.
 */
package com.tencent.mtt.video.internal.media;

import android.content.Context;

/** The one engine plugin session; MediaCapabilityChecker holds its logic. */
public class VideoSessionManager extends MediaCapabilityChecker {
    private static VideoSessionManager sInstance;

    private VideoSessionManager(Context context) {
        super(context);
    }

    public static synchronized VideoSessionManager getInstance(Context ctx) {
        if (sInstance == null)
            sInstance = new VideoSessionManager(ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx);
        return sInstance;
    }
}
