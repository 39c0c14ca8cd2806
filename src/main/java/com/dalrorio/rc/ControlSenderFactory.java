package com.dalrorio.rc;

/**
 * Makes the sender of the control stream. Type 1 is the drone's Wi-Fi control port.
 */
public class ControlSenderFactory {

    public static SendControlData create(int type) {
        return type == 1 ? new SendControlData() : null;
    }
}
