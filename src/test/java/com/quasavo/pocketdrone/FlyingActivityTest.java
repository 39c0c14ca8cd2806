package com.quasavo.pocketdrone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasavo.settings.AppSettings;

import java.net.Socket;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FlyingActivityTest extends FlightTestSupport {

    @Test
    public void fliesTakesPhotosRecordsAndWarnsOnTheStandInDrone() throws Exception {
        AppSettings.getInstance(app).setShotDelay(3);
        AppSettings.getInstance(app).setMultipleShot(3);
        joinDroneWifi();
        FlyingActivity flying = open(FlyingActivity.class, null);
        waitFor(10, () -> flying.statusReceived && flying.flightState != 0 && control.frames > 0);
        waitFor(10, () -> "2.00G".contentEquals(((TextView) flying.findViewById(R.id.status_sd)).getText()));
        // the live video plays, and keeps its one connection until the landing and the recording restart it
        waitFor(10, () -> drone.streams.size() == 1);
        Socket video = drone.streams.get(0);
        assertEquals(1, ((ImageView) flying.findViewById(R.id.status_battery)).getDrawable().getLevel());
        assertEquals(0f, control.roll, 0f);
        assertEquals(0f, control.throttle, 0f);
        assertEquals(0, control.flightState);

        // the keypad's up button drives roll while held
        View up = flying.findViewById(R.id.keypad_up);
        press(up);
        waitFor(10, () -> control.roll == 0.75f);
        release(up);
        waitFor(10, () -> control.roll == 0f);
        // a touch the system cancels lets go as well
        press(up);
        waitFor(10, () -> control.roll == 0.75f);
        touch(up, MotionEvent.ACTION_CANCEL, 10, 10);
        waitFor(10, () -> control.roll == 0f);
        assertTrue(flying.findViewById(R.id.keypad_down).isEnabled());
        assertEquals(List.of(video), drone.streams);

        // slide to take off, slide again to land, emergency stops
        View slider = flying.findViewById(R.id.switch_slider);
        slide(slider);
        waitFor(10, () -> control.flightState == 1 && control.followMode);
        slide(slider);
        waitFor(10, () -> control.roll == -0.375f);
        flying.findViewById(R.id.btn_emergency).performClick();
        waitFor(10, () -> control.flightState == 0 && control.roll == 0f);

        // the photo waits the set 3 s, then takes the set 3 photos
        flying.findViewById(R.id.btn_snap_shot).performClick();
        idleFor(2000);
        assertEquals(0, drone.photos().list().length);
        waitFor(100, () -> drone.photos().list().length == 3);

        // record starts and stops a recording, with its indicator
        View record = flying.findViewById(R.id.tog_record);
        waitFor(10, record::isEnabled);
        tap(record);
        waitFor(10, () -> drone.recording && flying.recording);
        assertEquals(View.VISIBLE, flying.findViewById(R.id.record_ind).getVisibility());
        tap(record);
        waitFor(10, () -> !drone.recording && !flying.recording);
        assertEquals(View.INVISIBLE, flying.findViewById(R.id.record_ind).getVisibility());
        assertEquals(1, drone.movies().list().length);
        waitFor(10, () -> drone.streams.size() == 1);

        // a low battery brings the warning
        drone.battery = 35;
        waitFor(500, () -> "Low battery".equals(toastText()));

        // the control modes switch fragments
        flying.findViewById(R.id.radio_mode_j).performClick();
        idleFor(10);
        assertTrue(flying.getFragmentManager().findFragmentById(R.id.control_frame) instanceof JoyStickFragment);
        flying.findViewById(R.id.radio_mode_g).performClick();
        idleFor(10);
        assertTrue(flying.getFragmentManager().findFragmentById(R.id.control_frame) instanceof SensorControlFragment);
        // the control loop sets the new fragment's speed before its buttons count
        int frames = control.frames;
        waitFor(10, () -> control.frames > frames + 1);
        View sensorUp = flying.findViewById(R.id.sensor_up);
        press(sensorUp);
        waitFor(10, () -> control.roll != 0f);
        touch(sensorUp, MotionEvent.ACTION_CANCEL, 10, 10);
        waitFor(10, () -> control.roll == 0f);
    }

    static String toastText() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.my_toast_text)).getText().toString();
    }
}
