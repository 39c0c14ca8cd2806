package com.dalrorio.rc;

import android.util.Log;

import com.dalrorio.camera.CameraClient;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Sends the control stream to the drone's control port over UDP, one datagram a frame; the frame
 * is encoded by libremotecontrol. A message goes to the same port as a datagram of plain text.
 */
public class SendControlData {
    private static final String TAG = "SendControlData";
    public static final int CONTROL_PORT = 8090;

    private final InetSocketAddress drone;
    private DatagramSocket socket;

    SendControlData() {
        drone = new InetSocketAddress(CameraClient.droneHost("192.168.1.254"), CONTROL_PORT);
        try {
            socket = new DatagramSocket();
        } catch (IOException e) {
            Log.e(TAG, "no control socket: " + e.getMessage());
        }
    }

    private static native byte[] encode(float roll, float pitch, float yaw, float throttle, int mode,
            int flightState, int trimRoll, int trimPitch, boolean followMode, boolean option1, boolean option2);

    public void send(ControllerData data, int mode, int flightState, int trimRoll, int trimPitch,
            boolean followMode, boolean option1, boolean option2) {
        transmit(encode(data.roll, data.pitch, data.yaw, data.throttle, mode, flightState, trimRoll,
                trimPitch, followMode, option1, option2));
    }

    /**
     * Called from the UI thread, so the datagram goes out on its own thread.
     */
    public void sendMessage(String message) {
        final byte[] text = message.getBytes(StandardCharsets.UTF_8);
        new Thread(new Runnable() {
            @Override
            public void run() {
                transmit(text);
            }
        }).start();
    }

    private void transmit(byte[] bytes) {
        try {
            socket.send(new DatagramPacket(bytes, bytes.length, drone));
        } catch (IOException e) {
            Log.w(TAG, "control not sent: " + e.getMessage());
        }
    }

    public void release() {
        if (socket != null) {
            socket.close();
        }
    }
}
