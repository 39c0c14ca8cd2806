/*
 * Bridges a camera app's command interface to a camera reached over TCP and a telemetry link,
 * turning both into callbacks on a Handler. Each request registers a pending entry keyed by a
 * command code and then either posts an immediate failure, schedules a 3-second default failure,
 * or waits for a real reply. A background HandlerThread reads TCP replies and parses them in
 * handleResponse; telemetry events arrive in onTelemetryEvent. Both cancel any queued default for
 * the same code and post the real result, which deliverResult hands to the first matching entry.
 * Commands that need camera parameters are queued until a parameter reply arrives and are then run
 * with those parameters.
 */
package com.dalrorio.camera;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dalrorio.camera.CameraRequest.CommandListener;
import com.dalrorio.camera.CameraClient.FileListCallback;
import com.dalrorio.json.JsonUtil;
import com.dalrorio.camera.json.Protocol.CmdType;
import com.dalrorio.camera.json.Protocol.MsgType;
import com.dalrorio.json.RecordStatus;
import com.dalrorio.network.Elink;
import com.dalrorio.network.FileListing;
import com.dalrorio.network.TCPClient;
import com.dalrorio.network.Telemetry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MR100Command implements CameraFactory.CameraController, Telemetry.TelemetryCallback {
    private Context context;

    //TCP client for camera commands
    private TCPClient tcpClient;
    //Thread running the TCP receive loop
    private HandlerThread handlerThread;

    //Handler posting the TCP receive loop
    private Handler handler;
    //Handler delivering command results
    private Handler uiHandler;

    /**
     * Written by connectWithMode and reset, read by the TCP receive loop on its own thread;
     * clearing it ends that loop after its current receive returns.
     */
    private volatile boolean running = false;

    /**
     * Stays null until the first parameter reply is parsed; SD card reports then update it in
     * place.
     */
    private RecordStatus sysParam;

    private final static String TAG = "MR100Command";

    @Override
    public void requestBatteryLevel(CommandListener callback) {
        // Requests not supported on this camera post a failure result (101) at once, so the
        // callback still fires through the normal handler path.
        postResult(callback, 10, 101, null);
    }

    @Override
    public void startCameraUpdate(CommandListener callback) {
        postResult(callback, 29, 101, null);
    }

    @Override
    public void startFcOpUpdate(CommandListener callback) {
        postResult(callback, 30, 101, null);
    }

    @Override
    public void requestFlightStatus(CommandListener callback) {
        postResult(callback, 14, 101, null);
    }

    @Override
    public void requestTrim(CommandListener callback) {
        postResult(callback, 20, 101, null);
    }

    @Override
    public void requestRecordTime(CommandListener callback) {
        CameraCommand cmd = new CameraCommand.RecordTimeCommand(callback);
        // Before parameters arrive the command waits in pendingTasks and runs on the TCP thread
        // once the parameter reply is parsed.
        if (sysParamReady){
            cmd.execute(this,sysParam);
        }else{
            pendingTasks.add(cmd);
        }
    }

    @Override
    public void requestRecordingState(CommandListener callback) {
        postResult(callback, 33, 101, null);
    }

    @Override
    public void requestFreeSpace(CommandListener callback) {
        CameraCommand cmd = new CameraCommand.PlugInStatusCommand(callback);
        if (sysParamReady){
            cmd.execute(this,sysParam);
        }else {
            pendingTasks.add(cmd);
        }
    }

    @Override
    public void toggleRecord(CommandListener callback) {
        postResult(callback, 27, 101, null);
    }

    public MR100Command() {
        // Every message on uiHandler goes through here: system handling first, then delivery to
        // the waiting callback whose command code equals msg.what.
        Handler.Callback cb = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                //System relative message.
                if (!handleSysMessage(msg)) {
                    deliverResult(msg.what, msg.arg1, msg.obj);
                }
                return true;
            }
        };

        // Handler(Callback) binds to the constructing thread's Looper, so construction needs a
        // thread with a Looper, and all callbacks run on that thread.
        uiHandler = new Handler(cb);
    }

    @Override
    public void onTelemetryEvent(int msgType){
        // what stays 0 for event types with no mapped result, and nothing is sent in that case.
        Message resultMessage = Message.obtain();
        resultMessage.what = 0;
        CameraClient.CommandResult calibrationResult;
        switch (msgType){
            case 24:
                resultMessage.what = 8;
                resultMessage.arg1 = 101;
                resultMessage.obj = null;
                String resVal = telemetry.getVersion();
                if (resVal!=null){
                    // The version string must split into exactly three comma-separated parts to
                    // count as success; for example "a,b,c" builds ElanVersion("b","a","c"). Any
                    // other count leaves arg1 at 101 with no object.
                    String[] vals = resVal.split(",");
                    if (vals.length == 3){
                        resultMessage.obj = new ElanVersion(vals[1],vals[0],vals[2]);
                        resultMessage.arg1 = 100;
                    }
                }
                break;
            case 30:
                // A debug result of 0 maps to success (100); any other value maps to failure
                // (101), and the raw value is passed as the extra.
                resultMessage.arg1 = telemetry.getStartDebugResult() == 0 ? 100 : 101;
                resultMessage.what = 42;
                resultMessage.obj =  telemetry.getStartDebugResult();
                break;
            case 27:
                resultMessage.arg1 = (telemetry.getEncryptResult() == 0 ? 100 : 101);
                resultMessage.what = 41;
                break;
            case 26:
                resultMessage.arg1 = 100;
                // A serial number event is read or write depending on which request set readFlag;
                // with neither set, it is reported as a failure.
                if ("read".equals(readFlag)){
                    resultMessage.what = 17;
                } else if ("write".equals(readFlag)){
                    resultMessage.what = 24;
                }else{
                    resultMessage.arg1 = 101;
                    Log.w(TAG,"err flag :" + readFlag);
                }
                // Cleared so a later serial number event without a new request does not reuse the
                // old direction.
                readFlag = "";
                resultMessage.obj =  telemetry.getSN();
                break;
            case 28:
                resultMessage.arg1 = 100;
                resultMessage.what = 38;
                resultMessage.obj =  telemetry.getStatisticsBundle();
                break;
            case 25:
                resultMessage.arg1 = 100;
                resultMessage.what = 28;
                // A calibration event always reports success; it completes the entry that
                // sendCalibration registered without a timeout.
                calibrationResult = new CameraClient.CommandResult(0, 0);
                calibrationResult.success = true;
                resultMessage.obj =  calibrationResult;
                break;
            case 100:
                resultMessage.arg1 = 100;
                resultMessage.what = 16;
                break;
            case 101:
                resultMessage.arg1 = 100;
                resultMessage.what = 32;
                break;
            default:
                break;
        }
        if (resultMessage.what != 0){
            // Removing the queued default-failure message for this code keeps the 3-second timeout
            // from firing after the real result.
            cancelMessages(resultMessage.what);
            uiHandler.sendMessage(resultMessage);
        }
    }

    /**
     * Set to "read" by requestSerialNumber and consumed by the serial number telemetry event.
     */
    private String readFlag = "";

    int cameraMode = 0;

    private Telemetry telemetry = Telemetry.createInstance();

    /**
     * Runs on handlerThread: connect, poll receive while running, then disconnect and quit this
     * thread's Looper so the HandlerThread ends and reset's join can return.
     */
    private Runnable tcpLoop = new Runnable() {
        @Override
        public void run() {
            tcpClient.connect(context);
            // Empty or null receives are skipped, so the loop keeps polling until running turns
            // false.
            while (running) {
                String cmdResp = tcpClient.receive();
                if (cmdResp != null && cmdResp.length() > 0){
                    handleResponse(cmdResp);
                }
            }
            tcpClient.disconnect();
            Log.i(TAG, "TCP client stop!");

            // Its own looper: reset may have dropped the field, or a reconnect replaced it.
            Looper.myLooper().quit();

            // Clears the posting handler once the loop has ended; connectWithMode creates a new
            // one on the next start.
            handler = null;
        }
    };

    private Elink elink = Elink.getInstance();

    private static MR100Command instance = null;

    /**
     * Created lazily on the first call; that first call fixes the thread whose Looper delivers
     * results.
     */
    public static MR100Command getInstance() {
        if (instance == null) {
            instance = new MR100Command();
        }
        return instance;
    }

    /**
     * Used before posting a real result so that a delayed default for the same code is dropped.
     */
    private void cancelMessages(int what) {
        if (uiHandler.hasMessages(what)) {
            uiHandler.removeMessages(what);
        }
    }

    /**
     * Commands issued before connectWithMode has set tcpClient are silently dropped.
     */
    private void sendCommand(String cmd) {
        if (tcpClient != null) {
            tcpClient.send(cmd);
        }
    }

    /**
     * A waiting callback for one command code; result and extra are filled in when the matching
     * message arrives.
     */
    private class CommandEntry {
        CommandListener callback;
        int cmd;
        int result;
        Object extra;

        CommandEntry(CommandListener callback, int cmd, int result, Object extra) {
            this.callback = callback;
            this.cmd = cmd;
            this.result = result;
            this.extra = extra;
        }

        /**
         * Identity is command code plus callback only, so registering the same callback twice for
         * the same code keeps one entry.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof CommandEntry) {
                CommandEntry e = (CommandEntry) obj;
                return this.cmd == e.cmd
                        && (this.callback != null ? this.callback.equals(e.callback) : e.callback == null);
            }
            return false;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append('{');
            sb.append("cmd: ");
            sb.append(this.cmd);
            sb.append(", result: ");
            sb.append(this.result);
            sb.append(", extra: ");
            sb.append(this.extra != null ? this.extra : "null");
            sb.append(", callback: ");
            sb.append(this.callback != null ? this.callback : "null");
            sb.append('}');

            return sb.toString();
        }
    }

    /**
     * Shared by the caller threads that add entries and the handler thread that takes them; every
     * access locks on the list itself.
     */
    private ArrayList<CommandEntry> pendingEntries = new ArrayList<>();

    /**
     * Removes and returns the oldest entry with this code, so two different callbacks waiting on
     * one code are served in the order they were added.
     */
    private CommandEntry takeEntry(int cmd) {
        CommandEntry entry = null;
        synchronized (pendingEntries) {
            for (CommandEntry e : pendingEntries) {
                if (e != null && e.cmd == cmd) {
                    entry = e;
                    break;
                }
            }
            if (entry != null) {
                pendingEntries.remove(entry);
            }
        }
        return entry;
    }

    /**
     * Null and duplicate entries are ignored; a duplicate therefore gets one callback even if two
     * results arrive.
     */
    private void addEntry(CommandEntry entry) {
        if (entry == null) {
            return;
        }
        synchronized (pendingEntries) {
            for (CommandEntry e : pendingEntries) {
                if (e != null && e.equals(entry)) {
                    return;
                }
            }
            pendingEntries.add(entry);
        }
    }

    private void clearEntries() {
        synchronized (pendingEntries) {
            pendingEntries.clear();
        }
    }

    /**
     * A result with no waiting entry is dropped; this is what makes a late timeout or a second
     * reply harmless.
     */
    private void deliverResult(int cmd, int result, Object extra) {
        CommandEntry entry = takeEntry(cmd);
        if (entry != null) {
            entry.result = result;
            entry.extra = extra;
            entry.callback.onResult(entry.cmd, entry.result, entry.extra);
        }
    }

    /**
     * Registers the entry and queues its default result; a real reply for the same code before the
     * delay replaces it through cancelMessages.
     */
    private void sendDelayed(CommandListener callback, int cmd, int result, Object extra, long delay) {
        addEntry(new CommandEntry(callback, cmd, result, extra));
        Message msg = uiHandler.obtainMessage(cmd, result, 0, extra);
        uiHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Default result 101 after 3000 ms means a camera that never answers reports failure.
     */
    private void sendWithTimeout(CommandListener callback, int cmd, int result, Object extra){
        sendDelayed(callback,cmd,result,extra,3000L);
    }


    /**
     * A failed start or stop recording triggers a fresh parameter sync; it always returns false so
     * the result is still delivered.
     */
    private boolean handleSysMessage(Message msg) {
        if ((msg.what == 3 || msg.what == 4) && msg.arg1 == 101) {
            syncSysParams();
        }

        return false;
    }

    /**
     * Returns -1 when the field cannot be read as an int, which later maps to an out-of-range enum
     * or a failure result.
     */
    private int getIntOrDefault(JSONObject jsonObject, String name) {
        int value = -1;
        try {
            value = jsonObject.getInt(name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    private final Object sysParamLock = new Object();
    /**
     * True once parameters are parsed, or after a sync gives up; it decides whether commands run
     * at once or wait in pendingTasks.
     */
    private boolean sysParamReady = false;

    private final Object fileListLock = new Object();

    /**
     * Runs on its own thread because it blocks: up to nine requests, each followed by a wait of up
     * to one second on sysParamLock, which handleResponse signals.
     */
    private void syncSysParams() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                sysParamReady = false;
                for (int i =0;i<9;i++){
                    String req = JsonUtil.createJson(CmdType.CMD_REQ_SYS_PARAM_GET.ordinal());
                    sendCommand(req);
                    synchronized (sysParamLock) {
                        try {
                            sysParamLock.wait(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Checked after each wait because notifyAll may have happened before the wait
                    // began; the flag is what shows the reply arrived.
                    if (sysParamReady){
                        Log.i(TAG,"Sync system parameter OK");
                        return;
                    }
                }
                // After nine unanswered tries (about nine seconds) the flag is set anyway, so
                // later commands execute directly instead of queuing.
                sysParamReady = true;
            }
        }).start();
    }

    /**
     * Written by the TCP thread on a delete reply and read by deleteFile after its wait on
     * deleteLock.
     */
    private boolean deleteResult = false;
    private final Object deleteLock = new Object();

    /**
     * Collects names from every matching thumbnail-list page, in the order they are received.
     */
    private ArrayList<String> fileNames = new ArrayList<String>();

    /**
     * Remembered so RSSI reporting restarts after each parameter reply and stops on reset.
     */
    private boolean rssiMode;

    private void startWifiRssi() {
        sendCommand(JsonUtil.createJson(CmdType.CMD_REQ_WIFI_RSSI_START.ordinal()));
    }

    private void stopWifiRssi() {
        sendCommand(JsonUtil.createJson(CmdType.CMD_REQ_WIFI_RSSI_STOP.ordinal()));
    }

    @Override
    public void reset() {

        // The stop command is sent before running is cleared, while the TCP client is still
        // connected.
        if (rssiMode) {
            stopWifiRssi();
        }

        rssiMode = false;

        running = false;
        if (handlerThread != null) {
            try {
                // Waits up to one second for the receive loop to exit; the thread reference is
                // dropped either way.
                handlerThread.join(1000);
            } catch (InterruptedException e) {
                Log.w(TAG, "wait tcp disconnect timeout");
            }
        }
        handlerThread = null;
        clearEntries();
        telemetry.removeTelemetryCallback(this);
        // The telemetry callback is removed before destroy, so no further events reach this
        // instance.
        telemetry.destroy();
        pendingTasks.clear();
    }

    @Override
    public void attach(Context context) {
        connectWithMode(context, null);
    }

    /**
     * The next thumbnail-list page expected; replies for other page numbers are ignored.
     */
    private int pageNum = 1;

    @Override
    public void recoverFile(CommandListener callback, String path) {
        postResult(callback, 15, 101, null);
    }

    @Override
    public void startRecord(CommandListener callback) {
        // The entry and its timeout are registered before the command is sent, so a fast reply
        // finds the entry already waiting.
        sendWithTimeout(callback,3,101,null);
        sendCommand(JsonUtil.createJson(CmdType.CMD_REQ_VID_ENC_START.ordinal()));
    }

    @Override
    public void stopRecord(CommandListener callback) {
        sendWithTimeout(callback,4,101,null);
        sendCommand(JsonUtil.createJson(CmdType.CMD_REQ_VID_ENC_STOP.ordinal()));
    }

    private boolean fileListLoading = false;

    /**
     * Like sendDelayed with no delay: the result is delivered on the next handler turn and never
     * waits for the camera.
     */
    void postResult(CommandListener callback, int cmd, int result, Object extra) {
        addEntry(new CommandEntry(callback, cmd, result, extra));
        Message msg = uiHandler.obtainMessage(cmd, result, 0, extra);
        uiHandler.sendMessage(msg);
    }

    /**
     * Builds the media list off the UI thread and hands it to the listener in onPostExecute.
     */
    private class MediaListTask extends AsyncTask<Void, Void, String[]> {
        /**
         * Only assigned here, so both photo and video folders are listed.
         */
        private int mode = CameraClient.MODE_ALL;

        private FileListCallback listener;

        public MediaListTask(FileListCallback listener) {
            this.listener = listener;
        }

        @Override
        protected String[] doInBackground(Void... params) {

            ArrayList<String> allFiles = new ArrayList<String>();

            if (mode == CameraClient.MODE_PHOTO || mode == CameraClient.MODE_ALL) {
                String[] photos = FileListing.getInstance().listFiles("/photo/");
                if (photos!=null && photos.length>0){
                    Collections.addAll(allFiles, photos);
                }
            }

            if (mode == CameraClient.MODE_VIDEO || mode == CameraClient.MODE_ALL) {
                String[] videos = FileListing.getInstance().listFiles("/video/");
                if (videos!=null && videos.length>0){
                    Collections.addAll(allFiles, videos);
                }
            }

            if (allFiles.size() > 0) {
                return allFiles.toArray(new String[allFiles.size()]);
            }

            // An empty array, not null, lets onPostExecute read its length without a check.
            return new String[0];
        }

        @Override
        protected void onPostExecute(String[] strings) {
            super.onPostExecute(strings);

            if (listener != null) {
                Log.i(TAG, "## MediaFileGot: " + strings.length);
                listener.onFileList(strings);
            }
        }
    }

    @Override
    public void requestFileList(FileListCallback listener) {
        // A new task for each request; results arrive on the thread AsyncTask uses for
        // onPostExecute.
        MediaListTask task = new MediaListTask(listener);
        task.execute();
    }

    @Override
    public void setStepCalibration(CommandListener callback, int value) {
        postResult(callback, 18, 101, null);
    }

    @Override
    public void takePhoto(CommandListener callback, int multipleShot) {
        captureFrameDelayed(callback,multipleShot);
    }

    public void captureFrameDelayed(CommandListener callback,final int delay) {
        // A count of zero or less is treated as one shot.
        int validDelay = delay > 0 ? delay : 1;
        // The timeout grows by 700 ms per shot on top of 3000 ms; for example 3 shots wait 3 * 700
        // + 3000 = 5100 ms, and 0 shots wait 3700 ms.
        sendDelayed(callback,1,101,null, validDelay * 700 + 3000L);
        sendCommand(JsonUtil.createNumDelayJson(CmdType.CMD_REQ_VID_ENC_CAPTURE.ordinal(), validDelay, 0));
    }

    private void handleResponse(String cmdResp) {

        try {
            JSONObject jsonObject = new JSONObject(cmdResp);

            // Missing keys become -1, which falls through to the MAX enum values and the default
            // cases below.
            int cmd = jsonObject.has("CMD") ? getIntOrDefault(jsonObject, "CMD") : -1;
            int reportType = jsonObject.has("REPORT") ? getIntOrDefault(jsonObject, "REPORT") : -1;
            int result = jsonObject.has("RESULT") ? getIntOrDefault(jsonObject, "RESULT") : -1;

            CmdType command = CmdType.CMD_REQ_MAX;
            // Codes are mapped by enum ordinal, so the order of CmdType must match the camera's
            // numbering.
            if (cmd >= 0 && cmd < CmdType.values().length) {
                command = CmdType.values()[cmd];
            }

            MsgType msgType = MsgType.MSG_MAX;
            if (reportType >= 0 && reportType < MsgType.values().length) {
                msgType = MsgType.values()[reportType];
            }

            Message uiMessage = Message.obtain();
            // Only RESULT 0 counts as success; a missing RESULT (-1) reports failure.
            uiMessage.arg1 = result == 0 ? 100 : 101;
            uiMessage.what = 0;

            switch (command) {
                case CMD_REQ_VID_ENC_CAPTURE:
                    uiMessage.what = 1;
                    break;
                case CMD_REQ_VID_ENC_START:
                    uiMessage.what = 3;
                    break;
                case CMD_REQ_VID_ENC_STOP:
                    uiMessage.what = 4;
                    break;
                case CMD_REQ_SYS_PARAM_GET:
                    // Parameters are stored and the flag set before notifyAll, so the waiting sync
                    // thread sees the flag when it wakes.
                    sysParam = RecordStatus.fromJson(jsonObject);
                    sysParamReady = true;
                    synchronized (sysParamLock) {
                        sysParamLock.notifyAll();
                    }

                    if (rssiMode) {
                        startWifiRssi();
                    }

                    // Commands queued while parameters were not ready run here, on the TCP receive
                    // thread, with the freshly parsed parameters.
                    // Each is taken off as it runs, so one queued meanwhile is kept for its turn.
                    CameraCommand pending;
                    while ((pending = pendingTasks.poll()) != null){
                        Log.i(TAG,"future run :" + pending);
                        pending.execute(this,sysParam);
                    }
                    break;
                case CMD_REQ_DATE_TIME_SET:
                    uiMessage.what = 22;
                    break;
                case CMD_REQ_DISK_THUMBNAIL_LIST_GET: {
                    JSONObject payload = new JSONObject(jsonObject.getString("PARAM"));
                    int fileType = payload.getInt("filetype");
                    String folder = payload.getString("folder");
                    int pagenum = payload.getInt("pagenum");
                    int pagesize = payload.getInt("pagesize");
                    String fileList = payload.getString("filelist");

                    Log.i(TAG, "## THUMBNAIL_LIST, fileType=" + fileType +
                            ", folder=" + folder + ", pageNum=" + pagenum + ", pageSize=" + pagesize);

                    // A page size of zero or less marks the end of the listing and resets the page
                    // counter for the next listing.
                    if (pagesize > 0) {
                        // Only the expected page is appended, so a repeated page reply adds no
                        // duplicate names.
                        if (pageNum == pagenum) {
                            JSONArray listArray = new JSONArray(fileList);
                            for (int i = 0; i < listArray.length(); i++) {
                                payload = listArray.getJSONObject(i);
                                String filename = payload.getString("name");
                                payload.getString("size");

                                // For video thumbnails the ".jpg" name is rewritten to the ".mp4"
                                // media name; replace changes every ".jpg" in the name.
                                if (fileType == 2 && "video".equals(folder)) {
                                    if (filename != null && filename.endsWith(".jpg")) {
                                        filename = filename.replace(".jpg", ".mp4");
                                    }
                                }

                                fileNames.add(filename);
                            }
                            pageNum++;
                        }
                    } else {
                        pageNum = 1;
                        fileListLoading = false;
                    }
                    // Wakes any thread waiting for the next page, whether a page was added or the
                    // listing ended.
                    synchronized (fileListLock) {
                        fileListLock.notifyAll();
                    }
                }
                break;
                case CMD_REQ_DISK_FILE_DEL:
                    // Stored before notifyAll so deleteFile reads the value this reply set.
                    deleteResult = result == 0;
                    synchronized (deleteLock) {
                        deleteLock.notifyAll();
                    }
                    break;
                case CMD_REQ_FIRMWARE_UPDATE:
                    uiMessage.what = 29;
                    break;
                case CMD_REQ_FORMAT:
                    uiMessage.what = 13;
                    break;
                default:
                    break;
            }

            switch (msgType) {
                case MSG_SDCARE: {
                    // Before the first parameter reply there is nothing to update; that reply
                    // brings the card's state.
                    if (sysParam == null) {
                        break;
                    }
                    JSONObject payload = jsonObject.getJSONObject("PARAM");
                    int sdOnline = payload.getInt("online");

                    sysParam.setSdOnline(sdOnline);

                    // On plug-in the three sizes come from the report; otherwise all three become
                    // -1 to mean unknown.
                    if (sdOnline == RecordStatus.SdStatus.STS_SD_PLUG_IN.ordinal()) {
                        //if sd online, get sd free space
                        Log.i(TAG,"## online set sdcard space");
                        sysParam.setSdFreeSpace(payload.getInt("freeSpace"));
                        sysParam.setSdUsedSpace(payload.getInt("usedSpace"));
                        sysParam.setSdTotalSpace(payload.getInt("totalSpace"));
                    } else {
                        //if sd offline, set sd free space info to -1
                        sysParam.setSdFreeSpace(-1);
                        sysParam.setSdUsedSpace(-1);
                        sysParam.setSdTotalSpace(-1);
                    }
                }
                break;
                case MSG_RSSI: {
                    JSONObject payload = jsonObject.getJSONObject("PARAM");
                    int rssi = payload.getInt("rssi");
                    // Signal strength is passed on to telemetry rather than delivered as a command
                    // result.
                    telemetry.notifyRSSIExternal(rssi);
                }
                break;
                default:
                    break;
            }

            // Reports and replies with no mapped code leave what at 0 and produce no result.
            if (uiMessage.what != 0) {
                cancelMessages(uiMessage.what);
                uiHandler.sendMessage(uiMessage);
            }
        } catch (JSONException e) {
            Log.e(TAG, "TCP ERROR RESULT: " + cmdResp + " exception:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Can be called again while connected: the TCP thread is started only once, but queued
     * commands are always dropped and parameters re-synced.
     */
    public void connectWithMode(Context context, String mode) {
        this.context = context;

        if (!running) {
            running = true;
            tcpClient = TCPClient.getInstance();
            handlerThread = new HandlerThread("TCPThread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
            handler.post(tcpLoop);
            telemetry.start();
            telemetry.addTelemetryCallback(this);
        }
        // Commands queued for an earlier connection are discarded before the new sync starts.
        pendingTasks.clear();
        syncSysParams();

        // Any mode other than "rssi", including null from attach, turns RSSI reporting off for
        // later parameter replies.
        rssiMode = "rssi".equals(mode);
    }

    @Override
    public void setCameraMode(CommandListener callback, int targetValue) {
        CameraCommand command = new CameraCommand.ModeCommand(callback,targetValue);
        // Like the other parameter-dependent commands, this runs immediately only once parameters
        // are ready.
        if (sysParamReady){
            command.execute(this,sysParam);
        } else {
            pendingTasks.add(command);
        }
    }

    @Override
    public void setTime(CommandListener callback) {
        postResult(callback, 23, 100, null);
    }

    /**
     * A thread-safe queue, since callers add from any thread while the TCP thread drains it.
     */
    private LinkedBlockingQueue<CameraCommand> pendingTasks = new LinkedBlockingQueue<>();

    @Override
    public void sendCalibration(String calibration, CommandListener callback) {
        // Expects "camera,sensor" as two integers; anything else posts a failure at once.
        if (calibration != null){
            String[] vals = calibration.split(",");
            if (vals.length == 2){
                int camera;
                int sensor;
                try{
                    camera = Integer.parseInt(vals[0]);
                    sensor = Integer.parseInt(vals[1]);
                    // The entry has no timeout message, so it is completed only by the calibration
                    // telemetry event or stays pending until reset.
                    addEntry(new CommandEntry(callback,28, 101, null));
                    elink.calibrationRequest(2,camera,sensor);
                }catch (NumberFormatException nfe){
                    Log.e(TAG,"att calibration code error :" + nfe.getMessage());
                    postResult(callback,28, 101, null);
                }
                return;
            }
        }
        postResult(callback,28, 101, null);
    }

    @Override
    public void requestVersions(CommandListener callback) {
        // The real result comes from the version telemetry event, which cancels this 3-second
        // default.
        sendWithTimeout(callback,8,101,null);
        elink.versionRequest();
    }

    @Override
    public boolean deleteFile(String fileName) {
        // Reset first so a timed-out wait returns false instead of a previous delete's result.
        deleteResult = false;

        // "photo/xxx.jpg"
        String folder = null;
        String fileNameOnly = null;
        if (fileName != null && fileName.length() > 0) {
            String[] items = fileName.split("/");
            // Only a single "folder/name" pair is accepted; a deeper path or bare name returns
            // false without sending.
            if (items.length == 2) {
                folder = items[0];
                fileNameOnly = items[1];
            }
        }

        if (folder == null || fileNameOnly == null) {
            return false;
        }
        String[] files = new String[]{fileNameOnly};
        String delJson = JsonUtil.createDeleteFilesJson(CmdType.CMD_REQ_DISK_FILE_DEL.ordinal(), folder, files);
        sendCommand(delJson);
        synchronized (deleteLock) {
            try {
                // Blocks the caller for up to three seconds; the delete reply on the TCP thread
                // ends the wait early.
                deleteLock.wait(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.i(TAG, "Delete file: " + fileName + ", result: " + deleteResult);
        return deleteResult;
    }

    @Override
    public void setDate(CommandListener callback) {
        sendWithTimeout(callback,22,101,null);
        sendCommand(JsonUtil.createTimeJson(CmdType.CMD_REQ_DATE_TIME_SET.ordinal()));
    }

    @Override
    public void requestSerialNumber(CommandListener callback) {
        sendWithTimeout(callback, 17, 101, null);
        // Marks the next serial number event as a read so it is delivered under code 17.
        readFlag = "read";
        elink.snRequest();
    }

    @Override
    public void powerOff(CommandListener callback) {
        postResult(callback, 31, 101, null);
    }

    @Override
    public void requestFcType(CommandListener callback) {
        postResult(callback, 36, 101, null);
    }

    @Override
    public void requestBootloaderVersion(CommandListener callback) {
        postResult(callback, 37, 101, null);
    }
}
