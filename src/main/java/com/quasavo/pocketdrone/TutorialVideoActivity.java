/*
 * Plays the bundled tutorial video. On first entry it clears the first-entry flag and shows a skip
 * button; completion, skip or back then opens WifiMainActivity. On later entries it attaches a
 * MediaController instead and only shows the controls when playback ends. Playback starts 1000 ms
 * after onCreate through handler. onPause and onResume save and restore the position and whether
 * the video was playing.
 */
package com.quasavo.pocketdrone;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.quasavo.settings.AppSettings;
import com.quasavo.wifi.WifiMainActivity;

// Onboarding process
public class TutorialVideoActivity extends Activity {
	private VideoView videoView;
	private MediaController mediaController;
	private TextView skipButton;
	private Handler handler = new Handler();

	/**
	 * This flag is true only on a first-entry run. Each path that opens WifiMainActivity clears it
	 * first.
	 */
	private boolean returnToWifi = false;

	// Retain data in on pause to later resume
	private boolean wasPlaying = false;
	private int savedPosition = 0;
	private AppSettings settings;

	public void playVideo() {
		// Returns early if the video is already playing, so the video is not restarted from the
		// start.
		if (videoView.isPlaying()){
			return;
		}
		
		String video = "android.resource://" + getPackageName() + "/" + R.raw.tutorial;
		videoView.setVideoURI(Uri.parse(video));
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (returnToWifi) {
					returnToWifi = false;
					startActivity(new Intent(TutorialVideoActivity.this, WifiMainActivity.class));
					finish();
				} else {
					// Shows the playback controls for 5000 ms once the video ends.
					mediaController.show(5000);
				}
			}
		});
		videoView.requestFocus();
		videoView.start();
		// Clears any flag left by a pause that came before this start.
		wasPlaying = false;
	}

	@Override
	public void onBackPressed() {
		// The default back handling finishes the activity; WifiMainActivity is then started only
		// on a first-entry run.
		super.onBackPressed();
		if (returnToWifi) {
			returnToWifi = false;
			startActivity(new Intent(this, WifiMainActivity.class));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial_video);
		videoView = (VideoView) findViewById(R.id.video_view);		
		skipButton = (TextView) findViewById(R.id.video_skip);
		settings = AppSettings.getInstance(this);
		if (settings.isFirstEntry()) {
			Log.i("TutorialVideoActivity", "First entry!");
			settings.setFirstEntry(false);
			returnToWifi = true;
			skipButton.setVisibility(View.VISIBLE);
		} else {
			skipButton.setVisibility(View.INVISIBLE);
			mediaController = new MediaController(this);
			mediaController.setAnchorView(videoView);	
			videoView.setMediaController(mediaController);
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				playVideo();
			}
		}, 1000);
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				returnToWifi = false;
				startActivity(new Intent(TutorialVideoActivity.this, WifiMainActivity.class));
				finish();
			}
		});
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// Removing the callbacks stops a pending delayed playVideo from running after the activity
		// is destroyed.
		handler.removeCallbacksAndMessages(null);
	    videoView.stopPlayback();
	    wasPlaying = false;
	    savedPosition = 0;
	}

	@Override
	protected void onPause() {
		super.onPause();
		 if (videoView.isPlaying()) {
			 videoView.pause();
			 wasPlaying = true;
		 } else {
			 wasPlaying = false;
		 }
		 // The position is saved even when the video is not playing, so onResume can seek back to
		 // it.
		 savedPosition = videoView.getCurrentPosition();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Playback restarts only if it was playing at the pause. On the first resume, wasPlaying
		// is false and savedPosition is 0, so it only seeks to 0 and the delayed playVideo starts
		// the video.
		if (!videoView.isPlaying()) {
			videoView.seekTo(savedPosition);
			if (wasPlaying) {
				wasPlaying = false;
				videoView.start();
			}
		}
	}
}
