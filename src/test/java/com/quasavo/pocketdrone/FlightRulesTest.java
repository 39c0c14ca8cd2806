/*
 * Calls FlyingActivity's callbacks directly to check several rules. These are the battery bands
 * that gate take-off and auto landing, the warning texts for status bits and the telemetry error
 * field, and the record timer's count. The slider test instead drags for real and closes the
 * screen, then checks that the slide's ending no longer redraws the slider. TickingFlyingActivity
 * keeps every onRecordingTick value, so the timer test can compare the whole sequence.
 */
package com.quasavo.pocketdrone;

import static com.quasavo.pocketdrone.FlyingActivityTest.toastText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dalrorio.camera.CameraClient.FlightStatus;
import com.quasavo.settings.AppSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the flight screens rest on, driven through the camera's and telemetry's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class FlightRulesTest extends FlightTestSupport {
    private FlyingActivity flying;

    /** Counts the record timer's ticks. */
    public static class TickingFlyingActivity extends FlyingActivity {
        /**
         * Ticks in the order they arrive. The test compares the whole list.
         */
        final List<Integer> ticks = new ArrayList<>();

        @Override
        public void onRecordingTick(int seconds) {
            super.onRecordingTick(seconds);
            ticks.add(seconds);
        }
    }

    @Test
    public void batteryBandsGateTakeOffAndAutoLanding() {
        // Opened without joining Wi-Fi, so the battery readings come only from the calls below.
        flying = open(FlyingActivity.class, null);
        StatusBarFragment bar = (StatusBarFragment) flying.getFragmentManager().findFragmentById(R.id.selfie_status_bar_fragment);
        ImageView icon = flying.findViewById(R.id.status_battery);

        // on the ground the reading is a voltage: 4.0 V may take off, 3.3 V may not
        flying.onBatteryLevel(true, 40);
        assertEquals(1, icon.getDrawable().getLevel());
        assertTrue(bar.isTakeOffAllowed());
        assertFalse(bar.isLowVoltage());
        // A reading of 33 falls in the low band. Take-off is refused, and the slide below leaves
        // droneState at 0 with a toast.
        flying.onBatteryLevel(true, 33);
        assertFalse(bar.isTakeOffAllowed());
        assertTrue(bar.isLowVoltage());
        flying.onSlideConfirmed();
        assertEquals(0, flying.droneState);
        assertEquals("The battery is too low to take off", toastText());
        // At 44 the icon shows level 0, and the next slide sets droneState to 1.
        flying.onBatteryLevel(true, 44);
        assertEquals(0, icon.getDrawable().getLevel());
        flying.onSlideConfirmed();
        assertEquals(1, flying.droneState);

        // in flight the auto-landing band latches auto landing; on the ground it clears
        flying.droneState = 1;
        // 32 is one below the 33 that only refused take-off on the ground. Here, in flight, it
        // sets autoLanding, and a reading of 40 at state 0 clears it.
        flying.onBatteryLevel(true, 32);
        assertTrue(flying.autoLanding);
        flying.droneState = 0;
        flying.onBatteryLevel(true, 40);
        assertFalse(flying.autoLanding);
    }

    @Test
    public void aSlideEndingAfterTheScreenClosedIsDroppedAndTheSliderStops() throws Exception {
        joinDroneWifi();
        flying = open(FlyingActivity.class, null);
        waitFor(10, () -> flying.statusReceived && flying.flightState != 0);
        View slider = flying.findViewById(R.id.switch_slider);
        touch(slider, MotionEvent.ACTION_DOWN, 10, 10);
        touch(slider, MotionEvent.ACTION_MOVE, 400, 10);
        touch(slider, MotionEvent.ACTION_UP, 400, 10);
        // Opening MainActivity pauses, stops and destroys FlyingActivity while the slide's ending
        // is still running.
        open(MainActivity.class, null);
        idleFor(2000);
        // The invalidation flag is cleared after the 2 s idle. If anything still animated the
        // closed screen's slider, the next 200 ms would invalidate it again.
        shadowOf(slider).clearWasInvalidated();
        idleFor(200);
        assertFalse(shadowOf(slider).wasInvalidated());
    }

    @Test
    public void warningBitsOfTheStatusAndTheTelemetryAreShown() throws Exception {
        // Bits 0 and 2 of the telemetry error field are set before opening. They give the two-line
        // toast the next wait looks for.
        drone.telemetry.errStatus = 0b101;
        flying = open(FlyingActivity.class, null);
        waitFor(10, () -> "No SD card\nNo optical flow camera".equals(toastText()));
        // Each FlightStatus carries a single bit. The asserts pair each bit with its warning text.
        flying.onFlightStatus(true, new FlightStatus(1 << 23, 0, 40, 0));
        assertEquals("The sensors are starting", toastText());
        flying.onFlightStatus(true, new FlightStatus(1 << 24, 0, 40, 0));
        assertEquals("Too cold to take off", toastText());
        // On the ground bit 22 gives the same cold warning. With droneState 1 it gives the level
        // warning instead.
        flying.onFlightStatus(true, new FlightStatus(1 << 22, 0, 40, 0));
        assertEquals("Too cold to take off", toastText());
        flying.droneState = 1;
        flying.onFlightStatus(true, new FlightStatus(1 << 22, 1, 40, 0));
        assertEquals("The drone is not level", toastText());
        // Bit 21 in flight brings droneState back to 0.
        flying.onFlightStatus(true, new FlightStatus(1 << 21, 1, 40, 0));
        assertEquals(0, flying.droneState);
    }

    @Test
    public void recordTimerCountsWhileRecordingFromTheCamerasTime() {
        TickingFlyingActivity flying = open(TickingFlyingActivity.class, null);
        // Result code 3 starts the timer: 3.5 s of looper time give ticks 1, 2 and 3.
        flying.onResult(3, 100, null);
        idleFor(3500);
        assertEquals(List.of(1, 2, 3), flying.ticks);

        // the camera's record time reseeds the count and marks video mode
        flying.onResult(5, 100, 42);
        // A record time of 42 reseeds the count, so the one tick in 1.5 s is 43, and the camera
        // mode becomes 1.
        idleFor(1500);
        assertEquals(List.of(1, 2, 3, 43), flying.ticks);
        assertEquals(1, AppSettings.getInstance(flying).getCameraMode());

        // a stopped recording ends the ticks, and the next one counts from 1
        flying.onResult(4, 100, null);
        // After code 4, 2 s pass with no tick added.
        idleFor(2000);
        assertEquals(4, flying.ticks.size());
        // Code 3 again restarts at 1, which becomes the fifth entry.
        flying.onResult(3, 100, null);
        idleFor(1500);
        assertEquals(1, (int) flying.ticks.get(4));
    }
}
