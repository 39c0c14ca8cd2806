/*
 * Holds four stick axes for a control screen and turns a raw axis value into a scaled command.
 * Each apply method returns 0 inside ±0.15, the full scale beyond ±0.99 and the value times the
 * scale in between. configure must run first, because the scales start from a sensitivity of 0.
 */
package com.quasavo.pocketdrone;

import android.app.Fragment;

public abstract class ControlBaseFragment extends Fragment {

	protected int mode;
	protected float sensitivity;
	protected boolean inverted;
	private final float deadZone = 0.15f;

	protected float roll = 0f;
	protected float pitch = 0f;
	protected float yaw = 0f;
	protected float throttle = 0f;

	/**
	 * These initialisers run while sensitivity is still 0f, so all three scales are 0 and every
	 * apply method returns 0 until configure is called.
	 */
	private float yawScale = 1f * sensitivity;
	private float rollScale = 1f * sensitivity;
	private float throttleScale = 1f * sensitivity;
	
	public float getRoll() {
		return roll;
	}

	/**
	 * With sensitivity 2: 0.1 gives 0, 0.5 gives 1.0, 1.0 gives 2.0 and -1.0 gives -2.0; output
	 * jumps from 0 to 0.3 at the dead-zone edge.
	 */
	protected float applyRollScale(float p) {
		if (p > -deadZone && p < deadZone) {
			return 0;
		} else {
			if (p > 0.99f)
				return rollScale;
			else if (p < -0.99f)
				return -rollScale;
			else
				return p * rollScale;
		}
	}

	/**
	 * inverted and mode are only stored; none of the scaling methods reads them.
	 */
	protected void configure(float sensitivity, boolean inverted, int mode) {
		this.sensitivity = sensitivity;
		this.inverted = inverted;
		this.mode = mode;

		// Update Roll, Throttle, Yaw multiplier in order to apply user's settings
		yawScale = 1f * this.sensitivity;
		rollScale = 1f * this.sensitivity;
		throttleScale = 1f * this.sensitivity;
	}

	public float getThrottle() {
		return throttle;
	}

	protected float applyThrottleScale(float p) {
		if (p > -deadZone && p < deadZone) {
			return 0;
		} else {
			if (p > 0.99f)
				return throttleScale;
			else if (p < -0.99f)
				return -throttleScale;
			else
				return p * throttleScale;
		}
	}

	public float getYaw() {
		return yaw;
	}

	protected float applyYawScale(float p) {
		if (p > -deadZone && p < deadZone) {
			return 0;
		} else {
			if (p > 0.99f)
				return yawScale;
			else if (p < -0.99f)
				return -yawScale;
			else
				return p * yawScale;
		}
	}
	
	public float getPitch() {
		return pitch;
	}
}
