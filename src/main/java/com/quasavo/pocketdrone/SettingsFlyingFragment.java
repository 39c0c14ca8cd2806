/*
 * Shows the flying-speed setting as three radio buttons and keeps it in step with the shared
 * AppSettings instance. onCreateView binds the views and installs the change listener first, then
 * reads the stored speed and checks the matching button. A user's choice is written straight back
 * through setFlyingSpeed.
 */
package com.quasavo.pocketdrone;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.quasavo.settings.AppSettings;

public class SettingsFlyingFragment extends Fragment {

    private static String logTag = "SettingsFlyingFragment";

	private RadioGroup flyingSpeedGroup;
	private RadioButton speedLowButton;
	private RadioButton speedMediumButton;
	private RadioButton speedFastButton;
	private AppSettings flyingSettings;
	
    public SettingsFlyingFragment() {
    }
    
    /**
     * Fetches the settings instance here, so this must run before any user tap, because the
     * listener set in bindViews uses this field. Checking a button fires that listener, which
     * stores the same speed again. If the stored speed matches none of the three values, no button
     * is checked.
     */
    private void updateSelectedSpeed() {
    	flyingSettings = AppSettings.getInstance(getActivity());
    	if (flyingSettings.getFlyingSpeed() == flyingSettings.speedLow) {
    		speedLowButton.setChecked(true);
    	} else if (flyingSettings.getFlyingSpeed() == flyingSettings.speedMedium) {
    		speedMediumButton.setChecked(true);
    	} else if (flyingSettings.getFlyingSpeed() == flyingSettings.speedFast) {
    		speedFastButton.setChecked(true);
    	}
    }
    
    private void bindViews(View rootView) {
    	flyingSpeedGroup = (RadioGroup)rootView.findViewById(R.id.flying_speed_group);
    	speedLowButton = (RadioButton)rootView.findViewById(R.id.speed_low);
    	speedMediumButton = (RadioButton)rootView.findViewById(R.id.speed_medium);
    	speedFastButton = (RadioButton)rootView.findViewById(R.id.speed_fast);
    	
    	// Ids are matched against the bound buttons' ids. Any other id, such as -1 when the group
    	// is cleared, changes nothing.
    	flyingSpeedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == speedLowButton.getId()) {
					flyingSettings.setFlyingSpeed(flyingSettings.speedLow);
				} else if (checkedId == speedMediumButton.getId()) {
					flyingSettings.setFlyingSpeed(flyingSettings.speedMedium);
				} else if (checkedId == speedFastButton.getId()) {
					flyingSettings.setFlyingSpeed(flyingSettings.speedFast);
				}
			}
		});
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_flying, container, false);
        bindViews(rootView);
        updateSelectedSpeed();
        return rootView;
    }    

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
