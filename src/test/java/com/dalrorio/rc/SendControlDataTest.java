/*
 * Checks that a control sender from ControlSenderFactory delivers one stick frame and one text
 * message to a DroneStandIn listening on its own loopback address. Before each test the drone is
 * started, and its address is published in the drone.address system property before any sender is
 * made. After each test the drone is stopped.
 */
package com.dalrorio.rc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

import standin.drone.DroneStandIn;

@RunWith(RobolectricTestRunner.class)
public class SendControlDataTest {
    private DroneStandIn drone;

    @Before
    public void startDrone() throws Exception {
        drone = new DroneStandIn(Files.createTempDirectory("drone").toFile());
        // Port 0 lets the system pick a free port, so the address is read from the drone only
        // after it has started.
        drone.start("127.0.4.1", 0);
        System.setProperty("drone.address", drone.address());
    }

    @After
    public void stopDrone() {
        drone.stop();
    }

    @Test
    public void sendsTheFrameAndTheMessageToTheDrone() throws Exception {
        SendControlData sender = ControlSenderFactory.create(1);
        ControllerData sticks = new ControllerData();
        sticks.set(0.25f, -0.5f, 1f, -0.125f);
        // The asserts below tie the argument 2 to flightState, and the last three flags to
        // followMode, option1 and option2 in that order.
        sender.send(sticks, 0, 2, 0, 0, true, false, true);
        sender.sendMessage("fc_version=1.2.3");
        // Polls every 20 ms, at most 100 times (about 2 s), until both a frame and the message
        // have arrived. The asserts then decide whether they did.
        for (int i = 0; i < 100 && (drone.control.frames == 0 || drone.control.message == null); i++) {
            Thread.sleep(20);
        }
        // Released before the asserts, so a failing assert does not leave the sender running.
        sender.release();
        assertEquals(1, drone.control.frames);
        assertEquals(0.25f, drone.control.roll, 0f);
        assertEquals(-0.5f, drone.control.pitch, 0f);
        assertEquals(1f, drone.control.yaw, 0f);
        assertEquals(-0.125f, drone.control.throttle, 0f);
        assertEquals(2, drone.control.flightState);
        assertTrue(drone.control.followMode && !drone.control.option1 && drone.control.option2);
        assertEquals("fc_version=1.2.3", drone.control.message);
    }
}
