/*
 * Plays the video named by the launching intent's data URI in a VideoView, with a MediaController
 * that each touch shows or hides. onPause records whether playback was running and at what
 * position. onResume seeks back there and restarts only if the video had been playing.
 */
package com.quasavo.widget;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.quasavo.pocketdrone.R;

public class LocalVideoPlayerActivity extends Activity implements View.OnTouchListener{

	private VideoView videoView;
	private MediaController mediaController;
	private Handler handler = new Handler();
	private boolean wasPlaying = false;
	private int savedPosition = 0;

	private void toggleController(){
		if(mediaController.isShowing()){
			mediaController.hide();
		}else{
			mediaController.show();
		}
	}

	public void startPlayback() {
		if (videoView.isPlaying()) {
			return;
		}

		Intent intent = getIntent();
		Uri uri = intent.getData();
		// Without a data URI nothing is loaded and the view stays empty.
		if(uri == null){
			return;
		}
		videoView.setVideoPath(uri.toString());
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				mediaController.show();
			}
		});

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				// At the end of the video the controls show for 5000 ms before hiding.
				mediaController.show(5000);
			}
		});

		videoView.requestFocus();
		videoView.start();
		wasPlaying = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_local_video);

		videoView = (VideoView) findViewById(R.id.video_view);
		videoView.setOnTouchListener(this);

		mediaController = new MediaController(this);
		mediaController.setAnchorView(videoView);
		mediaController.setMediaPlayer(videoView);

		startPlayback();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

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

		// The position is saved even when the video was already paused, so a manual pause also
		// resumes at the same spot.
		savedPosition = videoView.getCurrentPosition();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if(videoView.isPlaying()){
			return ;
		}

		// With no earlier pause, savedPosition is still 0, so this seeks to the start.
		videoView.seekTo(savedPosition);

		if(wasPlaying){
			wasPlaying = false;
			videoView.start();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		toggleController();
		// Returning false leaves the event unconsumed for other handling.
		return false;
	}

}
