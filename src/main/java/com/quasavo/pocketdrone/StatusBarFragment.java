/*
 * Shows a status bar with the wifi signal, the battery level, optional voltage text and free
 * storage, and tracks whether the battery state permits take-off. From onAttach, a Timer reads the
 * wifi RSSI every 3000 ms after a 1000 ms delay, off the UI thread. It maps each reading to a
 * level from 0 to 4 and sends that level as a message to statusHandler, which sets the wifi icon.
 * Battery and storage values are pushed in from outside through updateBattery and updateStorage,
 * which also maintain the takeOffAllowed and lowVoltage flags. The timer is cancelled in onDetach.
 */
package com.quasavo.pocketdrone;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasavo.settings.AppSettings;
import com.quasavo.settings.DefaultWifi;
import com.quasavo.util.CommonUtil;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
* Description：Screen status bar fragment.
*/
public class StatusBarFragment extends Fragment {
	private static String logTag = StatusBarFragment.class.getSimpleName();

	/**
	 * Holds the last RSSI read by the timer thread, starting at 0. If a read throws, the previous
	 * value is kept and classified again.
	 */
	private int rssi;
	private final int refreshInterval = 3000;
	private ImageView batteryIcon;
	private ImageView wifiIcon;
	private TextView sdText;
	private TextView batteryText;
	private DecimalFormat sizeFormat = new DecimalFormat("#.00");
	private Timer pollTimer;
	private Handler mainHandler = new Handler();
	// True while the voltage allows a take-off (see updateBattery).
	private boolean takeOffAllowed;
	private boolean lowVoltage;

	private AppSettings settings;

	private Handler.Callback messageCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			setSignalLevel(message.what);
			return true;
		}
	};
	private Handler statusHandler = new Handler(messageCallback);

	/**
	 * Bind views from the corresponding fragment id.
	 *
	 * @param rootView
	 */
	private void bindViews(View rootView) {
		batteryIcon = (ImageView) rootView
		        .findViewById(R.id.status_battery);
		wifiIcon = (ImageView) rootView
		        .findViewById(R.id.status_wifi);
		sdText = (TextView) rootView
		        .findViewById(R.id.status_sd);
		batteryText = (TextView) rootView
		        .findViewById(R.id.status_battery_text);

		// Hide battery text for default configuration.
		if (!"global".equals("aee") && !settings.isVoltageVisible()) {
			batteryText.setVisibility(View.GONE);
		} else {
			batteryText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Polling to get wifi signal strength.
	 */
	private void startWifiPolling() {
		pollTimer = new Timer();
		pollTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				try {
					// A NullPointerException from this read is only logged, and the band checks
					// below still run on the old rssi.
					rssi = CommonUtil.getWifiInfo(getActivity()).getRssi();
				} catch (NullPointerException e) {
					Log.e(logTag,"wifiUpdate error : " + e.getMessage());
				}

				// The bands are tried in the order warn, low, mid and good, with the good band
				// including wifiMaxRssi. A reading below wifiWarnRssi or above wifiMaxRssi sends
				// 0.
				if (rssi >= settings.wifiWarnRssi && rssi < settings.wifiLowRssi) {
					// Warning if wifi signal strength is too weak.
					statusHandler.sendEmptyMessage(1);
					// The toast is posted to mainHandler instead of being shown from the timer
					// thread. While the signal stays in the warning band it repeats on every tick,
					// that is every 3000 ms.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							CommonUtil.showToastResId(getActivity(), R.string.warning_wifi, 1);
						}
					});
				} else if (rssi >= settings.wifiLowRssi
						&& rssi < settings.wifiMidRssi) {
					// Signal strength level 1
					statusHandler.sendEmptyMessage(2);
				} else if (rssi >= settings.wifiMidRssi
						&& rssi < settings.wifiGoodRssi) {
					// Signal strength level 2
					statusHandler.sendEmptyMessage(3);
				} else if (rssi >= settings.wifiGoodRssi
						&& rssi <= settings.wifiMaxRssi) {
					// Signal strength level 3
					statusHandler.sendEmptyMessage(4);
				} else {
					// No connection
					statusHandler.sendEmptyMessage(0);
				}
			}
		}, 1000, refreshInterval);
	}

	/**
	 * Set image level for wifi icon.
	 *
	 * @param level
	 */
	public void setSignalLevel(int level) {
		// Any level outside 0 to 4 falls back to 0.
		if (level >= 0 && level <= 4) {
			wifiIcon.setImageLevel(level);
		} else {
			wifiIcon.setImageLevel(0);
		}
	}
	
	/**
	 * type 1 compares value with the battery thresholds; any other type compares it with the
	 * voltage thresholds. level stays 2 only in a warning band when the host is not in cooldown.
	 * Level 0 covers both values above the top band and values below empty. Only the voltage path
	 * writes takeOffAllowed. Example: if voltageWarn is 34, voltageLow is 36, value is 35 and
	 * there is no cooldown, then level is 2 and takeOffAllowed is false. The host activity must be
	 * a MainBaseActivity or the casts throw.
	 */
	public void updateBattery(int value, int type) {
		int level = 2;
		if (type == 1) {
			if (settings instanceof DefaultWifi) {
				if (value >= settings.batteryWarn && value < settings.batteryHigh){
					level = 1;
				} else {
					if(value >= settings.batteryEmpty && value < settings.batteryWarn) {
						if (getActivity() != null && ((MainBaseActivity)getActivity()).isWarningCooldown()) {
							level = 1;
						}
					} else {
						level = 0;
					}
				}
			} else {
				if((value >= settings.batteryMid && value < settings.batteryHigh) ||
				(value >= settings.batteryLow && value < settings.batteryMid)||
				(value >= settings.batteryWarn && value < settings.batteryLow)||
				(value >= settings.batteryCritical && value < settings.batteryWarn)) {
					level = 1;
				} else if(value >= settings.batteryEmpty && value < settings.batteryCritical) {
					if (getActivity() != null && ((MainBaseActivity)getActivity()).isWarningCooldown()) {
						level = 1;
					}
				} else {
					level = 0;
				}
			}
		} else {
			// low battery, low battery alert and low voltage alert status
			if((value >= settings.voltageHigh && value < settings.voltageMid) ||
					(value >= settings.voltageLow && value < settings.voltageHigh)) {
					level = 1;
					takeOffAllowed = true;
			} else if(value >= settings.voltageWarn && value < settings.voltageLow) {
				if (getActivity() != null && ((MainBaseActivity)getActivity()).isWarningCooldown()) {
					level = 1;
					takeOffAllowed = true;
				} else {
					takeOffAllowed = false;
				}
			} else if(value >= settings.voltageCritical && value < settings.voltageWarn) {
				if (getActivity() != null && ((MainBaseActivity)getActivity()).isWarningCooldown()) {
					level = 1;
					takeOffAllowed = true;
				} else {
					takeOffAllowed = false;
				}
			} else if(value >= settings.voltageEmpty && value < settings.voltageCritical) {
				if (getActivity() != null && ((MainBaseActivity)getActivity()).isWarningCooldown()) {
					level = 1;
					takeOffAllowed = true;
				} else {
					takeOffAllowed = false;
				}
			} else {
				// A reading below voltageEmpty clears takeOffAllowed; a charged one, above every band,
				// sets it.
				if (value < settings.voltageEmpty) {
					takeOffAllowed = false;
				} else {
					takeOffAllowed = true;
				}
				level = 0;
			}
		}

		// Set battery level	
		batteryIcon.setImageLevel(level);
		if ("global".equals("aee") || settings.isVoltageVisible()) {
			// value is read as tenths of a volt, so 37 is shown as "3.7V".
			batteryText.setText(String.format("%.1fV", value / 10.0f));
		}

		// A null activity counts as not in cooldown, so a value below voltageAlert then sets
		// lowVoltage.
		if (value < settings.voltageAlert && (getActivity() == null || !((MainBaseActivity)getActivity()).isWarningCooldown())) {
			lowVoltage = true;
		} else {
			lowVoltage = false;
		}
	}

	/**
	 * Update available storage.
	 *
	 * @param availableLocalStorage
	 */
	public void updateStorage(long availableLocalStorage) {
		String sdValue = "N/A";
		// The input is in megabytes. For example, 2048 becomes 2.0 and shows "2.00G", 512 becomes
		// 0.5 and shows "512M", and 0 or a negative value leaves "N/A".
		long availableMb = availableLocalStorage;
		//Storage space remaining display(mb->gb)
		float availableGb = (float) (availableMb / 1024.0);
		if (availableGb >= 1) {
			sdValue = sizeFormat.format(availableGb) + "G";
		} else if (availableGb > 0 && availableGb < 1) {
			sdValue = availableMb + "M";
		}
		sdText.setText(sdValue);
	}

	public boolean isTakeOffAllowed() {
		return takeOffAllowed;
	}

	public boolean isLowVoltage() {
		return lowVoltage;
	}

	public StatusBarFragment() {
		// Required empty public constructor
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Polling starts before settings is assigned; the first tick runs 1000 ms later and reads
		// settings then.
		startWifiPolling();
		settings = AppSettings.getInstance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_status_bar,
		        container, false);
		bindViews(rootView);
		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cancelling stops further ticks, and the next onAttach creates a new timer.
		if (pollTimer != null) {
			pollTimer.cancel();
		}
	}
}
