/*
 * Common contract for video players. Subclasses implement playback, and the listener given to
 * setListener receives surface, preparation, completion, error, frame and stop events. create
 * chooses the implementation from a numeric type.
 */
package com.dalrorio.player;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public abstract class RtvPlayer {
    public interface Listener {
		void onSurfaceCreated(SurfaceHolder holder);
		void onSurfaceChanged(SurfaceHolder holder, int format, int width,int height);
		void onSurfaceDestroyed(SurfaceHolder holder);
		void onPrepared();
		void onCompleted();
		void onError();
		void onFrame(int width, int height, byte[] data);
		void onStopped();
	}
    
    /**
     * Type 4 gives a NullPlayer and 3 gives an IjkPlayer. Any other value throws
     * IllegalArgumentException.
     */
    public static RtvPlayer create(int type) {
    	switch (type) {
		case 4: 
			return new NullPlayer(); 

		case 3:
			return new IjkPlayer();

		default:
			throw new IllegalArgumentException("Unknown RTVPlayer :" + type);
		}
    }
	
    /**
     * Null until setListener is called.
     */
    protected Listener listener;
	public abstract void release();
	public abstract void init(Context context, int type, boolean changed);
	public abstract void setSurfaceView(SurfaceView view);
	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
	public abstract boolean setDataSource(String location);
	public abstract void stop();
	public abstract boolean isPlaying();
}
