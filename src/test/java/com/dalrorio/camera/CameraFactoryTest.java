/*
 * Drives the camera controllers from CameraFactory against a DroneStandIn on a loopback address,
 * found through the "drone.address" system property. Each command's answer reaches the listener as
 * what, result and extra on the main looper, so the helpers sleep and idle that looper until an
 * answer or a file list comes. The tests cover controller 100 talking to the running drone or to a
 * stopped one, a command queued before attach, a socket that never answers, recovery of a damaged
 * movie, controller 102 that fails everything, and controller 103 with an extra report in its
 * reply.
 */
package com.dalrorio.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.drone.DroneStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CameraFactoryTest {
    private DroneStandIn drone;
    /**
     * Answers in arrival order; await takes them from the front.
     */
    private final List<Object[]> results = new ArrayList<>();
    private final CameraRequest.CommandListener listener = (what, result, extra) ->
            results.add(new Object[]{what, result, extra});
    private String[] files;

    @Before
    public void startDrone() throws Exception {
        drone = new DroneStandIn(Files.createTempDirectory("drone").toFile());
        drone.start("127.0.3.1", 0);
        System.setProperty("drone.address", drone.address());
    }

    @After
    public void stopDrone() {
        // Camera 100 is reset before the drone stops.
        CameraFactory.getCamera(100).reset();
        drone.stop();
    }

    /**
     * Waits up to 500 rounds of 10 ms, about 5 s, running the main looper each round so posted
     * answers get delivered; with nothing by then, remove(0) throws and the test fails.
     */
    private Object[] await() throws InterruptedException {
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return results.remove(0);
    }

    /**
     * files is cleared first, so a null return means no list arrived within about 5 s rather than
     * a stale one.
     */
    private String[] list(CameraFactory.CameraController camera) throws InterruptedException {
        files = null;
        camera.requestFileList(names -> files = names);
        for (int i = 0; i < 500 && files == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return files;
    }

    @Test
    public void httpCameraCommandsTheDrone() throws Exception {
        CameraFactory.CameraController camera = CameraFactory.getCamera(100);
        camera.attach(RuntimeEnvironment.getApplication());

        camera.setCameraMode(listener, 2);
        // The drone's own mode field is checked as well, so the command really reached it.
        assertArrayEquals(new Object[]{6, 100, "0"}, await());
        assertEquals(2, drone.mode);

        camera.takePhoto(listener, 0);
        assertArrayEquals(new Object[]{1, 100, "0"}, await());
        String photo = drone.photos().list()[0];
        // Before any recording the list holds just the new photo.
        assertEquals(Arrays.asList(photo), Arrays.asList(list(camera)));

        camera.startRecord(listener);
        assertArrayEquals(new Object[]{3, 100, "0"}, await());
        assertTrue(drone.recording);
        camera.toggleRecord(listener);
        // Toggling while recording stops it, and the extra reports false for that.
        assertArrayEquals(new Object[]{27, 100, false}, await());
        assertFalse(drone.recording);
        assertEquals(1, drone.movies().list().length);

        drone.freeSpace = 300L * 1024 * 1024;
        camera.requestFreeSpace(listener);
        // The drone holds 300 * 1024 * 1024 = 314572800; the answer's freeSpace is 300, so the
        // size arrives in units of 1024 * 1024.
        assertEquals(300L, ((CameraClient.PlugInInfo) await()[2]).freeSpace);

        drone.battery = 57;
        camera.requestBatteryLevel(listener);
        assertArrayEquals(new Object[]{10, 100, "57"}, await());

        drone.flyingState = 1;
        // 1 << 24 is 16777216, and the status must give it back unchanged.
        drone.statusFlags = 1 << 24;
        camera.requestFlightStatus(listener);
        CameraClient.FlightStatus status = (CameraClient.FlightStatus) await()[2];
        assertEquals(1, status.state);
        assertEquals(1 << 24, status.statusFlags);
        // The mode field is expected to equal 57, the battery level set above.
        assertEquals(57, status.mode);
        assertFalse(status.landing);

        drone.camVersion = "CAM-2.0";
        drone.fcVersion = "FC-3.1";
        drone.opVersion = "OP-1.4";
        camera.requestVersions(listener);
        ElanVersion version = (ElanVersion) await()[2];
        assertEquals("CAM-2.0,FC-3.1,OP-1.4", version.camVersion + "," + version.fcVersion + "," + version.opVersion);

        assertTrue(camera.deleteFile(CameraClient.IMAGE_PATH_PREFIX + photo));
        // After the photo is deleted one entry is left, with the movie recorded above still on the
        // drone.
        assertEquals(1, list(camera).length);
        // The second delete of the same path returns false, as the file is already gone.
        assertFalse(camera.deleteFile(CameraClient.IMAGE_PATH_PREFIX + photo));
    }

    @Test
    public void httpCameraFailsWhileTheDroneIsStopped() throws Exception {
        CameraFactory.CameraController camera = CameraFactory.getCamera(100);
        camera.attach(RuntimeEnvironment.getApplication());
        drone.stop();
        camera.requestBatteryLevel(listener);
        // With the drone stopped the battery request still answers, with result 101 and a null
        // extra, and the file list never arrives.
        assertArrayEquals(new Object[]{10, 101, null}, await());
        assertNull(list(camera));
    }

    @Test
    public void aCommandQueuedBeforeAttachGoesOutOnAttach() throws Exception {
        CameraFactory.CameraController camera = CameraFactory.getCamera(100);
        // Reset first, so the command is issued on a controller that is not attached yet and has
        // to wait for attach.
        camera.reset();
        camera.setCameraMode(listener, 2);
        camera.attach(RuntimeEnvironment.getApplication());
        assertArrayEquals(new Object[]{6, 100, "0"}, await());
    }

    @Test
    public void nuvotonStorageFailsWhenTheCameraStopsAnswering() throws Exception {
        // A backlog of 1 and no accept: the connection opens but nothing ever answers.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.3.1"))) {
            System.setProperty("drone.address", "127.0.3.1:" + silent.getLocalPort());
            CameraClient client = CameraClient.create(RuntimeEnvironment.getApplication(), 101);
            client.requestFreeSpace(new Messenger(new Handler(Looper.getMainLooper(), msg -> {
                results.add(new Object[]{msg.arg1, msg.arg2});
                return true;
            })));
            // Up to 1000 rounds of 10 ms, about 10 s, to leave room for the client's own timeout.
            for (int i = 0; i < 1000 && results.isEmpty(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The client is released before the assertion, so its connection ends while the socket
            // is still open.
            client.release();
            assertArrayEquals(new Object[]{9, 101}, results.get(0));
        }
    }

    @Test
    public void recoverAnswersTheDronesCodeAsTheExtra() throws Exception {
        CameraFactory.CameraController camera = CameraFactory.getCamera(100);
        camera.attach(RuntimeEnvironment.getApplication());
        drone.record(true);
        // Starting and stopping a recording leaves exactly one movie, which is then marked
        // damaged.
        drone.record(false);
        String movie = drone.movies().list()[0];
        drone.damaged.add(movie);
        camera.recoverFile(listener, CameraClient.VIDEO_PATH_PREFIX + movie);
        assertArrayEquals(new Object[]{15, 100, "0"}, await());
        camera.recoverFile(listener, CameraClient.VIDEO_PATH_PREFIX + movie);
        // Recovering the same movie again gives a nonzero code from the drone, passed through as
        // the extra.
        assertArrayEquals(new Object[]{15, 100, "-24"}, await());
    }

    @Test
    public void nullCameraFailsEveryCommand() {
        // Controller 102 is never attached, and its answers come back before the next call without
        // any looper idling.
        CameraFactory.CameraController camera = CameraFactory.getCamera(102);
        camera.setCameraMode(listener, 1);
        camera.setTime(listener);
        camera.requestBatteryLevel(listener);
        assertEquals(Arrays.asList(101, 101, 101), Arrays.asList(results.get(0)[1], results.get(1)[1], results.get(2)[1]));
        assertFalse(camera.deleteFile("photo/a.jpg"));
    }

    @Test
    public void mr100CameraListsCapturesAndDeletes() throws Exception {
        CameraFactory.CameraController camera = CameraFactory.getCamera(103);
        camera.attach(RuntimeEnvironment.getApplication());
        try {
            // answered once the camera's parameters have come over the link
            camera.requestFreeSpace(listener);
            // Camera 103 answers with 2048 once its parameters have come over the link.
            assertEquals(2048L, ((CameraClient.PlugInInfo) await()[2]).freeSpace);
            camera.takePhoto(listener, 1);
            assertArrayEquals(new Object[]{1, 100, null}, await());
            String[] names = list(camera);
            assertEquals(1, names.length);
            assertTrue(new File(drone.folder, "photo/" + names[0]).isFile());

            assertTrue(camera.deleteFile("photo/" + names[0]));
            assertEquals(0, list(camera).length);
        } finally {
            // The finally block resets camera 103 even when an assertion fails.
            camera.reset();
        }
    }

    @Test
    public void mr100TakesAnSdReportBeforeTheFirstParameters() throws Exception {
        drone.stop();
        drone = new DroneStandIn(drone.folder) {
            @Override
            protected synchronized JSONObject[] mr100(JSONObject request) throws JSONException {
                // For CMD 3 the override sends a report with "online" 0 before the normal reply,
                // so the camera has to skip the report and still read the free space from the
                // reply.
                JSONObject report = new JSONObject().put("REPORT", 0).put("PARAM", new JSONObject().put("online", 0));
                return request.getInt("CMD") == 3 ? new JSONObject[]{report, super.mr100(request)[0]} : super.mr100(request);
            }
        };
        drone.start("127.0.3.2", 0);
        System.setProperty("drone.address", drone.address());
        MR100Command camera = new MR100Command();
        camera.attach(RuntimeEnvironment.getApplication());
        try {
            camera.requestFreeSpace(listener);
            assertEquals(2048L, ((CameraClient.PlugInInfo) await()[2]).freeSpace);
        } finally {
            camera.reset();
        }
    }
}
