/*
 * Fixed-capacity byte queue over one array with a read index and a write index. Reads copy from
 * readPos toward writePos and wrap at capacity. Writes take only as much as fits and return that
 * count. Equal indices mean empty, which reset restores. Every public method synchronizes on the
 * buffer.
 */
package com.tencent.mtt.video.internal.wondercache;

public class RingBuffer 
{

	private byte[] data;

	private int capacity = 2097152;

	private int readPos = 0;

	private int writePos = 0;

	public RingBuffer(int size) 
	{
		capacity = size;
		data = new byte[capacity];
	}

	public synchronized void reset() 
	{
		readPos = 0;
		writePos = 0;
	}
	
	public synchronized void skip(int len) 
	{
		readPos += len;
		// With writePos at the array end the unread bytes do not wrap, so readPos may rest there as
		// read leaves it.
		if(readPos >= capacity && writePos < capacity) readPos -= capacity;
	}

	public synchronized int read(byte[] buffer, int offset, int maxLen) 
	{
		if(writePos > readPos) 
		{
			maxLen = readWrapped(buffer, offset, maxLen);
		} 
		else if(writePos < readPos) 
		{
			int availableBytes = capacity - readPos;
			if(availableBytes >= maxLen) 
			{
				System.arraycopy(data, readPos, buffer, offset, maxLen);
				readPos += maxLen;
				if(readPos == capacity) readPos = 0;
			} 
			else 
			{
				System.arraycopy(data, readPos, buffer, offset, availableBytes);
				readPos = 0;
				// The read runs to the array end, then continues from index 0 up to writePos. With
				// capacity 10, readPos 8, writePos 3 and maxLen 6, it copies 2 bytes and then 3,
				// and returns 5.
				maxLen = availableBytes + readWrapped(buffer, offset + availableBytes, maxLen - availableBytes);
			}
		} 
		else 
		{
			maxLen = 0;
		}
		return maxLen;
	}

	private int readWrapped(byte[] buffer, int offset, int maxLen) 
	{
		int availableBytes = writePos - readPos;
		if(availableBytes < maxLen) maxLen = availableBytes;
		System.arraycopy(data, readPos, buffer, offset, maxLen);
		readPos += maxLen;
		return maxLen;
	}

	public synchronized int write(byte[] buffer, int offset, int maxLen) 
	{
		if(writePos >= readPos) 
		{
			int availableBytes = capacity - writePos;
			if(availableBytes >= maxLen) 
			{
				System.arraycopy(buffer, offset, data, writePos, maxLen);
				writePos += maxLen;
			} 
			else if(availableBytes > 0) 
			{
				System.arraycopy(buffer, offset, data, writePos, availableBytes);
				writePos += availableBytes;
				int len2 = write(buffer, offset + availableBytes, maxLen - availableBytes);
				maxLen = availableBytes + len2;
			} 
			else if(readPos > 0) 
			{
				// With the tail full, writing wraps to index 0 only after the reader has moved off
				// index 0.
				writePos = 0;
				maxLen = write(buffer, offset, maxLen);
			} 
			else 
			{
				maxLen = 0;
			}
		} 
		else 
		{
			// One slot behind the reader is kept free, so readPos 5 and writePos 2 allow 2 bytes.
			int space = readPos - writePos - 1;
			if(maxLen >= space) maxLen = space;
			System.arraycopy(buffer, offset, data, writePos, maxLen);
			writePos += maxLen;
		}
		return maxLen;
	}
}
