/*
 * Main menu screen: onCreate inflates activity_main, and initViews binds seven menu buttons with
 * this activity as their click listener. onClick maps the clicked button to the activity it
 * starts, passing a mode extra to SelfieActivity and choosing between two gallery activities by
 * the current Wi-Fi SSID. The Wi-Fi callbacks and lifecycle overrides only defer to
 * BaseWifiActivity and Activity.
 */
package com.quasavo.pocketdrone;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.quasavo.gallerymanager.Gallery;
import com.quasavo.gallerymanager.LocalGallery;
import com.quasavo.util.CommonUtil;

public class MainActivity extends BaseWifiActivity implements View.OnClickListener {
    private static String TAG = MainActivity.class.getSimpleName();
    private Button settingsButton;
    private Button selfieModeButton;
    private Button selfieMotionControlButton;
    private Button flyingModeButton;
    private Button galleryButton;
    private Button tutorialVideoButton;
    private Button manualButton;

    /**
     * Must run after setContentView, since every lookup reads the inflated activity_main layout.
     */
    private void initViews() {
        settingsButton = (Button)findViewById(R.id.menu_settings);
        // selfie mode button is left out in the "elanselfie" variant
        if (!"global".equals("elanselfie")) {
            selfieModeButton = (Button) findViewById(R.id.menu_selfie_mode);
        }
        selfieMotionControlButton = (Button) findViewById(R.id.menu_selfie_motion_control_mode);
        flyingModeButton = (Button)findViewById(R.id.menu_flying_mode);
        galleryButton = (Button)findViewById(R.id.menu_gallery);
        tutorialVideoButton = (Button)findViewById(R.id.menu_tutorial_video);
        manualButton = (Button)findViewById(R.id.menu_instruction_manual);

        settingsButton.setOnClickListener(this);
        if (!"global".equals("elanselfie")) {
            selfieModeButton.setOnClickListener(this);
        }
        selfieMotionControlButton.setOnClickListener(this);
        flyingModeButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        tutorialVideoButton.setOnClickListener(this);
        manualButton.setOnClickListener(this);
    }

    @Override
    public void onWifiConnected() {
        // Both Wi-Fi overrides only delegate to BaseWifiActivity and add no menu behaviour.
        super.onWifiConnected();
    }

    @Override
    public void onWifiDisconnected() {
        super.onWifiDisconnected();
    }

    @Override
    public void onClick(View view) {
        // Each branch assigns newIntent; a view that matches no button returns early, so
        // startActivity always receives an assigned intent.
        Intent newIntent;
        if (view.equals(settingsButton)) {
            Log.v(TAG, "settings");
            newIntent = new Intent(this, SettingsMenuActivity.class);
        } else if(view.equals(selfieModeButton)) {
            Log.v(TAG, "selfie mode");
            newIntent = new Intent(this, SelfieActivity.class);
            // SelfieActivity receives mode 0 from this button and mode 1 from the motion-control
            // button, so both menu entries share one activity.
            newIntent.putExtra("mode", 0);
        } else if(view.equals(selfieMotionControlButton)) {
            Log.v(TAG, "selfie montion control mode");
            newIntent = new Intent(this, SelfieActivity.class);
            newIntent.putExtra("mode", 1);
        } else if(view.equals(flyingModeButton)) {
            Log.v(TAG, "fling mode");
            newIntent = new Intent(this, FlyingActivity.class);
        } else if(view.equals(galleryButton)) {
            Log.v(TAG, "gallery");

            WifiManager wm;
            // The SSID of the current Wi-Fi connection picks the gallery: LocalGallery opens
            // unless CommonUtil's SSID check accepts it, in which case Gallery opens.
            wm = (WifiManager)getSystemService(WIFI_SERVICE);

            String ssid = wm.getConnectionInfo().getSSID();
            if(!CommonUtil.isTrustedSsid(this, ssid)) {
                newIntent = new Intent(this, LocalGallery.class);
            } else {
                newIntent = new Intent(this, Gallery.class);
            }
        } else if(view.equals(tutorialVideoButton)) {
            Log.v(TAG, "Tutorial video");
            newIntent = new Intent(this, TutorialVideoActivity.class);
        } else if(view.equals(manualButton)) {
            Log.v(TAG, "Instruction manual");
            newIntent = new Intent(this, ManualActivity.class);
        } else {
            return;
        }

        startActivity(newIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
