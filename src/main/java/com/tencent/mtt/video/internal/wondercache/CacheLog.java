/*
 * Sends debug text and caught exceptions, the latter with an empty message, to android.util.Log.
 */
package com.tencent.mtt.video.internal.wondercache;

import android.util.Log;

public class CacheLog {
	public static void debug(String tag, String msg){	
		Log.d(tag, msg);
	}
	
	public static void error(String tag, Throwable e){
		Log.e(tag, "", e);
	}
}
