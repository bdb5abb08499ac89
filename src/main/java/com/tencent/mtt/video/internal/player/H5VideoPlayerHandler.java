package com.tencent.mtt.video.internal.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tencent.common.plugin.QBZipPluginSessionManager;
import com.tencent.common.resources.TESResources;
import com.tencent.mtt.video.browser.export.media.IMediaPlayer;
import com.tencent.mtt.video.internal.media.MediaCapabilityChecker;
import com.tencent.mtt.video.internal.media.MediaPlayerImpl;
import com.tencent.mtt.video.internal.player.ui.H5VideoMediaController;

/**
 * Runs the player's messages on the main thread: the steps of starting a play, and what the
 * controller shows (loading, states, tips and errors).
 */
class H5VideoPlayerHandler extends Handler {
    private final H5VideoPlayer player;

    H5VideoPlayerHandler(H5VideoPlayer player, Looper looper) {
        super(looper);
        this.player = player;
    }

    @Override
    public void handleMessage(Message msg) {
        H5VideoPlayer p = player;
        if (p.isPlayerDestroyed())
            return;
        H5VideoMediaController c = p.controlView;
        switch (msg.what) {
            case 109: // plugin download started
            case 111: // plugin session preparing
            case 113: // sniffing the page
                c.setLoadingState(1);
                break;
            case 110: // plugin download progress
                c.setBufferState(msg.arg1);
                break;
            case 112:
                p.proxy.onTimeUpdated(p.getCurrentPosition());
                break;
            case 114:
                c.showPanel();
                break;
            case 117: // the page has no video: back to the page
                if (p.isFullScreenMode())
                    p.switchScreen(101);
                p.loadUrl((String) msg.obj);
                break;
            case 119: // live: the controls drop the seek bar
            case 124:
                c.updateUIState(msg.what == 124 ? msg.arg1 : p.playerState);
                break;
            case 125:
            case 128:
            case 302:
                c.makeText((String) msg.obj);
                break;
            case 126: // arg1 event (201 plugin, 202 player, 206 episode), arg2 code
                c.setErrorState(msg.arg1 == 201 ? 15 : msg.arg1 == 206 ? 6
                        : msg.arg2 == -100020 || msg.arg2 == -100022 ? 4 : 8);
                break;
            case 130:
                c.setVideoTitle(p.getTitle());
                break;
            case 131: // a cached url that brought no data: sniff the page again
                if (!p.bufferingReceived && p.isNotPrepared())
                    p.resetAndRetry();
                break;
            case 132:
                c.refreshControlBar();
                break;
            case 133:
                c.makeText(TESResources.getString(p.isQvodPlayer() ? "video_no_data_qvod_tips" : "video_no_data_tips"));
                break;
            case 213: // no engine plugin: without a download (declined, or not asked on 2G/3G) the system
                      // player plays instead; else the download-failed view
                if (p.requestType != 1 || msg.arg2 != MediaCapabilityChecker.ERROR_NOT_INSTALLED) {
                    p.onSurfaceEvent(msg.arg1, msg.arg2);
                    break;
                }
                p.playerType = IMediaPlayer.PlayerType.SYSTEM_PLAYER;
                // fall through
            case 211:
                start(p);
                break;
            case 216: // no player could be made: the system player once, else an error
                if (p.requestType == 1 && p.playerType != IMediaPlayer.PlayerType.SYSTEM_PLAYER) {
                    p.playerType = IMediaPlayer.PlayerType.SYSTEM_PLAYER;
                    p.decodeType = QBZipPluginSessionManager.DecodeType.HARDWARE;
                    p.startPlayerFromPlay();
                } else {
                    p.releaseWhenError(-1);
                }
                break;
            case 217:
                p.playInternal((String) msg.obj);
                break;
            case 218: // another clarity from the current position: the page is sniffed again, or for
                      // a page's element (proxy type 1) the host plays it
                int position = p.getCurrentPosition();
                p.hdClarity = (Integer) msg.obj;
                p.switchHdFlag = true;
                if (p.videoInfo != null)
                    p.videoInfo.mPostion = position;
                if (p.proxy.getProxyType() == 1)
                    p.switchProxyIfNeed();
                else
                    p.resetAndRetry();
                break;
            case 300:
                Bundle data = msg.getData();
                if (TextUtils.equals(data.getString("key_get_ip_url"), p.getDownloadUrl()))
                    p.statReport.playIp = data.getString("key_url_ip");
                break;
        }
    }

    /**
     * The player is ready to open the source: the view's surface, once it is there after the decode
     * type is set, starts it (onSurfaceCreated). QVOD sources start the P2P service, whose ready event
     * sets the decode type; a service that can't start keeps its error and starts nothing.
     */
    private void start(H5VideoPlayer p) {
        p.ensureView();
        p.surfaceHolder = p.videoView.getSurfaceHolder();
        if (p.isQvodPlayer()) {
            if (!p.startQvodService())
                p.surfaceHolder = null;
            return;
        }
        p.reportStart();
        p.setDecodeType(p.playerType == IMediaPlayer.PlayerType.SYSTEM_PLAYER ? QBZipPluginSessionManager.DecodeType.HARDWARE
                : MediaPlayerImpl.resolveDecodeType(p.applicationContext), true);
    }
}
