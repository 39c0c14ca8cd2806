package com.quasavo.pocketdrone;

import android.app.Fragment;
import android.os.Bundle;

import com.quasavo.settings.AppSettings;

/**
 * Shows the settings screen of the row that SettingsMenuActivity passes as the "menu" extra: 0
 * calibration, 1 camera, 2 flying, 3 about. In develop mode the calibration row opens the step
 * calibration instead of the gyro calibration.
 */
public class SettingsActivity extends BaseWifiActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		if (savedInstanceState != null) {
			return;
		}
		Fragment fragment;
		switch (getIntent().getIntExtra("menu", 0)) {
		case 1:
			fragment = new SettingsCameraFragment();
			break;

		case 2:
			fragment = new SettingsFlyingFragment();
			break;

		case 3:
			fragment = new SettingsAboutFragment();
			break;

		default:
			fragment = AppSettings.getInstance(this).isDevelopMode() ? new SettingsCalibrationFragment()
					: new SettingsGyroCalibrationFragment();
			break;
		}
		getFragmentManager().beginTransaction().add(R.id.settings_fragment, fragment).commit();
	}
}
