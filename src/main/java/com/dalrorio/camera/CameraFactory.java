package com.dalrorio.camera;

import android.content.Context;

public class CameraFactory {
    /**
     * One shared instance, so every request for type 102 gets this same object.
     */
    private static NullCameraController nullCamera = new NullCameraController();

    /**
     * Only the codes 100, 102 and 103 are accepted. Any other code throws
     * IllegalArgumentException, so callers must pass one of these. Codes 100 and 103 return
     * whatever getInstance gives back.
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
                throw new IllegalArgumentException("no matched camera");
        }
    }

    /**
     * Results come back through a listener or callback, not return values. Only isSupported
     * answers directly.
     */
    public interface CameraController {
        void attach(Context context);

        void reset();

        void requestPermissions(CameraClient.FileListCallback callback);

        void setQuality(CameraRequest.CommandListener listener,
                        int quality);

        void setOutputPath(CameraRequest.CommandListener listener,
                           String path);

        void setParameter(String param, CameraRequest.CommandListener listener);

        boolean isSupported(String param);

        void startCapture(CameraRequest.CommandListener listener);

        void stopCapture(CameraRequest.CommandListener listener);

        void setZoom(CameraRequest.CommandListener listener,
                     int value);

        void pausePreview(CameraRequest.CommandListener listener);

        void setBrightness(CameraRequest.CommandListener listener,
                           int value);

        void takePhoto(CameraRequest.CommandListener listener);

        void setFlash(CameraRequest.CommandListener listener);

        void stopRecord(CameraRequest.CommandListener listener);

        void setFocus(CameraRequest.CommandListener listener);

        void switchCamera(CameraRequest.CommandListener listener);

        void setWhiteBalance(CameraRequest.CommandListener listener);

        void setExposure(CameraRequest.CommandListener listener);

        void setResolution(CameraRequest.CommandListener listener);

        void lockFocus(CameraRequest.CommandListener listener);

        void setContrast(CameraRequest.CommandListener listener);

        void setSaturation(CameraRequest.CommandListener listener);

        void setSharpness(CameraRequest.CommandListener listener);

        void setDenoise(CameraRequest.CommandListener listener);

        void setStabilization(CameraRequest.CommandListener listener);

        void setFrameRate(CameraRequest.CommandListener listener);
    }
}
