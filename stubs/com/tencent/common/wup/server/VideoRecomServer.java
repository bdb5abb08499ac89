// Stand-in for the player-recommendation server ("videorecom"): answers the offers it holds in recom.txt
// for the site of the request's page and the length of its video.
package com.tencent.common.wup.server;

import MTT.PlayerRecomData;
import MTT.PlayerRecomDataReq;
import MTT.PlayerRecommDataRsp;

import android.net.Uri;

import com.tencent.common.wup.WUPRequest;
import com.tencent.common.wup.WUPResponse;

import java.util.ArrayList;
import java.util.List;

public class VideoRecomServer extends WupServer {
    private List<String[]> rows;

    @Override
    public WUPResponse serve(WUPRequest request) {
        if (!"getPlayerRecomData".equals(request.getFuncName())) {
            return null;
        }
        if (!(request.get("req") instanceof PlayerRecomDataReq)) {
            return new WUPResponse(-1);
        }
        if (rows == null) {
            rows = readTable("recom.txt", 5);
        }
        PlayerRecomDataReq req = (PlayerRecomDataReq) request.get("req");
        String site = req.sWebUrl == null ? null : Uri.parse(req.sWebUrl).getHost();
        PlayerRecommDataRsp rsp = new PlayerRecommDataRsp();
        rsp.vPlayerRecomData = new ArrayList<>();
        for (String[] row : rows) {
            // site, shortest video (ms), offer type, show times, recommendation page
            if ((row[0].equals("*") || row[0].equalsIgnoreCase(site)) && req.lTotalTime >= Long.parseLong(row[1])) {
                PlayerRecomData offer = new PlayerRecomData();
                offer.ePlayerType = Integer.parseInt(row[2]);
                offer.nShowTimes = Integer.parseInt(row[3]);
                rsp.vPlayerRecomData.add(offer);
                if (rsp.sVideoRecomUrl == null) {
                    rsp.sVideoRecomUrl = row[4];
                }
            }
        }
        WUPResponse response = new WUPResponse(0);
        response.put("rsp", rsp);
        return response;
    }
}
