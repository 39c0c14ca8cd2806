package standin.drone;

import com.dalrorio.rc.SendControlData;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * Stands in for the drone's control port (a device): it receives the app's UDP control frames,
 * decodes each and keeps the last one's values, and keeps the last text message and hands it on.
 */
public class ControlLink {
    public volatile float roll, pitch, yaw, throttle;
    public volatile int mode, flightState, trimRoll, trimPitch, frames;
    public volatile boolean followMode, option1, option2;
    public volatile String message;

    private final DatagramSocket socket;
    private final Consumer<String> onMessage;
    private final Thread thread;

    public ControlLink(String host, Consumer<String> onMessage) throws IOException {
        this.onMessage = onMessage;
        socket = new DatagramSocket(new InetSocketAddress(host, SendControlData.CONTROL_PORT));
        thread = new Thread("standin control") {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                while (!socket.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                    } catch (IOException e) {
                        return;
                    }
                    receive(packet.getData(), packet.getLength());
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * A frame is 16 bytes from 0xA5 to 0x5A with an XOR check (see libremotecontrol); anything else
     * is a text message.
     */
    private void receive(byte[] b, int length) {
        if (length != 16 || b[0] != (byte) 0xA5) {
            message = new String(b, 0, length, StandardCharsets.UTF_8);
            onMessage.accept(message);
            return;
        }
        byte check = 0;
        for (int i = 1; i < 14; i++) {
            check ^= b[i];
        }
        if (check != b[14] || b[15] != (byte) 0x5A) {
            return;
        }
        roll = stick(b, 1);
        pitch = stick(b, 3);
        yaw = stick(b, 5);
        throttle = stick(b, 7);
        mode = b[9];
        flightState = b[10];
        trimRoll = b[11];
        trimPitch = b[12];
        followMode = (b[13] & 1) != 0;
        option1 = (b[13] & 2) != 0;
        option2 = (b[13] & 4) != 0;
        frames++;
    }

    private static float stick(byte[] b, int at) {
        return (short) ((b[at] & 0xff) | (b[at + 1] << 8)) / 1000f;
    }

    public void close() {
        socket.close();
        try {
            // the port is free once the thread that waits on it has left
            thread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
