/*
 * Flies in a mixed mode: a movable on-screen joystick supplies roll and pitch, and tilting the
 * phone supplies throttle and yaw, but only while the stick is held. An accelerometer listener,
 * registered in onAttach and removed in onDetach, keeps tiltX and tiltY within -1 to 1. configure
 * combines those tilt values, read through getThrottle and getYaw, with the stick offset, and in
 * mode 2 it writes all four inherited control fields.
 */
package com.quasavo.pocketdrone;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quasavo.settings.AppSettings;
import com.quasavo.widget.JoyStickView;

public class SelfieMotionControlModeFragment extends ControlBaseFragment {
    private static String logTag = SelfieMotionControlModeFragment.class.getSimpleName();

    private JoyStickView joyStick;

    private SensorManager sensorManager;

    private Sensor accelerometer;

    /**
     * Written by the sensor listener and read by getThrottle and getYaw; volatile makes each new
     * write visible to whichever thread reads it.
     */
    private volatile float tiltX;

    private volatile float tiltY;

    private PointF stickPosition = new PointF();

    private AppSettings settings;

    private SensorEventListener sensorListener = new SensorEventListener() {
        // Raw readings are multiplied by 100 before this limit applies, so 960 matches an axis
        // reading of 9.6, and anything beyond counts as full tilt.
        private int limit = 960;

        private int clamp(int value) {
            if (value < -limit)
                value = -limit;
            else if (value > limit)
                value = limit;
            return value;
        }

        private float normalize(int value) {
            return ((value * 1.0f) / (limit * 1.0f));
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {

            // Example: values[0] of 4.8 gives 480, which is flipped to -480, so tiltX is -0.5.
            // Example: values[1] of 12.0 gives 1200, which clamps to 960, so tiltY is 1.0.
            int tiltXVal = (int) (100 * event.values[0]);
            tiltXVal = clamp(tiltXVal);
            if (tiltXVal < 0) {
                tiltXVal = Math.abs(tiltXVal);
            } else {
                tiltXVal = -tiltXVal;
            }
            tiltX = normalize(tiltXVal);

            int tiltYVal = (int) (100 * event.values[1]);
            tiltYVal = clamp(tiltYVal);
            tiltY = normalize(tiltYVal);
        }
    };

    private void bindViews(View view) {
        joyStick = (JoyStickView) view.findViewById(R.id.joyStickView);
        joyStick.setSize(0.5f);
        joyStick.setMovable(true);
        joyStick.setStickResources(R.drawable.control_mode_stick_bg, R.drawable.stick_handler);
    }

    @Override
    protected void configure(float sensitivity, boolean inverted, int mode) {
        super.configure(sensitivity, inverted, mode);
        // joyStick is bound only in onCreateView, so a call before the view exists does nothing
        // beyond the base configure.
        if (joyStick == null)
            return;
        joyStick.getNormalizedOffset(stickPosition);
        // Roll takes the stick's vertical offset and pitch the negated horizontal offset, each at
        // 0.8 of sensitivity. Yaw and throttle are the negated tilt outputs at 0.6, on top of the
        // sensitivity already applied inside getYaw and getThrottle.
        if (this.mode == 2) {
            roll = applyYawScale(stickPosition.y) * this.sensitivity
                    * 0.8f;
            pitch = -applyRollScale(stickPosition.x) * this.sensitivity
                    * 0.8f;
            yaw = -getYaw() * this.sensitivity * 0.6f;
            throttle = -getThrottle() * this.sensitivity * 0.6f;
        }
    }

    @Override
    public float getThrottle() {
        // Zero unless the stick is held, so tilting the phone alone never moves throttle or yaw.
        return joyStick.isStickPressed() ? -applyThrottleScale(tiltX)
                * settings.throttleFactor * sensitivity : 0;
    }

    @Override
    public float getYaw() {
        return joyStick.isStickPressed() ? applyThrottleScale(tiltY)
                * settings.yawFactor * sensitivity : 0;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A device without an accelerometer never registers the listener, so tiltX and tiltY stay
        // 0; onDetach checks the same condition before unregistering.
        if (accelerometer != null) {
            sensorManager.registerListener(sensorListener, accelerometer,
                    SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        View vFrag = inflater.inflate(R.layout.fragment_selfie_motion_control_mode, group, false);
        bindViews(vFrag);
        settings = AppSettings.getInstance(getActivity());
        return vFrag;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (accelerometer != null) {
            sensorManager.unregisterListener(sensorListener, accelerometer);
        }
    }
}
