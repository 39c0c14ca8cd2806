package com.dalrorio.camera;

import android.content.Context;
import android.os.Messenger;

/**
 * A camera link as UsbCameraProvider drives it: one method a command, each answering through the
 * Messenger with what 1, arg1 the command number and arg2 100 (ok) or 101 (failed). create gives
 * a new client each time, because a stopped worker cannot start again.
 */
public abstract class CameraClient {
    public static final int MODE_ALL = 0;
    public static final int MODE_PHOTO = 1;
    public static final int MODE_VIDEO = 2;

    public static final String IMAGE_PATH_PREFIX = "A:\\DCIM\\PHOTO\\";
    public static final String VIDEO_PATH_PREFIX = "A:\\DCIM\\MOVIE\\";
    public static final String IMAGE_EXT = ".JPG";
    public static final String VIDEO_EXT = ".MOV";
    public static final String VIDEO_EXT_ALT = ".MP4";

    /**
     * The drone's media and stream addresses, set again from the drone.address setting whenever a
     * client is created.
     */
    public static String IMAGE_URL_PREFIX;
    public static String VIDEO_URL_PREFIX;
    public static String DATA_SOURCE_DEFAULT;
    public static String DATA_SOURCE_ALTERNATE;

    static {
        setSources(droneAddress("192.168.1.254"));
    }

    protected String baseUrl;
    protected String rtspUrl;
    protected String ipAddress;
    protected String photoUrl;
    protected String movieUrl;
    protected String photoPath;
    protected String moviePath;
    protected String movieExt;
    protected String photoExt;
    protected int connectTimeout = 5000;
    protected int readTimeout = 5000;

    /**
     * The system property drone.address ("host" or "host:port", the HTTP port), else the address
     * the code names.
     */
    public static String droneAddress(String address) {
        return System.getProperty("drone.address", address);
    }

    /**
     * The host part of the drone.address setting, for the channels that keep their own ports.
     */
    public static String droneHost(String host) {
        return droneAddress(host).split(":")[0];
    }

    private static void setSources(String address) {
        String host = address.split(":")[0];
        IMAGE_URL_PREFIX = "http://" + address + "/DCIM/PHOTO/";
        VIDEO_URL_PREFIX = "http://" + address + "/DCIM/MOVIE/";
        DATA_SOURCE_DEFAULT = "rtsp://" + host + "/xxxx.mov";
        DATA_SOURCE_ALTERNATE = "http://" + host + ":8192";
    }

    /**
     * 100 gives the HTTP camera, 101 the Nuvoton camera.
     */
    public static CameraClient create(Context context, int type) {
        CameraClient client = type == 101 ? new NuvotonCommand() : new HttpCameraClient();
        client.setUrls();
        if (type != 101) {
            setSources(droneAddress("192.168.1.254"));
        }
        return client;
    }

    public static CameraClient getInstance(Context context, int type) {
        return create(context, type);
    }

    public void release() {
        stopWorker();
    }

    public abstract void setUrls();

    public abstract void stopWorker();

    public abstract boolean deleteFile(String path);

    public abstract void requestFileList(FileListCallback callback);

    public abstract void sendCommand(String cmd, Messenger replyTo, int mainCmd, int requestType);

    public abstract void takePhoto(Messenger replyTo, int multipleShot);

    public abstract void startRecord(Messenger replyTo);

    public abstract void stopRecord(Messenger replyTo);

    public abstract void requestRecordTime(Messenger replyTo);

    public abstract void setCameraMode(Messenger replyTo, int mode);

    public abstract void requestVersions(Messenger replyTo);

    public abstract void requestFreeSpace(Messenger replyTo);

    public abstract void requestBatteryLevel(Messenger replyTo);

    public abstract void deleteFile(Messenger replyTo, String path);

    public abstract void formatSdCard(Messenger replyTo);

    public abstract void requestFlightStatus(Messenger replyTo);

    public abstract void recoverFile(Messenger replyTo, String path);

    public abstract void sendControlCommand(Messenger replyTo);

    public abstract void requestSerialNumber(Messenger replyTo);

    public abstract void setStepCalibration(Messenger replyTo, int value);

    public abstract void requestBatteryState(Messenger replyTo);

    public abstract void requestTrim(Messenger replyTo);

    public abstract void setStringParam(Messenger replyTo, String value);

    public abstract void setDate(Messenger replyTo);

    public abstract void setTime(Messenger replyTo);

    public abstract void requestStringOption(Messenger replyTo, String value);

    public abstract void resetPosition(Messenger replyTo);

    public abstract void requestPosition(Messenger replyTo);

    public abstract void sendCalibration(String value, Messenger replyTo);

    public abstract void startCameraUpdate(Messenger replyTo);

    public abstract void startFcOpUpdate(Messenger replyTo);

    public abstract void powerOff(Messenger replyTo);

    public abstract void sendAction(Messenger replyTo);

    public abstract void requestRecordingState(Messenger replyTo);

    public abstract void requestHealth(Messenger replyTo);

    public interface FileListCallback {
        /**
         * The drone's file names, or null when the list could not be fetched.
         */
        void onFileList(String[] files);
    }

    /**
     * The HTTP outcome of a request: "HTTPCODE OK", or the error text.
     */
    public static class HttpResponse {
        public String result;
    }

    /**
     * Reply 9: free space in MiB.
     */
    public static class PlugInInfo {
        public final long remain;
        public final long freeSpace;

        public PlugInInfo(long remain, long freeSpace) {
            this.remain = remain;
            this.freeSpace = freeSpace;
        }
    }

    /**
     * Reply 14, from the comma-separated value "statusFlags,state,mode,landing,..." (6 or 7
     * numbers; the rest are only shown). statusFlags: bit 3 calibrating, bits 4-7 progress,
     * bits 21-24 warnings; state 0 = on the ground; mode = battery level; landing 1 = landing.
     */
    public static class FlightStatus {
        public final int statusFlags;
        public final int state;
        public final int mode;
        public final boolean landing;
        private final String text;

        public FlightStatus(long statusFlags, long state, long mode, int landing, int... more) {
            this.statusFlags = (int) statusFlags;
            this.state = (int) state;
            this.mode = (int) mode;
            this.landing = landing == 1;
            StringBuilder sb = new StringBuilder("flags=0x" + Integer.toHexString(this.statusFlags)
                    + " state=" + state + " mode=" + mode + " landing=" + landing);
            for (int value : more) {
                sb.append(',').append(value);
            }
            text = sb.toString();
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public static class TrimOffset {
        public final int roll;
        public final int pitch;

        public TrimOffset(int roll, int pitch) {
            this.roll = roll;
            this.pitch = pitch;
        }
    }

    /**
     * A trim or calibration reply that also tells whether the drone accepted the command.
     */
    public static class CommandResult extends TrimOffset {
        public boolean success;

        public CommandResult(int roll, int pitch) {
            super(roll, pitch);
        }
    }

    public static class AbsoluteTrimOffset extends CommandResult {
        public AbsoluteTrimOffset(int roll, int pitch) {
            super(roll, pitch);
        }
    }
}
