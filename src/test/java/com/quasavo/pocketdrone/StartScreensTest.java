/*
 * Each start screen is built directly with Robolectric, and the activity it starts next is read
 * from its shadow. after idles the main looper so delayed posts run. Wi-Fi is set up through
 * ShadowWifiManager: connection info, scan results and saved configurations. Connection changes
 * reach the app as broadcasts sent by the test. In the welcome and tutorial tests, the second
 * build behaves differently from the first because the first run leaves state behind.
 */
package com.quasavo.pocketdrone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.quasavo.wifi.WifiMainActivity;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/** The screens the app starts with: welcome, tutorial, Wi-Fi picker and main menu. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {
    private Context app;
    private ShadowWifiManager wifi;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        wifi = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
    }

    /**
     * Sets only the connection info. Tests that need the app to notice the change send a broadcast
     * themselves.
     */
    private void joinWifi(String ssid) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.5.1"));
        wifi.setConnectionInfo(info);
    }

    private static ScanResult scanResult(String ssid, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.level = level;
        return result;
    }

    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Each call takes the intent off the shadow, so a second call sees the next one or null.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static void after(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void applicationBindsToTheWifiNetworkAndKeepsVideosInTheWebCache() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivity.getActiveNetwork();
        // The test calls each registered callback with the active network. After that, the process
        // must be bound to that network.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        assertEquals(network, connectivity.getBoundNetworkForProcess());

        // Two calls must return the same cache instance.
        assertSame(PocketDroneApplication.getVideoCache(app), PocketDroneApplication.getVideoCache(app));
        // The video cache directory is created under external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "dalrorio/webcache/videos").isDirectory());
    }

    @Test
    public void welcomeOpensTheTutorialOnTheFirstRunOnlyThenTheWifiPicker() {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        after(1000);
        // On a first run, the welcome screen opens the tutorial after a second and finishes
        // itself.
        assertEquals(TutorialVideoActivity.class.getName(), next(welcome));
        assertTrue(welcome.isFinishing());
        // Building the tutorial once is what changes where the second welcome goes, as the next
        // lines check.
        Robolectric.buildActivity(TutorialVideoActivity.class).setup();

        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        after(1000);
        assertEquals(WifiMainActivity.class.getName(), next(welcome));
    }

    @Test
    public void tutorialGoesToTheWifiPickerAtItsEndOrOnSkipTheFirstTimeOnly() {
        TutorialVideoActivity tutorial = Robolectric.buildActivity(TutorialVideoActivity.class).setup().get();
        View skip = tutorial.findViewById(R.id.video_skip);
        assertEquals(View.VISIBLE, skip.getVisibility());
        after(1000);
        ShadowVideoView video = shadowOf((android.widget.VideoView) tutorial.findViewById(R.id.video_view));
        // The video is the raw tutorial resource, addressed by its id at the end of the URI.
        assertTrue(video.getVideoURIString().endsWith("/" + R.raw.tutorial));
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(WifiMainActivity.class.getName(), next(tutorial));
        assertTrue(tutorial.isFinishing());

        tutorial = Robolectric.buildActivity(TutorialVideoActivity.class).setup().get();
        // On a later run the skip button is hidden, and back starts nothing.
        assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.video_skip).getVisibility());
        after(1000);
        tutorial.onBackPressed();
        assertNull(next(tutorial));
    }

    @Test
    public void wifiPickerListsTrustedNetworksStrongestFirstAndConnectingOpensTheMenu() throws Exception {
        // HomeNetwork is the strongest network but is not listed. The two listed networks come out
        // at -50 before -80.
        wifi.setScanResults(Arrays.asList(scanResult("HomeNetwork", -30), scanResult("ES-More_5e6f7a8b", -80),
                scanResult("QuasaVo_1a2b3c4d", -50)));
        WifiMainActivity picker = Robolectric.buildActivity(WifiMainActivity.class).setup().get();
        after(100);
        // The first thing the picker starts is a runtime permission request.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(picker).getNextStartedActivity().getAction());
        ListView list = picker.findViewById(R.id.wifi_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("QuasaVo_1a2b3c4d", ((ScanResult) list.getAdapter().getItem(0)).SSID);
        assertEquals("ES-More_5e6f7a8b", ((ScanResult) list.getAdapter().getItem(1)).SSID);

        list.performItemClick(null, 1, 1);
        // Row 1 is the -80 network. The configuration the picker enabled carries the SSID in
        // double quotes.
        WifiConfiguration joining = wifi.getWifiConfiguration(wifi.getLastEnabledNetwork().first);
        assertEquals("\"ES-More_5e6f7a8b\"", joining.SSID);
        // Nothing is started until the connection is confirmed.
        assertNull(next(picker));
        joinWifi("ES-More_5e6f7a8b");
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED)));
        after(100);
        // The connected broadcast opens the main menu within 100 ms.
        assertEquals(MainActivity.class.getName(), next(picker));
        after(2000);
        // The menu is opened only once; nothing else is started within 2 s.
        assertNull(next(picker));

        // Skip opens the menu without any connection.
        picker.findViewById(R.id.btn_skip).performClick();
        assertEquals(MainActivity.class.getName(), next(picker));
    }

    @Test
    public void aNetworkThatCannotBeJoinedIsForgottenAndTheSystemPickerOpens() {
        wifi.setScanResults(Arrays.asList(scanResult("QuasaVo_1a2b3c4d", -50)));
        WifiConfiguration known = new WifiConfiguration();
        known.SSID = "\"QuasaVo_1a2b3c4d\"";
        // The drone's network is already saved, and its id is kept to check the removal later.
        int id = ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).addNetwork(known);
        WifiMainActivity picker = Robolectric.buildActivity(WifiMainActivity.class).setup().get();
        after(100);
        // Discards the permission request so the later next-intent check sees the system picker.
        shadowOf(picker).getNextStartedActivity();
        ListView list = picker.findViewById(R.id.wifi_list);
        list.performItemClick(null, 0, 0);
        // An authentication error from the supplicant makes the picker remove the saved network.
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        after(100);
        assertNull(wifi.getWifiConfiguration(id));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        after(100);
        // The dialog's positive button opens the system Wi-Fi picker and finishes the app's own
        // picker.
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(picker).getNextStartedActivity().getAction());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void mainMenuOpensEachScreen() throws Exception {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        // buttons and screens are parallel arrays: each click must start the class whose name ends
        // in the matching entry.
        int[] buttons = {R.id.menu_settings, R.id.menu_selfie_mode, R.id.menu_selfie_motion_control_mode,
                R.id.menu_flying_mode, R.id.menu_gallery, R.id.menu_tutorial_video, R.id.menu_instruction_manual};
        String[] screens = {"SettingsMenuActivity", "SelfieActivity", "SelfieActivity", "FlyingActivity",
                "gallerymanager.LocalGallery", "TutorialVideoActivity", "ManualActivity"};
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(menu).getNextStartedActivity();
            assertTrue(intent.getComponent().getClassName().endsWith("." + screens[i]));
            // Only the motion-control selfie button, index 2, carries mode 1. The rest read 0,
            // whether the extra is missing or set to 0.
            assertEquals(i == 2 ? 1 : 0, intent.getIntExtra("mode", 0));
        }
        joinWifi("QuasaVo_1a2b3c4d");
        menu.findViewById(R.id.menu_gallery).performClick();
        // On the drone's Wi-Fi the same gallery button opens Gallery instead of LocalGallery.
        assertEquals("com.quasavo.gallerymanager.Gallery", next(menu));
    }
}
