/*
 * Turns failures of two platform calls into plain return values instead of exceptions. One call
 * launches a video viewer for a URI, and the other looks up info on an installed package.
 */
package com.tencent.mtt.video.internal.device;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

public class PackageHelper
{
  public static boolean openVideoUri(Context context, String uri)
  {
      if(null == context)
        return false;
      
      boolean ret = false;
      try {
        context = context.getApplicationContext();
        Intent intent   = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed because the activity is started from the application Context rather
        // than an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // 设置intent的data和Type属性。

        intent.setDataAndType(Uri.parse(uri), "video/*");
        // 跳转
        context.startActivity(intent);
        ret = true;
      } catch (Throwable e) {
      }
    return ret;
  }

  public static PackageInfo getPackageInfo(String pkgName, Context context, int flags)
  {
    PackageInfo packageInfo = null;
    if (context == null || TextUtils.isEmpty(pkgName)) {
      return null;
    }
    PackageManager packageManager = context.getPackageManager();
    try {
      // Any exception, including the one thrown for a package that is not installed, leaves
      // packageInfo null.
      packageInfo = packageManager.getPackageInfo(pkgName, flags);
    } catch (Exception exception) {
    }
    return packageInfo;
  }
}
