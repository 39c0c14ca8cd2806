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
import org.robolectric.annotation.Config;

import standin.drone.TelemetryLink;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TelemetryTest {
    private TelemetryLink drone;
    private final List<Integer> events = new ArrayList<>();

    @Before
    public void startDrone() throws Exception {
        System.setProperty("drone.address", "127.0.4.1");
        drone = new TelemetryLink("127.0.4.1");
    }

    @After
    public void stopDrone() throws Exception {
        drone.close();
    }

    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 100 && events.size() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void deliversTheDronesEventsWhileStarted() throws Exception {
        Telemetry telemetry = Telemetry.createInstance();
        drone.errStatus = 5;
        telemetry.start();
        telemetry.addTelemetryCallback(events::add);
        await(1);
        assertEquals(List.of(0), events);
        assertEquals(5, telemetry.getDroneErrStatus());

        drone.picTaken = 2;
        drone.picTotal = 3;
        drone.send(19);
        drone.updateResult = 0;
        drone.send(11);
        await(3);
        assertEquals(List.of(0, 19, 11), events);
        assertEquals(2, telemetry.getmPicTaken());
        assertEquals(3, telemetry.getmPicTotal());
        assertEquals(0, telemetry.getmUpdateResult());
        telemetry.resetmUpdateResult();
        assertEquals(-1, telemetry.getmUpdateResult());

        telemetry.destroy();
        drone.send(19);
        await(4);
        assertEquals(3, events.size());
        telemetry.start();
        await(4);
        assertEquals(List.of(0, 19, 11, 0), events);
        telemetry.destroy();
    }
}
