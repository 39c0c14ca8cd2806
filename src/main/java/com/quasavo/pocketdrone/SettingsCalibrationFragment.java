/*
 * Runs a step-by-step sensor calibration on the drone through a camera session and shows its
 * progress. A button click moves between idle and step 1 and sends setStepCalibration. A
 * command-18 reply of "0" sets calibrating and starts a poll that asks for flight status every 500
 * ms. Each command-14 reply is decoded into a running bit and a progress value, which advance the
 * check images and the demonstration animation. Progress 8 stops the poll and marks the run
 * finished. The session lives from onResume to onPause, and onPause also stops the poll and the
 * animation.
 */
package com.quasavo.pocketdrone;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.quasavo.util.CommonUtil;
import com.dalrorio.camera.CameraClient;
import com.dalrorio.camera.CameraFactory;
import com.dalrorio.camera.CameraRequest;

public class SettingsCalibrationFragment extends Fragment implements OnClickListener, CameraRequest.CommandListener {

	private static String TAG = SettingsCalibrationFragment.class.getSimpleName();

	/**
	 * Exists only between onResume and onPause.
	 */
	private CameraFactory.CameraController elanSession;
	
	/**
	 * Bit 3 of the last flight status received.
	 */
	private boolean isStart;

	private Button calibrateButton;
	
	private ImageView startView;
	private ImageView step1View;
	private ImageView step2View;
	private ImageView step3View;
	private ImageView stopView;
	private ImageView demonstrateAnimView;

	private AnimationDrawable demonstrateAnimation;
	
	/**
	 * Set only by a successful command-18 reply and cleared by a stop click or a failure. It gates
	 * both the poll loop and the handling of status replies.
	 */
	private boolean calibrating;
	
	/**
	 * The stage the button acts on. The shown code assigns only stageIdle, stageStep1 and
	 * stageStep2.
	 */
	private int calibrationStatus;
	
	/**
	 * Progress value (0 to 15) from bits 4 to 7 of the last status.
	 */
	private int currentStatus;

	private final int stageIdle = 0;
	private final int stageStep1 = 1;
	private final int stageStep2 = 2;
	private final int stageStep3 = 3;
	private final int stageStep4 = 4;
	private final int stageDone = 5;

	private final int imageIdle = 0;
	private final int imageStep1 = 1;
	private final int imageStep2 = 2;
	private final int imageStep3 = 3;
	private final int imageStep4 = 4;
	private final int imageStep5 = 5;
	private final int imageStep6 = 6;
	private final int imageStep7 = 7;
	private final int imageStep8 = 8;

	private final int animIdle = 0;
	private final int animFrame1 = 1;
	private final int animFrame2 = 2;

	private final int animStep1 = 1;
	private final int animStep2 = 2;
	private final int animStep3 = 3;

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
		View v = inflater.inflate(R.layout.fragment_settings_calibration, container, false);

		bindViews(v);
		
		// All five markers start as not done.
		updateStepImages(imageIdle);
				
		return v;
	}

	@Override
	public void onClick(View v) {
        if (v.equals(calibrateButton)) {		
    		// Calibration commands are sent only when the phone is on an accepted Wi-Fi network.
    		WifiInfo info = CommonUtil.getWifiInfo(getActivity());
    		final String ssid = info.getSSID();
    		
    		if (CommonUtil.isTrustedSsid(getActivity(), ssid)) {
				// Idle to step 1 sends setStepCalibration(this, 1). Step 1 to idle clears the images
				// and sends setStepCalibration(this, 0). A click in any other stage only refreshes the
				// button text.
				if (calibrationStatus == stageIdle) {
					calibrationStatus = stageStep1;
					
					currentStatus = stageIdle;
					elanSession.setStepCalibration(this, 1);
					
				} else if (calibrationStatus == stageStep1) {
					calibrationStatus = stageIdle;
					// The next poll run stops, and status replies still on their way are ignored.
					calibrating = false;
					currentStatus = stageIdle;
					updateStepImages(imageIdle);
					elanSession.setStepCalibration(this, 0);
				}
				
				// Refreshes the button after every accepted click, even one that changed no stage.
				updateButtonText(calibrationStatus);
			} else {
				// No state changes here, so the button stays as it was.
				CommonUtil.showShortToast(getActivity(), getResources().getString(R.string.connection_invalid));
			}
		}
    }
	
	/**
	 * Opens a new session on each resume, because onPause reset and released the previous one.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if (elanSession != null) {
			elanSession.reset();
			elanSession = null;
		}
		
		// Initialize the camera session.
		elanSession = CameraFactory.getCamera(100);
		elanSession.attach(getActivity());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Polling is removed before the session is nulled, since a pending run would call
		// requestFlightStatus on it.
		handler.removeCallbacks(pollRunnable); 
		
		if (elanSession != null) {
			elanSession.reset();
			elanSession = null;
		}
		
		stopAnimation();
	}
	
	private Handler handler = new Handler();
	/**
	 * The first run comes at once from a successful command-18 reply. Each run then sends a status
	 * request and schedules the next run 500 ms later, until calibrating turns false and the chain
	 * ends.
	 */
	private Runnable pollRunnable = new Runnable() {
		
	    @Override
	    public void run() {
	        if (calibrating) {
	        	elanSession.requestFlightStatus(SettingsCalibrationFragment.this);
	            handler.postDelayed(pollRunnable, 500);
	        } else {
	            handler.removeCallbacks(pollRunnable);
	        }
	    }
	};

	private void bindViews(View panel) {
		calibrateButton = (Button) panel.findViewById(R.id.btn_calibration);
		
		startView = (ImageView) panel.findViewById(R.id.calibration_start);
		step1View = (ImageView) panel.findViewById(R.id.calibration_step1);
		step2View = (ImageView) panel.findViewById(R.id.calibration_step2);
		step3View = (ImageView) panel.findViewById(R.id.calibration_step3);
		stopView  = (ImageView) panel.findViewById(R.id.calibration_stop);		
		demonstrateAnimView = (ImageView) panel.findViewById(R.id.demonstrate_anim);
		
		calibrateButton.setOnClickListener(this);
	}

	/**
	 * Sets the text from calibrationStatus: step 2 shows the finish text and idle the start text,
	 * and both also stop the demonstration animation; step 1 shows the stop text.
	 */
	private void updateButtonText(int status) {
		if (calibrationStatus == stageStep2) {
			calibrateButton.setText(R.string.calibration_finish);
			stopAnimation();			
		}
		if (calibrationStatus == stageIdle) {
			calibrateButton.setText(R.string.calibration_start);
			stopAnimation();
		} else if (calibrationStatus == stageStep1) {
			calibrateButton.setText(R.string.calibration_stop);
		}
	}
	
	/**
	 * Marks markers as done in order: imageStepN turns the first N of the five markers ok, and
	 * imageIdle marks none. Any other value, such as 6 to 8, leaves them unchanged.
	 */
	private void updateStepImages(int imageStatus) {
		switch (imageStatus) {
		case imageIdle:
			
			startView.setBackgroundResource(R.drawable.calibration_no);
			step1View.setBackgroundResource(R.drawable.calibration_no);
			step2View.setBackgroundResource(R.drawable.calibration_no);
			step3View.setBackgroundResource(R.drawable.calibration_no);
			stopView.setBackgroundResource(R.drawable.calibration_no);
			
			break;

		case imageStep1:
			
			startView.setBackgroundResource(R.drawable.calibration_ok);
			step1View.setBackgroundResource(R.drawable.calibration_no);
			step2View.setBackgroundResource(R.drawable.calibration_no);
			step3View.setBackgroundResource(R.drawable.calibration_no);
			stopView.setBackgroundResource(R.drawable.calibration_no);
			
			break;

		case imageStep2:
			
			startView.setBackgroundResource(R.drawable.calibration_ok);
			step1View.setBackgroundResource(R.drawable.calibration_ok);
			step2View.setBackgroundResource(R.drawable.calibration_no);
			step3View.setBackgroundResource(R.drawable.calibration_no);
			stopView.setBackgroundResource(R.drawable.calibration_no);
			
			break;

		case imageStep3:
			
			startView.setBackgroundResource(R.drawable.calibration_ok);
			step1View.setBackgroundResource(R.drawable.calibration_ok);
			step2View.setBackgroundResource(R.drawable.calibration_ok);
			step3View.setBackgroundResource(R.drawable.calibration_no);
			stopView.setBackgroundResource(R.drawable.calibration_no);
			
			break;

		case imageStep4:
			
			startView.setBackgroundResource(R.drawable.calibration_ok);
			step1View.setBackgroundResource(R.drawable.calibration_ok);
			step2View.setBackgroundResource(R.drawable.calibration_ok);
			step3View.setBackgroundResource(R.drawable.calibration_ok);
			stopView.setBackgroundResource(R.drawable.calibration_no);
			
			break;

		case imageStep5:
			
			startView.setBackgroundResource(R.drawable.calibration_ok);
			step1View.setBackgroundResource(R.drawable.calibration_ok);
			step2View.setBackgroundResource(R.drawable.calibration_ok);
			step3View.setBackgroundResource(R.drawable.calibration_ok);
			stopView.setBackgroundResource(R.drawable.calibration_ok);
			
			break;

		default:
			break;
		}
	}
	
	/**
	 * The cast needs the chosen background to be an AnimationDrawable. Any other stage value keeps
	 * the current background and starts it again.
	 */
	private void showDemonstrationFrame(int stage) {
		switch (stage) {
		case animStep1:
			demonstrateAnimView.setBackgroundResource(R.drawable.calibration_anm_1);				
			break;
			
		case animStep2:
			demonstrateAnimView.setBackgroundResource(R.drawable.calibration_anm_2);				
			break;
			
		case animStep3:
			demonstrateAnimView.setBackgroundResource(R.drawable.calibration_anm_3);				
			break;
		}
		
		demonstrateAnimation = (AnimationDrawable) demonstrateAnimView
				.getBackground();
		demonstrateAnimation.start();		
	}
	
	/**
	 * Only the most recently started animation is stopped.
	 */
	private void stopAnimation() {
		if (demonstrateAnimation != null) {
			demonstrateAnimation.stop();
		}		
	}
	
	/**
	 * Example: status 0x48 has bit 3 set and progress 4, so it shows step-3 images and animation
	 * 3; 0x88 gives progress 8 and finishes. Progress 1, 3, 5 and 9 to 15, or a clear bit 3,
	 * change nothing on screen.
	 */
	private void handleFlightStatus(int status) {
		// Bit 3: calibration running, bits 4-7: calibration progress.
		if (bitAnd(status >> 3, 1) == 1) {
			isStart = true;				
		} else {
			isStart = false;				
		}
		
		currentStatus = bitAnd(status >> 4, 15);

		Log.v(TAG, "@@@@@ isStart --> " + isStart);		
		Log.v(TAG, "@@@@@ mCurrentStatus --> " + currentStatus);	

		if (isStart) {
			switch (currentStatus) {
			case 0x00:			
				updateStepImages(imageStep1);
				showDemonstrationFrame(animStep1);
				break;

			case 0x02:
				updateStepImages(imageStep2);
				showDemonstrationFrame(animStep2);
				break;
				
			case 0x04:
				updateStepImages(imageStep3);
				showDemonstrationFrame(animStep3);
				break;
				
			case 0x06:
			case 0x07:
				updateStepImages(imageStep4);
				break;
				
			// calibrationStatus moves to step 2, so the next click matches neither branch in
			// onClick and sends nothing.
			case 0x08:
				// Stop polling.				
				handler.removeCallbacks(pollRunnable);
				
				calibrationStatus = stageStep2;
				updateButtonText(calibrationStatus);
				updateStepImages(imageStep5);
				break;
			}
		}		
	}

	private int bitAnd(int value, int bits) {
		return value & bits;
	}		

	/**
	 * Command 14 answers requestFlightStatus; command 18 answers setStepCalibration.
	 */
	@Override
	public void onResult(int cmd, int resultCode, Object extra) {
		Log.d(TAG, " @@@@ command_code = " + cmd + ", result_code = " + resultCode + ", extra_info = " + extra);

		switch (cmd) {
		case 14:
			// Update Flight Status.
			if (resultCode == 100 && calibrating) {
				// Only a FlightStatus extra is passed on; its statusFlags hold the bits read
				// by handleFlightStatus.
				if (extra instanceof CameraClient.FlightStatus) {
					CameraClient.FlightStatus status = (CameraClient.FlightStatus) extra;
					if (status != null) {
						handleFlightStatus(status.statusFlags);
					}
				} else {
					Log.e(TAG, "extra_info is not FlightStatus");
				}
			}
			break;

		case 18:
			// The stop request was sent in stageIdle, which already ended the polling.
			if (calibrationStatus == stageIdle) {
				calibrating = false;
				break;
			}
			
			// The start is accepted only when the result is 100 and the extra equals the string
			// "0".
			if (resultCode == 100 && "0".equals(extra)) {
				
				calibrating = true;
				handler.post(pollRunnable); 
				
			} else {
				
				// A failure returns to idle and sets the start text directly; the step images are
				// left as they were.
				calibrating = false;
				calibrationStatus = stageIdle;
				calibrateButton.setText(R.string.calibration_start);				
				CommonUtil.showShortToast(getActivity(), getResources().getString(R.string.operation_failure));
			}			
			break;
		}
	}
}
