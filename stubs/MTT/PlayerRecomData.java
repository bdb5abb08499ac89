// Stand-in for the host's request-protocol data: one player recommendation.
package MTT;

public class PlayerRecomData {
    // 0: pause dialog, 1: stop dialog, 2: recommendation.
    public int ePlayerType;
    public int nShowTimes;
}
