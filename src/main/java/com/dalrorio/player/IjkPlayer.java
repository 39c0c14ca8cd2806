/*
 * Plays a video stream on a SurfaceView through IjkMediaPlayer and passes player and surface
 * events on to the RtvPlayer listener. setDataSource records the location and calls play. play
 * needs a surface, reopens the source only when it has changed, and starts asynchronous
 * preparation. Most methods create the media player on demand, surfaceDestroyed releases it, and
 * it is rebuilt with the same options on next use. surfaceHolder and dataSource therefore outlive
 * any single player instance.
 */
package com.dalrorio.player;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

class IjkPlayer extends RtvPlayer implements SurfaceHolder.Callback, IMediaPlayer.OnPreparedListener,
		IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnFrameListener {
	private IjkMediaPlayer mediaPlayer;
	private String dataSource;
	/**
	 * True while dataSource has not yet been loaded into the current player. openSource clears it.
	 */
	private boolean sourceChanged = false;
	private SurfaceHolder surfaceHolder;
	/**
	 * Both flags are applied in createPlayer, so every rebuilt player gets the same settings.
	 */
	private boolean nv21Enabled = false;
	private boolean drawByUser = false;
	
	private void ensurePlayer() {
		if(mediaPlayer == null) {
			createPlayer();
		}
	}
	
	/**
	 * Always discards the current player and loads the source into a new one. If loading fails,
	 * that new player stays without a source and false is returned.
	 */
	private boolean openSource() {
		release();
		createPlayer();
		try {
			mediaPlayer.setDataSource(dataSource);
			sourceChanged = false;
			return true;
		} catch (IOException | IllegalArgumentException | IllegalStateException e) {
			Log.e("IJK", "fail to open video location:" + e.getMessage());
			return false;
		}
	}

	@Override
	public void release() {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void init(Context context, int type, boolean changed) {
		createPlayer();
	}

	@Override
	public void setSurfaceView(SurfaceView view) {
		ensurePlayer();
		if(view == null) {
			Log.e("IJK", "no surface view was assgined");
			return;
		}
		SurfaceHolder holder = view.getHolder();
		// Registering as callback keeps surfaceHolder in step with the surface lifecycle.
		holder.addCallback(this);
		mediaPlayer.setDisplay(holder);
		surfaceHolder = holder;
	}

	@Override
	public boolean setDataSource(String location) {
		ensurePlayer();
		if(location == null) {
			Log.e("IJK", "Video Location can not be null");
			return false;
		}
		
		// The same location skips reopening once it has been opened, so play reuses the current
		// player.
		if(!location.equals(dataSource)) {
			dataSource = location;
			sourceChanged = true;
		}
		
		return play();
	}
	
	@Override
	public void stop() {
		ensurePlayer();
		// The listener hears onStopped only when the player was actually playing.
		if(mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			listener.onStopped();
		} else {
			Log.i("IJK", "player has been alrady stopped");
		}
	}
	
	@Override
	public boolean isPlaying() {
		ensurePlayer();
		return mediaPlayer.isPlaying();
	}

	public void createPlayer() {
		mediaPlayer = new IjkMediaPlayer();
		// FourCC "RV32"
		mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", 842225234L);
		mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 10);
		// start-on-prepared starts playback once preparation completes, which is why play never
		// calls start itself.
		mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 1);
		mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnFrameListener(this);
		mediaPlayer.enable_nv21_notify(nv21Enabled);
		mediaPlayer.draw_by_user(drawByUser);
	}
	
	/**
	 * Returns false if already playing, no surface is set yet, or the source fails to open.
	 */
	public boolean play() {
		ensurePlayer();
		if(mediaPlayer.isPlaying()) {
			Log.e("IJK", "I'm playing already");
			return false;
		} else {
			if(surfaceHolder == null) {
				Log.e("IJK", "set SurfaceView before call play");
				return false;
			}
			if(sourceChanged) {
				if(!openSource()) {
					return false;
				}
			}
			// The display is set again because openSource may have replaced the player that held
			// it.
			mediaPlayer.setDisplay(surfaceHolder);
			try {
				mediaPlayer.prepareAsync();
			} catch (IllegalStateException e) {
				Log.d("IJK", "player in illegal state, reset and retry");
				if(openSource()) {
					mediaPlayer.setDisplay(surfaceHolder);
					mediaPlayer.prepareAsync();
				} else {
					return false;
				}
			}
			return true;
		}
	}

	@Override
	public void onCompletion(IMediaPlayer player) {
		listener.onCompleted();
	}

	@Override
	public boolean onError(IMediaPlayer player, int what, int extra) {
		listener.onError();
		return false;
	}

	@Override
	public void onFrame(IMediaPlayer player, int width, int height, byte data[]) {
		// Frames can arrive before any listener is set, so a missing listener is skipped.
		if(listener != null) {
			listener.onFrame(width, height, data);
		}
	}

	@Override
	public void onPrepared(IMediaPlayer player) {
		listener.onPrepared();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		surfaceHolder = holder;
		ensurePlayer();
		mediaPlayer.setDisplay(holder);
		if(listener != null) {
			listener.onSurfaceChanged(holder, format, width, height);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		ensurePlayer();
		mediaPlayer.setDisplay(holder);
		if(listener != null) {
			listener.onSurfaceCreated(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the holder makes play refuse until a new surface is created. Releasing frees
		// the player, and the next call that needs one rebuilds it.
		surfaceHolder = null;
		release();
		if(listener != null) {
			listener.onSurfaceDestroyed(holder);
		}
	}
	
	
}
