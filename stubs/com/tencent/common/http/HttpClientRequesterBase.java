// Stand-in for the host application's common library: the second requester, which the callers pick
// for old systems and hosts with '_'; java.net handles those hosts, so it is the HttpURLConnection one.
package com.tencent.common.http;

public class HttpClientRequesterBase extends HttpRequesterBase {
}
