/*
 * Listener whose callbacks all have empty bodies, so a subclass overrides only the events it cares
 * about and ignores the rest.
 */
package com.dalrorio.player;

import android.view.SurfaceHolder;

public class PlayerListenerAdapter implements RtvPlayer.Listener{
	@Override
	public void onPrepared() {

	}
	@Override
	public void onCompleted() {

	}
	@Override
	public void onError() {

	}
	@Override
	public void onFrame(int width, int height, byte[] data) {

	}
	@Override
	public void onStopped() {

	}
	@Override
	public void onSurfaceCreated(SurfaceHolder holder) {

	}
	@Override
	public void onSurfaceDestroyed(SurfaceHolder holder) {

	}
	@Override
	public void onSurfaceChanged(SurfaceHolder holder, int format, int width,int height) {

	}

}
