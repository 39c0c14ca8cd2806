/*
 * A single receiver thread connects to port 8091 on the drone's host, reads lines until the stream
 * ends or fails, then waits a second and connects again, for as long as it is still the current
 * receiver. Each line is parsed on that thread into volatile fields, then its event number is
 * posted to the main thread and handed to every registered callback, which reads the values
 * through the getters. destroy clears the receiver and closes the socket, which ends the loop and
 * unblocks a pending read; a later start makes a fresh thread.
 */
package com.dalrorio.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalrorio.camera.CameraClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The drone's telemetry: a TCP connection to its telemetry port, one event a line, "<event>[ <value>]".
 * Each event sets its values here, then the callbacks hear of it on the main thread. Events: 0 error
 * status, 11 update result, 19 pictures taken and total, 24 versions "a,b,c", 25 calibration done,
 * 26 SN, 27 encrypt result, 28 statistics "key=value ...", 30 debug start result, 100 and 101.
 * While started, a lost or refused connection is tried again each second.
 */
public class Telemetry {
    private static final String TAG = "Telemetry";
    public static final int TELEMETRY_PORT = 8091;

    public interface TelemetryCallback {
        void onTelemetryEvent(int type);
    }

    private final CopyOnWriteArrayList<TelemetryCallback> callbacks = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The loop, receive and the posted callbacks all compare against this, so clearing it in
     * destroy retires an old thread even mid-connect.
     */
    private volatile Thread receiver;
    private volatile Socket socket;

    private volatile int mDroneErrStatus;
    private volatile int mPicTaken, mPicTotal;
    /**
     * -1 means no result since creation or the last reset; events 27 and 30 use the same mark.
     */
    private volatile int mUpdateResult = -1;
    private volatile String mVersion, mSN;
    private volatile int mStartDebugResult = -1, mEncryptResult = -1;
    private volatile Bundle mStatisticsBundle;
    private volatile int mExternalRssi;

    public static Telemetry createInstance() {
        return new Telemetry();
    }

    public void start() {
        // A second start while running does nothing.
        if (receiver != null) {
            return;
        }
        // Read once per start, so a change to drone.address takes effect only after destroy and
        // start.
        final String host = CameraClient.droneHost("192.168.1.254");
        receiver = new Thread("Telemetry") {
            @Override
            public void run() {
                while (receiver == this) {
                    receive(this, host);
                    try {
                        // The pause follows each attempt, refused or not, so retries come about
                        // once a second; an interrupt from destroy ends the thread here.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        receiver.start();
    }

    private void receive(Thread self, String host) {
        try (Socket s = new Socket()) {
            // Storing the socket before the check closes a race with destroy: either destroy sees
            // this socket and closes it, or this thread sees the cleared receiver and returns.
            socket = s;
            if (receiver != self) {
                return;
            }
            s.connect(new InetSocketAddress(host, TELEMETRY_PORT), 3000);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                onLine(self, line);
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "telemetry: " + e.getMessage());
        }
    }

    private void onLine(final Thread self, String line) {
        String[] parts = line.split(" ", 2);
        // "19 3 10" gives type 19 and value "3 10", so mPicTaken 3 and mPicTotal 10.
        final int type = Integer.parseInt(parts[0]);
        String value = parts.length > 1 ? parts[1] : "";
        // Events with no case here, such as 25, 100 and 101, store nothing but still reach the
        // callbacks.
        switch (type) {
            case 0:
                mDroneErrStatus = Integer.parseInt(value);
                break;
            case 11:
                mUpdateResult = Integer.parseInt(value);
                break;
            case 19:
                String[] progress = value.split(" ");
                mPicTaken = Integer.parseInt(progress[0]);
                mPicTotal = Integer.parseInt(progress[1]);
                break;
            case 24:
                mVersion = value;
                break;
            case 26:
                mSN = value;
                break;
            case 27:
                mEncryptResult = Integer.parseInt(value);
                break;
            case 28:
                Bundle statistics = new Bundle();
                // "bat=80 temp=40" stores bat as "80" and temp as "40"; a pair without "=" stores
                // an empty string.
                for (String pair : value.split(" ")) {
                    String[] kv = pair.split("=", 2);
                    statistics.putString(kv[0], kv.length > 1 ? kv[1] : "");
                }
                // A new Bundle replaces the old one whole, so readers never see it half filled.
                mStatisticsBundle = statistics;
                break;
            case 30:
                mStartDebugResult = Integer.parseInt(value);
                break;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // events read before destroy are dropped
                if (receiver == self) {
                    for (TelemetryCallback callback : callbacks) {
                        callback.onTelemetryEvent(type);
                    }
                }
            }
        });
    }

    public void destroy() {
        Thread t = receiver;
        receiver = null;
        if (t != null) {
            // The interrupt ends the sleep; a blocked connect or read ends only when the socket
            // below is closed.
            t.interrupt();
        }
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Log.w(TAG, "telemetry close: " + e.getMessage());
            }
        }
    }

    public void addTelemetryCallback(TelemetryCallback callback) {
        // A callback added twice is called once, and the list may change while the main thread
        // iterates it.
        callbacks.addIfAbsent(callback);
    }

    public void removeTelemetryCallback(TelemetryCallback callback) {
        callbacks.remove(callback);
    }

    public int getDroneErrStatus() {
        return mDroneErrStatus;
    }

    public int getPicTaken() {
        return mPicTaken;
    }

    public int getPicTotal() {
        return mPicTotal;
    }

    public int getUpdateResult() {
        return mUpdateResult;
    }

    /**
     * Lets a caller watch for the next event 11 by waiting for a value other than -1.
     */
    public void resetUpdateResult() {
        mUpdateResult = -1;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getSN() {
        return mSN;
    }

    public int getStartDebugResult() {
        return mStartDebugResult;
    }

    public int getEncryptResult() {
        return mEncryptResult;
    }

    public Bundle getStatisticsBundle() {
        return mStatisticsBundle;
    }

    /**
     * The RSSI that the camera's own link reports, kept beside the drone's telemetry.
     */
    public void notifyRSSIExternal(int rssi) {
        mExternalRssi = rssi;
    }
}
