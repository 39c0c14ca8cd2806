/*
 * Runs a gyro calibration on the drone from a single button. On resume over a trusted Wi-Fi
 * network it loads the device's version info. onLoaded then either enables the button or, if the
 * "calibration" feature is missing, shows a dialog that swaps in the About screen. A tap sends the
 * calibration command through the controller made in onAttach. A successful reply opens a blocking
 * progress dialog and starts the status poll, whose replies drive ahrsState until calibration is
 * seen to start and then end; the done dialog's OK then closes the activity.
 */
package com.quasavo.pocketdrone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quasavo.util.CommonUtil;
import com.dalrorio.camera.CameraClient.CommandResult;
import com.dalrorio.camera.CameraClient.FlightStatus;
import com.dalrorio.camera.CameraFactory;
import com.dalrorio.camera.CameraFactory.CameraController;
import com.dalrorio.camera.CameraRequest.CommandListener;
import com.dalrorio.device2.DroneVersions;
import com.dalrorio.device2.DroneVersions.LoadListener;

public class SettingsGyroCalibrationFragment extends Fragment implements View.OnClickListener, CommandListener, LoadListener {

	private CameraController calibrator;	
	private Button calibrationStartButton;
	
	private ProgressDialog progressDialog;
	private Handler handler;
	// 0 = idle, 1 = calibrating, 2 = done
	private int ahrsState;
	
	/**
	 * Reposts itself every 1000 ms, so it keeps running until removeCallbacks is called when
	 * completion is detected or the fragment detaches.
	 */
	private Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			calibrator.requestFlightStatus(SettingsGyroCalibrationFragment.this);
			handler.postDelayed(pollRunnable, 1000);
		}
	};

	
	/**
	 * Returns silently when detached, since the builder needs an activity context. Confirming
	 * replaces this fragment in the settings container with the About screen.
	 */
	private void showNotSupportedDialog() {
		AlertDialog.Builder dialog;
		
		if (getActivity() == null) {
			return;
		}
		
		dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(R.string.settings_calibration);
		dialog.setMessage(R.string.calibration_gyro_not_support);
		dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (getActivity() != null) {
					SettingsAboutFragment fragment = new SettingsAboutFragment();
	        		FragmentTransaction transaction = getFragmentManager().beginTransaction();
	        		transaction.replace(R.id.settings_fragment, fragment);
	        		transaction.commit();		
				}
			}
		});
		dialog.create().show();
	}
	
	/**
	 * Confirming finishes the whole hosting activity, not just this fragment.
	 */
	private void showCalibrationDoneDialog() {
		AlertDialog.Builder dialog;
		
		if (getActivity() == null) {
			return;
		}
		
		dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(R.string.settings_calibration);
		dialog.setMessage(R.string.calibration_gyro_completed);
		dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (getActivity() != null) {
					getActivity().finish();
				}
			}
		});
		dialog.create().show();
	}
	
	@Override
	public void onResult(int requestId, int resultCode, Object result) {
		// Replies that arrive after detach are dropped before any view is touched.
		if (getActivity() == null) {
			return;
		}
		
		
		switch (requestId) {
		case 28:
			// reply to the calibration start request
			calibrationStartButton.setEnabled(true);
			// Result code 100 is treated as a delivered reply. The payload must also be a
			// CommandResult; a wrong type returns with no toast and no dialog.
			if (resultCode == 100) {
				if (!(result instanceof CommandResult)) {
					return;
				}
				
				if (((CommandResult)result).success) {
					ahrsState = 0;
					progressDialog = ProgressDialog.show(getActivity(), getString(R.string.wait_a_moment), 
							getString(R.string.calibration_gyro_processing), true, false);
					// Polling starts only after the drone accepts the command, and the first
					// status request runs on the next handler turn.
					handler.post(pollRunnable);
				} else {
					CommonUtil.showToast(getActivity(), R.string.operation_failure);
				}
			} else {
				CommonUtil.showToast(getActivity(), R.string.operation_failure);
			}
			break;
			
		case 14:
			// status reply; bit 23 of the flags is set while the AHRS is calibrating
			if (resultCode == 100) {				
				if (!(result instanceof FlightStatus)) {
					return;
				}
				
				FlightStatus status = (FlightStatus)result;					
				// Shift then mask isolates one flag. With statusFlags 0x00800000, (0x00800000 >>
				// 23) & 1 is 1, so the status reads as calibrating.
				boolean ahrsCalibrating = (((status.statusFlags>>23) & 0x01) == 1);
				if (ahrsCalibrating) {
					Log.e("ABC", "ahrs process");
					// Moving from 0 to 1 only on a calibrating reply means an idle status sent
					// before the drone begins cannot end the wait.
					if (ahrsState == 0) {
						ahrsState = 1;
					}
				} else {
					Log.e("ABC", "ahrs ok");
					// Only the step from 1 to 2 finishes the run, so later idle replies in state 2
					// do nothing.
					if (ahrsState == 1) {
						ahrsState = 2;
						if (progressDialog != null) {
							progressDialog.dismiss();
							showCalibrationDoneDialog();
							handler.removeCallbacks(pollRunnable);
						}
					}
				}
			}
			break;

		default:
			break;
		}
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
		// Any controller left from an earlier attach is reset before a new one is taken from the
		// factory.
		if (calibrator != null) {
			calibrator.reset();
			calibrator = null;
		}
		calibrator = CameraFactory.getCamera(100);
		calibrator.attach(getActivity());
    }
    
    @Override
    public void onClick(View view) {
    	if (view.equals(calibrationStartButton)) {
    		// The button stays disabled until the reply to request 28 re-enables it, so repeated
    		// taps cannot send a second command in the meantime.
    		calibrationStartButton.setEnabled(false);
    		calibrator.sendCalibration("3,3", this);
    	}
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_gyro_calibration, container, false);
        calibrationStartButton = (Button)rootView.findViewById(R.id.calibration_start);
        calibrationStartButton.setOnClickListener(this);
        
        handler = new Handler();        
        return rootView;
    }    

    @Override
    public void onDetach() {
        super.onDetach();
        
		// Polling ends with the screen: a later run would use the nulled controller.
		handler.removeCallbacks(pollRunnable);
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (calibrator != null) {
			calibrator.reset();
			calibrator = null;
		}
    }
    
	@Override
	public void onResume() {
		super.onResume();
		// Off a trusted network no load starts, so onLoaded never runs from here. The progress
		// indicator shown when load returns true is hidden in onLoaded.
		if (CommonUtil.isTrustedWifi(getActivity(), CommonUtil.getWifiInfo(getActivity()).getSSID())) {
			if (DroneVersions.getInstance(getActivity().getApplicationContext()).load(this)) {
				((BaseWifiActivity)getActivity()).showProgress(getString(R.string.load_device_info));
			}
		}
	}

	@Override
	public void onLoaded() {
		// A load that ends after detach is dropped, here or once on the UI thread.
		if (getActivity() == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (getActivity() == null) {
					return;
				}
				((BaseWifiActivity)getActivity()).hideProgress();
				// The button is enabled only when the loaded info lists the "calibration" feature;
				// otherwise the user is routed to About.
				if (DroneVersions.getInstance(getActivity().getApplicationContext()).isFeatureSupported(
						"calibration")) {
					calibrationStartButton.setEnabled(true);
				} else {
					showNotSupportedDialog();
				}
			}
		});
	}
}
