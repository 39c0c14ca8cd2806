/*
 * Controls the craft with phone tilt plus four hold-to-act buttons. Tilt drives throttle and yaw,
 * but only while the right-hand area is held. The four buttons in the left frame set roll and
 * pitch to AppSettings values scaled by sensitivity, and return them to neutral on release. Every
 * touch first notifies the host activity through OnInteractionListener, and onAttach requires the
 * activity to implement it. The accelerometer listener lives from onAttach to onDetach. settings
 * is set only in onCreateView, so getThrottle and getYaw need the view to have been created.
 */
package com.quasavo.pocketdrone;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.quasavo.settings.AppSettings;

public class SensorControlFragment extends PadBaseFragment {
    /**
     * Implemented by the host activity. Called on every touch event from either touch listener,
     * moves included.
     */
    public interface OnInteractionListener {
        void onInteraction();
    }

    private OnInteractionListener listener;

    private RelativeLayout leftFrame; 
    Button rightView;
    Button sensorUp, sensorDown, rotateLeft, rotateRight;

    private SensorManager sensorManager;
    private Sensor sensor;
    /**
     * Set only by the right-hand area's touch listener: true from finger-down until lift or
     * cancel. It gates both tilt outputs.
     */
    private boolean touchHeld;
    private volatile float tiltX, tiltY;
    private AppSettings settings;

    /**
     * Returns true so the right-hand view consumes the whole gesture. Android delivers the later
     * UP or CANCEL only to a view that consumed the DOWN, and that UP is what clears touchHeld.
     */
    private View.OnTouchListener rightViewTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (view.equals(rightView)) {
                listener.onInteraction();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchHeld = true;
                        // The hint text is hidden while the area is held and restored from
                        // R.string.sensor_hint on release.
                        rightView.setText("");
                        vibrate(vibrationPattern, -1);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        touchHeld = false;
                        rightView.setText(R.string.sensor_hint);
                        break;

                    default:
                        break;
                }
            }
            return true;
        }
    };

    /**
     * Shared by the four buttons. Any event on a button first disables its opposite: up/down drive
     * roll, rotate left/right drive pitch. DOWN presses leftFrame, buzzes and writes the scaled
     * setting. MOVE drops to neutral once the finger slides off. UP or CANCEL drops to neutral and
     * re-enables the opposite. Example: sensorUpValue 0.5 with sensitivity 0.8 gives roll 0.4 on
     * press.
     */
    private View.OnTouchListener controlTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getAction();
            listener.onInteraction();
            if (view.equals(sensorUp)) {
                sensorDown.setEnabled(false);
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        leftFrame.setPressed(true);
                        vibrate(vibrationPattern, -1);
                        // With inverted true, the up and down buttons leave roll as it is in every
                        // phase, release included.
                        if (!inverted)
                            roll = settings.sensorUpValue * sensitivity;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!sensorUp.isPressed()) {
                            leftFrame.setPressed(false);
                            sensorDown.setEnabled(true);
                            if (!inverted)
                                roll = settings.neutralValue;
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        leftFrame.setPressed(false);
                        sensorDown.setEnabled(true);
                        if (!inverted)
                            roll = settings.neutralValue;
                        break;
                    default:
                        break;
                }
            } else if (view.equals(sensorDown)) {
                sensorUp.setEnabled(false);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        leftFrame.setPressed(true);
                        vibrate(vibrationPattern, -1);
                        if (!inverted)
                            roll = settings.sensorDownValue * sensitivity;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!sensorDown.isPressed()) {
                            leftFrame.setPressed(false);
                            sensorUp.setEnabled(true);
                            if (!inverted)
                                roll = settings.neutralValue;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        sensorUp.setEnabled(true);
                        leftFrame.setPressed(false);
                        if (!inverted)
                            roll = settings.neutralValue;
                        break;
                    default:
                        break;
                }
            } else if (view.equals(rotateLeft)) {
                rotateRight.setEnabled(false);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        leftFrame.setPressed(true);
                        vibrate(vibrationPattern, -1);
                        pitch = settings.sensorRotateLeftValue * sensitivity;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!rotateLeft.isPressed()) {
                            leftFrame.setPressed(false);
                            rotateRight.setEnabled(true);
                            pitch = settings.neutralValue;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        leftFrame.setPressed(false);
                        rotateRight.setEnabled(true);
                        pitch = settings.neutralValue;
                        break;
                    default:
                        break;
                }
            } else if (view.equals(rotateRight)) {
                rotateLeft.setEnabled(false);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        leftFrame.setPressed(true);
                        vibrate(vibrationPattern, -1);
                        pitch = settings.sensorRotateRightValue * sensitivity;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!rotateRight.isPressed()) {
                            leftFrame.setPressed(false);
                            rotateLeft.setEnabled(true);
                            pitch = settings.neutralValue;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        leftFrame.setPressed(false);
                        rotateLeft.setEnabled(true);
                        pitch = settings.neutralValue;
                        break;
                    default:
                        break;
                }
            }
            // False leaves the event to the Button itself, which keeps isPressed current for the
            // MOVE checks.
            return false;
        }
    };

    private SensorEventListener sensorListener = new SensorEventListener() {
        // Readings are multiplied by 100, clamped to plus or minus 960, then divided by 960.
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

            // values[0] feeds tiltY with its sign flipped, and values[1] feeds tiltX as is.
            // Example: values[0] of -2.4 gives -240, flipped to 240, so tiltY is 0.25. Example:
            // values[1] of 9.8 gives 980, clamped to 960, so tiltX is 1.0.
            int tiltYVal = (int) (100 * event.values[0]);
            tiltYVal = clamp(tiltYVal);
            if (tiltYVal < 0) {
                tiltYVal = Math.abs(tiltYVal);
            } else {
                tiltYVal = -tiltYVal;
            }
            tiltY = normalize(tiltYVal);

            int tiltXVal = (int) (100 * event.values[1]);
            tiltXVal = clamp(tiltXVal);
            tiltX = normalize(tiltXVal);
        }
    };

    private void initSettings() {
        settings = AppSettings.getInstance(getActivity());
    }

    @Override
    public float getThrottle() {
        // Stored in the inherited throttle field as well as returned, so the field holds the last
        // computed value; with touchHeld false, both become 0.
        throttle = touchHeld ? applyThrottleScale(tiltX)
                * settings.throttleFactor * sensitivity : 0;
        return throttle;
    }

    @Override
    public float getYaw() {
        yaw = touchHeld ? applyThrottleScale(tiltY)
                * settings.yawFactor * sensitivity : 0;
        return yaw;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails at attach time with a message naming the activity, rather than at the
        // first touch.
        try {
            listener = (OnInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnInteractionListener");
        }
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer no listener is registered and both tilt values stay 0; onDetach
        // checks the same condition before unregistering.
        if (sensor != null)
            sensorManager.registerListener(sensorListener, sensor,
                SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        super.onCreateView(inflater, group, savedInstanceState);
        View vFrag = inflater.inflate(R.layout.fragment_sensor, group, false);
        rightView = (Button) vFrag.findViewById(R.id.right_view);
        sensorUp = (Button) vFrag.findViewById(R.id.sensor_up);
        sensorDown = (Button) vFrag.findViewById(R.id.sensor_down);        
        rotateLeft = (Button) vFrag.findViewById(R.id.sensor_rotate_left);
        rotateRight = (Button) vFrag.findViewById(R.id.sensor_rotate_right);
        leftFrame = (RelativeLayout)vFrag.findViewById(R.id.left_sensor_frame);
        rightView.setOnTouchListener(rightViewTouchListener);
        sensorUp.setOnTouchListener(controlTouchListener);
        sensorDown.setOnTouchListener(controlTouchListener);        
        rotateLeft.setOnTouchListener(controlTouchListener);
        rotateRight.setOnTouchListener(controlTouchListener);
        // getThrottle and getYaw read settings, so they rely on this having run.
        initSettings();
        return vFrag;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The counterpart of onAttach: drops the activity reference and stops sensor updates.
        listener = null;
        if (sensor != null)
            sensorManager.unregisterListener(sensorListener, sensor);
    }

}
