package com.quasavo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.VideoView;

import com.quasavo.pocketdrone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VideoPlayerTest {

    @Test
    public void localPlayerPlaysThePathAndKeepsThePositionAcrossPause() {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("/sdcard/DCIM/QuasaVo/a.MOV"), "video/*");
        ActivityController<LocalVideoPlayerActivity> controller =
                Robolectric.buildActivity(LocalVideoPlayerActivity.class, intent).setup();
        VideoView video = controller.get().findViewById(R.id.video_view);
        assertEquals("/sdcard/DCIM/QuasaVo/a.MOV", shadowOf(video).getVideoPath());
        assertTrue(video.isPlaying());

        video.seekTo(1500);
        controller.pause();
        assertFalse(video.isPlaying());
        controller.resume();
        assertTrue(video.isPlaying());
        assertEquals(1500, video.getCurrentPosition());

        long now = SystemClock.uptimeMillis();
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        controller.destroy();
    }
}
