/*
 * Each flight test gets a fresh DroneStandIn on HOST, its control link and the application
 * context. Camera 100 is reset both before and after each test. Screens are opened only through
 * open(), which tears down the previous screen, and stopDrone tears down the last one. waitFor and
 * idleFor advance the main looper's clock, and the touch helpers dispatch single MotionEvents at
 * fixed points.
 */
package com.quasavo.pocketdrone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dalrorio.camera.CameraFactory;

import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.drone.ControlLink;
import standin.drone.DroneStandIn;

/**
 * The flight screens' tests: the stand-in drone on this branch's loopback address, its Wi-Fi
 * joined as a user would, and the waits and touches they share.
 */
public abstract class FlightTestSupport {
    /**
     * The loopback host the drone binds to. GalleryTest and SendControlDataTest bind to other
     * hosts.
     */
    static final String HOST = "127.0.6.1";
    protected DroneStandIn drone;
    /**
     * The same object as drone.control. Subclasses read frames and stick values from it directly.
     */
    protected ControlLink control;
    protected Context app;
    private ActivityController<? extends Activity> screen;

    @Before
    public void startDrone() throws Exception {
        // The camera is reset here, before any screen exists, as well as in stopDrone.
        CameraFactory.getCamera(100).reset();
        drone = new DroneStandIn(Files.createTempDirectory("drone").toFile());
        drone.start(HOST, 0);
        // The address chosen at start is published before any screen opens.
        System.setProperty("drone.address", drone.address());
        control = drone.control;
        app = RuntimeEnvironment.getApplication();
    }

    /** Joins the drone's Wi-Fi as a user would before opening a screen. */
    void joinDroneWifi() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The connection info is set before the broadcast, so receivers that query WifiManager on
        // the broadcast see this network.
        shadowOf(info).setSSID("QuasaVo_1a2b3c4d");
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.6.2"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        Intent joined = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        joined.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The broadcast is sticky, so a screen that registers after this call still receives the
        // connected state.
        app.sendStickyBroadcast(joined);
    }

    /** Opens a screen, leaving the one opened before. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T open(Class<T> type, Intent intent) {
        // The old screen is torn down before the new one is built, so at most one screen opened
        // here is alive at a time.
        leaveScreen();
        screen = Robolectric.buildActivity(type, intent).setup();
        return (T) screen.get();
    }

    private void leaveScreen() {
        if (screen != null) {
            // Lifecycle order is pause, stop, destroy. Setting screen to null stops a later call
            // from tearing the same screen down twice.
            screen.pause().stop().destroy();
            screen = null;
        }
    }

    @After
    public void stopDrone() {
        // Order here is screen, then camera, then drone.
        leaveScreen();
        CameraFactory.getCamera(100).reset();
        drone.stop();
    }

    /** Runs the main looper, in steps of the given time, until done holds. */
    static void waitFor(long stepMillis, BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds. Each round sleeps 10 ms of real time for the drone's threads and then
        // advances looper time by stepMillis, running what falls due. With a step of 100 that
        // allows up to 100 s of looper time.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
        }
        assertTrue(done.getAsBoolean());
    }

    static void idleFor(long millis) {
        // Advances the looper's clock and runs each task that falls due, without real waiting.
        // This is how timers such as the record tick are tested quickly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0. The event goes straight to the
        // view, not through the window.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static void press(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
    }

    static void release(View view) {
        touch(view, MotionEvent.ACTION_UP, 10, 10);
    }

    static void tap(View view) {
        press(view);
        release(view);
    }

    /** Drags the slider across the slide view and lets its animation finish. */
    static void slide(View slideView) {
        touch(slideView, MotionEvent.ACTION_DOWN, 10, 10);
        touch(slideView, MotionEvent.ACTION_MOVE, 400, 10);
        touch(slideView, MotionEvent.ACTION_UP, 400, 10);
        // 2000 ms of looper time pass, with no real waiting.
        idleFor(2000);
    }
}
