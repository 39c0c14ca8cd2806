/*
 * Shares a local image to a WeChat chat or timeline through the Tencent SDK, after the constructor
 * creates and registers the API with an app id resource. shareSession and shareTimeline differ
 * only in the scene passed to sendImage, which starts a ThumbnailTask. The task shows a progress
 * dialog and builds a JPEG thumbnail off the main thread. Back on the main thread, it dismisses
 * the dialog and sends a request carrying the image path and the thumbnail bytes.
 */
package com.quasavo.share;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.quasavo.pocketdrone.R;
import com.quasavo.util.CommonUtil;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WeChatShare {

	private IWXAPI wxApi;
	private Context context;

	public WeChatShare(Context context) {
		String appId = context.getResources().getString(
				R.string.weixin_share_app_id);
		this.wxApi = WXAPIFactory.createWXAPI(context, appId, true);
		this.wxApi.registerApp(appId);
		this.context = context;
	}

	/**
	 * A new task runs for each share. The context given to the constructor must be able to host a
	 * dialog, such as an activity.
	 */
	private class ThumbnailTask extends AsyncTask<String, Integer, byte[]> {

		private String imagePath;

		private int scene;
		private ProgressDialog progressDialog;

		public ThumbnailTask(int scene) {
			this.scene = scene;
		}

		protected void sendMessage(byte[] thumbData) {
			super.onPostExecute(thumbData);
			if(progressDialog!=null){
				progressDialog.dismiss();
			}
			WXImageObject imgObj = new WXImageObject();
			imgObj.setImagePath(imagePath);

			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;
			msg.description = context.getResources().getString(R.string.share_desc);
			msg.thumbData = thumbData;
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = createTransaction("img");
			req.message = msg;
			req.scene = scene;
			wxApi.sendReq(req);
		}

		protected byte[] createThumbnail(String... params) {
			int thumbWidth = 240;
			int thumbHeight = 180;
			// Stored for sendMessage, which runs after this background step and puts the full
			// image into the request by its path.
			imagePath = params[0];
			Bitmap originalImage = BitmapFactory.decodeFile(imagePath);
			// A missing or undecodable file gives no thumbnail; the share service reports it.
			if (originalImage == null) {
				return null;
			}
			// Scales to exactly 240x180, so a 4000x3000 photo keeps its shape while a 1920x1080
			// one is stretched.
			Bitmap thumbnail = Bitmap.createScaledBitmap(originalImage,
					thumbWidth, thumbHeight, true);
			originalImage.recycle();
			// Both bitmaps end up recycled: the original above and the thumbnail inside
			// compressBitmap, leaving only JPEG bytes.
			return CommonUtil.compressBitmap(thumbnail, true);
		}

		@Override
		protected byte[] doInBackground(String... params) {
			return createThumbnail(params);
		}

		@Override
		protected void onPostExecute(byte[] result) {
			sendMessage(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is indeterminate and not cancelable, so the user waits until
			// onPostExecute dismisses it.
			progressDialog = ProgressDialog.show(context,"",context.getString(R.string.loading), true, false);
		}
	}

	private String createTransaction(final String type) {
		// Produces an id that changes every millisecond; for example, "img" at millis 12345 gives
		// "img12345", and a null type gives just the digits.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	private void sendImage(String imagePath, int shareScene) {
		new ThumbnailTask(shareScene).execute(imagePath);
	}

	/**
	 * Passes an incoming intent to the SDK so the given handler receives the request and response
	 * callbacks it carries.
	 */
	public void handleIntent(Intent intent, IWXAPIEventHandler handler) {
		wxApi.handleIntent(intent, handler);
	}

	public void shareSession(String imagePath) {
		sendImage(imagePath, SendMessageToWX.Req.WXSceneSession);
	}

	public void shareTimeline(String imagePath) {
		sendImage(imagePath, SendMessageToWX.Req.WXSceneTimeline);
	}

}
