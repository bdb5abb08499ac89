/*
 * Builds the concrete player for a requested player type. The system and Wonder types both get a
 * MediaPlayerImpl, which picks its own backend and decode type, while the QVOD type returns the
 * shared instance from NativePlayerWrapper. A RuntimeException thrown during construction is
 * printed and turned into a null return, so callers must check for null.
 */
package com.tencent.mtt.video.internal.media;

import android.content.Context;

import com.tencent.common.plugin.QBZipPluginSessionManager;
import com.tencent.common.utils.CpuInfoUtils;
import com.tencent.mtt.video.browser.export.media.IMediaPlayer;

public class MediaPlayerFactory {
	
    public static boolean isCpuSupported() {
		return  CpuInfoUtils.isSupportedCPU();
	}
    	
	public static IMediaPlayer createPlayer(Context context, QBZipPluginSessionManager.DecodeType decodeType, IMediaPlayer.PlayerType playerType, int varIndex, int regionIndex, String webUrl, Object releaseListener) {
		// Any player type other than the three tested, including null, leaves this null.
		IMediaPlayer player = null;
		try {
			if(playerType == IMediaPlayer.PlayerType.SYSTEM_PLAYER) {
				player = new MediaPlayerImpl(context, decodeType, playerType, webUrl, releaseListener);
			}
			else if(playerType == IMediaPlayer.PlayerType.WONDER_PLAYER) {
				player = new MediaPlayerImpl(context, decodeType, playerType, webUrl, releaseListener);
			}
			else if(playerType == IMediaPlayer.PlayerType.QVOD_PLAYER) {
				player = com.solletia.player.core.player.NativePlayerWrapper.getInstance();
			}

		} catch (RuntimeException e) {
			e.printStackTrace();
			player = null;
		}

		return player;
	}
	
}
