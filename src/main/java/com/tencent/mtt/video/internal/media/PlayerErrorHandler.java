/*
 * Proxy error listener that MediaPlayerImpl installs on its wrapped player. For a live, non-system
 * player it first tries to recover by moving to software decoding or to the system player. The
 * error is forwarded to the owner's listener only when no switch took place.
 */
package com.tencent.mtt.video.internal.media;

import com.tencent.common.plugin.QBZipPluginSessionManager;
import com.tencent.common.utils.LogUtils;
import com.tencent.mtt.video.browser.export.media.IMediaPlayer;

class PlayerErrorHandler implements IMediaPlayer.OnErrorListener 
{
	
	final MediaPlayerImpl mOwner; 
	PlayerErrorHandler(MediaPlayerImpl owner)
	{
		mOwner = owner;
	}
	
	public boolean onError(IMediaPlayer player,int what, int extra)
	{
		LogUtils.d("MediaPlayerImpl.java","!!!onError,what=" + what+";extra="+extra);
		boolean handled = false;
		// Errors arriving after any release bit is set, or from the system player, get no recovery
		// attempt.
		if(mOwner.mReleaseFlags == 0 &&
				player.getPlayerType() != IMediaPlayer.PlayerType.SYSTEM_PLAYER)
		{
			LogUtils.d("MediaPlayerImpl.java", "isLiveStreaming = " + player.isLiveStreaming());
			if (what == -10203) {
				LogUtils.d("MediaPlayerImpl.java", "switch sw for DISCONTINUITY");
				handled = mOwner.switchToSoftwareDecode(player, what, -1);
			}
			else if(extra > 0) {
    			// A positive extra is passed on reduced by one.
    			handled = mOwner.switchToSoftwareDecode(player, what, extra - 1);
    		}	
			else if (player.getPlayerType() == IMediaPlayer.PlayerType.WONDER_PLAYER
					&& mOwner.mDecodeType == QBZipPluginSessionManager.DecodeType.HARDWARE)
			{
				handled = mOwner.switchToSoftwareDecode(player, what, -1);
			}
			else
			{
				// these errors fall back to the system player
	            switch (what) {

	            case -10202:
	            case -10201:
	            case -10100:
	            case -10012:
	            	handled = mOwner.switchToSystemPlayer(what);
	                break;
	            default:
	                break;
	            }
			}
		}
		if (mOwner.mOnErrorListener != null && !handled) {
			mOwner.mOnErrorListener.onError(mOwner.mPlayer, what, extra);
		}
		// Returns true whether or not the error was switched or forwarded.
		return true;
	}
	
	
}
