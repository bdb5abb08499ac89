// Stand-in for the host application's request channel: one request to a named server function.
package com.tencent.common.wup;

import java.util.HashMap;
import java.util.Map;

public class WUPRequest {
    final String serverName;
    final String funcName;
    final Map<String, Object> params = new HashMap<>();
    IWUPRequestCallBack callBack;
    byte type;

    public WUPRequest(String serverName, String funcName) {
        this.serverName = serverName;
        this.funcName = funcName;
    }

    public String getFuncName() {
        return funcName;
    }

    public void put(String key, Object value) {
        params.put(key, value);
    }

    public Object get(String key) {
        return params.get(key);
    }

    public void setEmergencyTag(boolean emergency) {
    }

    public void setRequestCallBack(IWUPRequestCallBack callBack) {
        this.callBack = callBack;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public byte getType() {
        return type;
    }
}
