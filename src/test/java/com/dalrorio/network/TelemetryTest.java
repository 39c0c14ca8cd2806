/*
 * Checks that Telemetry passes the events the DroneStandIn sends on to its callbacks, and updates
 * its getters, only between start and destroy. The first test traces a session, a stop and a
 * restart. The second starts Telemetry before the drone is up and expects it to reach the drone
 * once it starts.
 */
package com.dalrorio.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

import standin.drone.DroneStandIn;

@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {
    private DroneStandIn drone;
    private final List<Integer> events = new ArrayList<>();

    @Before
    public void startDrone() throws Exception {
        drone = new DroneStandIn(Files.createTempDirectory("drone").toFile());
        drone.start("127.0.4.1", 0);
        System.setProperty("drone.address", drone.address());
    }

    @After
    public void stopDrone() {
        drone.stop();
    }

    /**
     * Waits up to 100 rounds of 20 ms, about 2 s, idling the main looper so callbacks run; it
     * never fails by itself, and the assertions after it decide.
     */
    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 100 && events.size() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void deliversTheDronesEventsWhileStarted() throws Exception {
        Telemetry telemetry = Telemetry.createInstance();
        drone.telemetry.errStatus = 5;
        telemetry.start();
        telemetry.addTelemetryCallback(events::add);
        await(1);
        // Starting brings an event 0 first, and the error status set before the start is already
        // readable.
        assertEquals(List.of(0), events);
        assertEquals(5, telemetry.getDroneErrStatus());

        drone.telemetry.picTaken = 2;
        drone.telemetry.picTotal = 3;
        drone.telemetry.send(19);
        drone.telemetry.updateResult = 0;
        drone.telemetry.send(11);
        await(3);
        assertEquals(List.of(0, 19, 11), events);
        assertEquals(2, telemetry.getPicTaken());
        assertEquals(3, telemetry.getPicTotal());
        assertEquals(0, telemetry.getUpdateResult());
        telemetry.resetUpdateResult();
        // After the reset the update result reads -1, whatever it held before.
        assertEquals(-1, telemetry.getUpdateResult());

        telemetry.destroy();
        drone.telemetry.send(19);
        await(4);
        // After destroy, the event the drone sends is never delivered, so the list keeps its three
        // events.
        assertEquals(3, events.size());
        telemetry.start();
        await(4);
        // A new start brings a fresh event 0, added after the old ones.
        assertEquals(List.of(0, 19, 11, 0), events);
        telemetry.destroy();
    }

    @Test
    public void reachesTheDroneThatComesUpAfterTheStart() throws Exception {
        drone.stop();
        Telemetry telemetry = Telemetry.createInstance();
        telemetry.start();
        telemetry.addTelemetryCallback(events::add);
        Thread.sleep(200);
        // The drone comes up about 200 ms after start, on the same address as before.
        drone.start("127.0.4.1", 0);
        await(1);
        telemetry.destroy();
        assertEquals(List.of(0), events);
    }
}
