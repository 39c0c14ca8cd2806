package com.quasavo.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

/**
 * The app's settings, kept in SharedPreferences, and the constants the control screens read.
 * getInstance picks the Wi-Fi variant: DefaultWifi where there is no Wi-Fi service,
 * AutoConnectWifi where the app may join networks itself (before Android 10), else
 * ManualConnectWifi.
 */
public abstract class AppSettings {

	private static final String PREFERENCES = "app_settings";
	private static AppSettings instance;

	// Stick values: 0 is neutral; the pad and sensor values are scaled by the sensitivity.
	public final float neutralValue = 0f;
	public final float upValue = 1f;
	public final float downValue = -1f;
	public final float rotateLeftValue = -1f;
	public final float rotateRightValue = 1f;
	public final float frontValue = 1f;
	public final float rearValue = -1f;
	public final float leftValue = -1f;
	public final float rightValue = 1f;
	public final float sensorUpValue = 1f;
	public final float sensorDownValue = -1f;
	public final float sensorRotateLeftValue = -1f;
	public final float sensorRotateRightValue = 1f;
	public final float selfieUpValue = 0.5f;
	public final float selfieDownValue = -0.5f;
	public final float selfieLeftValue = -0.5f;
	public final float selfieRightValue = 0.5f;
	public final float selfieTowardsLeftValue = -0.5f;
	public final float selfieTowardsRightValue = 0.5f;
	public final float throttleFactor = 1f;
	public final float yawFactor = 1f;
	/** The roll sent while landing by itself, scaled by the sensitivity. */
	public final float autoLandRollRatio = -0.5f;

	// Flying speeds, the sensitivity the sticks are scaled by.
	public final float speedLow = 0.5f;
	public final float speedMedium = 0.75f;
	public final float speedFast = 1f;

	// Signal bands in dBm.
	public final int wifiWarnRssi = -99;
	public final int wifiLowRssi = -86;
	public final int wifiMidRssi = -71;
	public final int wifiGoodRssi = -55;
	public final int wifiMaxRssi = 0;

	// Battery bands in percent.
	public final int batteryEmpty = 0;
	public final int batteryCritical = 10;
	public final int batteryWarn = 20;
	public final int batteryLow = 40;
	public final int batteryMid = 60;
	public final int batteryHigh = 80;
	/** The least battery level a firmware update starts at. */
	public final int lowBatteryLevel = 30;

	// Voltage bands in tenths of a volt; voltageMid is the top of the scale.
	public final int voltageEmpty = 30;
	public final int voltageCritical = 33;
	public final int voltageWarn = 35;
	public final int voltageLow = 36;
	public final int voltageHigh = 38;
	public final int voltageMid = 43;
	public final int voltageAlert = 34;

	// Slider gradients, three stops each.
	public static final int[] SLIDER_TAKE_OFF_COLORS = {0xFF1B5E20, 0xFF43A047, 0xFFC8E6C9};
	public static final int[] SLIDER_LAND_COLORS = {0xFFB71C1C, 0xFFE53935, 0xFFFFCDD2};
	public static final int[] SLIDER_DISABLED_COLORS = {0xFF424242, 0xFF9E9E9E, 0xFFEEEEEE};

	private Context context;
	private boolean autoConnect;

	protected AppSettings(Context context) {
		this.context = context;
	}

	public static synchronized AppSettings getInstance(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (instance == null || instance.context != app) {
			if (app.getSystemService(Context.WIFI_SERVICE) == null) {
				instance = new DefaultWifi();
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				instance = new AutoConnectWifi(app);
			} else {
				instance = new ManualConnectWifi(app);
			}
			instance.context = app;
		}
		return instance;
	}

	private SharedPreferences preferences() {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	protected void setAutoConnect(boolean autoConnect) {
		this.autoConnect = autoConnect;
	}

	/** Nothing runs in the background here, so there is nothing to stop. */
	public void stop() {
	}

	/** The network the device is joined to, its SSID in quotes. */
	public WifiInfo getWifiConfig() {
		return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
	}

	public boolean isFirstEntry() {
		return preferences().getBoolean("first_entry", true);
	}

	public void setFirstEntry(boolean firstEntry) {
		preferences().edit().putBoolean("first_entry", firstEntry).apply();
	}

	/** 0 photo, 1 video. */
	public int getCameraMode() {
		return preferences().getInt("camera_mode", 0);
	}

	public void setCameraMode(int mode) {
		preferences().edit().putInt("camera_mode", mode).apply();
	}

	/** 0 keypad, 1 joystick, 2 sensor. */
	public int getControlMode() {
		return preferences().getInt("control_mode", 0);
	}

	public void setControlMode(int mode) {
		preferences().edit().putInt("control_mode", mode).apply();
	}

	/** 1 the Japanese layout, 2 the others. */
	public int getOperateMode() {
		return preferences().getInt("operate_mode", 2);
	}

	public void setOperateMode(int mode) {
		preferences().edit().putInt("operate_mode", mode).apply();
	}

	/** The sensitivity: speedLow, speedMedium or speedFast. */
	public float getFlyingSpeed() {
		return preferences().getFloat("flying_speed", speedMedium);
	}

	public void setFlyingSpeed(float speed) {
		preferences().edit().putFloat("flying_speed", speed).apply();
	}

	/** Seconds before a photo: 0, 3, 5 or 10. */
	public int getShotDelay() {
		return preferences().getInt("shot_delay", 0);
	}

	public void setShotDelay(int seconds) {
		preferences().edit().putInt("shot_delay", seconds).apply();
	}

	/** Photos a shot takes: 0 one, 3, 5, or 1 for ten. */
	public int getMultipleShot() {
		return preferences().getInt("multiple_shot", 0);
	}

	public void setMultipleShot(int mode) {
		preferences().edit().putInt("multiple_shot", mode).apply();
	}

	/** 0 the primary video stream, else the secondary. */
	public int getVideoSource() {
		return preferences().getInt("video_source", 0);
	}

	public boolean isDevelopMode() {
		return preferences().getBoolean("develop_mode", false);
	}

	public void setDevelopMode(boolean developMode) {
		preferences().edit().putBoolean("develop_mode", developMode).apply();
	}

	/** The voltage shows in develop mode. */
	public boolean isVoltageVisible() {
		return isDevelopMode();
	}

	/** Firmware from the internet; false takes it from the app. */
	public boolean isInternetMode() {
		return preferences().getBoolean("internet_mode", false);
	}

	public boolean isShowModeHint() {
		return preferences().getBoolean("show_mode_hint", true);
	}

	public void setShowModeHint(boolean show) {
		preferences().edit().putBoolean("show_mode_hint", show).apply();
	}

	public boolean isSelfieModeHintEnabled() {
		return preferences().getBoolean("selfie_mode_hint", true);
	}

	public void setSelfieModeHintEnabled(boolean enabled) {
		preferences().edit().putBoolean("selfie_mode_hint", enabled).apply();
	}

	public boolean isMotionControlHintEnabled() {
		return preferences().getBoolean("motion_control_hint", true);
	}

	public void setMotionControlHintEnabled(boolean enabled) {
		preferences().edit().putBoolean("motion_control_hint", enabled).apply();
	}

	/** The first band of warning, above the critical one. */
	public boolean isVoltageLow(int voltage) {
		return voltage >= voltageWarn && voltage < voltageLow;
	}

	public boolean isVoltageCritical(int voltage) {
		return voltage >= voltageCritical && voltage < voltageWarn;
	}

	/** Below the critical band the drone lands by itself; 0 is no reading. */
	public boolean isAutoLandingVoltage(int voltage) {
		return voltage >= voltageEmpty && voltage < voltageCritical;
	}
}
