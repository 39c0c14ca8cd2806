package com.dalrorio.rc;

/**
 * The sticks of one control frame, each about -1..1.
 */
public class ControllerData {
    public float roll, pitch, yaw, throttle;

    public void set(float roll, float pitch, float yaw, float throttle) {
        this.roll = roll;
        this.pitch = pitch;
        this.yaw = yaw;
        this.throttle = throttle;
    }
}
