/*
 * Runs a firmware update chosen by an integer flag from the fragment arguments. Every resume calls
 * startUpdate, which builds a WifiUpdateProcess unless one is already waiting. It then loads the
 * process's file names, sets firmware mode from the internet-mode setting and starts the mode the
 * flag selects. Pressing the button first asks the drone for its battery level, and a level at or
 * above the app's threshold lets the process run its next step. While an update runs, telemetry
 * events carrying an update result are handed back to the waiting process, and the process's
 * callbacks drive the button, progress bar and status text.
 */
package com.quasavo.pocketdrone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quasavo.settings.AppSettings;
import com.quasavo.wifi.WifiMainActivity;
import com.dalrorio.camera.CameraFactory;
import com.dalrorio.camera.CameraFactory.CameraController;
import com.dalrorio.camera.CameraRequest.CommandListener;
import com.dalrorio.network.Telemetry;
import com.dalrorio.network.Telemetry.TelemetryCallback;
import com.dalrorio.update.UploadCallback;
import com.dalrorio.update.WifiUpdateProcess;

public class SettingsUpdateFragment extends Fragment implements View.OnClickListener, CommandListener, TelemetryCallback {
	
	private static String logTag = "SettingsUpdateFragment";
	
	private Button updateButton;
	private TextView versionInfoView;
	private ProgressBar progressBar;
	/**
	 * Chooses the update mode, 1 to 7; 0 or any other value starts nothing. It is reset to 0 once
	 * the final message arrives, so a later resume does not restart the update.
	 */
	private int updateFlag = 0;
    private CameraController updater;
    private Telemetry telemetry;
    private WifiUpdateProcess updateController = null;
    /**
     * Set on a button press so that a battery reply only acts while that press is pending.
     */
    private boolean waitingForBattery = false;
    
    private void startUpdate() {    
        // A process that is waiting for a result from the drone is kept, so resuming mid-update
        // does not replace it. Otherwise a fresh one is made on each resume.
        if (updateController == null|| (updateController != null && !updateController.isWaiting())) {
        	
	    	updateController = new WifiUpdateProcess(getActivity(), updater, new UploadCallback() {			
				@Override
	            public void onStart() {
					// The visibility check keeps telemetry from being started and registered twice
					// if onStart repeats.
					if (progressBar.getVisibility() == View.GONE) {
						updateButton.setVisibility(View.GONE);
						progressBar.setVisibility(View.VISIBLE);
						telemetry.start();
		                telemetry.addTelemetryCallback(SettingsUpdateFragment.this);
					}
	            }
	
	            @Override
	            public void onMessage(String message) {
					if (versionInfoView != null) {
						versionInfoView.setText(message);
					}
					
					if (progressBar.getVisibility() != View.GONE) {
						updateButton.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);
						updateButton.setEnabled(false);
					}
					
					// The final message ends the update: telemetry is unhooked and destroyed here,
					// before the exit dialog that sends the user to WifiMainActivity.
					telemetry.removeTelemetryCallback(SettingsUpdateFragment.this);
					telemetry.destroy();
					updateFlag = 0;
					// A process left running after detach (its timeout) has no screen to ask on.
					if (getActivity() == null) {
						return;
					}
					showDialog(getString(R.string.exit_hint), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(getActivity(),
				                    WifiMainActivity.class);
							startActivity(intent);
						    getActivity().finish();		
						}						
					});
	            }
	
	            @Override
	            public void onError(String error) {
					if (versionInfoView != null) {
						versionInfoView.setText(error);
					}
							
					// An error switches to the progress bar and leaves the button hidden.
					if (progressBar.getVisibility() == View.GONE) {
						updateButton.setVisibility(View.GONE);
						progressBar.setVisibility(View.VISIBLE);
					}
	            }

	            @Override
	            public void onComplete(String message) {
					if (versionInfoView != null) {
						versionInfoView.setText(message);
					}
					
					// The button stays disabled from bindViews until onComplete enables it.
					updateButton.setEnabled(true);
	            }
	        });
	
	        updateController.loadFileNames();
	        AppSettings settings = AppSettings.getInstance(getActivity());
	        updateController.setFirmwareMode(!settings.isInternetMode());
	        // Flag to mode: 1 FC, 2 OP, 3 FC and OP, 4 CAM, 5 CAM and FC, 6 CAM and OP, 7 all,
	        // each from internal files.
	        switch (updateFlag) {
	        case 1:
	        	if (updateController != null) {
	        		updateController.startUpdate(WifiUpdateProcess.UpdateMode.UPDATE_FC_FROM_INTERNAL);
	        	}
	        	break;
	        	
	        case 2:
	        	if (updateController != null) {
	        		updateController.startUpdate(WifiUpdateProcess.UpdateMode.UPDATE_OP_FROM_INTERNAL);
	        	}
	        	break;
	        	
	        case 3:
	        	if (updateController != null) {
	        		updateController.startUpdate(WifiUpdateProcess.UpdateMode.UPDATE_FC_OP_FROM_INTERNAL);
	        	}
	        	break;
	
	        case 4:
	        	if (updateController != null) {
	        		updateController.startUpdate(WifiUpdateProcess.UpdateMode.UPDATE_CAM_FROM_INTERNAL);
	        	}
	        	break;
	
	        case 5:
	        	if (updateController != null) {
	        		updateController.startUpdate(WifiUpdateProcess.UpdateMode.UPDATE_CAM_FC_FROM_INTERNAL);
	        	}
	        	break;
	
	        case 6:
	        	if (updateController != null) {
	        		updateController.startUpdate(WifiUpdateProcess.UpdateMode.UPDATE_CAM_OP_FROM_INTERNAL);
	        	}
	        	break;
	
	        case 7:
	        	if (updateController != null) {
	        		updateController.startUpdate(WifiUpdateProcess.UpdateMode.UPDATE_ALL_FROM_INTERNAL);
	        	}
	        	break;
	
	         default:
	        	 break;
	        }		
        }
    }
	
	private void bindViews(View rootView) {
		versionInfoView = (TextView)rootView.findViewById(R.id.upd_version_info);
		versionInfoView.setText(getString(R.string.upd_check_version));
		
		updateButton = (Button)rootView.findViewById(R.id.upd_btn);
		updateButton.setOnClickListener(this);
		updateButton.setEnabled(false);
		
		progressBar = (ProgressBar)rootView.findViewById(R.id.update_progressbar);
	}
	
	private void showDialog(String message, DialogInterface.OnClickListener onClickListener) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
		dlg.setTitle(android.R.string.dialog_alert_title);
		dlg.setMessage(message);
		dlg.setIcon(null);
				
		dlg.setPositiveButton(android.R.string.ok, onClickListener);
		dlg.create().show();
	}

	@Override
	public void onResult(int requestId, int resultCode, Object result) {
		// battery level reply
		if (requestId == 10) {
			// Level stays 0 when the reply is not a parseable string, which fails any positive
			// threshold. A failed request gives -1, which picks the connection message instead of
			// the low-battery one.
			int level = 0;
			if (resultCode == 100) {
				if (result instanceof String) {
					try {
						level = Integer.parseInt((String)result);
					} catch (NumberFormatException e) {
						Log.e(logTag, " get battery level error. -->" + e.getMessage());
					}
				}
			} else {
				level = -1;
			}
			
			// Replies that arrive with no press pending are ignored. The flag is cleared first so
			// one press gets one decision.
			if (waitingForBattery) {
				waitingForBattery = false;
				updateButton.setEnabled(true);
				Log.i(logTag, "Get battery level: " + level);
				// For example, with a threshold of 20, a reply of "35" runs the next step, while
				// "15" shows the low-battery warning, whose OK pops this screen off the back
				// stack.
				if (level >= AppSettings.getInstance(getActivity()).lowBatteryLevel) {
					if (updateController != null) {
				    	updateController.runNextStep();
				    }
				} else {
					showDialog(getString(level != -1 ? R.string.upd_low_battery_warning : R.string.connection_invalid), new DialogInterface.OnClickListener() {							
						@Override
						public void onClick(DialogInterface dialog, int which) {
							FragmentManager manager = getFragmentManager();
							if (manager != null) {
								manager.popBackStack();
							}
						}
					});
				}
			}
		}
	}

	@Override
	public void onTelemetryEvent(int type) {
		// update result reported over telemetry
		if (type == 11) {
			// Results are passed on only while the process waits for one. -1 means none has been
			// reported yet, and the reset after forwarding keeps the same result from being
			// delivered twice.
			if (updateController != null && updateController.isWaiting()) {
				Log.d(logTag, "updateResult = " + telemetry.getUpdateResult());

				if (telemetry.getUpdateResult() != -1) {
					updateController.onWaitResult(telemetry.getUpdateResult());
					telemetry.resetUpdateResult();	
				}
			}
		} 
	}
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
		// A controller kept from an earlier attach is reset before a new one is taken.
		if (updater != null) {
			updater.reset();
			updater = null;
		}
		updater = CameraFactory.getCamera(100);
		updater.attach(getActivity());
		
		// Telemetry is only created here; it starts later, in the process's onStart callback.
		telemetry = Telemetry.createInstance();
    }

	@Override
	public void onClick(View view) {
		if (view.equals(updateButton)) {
			// The button is disabled until the battery reply re-enables it, preventing duplicate
			// requests.
			waitingForBattery = true;
			updateButton.setEnabled(false);
			updater.requestBatteryLevel(this);
		}
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_update, container, false);
        
		// Without arguments the flag stays 0.
		if (getArguments() != null) {
			updateFlag = getArguments().getInt("key_update_version_flag");
		}
        
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The telemetry made at attach ends here, whether or not the final message came. The
        // controller is the one About holds, which resets it at its own detach.
        telemetry.removeTelemetryCallback(this);
        telemetry.destroy();
        updater = null;
    }
    
	@Override
	public void onPause() {	    
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		startUpdate();
	}
}
