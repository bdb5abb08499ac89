/*
 * Base for a cached video download: derives a per-URL cache directory under a root, tracks task
 * state, speed and accumulated download time, and forwards progress, error and completion events
 * to a list of owners, one of which may be the master. Owners join through addOwner or setAsMaster
 * and leave through stop(owner), where the last departure unregisters the task and stops it.
 * saveConfig persists progress to config.dat in the cache directory.
 */
package com.tencent.mtt.video.internal.wondercache;

import android.text.TextUtils;

import com.tencent.common.utils.Md5Utils;
import com.tencent.mtt.video.browser.export.wc.IQQBrowserContext;
import com.tencent.mtt.video.browser.export.wc.IWonderCacheTask;
import com.tencent.mtt.video.browser.export.wc.IWonderCacheTaskMgr;
import com.tencent.mtt.video.browser.export.wc.IWonderCacheTaskOwner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class WonderCacheTaskBase
  implements IWonderCacheTask
{
  /**
   * Bytes and time of the previous speed sample; a sample time of zero means no sample has been
   * taken yet.
   */
  private long lastSpeedBytes = 0L;
  private long lastSpeedSampleTime = 0L;
  protected IWonderCacheTaskOwner master;
  protected IQQBrowserContext context = null;
  /**
   * Last computed speed in bytes per second, or -1 when unknown.
   */
  private int currentSpeed = -1;
  protected int segmentCount;
  protected int inDownloaderModel;
  /**
   * When useFileCache is false, saveConfig writes nothing and new owners receive error code 2.
   */
  protected boolean useFileCache = true, supportResume;
  protected File cacheFile;
  protected int httpStatus;
  protected int downloadedSegments;
  protected long startTime;
  protected long costTime = 0L;
  protected String finalCacheFile, jumpUrl;
  protected final String url;
  protected String cacheDir, cacheRootDir;
  protected long contentLength = -1L;
  /**
   * Guarded by this object's monitor and copied before each notification loop.
   */
  protected List<IWonderCacheTaskOwner> owners = new LinkedList();
  private IWonderCacheTask.TaskState state;
  protected IWonderCacheTaskMgr taskMgr = null;
  protected long latestConnectTime = -1L;

  public WonderCacheTaskBase(IQQBrowserContext context, String url)
  {
    this.context = context;
    this.url = url;
    this.jumpUrl = url;
    this.supportResume = true;
    this.state = IWonderCacheTask.TaskState.State_Pause;
  }

  public WonderCacheTaskBase(IQQBrowserContext context, String url, String finalCacheFile, String cacheRootDir)
  {
    this(context, url);
    this.finalCacheFile = finalCacheFile;
    this.cacheRootDir = cacheRootDir;
    // The cache directory is a dot-prefixed folder named by the URL's MD5 under the root, so one
    // URL always maps to the same directory.
    this.cacheDir = (this.cacheRootDir + "/." + Md5Utils.getMD5(url));
    this.cacheFile = new File(this.cacheDir);
    this.startTime = System.currentTimeMillis();
    if (!TextUtils.isEmpty(this.cacheRootDir))
    {
      File rootDir = new File(this.cacheRootDir);
      if (!rootDir.exists())
      {
        CacheLog.debug("WonderCacheTaskBase", "root cachedir not exists:" + this.cacheRootDir);
        rootDir.mkdirs();
      }
    }
    // File caching needs more than 100 MiB free at the root; otherwise the task runs without a
    // cache directory.
    this.useFileCache = hasEnoughDiskSpace();
    // The directory is only created when file caching is on; if it is missing and mkdirs fails,
    // the task begins in State_Failed.
    if ((this.useFileCache) && (!this.cacheFile.exists()) && (!this.cacheFile.mkdirs()))
    {
      CacheLog.debug("WonderCacheTaskBase", "create cachedir failed:" + this.cacheFile);
      this.state = IWonderCacheTask.TaskState.State_Failed;
    }
    else
    {
      CacheLog.debug("WonderCacheTaskBase", "mUserFileCache:" + this.useFileCache + ", cachedir:" + this.cacheDir);
    }
  }

  public abstract boolean canStartDownload();

  /**
   * A new owner is sent the current progress immediately, and error code 2 as well when file
   * caching is off. Adding the same owner twice lists it twice; setAsMaster checks contains first.
   */
  public synchronized void addOwner(IWonderCacheTaskOwner owner)
  {
    this.owners.add(owner);
    owner.onCacheProgress(this, getProgress(), getDownloadedSize(), getBufferedPercent());
    if (!isUseFileCache())
    {
      owner.onCacheError(this, 2, "");
    }
  }

  @Override
  public void setVideoRate(int rate)
  {
  }

  public void setFinalCacheFile(String path)
  {
    this.finalCacheFile = path;
  }

  /**
   * Moves to State_Downloading and restarts the cost-time clock; without file caching the task
   * fails unless a master exists and allows memory caching, the only case returning false. Both
   * state changes are ignored during a network-change pause.
   */
  @Override
  public boolean start()
  {
    boolean bResult = true;
    setState(IWonderCacheTask.TaskState.State_Downloading);
    this.startTime = System.currentTimeMillis();
    if (!isUseFileCache())
    {
      if (this.master == null)
      {
        setState(IWonderCacheTask.TaskState.State_Failed);
        bResult = false;
      }
      else if (!this.master.canMemoryCache())
      {
        setState(IWonderCacheTask.TaskState.State_Failed);
        bResult = false;
      }
    }
    return bResult;
  }

  /**
   * Folds the running interval into costTime first so the saved value is current; returns false
   * without writing when file caching is off, otherwise the result of writing cacheDir/config.dat.
   */
  protected boolean saveConfig()
  {
    if (!isUseFileCache())
      return false;
    updateCostTime();
    WonderCacheTaskConfig config = createConfig();
    CacheLog.debug("WonderCacheTaskBase", "writeConfigFile costTime =" + this.costTime / 1000L + "s");
    return config.saveConfig(new File(this.cacheDir, "config.dat"));
  }

  protected WonderCacheTaskConfig createConfig()
  {
    WonderCacheTaskConfig config = new WonderCacheTaskConfig();
    config.videoUrl = this.url;
    config.totalSize = this.contentLength;
    config.segmentCount = this.segmentCount;
    config.inDownloaderModel = this.inDownloaderModel;
    config.downloadedSize = getDownloadedSize();
    config.downloadedSegments = this.downloadedSegments;
    config.costTime = this.costTime;
    return config;
  }

  /**
   * onMasterChanged fires only when a different, existing master is replaced; the first master or
   * re-setting the same one triggers nothing. An unregistered master is added as an owner and gets
   * the initial progress.
   */
  @Override
  public synchronized void setAsMaster(IWonderCacheTaskOwner owner)
  {
    boolean bNotify = (this.master != owner) && (this.master != null);
    this.master = owner;
    if (!this.owners.contains(owner))
      addOwner(owner);
    if (bNotify)
      onMasterChanged();
  }

  protected void onMasterChanged()
  {
  }

  @Override
  public final String getUrl()
  {
    return this.url;
  }

  @Override
  public final String getJumpUrl()
  {
    return TextUtils.isEmpty(this.jumpUrl) ? this.url : this.jumpUrl;
  }

  @Override
  public final int getHttpStatus()
  {
    return this.httpStatus;
  }

  public final void setHttpStatus(int status)
  {
    this.httpStatus = status;
  }

  @Override
  public long getReadPos()
  {
    return -1L;
  }

  @Override
  public final long getContentLength()
  {
    return this.contentLength;
  }

  @Override
  public long getSegContentLength(int index)
  {
    return getContentLength();
  }

  @Override
  public final boolean isSupportResume()
  {
    return this.supportResume;
  }

  /**
   * Between samples the cached value is returned. The first sample, or one taken while
   * canStartDownload is false, gives -1 but still records the baseline. Example: 300000 new bytes
   * over 600 ms gives 1000*300000/600 = 500000 bytes per second.
   */
  @Override
  public int updateCurrentSpeed()
  {
    long currentTime = System.currentTimeMillis();
    long elapsedTime = currentTime - this.lastSpeedSampleTime;
    long currentBytes = getDownloadedSize();
    // resample in bytes per second at most every 500 ms
    if (elapsedTime >= 500)
    {
      if ((this.lastSpeedSampleTime == 0L) || (!canStartDownload()))
      {
        this.currentSpeed = -1;
      }
      else
      {
        long size = currentBytes - this.lastSpeedBytes;
        this.currentSpeed = (int)(1000L * size / elapsedTime);
      }
      this.lastSpeedSampleTime = currentTime;
      this.lastSpeedBytes = currentBytes;
    }
    return this.currentSpeed;
  }

  public int getProgress()
  {
    return 0;
  }

  @Override
  public long getCostTime()
  {
    return this.costTime;
  }

  /**
   * Adds the time since startTime to costTime and resets startTime, so repeated calls never count
   * an interval twice. Only State_Pause skips this; a network-change pause still accumulates.
   */
  public void updateCostTime()
  {
    if (this.state != IWonderCacheTask.TaskState.State_Pause)
    {
      this.costTime += System.currentTimeMillis() - this.startTime;
      this.startTime = System.currentTimeMillis();
    }
  }

  @Override
  public long getLastestConnectTime()
  {
    return this.latestConnectTime;
  }

  @Override
  public synchronized IWonderCacheTask.TaskState getState()
  {
    return this.state;
  }

  /**
   * Once in State_Pause_NETWORKCHANGED every setState call is ignored, Failed and Completed
   * included; only resume(true) leaves that state.
   */
  protected synchronized void setState(IWonderCacheTask.TaskState newState)
  {
    CacheLog.debug("WonderCacheTaskBase", "setState:" + newState + ", oldState:" + this.state);
    if (this.state != IWonderCacheTask.TaskState.State_Pause_NETWORKCHANGED)
      this.state = newState;
  }

  /**
   * A network-change pause is sticky: a later pause of either kind leaves it in place. Otherwise
   * byNetworkChange picks between the two pause states.
   */
  @Override
  public synchronized void pause(boolean byNetworkChange)
  {
    CacheLog.debug("WonderCacheTaskBase", "pause:" + byNetworkChange + ", oldState:" + this.state);
    if (this.state == IWonderCacheTask.TaskState.State_Pause_NETWORKCHANGED)
      return;
    if (byNetworkChange)
    {
      this.state = IWonderCacheTask.TaskState.State_Pause_NETWORKCHANGED;
      return;
    }
    this.state = IWonderCacheTask.TaskState.State_Pause;

  }

  /**
   * Any state except the network-change pause becomes State_Downloading, including Failed or
   * Completed; the network-change pause is lifted only when byNetworkChange is true.
   */
  @Override
  public synchronized void resume(boolean byNetworkChange)
  {
    if (this.state != IWonderCacheTask.TaskState.State_Pause_NETWORKCHANGED)
      this.state = IWonderCacheTask.TaskState.State_Downloading;
    else if (byNetworkChange)
      this.state = IWonderCacheTask.TaskState.State_Downloading;

  }

  @Override
  public final boolean isUseFileCache()
  {
    return this.useFileCache;
  }

  /**
   * Switching from true to false sends error code 2 to all owners before the flag changes; setting
   * the current value again does nothing.
   */
  public final void setUseFileCache(boolean useFileCache)
  {
    if (this.useFileCache != useFileCache)
    {
      if (!useFileCache)
      {
        notifyError(2, "");
      }
      this.useFileCache = useFileCache;
    }
  }

  /**
   * Picture seeking and filling always throw UnsupportedOperationException.
   */
  public final long seekForPic(int picIndex, long offset, int origin)
  {
    throw new UnsupportedOperationException("unimplement now");
  }

  public final int fillBufferForPic(byte[] buffer, int length)
  {
    throw new UnsupportedOperationException("unimplement now");
  }

  /**
   * Locks the task manager before this task, so taskMgr must be non-null; taking the two locks in
   * the opposite order elsewhere could deadlock. Returns true only when the removed owner was the
   * last; an unknown owner changes nothing and gives false.
   */
  @Override
  public final boolean stop(IWonderCacheTaskOwner owner)
  {
    CacheLog.debug("WonderCacheTaskBase", "stop:" + owner);
    synchronized (this.taskMgr)
    {
      synchronized (this)
      {
        if (!this.owners.contains(owner))
          return false;
        this.owners.remove(owner);
        // Losing the master promotes the highest-priority remaining owner and notifies the
        // subclass; if none remain, the block below clears master instead.
        if (this.master == owner)
          if (!this.owners.isEmpty())
          {
            this.master = selectMasterOwner();
            onMasterChanged();
          }
        // The last owner leaving unregisters the task by URL and stops it.
        if (this.owners.isEmpty())
        {
          CacheLog.debug("WonderCacheTaskBase", "stop, no owner, stop The " + this);

          this.taskMgr.removeCacheTask(this.url);
          this.master = null;

          stop();
          return true;
        }
        // Remaining owners get completion again, with contentLength as both sizes, when the
        // download is already complete.
        if (isComplete())
          notifyCompletion(this.contentLength, this.contentLength, false);
        return false;
      }
    }
  }

  /**
   * Only a strictly higher priority replaces best, so on ties the earliest owner in list order
   * wins. Example: priorities 2, 5, 5 select the first 5. An empty list gives null.
   */
  private IWonderCacheTaskOwner selectMasterOwner()
  {
    IWonderCacheTaskOwner best = null;
    Iterator<IWonderCacheTaskOwner> ite = this.owners.iterator();
    while (ite.hasNext())
    {
      IWonderCacheTaskOwner candidate = ite.next();
      if ((best != null) && (best.getPriority() >= candidate.getPriority()))
        candidate = best;
      best = candidate;
    }
    return best;
  }

  /**
   * Each notify method loops over a copy of owners, so a callback that adds or removes owners does
   * not disturb the loop.
   */
  public final synchronized void notifyInfo()
  {
    Iterator iterator = new LinkedList(this.owners).iterator();
    while (iterator.hasNext())
    {
      IWonderCacheTaskOwner owner = (IWonderCacheTaskOwner)iterator.next();
      owner.onCacheInfo(this);
    }
  }

  protected synchronized void notifyError(int errorCode, String message)
  {
    Iterator iterator = new LinkedList(this.owners).iterator();
    while (iterator.hasNext())
    {
      IWonderCacheTaskOwner owner = (IWonderCacheTaskOwner)iterator.next();
      owner.onCacheError(this, errorCode, message);
    }
  }

  /**
   * Marks the task Completed before calling owners, so callbacks already see that state unless a
   * network-change pause blocks setState.
   */
  protected synchronized void notifyCompletion(long previewDownloadSize, long currentDl, boolean bHasNext)
  {
    List ownersCopy = new LinkedList(this.owners);
    setState(IWonderCacheTask.TaskState.State_Completed);
    Iterator iterator = ownersCopy.iterator();
    while (iterator.hasNext())
    {
      IWonderCacheTaskOwner m = (IWonderCacheTaskOwner)iterator.next();
      m.onCacheCompletion(this, previewDownloadSize, currentDl, bHasNext);
    }
  }

  public synchronized void notifyProgress(int progress, long downloadedSize, int bufferedPercent)
  {
    Iterator ite = new LinkedList(this.owners).iterator();
    while (ite.hasNext())
    {
      IWonderCacheTaskOwner owner = (IWonderCacheTaskOwner)ite.next();
      owner.onCacheProgress(this, progress, downloadedSize, bufferedPercent);
    }
  }

  /**
   * True only when more than 104857600 bytes (100 MiB) are free at cacheRootDir; exactly 100 MiB
   * is not enough.
   */
  public boolean hasEnoughDiskSpace()
  {
    return this.context.getDownloadSdcardFreeSpace(this.cacheRootDir) > 104857600L;
  }

  /**
   * Truncates dest and copies from source starting at the start offset. Any exception, or a source
   * that ends before toTransfer bytes, gives false.
   * Close failures are ignored.
   */
  protected static boolean transferFileRange(File source, File dest, long start, long toTransfer)
  {
    boolean bResult = true;
    FileInputStream inputStream = null;
    FileChannel inputChannel = null;
    FileOutputStream outputStream = null;
    FileChannel outputChannel = null;
    try
    {
      inputStream = new FileInputStream(source);
      inputChannel = inputStream.getChannel();
      outputStream = new FileOutputStream(dest);
      outputChannel = outputStream.getChannel();
      // One call may move fewer bytes than asked; a source that ends early is a failure.
      long moved = 0, n;
      while (moved < toTransfer && (n = inputChannel.transferTo(start + moved, toTransfer - moved, outputChannel)) > 0)
        moved += n;
      // Example: asking for 1000 bytes from offset 500 of a 1200-byte source moves 700, then
      // transferTo returns 0 and the result is false.
      bResult = moved == toTransfer;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      bResult = false;
    }
    finally
    {
      try
      {
        if (inputChannel != null)
          inputChannel.close();
        if (outputChannel != null)
          outputChannel.close();
        if (inputStream != null)
          inputStream.close();
        if (outputStream != null)
          outputStream.close();
      }
      catch (Exception closeException)
      {
      }
    }
    return bResult;
  }
}
