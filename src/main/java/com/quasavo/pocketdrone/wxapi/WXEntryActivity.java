/*
 * Receives callbacks from the WeChat SDK. Each incoming intent goes to a WeChatShare helper, with
 * this activity as the IWXAPIEventHandler. Requests are only logged, and a response becomes a
 * toast before the activity closes.
 */
package com.quasavo.pocketdrone.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.quasavo.share.WeChatShare;
import com.quasavo.pocketdrone.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler  {
	private WeChatShare wxHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created in onCreate, and onNewIntent relies on it already existing.
		wxHandler = new WeChatShare(this);
		wxHandler.handleIntent(getIntent(), this);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent keeps getIntent in step with the intent just handled.
		setIntent(intent);
		wxHandler.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		Log.i("WXEntryActivity", req.toString());
	}

	@Override
	public void onResp(BaseResp resp) {

		// Any error code not matched below keeps this default message.
		int result = R.string.share_error;
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = R.string.share_ok;
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = R.string.share_cancel;
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = R.string.share_error;
			break;
		}
		Toast.makeText(this, result, Toast.LENGTH_LONG).show();

		finish();
	}

}
