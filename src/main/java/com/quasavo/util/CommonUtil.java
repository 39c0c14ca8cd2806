/*
 * Collects static helpers for screen width, duration text, toasts, directories, storage paths,
 * JPEG bytes, app version, locale and wifi checks. Every toast helper funnels into showToastText,
 * which holds one shared Toast. The wifi checks build on isTrustedSsid, which matches an SSID
 * against the custom_wifi string array. isTrustedWifi adds a check for an assigned IP address, and
 * isCurrentSsidTrusted adds a match against the stored wifi config. isNoInternet returns false at
 * once for a trusted network.
 */
package com.quasavo.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.quasavo.pocketdrone.R;
import com.quasavo.settings.AppSettings;
import com.quasavo.widget.StyledToast;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class CommonUtil {

	/**
	 * One Toast is shared by all callers, and showToastText cancels it before making the next, so
	 * only the newest message stays on screen.
	 */
	private static Toast toast;

	public static int getScreenWidth(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int screenWidth = display.getWidth();
		return screenWidth;
	}

	/**
	 * Formats seconds as minutes and seconds, each padded to two digits: 125 gives min 2 and
	 * seconds 5, so "02:05".
	 */
	public static String formatDuration(int totalSeconds) {
		StringBuilder sb = new StringBuilder();
		int min = 0;
		int seconds = totalSeconds;
		// Below 60 the minutes stay 0 and the seconds are the input itself, so 45 gives "00:45".
		if (totalSeconds >= 60) {
			min = totalSeconds / 60;
			seconds = totalSeconds % 60;
		}
		// Padding only ensures two digits and minutes are not capped, so 6000 seconds gives
		// "100:00".
		if (min < 10) {
			sb.append("0");
		}
		sb.append(min);
		sb.append(":");
		if (seconds < 10) {
			sb.append("0");
		}
		sb.append(seconds);
		return sb.toString();
	}

	public static void showToast(Context context, int resId) {
		// LENGTH_SHORT travels on as the style value; the length handed to StyledToast is fixed
		// inside showToastText.
		showToastResId(context, resId, Toast.LENGTH_SHORT);
	}

	public static void showShortToast(Context context, String text) {
		showToastText(context, text, Toast.LENGTH_SHORT);
	}

	public static void showToastResId(Context context, int resId, int style) {
		String text = context.getResources().getString(resId);
		showToastText(context, text, style);
	}

	public static void showToastText(Context context, String text, int style) {
		if (toast != null) {
			toast.cancel();
		}
		// The style argument becomes StyledToast's last parameter, while the length argument is
		// always LENGTH_LONG.
		toast = StyledToast.makeToast(context, text, Toast.LENGTH_LONG,
				style);
		toast.show();
	}

	/**
	 * Creates any missing parent directories too. A failure is only logged, so callers must not
	 * assume the directory exists afterwards.
	 */
	public static void ensureDir(String dirPath) {
		File dir = new File(dirPath);
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				Log.e("CommonUtil", "can't create dir"
						+ dir.getAbsolutePath());
			}
		}
	}

	/**
	 * 
	 * @return true sd is mounted false otherwise
	 */
	public static boolean isSdCardMounted() {
		String storageState = android.os.Environment.getExternalStorageState();
		if (storageState.equals(android.os.Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

	/**
	 * Both conditions must hold: the SSID matches the trusted list and the device has an IP
	 * address, since getIpAddress returns 0 when none is assigned yet.
	 */
	public static boolean isTrustedWifi(Context context, String ssid) {
		boolean trustedSsid = isTrustedSsid(context, ssid);
		WifiInfo wifiInfo = getWifiInfo(context);
		if (wifiInfo.getIpAddress() == 0) {
			return false;
		}
		return trustedSsid;
	}

	/**
	 * Encodes as JPEG at quality 60. With recycle true the bitmap is unusable after this returns,
	 * so pass true only when the caller is done with it.
	 */
	public static byte[] compressBitmap(Bitmap bitmap, boolean recycle) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int quality = 60;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
		if (recycle) {
			bitmap.recycle();
		}
		byte[] bytes = bos.toByteArray();
		try {
			// Closing a ByteArrayOutputStream has no effect, because the bytes were already copied
			// by toByteArray.
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}

	public static WifiInfo getWifiInfo(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		return wifiManager.getConnectionInfo();
	}

	/**
	 * Falls back to the data directory plus "/data/" when external storage is not mounted. Both
	 * results end with a slash, so callers can append a name directly.
	 */
	public static String getStorageRoot() {
		return isSdCardMounted() ? Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/" : Environment.getDataDirectory()
				.getAbsolutePath() + "/data/";
	}

	public static boolean isTrustedSsid(Context context, String ssid) {
		boolean trusted = false;
		// Null or empty input returns false before any resources are read.
		if (ssid == null || ssid.length() < 1) {
			return false;
		}
		// SSIDs from WifiInfo often come wrapped in double quotes, so "\"abc\"" becomes "abc"
		// before matching.
		if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		Resources res = context.getResources();
		String[] trustedSsids = res.getStringArray(R.array.custom_wifi);
		for (int i = 0; i < trustedSsids.length; i++) {
			// An entry matches when it appears anywhere in the SSID, so entry "ab" accepts "xab1",
			// and the first match ends the loop.
			if (ssid.startsWith(trustedSsids[i]) || ssid.contains(trustedSsids[i])) {
				trusted = true;
				break;
			}
		}
		return trusted;
	}

	public static String getAppVersion(Context context) {
		try {
			String version = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
			return version;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// When the package lookup fails, the text of the unknown string resource is returned
			// instead of a version.
			return context.getString(R.string.unknown);
		}
	}
	
	/**
	 * Stricter than isTrustedSsid: the raw ssid, quotes included, must also equal the SSID of the
	 * wifi config stored in AppSettings.
	 */
	public static boolean isCurrentSsidTrusted(Context context,String ssid){
		if(ssid!=null&&isTrustedSsid(context, ssid)){
			String configSsid = AppSettings.getInstance(context).getWifiConfig().getSSID();
			return ssid.equals(configSsid);
		}
		return false;
	}
	
	/**
	 * 
	 * @param context
	 * @return true if a network is available and the current wifi is not a trusted drone wifi, false otherwise
	 */
	public static boolean isNoInternet(Context context){
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// A trusted current SSID short-circuits to false before connectivity is checked.
		boolean isTrusted = isTrustedSsid(context, wm.getConnectionInfo().getSSID());
		//check trusted pocketdrone wifi
		if(isTrusted){
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		// Otherwise the result is whether an active network exists and reports itself available;
		// with no active network the result is false.
		return cm.getActiveNetworkInfo()!=null?cm.getActiveNetworkInfo().isAvailable():false;
	}
	
	public static boolean isChinaLocale(Context context){
		// Compares the region of the current configuration locale rather than its language, so the
		// same language with another region gives false.
		if(context.getResources().getConfiguration().locale.getCountry().equals("CN")){
			return true;
		}
		return false;
	}
	
	public static boolean isJapanLocale(Context context){
		Log.i("CommonUtil", "###Current is "+context.getResources().getConfiguration().locale.getCountry());
		if(context.getResources().getConfiguration().locale.getCountry().equals("JP")){
			return true;
		}
		return false;
	}
}
