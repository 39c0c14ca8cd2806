/*
 * Shows two joystick views and turns their offsets into roll, pitch, yaw and throttle. Each call
 * to configure reads both normalized offsets and scales them by the sensitivity. The axis mapping
 * depends on the mode passed to configure, which FlyingActivity takes from the saved operate mode.
 * onCreateView stores that mode as 1 for a Japanese locale and 2 otherwise.
 */
package com.quasavo.pocketdrone;

import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quasavo.settings.AppSettings;
import com.quasavo.util.CommonUtil;
import com.quasavo.widget.JoyStickView;

/*
JoyStickFragment: Displays two joysticks for manual drone control and turns
their offsets into the roll, pitch, yaw and throttle values.
*/
public class JoyStickFragment extends ControlBaseFragment {
    private JoyStickView leftJoyStick;
    private JoyStickView rightJoyStick;
    private AppSettings controller;
    /**
     * Buffers reused for every configure call, which getNormalizedOffset fills in place.
     */
    private PointF leftOffset = new PointF();
    private PointF rightOffset = new PointF();

    private void initController() {
        this.controller = AppSettings.getInstance(getActivity());
    }

    @Override
    protected void configure(float sensitivity, boolean inverted, int mode) {
        super.configure(sensitivity, inverted, mode);
        if (leftJoyStick != null && rightJoyStick != null) {
            this.leftJoyStick.getNormalizedOffset(leftOffset);
            this.rightJoyStick.getNormalizedOffset(rightOffset);

            if (mode == 1) {

                this.roll = (applyYawScale(rightOffset.y) * sensitivity * 0.8f);
                this.pitch = (applyRollScale(leftOffset.x) * sensitivity * 0.8f);
                this.yaw = (applyThrottleScale(leftOffset.y) * sensitivity * 0.6f);
                this.throttle = (applyThrottleScale(rightOffset.x) * sensitivity * 0.6f);

            } else if (mode == 2) {

                this.roll = (applyYawScale(leftOffset.y) * sensitivity * 0.8f);
                this.pitch = (applyRollScale(leftOffset.x) * sensitivity * 0.8f);
                this.yaw = (applyThrottleScale(rightOffset.y) * sensitivity * 0.6f);
                this.throttle = (applyThrottleScale(rightOffset.x) * sensitivity * 0.6f);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_joystick, container, false);
        leftJoyStick = (JoyStickView) v.findViewById(R.id.joyStickView1);
        rightJoyStick = (JoyStickView) v.findViewById(R.id.joyStickView2);

        Bundle b = getArguments();
        // Requires arguments; FlyingActivity.showControlFragment always passes "size".
        int size = b.getInt("size", 1);

        // Sizes 0, 1 and 2 give scales of 0.6, 0.65 and 0.7; any other value leaves both views at
        // their current size.
        if (size == 0) {
            leftJoyStick.setSize(0.6f);
            rightJoyStick.setSize(0.6f);
        } else if (size == 1) {
            leftJoyStick.setSize(0.65f);
            rightJoyStick.setSize(0.65f);
        } else if (size == 2) {

            leftJoyStick.setSize(0.7f);
            rightJoyStick.setSize(0.7f);

        }

        leftJoyStick.setMovable(true);
        rightJoyStick.setMovable(true);
        initController();
        // Overwrites the saved operate mode each time the view is created; showControlFragment
        // passes the stored value to the keypad the next time it is shown.
        mode = 1;
        if(!CommonUtil.isJapanLocale(getActivity())){
            mode = 2;
        }
        this.controller.setOperateMode(mode);

        return v;
    }
}
