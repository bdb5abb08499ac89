/*
 * Writes append at fileOffset + cachedSize and reads continue at fileOffset + readPos. cachedSize
 * is therefore both the write cursor and the read limit, and readPos is relative to the segment's
 * offset. Return codes are -1 when full on write or at the end on read, 0 when the reader has
 * caught up with cached data, and -2 on an I/O failure.
 */
package com.tencent.mtt.video.internal.wondercache;

import com.tencent.common.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * ByteRangeSegment stored in a file: video byte offset + n is at fileOffset + n in file. Several segments
 * may share one file. The file is (re)opened on use, so release() may be called at any time.
 */
class FileSegment extends ByteRangeSegment {
    File file;
    long fileOffset;
    private RandomAccessFile raf;

    FileSegment(String tag, long offset, long size, File file) {
        this.tag = tag;
        this.offset = offset;
        this.size = size;
        this.file = file;
        this.state = SegmentState.NOT_DOWNLOAD;
    }

    private RandomAccessFile open() throws IOException {
        if (raf == null) {
            raf = new RandomAccessFile(file, "rw");
        }
        return raf;
    }

    @Override
    public int write(byte[] buffer, int off, int length) {
        // Nothing more is accepted once cachedSize reaches size. A write is not trimmed, so the
        // last one can push cachedSize past size, which stop later clamps.
        if (cachedSize >= size) {
            return -1;
        }
        try {
            RandomAccessFile f = open();
            f.seek(fileOffset + cachedSize);
            f.write(buffer, off, length);
            cachedSize += length;
            return length;
        } catch (IOException e) {
            CacheLog.error("FileSegment", e);
            return -2;
        }
    }

    @Override
    public int read(byte[] buffer, int off, int length) {
        if (readPos >= size) {
            return -1;
        }
        // Example: with size 1000, cachedSize 600, readPos 500 and length 4096, up to 100 bytes
        // are read.
        long n = Math.min(length, cachedSize - readPos);
        if (n <= 0) {
            return 0;
        }
        try {
            RandomAccessFile f = open();
            f.seek(fileOffset + readPos);
            int r = f.read(buffer, off, (int) n);
            if (r <= 0) {
                return -2;
            }
            readPos += r;
            return r;
        } catch (IOException e) {
            CacheLog.error("FileSegment", e);
            return -2;
        }
    }

    @Override
    public int seekTo(long pos) {
        // pos equal to offset + size is allowed. It puts readPos at size, where read returns -1.
        if (pos < offset || pos > offset + size) {
            return -1;
        }
        readPos = pos - offset;
        return 0;
    }

    @Override
    public void release() {
        FileUtils.closeQuietly(raf);
        raf = null;
    }

    @Override
    public boolean isReadable(long pos) {
        // Unlike containsOffset, this uses cachedSize. Offset 100 with 40 bytes cached is readable
        // from 100 to 139.
        return offset <= pos && pos < offset + cachedSize;
    }
}
