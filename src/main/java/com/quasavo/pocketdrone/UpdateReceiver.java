/*
 * Listens for wifi broadcasts and calls the autoupdatesdk method c.a with the context in two
 * cases. The first is a network-state change whose NetworkInfo state is CONNECTED, and the second
 * is a wifi-state change to WIFI_STATE_ENABLED. RSSI changes and every other state lead to no
 * action.
 */
package com.quasavo.pocketdrone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class UpdateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {
			// Signal strength changes are ignored.
		} else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			// Network connection status changes:
			NetworkInfo networkInfo = intent
					.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

			if (networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {
				// Nothing to do on disconnect.
			}
			// This test is independent of the DISCONNECTED check above, and each CONNECTED
			// broadcast triggers the call again.
			if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
				com.baidu.autoupdatesdk.c.a(context);
			}
		} else if (intent.getAction()
				.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			// Listening to wifi changes:
			switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED)) {
			case WifiManager.WIFI_STATE_DISABLING:
				break;
			case WifiManager.WIFI_STATE_DISABLED:
				break;
			case WifiManager.WIFI_STATE_ENABLING:
				break;
			case WifiManager.WIFI_STATE_ENABLED:
				com.baidu.autoupdatesdk.c.a(context);
				break;
			case WifiManager.WIFI_STATE_UNKNOWN:
				break;
			}
		}
	}

}
