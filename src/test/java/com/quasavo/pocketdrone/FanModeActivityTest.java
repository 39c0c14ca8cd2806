package com.quasavo.pocketdrone;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FanModeActivityTest extends FlightTestSupport {

    @Test
    public void sendsItsStickAndTogglesTakeOffAndCutOff() throws Exception {
        FanModeActivity fan = Robolectric.buildActivity(FanModeActivity.class).setup().get();
        waitFor(10, () -> fan.statusReceived && control.frames > 0);
        View stick = fan.findViewById(R.id.joyStickView);
        touch(stick, MotionEvent.ACTION_DOWN, 100, 80);
        waitFor(10, () -> Math.abs(control.roll - 0.4f) < 0.01f);

        View slider = fan.findViewById(R.id.switch_slider);
        slide(slider);
        waitFor(10, () -> control.flightState == 1);
        slide(slider);
        waitFor(10, () -> control.flightState == 0);
    }
}
