/*
 * Streams PCM audio pulled from NativePlayerN into an Android AudioTrack on its own thread.
 * start() lazily builds the AudioThread, sizes its track and buffer from the native sampling rate,
 * channel count and bytes per sample, starts it and resumes playback; later calls only resume. The
 * loop fills one buffer through getAudioData and writes it to the track, idling while paused is
 * set. release() stops the loop, frees the track and drops the thread so the next start() builds a
 * fresh one.
 */
package com.solletia.player.core.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class AudioTrackManager {
	private static String logTag = "AudioTrackManager";
	AudioThread audioThread = null;	
	NativePlayerN nativePlayer = null;

	public AudioTrackManager(NativePlayerN player) {
		nativePlayer = player;
	}
	
	public void pause() {
		if (audioThread != null)
			audioThread.pause();
	}
	public void start() {
		// init() runs before start() so run() already sees the track and buffer.
		if(audioThread == null) {
			audioThread = new AudioThread();
			audioThread.setPriority(Thread.NORM_PRIORITY + 1);
			audioThread.init();
			audioThread.start();
		}
		if (audioThread != null)
			audioThread.resumePlayback();
	}
	public void release() {
		if (audioThread != null) {
			Log.i(logTag, "********* release start ");
			Log.i(logTag, "release audioTrack.release() called ");
			audioThread.terminate();
			audioThread = null;
			Log.i(logTag, "********** release end ");
		}
	}
	
	private int readAudio(byte[] data, int len) {
		return nativePlayer.getAudioData(data, len);
	}
	
	private int getSamplingRate() {
		return NativePlayerN.getSamplingRate();
	}
	
	private int getChannelCount() {
		return NativePlayerN.getChannelCount();
	}
	
	private int getBytesPerSample() {
		return NativePlayerN.getBytePerSample();
	}


	class AudioThread extends Thread {
		protected AudioTrack track;
		protected int bufferSize;
		protected byte[] buffer;
		protected volatile boolean running;
		protected volatile boolean paused = false;

		AudioTrack.OnPlaybackPositionUpdateListener positionListener = new PlaybackPositionListener(
				this);

		public void init() {
			try {
				running = true;
				int sampleRate = getSamplingRate();
				int channels = getChannelCount();
				int bytePerSample = getBytesPerSample();
				// Only a count of exactly 2 gives stereo and only 1 byte per sample gives 8-bit
				// PCM; any other value falls back to mono or 16-bit.
				int channelConfig = (channels == 2) ? AudioFormat.CHANNEL_CONFIGURATION_STEREO
						: AudioFormat.CHANNEL_CONFIGURATION_MONO;
				int sampleSize = (bytePerSample == 1) ? AudioFormat.ENCODING_PCM_8BIT
						: AudioFormat.ENCODING_PCM_16BIT;

				// The minimum size serves both the track and the read buffer, so each pass asks
				// the native side for at most one track buffer.
				bufferSize = AudioTrack.getMinBufferSize(sampleRate,
						channelConfig, sampleSize);
				track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
						channelConfig, sampleSize, bufferSize,
						AudioTrack.MODE_STREAM);

				buffer = new byte[bufferSize];

			} catch (Exception e) {
				e.printStackTrace();
				Log.e(logTag, "init() " + e.getMessage());
				if (nativePlayer != null) {
					nativePlayer.postEventFromNative(NativePlayerN.ON_ERROR, -1, -1);
				}
			}
		}

		@Override
		public void run() {
			if (track != null) {
				track.play();
				// While paused it polls every 30 ms without reading, so no native audio is
				// consumed.
				while (running) {
					if (paused) {
						try {
							Thread.sleep(30);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						try {
							int readCnt = readAudio(buffer, buffer.length);
							if (readCnt != -1) {
								track.write(buffer, 0, readCnt);// blocking
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}
			}
		}

		public void resumePlayback() {
			if (track != null) {
				paused = false;
				track.play();
			}
		}

		public void pause() {
			if (track != null) {
				paused = true;
				track.pause();
			}
		}

		public void terminate() {
			if (track != null) {
				running = false;
				try {
					if (audioThread != null) {
						// The manager's field still points at this thread because release() nulls
						// it only after terminate() returns; after at most 5 s the track is
						// released anyway.
						audioThread.join(5000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Log.i(logTag, "audio m_out_trk.release() begine called !");
				track.release();
				Log.i(logTag, "audio m_out_trk.release() called !");
			}
		}
	}
}
