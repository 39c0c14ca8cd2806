/*
 * Opens settings screens the way a user does: a click on a SettingsMenuActivity row, then the
 * SettingsActivity intent that click started. The tests check which fragment fills the
 * settings_fragment container, and that choices made there reach the AppSettings singleton. The
 * second test checks that a click on the About title leaves no work queued on the main looper.
 */
package com.quasavo.pocketdrone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.quasavo.settings.AppSettings;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SettingsActivity openRow(int row) {
        SettingsMenuActivity menu = Robolectric.setupActivity(SettingsMenuActivity.class);
        ((ListView) menu.findViewById(R.id.settings_list)).performItemClick(null, row, row);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        // The activity is built from the exact intent the menu started, so it gets the same extras
        // the menu put in.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static Fragment shown(SettingsActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.settings_fragment);
    }

    @Test
    public void eachRowOpensItsScreenAndWhatItStoresIsWhatFlyingReads() {
        assertTrue(shown(openRow(0)) instanceof SettingsGyroCalibrationFragment);
        assertTrue(shown(openRow(3)) instanceof SettingsAboutFragment);

        SettingsActivity camera = openRow(1);
        camera.findViewById(R.id.delay_5sec).performClick();
        camera.findViewById(R.id.multiple_10pics).performClick();
        openRow(2).findViewById(R.id.speed_fast).performClick();
        AppSettings settings = AppSettings.getInstance(camera);
        assertEquals(5, settings.getShotDelay());
        assertEquals(1, settings.getMultipleShot());
        // A delta of 0 asks for exact float equality with the speedFast field.
        assertEquals(settings.speedFast, settings.getFlyingSpeed(), 0f);

        settings.setDevelopMode(true);
        // With develop mode on, row 0 opens the calibration fragment instead of the gyro one. This
        // shows the fragment is chosen each time the screen opens.
        assertTrue(shown(openRow(0)) instanceof SettingsCalibrationFragment);
    }

    @Test
    public void aTapOnTheAboutTitleLeavesNoTickRunning() {
        openRow(3).findViewById(R.id.about_title).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After 3 seconds of idling, a next-task time of zero means nothing is left scheduled on
        // the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
