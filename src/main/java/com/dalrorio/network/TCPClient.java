/*
 * Keeps one TCP connection to port 8888 on the drone's host for the camera's line-based JSON
 * messages. receive reads on the caller's thread and reconnects when the socket is null, while
 * send queues writes on one background thread, so they go out in call order without blocking the
 * caller. A read failure or end of stream clears the socket, turning later sends into logged drops
 * until receive connects again.
 */
package com.dalrorio.network;

import android.content.Context;
import android.util.Log;

import com.dalrorio.camera.CameraClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The MR100 camera's command channel: one JSON object a line over TCP to the drone's host.
 */
public class TCPClient {
    public static final int PORT = 8888;

    private static TCPClient instance;

    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * Read and cleared from the receive thread, the send thread and disconnect; reader is set
     * before it and used only after it is seen non-null.
     */
    private volatile Socket socket;
    private BufferedReader reader;

    public static synchronized TCPClient getInstance() {
        if (instance == null) {
            instance = new TCPClient();
        }
        return instance;
    }

    public void connect(Context context) {
        try {
            Socket s = new Socket();
            // Only the host part of drone.address is used; a failed connect after up to 3 s leaves
            // socket null.
            s.connect(new InetSocketAddress(CameraClient.droneHost("192.168.1.254"), PORT), 3000);
            // The one-second timeout is what lets receive return null instead of blocking.
            s.setSoTimeout(1000);
            reader = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            // Set after the reader, so a receive that sees the new socket also sees its reader.
            socket = s;
        } catch (IOException e) {
            Log.e("TCPClient", "connect failed: " + e.getMessage());
        }
    }

    /**
     * One message, or null when none came within a second or the link is down (then it connects
     * again), so that the caller's loop can look at its own state.
     */
    public String receive() {
        if (socket == null) {
            try {
                // The half-second pause keeps a down link from being retried in a tight loop.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return null;
            }
            connect(null);
            return null;
        }
        try {
            String line = reader.readLine();
            // End of stream means the drone closed the connection; dropping the socket makes the
            // next call reconnect.
            if (line == null) {
                disconnect();
            }
            return line;
        } catch (SocketTimeoutException e) {
            // A timeout leaves the connection open; only other I/O errors drop it.
            return null;
        } catch (IOException e) {
            disconnect();
            return null;
        }
    }

    public void send(final String message) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                // Read once, so a racing disconnect either finds null and drops the message or
                // closes the socket under the write, which is logged.
                Socket s = socket;
                if (s == null) {
                    Log.w("TCPClient", "not connected, dropped: " + message);
                    return;
                }
                try {
                    OutputStream out = s.getOutputStream();
                    out.write((message + "\n").getBytes("UTF-8"));
                    out.flush();
                } catch (IOException e) {
                    Log.e("TCPClient", "send failed: " + e.getMessage());
                }
            }
        });
    }

    public void disconnect() {
        Socket s = socket;
        // Cleared before closing so other threads stop using it; a second call sees null and does
        // nothing.
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Log.w("TCPClient", "close: " + e.getMessage());
            }
        }
    }
}
