/*
 * Base activity for a drone remote-control screen that, once a trusted Wi-Fi link is up, sets up a
 * camera controller, polls it on a timer, and passes each command result to overridable callbacks.
 * onCreate loads sounds, settings and the control sender. onResume starts a background thread that
 * sends stick values about every 60 ms, and starts telemetry. onWifiConnected builds the camera
 * link once per connection and starts the status and battery loops. onPause stops all of it. Flags
 * such as wifiConnected, isPaused, statusReceived and droneState are shared between the UI thread
 * and the control thread and gate which commands and packets go out.
 */
package com.quasavo.pocketdrone;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.quasavo.settings.AppSettings;
import com.quasavo.util.CommonUtil;
import com.dalrorio.camera.CameraClient;
import com.dalrorio.camera.CameraFactory;
import com.dalrorio.camera.CameraRequest;
import com.dalrorio.camera.ElanVersion;
import com.dalrorio.device2.DroneVersions;
import com.dalrorio.network.Telemetry;
import com.dalrorio.rc.ControlSenderFactory;
import com.dalrorio.rc.ControllerData;
import com.dalrorio.rc.SendControlData;

/**
 * Common function for devices.
 */
public abstract class MainBaseActivity extends BaseWifiActivity implements CameraRequest.CommandListener, DroneVersions.LoadListener, Telemetry.TelemetryCallback {
    private static String logTag = "MainBaseActivity";

    /**
     * Vibrator pattern of alternating off and on times in milliseconds, starting with a delay. It
     * is played with repeat index 0, so it loops until cancelVibration is called.
     */
    private static final long[] warningVibratePattern = new long[]{500, 500, 500, 500};
    private static final long[] pauseVibratePattern = new long[]{0, 2000, 0, 2000};

    /**
     * Null whenever no control thread is running; the start and stop helpers check it, so at most
     * one thread exists at a time.
     */
    private ControlThread controlThread;
    /**
     * Created in init and released in onDestroy; the play methods rely on it being set between
     * those two calls.
     */
    private SoundPool soundPool;
    private int soundCameraClick;
    private int soundVideoRecord;
    private int soundWarningTone;
    private int soundCameraFocus;
    /**
     * Created when the activity is constructed, so every posted runnable runs on the main thread;
     * the polling loops, hint timeouts and cooldown reset all share this queue.
     */
    private Handler handler = new Handler();
    /**
     * Null until setupCamera runs and again after onPause; sendCameraCommand does nothing while it
     * is null.
     */
    private CameraFactory.CameraController cameraHelper;
    private SendControlData controlData;
    private Vibrator vibrator;
    /**
     * Last level accepted by onBatteryLevel; batteryMonitor checks it against the settings
     * thresholds every two seconds.
     */
    private int batteryLevel;
    private Telemetry telemetry = Telemetry.createInstance();
    /**
     * Makes setupCamera run only once per connection; onWifiDisconnected and onPause clear it so
     * the next onWifiConnected rebuilds the camera link.
     */
    private boolean initialized = false;

    /**
     * Last mode sent with command 0; a successful result 6 copies it into the settings.
     */
    private int mode;
    /**
     * Only ever set to true, by a flight status whose landing flag is set; from then on each
     * cameraStatusTask cycle also requests flight status.
     */
    private boolean landingRecording = false;
    protected boolean batteryWarm = false;
    protected boolean warningCooldown = false;

    public ProgressBar loadingBar;
    protected ProgressBar progressBar;
    public AppSettings settings;
    protected int flightState;
    public boolean isPaused, recording, wifiConnected, photoPending, sdSpaceChecked, videoPending, landingPending, stopPending;
    /**
     * Incremented by recordTimer, seeded from a result 5 with a positive time, and reset to 0 when
     * a stop succeeds.
     */
    private int recordingSeconds = 0;
    /**
     * Written by the control thread on every loop pass and packed into the outgoing controller
     * data.
     */
    protected float roll, pitch, yaw, throttle;
    protected int droneState, trimRoll, trimPitch;
    public boolean statusReceived;
    public boolean autoLanding;
    public boolean followMode;

    /**
     * Registers this activity for telemetry events; onTelemetryEvent handles them.
     */
    private void startTelemetry() {
        telemetry.start();
        telemetry.addTelemetryCallback(this);
    }

    /**
     * Destroys the same instance that startTelemetry will start again on the next resume, because
     * the field is assigned only once.
     */
    private void stopTelemetry() {
        if (telemetry != null) {
            telemetry.removeTelemetryCallback(this);
            telemetry.destroy();
        }
    }

    /**
     * Runs once a second after it is first posted, but counts only while recording is true.
     * Removing pending copies before reposting keeps a single copy queued. onResult starts it, a
     * successful stop removes it, and stopHandlers cancels it.
     */
    private Runnable recordTimer = new Runnable() {
        @Override
        public void run() {
            if (recording) {
                recordingSeconds++;
                onRecordingTick(recordingSeconds);
            }
            handler.removeCallbacks(recordTimer);
            handler.postDelayed(recordTimer, 1000);
        }
    };
    /**
     * One six-second polling cycle. It requests battery level (command 9) at once, flight status
     * (8) at 1.5 s if landingRecording is set, battery again at 3 s, then free space (7) at 4.5 s
     * while recording or battery otherwise, and reschedules itself at 6 s. Every request goes
     * through sendCameraCommand, so requests still queued after a pause or disconnect do nothing.
     */
    private Runnable cameraStatusTask = new Runnable() {
        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sendCameraCommand(9, 0);
                }
            });
            if (landingRecording) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendCameraCommand(8, 0);
                    }
                }, 1500);
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendCameraCommand(9, 0);
                }
            }, 3000);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendCameraCommand(recording ? 7 : 9, 0);
                }
            }, 4500);
            handler.removeCallbacks(cameraStatusTask);
            handler.postDelayed(cameraStatusTask, 6000);
        }
    };
    /**
     * Low voltage is checked first. For example, a level that is low plays the normal warning. A
     * level that is not low but critical plays the serious one. Anything else, or any level during
     * warningCooldown, cancels vibration. The looping vibration is restarted on every two-second
     * pass while a warning holds.
     */
    private Runnable batteryMonitor = new Runnable() {
        @Override
        public void run() {
            if (wifiConnected) {
                if (!settings.isVoltageLow(batteryLevel) || warningCooldown) {
                    if (!settings.isVoltageCritical(batteryLevel) || warningCooldown) {
                        cancelVibration();
                    } else {
                        playSeriousVoltageWarning(batteryLevel);
                        vibrate(warningVibratePattern, 0);
                    }
                } else {
                    playVoltageWarning(batteryLevel);
                    vibrate(warningVibratePattern, 0);
                }
            }
            handler.removeCallbacks(batteryMonitor);
            handler.postDelayed(batteryMonitor, 2000);
        }
    };

    /**
     * Removes only the three repeating tasks. One-off runnables that are already queued (delayed
     * camera requests, hint hiding, cooldown reset) still run later.
     */
    private void stopHandlers() {
        handler.removeCallbacks(cameraStatusTask);
        handler.removeCallbacks(batteryMonitor);
        handler.removeCallbacks(recordTimer);
    }

    // bitwise AND, used to test single status flags
    private int mask(int value, int bits) {
        return value & bits;
    }

    /**
     * Runs from onCreate; controlData must exist before the control thread sends and before
     * onDestroy releases it.
     */
    private void init() {
        flightState = 0;
        statusReceived = false;
        droneState = 0;
        controlData = ControlSenderFactory.create(1);
        vibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
        loadSounds();
        loadSettings();
    }

    /**
     * Bits 0 to 2 of the error status; a set bit marks the item as absent. For example, warnings =
     * 0b101 clears hasSDCard and hasOpticalFlow.
     */
    private void checkWarnings(int warnings) {
        // Shifting and masking with 0x01 gives 0 or 1, so != 1 means the bit is clear and the item
        // is present.
        boolean hasSDCard = mask(warnings, 0x01) != 1;
        boolean hasSonarOrDistance = mask(warnings >> 1, 0x01) != 1;
        boolean hasOpticalFlow = mask(warnings >> 2, 0x01) != 1;

        // All missing items are joined with newlines into a single toast rather than one toast
        // each.
        if (!hasSDCard || !hasSonarOrDistance || !hasOpticalFlow) {
            String message = "";
            if (!hasSDCard)
                message += getResources().getString(R.string.warning_sd) + "\n";
            if (!hasSonarOrDistance)
                message += getResources().getString(R.string.warning_sonar) + "\n";
            if (!hasOpticalFlow)
                message += getResources().getString(R.string.warning_optical_camera);
            CommonUtil.showShortToast(this, message);
        }
    }

    private void loadSettings() {
        settings = AppSettings.getInstance(this);
    }

    /**
     * Drops any previous controller before getting a new one. It then sends, in order: set date
     * (6), camera mode (0, with 1 if the setting is 1, else 0), recording state (4), record time
     * (5), version load (10), flight status (8) and free space (7), and starts both polling loops.
     * Nothing is sent if wifiConnected is false or the activity is paused.
     */
    private void setupCamera() {
        if (cameraHelper != null) {
            cameraHelper.reset();
            cameraHelper = null;
        }
        cameraHelper = CameraFactory.getCamera(100);
        cameraHelper.attach(this);
        sendCameraCommand(6, 0);
        int cameraMode = settings.getCameraMode();
        if (cameraMode == 1) {
            sendCameraCommand(0, 1);
        } else {
            sendCameraCommand(0, 0);
        }
        sendCameraCommand(4, 0);
        sendCameraCommand(5, 0);
        sendCameraCommand(10, 0);
        sendCameraCommand(8, 0);
        sendCameraCommand(7, 0);
        handler.post(cameraStatusTask);
        handler.post(batteryMonitor);
    }

    private void loadSounds() {
        // At most two sounds play at once; each load returns the id that the play methods pass
        // back to the pool.
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        soundCameraClick = soundPool.load(this, R.raw.camera_click, 1);
        soundVideoRecord = soundPool.load(this, R.raw.video_record, 1);
        soundWarningTone = soundPool.load(this, R.raw.warning_tone, 1);
        soundCameraFocus = soundPool.load(this, R.raw.camera_focus, 1);
    }

    private void releaseSounds() {
        soundPool.release();
        soundPool = null;
    }

    /**
     * The constructor already sets running to true; the null check stops a second thread from
     * being started on repeated resumes.
     */
    private void startControlThread() {
        if (controlThread == null) {
            controlThread = new ControlThread();
            controlThread.running = true;
            controlThread.start();
        }
    }

    /**
     * Clearing the volatile running flag ends the loop within about one 60 ms sleep, and join
     * waits for that. If the join is interrupted, the error is logged and the reference is still
     * dropped.
     */
    private void stopControlThread() {
        if (controlThread != null) {
            controlThread.running = false;
            try {
                controlThread.join();
            } catch (InterruptedException e) {
                Log.e(logTag, "mControlThread:" + e.getMessage());
            }
            controlThread = null;
        }
    }

    @Override
    public void onWifiConnected() {
        super.onWifiConnected();
        wifiConnected = true;
        // Settings are reloaded on every connection, while camera setup happens only when
        // initialized is false.
        loadSettings();
        if (!initialized) {
            setupCamera();
            initialized = true;
        }
    }

    /**
     * flightState stays 0 until onLoaded sets 1 or 2, so photos are ignored before version info
     * has loaded. The camera is forced to mode 0 first. Mode 2 plays the focus sound, otherwise
     * the shutter sound. Then the photo command carries the shot count and free space is
     * requested.
     */
    public void takePhoto(int multipleShot) {
        if (flightState == 0) {
            return;
        }
        if (settings.getCameraMode() != 0) {
            sendCameraCommand(0, 0);
        }
        if (flightState == 2) {
            // snap supported
            playSnapSound();
        } else {
            playShutter(multipleShot);
        }
        sendCameraCommand(1, multipleShot);
        sendCameraCommand(7, 0);
    }

    public void onPhotoProgress(int taken, int total) {

    }

    @Override
    public void onResult(int what, int resultCode, Object extraInfo) {
        switch (what) {
            case 1: {
                if (resultCode == 100) {
                    onPhotoResult(true);
                } else {
                    onPhotoResult(false);
                }
                return;
            }
            case 3: {
                if (resultCode == 100) {
                    onRecordStarted(true, true);
                    break;
                }
                onRecordStarted(false, false);
                return;
            }
            // A successful stop halts the counter and puts the camera back in mode 0 if the saved
            // mode is not 0.
            case 4: {
                if (resultCode == 100) {
                    onRecordStopped(true, true);
                    handler.removeCallbacks(recordTimer);
                    recordingSeconds = 0;
                    if (settings.getCameraMode() != 0) {
                        sendCameraCommand(0, 0);
                    }
                    return;
                }
                onRecordStopped(false, false);
                return;
            }
            // A positive time means recording is already running. For example, extra 42 saves mode
            // 1, reports started, and sets the counter so the next tick reports 43. Zero or less
            // saves mode 0. A non-Integer extra is logged and reported as a failure.
            case 5: {
                if (resultCode == 100) {
                    if (extraInfo instanceof Integer) {
                        int seconds = (Integer) extraInfo;
                        if (seconds > 0) {
                            settings.setCameraMode(1);
                            onVideoStarted(true, true, seconds);
                            recordingSeconds = seconds;
                            break;
                        }
                        settings.setCameraMode(0);
                        onVideoStarted(true, false, 0);
                        return;
                    }
                    Log.e(logTag, "extra_info is not Integer");
                }
                onVideoStarted(false, false, 0);
                return;
            }
            case 6: {
                if (resultCode == 100) {
                    // mode holds whatever command 0 last sent, so this writes the camera's current
                    // mode into the settings.
                    settings.setCameraMode(mode);
                    Log.d(logTag, "CURRENT MODE IS" + mode);
                    onLandingDone(true);
                    return;
                }
                onLandingDone(false);
                return;
            }
            // Free space may arrive as a Long or inside PlugInInfo. A null extra on success
            // returns without any callback, while other types report failure with -1.
            case 9: {
                if (resultCode == 100) {
                    if (extraInfo == null) {
                        return;
                    }
                    try {
                        long freeSize;
                        if (extraInfo instanceof Long) {
                            freeSize = ((Long) extraInfo).longValue();
                        } else if (extraInfo instanceof CameraClient.PlugInInfo) {
                            CameraClient.PlugInInfo plugInInfo = (CameraClient.PlugInInfo) extraInfo;
                            freeSize = plugInInfo.freeSpace;
                        } else {
                            Log.e(logTag, " extra_info is not Long");
                            onSdFreeSpace(false, -1);
                            return;
                        }

                        onSdFreeSpace(true, freeSize);
                        return;
                    } catch (NumberFormatException e) {
                        Log.e(logTag, " get sd free space error. -->" + e.getMessage());
                    }
                }
                onSdFreeSpace(false, -1);
                return;
            }
            case 10: {
                // The level arrives as a decimal string; parse failure or a wrong type reports
                // failure with level 0.
                if (resultCode == 100 && extraInfo instanceof String) {
                    try {
                        String level = (String) extraInfo;
                        int levelInt = Integer.parseInt(level);
                        onBatteryLevel(true, levelInt);
                        return;
                    } catch (NumberFormatException e) {
                        Log.e(logTag, " get battery level error. -->" + e.getMessage());
                    }
                }
                onBatteryLevel(false, 0);
                return;
            }
            case 14: {
                // A status with the landing flag only turns on landingRecording. Otherwise its
                // mode field is passed on as the battery level.
                if (resultCode == 100 && extraInfo instanceof CameraClient.FlightStatus) {
                    CameraClient.FlightStatus flightStatus = (CameraClient.FlightStatus) extraInfo;
                    onFlightStatus(true, flightStatus);
                    if (flightStatus.landing) {
                        landingRecording = true;
                    } else {
                        onBatteryLevel(true, flightStatus.mode);
                    }
                } else {
                    onFlightStatus(false, null);
                }
                return;
            }
            case 16: {
                return;
            }
            case 20: {
                if (resultCode == 100) {
                    if (extraInfo instanceof CameraClient.TrimOffset) {
                        onTrimOffset(true, (CameraClient.TrimOffset) extraInfo);
                        return;
                    }
                    Log.v(logTag, "extra_info is not TrimOffset");
                }
                onTrimOffset(false, null);
                return;
            }
            case 21: {
                if (resultCode == 100) {
                    onTakeoffChanged(true);
                } else {
                    onTakeoffChanged(false);
                }
                return;
            }
            case 27: {
                if (resultCode == 100) {
                    if (extraInfo instanceof Boolean) {
                        onRecordToggle(true, (Boolean) extraInfo);
                        return;
                    }
                    Log.e(logTag, "toggle record exception" + extraInfo);
                }
                onRecordToggle(false, false);
                return;
            }
            default:
                return;
        }
        // recording is running: restart the record timer
        handler.removeCallbacks(recordTimer);
        handler.postDelayed(recordTimer, 1000);
    }

    public void showMessage(Context context, int resId) {
        CommonUtil.showToast(context, resId);
    }

    public void showMessageWithDuration(Context context, int resId, int style) {
        CommonUtil.showToastResId(context, resId, style);
    }

    public void onWifiChanged(boolean status) {

    }

    /**
     * autoLanding latches on when the level reaches the auto-landing threshold while flying
     * (droneState 1) outside the cooldown. It is cleared only when droneState reads 0, not when
     * the level recovers.
     */
    public void onBatteryLevel(boolean success, int level) {
        if (success) {
            batteryLevel = level;
            if (settings.isAutoLandingVoltage(batteryLevel) && droneState == 1 && !warningCooldown) {
                autoLanding = true;
            }
            if (droneState == 0) {
                autoLanding = false;
            }
        }
    }

    /**
     * Acts on the first successful report while sdSpaceChecked is false. The argument is true only
     * for 1 to 10 inclusive: 10 gives true, while 0 and 11 give false.
     */
    public void onSdFreeSpace(boolean success, long freeSpace) {
        if (success && !sdSpaceChecked) {
            sdSpaceChecked = true;
            onWifiChanged(freeSpace <= 10 && freeSpace > 0);
        }
    }

    public void onVersionInfo(boolean success, ElanVersion version) {
        if (success && version != null) {
            // Forwards the flight controller version as a text message through the control sender.
            controlData.sendMessage("fc_version=" + version.fcVersion);
        }
    }

    public void onFlightStatus(boolean success, CameraClient.FlightStatus status) {
        if (success) {
            int state;
            if (status != null) {
                // Only the first status after each connect sets droneState here: state 0 stays 0
                // and any other value becomes 1. It also fixes batteryWarm from mode >= 76. After
                // that, droneState comes from the control thread's getDroneState.
                if (!statusReceived) {
                    // actual flight state
                    int value = status.state;
                    if (value == 0) {
                        state = 0;
                    } else {
                        state = 1;
                    }

                    droneState = state;
                    onDroneState(state);
                    statusReceived = true;
                    batteryWarm = status.mode >= 76;
                }

                // Bits 21 to 24 of statusFlags are each tested on every status, so the warning
                // toasts repeat for as long as a bit stays set.
                if (mask(status.statusFlags >> 21, 0x01) == 1) {
                    //Flag is set
                    onFlagSet();
                }
                if (mask(status.statusFlags >> 22, 0x01) == 1) {
                    if (droneState == 1)
                        CommonUtil.showShortToast(this, getResources().getString(R.string.warning_att_level));
                }
                if (mask(status.statusFlags >> 23, 0x01) == 1) {
                    CommonUtil.showShortToast(this, getResources().getString(R.string.warning_sensor_initializing));
                }
                if (mask(status.statusFlags >> 24, 0x01) == 1) {
                    if (status.state == 0) {
                        CommonUtil.showShortToast(this, getResources().getString(R.string.warning_low_temperature));
                    } else {
                        CommonUtil.showShortToast(this, getResources().getString(R.string.warning_low_temperature_when_flying));
                    }
                }
                // While the drone is on the ground the cooldown stays off. On the first status in
                // the air, batteryWarm is cleared and a 50-second cooldown starts, during which
                // batteryMonitor warnings and new autoLanding are suppressed. Since batteryWarm is
                // set only on the first status after connect, this fires at most once per
                // connection.
                if (batteryWarm) {
                    if (status.state == 0) {
                        warningCooldown = false;
                    } else if (!warningCooldown) {
                        batteryWarm = false;
                        warningCooldown = true;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                warningCooldown = false;
                            }
                        }, 50000);
                    }
                }

            } else {
                Log.e(logTag, "FlightStatus is null");
            }
        }
    }

    public void onTrimOffset(boolean success, CameraClient.TrimOffset offset) {
        if (success) {
            // result 20 passes a non-null offset only on success; a failure resets both trims to
            // 0.
            trimRoll = offset.roll;
            trimPitch = offset.pitch;
        } else {
            trimPitch = 0;
            trimRoll = 0;
        }
    }

    public void onRecordToggle(boolean success, boolean start) {
        if (success)
            recording = start;
    }

    /**
     * On failure recording keeps its old value, and videoPending then mirrors it either way.
     */
    public void onVideoStarted(boolean success, boolean start, int bitrate) {
        if (success)
            recording = start;
        videoPending = recording;
    }

    public void vibrate(long[] pattern, int repeat) {
        // With repeat 0 the pattern loops from its start until cancel is called.
        vibrator.vibrate(pattern, repeat);
    }

    @Override
    public void onWifiDisconnected() {
        super.onWifiDisconnected();
        // Clearing statusReceived makes the control thread stop sending until a new flight status
        // arrives, and clearing initialized makes the next connection run setupCamera again.
        wifiConnected = false;
        cancelVibration();
        initialized = false;
        statusReceived = false;
    }

    public void onRecordingTick(int seconds) {
    }

    /**
     * Every command is dropped while disconnected, paused or without a controller. Codes not
     * listed below are ignored. Command 0 also records the mode for result 6, and command 10
     * starts a version load only on a trusted network.
     */
    public void sendCameraCommand(int command, int extra) {
        if (!wifiConnected || isPaused || cameraHelper == null) {
            return;
        }
        switch (command) {
            case 0: {
                mode = extra;
                cameraHelper.setCameraMode(this, extra);
                break;
            }
            case 1: {
                cameraHelper.takePhoto(this, extra);
                break;
            }
            case 2: {
                cameraHelper.startRecord(this);
                break;
            }
            case 3: {
                cameraHelper.stopRecord(this);
                break;
            }
            case 4: {
                cameraHelper.requestRecordingState(this);
                break;
            }
            case 5: {
                cameraHelper.requestRecordTime(this);
                break;
            }
            case 6: {
                cameraHelper.setDate(this);
                break;
            }
            case 7: {
                cameraHelper.requestFreeSpace(this);
                break;
            }
            case 8: {
                cameraHelper.requestFlightStatus(this);
                break;
            }
            case 9: {
                cameraHelper.requestBatteryLevel(this);
                break;
            }
            case 10: {
                // A progress indicator is shown only when the load call returns true; onLoaded
                // hides it.
                if (CommonUtil.isTrustedWifi(this, CommonUtil.getWifiInfo(this).getSSID()) &&
                        DroneVersions.getInstance(getApplicationContext()).load(this)) {
                    showProgress(getString(R.string.load_device_info));
                }
                break;
            }
            case 11: {
                cameraHelper.requestTrim(this);
                break;
            }
            case 13: {
                cameraHelper.startCameraUpdate(this);
                break;
            }
            case 14: {
                cameraHelper.toggleRecord(this);
                break;
            }
            default:
                break;
        }
    }

    public void onLandingDone(boolean success) {
        // Only acts when toggleRecording's stop path set landingPending; success is not checked.
        // It passes stopPending, which a successful stop sets, to onFocusChanged.
        if (landingPending) {
            landingPending = false;
            hideHint();
            onFocusChanged(stopPending);
        }
    }

    public void onRecordStarted(boolean success, boolean start) {
        hideHint();
        // videoPending is cleared whether or not the start succeeded; only failure shows a toast.
        if (videoPending) {
            videoPending = false;
        }
        if (success) {
            if (start) {
                recording = true;
            }
        } else {
            showMessageWithDuration(this, R.string.video_recording_failed, 1);
        }
    }

    public void onDroneState(int status) {

    }

    public void onPhotoResult(boolean success) {
        // Set to true on failure as well as success.
        photoPending = true;
        if (!success) {
            showMessageWithDuration(this, R.string.photo_taking_failed, 1);
        }
    }

    public void onRecordStopped(boolean success, boolean stop) {
        if (success) {
            if (stop) {
                recording = false;
                stopPending = true;
            }
        } else {
            showMessageWithDuration(this, R.string.fail_to_stop_recording, 1);
        }
    }

    @Override
    public void onTelemetryEvent(int what) {
        // Event 0 carries the error bits for checkWarnings; event 19 reports photo progress only
        // when a total is known (greater than 0).
        if (what == 0) {
            checkWarnings(telemetry.getDroneErrStatus());
        } else if (what == 19) {
            int taken = telemetry.getPicTaken();
            int total = telemetry.getPicTotal();
            if (total > 0) {
                onPhotoProgress(taken, total);
            }
        }
    }

    public void onFocusChanged(boolean focusSet) {

    }

    public void playShutter(int mode) {
        // The shot count argument does not change the sound that plays.
        soundPool.play(soundCameraClick, 1.0f, 1.0f, 0, 0, 1);
    }

    public void onTakeoffChanged(boolean takeoff) {

    }

    public abstract int getDroneState();

    public void playVoltageWarning(int level) {
        // The level argument is not used; only autoLanding picks the message.
        int message = autoLanding ? R.string.warning_voltage_auto_landing : R.string.warning_voltage;
        soundPool.play(soundWarningTone, 1.0f, 1.0f, 0, 0, 1);
        showMessageWithDuration(this, message, 1);
    }

    public abstract float getRoll();

    public void playSeriousVoltageWarning(int level) {
        // autoLanding takes priority. Otherwise a drone in flight (droneState 1) gets the serious
        // message, and one on the ground gets the normal message.
        int message = autoLanding ? R.string.warning_voltage_auto_landing : droneState == 1 ? R.string.warning_voltage_serious : R.string.warning_voltage;
        soundPool.play(soundWarningTone, 1.0f, 1.0f, 0, 0, 1);
        showMessageWithDuration(this, message, 1);
    }

    public abstract float getPitch();

    public abstract float getYaw();

    public abstract float getThrottle();

    /**
     * The hint and record sound come before the command is sent. Stopping sets landingPending,
     * which onLandingDone later clears. Starting sets videoPending and switches the camera to mode
     * 1 first if needed.
     */
    public void toggleRecording() {
        showHint();
        playRecordSound();
        if (recording) {
            landingPending = true;
            sendCameraCommand(3, 0);
        } else {
            videoPending = true;
            if (settings.getCameraMode() != 1) {
                sendCameraCommand(0, 1);
            }
            sendCameraCommand(2, 0);
        }
    }

    public void onFlagSet() {

    }

    @Override
    public void onBackPressed() {
        int msg = 0;
        // While connected, exit is blocked during recording or flight and a toast is shown
        // instead; in any other case the activity finishes.
        if (recording && wifiConnected) {
            msg = R.string.recording_hint;
        } else if (droneState == 1 && wifiConnected) {
            msg = R.string.land_first;
        } else {
            finish();
        }
        if (msg > 0)
            showMessage(this, msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init needs the Context set up by super.onCreate for sounds and the system service.
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        controlData.release();
        releaseSounds();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isPaused is set first so camera commands stop at once and the control thread zeroes its
        // sticks. The camera link, control thread and telemetry are then torn down, and
        // initialized is cleared so the next connection rebuilds them.
        isPaused = true;
        initialized = false;
        cancelVibration();
        stopHandlers();
        if (cameraHelper != null) {
            cameraHelper.reset();
            cameraHelper = null;
        }
        stopControlThread();
        stopTelemetry();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        settings = AppSettings.getInstance(this);
        // wifiConnected is recomputed from the trusted-SSID check before the control thread
        // starts, so its send condition matches the current network.
        wifiConnected = CommonUtil.isTrustedWifi(this, CommonUtil.getWifiInfo(this).getSSID());
        startControlThread();
        startTelemetry();
    }

    public void playRecordSound() {
        soundPool.play(soundVideoRecord, 1.0f, 1.0f, 0, 0, 1);
    }

    public void playSnapSound() {
        soundPool.play(soundCameraFocus, 1.0f, 1.0f, 0, 0, 1);
    }

    public void cancelVibration() {
        vibrator.cancel();
    }

    public void showHint() {
        // Each call queues its own hide after 5 s, so an earlier call's timer can hide a later
        // hint. loadingBar must be assigned before this runs.
        loadingBar.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideHint();
            }
        }, 5000);
    }

    public void hideHint() {
        loadingBar.setVisibility(View.INVISIBLE);
    }

    public boolean isWarningCooldown() {
        return warningCooldown;
    }

    @Override
    public void onLoaded() {
        // The update is moved to the UI thread so it can touch the progress view. Setting
        // flightState to 1 or 2 here enables takePhoto, with 2 when the snap_hint feature is
        // supported.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                DroneVersions versions = DroneVersions.getInstance(getApplicationContext());
                onVersionInfo(true, versions.getElanVersion());
                flightState = versions.isFeatureSupported("snap_hint") ? 2 : 1;
            }
        });
    }

    // Control thread that exports controller data to Drone
    private class ControlThread extends Thread {
        /**
         * Reused on every pass; set overwrites the four stick values before each send.
         */
        private ControllerData controller;
        private boolean started;
        /**
         * Volatile so that stopControlThread's write on the UI thread is seen by this loop.
         */
        volatile boolean running;

        public ControlThread() {
            controller = new ControllerData();
            running = true;
            setName("Controll Thread");
            started = false;
        }

        private void sendControl() {
            // Sends the latest droneState and followMode along with the stick values.
            controlData.send(controller, 0, droneState, 0, 0, followMode, false, false);
        }

        @Override
        public void run() {
            // The loop runs about every 60 ms. While paused the sticks are zeroed. Packets go out
            // only after a flight status has been received on a connected link. Yaw is negated, so
            // getYaw 0.3 is sent as -0.3. Interrupts are swallowed, so only running ends the loop.
            while (running) {
                droneState = getDroneState();
                if (isPaused) {
                    roll = 0.0f;
                    yaw = 0.0f;
                    pitch = 0.0f;
                    throttle = 0.0f;
                } else {
                    roll = getRoll();
                    pitch = getPitch();
                    yaw = getYaw();
                    throttle = getThrottle();
                }
                if (wifiConnected && statusReceived) {
                    controller.set(roll, pitch, -yaw, throttle);
                    sendControl();
                }
                try {
                    Thread.sleep(60);
                } catch (InterruptedException e) {

                }
            }
        }
    }
}
