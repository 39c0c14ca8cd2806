/*
 * Checks that the manifest sends three wifi broadcast actions to UpdateReceiver, and that the
 * receiver handles a connected-wifi network change and a wifi-enabled state change without
 * throwing.
 */
package com.quasavo.pocketdrone;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UpdateReceiverTest {

    @Test
    public void theManifestHandsWifiChangesToTheUpdateCheck() {
        Context context = RuntimeEnvironment.getApplication();
        // For each action, the package manager resolves the receivers declared for a bare intent
        // with that action, and the first one must be UpdateReceiver. The action string is the
        // assertion message, so a failure names the action that was not routed.
        for (String action : new String[] {"android.net.wifi.RSSI_CHANGED", "android.net.wifi.STATE_CHANGE",
                "android.net.wifi.WIFI_STATE_CHANGED"}) {
            List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(new Intent(action), 0);
            assertEquals(action, UpdateReceiver.class.getName(), receivers.get(0).activityInfo.name);
        }
        // The network info is connected over TYPE_WIFI, so the network-change intent carries a
        // connected wifi network. Nothing is asserted after the two onReceive calls, so this part
        // passes as long as neither call throws.
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        new UpdateReceiver().onReceive(context,
                new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        new UpdateReceiver().onReceive(context, new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
    }
}
