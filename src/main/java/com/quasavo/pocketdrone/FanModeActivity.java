/*
 * A fan-mode flight screen in which one joystick axis supplies roll and a slider toggles
 * takeOffState between grounded (0) and flying (1). getDroneState reports that state, while pitch,
 * yaw and throttle always return 0. The slider's enabled state follows each flight status once the
 * base activity has received one.
 */
package com.quasavo.pocketdrone;

import android.graphics.PointF;
import android.os.Bundle;

import com.dalrorio.camera.CameraClient;
import com.quasavo.settings.AppSettings;
import com.quasavo.widget.JoyStickView;

public class FanModeActivity extends MainBaseActivity implements
		SliderFragment.SliderListener {

	/** Fragment for slide to take off/cut off. */
	private SliderFragment slider;
	/**
	 * 0 means grounded and 1 flying; onSlideConfirmed leaves any other value unchanged, and such a
	 * value shows the cut-off slider.
	 */
	protected int takeOffState;
	private JoyStickView joyStick;
	private PointF joyPoint = new PointF();

	private void updateSlider(String text, int icon, int[] colors) {
		if (slider != null) {
			slider.setSlideText(text, icon, colors);
		}
	}

	private void updateSliderState(int state) {
		String text;
		int icon;
		int[] colors;
		if (state == 0) {
			// drone is grounded
			text = getResources().getString(R.string.slide_to_take_off);
			icon = R.drawable.slider_green;
			colors = AppSettings.SLIDER_TAKE_OFF_COLORS;
		} else {
			// Any non-zero state takes this branch: cut-off text, red icon and landing colours.
			text = getResources().getString(R.string.slide_to_cut_off);
			icon = R.drawable.slider_red;
			colors = AppSettings.SLIDER_LAND_COLORS;
		}
		updateSlider(text, icon, colors);
	}

	@Override
	public void onSlideConfirmed() {
		// Each confirmation flips 0 and 1 and redraws the slider to offer the opposite action.
		if (takeOffState == 1) {
			takeOffState = 0;
		} else if (takeOffState == 0) {
			takeOffState = 1;
		}
		updateSliderState(takeOffState);
	}

	@Override
	public void onFlightStatus(boolean success, CameraClient.FlightStatus status) {
		super.onFlightStatus(success, status);
		// usable once the drone has answered, as on the other flight screens
		if (statusReceived && slider != null) {
			slider.setSlideEnabled(success);
			updateSliderState(takeOffState);
		}
	}

	@Override
	public int getDroneState() {
		return takeOffState;
	}

	@Override
	public float getRoll() {
		// getNormalizedOffset fills joyPoint in place, so one PointF is reused on every call; roll
		// is its y component.
		joyStick.getNormalizedOffset(joyPoint);
		return joyPoint.y;
	}

	@Override
	public float getPitch() {
		return 0;
	}

	@Override
	public float getYaw() {
		return 0;
	}

	@Override
	public float getThrottle() {
		return 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fan);

		joyStick = (JoyStickView) findViewById(R.id.joyStickView);
		joyStick.setReturnY(true);
		joyStick.setLockX(true);
		joyStick.setInitialPosition(1);

		// slider stays null if the layout has no fragment with this id, which is why updateSlider
		// and onFlightStatus check it.
		slider = (SliderFragment) getFragmentManager().findFragmentById(
				R.id.slider_fragment);
	}
}
