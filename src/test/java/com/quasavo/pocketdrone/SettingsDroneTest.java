/*
 * Runs the settings screens against a DroneStandIn on a loopback address, with the phone's Wi-Fi
 * info set to the drone's network. The tests cover the version display, develop mode, the firmware
 * update and its failures, gyro and step calibration, and screens left while drone work is still
 * running. Each test starts a new drone in a new temp directory. The @After releases the
 * DroneVersions and camera singletons before stopping the drone.
 */
package com.quasavo.pocketdrone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.dalrorio.camera.CameraFactory;
import com.dalrorio.device2.DroneVersions;
import com.quasavo.settings.AppSettings;

import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.drone.DroneStandIn;

/** The settings screens against the stand-in drone, its Wi-Fi joined. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDroneTest {
    private DroneStandIn drone;
    /**
     * Kept so tests can drive the activity's lifecycle themselves with pause, stop and destroy.
     */
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;

    @Before
    public void startDrone() throws Exception {
        // The drone keeps its files in a fresh temporary directory for each test.
        drone = new DroneStandIn(Files.createTempDirectory("drone").toFile());
        // older than the manifest's camera 2.2.5, FC 2.0.5 and OP 1.0.3
        drone.camVersion = "SLFC-2.2.4-170812 10:17:15";
        drone.fcVersion = "SLFD-2.0.4-170607 13:36:31";
        drone.opVersion = "SLFV-1.0.2-170906 00:00:00";
        drone.start("127.0.7.1", 0);
        // The address read back after start is published as the drone.address system property.
        System.setProperty("drone.address", drone.address());
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("QuasaVo_1a2b3c4d");
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] {127, 0, 7, 2}));
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(info);
    }

    @After
    public void stopDrone() {
        // Releases the shared DroneVersions and resets camera 100 while the drone is still up, and
        // only then stops it.
        DroneVersions.getInstance(RuntimeEnvironment.getApplication()).release();
        CameraFactory.getCamera(100).reset();
        drone.stop();
    }

    private void open(int row) {
        // The menu extra picks the settings row, the same number used by the menu-row tests: 0 is
        // calibration and 3 is About.
        controller = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("menu", row)).setup();
        activity = controller.get();
    }

    /**
     * Polls up to 1000 rounds. Each round sleeps 20 ms of real time and then idles the main looper
     * by 20 ms, so the drone traffic on other threads and the UI posts both advance. That is about
     * 20 s of real time at most. The final assert fails the test if the condition never turned
     * true.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean dialogSays(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // False when no alert dialog has been shown yet. Otherwise it compares the latest dialog's
        // message text with the given string resource.
        return dialog != null && activity.getString(message).equals(shadowOf(dialog).getMessage().toString());
    }

    /** About, once the versions are in, and a tap on the card that flags the update. */
    private void openUpdate() throws Exception {
        open(3);
        // check_version shows the new-version text only once the versions have loaded and compare
        // older than the manifest's.
        waitUntil(() -> text(R.id.check_version).equals(activity.getString(R.string.upd_version_new)));
        activity.findViewById(R.id.check_version).performClick();
        // upd_btn is looked up again each round because it exists only after the click has brought
        // up the update screen.
        waitUntil(() -> activity.findViewById(R.id.upd_btn) != null && activity.findViewById(R.id.upd_btn).isEnabled());
    }

    @Test
    public void aboutShowsTheDronesSerialAndVersionsAndDevelopModeByFiveTaps() throws Exception {
        open(3);
        // The serial and the new-version text come from two separate loads, so the wait covers
        // both.
        waitUntil(() -> text(R.id.version_sn).equals("SN0000000001")
                && text(R.id.check_version).equals(activity.getString(R.string.upd_version_new)));
        // Five taps on the About title switch develop mode on.
        for (int i = 0; i < 5; i++) {
            activity.findViewById(R.id.about_title).performClick();
        }
        assertTrue(AppSettings.getInstance(activity).isDevelopMode());
        assertEquals(drone.camVersion, text(R.id.version_camera));
        assertEquals(drone.fcVersion, text(R.id.version_firmware));
        assertEquals(drone.opVersion, text(R.id.version_optical_flow));
        assertEquals("1.0", text(R.id.version_app));
    }

    @Test
    public void theUpdateUploadsTheFilesFlashesAndPowersOff() throws Exception {
        openUpdate();
        activity.findViewById(R.id.upd_btn).performClick();
        // The power-off text is the last step of the update, so the drone state and the exit
        // dialog are checked only after it appears.
        waitUntil(() -> text(R.id.upd_version_info).equals(activity.getString(R.string.upd_power_off_drone)));
        assertTrue(drone.poweredOff);
        assertTrue(dialogSays(R.string.exit_hint));
        // Each file under update/quasavo in the assets must reach the drone byte for byte under
        // the same name.
        for (String name : new String[] {"fc.bin", "op.bin", "cam.bin"}) {
            assertArrayEquals(name, activity.getAssets().open("update/quasavo/" + name).readAllBytes(),
                    drone.firmwareFiles.get(name));
        }
    }

    @Test
    public void theUpdateStopsOnALowBatteryOrAFailedFlash() throws Exception {
        // With a battery of 10, the update stops at the low-battery warning and no firmware
        // reaches the drone.
        drone.battery = 10;
        openUpdate();
        activity.findViewById(R.id.upd_btn).performClick();
        waitUntil(() -> dialogSays(R.string.upd_low_battery_warning));
        assertNull(drone.firmware);

        drone.battery = 90;
        // The same button is clicked again with a full battery. A flashResult of 6 then ends the
        // update with the flash-failed text.
        drone.flashResult = 6;
        activity.findViewById(R.id.upd_btn).performClick();
        waitUntil(() -> text(R.id.upd_version_info).equals(activity.getString(R.string.upd_fw_failed)));
    }

    @Test
    public void gyroCalibrationRunsToItsEnd() throws Exception {
        open(0);
        // Start is enabled only once the screen is ready to calibrate.
        waitUntil(() -> activity.findViewById(R.id.calibration_start).isEnabled());
        activity.findViewById(R.id.calibration_start).performClick();
        waitUntil(() -> dialogSays(R.string.calibration_gyro_completed));
    }

    @Test
    public void gyroCalibrationLeftWhileItPollsStopsPollingAndItsDialog() throws Exception {
        open(0);
        waitUntil(() -> activity.findViewById(R.id.calibration_start).isEnabled());
        activity.findViewById(R.id.calibration_start).performClick();
        // The screen is destroyed after the drone has answered exactly one calibration read, so
        // polling is still going on.
        waitUntil(() -> drone.gyroCalibrationReads == 1);
        controller.pause().stop().destroy();
        // Three seconds of idling run any polls still posted. None of them may bring the dialog
        // back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void versionsThatLoadAfterTheScreenIsLeftAreDropped() throws Exception {
        // For About (3) and calibration (0), the screen is destroyed and then told by hand that
        // the versions have loaded. The test passes if that late call throws nothing.
        for (int row : new int[] {3, 0}) {
            open(row);
            Fragment screen = activity.getFragmentManager().findFragmentById(R.id.settings_fragment);
            controller.pause().stop().destroy();
            ((DroneVersions.LoadListener) screen).onLoaded();
        }
    }

    @Test
    public void leavingTheUpdateWhileTheDroneFlashesEndsItsTelemetry() throws Exception {
        openUpdate();
        activity.findViewById(R.id.upd_btn).performClick();
        // The flash is in progress once the waiting text shows, and the update screen is then
        // popped off the back stack.
        waitUntil(() -> text(R.id.upd_version_info).equals(activity.getString(R.string.upd_fw_waiting)));
        activity.getFragmentManager().popBackStack();
        // the flash's result would move the update on to the camera's flash and the power-off
        for (int i = 0; i < 200; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertFalse(drone.poweredOff);
        // the wait's timeout has no screen to report to
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
    }

    @Test
    public void stepCalibrationStopsAndRunsToItsEnd() throws Exception {
        // Develop mode makes row 0 open the step calibration screen.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setDevelopMode(true);
        open(0);
        activity.findViewById(R.id.btn_calibration).performClick();
        // A progress above 1 means the calibration is already under way on the drone.
        waitUntil(() -> drone.calibrationProgress > 1);
        // the stop is clicked while a status read is on its way
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        activity.findViewById(R.id.btn_calibration).performClick();
        // The drone must stop calibrating on its own side. The 20 rounds after that let the screen
        // take in the last status.
        waitUntil(() -> !drone.calibrating);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // After a stop, the button label and the start indicator go back to their idle look.
        assertEquals(activity.getString(R.string.calibration_start), text(R.id.btn_calibration));
        assertEquals(R.drawable.calibration_no,
                shadowOf(activity.findViewById(R.id.calibration_start).getBackground()).getCreatedFromResId());
        activity.findViewById(R.id.btn_calibration).performClick();
        waitUntil(() -> text(R.id.btn_calibration).equals(activity.getString(R.string.calibration_finish)));
        // A second start runs through to the finish label, with the drone's progress at 8.
        assertEquals(8, drone.calibrationProgress);
    }
}
