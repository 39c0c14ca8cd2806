/*
 * Stands in for a camera when none is usable. attach and reset do nothing, deleteFile returns
 * false, and the file-list callback gets an empty array. Each listener request is answered
 * synchronously on the calling thread with the code that matches the request, so a caller sees its
 * result before the call returns. The class holds no fields, so instances share no state.
 */
package com.dalrorio.camera;

import android.content.Context;

/**
 * Placeholder controller: every request is answered at once with status 101.
 */
public class NullCameraController implements CameraFactory.CameraController {
    /**
     * Nothing is set up, and the context is not kept.
     */
    @Override
    public void attach(Context context) {

    }

    @Override
    public void reset() {

    }

    @Override
    public void startRecord(CameraRequest.CommandListener listener) {
        // The listener is called directly with no null check, so callers must pass a non-null
        // listener to every request method.
        listener.onResult(3, 101, null);
    }

    @Override
    public void takePhoto(CameraRequest.CommandListener listener, int multipleShot) {
        listener.onResult(1, 101, null);
    }

    @Override
    public void recoverFile(CameraRequest.CommandListener listener, String path) {
        listener.onResult(15, 101, null);
    }

    @Override
    public void requestFileList(CameraClient.FileListCallback callback) {
        // The array is empty but not null, so a caller can loop over it without a null test.
        callback.onFileList(new String[0]);
    }

    @Override
    public void sendCalibration(String param, CameraRequest.CommandListener listener) {
        listener.onResult(28, 101, null);
    }

    @Override
    public boolean deleteFile(String path) {
        // The path is never examined, and nothing is deleted.
        return false;
    }

    @Override
    public void stopRecord(CameraRequest.CommandListener listener) {
        listener.onResult(4, 101, null);
    }

    @Override
    public void setCameraMode(CameraRequest.CommandListener listener, int value) {
        // Code 6 is the code ModeCommand posts, but the requested value is ignored and no mode
        // comes back as payload.
        listener.onResult(6, 101, null);
    }

    @Override
    public void setDate(CameraRequest.CommandListener listener) {
        listener.onResult(22, 101, null);
    }

    @Override
    public void setStepCalibration(CameraRequest.CommandListener listener, int value) {
        listener.onResult(18, 101, null);
    }

    @Override
    public void setTime(CameraRequest.CommandListener listener) {
        listener.onResult(23, 101, null);
    }

    @Override
    public void requestRecordTime(CameraRequest.CommandListener listener) {
        // This payload is Boolean false, not null. RecordTimeCommand posts null with code 5 and
        // status 101, so a listener for code 5 can receive either false or null.
        listener.onResult(5, 101, false);
    }

    @Override
    public boolean equals(Object obj) {
        // Compares by type alone: any two NullCameraController objects are equal, which fits a
        // class with no fields.
        return obj instanceof NullCameraController;
    }

    @Override
    public void requestRecordingState(CameraRequest.CommandListener listener) {
        listener.onResult(33, 101, null);
    }

    @Override
    public void requestFreeSpace(CameraRequest.CommandListener listener) {
        // Code 9 and status 101 match PlugInStatusCommand's answer when no SD card is plugged in,
        // with no space figures.
        listener.onResult(9, 101, null);
    }

    @Override
    public void requestBatteryLevel(CameraRequest.CommandListener listener) {
        listener.onResult(10, 101, null);
    }

    @Override
    public void startCameraUpdate(CameraRequest.CommandListener listener) {
        listener.onResult(29, 101, null);
    }

    @Override
    public void startFcOpUpdate(CameraRequest.CommandListener listener) {
        listener.onResult(30, 101, null);
    }

    @Override
    public void requestVersions(CameraRequest.CommandListener listener) {
        listener.onResult(8, 101, null);
    }

    @Override
    public void requestFlightStatus(CameraRequest.CommandListener listener) {
        listener.onResult(14, 101, null);
    }

    @Override
    public void requestSerialNumber(CameraRequest.CommandListener listener) {
        listener.onResult(17, 101, null);
    }

    @Override
    public void requestTrim(CameraRequest.CommandListener listener) {
        listener.onResult(20, 101, null);
    }

    @Override
    public void toggleRecord(CameraRequest.CommandListener listener) {
        listener.onResult(27, 101, null);
    }

    @Override
    public void powerOff(CameraRequest.CommandListener listener) {
        listener.onResult(31, 101, null);
    }

    @Override
    public void requestFcType(CameraRequest.CommandListener listener) {
        listener.onResult(36, 101, null);
    }

    @Override
    public void requestBootloaderVersion(CameraRequest.CommandListener listener) {
        listener.onResult(37, 101, null);
    }
}
