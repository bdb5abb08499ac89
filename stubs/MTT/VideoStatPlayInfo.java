// Stand-in for the host's request-protocol data: one playback record.
package MTT;

public class VideoStatPlayInfo {
    public String sWebUrl;
    public int iSniff, iFrom;
    public long lSaveTime;
    public VideoStatQualityNew stVideoStatQuality;
    public VideoStatBaseInfo videoBaseInfo;
}
