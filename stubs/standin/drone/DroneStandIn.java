package standin.drone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/**
 * Stands in for the drone (a device): a plain-Java server on a loopback host that answers the
 * app's camera protocols from its own state. The media are the files under {@code folder}:
 * DCIM/PHOTO and DCIM/MOVIE for the HTTP camera, photo and video for the MR100 camera.
 * <ul>
 * <li>HTTP (the drone.address port): {@code /?custom=1&cmd=N[&par=n|&str=s]} answered as
 * {@code <Function><Cmd>N</Cmd><Status>s</Status><Value>v</Value></Function>} (a list value in
 * {@code <String>}), the file list (3015), media files and their thumbnails ({@code ?custom=1&cmd=4001}),
 * delete (4003), recover (4005), the firmware upload (POST /, kept in {@code firmware}), the
 * Nuvoton form ({@code server.command}, {@code GetStorageCapacity.ncgi}) and the MR100 folder
 * index ({@code /photo/}, {@code /video/}); the flashes (6017, 3013) report their result over the
 * telemetry link, 3007 powers off, 6012 and 6015 "3,3" run the step and the gyro calibration.</li>
 * <li>MR100: one JSON object a line over TCP on {@link #MR100_PORT}.</li>
 * <li>The live video: the RTSP (554) and HTTP (8192) stream ports accept the player and hold its
 * connection, sending nothing, until the player closes it or the drone stops.</li>
 * <li>The control link ({@link ControlLink}, which answers the version, SN and calibration
 * requests over telemetry) and telemetry ({@link TelemetryLink}).</li>
 * </ul>
 * The state is in plain public fields: tests and other stand-in parts read and set them.
 */
public class DroneStandIn {
    public static final int MR100_PORT = 8888;

    public final File folder;
    public volatile int mode;
    public volatile boolean recording;
    public volatile long recordStart;
    /** 3030 and the flight status: 40 is 4.0 V, a charged battery to the flight screens' voltage bands. */
    public volatile int battery = 40;
    public volatile int batteryState = 0;
    /** Flight status, answered to 3029 as "statusFlags,state,battery,landing,trimRoll,trimPitch". */
    public volatile int statusFlags;
    public volatile int flyingState;
    public volatile boolean landing;
    public volatile int trimRoll;
    public volatile int trimPitch;
    public volatile String position = "0,0";
    public volatile boolean calibrating;
    /** The step calibration's progress (status bits 4-7): one step further at each status read while calibrating. */
    public volatile int calibrationProgress;
    /** Status reads left that show the gyro calibration (bit 23) that 6015 "3,3" starts. */
    public volatile int gyroCalibrationReads;
    /** What a flash (6017, 3013) reports over telemetry as the update result (event 11): 0 done, else the failure. */
    public volatile int flashResult;
    /** Set by the power-off command (3007). */
    public volatile boolean poweredOff;
    public volatile long freeSpace = 2048L * 1024 * 1024;
    public volatile String camVersion = "CAM-1.0.0-170812 10:17:15";
    public volatile String fcVersion = "FC-1.0.0-170812 10:17:15";
    public volatile String opVersion = "OP-1.0.0-170812 10:17:15";
    public volatile String serial = "SN0000000001";
    public volatile String fcType = "3CCF";
    public volatile String bootloaderVersion = "BL-1.0.0";
    public volatile int health = 0;
    public volatile int rssi = -40;
    public volatile String date = "";
    public volatile String time = "";
    /** Recordings that a power loss left damaged: 4005 repairs them. */
    public final Set<String> damaged = new HashSet<>();
    /** The last firmware upload: the part's header lines and the bytes that followed them. */
    public volatile String firmwareHeader;
    public volatile byte[] firmware;
    /** Every firmware upload's bytes, by the file name its part gives. */
    public final Map<String, byte[]> firmwareFiles = new HashMap<>();
    public ControlLink control;
    public TelemetryLink telemetry;
    /** The live video's connections that are held open. */
    public final List<Socket> streams = new CopyOnWriteArrayList<>();

    private HttpServer http;
    private final List<ServerSocket> servers = new ArrayList<>();
    private final List<Thread> accepts = new ArrayList<>();
    private int counter;

    public DroneStandIn(File folder) {
        this.folder = folder;
    }

    public void start(String host, int httpPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
        listen(host, MR100_PORT, "standin mr100", this::serveMr100);
        control = new ControlLink(host, this::answer);
        telemetry = new TelemetryLink(this, host);
        listen(host, 554, "standin stream", this::hold);
        listen(host, 8192, "standin stream", this::hold);
    }

    /** Listens on a TCP port and serves each connection on a thread of its own. */
    private void listen(String host, int port, String name, Consumer<Socket> serve) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, port));
        servers.add(server);
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve.accept(socket), name + " link").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, name);
        accept.setDaemon(true);
        accept.start();
        accepts.add(accept);
    }

    /** A live-video connection, held until its player closes it or the drone stops. */
    private void hold(Socket socket) {
        streams.add(socket);
        try (Socket s = socket) {
            while (s.getInputStream().read() >= 0) {
                // the player sends nothing the drone answers
            }
        } catch (IOException e) {
            // the drone stopped
        }
        streams.remove(socket);
    }

    /** A request over the control link, answered over telemetry. */
    private void answer(String message) {
        if (message.equals("version_request")) {
            telemetry.send(24);
        } else if (message.equals("sn_request")) {
            telemetry.send(26);
        } else if (message.startsWith("calibration=")) {
            telemetry.send(25);
        }
    }

    /** "host:port" of the HTTP side, the value for the drone.address setting. */
    public String address() {
        InetSocketAddress a = http.getAddress();
        return a.getHostString() + ":" + a.getPort();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
        try {
            for (ServerSocket server : servers) {
                server.close();
            }
            for (Thread accept : accepts) {
                // the port is free once the thread that waits on it has left
                accept.join(1000);
            }
        } catch (IOException | InterruptedException e) {
            // already closed
        }
        if (control != null) {
            control.close();
        }
        try {
            for (Socket socket : streams) {
                socket.close();
            }
            if (telemetry != null) {
                telemetry.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    public File photos() {
        return dir("DCIM/PHOTO");
    }

    public File movies() {
        return dir("DCIM/MOVIE");
    }

    private File dir(String path) {
        File dir = new File(folder, path);
        dir.mkdirs();
        return dir;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            Map<String, String> query = query(uri.getRawQuery());
            String path = uri.getPath();
            if ("POST".equals(exchange.getRequestMethod())) {
                upload(exchange);
            } else if (path.endsWith("server.command") || path.endsWith("GetStorageCapacity.ncgi")) {
                reply(exchange, 200, nuvoton(path, query.get("command")), "application/json");
            } else if ("/".equals(path) && query.containsKey("cmd")) {
                String body = command(Integer.parseInt(query.get("cmd")), query.get("par"), query.get("str"));
                reply(exchange, body == null ? 404 : 200, body, "text/xml");
            } else if (path.endsWith("/")) {
                reply(exchange, 200, index(new File(folder, path)), "text/html");
            } else {
                file(exchange, new File(folder, path), "4001".equals(query.get("cmd")));
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, e.toString(), "text/plain");
        } finally {
            exchange.close();
        }
    }

    /**
     * One HTTP command; null for one the drone does not know. Add a case to answer another.
     */
    protected synchronized String command(int cmd, String par, String str) {
        switch (cmd) {
            case 1001:
                // par: 0 one photo, 1 ten, else that many; each reported over telemetry (event 19)
                int shots = par == null || "0".equals(par) ? 1 : "1".equals(par) ? 10 : Integer.parseInt(par);
                for (int i = 1; i <= shots; i++) {
                    takePhoto();
                    telemetry.picTaken = i;
                    telemetry.picTotal = shots;
                    telemetry.send(19);
                }
                return status(cmd, 0);
            case 2001:
                return status(cmd, record("1".equals(par)) ? 0 : -1);
            case 2016:
                // seconds begun, so that a recording never reads as idle (0)
                return value(cmd, 0, recording ? (System.currentTimeMillis() - recordStart) / 1000 + 1 : 0);
            case 2017:
                return value(cmd, 0, recording ? 1 : 0);
            case 3001:
                mode = Integer.parseInt(par);
                return status(cmd, 0);
            case 3005:
                date = str;
                return status(cmd, 0);
            case 3006:
                time = str;
                return status(cmd, 0);
            case 3012:
                return list(cmd, camVersion + "," + fcVersion + "," + opVersion);
            case 3015:
                return fileList();
            case 3017:
                return value(cmd, 0, freeSpace);
            case 3024:
                return value(cmd, 0, batteryState);
            case 3029:
                int flags = statusFlags;
                if (calibrating) {
                    flags |= 1 << 3 | calibrationProgress << 4;
                    calibrationProgress = Math.min(8, calibrationProgress + 1);
                }
                if (gyroCalibrationReads > 0) {
                    flags |= 1 << 23;
                    gyroCalibrationReads--;
                }
                return value(cmd, 0, flags + "," + flyingState + ","
                        + battery + "," + (landing ? 1 : 0) + "," + trimRoll + "," + trimPitch);
            case 3030:
                return value(cmd, 0, battery);
            case 3037:
                return value(cmd, 0, health);
            case 3038:
                return list(cmd, "1".equals(par) ? bootloaderVersion : fcType);
            case 4003:
                return status(cmd, delete(str) ? 0 : -1);
            case 4004:
                format();
                return status(cmd, 0);
            case 4005:
                return status(cmd, recover(str));
            case 6011:
                return list(cmd, serial + "00");
            case 6012:
                calibrating = "1".equals(par);
                calibrationProgress = 0;
                return status(cmd, 0);
            case 6014:
                return value(cmd, 0, trimRoll + "," + trimPitch);
            case 6015:
                if ("3,3".equals(str)) {
                    gyroCalibrationReads = 2;
                    return value(cmd, 0, str);
                }
                position = str;
                return value(cmd, 0, position);
            case 6016:
                return value(cmd, 0, position);
            case 3007:
                poweredOff = "1".equals(par);
                return status(cmd, 0);
            case 3013:
            case 6017:
                flash();
                return status(cmd, 0);
            case 6001:
            case 6005:
            case 6010:
            case 6013:
                return status(cmd, 0);
            default:
                return null;
        }
    }

    /** A flash ends a second after it starts: the drone then reports flashResult over telemetry. */
    private void flash() {
        Thread thread = new Thread("standin flash") {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                telemetry.updateResult = flashResult;
                telemetry.send(11);
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    private static String status(int cmd, int status) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n<Cmd>" + cmd + "</Cmd>\n<Status>"
                + status + "</Status>\n</Function>\n";
    }

    private static String value(int cmd, int status, Object value) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n<Cmd>" + cmd + "</Cmd>\n<Status>"
                + status + "</Status>\n<Value>" + value + "</Value>\n</Function>\n";
    }

    private static String list(int cmd, String values) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n<Cmd>" + cmd
                + "</Cmd>\n<Status>0</Status>\n<String>" + values + "</String>\n</Function>\n";
    }

    private String fileList() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST>\n<ALLFile>\n");
        for (String path : new String[]{"DCIM/PHOTO", "DCIM/MOVIE"}) {
            String[] names = dir(path).list();
            Arrays.sort(names);
            for (String name : names) {
                File f = new File(dir(path), name);
                sb.append("<File>\n<NAME>").append(name).append("</NAME>\n<FPATH>A:\\")
                        .append(path.replace('/', '\\')).append('\\').append(name)
                        .append("</FPATH>\n<SIZE>").append(f.length()).append("</SIZE>\n<TIME>")
                        .append(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(f.lastModified())))
                        .append("</TIME>\n</File>\n");
            }
        }
        return sb.append("</ALLFile>\n</LIST>\n").toString();
    }

    /** Maps "A:\DCIM\PHOTO\x.JPG" onto the folder. */
    private File media(String devicePath) {
        return new File(folder, devicePath.substring(devicePath.indexOf(':') + 1).replace('\\', '/'));
    }

    private boolean delete(String devicePath) {
        return devicePath != null && media(devicePath).delete();
    }

    /** 0 repaired, -24 nothing to repair, -5 no such recording. */
    private int recover(String devicePath) {
        File f = media(devicePath);
        if (!f.isFile()) {
            return -5;
        }
        return damaged.remove(f.getName()) ? 0 : -24;
    }

    private void format() {
        for (File dir : new File[]{photos(), movies(), dir("photo"), dir("video")}) {
            for (File f : dir.listFiles()) {
                f.delete();
            }
        }
    }

    private String stamp(String ext) {
        return new SimpleDateFormat("yyyy_MMdd_HHmmss").format(new Date())
                + String.format("_%03d", ++counter) + ext;
    }

    /** Writes a new photo into DCIM/PHOTO; returns its name. */
    public synchronized String takePhoto() {
        String name = stamp(".JPG");
        write(new File(photos(), name), jpeg(640, 480, new Color(0x3060a0)));
        return name;
    }

    /** Starts or stops a recording; stopping writes it into DCIM/MOVIE. False when already so. */
    public synchronized boolean record(boolean start) {
        if (start == recording) {
            return false;
        }
        recording = start;
        if (start) {
            recordStart = System.currentTimeMillis();
        } else {
            write(new File(movies(), stamp(".MOV")), movie());
        }
        return true;
    }

    private byte[] movie() {
        long seconds = (System.currentTimeMillis() - recordStart) / 1000 + 1;
        return ("recording of " + seconds + " s\n").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] jpeg(int width, int height, Color color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void write(File f, byte[] bytes) {
        try {
            Files.write(f.toPath(), bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A media file, or its thumbnail: the photo scaled down, or a plain frame for a recording. */
    private void file(HttpExchange exchange, File f, boolean thumbnail) throws IOException {
        if (!f.isFile()) {
            reply(exchange, 404, "Not Found", "text/plain");
            return;
        }
        byte[] bytes = Files.readAllBytes(f.toPath());
        if (thumbnail) {
            BufferedImage image = ImageIO.read(f);
            if (image == null) {
                bytes = jpeg(160, 120, Color.DARK_GRAY);
            } else {
                BufferedImage small = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = small.createGraphics();
                g.drawImage(image, 0, 0, 160, 120, null);
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(small, "jpg", out);
                bytes = out.toByteArray();
            }
        }
        exchange.getResponseHeaders().set("Content-Type", thumbnail || f.getName().toUpperCase().endsWith(".JPG")
                ? "image/jpeg" : "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** The MR100 camera's folder index: one link a file. */
    private String index(File dir) {
        StringBuilder sb = new StringBuilder("<html><body>\n");
        String[] names = dir.list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                sb.append("<a href=\"").append(name).append("\">").append(name).append("</a><br>\n");
            }
        }
        return sb.append("</body></html>\n").toString();
    }

    /**
     * The firmware upload: a multipart body, so the file is everything after the part's blank line
     * up to the closing boundary.
     */
    private void upload(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        int at = -1;
        for (int i = 0; i + 3 < body.length; i++) {
            if (body[i] == '\r' && body[i + 1] == '\n' && body[i + 2] == '\r' && body[i + 3] == '\n') {
                at = i + 4;
                break;
            }
        }
        if (at < 0) {
            reply(exchange, 400, "Bad Request", "text/plain");
            return;
        }
        firmwareHeader = new String(body, 0, at, StandardCharsets.UTF_8);
        int end = new String(body, StandardCharsets.ISO_8859_1).lastIndexOf("\r\n" + firmwareHeader.split("\r\n")[0] + "--");
        if (end < at) {
            reply(exchange, 400, "Bad Request", "text/plain");
            return;
        }
        firmware = Arrays.copyOfRange(body, at, end);
        firmwareFiles.put(firmwareHeader.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"), firmware);
        reply(exchange, 200, "OK", "text/plain");
    }

    /** The Nuvoton camera's commands, answered in its JSON. */
    private synchronized String nuvoton(String path, String command) {
        if (path.endsWith("GetStorageCapacity.ncgi")) {
            return "{\"available\":" + freeSpace + "}";
        }
        if ("start_record_pipe".equals(command) || "stop_record".equals(command)) {
            return "{\"value\":" + (record("start_record_pipe".equals(command)) ? 0 : -1) + "}";
        } else if ("snapshot".equals(command)) {
            takePhoto();
            return "{\"value\":0}";
        } else if ("is_recording".equals(command)) {
            return "{\"value\":" + (recording ? 1 : 0) + "}";
        }
        return "{\"value\":-1}";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1].replace("+", "%2B"), StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private static void reply(HttpExchange exchange, int code, String body, String type) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
    }

    // ---- MR100: JSON over TCP, one object a line; CMD and REPORT numbers as the app's protocol ----

    private void serveMr100(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            String line;
            while ((line = in.readLine()) != null) {
                for (JSONObject reply : mr100(new JSONObject(line))) {
                    out.println(reply.toString());
                }
            }
        } catch (IOException | JSONException e) {
            // the app went away
        }
    }

    /**
     * One MR100 request. CMD: 0 capture, 1 record start, 2 record stop, 3 system parameters,
     * 4 date and time, 6 delete, 9 and 10 RSSI reports on and off; REPORT 1 is the RSSI.
     */
    protected synchronized JSONObject[] mr100(JSONObject request) throws JSONException {
        int cmd = request.getInt("CMD");
        JSONObject param = request.optJSONObject("PARAM");
        JSONObject reply = new JSONObject().put("CMD", cmd).put("RESULT", 0);
        switch (cmd) {
            case 0:
                for (int i = 0; i < param.optInt("num", 1); i++) {
                    write(new File(dir("photo"), stamp(".jpg").toLowerCase()), jpeg(640, 480, new Color(0x30a060)));
                }
                break;
            case 1:
            case 2:
                if ((cmd == 1) == recording) {
                    reply.put("RESULT", 1);
                } else {
                    recording = cmd == 1;
                    recordStart = System.currentTimeMillis();
                    if (cmd == 2) {
                        write(new File(dir("video"), stamp(".mp4").toLowerCase()), movie());
                    }
                }
                break;
            case 3:
                long free = freeSpace / 1024 / 1024;
                reply.put("PARAM", new JSONObject().put("online", 1).put("freeSpace", free)
                        .put("usedSpace", 0).put("totalSpace", free).put("recording", recording ? 1 : 0)
                        .put("recordTime", recording ? (System.currentTimeMillis() - recordStart) / 1000 : 0));
                break;
            case 4:
                date = param.getInt("YEAR") + "-" + param.getInt("MONTH") + "-" + param.getInt("DAY");
                time = param.getInt("HOUR") + ":" + param.getInt("MINUTE") + ":" + param.getInt("SECOND");
                break;
            case 6:
                JSONArray files = param.getJSONArray("filelist");
                for (int i = 0; i < files.length(); i++) {
                    if (!new File(dir(param.getString("folder")), files.getString(i)).delete()) {
                        reply.put("RESULT", 1);
                    }
                }
                break;
            case 9:
                return new JSONObject[]{reply, new JSONObject().put("REPORT", 1)
                        .put("PARAM", new JSONObject().put("rssi", rssi))};
            case 10:
                break;
            default:
                reply.put("RESULT", -1);
        }
        return new JSONObject[]{reply};
    }
}
