/*
 * Drives SelfieActivity in both of its modes against the drone set up by FlightTestSupport, and
 * reads the results from the control record the drone receives. Buttons, the slider, the stick and
 * system-cancelled touches are each checked to set and then clear roll and flight state. Both
 * modes run in one test: mode 1 is opened only after the emergency button has brought the mode 0
 * flight state back to 0.
 */
package com.quasavo.pocketdrone;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.quasavo.widget.JoyStickView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelfieActivityTest extends FlightTestSupport {

    /**
     * Opens the screen with the given mode extra, then waits until a status has arrived, the
     * flight state is nonzero and at least one control frame has been counted, so the later checks
     * act on a live link.
     */
    private SelfieActivity open(int mode) throws InterruptedException {
        SelfieActivity selfie = open(SelfieActivity.class, new Intent(app, SelfieActivity.class).putExtra("mode", mode));
        waitFor(10, () -> selfie.statusReceived && selfie.flightState != 0 && control.frames > 0);
        return selfie;
    }

    @Test
    public void modeZeroAndModeOneFlyWithTheirOwnControls() throws Exception {
        joinDroneWifi();
        SelfieActivity selfie = open(0);
        View up = selfie.findViewById(R.id.btn_selfie_up);
        press(up);
        // Holding the up button shows as a roll of 0.5 in the frames the drone gets.
        waitFor(10, () -> control.roll == 0.5f);
        release(up);
        // a touch the system cancels lets go as well, on the buttons and on the stick
        press(up);
        waitFor(10, () -> control.roll == 0.5f);
        touch(up, MotionEvent.ACTION_CANCEL, 10, 10);
        slide(selfie.findViewById(R.id.switch_slider));
        // The roll of 0 here can only come from the earlier ACTION_CANCEL, because the up button
        // was never released.
        waitFor(10, () -> control.flightState == 1 && control.roll == 0f);

        // a tap on the video takes a photo; record starts and stops a recording
        selfie.findViewById(R.id.real_time_video).performClick();
        waitFor(10, () -> drone.photos().list().length == 1);
        View record = selfie.findViewById(R.id.tog_record);
        waitFor(10, record::isEnabled);
        tap(record);
        waitFor(10, () -> drone.recording && selfie.recording);
        tap(record);
        waitFor(10, () -> !drone.recording && !selfie.recording);
        selfie.findViewById(R.id.btn_emergency).performClick();
        waitFor(10, () -> control.flightState == 0);

        // mode 1: the stick drives roll
        SelfieActivity motion = open(1);
        JoyStickView stick = motion.findViewById(R.id.joyStickView);
        // Gives the stick a 200 by 200 surface, with its centre at (100,100), before any touch is
        // sent to it.
        stick.surfaceChanged(stick.getHolder(), 0, 200, 200);
        touch(stick, MotionEvent.ACTION_DOWN, 100, 100);
        // Moves 25 pixels up from the centre. Roll is checked only to within 0.01 of 0.225, so the
        // exact scaling stays with the stick and the activity.
        touch(stick, MotionEvent.ACTION_MOVE, 100, 75);
        waitFor(10, () -> Math.abs(control.roll - 0.225f) < 0.01f);
        touch(stick, MotionEvent.ACTION_UP, 100, 75);
        waitFor(10, () -> control.roll == 0f);
        touch(stick, MotionEvent.ACTION_DOWN, 100, 100);
        touch(stick, MotionEvent.ACTION_MOVE, 100, 75);
        waitFor(10, () -> control.roll != 0f);
        // A cancel must zero roll just as ACTION_UP did a few lines above.
        touch(stick, MotionEvent.ACTION_CANCEL, 100, 75);
        waitFor(10, () -> control.roll == 0f);
        slide(motion.findViewById(R.id.switch_slider));
        waitFor(10, () -> control.flightState == 1);
        assertTrue(motion.followMode);
    }
}
