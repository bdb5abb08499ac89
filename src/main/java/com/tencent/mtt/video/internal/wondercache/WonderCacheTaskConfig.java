/*
 * Holds a download task's persisted progress and reads and writes it as a binary file: each field
 * follows an ASCII label written with writeBytes, strings use length-prefixed modified UTF-8, and
 * segment records run to the end of the file. Saving always writes a leading version marker;
 * loading accepts files with or without it.
 */
package com.tencent.mtt.video.internal.wondercache;

import com.tencent.common.utils.FileUtils;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class WonderCacheTaskConfig
{
  public String videoUrl;
  public long totalSize;
  public int segmentCount;
  public int inDownloaderModel;
  public long downloadedSize;
  public int downloadedSegments;
  public long costTime;
  public List<TaskSegment> segments = new LinkedList<TaskSegment>();

  /**
   * Set by loadConfig when the file began with the version marker.
   */
  public boolean hasVersionHeader = false;

  public boolean loadConfig(File configFilePath)
  {
    boolean bResult = false;
    if (configFilePath.exists())
    {
      RandomAccessFile accessFile = null;
      try
      {
        accessFile = new RandomAccessFile(configFilePath, "rw");
        hasVersionHeader = false;

        // A first string other than the marker, or a failure reading it, means a file without a
        // header, so reading restarts at offset 0.
        try
        {
          String versionName = accessFile.readUTF();
          if ("Version:".equals(versionName))
          {
            accessFile.readLong();
            hasVersionHeader = true;
          }
        }
        catch (Exception ignored)
        {
        }
        // files without a version header start directly with the fields
        if (!hasVersionHeader)
          accessFile.seek(0L);
        // Labels are raw bytes with no length prefix, so skipping their length in characters lands
        // on the value without checking the label text.
        accessFile.skipBytes("VideoURL:".length());
        this.videoUrl = accessFile.readUTF();
        // Cookie and Etag are read and discarded to keep the position in step.
        accessFile.skipBytes("Cookie:".length());
        accessFile.readUTF();
        accessFile.skipBytes("Etag:".length());
        accessFile.readUTF();
        accessFile.skipBytes("TotalSize:".length());
        this.totalSize = accessFile.readLong();
        accessFile.skipBytes("NumOfSegments:".length());
        this.segmentCount = accessFile.readInt();
        accessFile.skipBytes("InDownloaderModel:".length());
        this.inDownloaderModel = accessFile.readInt();
        accessFile.skipBytes("DownloadedSize:".length());
        this.downloadedSize = accessFile.readLong();
        accessFile.skipBytes("DownloadedSegments:".length());
        this.downloadedSegments = accessFile.readInt();
        accessFile.skipBytes("CostTime:".length());
        this.costTime = accessFile.readLong();
        // Segments are cleared first, so a load replaces rather than appends; on failure earlier
        // fields may already be overwritten and false is returned.
        this.segments.clear();
        do
        {
          TaskSegment segment = TaskSegment.readFrom(accessFile);
          if (segment != null)
            this.segments.add(segment);
          else
            break;
        }
        while (true);
        bResult = true;
      }
      catch (Exception e)
      {
        CacheLog.error("WonderCacheTaskConfig", e);

        bResult = false;
      }
      finally
      {
        FileUtils.closeQuietly(accessFile);
      }
    }
    return bResult;
  }

  /**
   * Field order must match loadConfig exactly. A null videoUrl or segName, or a string longer than
   * 65535 encoded bytes, makes writeUTF throw and the method return false.
   */
  public boolean saveConfig(File configFilePath)
  {
    boolean bResult = false;
    RandomAccessFile accessFile = null;
    try
    {
      accessFile = new RandomAccessFile(configFilePath, "rw");
      accessFile.writeUTF("Version:");
      // The long after the marker is read and discarded by loadConfig.
      accessFile.writeLong(53L);
      accessFile.writeBytes("VideoURL:");
      accessFile.writeUTF(this.videoUrl);
      accessFile.writeBytes("Cookie:");
      accessFile.writeUTF("");
      accessFile.writeBytes("Etag:");
      accessFile.writeUTF("");
      accessFile.writeBytes("TotalSize:");
      accessFile.writeLong(this.totalSize);
      accessFile.writeBytes("NumOfSegments:");
      accessFile.writeInt(this.segmentCount);
      accessFile.writeBytes("InDownloaderModel:");
      accessFile.writeInt(this.inDownloaderModel);
      accessFile.writeBytes("DownloadedSize:");
      accessFile.writeLong(this.downloadedSize);
      accessFile.writeBytes("DownloadedSegments:");
      accessFile.writeInt(this.downloadedSegments);
      accessFile.writeBytes("CostTime:");
      accessFile.writeLong(this.costTime);
      Iterator<TaskSegment> ite = this.segments.iterator();
      while (ite.hasNext())
      {
        TaskSegment segment = ite.next();
        segment.writeTo(accessFile);
      }
      // An older, longer file must not leave its tail behind as extra records.
      accessFile.setLength(accessFile.getFilePointer());
      bResult = true;
    }
    catch (Exception e)
    {
      CacheLog.error("WonderCacheTaskConfig", e);

      bResult = false;
    }
    finally
    {
      FileUtils.closeQuietly(accessFile);
    }
    return bResult;
  }

  public static class TaskSegment
  {
    public String segName;
    public long fileOffset;
    public long videoOffset;
    public long segLength;

    public void writeTo(RandomAccessFile accessFile)
            throws IOException
    {
      accessFile.writeUTF(this.segName);
      accessFile.writeLong(this.fileOffset);
      accessFile.writeLong(this.videoOffset);
      accessFile.writeLong(this.segLength);
    }

    // returns null once the end of the file is reached
    public static TaskSegment readFrom(RandomAccessFile accessFile)
            throws IOException
    {
      TaskSegment segment;
      try
      {
        segment = new TaskSegment();
        segment.segName = accessFile.readUTF();
        segment.fileOffset = accessFile.readLong();
        segment.videoOffset = accessFile.readLong();
        segment.segLength = accessFile.readLong();
      }
      catch (EOFException e)
      {
        // A record cut off midway also ends in EOFException, so a truncated last segment is
        // dropped; other IOExceptions propagate and make loadConfig return false.
        segment = null;
      }
      return segment;
    }
  }
}
