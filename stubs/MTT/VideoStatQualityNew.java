// Stand-in for the host's request-protocol data: playback quality of one video.
package MTT;

public class VideoStatQualityNew {
    public String sPlayUrl, sContainerFormat, sCodingFormat, sErrorSrcJumpUrl, sPlayIP, sJavaLog;
    public long lPlayTime, lTotalTime, lVideoId, lPlayErrorTime, lDownloadSize, lDownloadTime, lDataFlowTime,
            lConnectTime, lPlayStartTime;
    public int iRate, iResolutionX, iResolutionY, iErrorCode, iHttpStatus, iPlayerErrorCode;
    public byte iPlayerType;
    public byte[] strVideoName;
}
