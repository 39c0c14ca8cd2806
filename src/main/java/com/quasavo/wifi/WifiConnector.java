/*
 * Joins open Wi-Fi networks through the WifiManager and follows each attempt through system
 * broadcasts. startMonitoring registers the receiver; from then on every scan result goes to the
 * listener. Network and supplicant broadcasts only count while connect has set connectingSsid, and
 * each outcome (joined, retry, failed, authentication failed) clears or keeps that field. release
 * unregisters, clears the attempt and always calls onStopped.
 */
package com.quasavo.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

/**
 * Scans, joins and forgets Wi-Fi networks through the WifiManager, and tells its listener what
 * the scans find and how a connection goes while it is monitoring.
 */
public class WifiConnector {

    /** The states onStateChanged reports. */
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_FAILED = 2;
    public static final int STATE_AUTHENTICATION_FAILED = 3;
    public static final int STATE_RETRY = 4;

    /**
     * With 3, the first two drops of a network being joined report STATE_RETRY and the third
     * reports STATE_FAILED.
     */
    private static final int MAX_ATTEMPTS = 3;

    private Context context;
    private WifiManager wifiManager;
    private WifiConnectorListener listener;
    private boolean monitoring;
    /**
     * The SSID being joined, in quotes as WifiInfo gives it; null when no join is under way, which
     * makes the receiver ignore network and supplicant broadcasts.
     */
    private String connectingSsid;
    /**
     * Drops counted for connectingSsid; reset only when connect is given a different network.
     */
    private int attempts;

    public interface WifiConnectorListener {
        void onScanResults(List<ScanResult> results);

        void onStateChanged(int state);

        void onStopped();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Scan results are passed on whether or not a join is under way.
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                listener.onScanResults(wifiManager.getScanResults());
            } else if (connectingSsid == null) {
                return;
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // The quoted connectingSsid is compared with getSSID, so a CONNECTED broadcast for
                // some other network does not end the attempt.
                if (info.getState() == NetworkInfo.State.CONNECTED
                        && connectingSsid.equals(wifiManager.getConnectionInfo().getSSID())) {
                    connectingSsid = null;
                    listener.onStateChanged(STATE_CONNECTED);
                } else if (info.getState() == NetworkInfo.State.DISCONNECTED) {
                    // The network dropped before it was joined: try again a few times.
                    if (++attempts < MAX_ATTEMPTS) {
                        // STATE_RETRY only reports the drop; nothing here joins again, and
                        // connectingSsid stays set so a later connect to the same network keeps
                        // counting toward the limit.
                        listener.onStateChanged(STATE_RETRY);
                    } else {
                        connectingSsid = null;
                        listener.onStateChanged(STATE_FAILED);
                    }
                }
            } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)
                    && intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0)
                    == WifiManager.ERROR_AUTHENTICATING) {
                // A failed authentication ends the attempt at once, with no retries.
                connectingSsid = null;
                listener.onStateChanged(STATE_AUTHENTICATION_FAILED);
            }
        }
    };

    public WifiConnector(Context context, WifiConnectorListener listener) {
        // The application context is kept, so the registration is not tied to the activity that
        // made this object.
        this.context = context.getApplicationContext();
        this.listener = listener;
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    public boolean isMonitoring() {
        return monitoring;
    }

    public void startMonitoring() {
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        // Nothing stops a second registration; callers can check isMonitoring first.
        context.registerReceiver(receiver, filter);
        monitoring = true;
    }

    /** The results come to onScanResults. */
    @SuppressWarnings("deprecation")
    public void scan() {
        // Wi-Fi is switched on first, since a scan needs the radio on.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        wifiManager.startScan();
    }

    private static String quoted(String ssid) {
        return "\"" + ssid + "\"";
    }

    private WifiConfiguration findConfiguration(String ssid) {
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        if (configurations != null) {
            for (WifiConfiguration configuration : configurations) {
                // Saved configurations hold SSIDs in quotes, so the plain SSID is quoted before
                // comparing.
                if (quoted(ssid).equals(configuration.SSID)) {
                    return configuration;
                }
            }
        }
        return null;
    }

    /**
     * Joins the open network of result. The drone networks are open; where the system lets no
     * app add a network, that is reported as failed.
     */
    @SuppressWarnings("deprecation")
    public void connect(ScanResult result) {
        // Calling connect again for the same network after STATE_RETRY keeps the count, so three
        // drops in all end in STATE_FAILED.
        if (!quoted(result.SSID).equals(connectingSsid)) {
            attempts = 0;
        }
        connectingSsid = quoted(result.SSID);
        WifiConfiguration configuration = findConfiguration(result.SSID);
        int networkId;
        if (configuration != null) {
            networkId = configuration.networkId;
        } else {
            // No saved entry: a new one with no key management, the open network, is added, and
            // addNetwork gives -1 when it is refused.
            configuration = new WifiConfiguration();
            configuration.SSID = connectingSsid;
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            networkId = wifiManager.addNetwork(configuration);
        }
        // A refused add or enable ends the attempt right away with STATE_FAILED, and no broadcast
        // is waited for.
        if (networkId == -1 || !wifiManager.enableNetwork(networkId, true)) {
            Log.e("WifiConnector", "can't join " + result.SSID);
            connectingSsid = null;
            listener.onStateChanged(STATE_FAILED);
            return;
        }
        wifiManager.reconnect();
    }

    @SuppressWarnings("deprecation")
    public void forget(ScanResult result) {
        WifiConfiguration configuration = findConfiguration(result.SSID);
        if (configuration != null) {
            wifiManager.removeNetwork(configuration.networkId);
        }
    }

    public void release() {
        // unregisterReceiver throws for a receiver that is not registered, so it is called only
        // while monitoring.
        if (monitoring) {
            context.unregisterReceiver(receiver);
            monitoring = false;
        }
        connectingSsid = null;
        listener.onStopped();
    }
}
