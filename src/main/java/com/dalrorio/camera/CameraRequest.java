package com.dalrorio.camera;

import android.os.Message;

/**
 * One queued camera command: what selects the command, arg1/obj carry its argument and arg2 the
 * number its listener is answered under.
 */
public class CameraRequest {
    public final Message message;
    public final CommandListener listener;

    public CameraRequest(Message message, CommandListener listener) {
        this.message = message;
        this.listener = listener;
    }

    @Override
    public String toString() {
        return "CameraRequest{what=" + message.what + ", arg2=" + message.arg2 + "}";
    }

    public interface CommandListener {
        /**
         * result is 100 (ok) or 101 (failed); extra is the command's answer, if any.
         */
        void onResult(int what, int result, Object extra);
    }
}
