/*
 * Collects static Android helpers used across the app, plus mode and level constants. It covers
 * unit conversion, Wi-Fi frequency to channel lookup, package and service checks, boolean flags
 * stored in the "startFlag" preferences file, and download speed normalised to KB/s through the
 * formatter chosen in settings. There is no instance state, and the preference helpers share only
 * the file name.
 */
package com.bravidor.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.TypedValue;

import com.bravidor.speedtest.bean.Record;
import com.bravidor.speedtest.gui.activity.setting.LanguageStateFactory;
import com.bravidor.speedtest.gui.activity.setting.SettingContext;

import java.io.File;
import java.util.List;

public class WifiAnalyzConst {
	public static final int DOWNLOAD = 17;
	public static final int UPLOAD = 18;
	public static final int GAME = 0;
	public static final int VIDEO = 1;
	public static final int SHOP = 2;
	public static final int WEB = 3;
	public static final int SLOW = 4;
	public static final String VPNMASTERPACKAGE = "free.vpn.unblock.proxy.vpnmaster";
    public static final int LEVEL_FIRST = 90;
    public static final int LEVEL_SECOND = 80;
    public static final int LEVEL_THIRD = 60;
    public static final int LEVEL_NORMAL = 70;
    public static final int LEVEL_FULL = 50;

    /**
     * saveData and loadData both use this preferences file, so their section keys share one
     * namespace.
     */
    private static String startFileName = "startFlag";
	/**
	 * 获取随机的数
	 * 
	 * @param range
	 * @param start
	 * @return
	 */
	public static int getRandom( int range,int start ) {
		// Math.random is in [0, 1), so results run from start to start + range - 2. With range 10
		// and start 5, the result is 5 to 13.
		return (int) (Math.random() * (range - 1) + start);
	}

	/**
	 * dp转化为px
	 */
	public static int getPixel( Context context,int dp ) {
		// The pixel value is truncated toward zero, not rounded.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * sp转化为px
	 * 
	 * @param context
	 * @param sp
	 * @return
	 */
	public static int getPixelFromsp( Context context,int sp ) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
	}

	/**
	 * Maps 2.4 GHz centre frequencies in MHz to channels: 1 to 13 in 5 MHz steps from 2412, and 14
	 * at 2484. Any other frequency, including 5 GHz ones, returns 0.
	 */
	public static int getChannel( int frequency ) {
		int channel = 0;
		switch ( frequency ) {
			case 2412:
				channel = 1;
				break;
			case 2417:
				channel = 2;
				break;
			case 2422:
				channel = 3;
				break;
			case 2427:
				channel = 4;
				break;
			case 2432:
				channel = 5;
				break;
			case 2437:
				channel = 6;
				break;
			case 2442:
				channel = 7;
				break;
			case 2447:
				channel = 8;
				break;
			case 2452:
				channel = 9;
				break;
			case 2457:
				channel = 10;
				break;
			case 2462:
				channel = 11;
				break;
			case 2467:
				channel = 12;
				break;
			case 2472:
				channel = 13;
				break;
			case 2484:
				channel = 14;
				break;
		}
		return channel;
	}

	/**
	 * Besides checking, this launches the app whenever a launch intent exists, and returns true
	 * only after starting it.
	 */
	public static boolean checkApkExist( Context context,String packageName ) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if ( null != intent ) {
			context.startActivity(intent);
			return true;
		}
		return false;
	}

	public static void saveData( Context context,String section,boolean value ) {
		SharedPreferences pre = context.getSharedPreferences(startFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pre.edit();
		editor.putBoolean(section, value);
		// commit writes synchronously. loadData returns false for a section that was never saved.
		editor.commit();
	}
	public static boolean loadData( Context context,String section ) {
		SharedPreferences pre = context.getSharedPreferences(startFileName, Context.MODE_PRIVATE);
		boolean flag = pre.getBoolean(section, false);
		return flag;
	}

	public static String getCurrentPath( Context context ) {
		File file = context.getFilesDir();
		return file.getAbsolutePath();
	}

	/**
	 * The formatter follows the unit chosen in settings. Its text is parsed up to the first 'k' or
	 * 'M', so it must contain one of those letters; otherwise substring gets -1 and throws. The
	 * number parses only because getDecimalFormat uses '.' as the decimal separator.
	 */
	public static double getSpeed( Context context,Record record ) {
		SettingContext sc = new SettingContext(context);
		SpeedFormatter formatter = sc.getUnitState().getSpeedFormatter();
		String result = formatter.format(record.getDownloadSpeed().intValue());
		double downloadspeed = 0;
		if ( result.contains("k") ) {
			downloadspeed = Double.parseDouble(result.substring(0, result.indexOf("k")));
		} else {
			double mSpeed = Double.parseDouble(result.substring(0, result.indexOf("M")));
			// Mbps 换算为 KB/s
			downloadspeed = (mSpeed * 1024) / 8;
		}
		return downloadspeed;
	}

	public static String addHttpHeader( String strUrl ) {
		if ( !(strUrl.startsWith("http://") || strUrl.startsWith("HTTP://") || strUrl.startsWith("https://") || strUrl.startsWith("HTTPS://")) ) {
			strUrl = "http://" + strUrl;
		}
		return strUrl;
	}

    public static boolean isCN(Context mContext){
        // True only when the stored language state value is 1.
        return 1 == LanguageStateFactory.getLanguageState(mContext).getState();
    }

	public static boolean existPackage( Context context,String pkg ) {
		try {
			// With GET_UNINSTALLED_PACKAGES, packages uninstalled but with their data kept also
			// count as present. UpgradeTask relies on this method to choose channels.
			context.getPackageManager().getApplicationInfo(pkg, PackageManager.GET_UNINSTALLED_PACKAGES);
		} catch ( PackageManager.NameNotFoundException e ) {
			return false;
		}
		return true;
	}

	/**
	 * GP市场是否安装
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isGooglePlayInstalled( Context context ) {
		PackageManager pm = context.getPackageManager();
		boolean app_installed = false;
		try {
			PackageInfo info = pm.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
			String label = (String) info.applicationInfo.loadLabel(pm);
			// A found package counts as installed only when its label is non-null and not
			// "Market".
			app_installed = (label != null && !label.equals("Market"));
		} catch ( PackageManager.NameNotFoundException e ) {
			app_installed = false;
		}
		return app_installed;
	}

	public static String getCountry( Context context ) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String country = tm.getNetworkCountryIso();
		// Returns an empty string instead of null, so callers can compare the result without a
		// null check.
		if ( country == null ) {
			country = "";
		}
		return country;
	}

	public static String getChannel( Context context,String strChannelName ) {
		String strChannel = null;
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// Returns null when the key is missing. If there is no meta-data bundle, the call
			// throws and the catch also turns that into null.
			strChannel = appInfo.metaData.getString(strChannelName);
		} catch ( Exception e ) {
			strChannel = null;
		}
		return strChannel;
	}

    /**
     * 判断服务是否在运行
     */
    public static boolean isServiceRunning(Context mContext,String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager)
	      mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList
                = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (!(serviceList.size()>0)) {
            return false;
        }
        for (int i=0; i<serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equalsIgnoreCase(className)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }
}
