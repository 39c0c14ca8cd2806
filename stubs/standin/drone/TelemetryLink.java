package standin.drone;

import com.dalrorio.network.Telemetry;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the drone's telemetry port (a device): each app that connects gets the error
 * status at once, and every event that send(type) reports, built from the fields below and the
 * drone's versions and serial, one line each as com.dalrorio.network.Telemetry reads them.
 */
public class TelemetryLink {
    public volatile int errStatus, picTaken, picTotal, updateResult = -1, encryptResult, startDebugResult;
    public volatile String statistics = "flights=0";

    private final DroneStandIn drone;

    private final ServerSocket server;
    private final Thread thread;
    private final CopyOnWriteArrayList<Socket> clients = new CopyOnWriteArrayList<>();

    public TelemetryLink(DroneStandIn drone, String host) throws IOException {
        this.drone = drone;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, Telemetry.TELEMETRY_PORT));
        thread = new Thread("standin telemetry") {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        Socket client = server.accept();
                        clients.add(client);
                        write(client, line(0));
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    public void send(int type) {
        String line = line(type);
        for (Socket client : clients) {
            write(client, line);
        }
    }

    private String line(int type) {
        switch (type) {
            case 0: return "0 " + errStatus;
            case 11: return "11 " + updateResult;
            case 19: return "19 " + picTaken + " " + picTotal;
            case 24: return "24 " + drone.fcVersion + "," + drone.camVersion + "," + drone.opVersion;
            case 26: return "26 " + drone.serial;
            case 27: return "27 " + encryptResult;
            case 28: return "28 " + statistics;
            case 30: return "30 " + startDebugResult;
            default: return String.valueOf(type);
        }
    }

    private synchronized void write(Socket client, String line) {
        try {
            OutputStream out = client.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            clients.remove(client);
        }
    }

    public void close() throws IOException {
        server.close();
        try {
            // the port is free once the thread that waits on it has left
            thread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Socket client : clients) {
            client.close();
        }
        clients.clear();
    }
}
