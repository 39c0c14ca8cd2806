/*
 * Gives subclasses a full-screen activity that keeps the screen on and reacts to wifi connection
 * changes. While the activity is resumed, a WifiStateReceiver feeds wifiHandler. Messages whose
 * what is 101 carry a status string that is routed to onWifiConnected or onWifiDisconnected. The
 * receiver is created in onResume and stopped and dropped in onPause, so these callbacks only
 * arrive between the two. The default disconnect handling releases the DroneVersions instance and
 * hides the progress dialog that showProgress creates once and then reuses.
 */
package com.quasavo.pocketdrone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.quasavo.util.WeakHandler;
import com.quasavo.util.WifiStateReceiver;
import com.dalrorio.device2.DroneVersions;

/**
 * Base activity that watches the wifi connection state.
 *
 */
public abstract class BaseWifiActivity extends Activity {
	private static String logTag = "BaseActivity";
	private ProgressDialog progressDialog;
    /**
     * The handler holds the activity weakly, and handleMessage returns early once get() yields
     * null, so a message that arrives after the activity is gone does nothing.
     */
    private WeakHandler<Activity> wifiHandler = new WeakHandler<Activity>(this) {
        @Override
        public void handleMessage(Message message) {
            Activity activity = get();
            if (activity == null) {
                Log.i(logTag, "activity destroyed");
                return;
            }
            switch (message.what) {

                // WiFi connection status
                case 101:
                	Log.v(logTag,"wifi status : " + message.obj);
                    // Only these exact strings are matched; any other obj, including null, reaches
                    // the logging branch.
                    if("connectted".equals(message.obj)){
                    	onWifiConnected();
                    }else if("invalid".equals(message.obj) || "disconnectted".equals(message.obj)){
                    	onWifiDisconnected();
                    }else{
                    	Log.i(logTag,"Unknown connection states");
                    }
                    break;
            }
        }
    };	
	private WifiStateReceiver wifiMonitor;

	// Callback when wifi is connected
	public void onWifiConnected() {};

	/**
	 * Show progress dialog.
	 *
	 */	
	protected void showProgress(String progressText) {
		// The dialog is created on first use with no title, as not indeterminate and not
		// cancelable; later calls reuse it, replacing its message and showing it again.
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(this, null,
					progressText, false, false);
		} else {
			progressDialog.setMessage(progressText);
			progressDialog.show();
		}
	}

	// Callback when wifi is disconnected
	public void onWifiDisconnected() {
		DroneVersions.getInstance(this.getApplicationContext()).release();
		hideProgress();
	};

	/**
	 * Hide progress dialog.
	 *
	 */	
	protected void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Make window stay active
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Full screen
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The window flags are set before super.onCreate, so they are in place before any subclass
		// sets its content view.
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (wifiMonitor != null) {
			wifiMonitor.stop(this);
			wifiMonitor = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A new receiver is made on each resume, and onPause stops it and sets the field to null,
		// so two are never active at once.
		wifiMonitor = new WifiStateReceiver(wifiHandler);
		wifiMonitor.start(this);
	}
}
