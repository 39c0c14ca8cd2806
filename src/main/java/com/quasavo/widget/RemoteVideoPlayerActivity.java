/*
 * Streams the video named by the intent's data URI. One second after creation, the URI is handed
 * to the object from PocketDroneApplication.getVideoCache, and the VideoView plays the URL that
 * object returns while a progress bar shows until preparation. Pause and resume keep the play
 * state and position in wasPlaying and savedPosition, and touches toggle the media controller.
 * onDestroy cancels a pending start and stops playback.
 */
package com.quasavo.widget;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.quasavo.pocketdrone.PocketDroneApplication;
import com.quasavo.pocketdrone.R;
import com.b.a.b_2;
import com.b.a.f;

import java.io.File;

public class RemoteVideoPlayerActivity extends Activity implements View.OnTouchListener, b_2 {
	private VideoView videoView;
	private MediaController mediaController;
	private ProgressBar progressBar;

	private Handler handler = new Handler();
	private boolean wasPlaying = false;
	private int savedPosition = 0;

	private void playViaProxy(String url){
		f proxyCacheManager = PocketDroneApplication.getVideoCache(this);
		// This activity, which implements b_2, is passed along with the URL.
		proxyCacheManager.a(this, url);
		// The VideoView gets the URL returned for url, not url itself. Both are logged.
		String newUrl = proxyCacheManager.a(url);

		Log.d("RemoteVideoPlayer", "Use proxy url " + newUrl + " instead of original url " + url);
		videoView.setVideoPath(newUrl);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				// This is the only place the progress bar is hidden.
				progressBar.setVisibility(View.INVISIBLE);
				mediaController.show();
			}
		});

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				mediaController.show(5000);
			}
		});

		videoView.requestFocus();
		videoView.start();
		// Clearing wasPlaying stops a stale value from an earlier pause from restarting playback
		// on the next onResume.
		wasPlaying = false;
	}

	private void toggleController() {
		if (mediaController.isShowing()) {
			mediaController.hide();
		} else {
			mediaController.show();
		}
	}

	public void startPlayback() {
		if (videoView.isPlaying()) {
			return;
		}

		Intent intent = getIntent();
		Uri uri = intent.getData();

		if(uri == null){
			return;
		}

		f proxyCacheManager = PocketDroneApplication.getVideoCache(this);

		// This check only affects logging; the video is played the same way whether or not it
		// returns true.
		if (proxyCacheManager.b(uri.toString())) {
			Log.d("RemoteVideoPlayer", "video is fully cached " + uri.toString());
		}

		playViaProxy(uri.toString());
	}

	@Override
	public void a(File file, String url, int percentsAvailable) {
		// Only logs the reported percentage, file and URL; playback does not depend on it.
		Log.d("RemoteVideoPlayer", String.format("onCacheAvailable. percents: %d, file: %s, url: %s",
				percentsAvailable, file, url));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_remote_video);

		videoView = (VideoView) findViewById(R.id.video_view);
		videoView.setOnTouchListener(this);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		mediaController = new MediaController(this);
		mediaController.setAnchorView(videoView);
		mediaController.setMediaPlayer(videoView);

		// Playback starts 1000 ms after onCreate, so the first onResume finds the view idle and
		// seeks to position 0 before any path is set.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startPlayback();
			}
		}, 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dropping pending callbacks cancels the delayed start if the activity is destroyed within
		// that second.
		handler.removeCallbacksAndMessages(null);

		// The activity stops listening to the cache before playback stops.
		PocketDroneApplication.getVideoCache(this).a(this);

		videoView.stopPlayback();
		wasPlaying = false;
		savedPosition = 0;

		mediaController.hide();
	}

	@Override
	protected void onPause() {
		super.onPause();
		wasPlaying = videoView.isPlaying();

		if(wasPlaying){
			videoView.pause();
		}

		savedPosition = videoView.getCurrentPosition();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (videoView.isPlaying()) {
			return;
		}

		videoView.seekTo(savedPosition);

		if (wasPlaying) {
			wasPlaying = false;
			videoView.start();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		Log.d("RemoteVideoPlayer", "event :" + event.toString());
		toggleController();

		// Returning false leaves the touch unconsumed.
		return false;
	}

}
