/*
 * Receives WifiPickerFragment's callbacks and opens MainActivity once the picker reports a
 * connection, or at once from the skip button. Missing permissions are requested when the activity
 * is created.
 */
package com.quasavo.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quasavo.pocketdrone.BaseWifiActivity;
import com.quasavo.pocketdrone.MainActivity;
import com.quasavo.pocketdrone.R;
import com.quasavo.util.CommonUtil;
import com.dalrorio.permission.PermissionUtils;

public class WifiMainActivity extends BaseWifiActivity implements WifiPickerFragment.WifiPickerListener {

    /**
     * Set after the first success, so repeated reports (the picker's two-second poll can send them
     * while connected) open MainActivity only once per instance.
     */
    private boolean launched;

    @Override
    public void onWifiConnected() {
        super.onWifiConnected();
    }

    @Override
    public void onWifiDisconnected() {
        super.onWifiDisconnected();
    }

    @Override
    public void onConnectSuccess() {
        if (!launched) {
            CommonUtil.showToast(this, R.string.connection_success);
            startActivity(new Intent(this, MainActivity.class));
            launched = true;
        }
    }

    /**
     * Nothing to do here; the picker already shows its own failure toast.
     */
    @Override
    public void onConnectFailure() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_main);
        launched = false;
        // Skip opens MainActivity whatever the connection state and leaves launched unchanged, so
        // a later success can open it again.
        findViewById(R.id.btn_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WifiMainActivity.this, MainActivity.class));
            }
        });

        PermissionUtils.requestMissingPermissions(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
