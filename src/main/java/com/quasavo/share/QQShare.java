/*
 * Sends a local image through the Tencent QQ SDK, either as a plain share or with the Qzone dialog
 * flag set. The constructor creates the SDK instance from an app id resource. Both share methods
 * hand the SDK a bundle and the same shareListener, which turns error, completion and cancel
 * callbacks into toasts on the stored activity.
 */
package com.quasavo.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.quasavo.pocketdrone.R;
import com.quasavo.util.CommonUtil;

public class QQShare {

	private Activity activity;

	private com.tencent.tauth.Tencent qqApi;

	/**
	 * Callbacks arrive after shareToQQ returns. An error toast shows the share_error text with the
	 * SDK's error message appended.
	 */
	private com.tencent.tauth.IUiListener shareListener = new com.tencent.tauth.IUiListener() {

		@Override
		public void onError(com.tencent.tauth.UiError uiError) {
			CommonUtil.showShortToast(
					activity,
					activity.getResources().getString(R.string.share_error)
							+ uiError.errorMessage);
		}

		@Override
		public void onComplete(Object response) {
			CommonUtil.showToast(activity,R.string.share_ok);
		}

		@Override
		public void onCancel() {
			CommonUtil.showToast(activity,R.string.share_cancel);
		}
	};

	public QQShare(Activity target) {
		// The application context, not the activity, goes to createInstance; the activity is kept
		// for the share calls and toasts.
		Context app = target.getApplicationContext();
		qqApi = com.tencent.tauth.Tencent.createInstance(
				app.getResources().getString(R.string.tecent_qq_share_app_id),
				app);
		activity = target;
	}

	public void shareImage(String summary, String imagePath) {
		final Bundle bundle = new Bundle();
		bundle.putInt("req_type", 5);
		bundle.putString("title", summary);
		bundle.putString("imageLocalUrl", imagePath);
		qqApi.shareToQQ(activity, bundle,
				shareListener);
	}

	public void shareToQzone(String summary, String imagePath) {
		final Bundle bundle = new Bundle();
		bundle.putInt("req_type", 5);
		bundle.putString("title", summary);
		bundle.putString("imageLocalUrl", imagePath);
		// open the Qzone share dialog automatically
		bundle.putInt("cflag", 1);
		qqApi.shareToQQ(activity, bundle,
				shareListener);
	}

}
