/*
 * Collects statistics for one video playback in public fields and sends them in one of two ways.
 * Callers fill the fields directly or through markStart, markConnected, initStat, readPlayerInfo
 * and recordError. save copies everything into quality, base and play-info records, hands them to
 * TESStatManager.videoPvStat and then calls clear, so each save ends a cycle. report packs the
 * same data into a VideoSrcReportReq sent as a WUP "videostat" request, but only while ready is
 * set, and it leaves the fields untouched. clear restores the defaults that markStart,
 * markConnected and initStat test to decide whether to act.
 */
package com.tencent.mtt.video.internal.stat;

import MTT.VideoSrcInfo;
import MTT.VideoSrcReportReq;
import MTT.VideoStatBaseInfo;
import MTT.VideoStatPlayInfo;
import MTT.VideoStatQualityNew;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.common.plugin.QBZipPluginSessionManager;
import com.tencent.common.stat.TESStatManager;
import com.tencent.common.utils.IntentUtils;
import com.tencent.common.utils.LogUtils;
import com.tencent.common.wup.WUPRequest;
import com.tencent.common.wup.WUPTaskProxy;
import com.tencent.mtt.video.browser.export.media.IMediaPlayer;
import com.tencent.mtt.video.export.IH5VideoPlayer;

public class VideoStatHelper
{
    private static String tag = "VideoStatHelper";
    /**
     * Set by initStat so player info is read only once per cycle, and reset only by clear.
     */
    private boolean statStarted = false;

    private Context       context;
    public String  sourceUrl          = "";				//视频地址
    public long    videoId            = -1;              //短视频ID
    public long    playTime           = -1;              //播放时长
    public long    totalTime          = -1;              //视频总时长
    public String  containerFormat    = "";              //封装格式
    public String  codingFormat       = "";              //编码格式
    public long    connectTime        = -1;              //连接时间 	
    public int  resolutionX        = -1;              	//视频分辨率 - 水平
    public int  resolutionY        = -1;              	//视频分辨率 - 垂直
    public int     bitRate            = -1;              //码率
    public byte    playerType         = -1;              //播放器类型
    public int   errorCode          = 0;          		//错误码
    public long    playErrorTime      = -1;              //播放到错误时间点
    public byte[]  videoName         = new byte[0];     //视频名称
    public String  errorSrcJumpUrl   = "";				//错误 - 源Url跳转目
    public long    downloadSize      = 0;               //下载视频大小
    public long    downloadTime      = 0; 		   		//下载时间
    public String  playIp            = "";              //视频Ip
    public int  httpStatus         = 0;              	//http状态码
    /**
     * This default is restored by clear and overwritten by recordError.
     */
    public int  playerErrorCode      = 3000000;         //播放器内部错误码
    public long    dataFlowTime       = -1;              //数据流动
    public String  javaLog           = "";              //java异常栈

    //所有VideoSrcReportReq使用的参数
    public int     proxyFlag          = -1; //抓包标记
    public int     netType            = -1; //网络类型
    public String  ip                 = "";
    
    // VideoSrcInfo使用的参数
    public String sourcePageUrl = "";				//视频来源Url
    public int    from          = -1;
    public int    sniff         = 0;
    public long   saveTime = -1;

    /**
     * Elapsed-realtime stamp of the first markStart since the last clear, where -1 means not yet
     * marked.
     */
    public long    startTime          = -1;
    /**
     * Gates report. It is never set to true in this class, so callers must set it, and clear
     * resets it to false.
     */
    public boolean ready = false;

    public void markStart()
    {
        // Only the first call in a cycle records a time, because clear sets startTime back to -1.
        if (startTime <= 0)
        {
            startTime = SystemClock.elapsedRealtime();
            LogUtils.d(tag, "mStartTime : " + startTime);
        }
    }

    public void markConnected()
    {
        if (connectTime <= 0)
        {
            // Holds the time since markStart: a start at 10000 ms and a connection at 10350 ms
            // gives 350. Without a start mark the value stays -1 and is then clamped to 0.
            if (startTime > 0)
                connectTime = SystemClock.elapsedRealtime() - startTime;
            // A stored 0 does not block recomputation, because the outer test is <= 0, so a later
            // call can still replace it.
            if (connectTime <= 0)
                connectTime = 0;
            LogUtils.d(tag, "mConnectTime : " + connectTime);
        }
    }

    /**
     * Unlike initStat, this overwrites the resolution on every call, with no once-per-cycle guard.
     */
    public void setResolution(int mediaWidth, int mediaHeight)
    {

        LogUtils.d(tag, "statResolution");
        resolutionX = mediaWidth;
        resolutionY = mediaHeight;
        LogUtils.d(tag, "mResolutionX : " + resolutionX);
        LogUtils.d(tag, "mResolutionY : " + resolutionY);
    }

    public VideoStatHelper(Context context)
    {
        this.context = context;
    }

    private String getProcessName()
    {
        return IntentUtils.getCurProcessName(context);
    }

    public void save()
    {
        LogUtils.d(tag, "save");
        // Without a source URL nothing is sent and the fields are not cleared.
        if(TextUtils.isEmpty(sourceUrl)){
            LogUtils.d(tag, "mSourceUrl:" + sourceUrl);
            return;
        }
        // saveTime uses the elapsedRealtime clock, the same clock as startTime.
        saveTime = SystemClock.elapsedRealtime();

        // The error jump-URL slot is filled with the current process name, replacing any earlier
        // value.
        errorSrcJumpUrl = getProcessName();

        LogUtils.d(tag, "mSourceUrl:" + sourceUrl);
        LogUtils.d(tag, "mPlayTime:" + playTime);
        LogUtils.d(tag, "mTotalTime:" + totalTime);
        LogUtils.d(tag, "mVideoId:" + videoId);
        LogUtils.d(tag, "mContainerFormat:" + containerFormat);
        LogUtils.d(tag, "mCodingFormat:" + codingFormat);
        LogUtils.d(tag, "mBitRate:" + bitRate);
        LogUtils.d(tag, "mResolutionX:" + resolutionX);
        LogUtils.d(tag, "mResolutionY:" + resolutionY);
        LogUtils.d(tag, "mErrorResult:" + errorCode);
        LogUtils.d(tag, "mPlayerType:" + playerType);
        LogUtils.d(tag, "mPlayErrorTime:" + playErrorTime);
        LogUtils.d(tag, "mTitle:" + videoName);
        LogUtils.d(tag, "mErrorSrcJumpUrl:" + errorSrcJumpUrl);
        LogUtils.d(tag, "mDownloadSize:" + downloadSize);
        LogUtils.d(tag, "mDownloadTime:" + downloadTime);
        LogUtils.d(tag, "mPlayIp:" + playIp);
        LogUtils.d(tag, "mSaveTime:" + saveTime);
        LogUtils.d(tag, "mConnectTime:" + connectTime);
        LogUtils.d(tag, "mNetType:" + netType);
        LogUtils.d(tag, "mHasProxy:" + proxyFlag);
        LogUtils.d(tag, "mIp:" + ip);
        LogUtils.d(tag, "mSourcePageUrl:" + sourcePageUrl);
        LogUtils.d(tag, "mSniff:" + sniff);
        LogUtils.d(tag, "mFrom:" + from);
        LogUtils.d(tag, "sJavaLog:" + javaLog);
        LogUtils.d(tag, "mDataFlowTime:" + dataFlowTime);
        LogUtils.d(tag, "mStartTime:" + startTime);
        LogUtils.d(tag, "mPlayerErrorCode:" + playerErrorCode);
        LogUtils.d(tag, "mHttpStatus:" + httpStatus);

        // The quality and base-info records are attached to the play-info record, and only that
        // one object is passed to the stat manager.
        VideoStatQualityNew vsqn = new VideoStatQualityNew();
        VideoStatBaseInfo vsbi = new VideoStatBaseInfo();
        VideoStatPlayInfo vspi = new VideoStatPlayInfo();
        vsqn.sPlayUrl = sourceUrl;
        vsqn.lPlayTime = playTime;
        vsqn.lTotalTime = totalTime;
        vsqn.lVideoId = videoId;
        vsqn.sContainerFormat = containerFormat;
        vsqn.sCodingFormat = codingFormat;
        vsqn.iRate = bitRate;
        vsqn.iResolutionX = resolutionX;
        vsqn.iResolutionY = resolutionY;
        vsqn.iErrorCode = errorCode;
        vsqn.iPlayerType = playerType;
        vsqn.lPlayErrorTime = playErrorTime;
        vsqn.strVideoName = videoName;
        vsqn.sErrorSrcJumpUrl = errorSrcJumpUrl;
        vsqn.lDownloadSize = downloadSize;
        vsqn.lDownloadTime = downloadTime;
        vsqn.sPlayIP = playIp;
        vsqn.iHttpStatus = httpStatus;
        vsqn.iPlayerErrorCode = playerErrorCode;
        vsqn.lDataFlowTime = dataFlowTime;
        vsqn.sJavaLog = javaLog;
        vsqn.lConnectTime = connectTime;
        vsqn.lPlayStartTime = startTime;


        vsbi.iNetType = netType;
        vsbi.iProxy = proxyFlag;
        vsbi.sIp = ip;

        if (!TextUtils.isEmpty(sourcePageUrl))
        {
            if (sourcePageUrl.startsWith("qb://home"))
            {
                sourcePageUrl = sourceUrl;
            }
            vspi.sWebUrl = sourcePageUrl;
        }
        vspi.iSniff = sniff;
        vspi.iFrom = from;
        vspi.lSaveTime = saveTime;

        vspi.stVideoStatQuality = vsqn;
        vspi.videoBaseInfo = vsbi;


        TESStatManager.getInstance().videoPvStat(vspi);
        LogUtils.d(tag, "save finish");
        // Clearing after sending makes save one-shot, since a second call finds sourceUrl empty
        // and returns early.
        clear();
    }

    public void clear()
    {

        // Dropping both flags stops report from sending and lets initStat read player info again
        // for the next playback.
        ready = false;
        statStarted = false;

        LogUtils.d(tag, "clearData");

        startTime = -1;
        connectTime = -1;
        resolutionX = -1;
        resolutionY = -1;
        bitRate = -1;
        sourcePageUrl = "";
        videoId = -1;
        playTime = -1;
        totalTime = -1;
        containerFormat = "";
        codingFormat = "";
        playerType = -1;
        errorCode = 0;
        videoName = new byte[0];
        httpStatus = 0;
        dataFlowTime = -1;
        playerErrorCode = 3000000;
        javaLog = "";
        sourceUrl = "";
        playErrorTime = -1;
        errorSrcJumpUrl = "";

        proxyFlag = -1;
        netType = -1;
        ip = "";
        from = -1;
        sniff = 0;
        downloadSize = 0;
        downloadTime = 0;
        playIp = "";
        saveTime = -1;

    }

    /**
     * Only the first call after clear has any effect, and the player argument is not read.
     */
    public void initStat(IH5VideoPlayer player, IMediaPlayer mediaPlayer, int width, int height, QBZipPluginSessionManager.DecodeType decodeType)
    {
        if (statStarted)
            return;
        statStarted = true;
        setResolution(width, height);
        readPlayerInfo(mediaPlayer, decodeType);
    }

    /**
     * When called directly it has no once-per-cycle guard, so it overwrites whatever initStat read
     * earlier.
     */
    public void readPlayerInfo(IMediaPlayer mediaPlayer, QBZipPluginSessionManager.DecodeType decodeType)
    {
        if (mediaPlayer != null)
        {
            try
            {
                // A non-numeric value leaves bitRate at its previous value, which is -1 after
                // clear.
                bitRate = Integer.parseInt(mediaPlayer.getData(0));
            }
            catch (Throwable e)
            {
            }
            containerFormat = mediaPlayer.getData(1);
            codingFormat = mediaPlayer.getData(2);

            try
            {
                // If the duration query throws, totalTime becomes 0 rather than staying at -1.
                totalTime = mediaPlayer.getDuration();
            }
            catch (Exception e)
            {
                totalTime = 0;
                e.printStackTrace();
            }

            int typeCode = 0;
            // Player codes are: Wonder with software decoding 1, Wonder with hardware decoding 2,
            // Wonder with any other decode type 0, system 3, QVOD 4, and anything else 0. A null
            // media player also gives 0.
            switch (mediaPlayer.getPlayerType())
            {
                case WONDER_PLAYER:
                    if (decodeType == QBZipPluginSessionManager.DecodeType.SOFTWARE)
                        typeCode = 1;
                    else if (decodeType == QBZipPluginSessionManager.DecodeType.HARDWARE)
                        typeCode = 2;
                    else
                        typeCode = 0;
                    break;
                case SYSTEM_PLAYER:
                    typeCode = 3;
                    break;
                case QVOD_PLAYER:
                    typeCode = 4;
                    break;
                default:
                    typeCode = 0;
                    break;
            }
            this.playerType = (byte) typeCode;
        }
        else
        {
            this.playerType = 0;
        }

    }

    public void recordError(IH5VideoPlayer player, IMediaPlayer mediaPlayer, int playerErrorCode, int httpStatus, String jumpUrl)
    {
        // Both codes stay until clear resets them to 3000000 and 0.
        this.playerErrorCode = playerErrorCode;
        this.httpStatus = httpStatus;
        // player must be non-null. The error time is its current playback position.
        playErrorTime = player.getCurrentPosition();
    }

    public boolean report(String event, long reportBeginTime)
    {

        // Returns false without sending unless a caller has set ready.
        if (!ready)
        {
            return false;
        }


        // Built from the current fields, which overlap those save puts in its quality record.
        VideoSrcInfo videoSrcInfo = new VideoSrcInfo();

        videoSrcInfo.iErrorCode = errorCode;
        videoSrcInfo.iPlayerType = playerType;
        videoSrcInfo.iRate = bitRate;
        videoSrcInfo.iResolutionX = resolutionX;
        videoSrcInfo.iResolutionY = resolutionY;
        videoSrcInfo.iSniff = sniff;
        videoSrcInfo.lConnectTime = connectTime;
        videoSrcInfo.lTotalTime = totalTime;
        videoSrcInfo.lVideoId = videoId;
        videoSrcInfo.sCodingFormat = codingFormat;
        videoSrcInfo.sContainerFormat = containerFormat;
        videoSrcInfo.sPlayIP = playIp;
        videoSrcInfo.sSrcUrl = sourceUrl;
        videoSrcInfo.strVideoName = videoName;
        videoSrcInfo.sPackageName = getProcessName();
        if (!TextUtils.isEmpty(sourcePageUrl) && sourcePageUrl.startsWith("qb://home"))
        {
            sourcePageUrl = sourceUrl;
        }
        videoSrcInfo.sWebUrl = sourcePageUrl;

        // event is appended directly after any stored Java log, with no separator.
        videoSrcInfo.sJavaLog = javaLog + event;
        videoSrcInfo.iHttpStatus = httpStatus;
        videoSrcInfo.iPlayerErrorCode = playerErrorCode;
        videoSrcInfo.lDataFlowTime = dataFlowTime;
        // reportBeginTime must come from SystemClock.elapsedRealtime for this difference to be a
        // real duration.
        videoSrcInfo.lStattisticTime = SystemClock.elapsedRealtime() - reportBeginTime;

        VideoSrcReportReq videoSrcReportReq = new VideoSrcReportReq();
        videoSrcReportReq.sIp = ip;
        videoSrcReportReq.stVideoSrcInfo = videoSrcInfo;
        videoSrcReportReq.sGUID = new byte[1];
        WUPRequest req = new WUPRequest("videostat", "ReportVideoSrcInfo");
        req.put("stVideoSrcReportReq", videoSrcReportReq);
        WUPTaskProxy.send(req);
        LogUtils.d(tag, "ReportVideoSrcInfo");
        // Unlike save, report does not clear the fields, so it can be called again with the same
        // data.
        return true;
    }
}
