/*
 * Reads a still frame, or the duration, of a video through the Wonder player's native frame
 * grabber. Both public methods need the native libraries to be loaded. Until a check finds them,
 * the methods return null or 0, and on Wi-Fi they ask the checker to prepare the libraries, so
 * early calls fail and a later call can succeed. Once set, sInitialized never returns to false.
 */
package com.tencent.mtt.video.internal.media;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.common.http.Apn;
import com.tencent.common.utils.FileUtils;
import com.tencent.common.utils.LogUtils;
import com.tencent.common.utils.bitmap.QImageParams;
import com.tencent.mtt.video.browser.export.wc.IWonderCacheTaskMgr;
import com.tencent.mtt.video.internal.engine.VideoManager;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoFrameHelper {

    private static boolean sInitialized = false;
    
    /**
     * Off Wi-Fi, nothing is requested when the libraries are missing. The method returns the
     * current flag.
     */
    private static boolean initializeIfNeeded(Context ctx) {

        if(!sInitialized) {
            MediaCapabilityChecker checker = MediaCapabilityChecker.getInstance(ctx);            
            if(checker.isLibraryLoaded(1, 8)) {
                sInitialized = true;
            }else{
                if(Apn.isWifiMode()) {
                    LogUtils.d("GetVideoFrame", "WonderPlayerSoSession not prepare");
                    checker.prepareSoSessionIfNeed(1, null, false, false);
                    sInitialized = false;
                }
            }
        }
        
        return sInitialized;
    }
    
    public static Bitmap getFrameBitmap(Context ctx, String sourcePath, int timeMS, QImageParams params) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException {
        
        LogUtils.d("GetVideoFrame", "getFrameAtTime() ");
        // The call that runs the check returns null even if the check succeeds; only a later call
        // grabs a frame.
        if(!sInitialized) {
            LogUtils.d("GetVideoFrame", "getFrameAtTime failed, have not init ");
            initializeIfNeeded(ctx);
            return null;
        }
        Bitmap bitmap = null;

        int[] wonderRes = new int[2];
        // On success the native call stores the frame width in wonderRes[0] and the height in
        // wonderRes[1].
        byte[] dataArray = WonderPlayer.getFrameAtTime(null, sourcePath, timeMS, wonderRes);
        if(dataArray == null) {
            LogUtils.d("GetVideoFrame", "getFrameAtTime() return NULL bitmap");
            return null;
        }

        int imageWidth = wonderRes[0];
        int imageHeight = wonderRes[1];

        if (params == null) {
            params = new QImageParams();
        }

        // A zero width or height means native size. The caller's params object is modified in
        // place.
        if (params.mWidth == 0 || params.mHeight == 0) {
            params.mWidth = imageWidth;
            params.mHeight = imageHeight;
        }

        try {
            ByteBuffer b = ByteBuffer.wrap(dataArray);
            // RGB_565 uses 2 bytes per pixel, so a 320x240 frame needs 153,600 bytes in
            // dataArray. A shorter buffer throws, is logged and gives null. The frame is then
            // scaled to the requested size.
            bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.RGB_565);
            bitmap.copyPixelsFromBuffer(b);
            if (params.mWidth != imageWidth || params.mHeight != imageHeight) {
                bitmap = Bitmap.createScaledBitmap(bitmap, params.mWidth, params.mHeight, true);
            }
        } catch (Throwable e) {
            LogUtils.e("GetVideoFrame", e);
            bitmap = null;
        }

        return bitmap;
    }
    
    /**
     * Returns 0 before initialization and for a null path. A local M3U8 file takes its total from
     * the cache manager. Any other source is probed through getFrameAtTime, and wonderRes[0] is
     * returned; that stays 0 if the call throws.
     */
    public static long getVideoDuration(Context ctx, String sourcePath) {

        if(!sInitialized) {
            LogUtils.d("GetVideoFrame", "getVideoTotalDuration failed, have not init ");
            initializeIfNeeded(ctx);
            return 0;
        }
        
        if(null == sourcePath) {
            return 0;
        }
        IWonderCacheTaskMgr cacheMgr = VideoManager.getInstance().getWonderCacheMgr();
        if (FileUtils.isLocalFile(sourcePath) && cacheMgr.checkM3U8(sourcePath) ==  1) {
            return cacheMgr.getM3U8TotalDuration(sourcePath);
        }
        
        int[] wonderRes = new int[2];
        try {
            WonderPlayer.getFrameAtTime(null, sourcePath, -100/*time*/, wonderRes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return wonderRes[0];
    }

}
