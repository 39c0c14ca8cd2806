/*
 * Exercises three video paths. LocalVideoPlayerActivity plays a file path in a VideoView.
 * RemoteVideoPlayerActivity plays a drone URL directly and, once the cache holds the whole file,
 * from a file: URI instead. RtvPlayer switches between live sources. The remote and live tests
 * each start DroneStandIn on a loopback host of their own and stop it in finally.
 */
package com.quasavo.widget;

import static com.quasavo.gallerymanager.GalleryTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.VideoView;

import com.dalrorio.player.PlayerListenerAdapter;
import com.dalrorio.player.RtvPlayer;
import com.quasavo.pocketdrone.PocketDroneApplication;
import com.quasavo.pocketdrone.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.drone.DroneStandIn;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    @Test
    public void localPlayerPlaysThePathAndKeepsThePositionAcrossPause() {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("/sdcard/DCIM/QuasaVo/a.MOV"), "video/*");
        ActivityController<LocalVideoPlayerActivity> controller =
                Robolectric.buildActivity(LocalVideoPlayerActivity.class, intent).setup();
        VideoView video = controller.get().findViewById(R.id.video_view);
        assertEquals("/sdcard/DCIM/QuasaVo/a.MOV", shadowOf(video).getVideoPath());
        assertTrue(video.isPlaying());

        // The position set before pause must survive resume: after resume, playback runs again and
        // the position still reads 1500.
        video.seekTo(1500);
        controller.pause();
        assertFalse(video.isPlaying());
        controller.resume();
        assertTrue(video.isPlaying());
        assertEquals(1500, video.getCurrentPosition());

        long now = SystemClock.uptimeMillis();
        // A touch-down at (10, 10) is dispatched; nothing is asserted about it beyond not throwing
        // before destroy.
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        controller.destroy();
    }

    /**
     * Builds a remote player for url and runs the main looper for one second of virtual time, so
     * that any posted playback start can run. It returns the path the VideoView was given, then
     * destroys the activity so each call starts fresh.
     */
    private static String play(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*");
        ActivityController<RemoteVideoPlayerActivity> controller =
                Robolectric.buildActivity(RemoteVideoPlayerActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String path = shadowOf((VideoView) controller.get().findViewById(R.id.video_view)).getVideoPath();
        controller.destroy();
        return path;
    }

    @Test
    public void remotePlayerPlaysTheDroneVideoThroughTheCache() throws Exception {
        DroneStandIn drone = new DroneStandIn(Files.createTempDirectory("drone").toFile());
        // Port 0 lets the system pick the HTTP port; address() reports the host:port actually
        // bound, which becomes the drone.address property.
        drone.start("127.0.8.1", 0);
        System.setProperty("drone.address", drone.address());
        try {
            // One start and one stop write a single .MOV into DCIM/MOVIE, so list()[0] is that
            // recording.
            drone.record(true);
            drone.record(false);
            String movie = drone.movies().list()[0];
            String url = "http://" + drone.address() + "/DCIM/MOVIE/" + movie;

            // a player left before its playback starts plays nothing
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*");
            // This activity goes through pause, stop and destroy before the looper runs, so a
            // start posted during setup must find it gone and set no path.
            ActivityController<RemoteVideoPlayerActivity> left =
                    Robolectric.buildActivity(RemoteVideoPlayerActivity.class, intent).setup().pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertNull(shadowOf((VideoView) left.get().findViewById(R.id.video_view)).getVideoPath());

            // The first play happens before the file is cached, so the player gets the URL itself.
            // await then polls the cache's b(url) until it holds true.
            assertEquals(url, play(url));
            await(() -> PocketDroneApplication.getVideoCache(RuntimeEnvironment.getApplication()).b(url));
            String cached = play(url);
            assertTrue(cached, cached.startsWith("file:"));
            // The file behind the cached file: URI must hold exactly the bytes of the drone's
            // recording.
            assertEquals(new String(Files.readAllBytes(new File(drone.movies(), movie).toPath())),
                    new String(Files.readAllBytes(new File(Uri.parse(cached).getPath()).toPath())));
        } finally {
            drone.stop();
        }
    }

    @Test
    public void liveVideoOpensTheSourceSetWhilePlayingOnceStopped() throws Exception {
        DroneStandIn drone = new DroneStandIn(Files.createTempDirectory("drone").toFile());
        drone.start("127.0.8.2", 0);
        RtvPlayer player = RtvPlayer.create(3);
        try {
            player.setListener(new PlayerListenerAdapter());
            player.setSurfaceView(new SurfaceView(RuntimeEnvironment.getApplication()));
            // An RTSP URL without a port uses 554, where DroneStandIn holds the connection, so the
            // player reaches playing.
            assertTrue(player.setDataSource("rtsp://127.0.8.2/xxxx.mov"));
            await(player::isPlaying);
            // While the player is playing, a new source is refused; after stop, the same source is
            // accepted. The wait then proves the player is playing again and the drone holds a
            // connection on port 8192.
            assertFalse(player.setDataSource("http://127.0.8.2:8192"));
            player.stop();
            assertTrue(player.setDataSource("http://127.0.8.2:8192"));
            await(() -> player.isPlaying() && drone.streams.stream().anyMatch(s -> s.getLocalPort() == 8192));
        } finally {
            // The player is released before the drone stops, even when an assertion fails.
            player.release();
            drone.stop();
        }
    }
}
