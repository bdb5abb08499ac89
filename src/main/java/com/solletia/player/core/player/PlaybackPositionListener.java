/*
 * Receives AudioTrack playback position callbacks for one AudioThread, passed in at construction,
 * and handles both the marker and the periodic notification by writing an error-level log line.
 */
package com.solletia.player.core.player;

import android.media.AudioTrack;
import android.util.Log;

class PlaybackPositionListener implements AudioTrack.OnPlaybackPositionUpdateListener {
    final AudioTrackManager.AudioThread audioThread;
	PlaybackPositionListener(AudioTrackManager.AudioThread audioThread)
	{
		this.audioThread = audioThread;
	}
   
	@Override
	public void onMarkerReached(AudioTrack track) {
		Log.e("---------", "onMarkerReached called!");
	}
	
	@Override
	public void onPeriodicNotification(AudioTrack track) {
		Log.e("*********", "onPeriodicNotification called!");
	}
}
