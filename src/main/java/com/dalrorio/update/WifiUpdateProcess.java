/*
 * Drives a multi-step firmware update of a drone's camera, fc and op modules over the camera's
 * Wi-Fi link, from app assets or from files in an update folder on external storage. startUpdate
 * picks the plan and reports a summary, and each later runNextStep starts the next step: an
 * upload, a wait for a module restart, or a power-off. Each upload or restart request goes to the
 * camera controller, whose answer comes back through onResult. Progress then travels as messages
 * to the handler, which advances the step counters and calls runNextStep again. Every ending,
 * success or failure, goes through finishWithError, which resets the counters and reports to the
 * callback.
 */
package com.dalrorio.update;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;

import com.dalrorio.camera.CameraClient;
import com.dalrorio.camera.CameraFactory;
import com.dalrorio.camera.CameraRequest;
import com.dalrorio.device2.DroneVersions;
import com.dalrorio.device2.VersionUtils;
import com.dalrorio.rc.R;

import java.io.File;
import java.io.IOException;

public class WifiUpdateProcess implements CameraRequest.CommandListener {

    /**
     * Folder searched in the sdcard modes; each file name is appended directly, so the path keeps
     * its trailing slash.
     */
    private static final String updateDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/dalrorio/update/";
    /**
     * Selects which controller restart is started or awaited: the camera (0) or fc and op together
     * (1).
     */
    public static int TYPE_CAMERA = 0;
    public static int TYPE_FC_OP = 1;

    /**
     * Used for string resources, assets and raw resources, and to reach the shared DroneVersions
     * instance.
     */
    private Context context;

    private CameraFactory.CameraController controller;

    private UpdateMode mode;

    /**
     * Asset paths used by the internal modes; loadFileNames fills them and must run before
     * runNextStep, or the empty defaults are opened.
     */
    private String cameraAssetName = "";
    private String fcAssetName = "";
    private String opAssetName = "";

    /**
     * Bare file names, used both as the upload file name and, in sdcard modes, joined to
     * updateDirPath.
     */
    private String fcFileName = "";
    private String opFileName = "";
    private String cameraFileName = "";

    /**
     * Bits from checkFiles: 1 camera, 2 fc, 4 op file found.
     */
    private int foundFileFlags = 0;

    /**
     * Bit set of steps still to run in the internal modes, using the bit layout noted in
     * runNextStep; a bit is cleared only after its step succeeds.
     */
    private int pendingSteps = 0;
    /**
     * Step chosen by runNextStep in the internal modes; the handler clears this bit once the step
     * ends.
     */
    private int currentStep = 0;

    /**
     * Read by UploadTask when it builds the upload header, so it must stay unchanged until the
     * upload message arrives.
     */
    private String currentFileName = null;
    /**
     * Step counter for the sdcard modes, 0 to 5 in the same order as the internal bits; the
     * handler moves it forward one step at a time.
     */
    private int uploadStep = 0;
    /**
     * True from the start of a restart wait until onWaitResult, the timeout or sendFailure ends
     * it.
     */
    private boolean waiting = false;

    /**
     * Built by uploadFile or uploadAsset and started only when the controller confirms the camera
     * mode switch in onResult.
     */
    private UploadTask uploadTask = null;
    private UploadCallback listener;
    private DroneVersions deviceInfo;

    public WifiUpdateProcess(Context context,
                             CameraFactory.CameraController controller,
                             UploadCallback listener) {
        this.context = context;
        this.controller = controller;

        // Every step reports through the listener, so it is checked here and not again.
        if (listener == null)
            throw new NullPointerException("callback must be set");

        this.listener = listener;

        deviceInfo = DroneVersions.getInstance(this.context.getApplicationContext());
    }

    /**
     * Uploads one file over HTTP on a background thread and posts message 42 to the handler, with
     * arg1 1 for success and arg2 1 when the result should move the sequence on.
     */
    class UploadTask implements Runnable {

        /**
         * Stays -1 unless set elsewhere, so only the asset and file branches of run are reached
         * through the two constructors.
         */
        int resourceId = -1;
        File file = null;
        String assetPath = null;
        boolean reportResult = false;

        UploadTask(File file, boolean reportResult) {
            this.file = file;
            this.reportResult = reportResult;
        }

        UploadTask(String assetPath, boolean reportResult) {
            this.assetPath = assetPath;
            this.reportResult = reportResult;
        }

        /**
         * Picks the source in order: asset path first, then the given file, and the raw resource
         * only when neither applies. If both the asset path and the file are null, it returns
         * without posting, and the handler never gets a message for this upload.
         */
        @Override
        public void run() {

            boolean result = false;
            Message msg = null;

            if (assetPath != null) {
                Uploader.UploadParams params = new Uploader.UploadParams();
                // The target address comes from CameraClient.droneAddress; the form field and file
                // name are set as a multipart Content-Disposition header.
                Uploader.UploadParams.url = "http://" + CameraClient.droneAddress("192.168.1.254") + "/";
                Uploader.UploadParams.fileName = "Content-Disposition: form-data; name=\"fileupload1\"; filename=\"" + currentFileName + "\"";
                Uploader.UploadParams.submitUrl = "";

                try {
                    // A missing asset leaves result false, so the upload is skipped and failure is
                    // still reported through message 42.
                    Uploader.UploadParams.stream = context.getAssets().open(assetPath);
                    result = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    result = false;
                }

                if (result) {
                    result = Uploader.upload(params);
                }

                // Posting to the handler returns the result to the handler's thread, where the
                // update state is changed.
                msg = new Message();
                msg.what = 42;
                msg.arg1 = result ? 1 : 0;
                msg.arg2 = reportResult ? 1 : 0;

                handler.sendMessage(msg);
                return;
            } else if (resourceId == -1) {
                //upload file from sd card
                if (file != null) {
                    Uploader.UploadParams params = new Uploader.UploadParams();
                    Uploader.UploadParams.url = "http://" + CameraClient.droneAddress("192.168.1.254") + "/";
                    Uploader.UploadParams.fileName = "Content-Disposition: form-data; name=\"fileupload1\"; filename=\"" + currentFileName + "\"";
                    Uploader.UploadParams.submitUrl = "";

                    // The file variant of Uploader.upload opens the file itself, so no stream is
                    // set here.
                    result = Uploader.upload(file, params);

                    msg = new Message();
                    msg.what = 42;
                    msg.arg1 = result ? 1 : 0;
                    msg.arg2 = reportResult ? 1 : 0;

                    handler.sendMessage(msg);
                }

                return;
            }

            Uploader.UploadParams params = new Uploader.UploadParams();
            Uploader.UploadParams.url = "http://" + CameraClient.droneAddress("192.168.1.254") + "/";
            Uploader.UploadParams.fileName = "Content-Disposition: form-data; name=\"fileupload1\"; filename=\"" + currentFileName + "\"";
            Uploader.UploadParams.submitUrl = "";

            try {
                // Same flow as the asset branch, but openRawResource signals a missing id with
                // NotFoundException, not IOException.
                Uploader.UploadParams.stream = context.getResources().openRawResource(resourceId);
                result = true;
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
                result = false;
            }

            if (result) {
                result = Uploader.upload(params);
            }

            msg = new Message();
            msg.what = 42;
            msg.arg1 = result ? 1 : 0;
            msg.arg2 = reportResult ? 1 : 0;

            handler.sendMessage(msg);
        }

    }

    /**
     * Starts a file upload in two stages: it stores the task, then asks the controller for camera
     * mode 2. The task runs only after onResult gets command 6 with code 100. The progress text
     * leaves out the file name in firmware mode.
     */
    private void uploadFile(File file, boolean reportResult) {
        currentFileName = file.getName();
        listener.onStart();

        uploadTask = new UploadTask(file, reportResult);
        // Passing this registers the listener that later receives the mode-switch answer as
        // command 6.
        controller.setCameraMode(this, 2);

        String msgStr = (firmwareMode ? "" : currentFileName + ": ")
                + context.getString(R.string.upd_uploading);

        Message msg = handler.obtainMessage(46, msgStr);
        handler.sendMessage(msg);
    }

    /**
     * Same as uploadFile, but the task streams from an app asset, and the upload name is given
     * separately from the asset path.
     */
    private void uploadAsset(String path, String filename, boolean reportResult) {
        currentFileName = filename;
        Log.i("WifiUpdateProcess", "## uploadAssetFile: name=" + filename + ", path=" + path);
        listener.onStart();

        uploadTask = new UploadTask(path, reportResult);
        controller.setCameraMode(this, 2);

        String msgStr = (firmwareMode ? "" : currentFileName + ": ")
                + context.getString(R.string.upd_uploading);

        Message msg = handler.obtainMessage(46, msgStr);
        handler.sendMessage(msg);
    }

    /**
     * A directory with the expected name does not count as a found file.
     */
    private boolean fileExists(String fileName) {
        File file = new File(fileName);
        return file.exists() && !file.isDirectory();
    }

    //check camera, fc, op whether exists or not in the update directory.
    private int checkFiles(UpdateMode mode) {
        // Builds the found-file bits for the sdcard modes. The first switch checks the camera file
        // in all three sdcard modes, and the second checks fc and op only in the two "all" modes;
        // other modes return 0. Each case falls through into default, which just breaks.
        int result = 0;
        switch (mode) {
            case UPDATE_ALL_FROM_SDCARD:
            case UPDATE_ALL_ONLY_UPLOAD:
            case UPDATE_CAM_FROM_SDCARD:
                if (fileExists(updateDirPath + cameraFileName))
                    result |= 1; //camera
            default:
                break;
        }

        switch (mode) {
            case UPDATE_ALL_FROM_SDCARD:
            case UPDATE_ALL_ONLY_UPLOAD:
                if (fileExists(updateDirPath + fcFileName))
                    result |= 2; //fc
                if (fileExists(updateDirPath + opFileName))
                    result |= 4; //op
            default:
                break;
        }
        return result;
    }

    /**
     * Ends the sequence for any outcome, including success texts such as upd_finish. It resets the
     * counters so the next startUpdate starts clean, then sends the text to onMessage.
     */
    private void finishWithError(String msg) {
        uploadStep = 0;
        currentStep = 0;
        pendingSteps = 0;
        currentFileName = "";

        listener.onMessage(msg);
    }

    /**
     * When deviceInfo.anyCheckPasses() is true, the internal ALL, FC, FC_OP and CAM_FC modes
     * become camera-only from internal, and ALL_FROM_SDCARD becomes camera-only from sdcard. The
     * OP, CAM, CAM_OP and ONLY_UPLOAD modes keep their value.
     */
    private UpdateMode resolveMode(UpdateMode mode) {
        if (mode == UpdateMode.UPDATE_ALL_FROM_INTERNAL ||
                mode == UpdateMode.UPDATE_FC_FROM_INTERNAL ||
                mode == UpdateMode.UPDATE_FC_OP_FROM_INTERNAL ||
                mode == UpdateMode.UPDATE_CAM_FC_FROM_INTERNAL) {
            if (deviceInfo.anyCheckPasses())
                return UpdateMode.UPDATE_CAM_FROM_INTERNAL;
        } else if (mode == UpdateMode.UPDATE_ALL_FROM_SDCARD) {
            if (deviceInfo.anyCheckPasses())
                return UpdateMode.UPDATE_CAM_FROM_SDCARD;
        }
        return mode;
    }

    /**
     * Cancels any pending restart timeout before reporting, so a later timeout cannot end the
     * sequence a second time.
     */
    private void sendFailure(int failure_code) {
        waiting = false;
        handler.removeMessages(41);

        Message msg = new Message();
        msg.what = 45;
        msg.arg1 = failure_code;
        handler.sendMessage(msg);
    }

    /**
     * powerOff(this) makes the controller answer with command 31, and onResult turns that into the
     * final message.
     */
    private void finishRebooting() {
        controller.powerOff(this);

        Message msg = handler.obtainMessage(46, context.getString(R.string.upd_finish_rebooting));
        handler.sendMessage(msg);
    }

    /**
     * Called after the controller accepts a restart. It arms a 120000 ms (120 s) timeout as
     * message 41, which onWaitResult or sendFailure removes.
     */
    private void waitForRestart(int type) {
        String msgText = "";

        waiting = true;
        handler.sendEmptyMessageDelayed(41, 1000 * 120);

        if (type == TYPE_CAMERA) {
            msgText = (!firmwareMode ? context.getString(R.string.upd_cam_waiting) : context.getString(R.string.upd_fw_waiting));
        } else if (type == TYPE_FC_OP) {
            msgText = (!firmwareMode ? context.getString(R.string.upd_fc_op_waiting) : context.getString(R.string.upd_fw_waiting));
        }

        Message msg = handler.obtainMessage(46, msgText);
        handler.sendMessage(msg);
    }

    /**
     * Public and also called from runNextStep. It blocks the calling thread for one second before
     * it asks the controller to start the chosen update. The controller's answer arrives as
     * command 29 or 30.
     */
    public void waitForStartup(int type) {
        listener.onStart();
        String msgText = null;
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (type == TYPE_CAMERA) {
            controller.startCameraUpdate(this);
            msgText = (!firmwareMode ? context.getString(R.string.upd_cam_startup) : context.getString(R.string.upd_fw_startup));
        } else if (type == TYPE_FC_OP) {
            controller.startFcOpUpdate(this);
            msgText = (!firmwareMode ? context.getString(R.string.upd_fc_op_startup) : context.getString(R.string.upd_fw_startup));
        }

        Message msg = handler.obtainMessage(46, msgText);
        handler.sendMessage(msg);
    }

    /**
     * Receives controller answers, where 100 means success. Command 6 starts the upload thread; 29
     * and 30 begin the restart wait; 31 reports the power-off result and ends the sequence. A
     * non-100 answer to 6 or 29 fails with code 8, and to 30 with code 9.
     */
    @Override
    public void onResult(int command_code, int result_code, Object extra_info) {
        Log.d("WifiUpdateProcess", " @@@@ command_code = " + command_code + ", result_code = " + result_code + ", extra_info = " + extra_info);

        switch (command_code) {
            case 6: { // upload start
                if (result_code == 100) {
                    //upload file to network.
                    Thread t = new Thread(uploadTask);
                    t.start();
                    return;
                } else {
                    sendFailure(8);
                }
            }
            break;
            case 29: { // camera update
                if (result_code == 100) {
                    waitForRestart(TYPE_CAMERA);
                    return;
                } else {
                    sendFailure(8);
                }
            }
            break;
            case 30: { // fc / op update
                if (result_code == 100) {
                    waitForRestart(TYPE_FC_OP);
                    return;
                } else {
                    sendFailure(9);
                }
            }
            break;
            case 31: { // power off drone
                String msgText = null;
                if (result_code == 100) {
                    msgText = context.getString(R.string.upd_power_off_drone);
                } else {
                    msgText = context.getString(R.string.upd_power_off_drone_failed);
                }

                Message msg = handler.obtainMessage(47, msgText);
                handler.sendMessage(msg);
            }
            break;
        }
    }

    /**
     * Update plans: the source is app assets (INTERNAL), the update folder (SDCARD), or the update
     * folder without restarts (ONLY_UPLOAD). The name lists the modules to update.
     */
    public enum UpdateMode {
        UPDATE_ALL_FROM_INTERNAL,
        UPDATE_ALL_FROM_SDCARD,
        UPDATE_ALL_ONLY_UPLOAD,
        UPDATE_FC_FROM_INTERNAL,
        UPDATE_OP_FROM_INTERNAL,
        UPDATE_CAM_FROM_INTERNAL,
        UPDATE_FC_OP_FROM_INTERNAL,
        UPDATE_CAM_FC_FROM_INTERNAL,
        UPDATE_CAM_OP_FROM_INTERNAL,
        UPDATE_CAM_FROM_SDCARD
    }

    /**
     * Prepares a plan: it resolves the mode, fills pendingSteps for the internal modes or
     * foundFileFlags for the sdcard modes, and gives the listener a summary through onComplete. No
     * step starts until runNextStep is called. In the sdcard modes pendingSteps stays 0, because
     * those modes advance by uploadStep.
     */
    public void startUpdate(UpdateMode mode) {
        this.mode = mode;
        pendingSteps = 0;
        uploadStep = 0;

        // Replaces the mode stored above with the resolved one; the plan below and runNextStep
        // both use the resolved mode.
        this.mode = resolveMode(mode);

        String version_cam = deviceInfo.getCamVersionMeta();
        String version_fc = deviceInfo.getFcVersionMeta();

        String version_op = deviceInfo.getOpVersionMeta();

        String title = context.getResources().getString(R.string.upd_name_title);

        String cam_info = context.getResources().getString(R.string.upd_name_camera) + " " + version_cam;
        String fc_info = context.getResources().getString(R.string.upd_name_firmware) + " " + version_fc;
        String op_info = context.getResources().getString(R.string.upd_name_optical_flow) + " " + version_op;
        String fw_info = context.getResources().getString(R.string.upd_name_united_fw);

        StringBuilder sb = new StringBuilder();

        // In firmware mode the summary is one combined version string. For modules outside the
        // plan it passes getCamVersion, getFcVersion or getOpVersion, where planned modules use
        // the *VersionMeta values.
        switch (this.mode) {
            case UPDATE_ALL_FROM_INTERNAL:
                // 0x3f sets bits 0 to 5, so every upload, both waits and the reboot run.
                pendingSteps = 0x3f;
                if (firmwareMode) {
                    String v = VersionUtils.formatVersion(version_cam, version_fc, version_op);
                    sb.append(fw_info).append(" ").append(v);
                } else {
                    sb.append(title);
                    sb.append("<br>");
                    sb.append(cam_info);
                    sb.append("<br>");
                    sb.append(fc_info);
                    sb.append("<br>");
                    sb.append(op_info);
                }
                break;
            case UPDATE_CAM_FC_FROM_INTERNAL:
                // 0x3d is binary 111101: fc and camera upload, both waits, then reboot; the op
                // upload bit 1 is clear.
                pendingSteps = 0x3d;
                if (firmwareMode) {
                    String v = VersionUtils.formatVersion(version_cam, version_fc, deviceInfo.getOpVersion());
                    sb.append(fw_info).append(" ").append(v);
                } else {
                    sb.append(title);
                    sb.append("<br>");
                    sb.append(cam_info);
                    sb.append("<br>");
                    sb.append(fc_info);
                }
                break;
            case UPDATE_CAM_OP_FROM_INTERNAL:
                // 0x3e is binary 111110: op and camera upload, both waits and reboot; the fc
                // upload bit 0 is clear.
                pendingSteps = 0x3e;
                if (firmwareMode) {
                    String v = VersionUtils.formatVersion(version_cam, deviceInfo.getFcVersion(), version_op);
                    sb.append(fw_info).append(" ").append(v);
                } else {
                    sb.append(title);
                    sb.append("<br>");
                    sb.append(cam_info);
                    sb.append("<br>");
                    sb.append(op_info);
                }
                break;
            case UPDATE_FC_OP_FROM_INTERNAL:
                // 0x2b is binary 101011: fc and op upload, the fc/op wait and reboot, with no
                // camera steps.
                pendingSteps = 0x2b;
                if (firmwareMode) {
                    String v = VersionUtils.formatVersion(deviceInfo.getCamVersion(), version_fc, version_op);
                    sb.append(fw_info).append(" ").append(v);
                } else {
                    sb.append(title);
                    sb.append("<br>");
                    sb.append(fc_info);
                    sb.append("<br>");
                    sb.append(op_info);
                }
                break;
            case UPDATE_FC_FROM_INTERNAL:
                // 0x29 is binary 101001: fc upload, the fc/op wait, then reboot.
                pendingSteps = 0x29;
                if (firmwareMode) {
                    String v = VersionUtils.formatVersion(deviceInfo.getCamVersion(), version_fc, deviceInfo.getOpVersion());
                    sb.append(fw_info).append(" ").append(v);
                } else {
                    sb.append(title);
                    sb.append("<br>");
                    sb.append(fc_info);
                }
                break;
            case UPDATE_OP_FROM_INTERNAL:
                // 0x2a is binary 101010: op upload, the fc/op wait, then reboot.
                pendingSteps = 0x2a;
                if (firmwareMode) {
                    String v = VersionUtils.formatVersion(deviceInfo.getCamVersion(), deviceInfo.getFcVersion(), version_op);
                    sb.append(fw_info).append(" ").append(v);
                } else {
                    sb.append(title);
                    sb.append("<br>");
                    sb.append(op_info);
                }
                break;
            case UPDATE_CAM_FROM_INTERNAL:
                // 0x34 is binary 110100: camera upload, the camera wait, then reboot.
                pendingSteps = 0x34;
                if (firmwareMode) {
                    String v = VersionUtils.formatVersion(version_cam, deviceInfo.getFcVersion(), deviceInfo.getOpVersion());
                    sb.append(fw_info).append(" ").append(v);
                } else {
                    sb.append(title);
                    sb.append("<br>");
                    sb.append(cam_info);
                }
                break;
            case UPDATE_ALL_FROM_SDCARD:
            case UPDATE_ALL_ONLY_UPLOAD:
                // The HTML marks each expected file as found or not found using the bits from
                // checkFiles.
                foundFileFlags = checkFiles(this.mode);
                if (firmwareMode) {
                    String v = VersionUtils.formatVersion(version_cam, version_fc, version_op);
                    sb.append(fw_info).append(" ").append(v);
                } else {
                    sb.append("Root Path: " + updateDirPath + "<br>");
                    sb.append("Camera file: " + cameraFileName + " ");
                    sb.append((foundFileFlags & 1) != 0 ? "<b><font color=\"red\"> found </font></b>" : "<b><font color=\"gray\"> not found </font></b>");
                    sb.append("<br>");
                    sb.append("FC file: " + fcFileName + " ");
                    sb.append((foundFileFlags & 2) != 0 ? "<b><font color=\"red\"> found </font></b>" : "<b><font color=\"gray\"> not found </font></b>");
                    sb.append("<br>");
                    sb.append("OP file: " + opFileName + " ");
                    sb.append((foundFileFlags & 4) != 0 ? "<b><font color=\"red\"> found </font></b>" : "<b><font color=\"gray\"> not found </font></b>");
                }
                break;
            case UPDATE_CAM_FROM_SDCARD:
                foundFileFlags = checkFiles(this.mode);
                if (firmwareMode) {
                    String v = VersionUtils.formatVersion(version_cam, deviceInfo.getFcVersion(), deviceInfo.getOpVersion());
                    sb.append(fw_info).append(" ").append(v);
                } else {
                    sb.append("Root Path: " + updateDirPath + "<br>");
                    sb.append("Camera file: " + cameraFileName + " ");
                    sb.append((foundFileFlags & 1) != 0 ? "<b><font color=\"red\"> found </font></b>" : "<b><font color=\"gray\"> not found </font></b>");
                }
                break;
        }
        // Html.fromHtml parses the markup, and toString passes plain text to the listener, with
        // the <br> tags turned into line breaks.
        listener.onComplete(Html.fromHtml(sb.toString()).toString());
    }

    /**
     * In firmware mode the messages use the combined firmware texts and leave out file names and
     * step numbers.
     */
    public void setFirmwareMode(boolean firmwareMode) {
        this.firmwareMode = firmwareMode;
    }

    public boolean isWaiting() {
        return waiting;
    }

    /**
     * Copies asset paths and file names from DroneVersions; startUpdate's file checks and every
     * upload depend on this having run.
     */
    public void loadFileNames() {
        cameraAssetName = deviceInfo.getCamFilePath();
        fcAssetName = deviceInfo.getFcFilePath();
        opAssetName = deviceInfo.getOpFilePath();

        cameraFileName = deviceInfo.getCamFileName();
        fcFileName = deviceInfo.getFcFileName();
        opFileName = deviceInfo.getOpFileName();
    }

    /**
     * Ends a restart wait: result code 0 moves on through message 43, and any other code fails
     * through sendFailure, which picks its text by code.
     */
    public void onWaitResult(int result_code) {
        waiting = false;
        handler.removeMessages(41);

        if (result_code == 0) {
            handler.sendEmptyMessage(43);
        } else {
            sendFailure(result_code);
        }

    }

    /**
     * Runs one step and returns; the next call comes from the handler when that step's result
     * arrives.
     */
    public void runNextStep() {
        switch (mode) {
            case UPDATE_ALL_FROM_INTERNAL:
            case UPDATE_FC_FROM_INTERNAL:
            case UPDATE_OP_FROM_INTERNAL:
            case UPDATE_CAM_FROM_INTERNAL:
            case UPDATE_FC_OP_FROM_INTERNAL:
            case UPDATE_CAM_FC_FROM_INTERNAL:
            case UPDATE_CAM_OP_FROM_INTERNAL: {
                // step bits: 0 fc, 1 op, 2 camera upload, 3 wait fc/op, 4 wait camera, 5 reboot
                int step = 0;
                // Finds the lowest set bit. For 0x29 (fc, wait fc/op, reboot) step 0 runs first,
                // then step 3 after bit 0 is cleared, then step 5. When no bit is set, the loop
                // stops at step 6, and the default branch reports failure with the step number.
                while ((pendingSteps & (1 << step)) == 0) {
                    if (step > 5) {
                        break;
                    }
                    step++;
                }

                // Stored so that the upload and wait handlers know which bit to clear.
                currentStep = step;
                switch (currentStep) {
                    case 0: {
                        uploadAsset(fcAssetName, fcFileName, true);
                    }
                    break;
                    case 1: {
                        uploadAsset(opAssetName, opFileName, true);
                    }
                    break;
                    case 2: {
                        uploadAsset(cameraAssetName, cameraFileName, true);
                    }
                    break;
                    case 3: {
                        waitForStartup(TYPE_FC_OP);
                    }
                    break;
                    case 4: {
                        waitForStartup(TYPE_CAMERA);
                    }
                    break;
                    case 5: {
                        finishRebooting();
                    }
                    break;
                    default: {
                        Log.e("WifiUpdateProcess", "updateAll unknown steps = " + currentStep);
                        Message msg = handler.obtainMessage(47, context.getString(R.string.upd_failed) + (firmwareMode ? "" : (" step: " + currentStep)));
                        handler.sendMessage(msg);
                    }
                }
            }
            break;
            case UPDATE_ALL_FROM_SDCARD:
            case UPDATE_ALL_ONLY_UPLOAD:
            case UPDATE_CAM_FROM_SDCARD: {
                // With no file found there is nothing to run, so the sequence ends with the
                // no-file message.
                if (foundFileFlags == 0) {
                    Message msg = handler.obtainMessage(47, context.getString(R.string.upd_no_file));
                    handler.sendMessage(msg);
                    return;
                }

                // A missing file skips its step by posting message 48, which increments uploadStep
                // and calls back here through the handler, not by direct recursion. Example: with
                // flags 1 (camera only), steps 0 and 1 are skipped, step 2 uploads, step 3 is
                // skipped since flags & 6 is 0, step 4 waits for the camera and step 5 reboots.
                switch (uploadStep) {
                    case 0: {
                        if ((foundFileFlags & 2) != 0) {
                            //upload fc
                            File uploadFc = new File(updateDirPath + fcFileName);
                            uploadFile(uploadFc, true);
                            return;
                        } else {
                            this.handler.sendEmptyMessage(48);
                            return;
                        }
                    }
                    case 1: {
                        if ((foundFileFlags & 4) != 0) {
                            //upload op
                            File uploadOp = new File(updateDirPath + opFileName);
                            uploadFile(uploadOp, true);
                            return;
                        } else {
                            this.handler.sendEmptyMessage(48);
                            return;
                        }
                    }
                    case 2: {
                        if ((foundFileFlags & 1) != 0) {
                            //upload camera
                            File uploadCamera = new File(updateDirPath + cameraFileName);
                            uploadFile(uploadCamera, true);
                            return;
                        } else if (mode == UpdateMode.UPDATE_ALL_ONLY_UPLOAD) {
                            Message msg = handler.obtainMessage(47, context.getString(R.string.upd_upload_success));
                            handler.sendMessage(msg);
                            return;
                        } else {
                            this.handler.sendEmptyMessage(48);
                            return;
                        }
                    }
                    case 3: {
                        // 6 covers both the fc bit 2 and the op bit 4: one restart handles both
                        // modules.
                        if ((foundFileFlags & 6) != 0) {
                            waitForStartup(TYPE_FC_OP);
                        } else {
                            this.handler.sendEmptyMessage(48);
                        }
                    }
                    break;
                    case 4: {
                        if ((foundFileFlags & 1) != 0) {
                            waitForStartup(TYPE_CAMERA);
                        } else {
                            this.handler.sendEmptyMessage(48);
                        }
                    }
                    break;
                    case 5: {
                        finishRebooting();
                    }
                    break;
                    default: {
                        Log.e("WifiUpdateProcess", "updateAll unknown steps = " + uploadStep);
                        Message msg = handler.obtainMessage(47, context.getString(R.string.upd_failed) + (firmwareMode ? "" : (" step: " + uploadStep)));
                        handler.sendMessage(msg);
                    }
                }
            }
            break;
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it is tied to the Looper of the thread
     * that creates this object, and all the state changes below run on that thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            String msgStr = null;
            switch (msg.what) {
                // No restart answer came within 120 s: it powers off the drone without a listener
                // and ends with the timeout text.
                case 41: { //timeout
                    waiting = false;

                    controller.powerOff(null);
                    finishWithError(context.getString(R.string.upd_timeout));
                }
                break;

                // arg1 is the upload result and arg2 the reportResult flag. A successful upload
                // that reports its result clears the current internal bit and advances uploadStep.
                // Each mode uses only its own counter, so changing both is fine. Only an
                // ONLY_UPLOAD camera upload at step 2 ends as a final success.
                case 42: { //upload complete
                    if (msg.arg1 == 1) {
                        if (msg.arg2 == 1) {
                            if (uploadStep == 2 && mode == UpdateMode.UPDATE_ALL_ONLY_UPLOAD) {
                                msgStr = context.getString(R.string.upd_upload_success);
                            } else {
                                msgStr = (firmwareMode ? "" : (currentFileName + ": ")) + context.getString(R.string.upd_upload_success_wait);
                                pendingSteps = pendingSteps & ~(1 << currentStep);
                                uploadStep++;
                                // onError also carries progress texts here, as it does for message
                                // 46.
                                listener.onError(msgStr);

                                runNextStep();
                                break;
                            }
                        } else {
                            msgStr = (firmwareMode ? "" : (currentFileName + ": ")) + context.getString(R.string.upd_upload_success);
                        }
                    } else {
                        msgStr = (firmwareMode ? "" : (currentFileName + ": ")) + context.getString(R.string.upd_upload_failed);
                    }

                    finishWithError(msgStr);
                }
                break;

                // In the internal modes currentStep is 3 or 4 during a wait, so that bit is
                // cleared and the sequence continues. Otherwise, an sdcard wait at uploadStep 3 or
                // 4 moves to the next step. Any other state ends with the finish text.
                case 43: { //update cam or fc_op complete
                    if (currentStep != 3 && currentStep != 4) {
                        if (uploadStep == 3 || uploadStep == 4) {
                            uploadStep++;
                            runNextStep();
                            break;
                        }

                        finishWithError(context.getString(R.string.upd_finish));
                        break;
                    }

                    pendingSteps = pendingSteps & ~(1 << currentStep);
                    runNextStep();
                }
                break;

                // arg1 1 picks the delete-finished text; any other value picks the delete-failed
                // text. Either way the sequence ends.
                case 44: {
                    int textId = msg.arg1 == 1 ? R.string.upd_delete_file_finish : R.string.upd_delete_file_failed;
                    String s = context.getString(textId);
                    finishWithError((firmwareMode ? "" : (currentFileName + ": ")) + s);
                }
                break;

                // Turns a failure code into text. Codes 3 (op) and 6 (fc) also power off the
                // drone; 8 and 9 are HTTP failures for the camera and fc. Any other code is shown
                // as a number unless firmware mode is set.
                case 45: {
                    String msgText = null;
                    int failureCode = msg.arg1;
                    switch (failureCode) {
                        case 3:
                            controller.powerOff(null);
                            msgText = context.getString(firmwareMode ? R.string.upd_fw_failed : R.string.upd_op_failed);
                            break;
                        case 6:
                            controller.powerOff(null);
                            msgText = context.getString(firmwareMode ? R.string.upd_fw_failed : R.string.upd_fc_failed);
                            break;
                        case 9:
                            msgText = context.getString(firmwareMode ? R.string.upd_fw_http_response_failed : R.string.upd_fc_http_response_failed);
                            break;
                        case 8:
                            msgText = context.getString(firmwareMode ? R.string.upd_fw_http_response_failed : R.string.upd_cam_http_response_failed);
                            break;
                        default:
                            msgText = context.getString(R.string.upd_failed) + (firmwareMode ? "" : (": " + msg.arg1));
                            break;
                    }
                    finishWithError(msgText);
                }
                break;

                // Progress text only; the sequence state is unchanged.
                case 46: {
                    listener.onError((String) msg.obj);
                }
                break;

                // Ends the sequence with the given text.
                case 47: {
                    finishWithError((String) msg.obj);
                }
                break;
                // Skip or advance request from runNextStep in the sdcard modes.
                case 48: {
                    uploadStep++;
                    runNextStep();
                }
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Declared after the handler but set before any message is handled; it defaults to per-module
     * messages.
     */
    private boolean firmwareMode = false;

}
