/*
 * Shares an image file with one given app package through an ACTION_SEND intent. When nothing in
 * that package can take the intent, it shows a toast and then opens the package's store page.
 * shareImage builds and resolves the intent, and openMarket is reached only from its failure path.
 */
package com.quasavo.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.quasavo.pocketdrone.R;
import com.quasavo.util.CommonUtil;

import java.io.File;
import java.util.List;

public class IntentShare {

	private static void openMarket(Activity activity, String packagename) {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + packagename));
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e("IntentCallShare", "market not found");
		}
	}

	public static void shareImage(Activity activity, String packagename, File imageFile) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setPackage(packagename);
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
		shareIntent.setType("image/*");
		PackageManager pm = activity.getPackageManager();
		List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);
		Intent callIntent = shareIntent;
		// Several matching activities inside the package get a chooser with an empty title, and
		// exactly one is started directly. Zero matches let startActivity throw into the catch
		// below.
		if (resInfo.size() > 1) {
			callIntent = Intent.createChooser(shareIntent, "");
		}
		try {
			activity.startActivity(callIntent);
		} catch (ActivityNotFoundException e) {
			Log.e("IntentCallShare", packagename + " not installed");
			String toastMessage = null;
			// Package names containing one of three fixed substrings get a readable app name in
			// the message; any other package shows its raw package name.
			if (packagename.contains("facebook")) {
				toastMessage= activity.getResources().getString(R.string.app_not_installed, "Facebook");
			} else if (packagename.contains("twitter")) {
				toastMessage= activity.getResources().getString(R.string.app_not_installed, "Twitter");
			} else if (packagename.contains("instagram")) {
				toastMessage= activity.getResources().getString(R.string.app_not_installed, "Instagram");
			} else {
				toastMessage= activity.getResources().getString(R.string.app_not_installed, packagename);
			}
			CommonUtil.showShortToast(activity, toastMessage);
			openMarket(activity, packagename);
		}

	}

}
