/*
 * CacheStorage backed by a 1 MiB RingBuffer that is created on first use and dropped by reset.
 * writeLength and readLength count the bytes passing through. Once complete is set and both counts
 * match, read returns -1 for end of data instead of 0.
 */
package com.tencent.mtt.video.internal.wondercache;

import java.io.IOException;

public class RingBufferStream extends CacheStorage
{
	private RingBuffer buffer;
	
	private void ensureBuffer()
	{
		if(buffer == null)
			buffer = new RingBuffer(1048576);
	}
	
	@Override
	public int write(byte[] data, int offset, int length) throws IOException
	{
		ensureBuffer();
		int realLength = buffer.write(data, offset, length);
		writeLength += realLength;
		return realLength;
	}
	
	@Override
	public int read(byte[] data, int offset, int length) throws IOException
	{
		int realLength = 0;
		if(complete && writeLength == readLength)
		{
			realLength = -1;
		}
		else
		{
			ensureBuffer();
			realLength = buffer.read(data, offset, length);
			readLength += realLength;
		}		

		return realLength;
	}
	
	@Override
	public void reset()
	{
		readLength = writeLength = 0;
		complete = false;
		buffer = null;
	}
}
