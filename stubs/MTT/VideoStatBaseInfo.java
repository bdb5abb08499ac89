// Stand-in for the host's request-protocol data: network facts of a playback record.
package MTT;

public class VideoStatBaseInfo {
    public int iNetType, iProxy;
    public String sIp;
}
