package com.dalrorio.network;

import android.util.Log;

import com.dalrorio.camera.CameraClient;
import com.dalrorio.rc.SendControlData;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Requests to the drone over its control link, as plain-text datagrams; the drone answers through
 * telemetry (events 24 versions, 25 calibration done, 26 SN).
 */
public class Elink {
    private static Elink instance;

    public static synchronized Elink getInstance() {
        if (instance == null) {
            instance = new Elink();
        }
        return instance;
    }

    public void calibrationRequest(int type, int camera, int sensor) {
        send("calibration=" + type + "," + camera + "," + sensor);
    }

    public void versionRequest() {
        send("version_request");
    }

    public void snRequest() {
        send("sn_request");
    }

    /**
     * Called from the UI thread, so the datagram goes out on its own thread.
     */
    private void send(final String message) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] text = message.getBytes(StandardCharsets.UTF_8);
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.send(new DatagramPacket(text, text.length, new InetSocketAddress(
                            CameraClient.droneHost("192.168.1.254"), SendControlData.CONTROL_PORT)));
                } catch (IOException e) {
                    Log.w("Elink", "not sent: " + message + ": " + e.getMessage());
                }
            }
        }).start();
    }
}
