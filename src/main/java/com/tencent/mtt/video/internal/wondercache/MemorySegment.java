package com.tencent.mtt.video.internal.wondercache;

/**
 * ByteRangeSegment held in a RingBuffer: the ring holds the bytes from readPos to cachedSize (both
 * relative to offset). inMemory marks this kind of segment.
 */
class MemorySegment extends ByteRangeSegment {
    private RingBuffer ring;

    MemorySegment(String tag, long offset, long size) {
        this.tag = tag;
        this.offset = offset;
        this.size = size;
        this.inMemory = true;
        this.state = SegmentState.NOT_DOWNLOAD;
    }

    @Override
    public int write(byte[] buffer, int off, int length) {
        if (cachedSize >= size) {
            return -1;
        }
        if (ring == null) {
            ring = new RingBuffer(2 * 1024 * 1024);
        }
        int n = ring.write(buffer, off, length);
        cachedSize += n;
        return n;
    }

    @Override
    public int read(byte[] buffer, int off, int length) {
        if (readPos >= size) {
            return -1;
        }
        if (ring == null) {
            return 0;
        }
        int n = ring.read(buffer, off, length);
        readPos += n;
        return n;
    }

    @Override
    public int seekTo(long pos) {
        if (pos < offset || pos > offset + size) {
            return -1;
        }
        if (isReadable(pos)) {
            ring.skip((int) (pos - offset - readPos));
        } else {
            // the data there is gone: the next download starts at pos
            if (ring != null) {
                ring.reset();
            }
            cachedSize = pos - offset;
        }
        readPos = pos - offset;
        return 0;
    }

    @Override
    public void release() {
        // a running download keeps writing here, so its data stays
        if (state != SegmentState.DOWNLOADING) {
            ring = null;
            cachedSize = readPos = 0;
            state = SegmentState.NOT_DOWNLOAD;
        }
    }

    @Override
    public boolean isReadable(long pos) {
        return ring != null && offset + readPos <= pos && pos < offset + cachedSize;
    }
}
