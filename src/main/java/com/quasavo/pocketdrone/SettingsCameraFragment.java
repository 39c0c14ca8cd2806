/*
 * Lets the user choose a shot delay and a multi-shot count, and saves each choice in the shared
 * settings. onCreateView binds the two radio groups, and their listeners write every change to
 * settings. It then checks the buttons that match the stored values.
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

public class SettingsCameraFragment extends Fragment {
	
	private static String TAG = SettingsCameraFragment.class.getSimpleName();

	private AppSettings settings;
	private RadioGroup delayGroup, multipleGroup;
	private RadioButton delayOffButton, delay3SecButton, delay5SecButton, delay10SecButton;
	private RadioButton multipleOffButton, multiple3PicsButton, multiple5PicsButton, multiple10PicsButton;

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_settings_camera, container, false);
		
		bindViews(v);
		
		// Must come after bindViews, since it checks the bound buttons. Each setChecked call fires
		// the listener, which writes the same value back.
		restoreSelections();
		
		return v;
	}
	
	private void restoreSelections() {
		// The listeners added in bindViews first fire when a button is checked, which first
		// happens below, after this assignment.
		settings = AppSettings.getInstance(getActivity());
		
		// A stored value other than 0, 3, 5 or 10 leaves no delay button checked.
		int seconds = settings.getShotDelay();
		switch (seconds) {
		case 0:
			delayOffButton.setChecked(true);
			break;
			
		case 3:
			delay3SecButton.setChecked(true);
			break;
			
		case 5:
			delay5SecButton.setChecked(true);
			break;
			
		case 10:
			delay10SecButton.setChecked(true);
			break;
		}
		
		int multipleShot = settings.getMultipleShot();
		switch (multipleShot) {
		case 0:
			multipleOffButton.setChecked(true);
			break;
			
		case 3:
			multiple3PicsButton.setChecked(true);
			break;
			
		case 5:
			multiple5PicsButton.setChecked(true);
			break;
			
		// The ten-picture button is stored as 1, matching what its listener writes below.
		case 1: 
			multiple10PicsButton.setChecked(true);
			break;
		}
	}
	
	private void bindViews(View panel) {
		delayGroup = (RadioGroup) panel.findViewById(R.id.camera_delay_group);
		multipleGroup = (RadioGroup) panel.findViewById(R.id.camera_multiple_shot_group);
		
		delayOffButton = (RadioButton) panel.findViewById(R.id.delay_off);
		delay3SecButton = (RadioButton) panel.findViewById(R.id.delay_3sec);
		delay5SecButton = (RadioButton) panel.findViewById(R.id.delay_5sec);
		delay10SecButton = (RadioButton) panel.findViewById(R.id.delay_10sec);
		
		multipleOffButton = (RadioButton) panel.findViewById(R.id.multiple_off);
		multiple3PicsButton = (RadioButton) panel.findViewById(R.id.multiple_3pics);
		multiple5PicsButton = (RadioButton) panel.findViewById(R.id.multiple_5pics);
		multiple10PicsButton = (RadioButton) panel.findViewById(R.id.multiple_10pics);
		
		delayGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The delay is saved in seconds: 0, 3, 5 or 10.
				if (checkedId == delayOffButton.getId()) {
					settings.setShotDelay(0);
				} else if (checkedId == delay3SecButton.getId()) {
					settings.setShotDelay(3);
				} else if (checkedId == delay5SecButton.getId()) {
					settings.setShotDelay(5);
				} else if (checkedId == delay10SecButton.getId()) {
					settings.setShotDelay(10);
				}
			}
		});	
		
		multipleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == multipleOffButton.getId()) {
					settings.setMultipleShot(0);
				} else if (checkedId == multiple3PicsButton.getId()) {
					settings.setMultipleShot(3);
				} else if (checkedId == multiple5PicsButton.getId()) {
					settings.setMultipleShot(5);
				} else if (checkedId == multiple10PicsButton.getId()) {
					// Writes 1 for the ten-picture button, the value restoreSelections maps back
					// to it.
					settings.setMultipleShot(1);
				}
			}
		});	
	}
}
