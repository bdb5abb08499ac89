/*
 * Gives a web page, through @JavascriptInterface methods, calls to check whether an app is
 * installed and to add, cancel, query and install download tasks. checkEnvironment lets a call
 * through only when the page host matches the host of the operation controller's recommendation
 * URL; add and cancel also go ahead when mIsPreload is set, while install needs a match and no
 * preload. Allowed requests are packed into a Bundle and forwarded by name to the media
 * controller's invokePlayerMethod, and the result is cast to the expected type. mIsClick lets only
 * the first add or install through, and that call also posts a message to a DownloadTaskHandler.
 */
package com.tencent.mtt.video.internal.player.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.tencent.common.utils.LogUtils;
import com.tencent.common.utils.StringUtils;
import com.tencent.common.utils.UrlUtils;
import com.tencent.mtt.video.browser.export.player.IVideoWebViewProxy;
import com.tencent.mtt.video.internal.device.PackageHelper;

public class VideoProductDownloadObject
{
  private static final String TAG = "VideoProductDownloadObject";
  public static final int STATUS_DEFAULT = 0;
  public static final int STATUS_RUNNING = 1;
  public static final int STATUS_PAUSED = 2;
  public static final int STATUS_SUCCESSFUL = 3;
  public static final int STATUS_FAILED = 4;
  public static final int STATUS_REMOVED = 5;
  public static final int QBAPK_UNINSTALL = 0;
  public static final int QBAPK_INSTALL = 1;
  private IVideoWebViewProxy mWebview; 
  public static final int MSG_ADD_DOWNLOAD_TASK = 0;
  public static final int MSG_INSTALL_DOWNLOAD_TASK = 1;
  H5VideoMediaController mMyMediaController;
  H5VideoProductOperationController mMyOpController;
  private Handler mHandler;
  /**
   * Shared by addDownloadTask and installDownloadTask and never reset here, so only the first of
   * either call is forwarded.
   */
  boolean mIsClick = false;
  private boolean mIsPreload = true;

  public VideoProductDownloadObject(H5VideoMediaController mediaController, H5VideoProductOperationController opController
      , IVideoWebViewProxy webview, boolean preload)
  {
    mMyMediaController = mediaController;
    mMyOpController = opController;
    mWebview = webview;
    mIsPreload = preload;
    mHandler = new DownloadTaskHandler(this);
  }
  
  @JavascriptInterface
  public int checkApkStatus(String packageName)
  {
    int result = QBAPK_INSTALL;
    if (!checkEnvironment())
    {
      LogUtils.d(TAG, "checkQbApkStatus +packageName" + packageName + "1");
    }
    else if (PackageHelper.getPackageInfo(packageName, mMyMediaController.getApplicationContext(), PackageManager.GET_META_DATA) != null)
    {
      LogUtils.d(TAG, "checkQbApkStatus +packageName" + packageName + "1");
    }
    else
    {
      LogUtils.d(TAG, "checkQbApkStatus +packageName" + packageName + "0");
      result = QBAPK_UNINSTALL;
    } 
    return result;
  }
  
  @JavascriptInterface
  public long addDownloadTask(String task_name, String task_url)
  {
    long downloadId = -1;
    // Goes ahead when the host matches or when the object was created for preload.
    if ((checkEnvironment()) || (mIsPreload))
    {
      try
      {
        if (!mIsClick) 
        {
          mIsClick = true;
          mHandler.removeMessages(MSG_ADD_DOWNLOAD_TASK);
          Message message = mHandler.obtainMessage(MSG_ADD_DOWNLOAD_TASK);
          message.obj = task_name;
          mHandler.sendMessage(message);
          Bundle b = new Bundle();
          b.putString("task_name", task_name);
          b.putString("task_url", task_url);
          LogUtils.d(TAG, "task_name" + task_name);
          LogUtils.d(TAG, "task_url" + task_url);
          // A non-null result must be a Long. Any other type throws, which the catch turns into
          // -1.
          Object result = mMyMediaController.invokePlayerMethod("addDownloadTask", b);
          if (result != null)
          {
            downloadId = ((Long)result).longValue();
          } else {
            downloadId = -1;
          } 
        }
        else
        {
          downloadId = -1;
        } 
      }
      catch (Throwable t)
      {
        t.printStackTrace();
        downloadId = -1;
      } 
      LogUtils.d(TAG, "downloadId" + downloadId);
    } 
    return downloadId;
  }
  
  @JavascriptInterface
  public boolean cancelDownloadTask(long downloadId)
  {
    boolean res = false;
    if ((checkEnvironment()) || (mIsPreload)){
      try {
        Bundle b = new Bundle();
        b.putLong("download_id", downloadId);
        Object result = mMyMediaController.invokePlayerMethod("cancelDownloadTask", b);
        if (result != null) 
        {
          // A non-Boolean result throws, which the catch turns into false.
          res = ((Boolean)result).booleanValue();
        } else {
          res = false;
        } 
      } catch (Throwable t) {
        t.printStackTrace();
        res = false;
      } 
      LogUtils.d(TAG, "cancelDownloadTask" + downloadId + "res " + res);
    } 
    return res;
  }
  
  @JavascriptInterface
  public int queryDownloadTask(long downloadId)
  {
    int status = 0;
    if (checkEnvironment())
    {
      try
      {
        Bundle b = new Bundle();
        b.putLong("download_id", downloadId);
        LogUtils.d(TAG, "queryDownloadTask id" + downloadId);
        Object result = mMyMediaController.invokePlayerMethod("queryDownloadTask", b);
        if (result != null) 
        {
          status = ((Integer)result).intValue();
        }
        else
        {
          status = -1;
        } 
      }
      catch (Throwable t)
      {
        t.printStackTrace();
        status = 0;
      } 
      LogUtils.d(TAG, "queryDownloadTask" + status);
    } 
    return status;
  }
  
  @JavascriptInterface
  public void installDownloadTask(long downloadId)
  {
    // Unlike add and cancel, install is refused in preload mode.
    if ((checkEnvironment()) && (!mIsPreload))
    {
      try
      {
        if (!mIsClick) 
        {
          mIsClick = true;
          Bundle b = new Bundle();
          b.putLong("download_id", downloadId);
          LogUtils.d(TAG, "queryDownloadTask id" + downloadId);
          mMyMediaController.invokePlayerMethod("installDownloadTask", b);
          // The message is posted after the install request is forwarded, whereas addDownloadTask
          // posts its message before forwarding.
          mHandler.removeMessages(MSG_INSTALL_DOWNLOAD_TASK);
          Message message = mHandler.obtainMessage(MSG_INSTALL_DOWNLOAD_TASK);
          mHandler.sendMessage(message);
        }
      }
      catch (Throwable t) 
      {
        t.printStackTrace();
      } 
      LogUtils.d(TAG, "installDownloadTask" + downloadId);
    } 
  }
  
  private boolean checkEnvironment()
  {
    boolean res = false;
    if (mMyMediaController != null)
    {
      try
      {
        String recommHost = UrlUtils.getHost(mMyOpController.getRecommUrl());
        String pageHost = UrlUtils.getHost(mWebview.getUrl());
        LogUtils.d(TAG, "checkEnvironment" + recommHost + "url host" + pageHost);
        if (StringUtils.isStringEqualsIgnoreCase(recommHost, pageHost)) 
        {
          res = true;
        } 
      } catch (Exception e) {
          e.printStackTrace();
      }      
    }
    return res;
  }
  
}
