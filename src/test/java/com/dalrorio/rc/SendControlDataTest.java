package com.dalrorio.rc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.drone.ControlLink;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SendControlDataTest {
    private ControlLink drone;

    @Before
    public void startDrone() throws Exception {
        System.loadLibrary("remotecontrol");
        System.setProperty("drone.address", "127.0.4.1");
        drone = new ControlLink("127.0.4.1");
    }

    @After
    public void stopDrone() {
        drone.close();
    }

    @Test
    public void sendsTheFrameAndTheMessageToTheDrone() throws Exception {
        SendControlData sender = ControlSenderFactory.create(1);
        ControllerData sticks = new ControllerData();
        sticks.set(0.25f, -0.5f, 1f, -0.125f);
        sender.send(sticks, 0, 2, 0, 0, true, false, true);
        sender.sendMessage("fc_version=1.2.3");
        for (int i = 0; i < 100 && (drone.frames == 0 || drone.message == null); i++) {
            Thread.sleep(20);
        }
        sender.release();
        assertEquals(1, drone.frames);
        assertEquals(0.25f, drone.roll, 0f);
        assertEquals(-0.5f, drone.pitch, 0f);
        assertEquals(1f, drone.yaw, 0f);
        assertEquals(-0.125f, drone.throttle, 0f);
        assertEquals(2, drone.flightState);
        assertTrue(drone.followMode && !drone.option1 && drone.option2);
        assertEquals("fc_version=1.2.3", drone.message);
    }
}
