// Stand-in for the P2P download SDK: where a full engine upgrade can be fetched, and its MD5.
package com.solletia.plugin.core.api.mapping.result;

public class UpdateInfo {
    public String url;
    public String md5;
}
