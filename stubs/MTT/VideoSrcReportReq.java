// Stand-in for the host's request-protocol data: the request reporting a video source.
package MTT;

public class VideoSrcReportReq {
    public String sIp;
    public VideoSrcInfo stVideoSrcInfo;
    public byte[] sGUID;
}
