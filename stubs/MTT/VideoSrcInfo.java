// Stand-in for the host's request-protocol data: a video source report.
package MTT;

public class VideoSrcInfo {
    public int iErrorCode, iRate, iResolutionX, iResolutionY, iSniff, iHttpStatus, iPlayerErrorCode;
    public byte iPlayerType;
    public long lConnectTime, lTotalTime, lVideoId, lDataFlowTime, lStattisticTime;
    public String sCodingFormat, sContainerFormat, sPlayIP, sSrcUrl, sPackageName, sWebUrl, sJavaLog;
    public byte[] strVideoName;
}
