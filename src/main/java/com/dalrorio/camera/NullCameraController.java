package com.dalrorio.camera;

import android.content.Context;

/**
 * Placeholder controller: every request is answered at once with status 101.
 */
public class NullCameraController implements CameraFactory.CameraController {
    /**
     * There is no state to set up or clear, so attach and reset do nothing.
     */
    @Override
    public void attach(Context context) {

    }

    @Override
    public void reset() {

    }

    @Override
    public void startCapture(CameraRequest.CommandListener listener) {
        // Every answer is given on the caller's thread before the method returns. A null listener
        // throws NullPointerException here. Each method passes its own first argument, so a
        // listener shared between requests can tell which one was answered.
        listener.onResult(3, 101, null);
    }

    @Override
    public void setQuality(CameraRequest.CommandListener listener, int quality) {
        listener.onResult(1, 101, null);
    }

    @Override
    public void setOutputPath(CameraRequest.CommandListener listener, String path) {
        listener.onResult(15, 101, null);
    }

    @Override
    public void requestPermissions(CameraClient.FileListCallback callback) {
        // An empty array rather than null, so the callback can iterate without a null check.
        callback.onFileList(new String[0]);
    }

    @Override
    public void setParameter(String param, CameraRequest.CommandListener listener) {
        listener.onResult(28, 101, null);
    }

    @Override
    public boolean isSupported(String key) {
        // Every parameter is reported as unsupported, which agrees with setParameter always
        // answering 101.
        return false;
    }

    @Override
    public void stopCapture(CameraRequest.CommandListener listener) {
        listener.onResult(4, 101, null);
    }

    @Override
    public void setZoom(CameraRequest.CommandListener listener, int value) {
        listener.onResult(6, 101, null);
    }

    @Override
    public void pausePreview(CameraRequest.CommandListener listener) {
        listener.onResult(22, 101, null);
    }

    @Override
    public void setBrightness(CameraRequest.CommandListener listener, int value) {
        listener.onResult(18, 101, null);
    }

    @Override
    public void takePhoto(CameraRequest.CommandListener listener) {
        listener.onResult(23, 101, null);
    }

    @Override
    public void setFlash(CameraRequest.CommandListener listener) {
        // This is the only answer here with a payload: Boolean false instead of null.
        listener.onResult(5, 101, false);
    }

    @Override
    public boolean equals(Object obj) {
        // The class has no fields, so any two instances compare equal.
        return obj instanceof NullCameraController;
    }

    @Override
    public void stopRecord(CameraRequest.CommandListener listener) {
        listener.onResult(33, 101, null);
    }

    @Override
    public void setFocus(CameraRequest.CommandListener listener) {
        listener.onResult(9, 101, null);
    }

    @Override
    public void switchCamera(CameraRequest.CommandListener listener) {
        listener.onResult(10, 101, null);
    }

    @Override
    public void setWhiteBalance(CameraRequest.CommandListener listener) {
        listener.onResult(29, 101, null);
    }

    @Override
    public void setExposure(CameraRequest.CommandListener listener) {
        listener.onResult(30, 101, null);
    }

    @Override
    public void setResolution(CameraRequest.CommandListener listener) {
        listener.onResult(8, 101, null);
    }

    @Override
    public void lockFocus(CameraRequest.CommandListener listener) {
        listener.onResult(14, 101, null);
    }

    @Override
    public void setContrast(CameraRequest.CommandListener listener) {
        listener.onResult(17, 101, null);
    }

    @Override
    public void setSaturation(CameraRequest.CommandListener listener) {
        listener.onResult(20, 101, null);
    }

    @Override
    public void setSharpness(CameraRequest.CommandListener listener) {
        listener.onResult(27, 101, null);
    }

    @Override
    public void setDenoise(CameraRequest.CommandListener listener) {
        listener.onResult(31, 101, null);
    }

    @Override
    public void setStabilization(CameraRequest.CommandListener listener) {
        listener.onResult(36, 101, null);
    }

    @Override
    public void setFrameRate(CameraRequest.CommandListener listener) {
        listener.onResult(37, 101, null);
    }
}
