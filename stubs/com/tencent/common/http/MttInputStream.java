// Stand-in for the host application's common library: the body stream of a response.
package com.tencent.common.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MttInputStream {
    private final InputStream impl;

    // length: the Content-Length, -1 if unknown. A body that ends short of it was cut off, which
    // is an error, not the end (HttpURLConnection only reports it for chunked bodies).
    public MttInputStream(InputStream in, long length) {
        impl = length < 0 ? in : new FilterInputStream(in) {
            long left = length;

            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n < 0 && left > 0) {
                    throw new IOException("Premature EOF: " + left + " bytes of the body missing");
                }
                left -= Math.max(n, 0);
                return n;
            }

            @Override
            public long skip(long n) throws IOException {
                long skipped = super.skip(n);
                left -= skipped;
                return skipped;
            }
        };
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
