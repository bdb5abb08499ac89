// Stand-in for the playback-statistics server ("videostat"): keeps each video source report it receives.
package com.tencent.common.wup.server;

import MTT.VideoSrcReportReq;

import com.tencent.common.wup.WUPRequest;
import com.tencent.common.wup.WUPResponse;

import java.util.ArrayList;
import java.util.List;

public class VideoStatServer extends WupServer {
    private final List<VideoSrcReportReq> reports = new ArrayList<>();

    public List<VideoSrcReportReq> getReports() {
        return reports;
    }

    @Override
    public WUPResponse serve(WUPRequest request) {
        if (!"ReportVideoSrcInfo".equals(request.getFuncName())) {
            return null;
        }
        Object req = request.get("stVideoSrcReportReq");
        if (!(req instanceof VideoSrcReportReq)) {
            return new WUPResponse(-1);
        }
        reports.add((VideoSrcReportReq) req);
        return new WUPResponse(0);
    }
}
