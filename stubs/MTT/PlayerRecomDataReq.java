// Stand-in for the host's request-protocol data: the request for player recommendations.
package MTT;

public class PlayerRecomDataReq {
    public long lTotalTime, lVideoId;
    public String sTitle, sWebUrl, sPackageName;
}
