/*
 * Shows the drone's firmware, camera and optical-flow versions, its serial number and the app
 * version, and flags any part that needs an update. onAttach opens a camera session and gets the
 * shared settings and version manager. onResume runs refreshConnectionState, which needs the views
 * bound by onCreateView. When the phone is on an accepted Wi-Fi network, it asks for the serial
 * number, answered in onResult, and loads the versions, answered in onLoaded on the UI thread. On
 * any other network every field shows unknown. Five quick taps on the title toggle develop mode,
 * which swaps the single combined version row for the per-part rows.
 */
package com.quasavo.pocketdrone;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quasavo.settings.AppSettings;
import com.quasavo.util.CommonUtil;
import com.dalrorio.camera.CameraFactory;
import com.dalrorio.camera.CameraRequest;
import com.dalrorio.camera.ElanVersion;
import com.dalrorio.device2.DroneVersions;
import com.dalrorio.device2.VersionUtils;

public class SettingsAboutFragment extends Fragment implements OnClickListener, CameraRequest.CommandListener, DroneVersions.LoadListener {
	
	private static String TAG = SettingsAboutFragment.class.getSimpleName();

	private Button refreshButton;
	private TextView aboutTitle, versionUnitedText;
	private TextView firmwareVersionText, cameraVersionText, opticalFlowVersionText, appVersionText;
	private TextView serialNumberText, checkVersionText;
	private CardView checkVersionContainer;
	private ProgressBar progressBar;
	
	private LinearLayout versionUnitedContainer;
	private LinearLayout firmwareContainer, cameraContainer, opticalFlowContainer;
	
	private String appVersion;

	/**
	 * Created in onAttach and released in onDetach; here it is used only to request the serial
	 * number.
	 */
	private CameraFactory.CameraController deviceSession;
	private AppSettings settings;
	
	/**
	 * Shared instance built from the application context; onDetach sets it to null, and the code
	 * checks for that before use.
	 */
	private DroneVersions deviceInfoManager;
	
	/**
	 * Bit 0 is set when isFcOutdated() is true. Bit 1 is set when an optical-flow version exists
	 * and isOpOutdated() is true. Bit 2 is set when isCamOutdated() is true. For example, fc and
	 * camera give 0x1 | 0x4 = 0x5. The isXxOutdated() checks are true when that part is older than
	 * the manifest's version, so a set bit marks a part to update.
	 */
	private int updateFlags = 0;
	/**
	 * Any session left from an earlier attach is reset before it is replaced, so only one session
	 * stays attached to the activity.
	 */
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		
		if (deviceSession != null) {
			deviceSession.reset();
			deviceSession = null;
		}
		
		// Initialize the camera session.
		deviceSession = CameraFactory.getCamera(100);
		deviceSession.attach(getActivity());
		
		settings = AppSettings.getInstance(getActivity());
		
		deviceInfoManager = DroneVersions.getInstance(getActivity().getApplicationContext());
	}

	@Override
	public void onDetach() {
		super.onDetach();
		
		if (deviceSession != null) {
			deviceSession.reset();
			deviceSession = null;
		}
		
		// A late onLoaded finds no activity and is dropped.
		deviceInfoManager = null;
	}
	
	/**
	 * Created when the fragment is constructed, so tapResetRunnable runs on that thread's looper.
	 */
	private Handler handler = new Handler();
	/**
	 * Counts title taps since the last reset; the fifth tap toggles develop mode.
	 */
	private int developTapCount;	
	/**
	 * Each run counts one 200 ms tick and reposts itself, and the tenth tick clears the tap count
	 * and stops. ticks starts at -1 so the first run is tick 0, and ticks is kept across taps.
	 */
	private Runnable tapResetRunnable = new Runnable() {
		
		int ticks = -1;
		
		@Override
		public void run() {
			ticks++;
			if (ticks == 10) {
				ticks = 0;
				developTapCount = 0;
				handler.removeCallbacks(tapResetRunnable);
				return;
			}
			handler.postDelayed(tapResetRunnable, 200);
		}
	};

	/**
	 * Each title tap cancels the pending reset before counting. Taps at 0 ms and 500 ms run ticks
	 * 0, 1 and 2, then 3 right away and 4 through 10 up to about 1900 ms, so five taps must land
	 * about two seconds after the first.
	 */
	@Override
	public void onClick(View v) {
		if (v.equals(refreshButton)) {
			refreshConnectionState();
		} else if (v.equals(aboutTitle)) {
			handler.removeCallbacks(tapResetRunnable);
			developTapCount++;
			// The fifth tap posts no reset, so a sixth tap moves the count to 6 and restarts the
			// timer. Only after that timer runs out and clears the count can five more taps toggle
			// again.
			if (developTapCount == 5) {
				// Toggle develop mode.
				int message = R.string.develop_mode_opened;
				// Holds the new mode so the rows can be switched to match it without reading the
				// setting again.
				boolean developMode = true;
				if (settings.isDevelopMode()) {
					developMode = false;
					settings.setDevelopMode(false);
					message = R.string.develop_mode_closed;
				} else {
					settings.setDevelopMode(true);
				}
				CommonUtil.showToast(getActivity(), message);
				updateVersionVisibility(developMode);
			} else {
				handler.post(tapResetRunnable);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_settings_about, container, false);
		
		bindViews(v);
		
		return v;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Relies on onAttach having set deviceSession and settings, and on onCreateView having bound
	 * the views.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		refreshConnectionState();
		updateVersionVisibility(settings.isDevelopMode());		
	}
	
	private void refreshConnectionState() {
		
		WifiInfo info = CommonUtil.getWifiInfo(getActivity());
		final String ssid = info.getSSID();
		if (CommonUtil.isTrustedSsid(getActivity(), ssid)) {
			// Request the serial number and load the firmware versions.
			progressBar.setVisibility(View.VISIBLE);
			// The reply comes back through onResult as command 17, which sets the serial text and
			// hides the progress bar.
			deviceSession.requestSerialNumber(this);
			// The cast needs the host activity to be a BaseWifiActivity. When load returns true, a
			// progress dialog is shown, and onLoaded hides it.
			if (deviceInfoManager.load(this, true)) {
				((BaseWifiActivity)getActivity()).showProgress(getString(R.string.load_device_info));
			}
		} else {
			// Off the accepted network, every version field falls back to the unknown text.
			firmwareVersionText.setText(getResources().getString(R.string.unknown));
			cameraVersionText.setText(getResources().getString(R.string.unknown));
			opticalFlowVersionText.setText(getResources().getString(R.string.unknown));
			versionUnitedText.setText(getResources().getString(R.string.unknown));
			
			if (settings != null) {
				updateVersionVisibility(settings.isDevelopMode());
			} else {
				updateVersionVisibility(false);
			}
			
			// The card is set back to its neutral look, and its click listener is removed, so an
			// update link from an earlier load can't be opened.
			checkVersionContainer.setCardBackgroundColor(Color.WHITE);
			checkVersionText.setTextColor(Color.BLACK);
			checkVersionText.setText(R.string.upd_check_version);
			checkVersionText.setOnClickListener(null);
		}
	}
	
	/**
	 * Develop mode shows the firmware, camera and optical-flow rows and hides the combined row;
	 * otherwise the combined row alone is shown.
	 */
	private void updateVersionVisibility(boolean showDetails) {
		
		// "global" is the brand this build was made for.
		if (showDetails || "aee".equals("global") || "elanselfie".equals("global")) {
			versionUnitedContainer.setVisibility(View.GONE);
			firmwareContainer.setVisibility(View.VISIBLE);
			cameraContainer.setVisibility(View.VISIBLE);
			opticalFlowContainer.setVisibility(View.VISIBLE);
		} else {
			versionUnitedContainer.setVisibility(View.VISIBLE);
			firmwareContainer.setVisibility(View.GONE);
			cameraContainer.setVisibility(View.GONE);
			opticalFlowContainer.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Rebuilds the flags from zero on each call. The listener reads the field updateFlags when it
	 * is clicked, so it passes the bits from the latest call.
	 */
	private void updateCheckVersionState() {
		updateFlags = 0;
		if (deviceInfoManager.isFcOutdated()) {
			updateFlags |= 0x1;
		}
		// When there is no optical-flow version, bit 1 stays clear whatever isOpOutdated returns.
		if (deviceInfoManager.getOpVersion() != null && deviceInfoManager.isOpOutdated()) {
			updateFlags |= 0x1 << 1;
		}
		if (deviceInfoManager.isCamOutdated()) {
			updateFlags |= 0x1 << 2;
		}
		
		if (updateFlags != 0) {
			checkVersionContainer.setCardBackgroundColor(Color.RED);
			checkVersionText.setTextColor(Color.WHITE);
			checkVersionText.setText(R.string.upd_version_new);
			checkVersionText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SettingsUpdateFragment updateFragment = new SettingsUpdateFragment();
					Bundle args = new Bundle();
					// The update fragment receives the whole bit set, so it can tell which parts
					// to update.
					args.putInt("key_update_version_flag", updateFlags);
					updateFragment.setArguments(args);
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					// Replaces the content of the settings container and adds the step to the back
					// stack, so Back returns to this page.
					transaction.replace(R.id.settings_fragment, updateFragment);
					transaction.addToBackStack(null);
					transaction.commit();
				}
			});
			
			
		} else {
			checkVersionContainer.setCardBackgroundColor(Color.WHITE);
			checkVersionText.setTextColor(Color.BLACK);
			checkVersionText.setText(R.string.upd_version_latest);
			checkVersionText.setOnClickListener(null);
		}
	}
	
	/**
	 * Must run before any method that touches the views. The app version is set once here because
	 * it does not depend on the connection.
	 */
	private void bindViews(View panel) {

		refreshButton = (Button) panel.findViewById(R.id.btn_refresh);
		aboutTitle = (TextView) panel.findViewById(R.id.about_title);
		
		versionUnitedText = (TextView) panel.findViewById(R.id.version_united);
		
		firmwareVersionText = (TextView) panel.findViewById(R.id.version_firmware);
		cameraVersionText = (TextView) panel.findViewById(R.id.version_camera);
				
		opticalFlowVersionText = (TextView) panel.findViewById(R.id.version_optical_flow);
		appVersionText = (TextView) panel.findViewById(R.id.version_app);
		serialNumberText = (TextView) panel.findViewById(R.id.version_sn);
		
		checkVersionContainer = (CardView)panel.findViewById(R.id.check_version_container);
		checkVersionText = (TextView)panel.findViewById(R.id.check_version);
		checkVersionContainer.setVisibility(View.VISIBLE);
		progressBar = (ProgressBar) panel.findViewById(R.id.about_progressbar);
		
		aboutTitle.setOnClickListener(this);
		refreshButton.setOnClickListener(this);
	
		appVersion = CommonUtil.getAppVersion(getActivity());
		appVersionText.setText(appVersion);
		
		versionUnitedContainer = (LinearLayout) panel.findViewById(R.id.version_united_container);
		firmwareContainer = (LinearLayout) panel.findViewById(R.id.version_firmware_container);
		cameraContainer = (LinearLayout) panel.findViewById(R.id.version_camera_container);
		opticalFlowContainer = (LinearLayout) panel.findViewById(R.id.version_optical_flow_container);
	}

	/**
	 * Only command 17, the serial-number reply, changes the screen; other commands are only
	 * logged.
	 */
	@Override
	public void onResult(int cmdId, int resultCode, Object extra) {
		
		Log.d(TAG, " @@@@ command_code = " + cmdId + ", result_code = " + resultCode + ", extra_info = " + extra);
		
		switch (cmdId) {
		
		case 17: {
			
			// Used when the request fails or the extra is not a String.
			String snStr = getResources().getString(R.string.unknown);
			
			if (resultCode == 100) {
				
				if (extra instanceof String) {
					final String snWithPostfix = (String) extra;
					if (snWithPostfix != null && snWithPostfix.length() >= 2) {
						// Drops the last two characters: "AB123456XY" is shown as "AB123456". A
						// String shorter than two characters leaves the text unchanged.
						serialNumberText.setText(snWithPostfix.substring(0, snWithPostfix.length() - 2));
					}
				} else {
					Log.e(TAG, "extra is not String");
					serialNumberText.setText(snStr);
				}
			} else {
				serialNumberText.setText(snStr);
			}
			// Hidden after every command-17 reply, whether it succeeded or failed.
			progressBar.setVisibility(View.GONE);
		}
			break;
		}
	}

	/**
	 * Can be called off the UI thread, so the view updates are posted to it.
	 */
	@Override
	public void onLoaded() {
		// A load that ends after detach is dropped, here or once on the UI thread.
		if (getActivity() == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Checked again because the fragment can detach between the post and the run.
				if (getActivity() == null) {
					return;
				}
				
				// Hide progress dialog.
				((BaseWifiActivity) getActivity()).hideProgress();
				
				// Null once onDetach has run, and then it falls to the unknown branch below.
				if (deviceInfoManager != null) {
					ElanVersion version = deviceInfoManager.getElanVersion();
					if (version != null) {
						firmwareVersionText.setText(version.fcVersion);
						cameraVersionText.setText(version.camVersion);	
						if (version.opVersion == null) {
							// A missing optical-flow version shows its own text, not the unknown
							// text.
							opticalFlowVersionText.setText(getResources().getString(R.string.version_null));
						} else {
							opticalFlowVersionText.setText(version.opVersion);
						}
						// When formatVersion returns null, the combined row shows unknown.
						String versionUnited = VersionUtils.formatVersion(version);
						if (versionUnited == null) {
							versionUnited = getResources().getString(R.string.unknown);
						}
						versionUnitedText.setText(versionUnited);
						if (settings != null) {
							updateVersionVisibility(settings.isDevelopMode());
						} else {
							updateVersionVisibility(false);
						}
						// The update check runs only when a version was loaded; the other branches
						// reset the card to neutral.
						updateCheckVersionState();
					} else {
						// With no version data, the screen takes the same neutral state as when
						// the network is not accepted.
						firmwareVersionText.setText(getResources().getString(R.string.unknown));
						cameraVersionText.setText(getResources().getString(R.string.unknown));
						opticalFlowVersionText.setText(getResources().getString(R.string.unknown));
						versionUnitedText.setText(getResources().getString(R.string.unknown));
						if (settings != null) {
							updateVersionVisibility(settings.isDevelopMode());
						} else {
							updateVersionVisibility(false);
						}
						checkVersionContainer.setCardBackgroundColor(Color.WHITE); 
						checkVersionText.setTextColor(Color.BLACK);
						checkVersionText.setText(R.string.upd_check_version);
						checkVersionText.setOnClickListener(null);
					}
				} else {
					firmwareVersionText.setText(getResources().getString(R.string.unknown));
					cameraVersionText.setText(getResources().getString(R.string.unknown));
					opticalFlowVersionText.setText(getResources().getString(R.string.unknown));
					versionUnitedText.setText(getResources().getString(R.string.unknown));
					if (settings != null) {
						updateVersionVisibility(settings.isDevelopMode());
					} else {
						updateVersionVisibility(false);
					}
					checkVersionContainer.setCardBackgroundColor(Color.WHITE); 
					checkVersionText.setTextColor(Color.BLACK);
					checkVersionText.setText(R.string.upd_check_version);
					checkVersionText.setOnClickListener(null);
				}
			}
		});
	}
}
