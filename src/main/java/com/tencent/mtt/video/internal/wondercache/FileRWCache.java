/*
 * Writes always append at writeLength and reads continue from readLength, each seeking first, so
 * one RandomAccessFile serves both sides. A read never goes past what has been written. When
 * nothing new is there it returns 0, or -1 once complete is set.
 */
package com.tencent.mtt.video.internal.wondercache;

import com.tencent.common.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * CacheStorage over one file, appended by the writer and read from the start by the reader. An
 * existing file counts as already written. The file is opened on first use.
 */
class FileRWCache extends CacheStorage {
    private final File file;
    private final boolean readOnly;
    private RandomAccessFile raf;

    FileRWCache(File f, boolean readOnly) {
        this.file = f;
        this.readOnly = readOnly;
        // An existing file's length counts as already written, so reading can start at once and
        // later writes append after it.
        writeLength = f.exists() ? f.length() : 0;
    }

    private RandomAccessFile open() throws IOException {
        if (raf == null) {
            raf = new RandomAccessFile(file, readOnly ? "r" : "rw");
        }
        return raf;
    }

    @Override
    public int write(byte[] b, int off, int len) throws IOException {
        RandomAccessFile f = open();
        f.seek(writeLength);
        f.write(b, off, len);
        writeLength += len;
        return len;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (readLength >= writeLength) {
            return complete ? -1 : 0;
        }
        RandomAccessFile f = open();
        f.seek(readLength);
        // Example: with 500 bytes written, 300 read and len 400, at most 200 bytes are read.
        int n = f.read(b, off, (int) Math.min(len, writeLength - readLength));
        if (n < 0) {
            throw new IOException("cache file is shorter than written: " + file);
        }
        readLength += n;
        return n;
    }

    @Override
    public void close() {
        // Releases only the file. Unlike the base close it keeps both lengths, and open reopens
        // the file on next use.
        FileUtils.closeQuietly(raf);
        raf = null;
    }
}
