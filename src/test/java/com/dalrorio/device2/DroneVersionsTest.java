/*
 * Loads the drone's firmware versions through DroneVersions from a DroneStandIn on loopback and
 * compares them with the manifest the app carries. loadOn gives the shadow WifiManager a chosen
 * SSID before getInstance, so the network the phone is on decides which versions class is used and
 * which features it reports. The second test forces a new load while one is still running and
 * checks that both callbacks come and the forced load's answer wins.
 */
package com.dalrorio.device2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.dalrorio.camera.CameraFactory;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.drone.DroneStandIn;

@RunWith(RobolectricTestRunner.class)
public class DroneVersionsTest {
    private DroneStandIn drone;
    private Context app;

    @Before
    public void startDrone() throws Exception {
        drone = new DroneStandIn(Files.createTempDirectory("drone").toFile());
        drone.start("127.0.5.1", 0);
        System.setProperty("drone.address", drone.address());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopDrone() {
        // Camera 100 is reset before the drone stops.
        CameraFactory.getCamera(100).reset();
        drone.stop();
    }

    /**
     * The SSID goes on the shadow WifiInfo before getInstance, so the instance is picked for that
     * network; the helper waits up to 1000 rounds of 10 ms, about 10 s, and fails if load never
     * calls back.
     */
    private DroneVersions loadOn(String ssid) throws InterruptedException {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        DroneVersions versions = DroneVersions.getInstance(app);
        final boolean[] loaded = new boolean[1];
        versions.load(() -> loaded[0] = true);
        for (int i = 0; i < 1000 && !loaded[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(loaded[0]);
        return versions;
    }

    @Test
    public void versionsLoadFromTheDroneAndCompareWithTheManifest() throws Exception {
        // The manifest brings camera 2.2.5, FC 2.0.5 (2.0.6 for the 3CCF type) and OP 1.0.3.
        drone.camVersion = "SLFC-2.2.4-170812 10:17:15";
        drone.fcVersion = "SLFD-2.0.5-170906 00:00:00";
        drone.opVersion = "SLFV-1.0.3-170906 00:00:00";
        DroneVersions versions = loadOn("QuasaVo_1a2b3c4d");

        assertTrue(versions instanceof QuasaVoVersions);
        assertEquals("2.2.4-2.0.5-1.0.3", VersionUtils.formatVersion(versions.getElanVersion()));
        assertEquals("3CCF", versions.getFcType());
        // The camera is one patch below the manifest's 2.2.5, so it counts as outdated.
        assertTrue(versions.isCamOutdated());
        // An FC of 2.0.5 is outdated because the type read is 3CCF, whose manifest entry is 2.0.6.
        assertTrue(versions.isFcOutdated());
        assertFalse(versions.isOpOutdated());
        assertEquals("update/quasavo/gd/fc.bin", versions.getFcFilePath());
        assertTrue(versions.isFeatureSupported("calibration"));

        // Another model's versions are not comparable with this model's, and an unknown
        // network gives no features.
        versions.release();
        drone.camVersion = "ESMC-2.2.5-170906 00:00:00";
        versions = loadOn("ES-More_1a2b3c4d");
        assertEquals(VersionUtils.NOT_EQUAL, versions.checkCamVersion());
        versions.release();
        versions = loadOn("HomeNetwork");
        assertFalse(versions.isFeatureSupported("snap_hint"));
    }

    @Test
    public void aForcedLoadDuringALoadEndsWithItsOwnRequests() throws Exception {
        drone.camVersion = "SLFC-2.2.4-170812 10:17:15";
        drone.fcVersion = "SLFD-2.0.5-170906 00:00:00";
        // The first load primes the drone's versions, and release leaves the next getInstance to
        // start a new load.
        loadOn("QuasaVo_1a2b3c4d").release();
        DroneVersions versions = DroneVersions.getInstance(app);
        final int[] loads = new int[1];
        versions.load(() -> loads[0]++);
        // The loop stops once the first load has read the version, before it has finished.
        for (int i = 0; i < 1000 && versions.getElanVersion() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the first load has asked for the FC type when the settings screen forces another
        Thread.sleep(200);
        // A new FC type is set on the drone before the forced load, so the final getFcType shows
        // which request's answer was kept.
        drone.fcType = "4CCF";
        versions.load(() -> loads[0]++, true);
        for (int i = 0; i < 1000 && loads[0] < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Both loads share one counter, so 2 means each callback ran once, none twice and none
        // lost.
        assertEquals(2, loads[0]);
        assertEquals("4CCF", versions.getFcType());
    }
}
