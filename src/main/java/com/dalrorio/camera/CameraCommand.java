package com.dalrorio.camera;

import android.util.Log;
import com.dalrorio.json.RecordStatus;

/**
 * A request that is answered once a RecordStatus is at hand. Subclasses post their result through
 * the MR100Command given to execute, addressed to the listener stored in camera.
 */
public abstract class CameraCommand {
    CameraRequest.CommandListener camera;

    CameraCommand(CameraRequest.CommandListener camera) {
        this.camera = camera;
    }

    public abstract void execute(MR100Command command, RecordStatus status);

    public static class PlugInStatusCommand extends CameraCommand {
        PlugInStatusCommand(CameraRequest.CommandListener camera) {
            super(camera);
        }

        @Override
        public void execute(MR100Command command, RecordStatus status) {
            // Only an SD plug-in status answers 100, with its path and name. A null status or any
            // other type answers 101 with no payload.
            if (status != null &&
                    status.getType() == RecordStatus.SdStatus.STS_SD_PLUG_IN.ordinal()) {
                CameraClient.PlugInInfo info = new CameraClient.PlugInInfo(status.getPath(), status.getName());
                command.postResult(camera, 9, 100, info);
            } else {
                command.postResult(camera, 9, 101, null);
            }
        }
    }

    public static class ModeCommand extends CameraCommand {
        private int mode;

        ModeCommand(CameraRequest.CommandListener camera, int mode) {
            super(camera);
            this.mode = mode;
        }

        @Override
        public void execute(MR100Command command, RecordStatus status) {
            // The requested mode is kept on the shared command object and outlasts this call.
            if (command.counter != mode) {
                command.counter = mode;
            }

            // an active recording forces mode 1
            if (status != null && command.counter != 1 && status.isRecording()) {
                command.counter = 1;
            }
            command.postResult(camera, 6, 100, command.counter);
        }
    }

    public static class RecordTimeCommand extends CameraCommand {
        RecordTimeCommand(CameraRequest.CommandListener camera) {
            super(camera);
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
                command.postResult(camera, 5,
                        100, time);
            } else {
                command.postResult(camera, 5,
                        101, null);
            }
        }
    }
}
