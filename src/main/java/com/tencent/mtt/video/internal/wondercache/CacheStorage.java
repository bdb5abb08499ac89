package com.tencent.mtt.video.internal.wondercache;

import java.io.IOException;

/**
 * Byte store of one HLS segment: the downloader writes, the player reads. complete means the
 * writer is done, so a reader that has read everything gets -1.
 */
public abstract class CacheStorage {
    public boolean complete;

    protected long writeLength;

    protected long readLength;

    /** Returns the bytes taken, possibly fewer than len. */
    public abstract int write(byte[] b, int off, int len) throws IOException;

    /** Returns the bytes read, 0 when nothing is available yet, -1 at the end. */
    public abstract int read(byte[] b, int off, int len) throws IOException;

    public void reset() {
        readLength = writeLength = 0;
        complete = false;
    }

    public void close() {
        reset();
    }
}
