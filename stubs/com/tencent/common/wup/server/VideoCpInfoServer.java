// Stand-in for the video server's CP-info function ("video"/"getCpInfo"): answers the CP info (JSON text)
// it holds in cpinfo.txt for the site of the page url, or return code 1 when it holds none.
package com.tencent.common.wup.server;

import android.net.Uri;

import com.tencent.common.wup.WUPRequest;
import com.tencent.common.wup.WUPResponse;

import java.util.List;

public class VideoCpInfoServer extends WupServer {
    private List<String[]> rows;

    @Override
    public WUPResponse serve(WUPRequest request) {
        if (!"getCpInfo".equals(request.getFuncName())) {
            return null;
        }
        if (rows == null) {
            rows = readTable("cpinfo.txt", 2);
        }
        Object url = request.get("web_url");
        String site = url instanceof String ? Uri.parse((String) url).getHost() : null;
        for (String[] row : rows) {
            if (row[0].equalsIgnoreCase(site)) {
                WUPResponse response = new WUPResponse(0);
                response.put("rsp", row[1]);
                return response;
            }
        }
        return new WUPResponse(1);
    }
}
