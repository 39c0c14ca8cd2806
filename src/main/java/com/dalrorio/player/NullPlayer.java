/*
 * Player that does nothing. Every method is empty, setDataSource returns false and isPlaying
 * always reports false.
 */
package com.dalrorio.player;

import android.content.Context;
import android.view.SurfaceView;

public class NullPlayer extends RtvPlayer {
    @Override
    public void release() {

    }

    @Override
    public void init(Context context, int type, boolean changed) {
    }

    @Override
    public void setSurfaceView(SurfaceView view) {
    }

    @Override
    public boolean setDataSource(String location ) {
        return false;
    }

    @Override
    public void stop() {

    }

    @Override
    public boolean isPlaying() {
        return false;
    }
}
