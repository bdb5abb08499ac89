/*
 * Device-level compatibility checks for the video code, built on DeviceFeatures and PackageHelper.
 * They cover a static flag cleared for one phone model at class load, a
 * MIUI-on-Jelly-Bean-or-later test, an overlay-permission test and a minimum version code for the
 * installed com.tencent.mtt package.
 */
package com.tencent.mtt.video.internal.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.tencent.common.utils.LogUtils;

public class DeviceModel
{
  public static boolean supported = true; 
  static
  {
	LogUtils.d("DeviceModel", Build.MODEL);
    String model = Build.MODEL.trim().toLowerCase();
    // The model name is lowercased before matching, so casing in Build.MODEL does not matter.
    if (model != null && model.toLowerCase().contains("htc incredible s"))
      supported = false;
  }
   
  public static boolean isMiuiCompatible()
  {
    return DeviceFeatures.isMiui() && Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.JELLY_BEAN;
  }

  public static boolean hasOverlayPermission(Context context)
  {  
    boolean hasPermission = true;
    
  	// Below API 22 the permission is assumed granted. From API 22 on the PackageManager is asked,
  	// and any Throwable counts as not granted.
  	if(DeviceFeatures.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP_MR1){
  	  int res = 0;
      try{
    	context = context.getApplicationContext();
        res = context.getPackageManager().checkPermission("android.permission.SYSTEM_ALERT_WINDOW", context.getPackageName());
      }
      catch(Throwable t){
        return false;
      }
    	
      hasPermission = (PackageManager.PERMISSION_GRANTED == res);
  	}

    return hasPermission;
  }
  
  public static boolean isHostVersionSupported(Context context){  
    PackageInfo info = PackageHelper.getPackageInfo("com.tencent.mtt", context, PackageManager.GET_META_DATA);
    // A package that is not installed yields null from PackageHelper and counts as unsupported.
    return (null != info && info.versionCode >= 541100);
  }
}
