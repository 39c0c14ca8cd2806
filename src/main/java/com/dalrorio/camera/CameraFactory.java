/*
 * Picks the controller that serves a numeric camera type and declares the operations every
 * controller offers. A caller passes a type to getCamera and then drives the returned controller
 * only through CameraController. Types 100 and 103 return the shared instances from
 * UsbCameraProvider.getInstance and MR100Command.getInstance, and type 102 returns one static
 * NullCameraController.
 */
package com.dalrorio.camera;

import android.content.Context;

public class CameraFactory {
    /**
     * Created once when the class loads, so every getCamera(102) call returns this same object.
     */
    private static NullCameraController nullCamera = new NullCameraController();

    /**
     * Each case returns a controller; no path returns null. For example, two calls to
     * getCamera(102) give back the identical object, while getCamera(101) reaches the default
     * branch.
     */
    public static CameraController getCamera(int type) {
        switch (type) {
            case 100:
                return UsbCameraProvider.getInstance();
            case 103:
                return MR100Command.getInstance();
            case 102:
                return nullCamera;
            default:
                // Any unlisted type, including 101, zero or a negative value, throws here instead
                // of yielding a controller.
                throw new IllegalArgumentException("no matched camera");
        }
    }

    /**
     * Results come back through a listener or callback, not return values. Only deleteFile
     * answers directly.
     */
    public interface CameraController {
        void attach(Context context);

        void reset();

        void requestFileList(CameraClient.FileListCallback callback);

        void takePhoto(CameraRequest.CommandListener listener,
                        int multipleShot);

        void recoverFile(CameraRequest.CommandListener listener,
                           String path);

        void sendCalibration(String param, CameraRequest.CommandListener listener);

        /**
         * Answers synchronously as a boolean, so callers get success or failure at once rather
         * than through a listener.
         */
        boolean deleteFile(String path);

        void startRecord(CameraRequest.CommandListener listener);

        void stopRecord(CameraRequest.CommandListener listener);

        void setCameraMode(CameraRequest.CommandListener listener,
                     int value);

        void setDate(CameraRequest.CommandListener listener);

        void setStepCalibration(CameraRequest.CommandListener listener,
                           int value);

        void setTime(CameraRequest.CommandListener listener);

        void requestRecordTime(CameraRequest.CommandListener listener);

        void requestRecordingState(CameraRequest.CommandListener listener);

        void requestFreeSpace(CameraRequest.CommandListener listener);

        void requestBatteryLevel(CameraRequest.CommandListener listener);

        void startCameraUpdate(CameraRequest.CommandListener listener);

        void startFcOpUpdate(CameraRequest.CommandListener listener);

        void requestVersions(CameraRequest.CommandListener listener);

        void requestFlightStatus(CameraRequest.CommandListener listener);

        void requestSerialNumber(CameraRequest.CommandListener listener);

        void requestTrim(CameraRequest.CommandListener listener);

        void toggleRecord(CameraRequest.CommandListener listener);

        void powerOff(CameraRequest.CommandListener listener);

        void requestFcType(CameraRequest.CommandListener listener);

        void requestBootloaderVersion(CameraRequest.CommandListener listener);
    }
}
