package com.dalrorio.camera;

import android.util.Log;
import com.dalrorio.json.RecordStatus;

/**
 * A request that is answered once a RecordStatus is at hand. Subclasses post their result through
 * the MR100Command given to execute, addressed to the stored listener.
 */
public abstract class CameraCommand {
    CameraRequest.CommandListener listener;

    CameraCommand(CameraRequest.CommandListener listener) {
        this.listener = listener;
    }

    public abstract void execute(MR100Command command, RecordStatus status);

    public static class PlugInStatusCommand extends CameraCommand {
        PlugInStatusCommand(CameraRequest.CommandListener listener) {
            super(listener);
        }

        @Override
        public void execute(MR100Command command, RecordStatus status) {
            // Only an SD plug-in status answers 100, with its total and free space. A null status or
            // any other card state answers 101 with no payload.
            if (status != null &&
                    status.getSdStatus() == RecordStatus.SdStatus.STS_SD_PLUG_IN.ordinal()) {
                CameraClient.PlugInInfo info = new CameraClient.PlugInInfo(status.getTotalSpace(), status.getFreeSpace());
                command.postResult(listener, 9, 100, info);
            } else {
                command.postResult(listener, 9, 101, null);
            }
        }
    }

    public static class ModeCommand extends CameraCommand {
        private int mode;

        ModeCommand(CameraRequest.CommandListener listener, int mode) {
            super(listener);
            this.mode = mode;
        }

        @Override
        public void execute(MR100Command command, RecordStatus status) {
            // The requested mode is kept on the shared command object and outlasts this call.
            if (command.cameraMode != mode) {
                command.cameraMode = mode;
            }

            // an active recording forces mode 1
            if (status != null && command.cameraMode != 1 && status.isRecording()) {
                command.cameraMode = 1;
            }
            command.postResult(listener, 6, 100, command.cameraMode);
        }
    }

    public static class RecordTimeCommand extends CameraCommand {
        RecordTimeCommand(CameraRequest.CommandListener listener) {
            super(listener);
        }

        @Override
        public void execute(MR100Command command, RecordStatus status) {
            if (status != null) {
                // Not recording still answers 100 with a time of 0. Only a null status answers
                // 101.
                int time = 0;
                if (status.isRecording()) {
                    // Whole seconds since the start time. Division truncates, so 10,999 ms gives
                    // 10.
                    time = (int) ((System.currentTimeMillis() - status.getStartTime()) / 1000L);
                    Log.d("WJJ100", "Set record time: " + time);
                }
                command.postResult(listener, 5,
                        100, time);
            } else {
                command.postResult(listener, 5,
                        101, null);
            }
        }
    }
}
