/*
 * Turns wifi broadcasts into handler messages, each with what 101 and a string obj of
 * "connectted", "invalid" or "disconnectted". start registers the receiver for wifi state, network
 * state and supplicant state actions, and also obtains a CameraClient. stop releases that client
 * and unregisters the receiver, so stop must follow a start made with the same context.
 */
package com.quasavo.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.dalrorio.camera.CameraClient;

public class WifiStateReceiver {

	private CameraClient camera;
	
	private Handler handler;

	public WifiStateReceiver(Handler handler) {
		this.handler = handler;
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d("CameraDaemon", "wifi :" + action);
			if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
						WifiManager.WIFI_STATE_UNKNOWN);
				Log.d("CameraDaemon", "wifi state:" + state);
				// wifi enabled and already joined to a network: nothing to report
				if (state == WifiManager.WIFI_STATE_ENABLED
						&& CommonUtil.getWifiInfo(context)!=null && !TextUtils.isEmpty(CommonUtil.getWifiInfo(context).getSSID()) && !CommonUtil.getWifiInfo(context).getSSID().equalsIgnoreCase("0X")) {
					return;
				}
				// Any other wifi state, or an enabled state with an empty SSID or one equal to
				// "0X" ignoring case, reports a disconnect.
				Message.obtain(handler, 101,
						"disconnectted").sendToTarget();
				return;
			}
			if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo info = intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				NetworkInfo.DetailedState detailState = info.getDetailedState();
				Log.d("CameraDaemon",
						"NETWORK_STATE_CHANGED_ACTION:"
								+ detailState.name());
				// Only the CONNECTED and DISCONNECTED detailed states send a message; intermediate
				// states such as CONNECTING are just logged.
				if (NetworkInfo.DetailedState.CONNECTED == detailState) {
					WifiInfo wifiInfo = CommonUtil.getWifiInfo(context);
					String ssid = wifiInfo.getSSID();
					if (ssid != null) {
						// "connectted" requires the SSID to be in the trusted list and to equal
						// the stored config SSID; any other joined network gives "invalid".
						if (CommonUtil.isCurrentSsidTrusted(context, ssid)) {
							Message.obtain(handler, 101,
									"connectted").sendToTarget();
						} else {
							Message.obtain(handler, 101,
									"invalid").sendToTarget();
						}
					} else {
						Message.obtain(handler, 101,
								"disconnectted").sendToTarget();
					}
				}
				if (NetworkInfo.DetailedState.DISCONNECTED == detailState) {
					Message.obtain(handler, 101,
							"disconnectted").sendToTarget();
				}
			}
			// Supplicant changes are only logged. The three action checks are mutually exclusive,
			// so a broadcast takes at most one branch.
			if (action
					.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
				SupplicantState supplicantState = intent
						.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
				Log.d("CameraDaemon",
						"-- SUPPLICANT_STATE_CHANGED_ACTION -- state: "
								+ supplicantState);
			}
		}
	};

	public void start(Context context) {
		// The client is kept so that stop can release it.
		camera = CameraClient.getInstance(context, 100);
		IntentFilter filters = new IntentFilter(
				WifiManager.WIFI_STATE_CHANGED_ACTION);
		filters.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filters.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		context.registerReceiver(receiver, filters);
	}

	public void stop(Context context) {
		camera.release();
		camera = null;
		context.unregisterReceiver(receiver);
	}
}
