// Stand-in for the host application's request channel: the answer of a server function.
package com.tencent.common.wup;

import java.util.HashMap;
import java.util.Map;

public class WUPResponse {
    // null or 0: success.
    Integer returnCode;
    final Map<String, Object> values = new HashMap<>();

    public WUPResponse(int returnCode) {
        this.returnCode = returnCode;
    }

    public Integer getReturnCode() {
        return returnCode;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }
}
