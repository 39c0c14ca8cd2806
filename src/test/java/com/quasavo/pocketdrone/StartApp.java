/*
 * Runs as a polling loop. Each round sleeps 50 ms, idles the main looper 250 ms, advances any
 * playing video, and prints the current screen when an intent was taken and any new toast. It then
 * takes the next activity intent the app started. A newly launched activity resets the quiet
 * counter, so the run ends after 40 rounds with no launch. Shared preferences are copied into the
 * app's data directory before launch and copied back after the loop.
 */
package com.quasavo.pocketdrone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.drone.DroneStandIn;

/**
 * The host of the start command (README): Robolectric runs the app as a phone would, next to the
 * stand-in drone. It joins the phone to the drone's Wi-Fi, launches the manifest's launcher
 * activity, opens each activity the app starts by itself, and prints each screen with its texts.
 * The phone's settings stay in target/start-device between runs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DroneStandIn drone = new DroneStandIn(Files.createTempDirectory("drone").toFile());
        drone.start("127.0.0.1", 0);
        // The drone's actual address is published as the drone.address system property.
        System.setProperty("drone.address", drone.address());
        System.out.println(app.getClass().getSimpleName() + " is up; the drone answers on " + drone.address());

        File saved = new File("target/start-device/shared_prefs");
        File prefs = new File(app.getDataDir(), "shared_prefs");
        // Saved preferences are put in place before any activity is built, so the app reads them
        // from its first screen.
        copy(saved, prefs);
        joinDroneWifi(app);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Grants every permission the package requests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(info.requestedPermissions);

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<?> current = null;
        Toast toast = null;
        int played = 0;
        // quiet counts rounds since the last launch: 40 rounds is about 2 s of sleep plus 10 s of
        // looper time.
        for (int quiet = 0; quiet < 40; quiet++) {
            if (intent != null) {
                // An intent with no component, such as a system action, is only printed, and the
                // current activity keeps running.
                if (intent.getComponent() == null) {
                    System.out.println("The app opens the system's " + intent.getAction());
                } else {
                    if (current != null) {
                        // The previous activity is paused and stopped. It is destroyed only if it
                        // finished itself, so activities left behind stay alive.
                        current.pause().stop();
                        if (current.get().isFinishing()) {
                            current.destroy();
                        }
                    }
                    // Each new screen counts its video time from zero.
                    played = 0;
                    current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Activity.class), intent).setup();
                    quiet = 0;
                }
            }
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            played = playVideo(current.get().getWindow().getDecorView(), played);
            // The screen is printed only on rounds where an intent was taken, after its first 250
            // ms of idling.
            if (intent != null && current != null) {
                System.out.println("Screen " + current.get().getClass().getSimpleName() + ": "
                        + texts(current.get().getWindow().getDecorView(), new ArrayList<>(), true));
            }
            if (ShadowToast.getLatestToast() != toast) {
                toast = ShadowToast.getLatestToast();
                // The toast's view is read with onScreen false, so its texts are collected whether
                // or not isShown reports it.
                System.out.println("Toast: " + texts(toast.getView(), new ArrayList<>(), false));
            }
            // Takes the next intent the app started, or null when there is none.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // Writes the preferences back so the next run starts from them.
        copy(prefs, saved);
        drone.stop();
    }

    /** The phone is on the drone's network, in a scan with other networks. */
    private static void joinDroneWifi(Context app) throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("QuasaVo_1a2b3c4d");
        // The phone's address is the same loopback address the drone listens on.
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        // The scan holds three networks, and the drone's sits between the other two in signal
        // strength.
        shadowOf(wifi).setScanResults(Arrays.asList(scanResult("HomeNetwork", -40),
                scanResult("ES-More_5e6f7a8b", -70), scanResult("QuasaVo_1a2b3c4d", -50)));
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Every network callback registered so far is told by hand that the active network is
        // available.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        // Sent sticky, so receivers that register later still get the connected state.
        app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
    }

    private static ScanResult scanResult(String ssid, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.level = level;
        return result;
    }

    /**
     * Walks the view tree depth first and collects each non-empty TextView text, buttons included.
     * With onScreen set, only views that are shown are collected.
     */
    private static List<String> texts(View view, List<String> texts, boolean onScreen) {
        if (view instanceof TextView && (view.isShown() || !onScreen) && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts, onScreen);
            }
        }
        return texts;
    }

    /** The phone's player plays a started video (3 s long: the tutorial is a placeholder) to its end. */
    private static int playVideo(View view, int played) {
        if (view instanceof VideoView) {
            ShadowVideoView video = shadowOf((VideoView) view);
            // played grows by 250 for each round a video is started, matching the 250 ms idle.
            // Completion fires when it reaches exactly 3000, on the 12th round. The equality test
            // means later rounds, which go past 3000, do not fire it again.
            if (video.getCurrentVideoState() == ShadowVideoView.START && (played += 250) == 3000) {
                video.getOnCompletionListener().onCompletion(null);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                played = playVideo(((ViewGroup) view).getChildAt(i), played);
            }
        }
        return played;
    }

    private static void copy(File from, File to) throws Exception {
        // Creates the target directory first, so copying back works on the first run too.
        to.mkdirs();
        // A missing source directory gives null from listFiles and copies nothing. Only the files
        // directly inside the directory are copied.
        for (File file : from.listFiles() == null ? new File[0] : from.listFiles()) {
            Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
