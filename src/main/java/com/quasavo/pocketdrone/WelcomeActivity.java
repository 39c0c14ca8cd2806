/*
 * Shows a splash screen and then navigates away. 1000 ms after each resume it opens
 * TutorialVideoActivity if the first-entry flag is still set, or WifiMainActivity otherwise, and
 * then finishes itself. Pausing before the delay ends cancels the pending navigation, which the
 * next resume schedules again. When the locale country is CN, each resume also calls the
 * autoupdatesdk method c.a with an UpdateCheckListener.
 */
package com.quasavo.pocketdrone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.quasavo.settings.AppSettings;
import com.quasavo.wifi.WifiMainActivity;
import com.baidu.autoupdatesdk.f;

/**
 * Welcome activity
 *
 */
public class WelcomeActivity extends Activity {
	private Handler handler = new Handler();
	private TextView logoTest;

	public WelcomeActivity() {
	}

	public boolean isChinaLocale(){
	    // Only the country code is compared: zh_CN gives true, while zh_TW or en_US gives false.
	    return getResources().getConfiguration().locale.getCountry().equals("CN");
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		// The two literals differ, so this block never runs and logo_test keeps its visibility
		// from the layout.
		if ("global".equals("aee")) {
			logoTest = (TextView) findViewById(R.id.logo_test);
			logoTest.setVisibility(View.VISIBLE);
		}		
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(navigateRunnable);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Each resume schedules navigation 1000 ms later. The navigation finishes this activity, so
		// back does not return here.
		handler.postDelayed(navigateRunnable, 1000);
		 if(isChinaLocale()) {
			 com.baidu.autoupdatesdk.c.a(WelcomeActivity.this, new UpdateCheckListener());
		 }
	}

	private Runnable navigateRunnable = new Runnable() {
		@Override
		public void run() {
			// The first-entry flag is only read here; TutorialVideoActivity clears it in its
			// onCreate.
			if (AppSettings.getInstance(WelcomeActivity.this).isFirstEntry()) {
				startActivity(new Intent(WelcomeActivity.this, TutorialVideoActivity.class));
			} else {
				startActivity(new Intent(WelcomeActivity.this,WifiMainActivity.class));
			}
			finish();
		}
	};

	/**
	 * a() does nothing and b() only logs.
	 */
	private class UpdateCheckListener implements f {
		@Override
		public void a() {
		}

		@Override
		public void b() {
			Log.v("UPDATE", "######## onCheckComplete ########");
		}
	}
}
