/*
 * JavaScript bridge object that lets a page ask for a URL to be opened. openUrl parses the page's
 * JSON argument into a URL, an open type and a Bundle of the remaining keys. It then hands them as
 * an OpenUrlParams to a handler on the main looper, moving the work off the thread that bridge
 * calls arrive on.
 */
package com.tencent.mtt.video.internal.player.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.tencent.common.utils.LogUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoProductOperationObject
{
  private static final String TAG = "VideoProductOperationObject";
  public static final String OPENURL_PARAMS_OPENTYPE = "openType";
  public static final String OPENURL_PARAMS_URL = "url";
  public static final int MSG_OPEN_URL = 0;
  public static final int MSG_INSTALL_APK = 1;
  private H5VideoMediaController mMyMediaController;
  H5VideoProductOperationController mMyOpController;
  private Handler mMainHandler;

  public VideoProductOperationObject(H5VideoMediaController mediaController, H5VideoProductOperationController operationController)
  {
    this.mMyMediaController = mediaController;
    this.mMyOpController = operationController;
    this.mMainHandler = new OperationObjectHandler(this, Looper.getMainLooper());
  }

  @JavascriptInterface
  public void openUrl(String arg)
  {
    LogUtils.d(TAG, "openUrl " + arg + " thread " + Thread.currentThread());
    // With no media controller the call is ignored.
    if (!checkEnvironment())
      return;
    JSONObject json = null;
    String url = "";
    String openTypeText = "";
    Bundle extras = null;
    int openType = 0;
    // For example, {"url":"x","openType":"1","a":"b"} gives url x, openType 1 and extras with a=b.
    // A missing openType key throws after url is set, so the URL is still sent, with type 0 and
    // null extras.
    try
    {
      json = new JSONObject(arg);
      url = json.getString(OPENURL_PARAMS_URL);
      json.remove(OPENURL_PARAMS_URL);
      openTypeText = json.getString(OPENURL_PARAMS_OPENTYPE);
      json.remove(OPENURL_PARAMS_OPENTYPE);
      extras = new Bundle();
      Iterator keys = json.keys();
      while (keys.hasNext())
      {
        String key = (String)keys.next();
        // getString also converts non-string values, such as numbers, to text.
        extras.putString(key, json.getString(key));
        LogUtils.d(TAG, "putBundle:" + key + " values:" + json.getString(key));
      }
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    // A missing or empty url key sends nothing.
    if (!TextUtils.isEmpty(url))
    {
      try
      {
        // Unparsable text leaves the open type at 0.
        openType = Integer.parseInt(openTypeText);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      // obtainMessage() leaves what at 0, the same value as MSG_OPEN_URL.
      Message message = this.mMainHandler.obtainMessage();
      OpenUrlParams params = new OpenUrlParams();
      params.url = url;
      params.openType = openType;
      params.extras = extras;
      message.obj = params;
      message.sendToTarget();
    }
  }

  private boolean checkEnvironment()
  {
    return this.mMyMediaController != null;
  }
  
  public class OpenUrlParams{
	  String url;
	  int openType;
	  Bundle extras;

  }
}
