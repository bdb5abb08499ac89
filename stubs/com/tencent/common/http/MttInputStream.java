// Stand-in for the host application's common library: the body stream of a response.
package com.tencent.common.http;

import java.io.IOException;
import java.io.InputStream;

public class MttInputStream {
    private final InputStream impl;

    public MttInputStream(InputStream impl) {
        this.impl = impl;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return impl.read(b, off, len);
    }

    public void close() throws IOException {
        impl.close();
    }

    public InputStream getImpl() {
        return impl;
    }
}
