package com.tencent.mtt.video.internal.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * The audio output WonderPlayer hands to its native engine (native_setup). The engine opens it with
 * the format of its decoded PCM, pushes the samples with write and drives play, pause, flush and
 * release. No Java code calls it.
 */
public class AudioTrackCallBack {
    private AudioTrack track;

    // Returns the track's buffer size in bytes, or -1 when the format can't be played.
    public int open(int sampleRate, int channels, int bytesPerSample) {
        release();
        int channelConfig = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int encoding = bytesPerSample == 1 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        int size = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);
        if (size <= 0)
            return -1;
        try {
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, encoding, size, AudioTrack.MODE_STREAM);
        } catch (IllegalArgumentException e) {
            return -1;
        }
        return size;
    }

    // Blocks until the samples are queued; returns the bytes written or a negative error.
    public int write(byte[] data, int offset, int size) {
        AudioTrack t = track;
        return t != null ? t.write(data, offset, size) : -1;
    }

    public void play() {
        if (track != null)
            track.play();
    }

    public void pause() {
        if (track != null)
            track.pause();
    }

    public void flush() {
        if (track != null)
            track.flush();
    }

    public void release() {
        if (track != null) {
            track.release();
            track = null;
        }
    }
}
