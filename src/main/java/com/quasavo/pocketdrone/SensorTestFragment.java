/*
 * Shows a diagnostic screen of six text lines. Only the Wi-Fi line is filled here, by a Timer
 * started on attach that first fires after 1000 ms and then every 3000 ms. Each tick posts its
 * update through a Handler, and onDetach cancels the Timer. The other lines are set through the
 * public setters.
 */
package com.quasavo.pocketdrone;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quasavo.util.CommonUtil;

import java.util.Timer;
import java.util.TimerTask;

public class SensorTestFragment extends Fragment {
	private TextView wifiText;
	private TextView voltageText;
	private TextView cameraText;
	private TextView firmwareText;
	private TextView opticalText;
	private TextView flightStatusText;
	private Timer timer;
	private final int refreshPeriodMs = 3000;
	/**
	 * Bound to the Looper of the thread that constructs the fragment; posting through it moves
	 * each update off the Timer's background thread.
	 */
	private Handler handler = new Handler();
	private void startWifiPolling() {
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Any NullPointerException in the update is logged and that tick is
						// skipped. One example is wifiText not being inflated yet, because polling
						// starts in onAttach, before onCreateView.
						try {
							final int signalStr = CommonUtil.getWifiInfo(getActivity()).getRssi();
							final int linkSpeed = CommonUtil.getWifiInfo(getActivity()).getLinkSpeed();
							setWifiText("WIFI: " + CommonUtil.getWifiInfo(getActivity()).getSSID() + ", "
									+ signalStr + ", " + linkSpeed + "Mbps");
						} catch (NullPointerException e) {
							Log.e("SensorTestFragment", "wifiUpdate error : " + e.getMessage());
						}
					}
				});
			}
		}, 1000, refreshPeriodMs);
	}

	/**
	 * Each setter needs onCreateView to have run; until then its text view is null.
	 */
	public void setWifiText(String textString) {
		wifiText.setText(textString);
	}

	public void setVoltageText(String textString) {
		voltageText.setText(textString);
	}

	public void setCameraText(String textString) {
		cameraText.setText(textString);
	}

	public void setFirmwareText(String textString) {
		firmwareText.setText(textString);
	}

	public void setOpticalText(String textString) {
		opticalText.setText(textString);
	}

	public void setFlightStatus(String textString) {
		flightStatusText.setText(textString);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		startWifiPolling();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
		View vFrag = inflater.inflate(R.layout.sensor_test_fragment, group, false);
		wifiText = (TextView) vFrag.findViewById(R.id.wifi_test);
		voltageText = (TextView) vFrag.findViewById(R.id.voltage_test);
		cameraText = (TextView) vFrag.findViewById(R.id.camera_test);
		firmwareText = (TextView) vFrag.findViewById(R.id.firmware_test);
		opticalText = (TextView) vFrag.findViewById(R.id.optical_test);
		flightStatusText = (TextView) vFrag.findViewById(R.id.flight_status);
		return vFrag;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (timer != null) {
			timer.cancel();
			// Nulled to mark polling as stopped. A cancelled Timer takes no new tasks, and the
			// next onAttach builds a fresh one.
			timer = null;
		}
	}
}
