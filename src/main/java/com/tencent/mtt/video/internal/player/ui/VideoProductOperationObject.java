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
    LogUtils.d("VideoProductOperationObject", "openUrl " + arg + " thread " + Thread.currentThread());
    if (!checkEnvironment())
      return;
    JSONObject localJSONObject = null;
    String str1 = "";
    String str2 = "";
    Bundle localBundle = null;
    int i = 0;
    try
    {
      localJSONObject = new JSONObject(arg);
      str1 = localJSONObject.getString("url");
      localJSONObject.remove("url");
      str2 = localJSONObject.getString("openType");
      localJSONObject.remove("openType");
      localBundle = new Bundle();
      Iterator localIterator = localJSONObject.keys();
      while (localIterator.hasNext())
      {
        String str3 = (String)localIterator.next();
        localBundle.putString(str3, localJSONObject.getString(str3));
        LogUtils.d("VideoProductOperationObject", "putBundle:" + str3 + " values:" + localJSONObject.getString(str3));
      }
    }
    catch (JSONException localJSONException)
    {
      localJSONException.printStackTrace();
    }
    if (!TextUtils.isEmpty(str1))
    {
      try
      {
        i = Integer.parseInt(str2);
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
      Message localMessage = this.mMainHandler.obtainMessage();
      OpenUrlParams params = new OpenUrlParams();
      params.url = str1;
      params.openType = i;
      params.extras = localBundle;
      localMessage.obj = params;
      localMessage.sendToTarget();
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
