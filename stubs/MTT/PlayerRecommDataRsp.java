// Stand-in for the host's request-protocol data: the answer with player recommendations.
package MTT;

import java.util.ArrayList;

public class PlayerRecommDataRsp {
    public ArrayList<PlayerRecomData> vPlayerRecomData;
    public String sVideoRecomUrl;
}
