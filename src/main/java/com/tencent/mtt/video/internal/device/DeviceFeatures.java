/*
 * Answers device questions for the video code: SDK level, vendor ROM, CPU model, screen size and
 * density. Most answers are cached in static fields so each probe runs once per process. The
 * vendor checks look at a Build string first. Failing that, they ask the PackageManager, through
 * the application Context held by VideoManager, whether a vendor package is installed. A probe is
 * marked done only when it reaches a firm answer, so a failed or context-less check runs again on
 * the next call, while screen width and height are read fresh every time.
 */
package com.tencent.mtt.video.internal.device;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.tencent.mtt.video.internal.engine.VideoManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DeviceFeatures
{

  /**
   * -1 means not yet read; getSdkVersion parses Build.VERSION.SDK into it on first call.
   */
  private static int sdkVersionCache = -1;

  private static boolean miuiChecked = false;
  private static boolean miuiCached = false;

  private static boolean smartisanChecked = false;
  private static boolean smartisanCached = false;
  
  private static int cachedWidth = -1;
  private static int cachedHeight = -1;
  
  /**
   * Tri-state: -1 not probed, 0 no match in /proc/cpuinfo, 1 match; isMt6577 scans the file only
   * while it is negative.
   */
  private static int mt6577State = -1;
  
  private static String cachedHost = "";
  private static boolean cachedFlagH = false;
  private static boolean largeScreenChecked = false;
  private static boolean largeScreenCached = false;
  
  public static int getSdkVersion()
  {
    if(-1 == sdkVersionCache)
      sdkVersionCache = Integer.parseInt(Build.VERSION.SDK);
    return sdkVersionCache;
  }

  public static boolean isSmartisan()
  {
    // checkSmartisan sets smartisanChecked itself, and only on a firm answer, so this probe may
    // run on later calls too.
    if(!smartisanChecked)
      smartisanCached = checkSmartisan();
    return smartisanCached;
  }

  public static boolean isMt6577()
  {
    if(mt6577State < 0){
      if(DeviceFeatures.cpuinfoContains(": mt6577")){
        mt6577State = 1;
      }
      else{
        mt6577State = 0;
      }
    }
    return mt6577State > 0;
  }
  
  /**
   * Reads /proc/cpuinfo line by line, lowercasing each line, and stops at the first line
   * containing the argument. The argument itself is not lowercased, so callers pass it in lower
   * case. Returns false if the file is absent or a read fails.
   */
  private static boolean cpuinfoContains(String containing){
    boolean hit = false;
    File cpuinfo = new File("/proc/cpuinfo");
    if(cpuinfo.exists()){
      BufferedReader br = null;
      try{
        br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
        String line;
        while((line = br.readLine()) != null){
          if(-1 != line.toLowerCase().indexOf(containing)){
            hit = true;
            break;
          }
        }
      }catch(IOException e){
        e.printStackTrace();
      }finally{
        if(br != null){
          try{
            br.close();
          }
          catch (IOException e){
            e.printStackTrace();
          }
        }
      }
    }
    return hit;
  }
  
  private static boolean checkSmartisan()
  {
    boolean ret = false;
    String host = Build.HOST.trim().toLowerCase();

    // A build host containing "smartisan" settles the answer at once, without needing a Context.
    if (host.contains("smartisan")){
      ret = true;
      smartisanChecked = true;
    }
    else {
        Context context = VideoManager.getInstance().getApplicationContext();
        if (context != null) {
            try {
                // getPackageInfo throws when the package is not installed, so the catch leaves ret
                // false and smartisanChecked unset. A non-Smartisan device is therefore probed
                // again on every isSmartisan call.
                if (context.getPackageManager().getPackageInfo("com.smartisanos.systemui", 0) != null) {
                    ret = true;
                }

                smartisanChecked = true;
            } catch (Exception e) {
                //no systemui
            }
        }
    }
      
    return ret;
  }  

  public static boolean isMiui()
  {
    if(!miuiChecked)
      miuiCached = checkMiui();
    return miuiCached;
  }

  private static boolean checkMiui()
  {
    boolean ret = false;
    String id = Build.ID.trim().toLowerCase();
    if (id.contains("miui")){
      ret = true;
      miuiChecked = true;
    }
    else {
        Context context = VideoManager.getInstance().getApplicationContext();
        if (context != null) {
            try {
                // Same scheme as checkSmartisan: a missing com.miui.backup package throws, so a
                // device without "miui" in Build.ID and without that package is re-probed on every
                // isMiui call.
                if (context.getPackageManager().getPackageInfo("com.miui.backup", 0) != null) {
                    ret = true;
                }

                miuiChecked = true;
            } catch (Exception e) {
                //no miui backup package
            }
        }
    }

    return ret;
  }
  
  public static boolean isLargeScreen(Context context)
  {
	  // Only a successful measurement is cached; after an exception the method returns false and
	  // measures again next time.
	  if(largeScreenChecked)
		  return largeScreenCached;
	  
      try {
    	  WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    	  // smallest side in dp
    	  int raw = Math.min(wm.getDefaultDisplay().getWidth(), wm.getDefaultDisplay().getHeight()) * DisplayMetrics.DENSITY_DEFAULT;
    	  // Converts the shorter side from pixels to dp with integer math. For example, 1080x1920
    	  // at 480 dpi gives 1080*160/480 = 360, not large, while 1600x2560 at 320 dpi gives 800,
    	  // large.
    	  largeScreenCached = raw / DeviceFeatures.getDensityDpi(context) >= 600;
    	  largeScreenChecked = true;
      } catch (Exception e) {
    	  largeScreenCached = false;
    	  e.printStackTrace();
      }
      return largeScreenCached;
  }
  
  public static int getDensityDpi(Context context)
  {
	  WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	  
	  DisplayMetrics metrics = new DisplayMetrics();
	  wm.getDefaultDisplay().getMetrics(metrics);
	  return metrics.densityDpi;
  }
  
  public static int getScreenWidth(Context context)
  {
      return ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
  }

  public static int getScreenHeight(Context context)
  {
      return ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
  }
}
