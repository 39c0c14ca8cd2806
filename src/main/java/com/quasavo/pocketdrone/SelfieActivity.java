/*
 * Runs the selfie flight screen: a live camera stream on a SurfaceView, a control fragment chosen
 * by the intent extra "mode", a slide control for take-off and landing, and photo and
 * video-recording inputs. Callbacks inherited from the base activity (Wi-Fi, battery, storage,
 * flight status, photo and record results) update the slider, status bar, record toggle and
 * whether the video surface is enabled. The stick getters read values from the control fragment
 * and keep them in shared fields. Actions such as toggleRecording and takePhoto disable inputs,
 * and later callbacks enable them again, so the enable and disable calls must stay paired.
 */
package com.quasavo.pocketdrone;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.quasavo.settings.AppSettings;
import com.quasavo.util.CommonUtil;
import com.dalrorio.camera.CameraClient;
import com.dalrorio.camera.ElanVersion;
import com.dalrorio.player.PlayerListenerAdapter;
import com.dalrorio.player.RtvPlayer;

/**
 * Tapping the video surface starts a photo countdown. Touching the record toggle starts or stops
 * recording. The slider fragment reports a confirmed slide through onSlideConfirmed.
 */
public class SelfieActivity extends MainBaseActivity implements View.OnClickListener, View.OnTouchListener,
        SliderFragment.SliderListener {
    private static String TAG = "SelfieActivity";
    /**
     * Created in createPlayer, released in onDestroy and stopped in onPause. The Wi-Fi gated paths
     * set its data source to start streaming again.
     */
    private RtvPlayer videoStreamer;
    private StatusBarFragment statusBarFragment;
    /**
     * Set only in bindViews. It stays null when the "mode" extra is neither 0 nor 1, and then the
     * stick getters return the stored fields unchanged.
     */
    private ControlBaseFragment controlFragment;
    private SliderFragment sliderFragment;
    private Button emergencyButton;
    private SurfaceView videoView;
    private ImageView selfieModeHint;
    private TextView recordIndicator;
    private TextView delayHint;
    private ToggleButton recordToggle;
    private Chronometer flightTimer;
    /**
     * Set in takePhoto and cleared in onPhotoResult. While it is set, onTouch refuses to start
     * recording.
     */
    private boolean snapShotInProgress;
    /**
     * Records which hint image and which hint setting apply: 0 for the selfie mode, 1 for the
     * motion control mode.
     */
    private int selfieMode;
    /**
     * countdownSetting is the configured delay in seconds. countdownRemaining counts down once per
     * tick of countdownTask.
     */
    private int captureMode, countdownSetting, countdownRemaining;
    /**
     * -1 until the first successful onSdFreeSpace. The "> 0" checks in onClick and onTouch
     * therefore skip the low-space warning before any report has arrived.
     */
    private int freeSpace = -1;
    private boolean flightTimerRunning;
    /**
     * Elapsed-realtime value at the moment the flight timer was paused. 0 means it has never been
     * paused, so the next start uses a fresh base.
     */
    private long timerPauseTime;
    /**
     * Set when a free-space query fails. While set, onTouch ignores the record toggle.
     */
    private boolean photoLimitReached;

    private PlayerListenerAdapter streamListener = new PlayerListenerAdapter() {
        @Override
        public void onCompleted() {
            // Reconnects the stream only while Wi-Fi is up, picking the source from the
            // video-source setting.
            if (wifiConnected) {
                videoStreamer.setDataSource(settings.getVideoSource() == 0 ? CameraClient.DATA_SOURCE_DEFAULT :
                        CameraClient.DATA_SOURCE_ALTERNATE);
            }
        }
    };
    private Handler handler3 = new Handler();
    /**
     * Each run shows the current number and schedules itself one second later, until the count
     * reaches 0. For a delay of 3 it shows 3, 2 and 1 at one-second steps, then takes the photo
     * about three seconds after the first run.
     */
    private Runnable countdownTask = new Runnable() {
        public void run() {
            if (countdownRemaining == 0) {
                takePhoto(captureMode);
                delayHint.setVisibility(View.GONE);
                // Resets the counter so a later countdown starts again from the configured delay.
                handler3.removeCallbacks(countdownTask);
                countdownRemaining = countdownSetting;
            } else {
                showCountdown(countdownRemaining);
                countdownRemaining--;
                handler3.postDelayed(countdownTask, 1000l);
            }
        }
    };

    private void reloadSettings() {
        settings = AppSettings.getInstance(this);
    }

    private void removeFragmentByTag(FragmentTransaction transaction, String tag) {
        Fragment fragment = getFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            transaction.remove(fragment);
        }
    }

    private void setSliderState(String text, int textColor, int[] sliderColor) {
        if (sliderFragment != null) {
            sliderFragment.setSlideText(text, textColor, sliderColor);
        }
    }

    private void setSliderEnabled(boolean enabled) {
        if (sliderFragment != null) {
            sliderFragment.setSlideEnabled(enabled);
        }
    }

    private void showCountdown(final int remainTime) {
        delayHint.setText(String.valueOf(remainTime));
    }

    /**
     * State 0 also clears follow and auto-landing and centres all four sticks, so nothing from the
     * previous flight carries over. Any other state shows the landing text, or the stop-landing
     * text while auto-landing is active.
     */
    private void updateSlider(int droneState) {
        String text;
        int textColor, sliderColor[];
        if (droneState == 0) {
            followMode = autoLanding = false;
            this.droneState = 0;
            roll = pitch = yaw = throttle = settings.neutralValue;

            text = getResources().getString(R.string.slide_to_take_off);
            textColor = R.drawable.slider_green;
            sliderColor = AppSettings.SLIDER_TAKE_OFF_COLORS;
        } else {
            text = getResources().getString(autoLanding ? R.string.slide_to_stop_land : R.string
                    .slide_to_land);
            textColor = R.drawable.slider_red;
            sliderColor = AppSettings.SLIDER_LAND_COLORS;
        }
        setSliderState(text, textColor, sliderColor);
    }

    private void bindViews() {
        selfieModeHint = (ImageView) findViewById(R.id.selfie_mode_hint);
        // The extra chooses between the two control fragments. Any other value leaves
        // controlFragment null and selfieMode at its default.
        int mode = getIntent().getIntExtra("mode", 0);
        if (mode == 0) {
            FragmentTransaction trans = getFragmentManager().beginTransaction();
            SelfieModeFragment fragment = new SelfieModeFragment();
            trans.replace(R.id.selfie_fragment, fragment, "SelfieMode");
            trans.commit();
            controlFragment = fragment;

            selfieModeHint.setImageResource(R.drawable.hint_selfie_mode);
            selfieMode = 0;
        } else if (mode == 1) {
            FragmentTransaction trans = getFragmentManager().beginTransaction();
            SelfieMotionControlModeFragment fragment = new SelfieMotionControlModeFragment();
            trans.replace(R.id.selfie_fragment, fragment, "SelfieMotionControlMode");
            trans.commit();
            controlFragment = fragment;

            selfieModeHint.setImageResource(R.drawable.hint_selfie_motion_control_mode);
            selfieMode = 1;
        }
        videoView = (SurfaceView) findViewById(R.id.real_time_video);
        recordIndicator = (TextView) findViewById(R.id.record_ind);
        recordToggle = (ToggleButton) findViewById(R.id.tog_record);

        emergencyButton = (Button) findViewById(R.id.btn_emergency);
        delayHint = (TextView) findViewById(R.id.delay_hint);

        progressBar = (ProgressBar) findViewById(R.id.selfie_record_hint);
        statusBarFragment = (StatusBarFragment) getFragmentManager().findFragmentById(R.id
                .selfie_status_bar_fragment);
        sliderFragment = (SliderFragment) getFragmentManager().findFragmentById(R.id
                .slider_fragment);
        loadingBar = (ProgressBar) findViewById(R.id.snap_shot_progressbar);
        // Stays hidden until a photo is taken in flight state 2.
        loadingBar.setVisibility(View.INVISIBLE);

        emergencyButton.setOnClickListener(this);
        videoView.setOnClickListener(this);
        // A touch listener instead of a click listener, so that onTouch can consume events and
        // keep the toggle's checked state under the control of the record callbacks.
        recordToggle.setOnTouchListener(this);
        selfieModeHint.setOnClickListener(this);

        flightTimer = (Chronometer) findViewById(R.id.flight_timer);
        // The string-literal comparison is always false, so only develop mode shows and configures
        // the flight timer. Otherwise the timer is hidden.
        if ("global".equals("aee") || settings.isDevelopMode()) {
            flightTimer.setFormat(getString(R.string.flight_timing));
            flightTimerRunning = false;
            timerPauseTime = 0;
        } else {
            flightTimer.setVisibility(View.GONE);
        }

    }

    /**
     * Sizes the video to the full screen width at a 4:3 ratio. A width of 1080 pixels gives a
     * height of 810.
     */
    private void fitVideoToWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        ViewGroup.LayoutParams lp = videoView.getLayoutParams();
        lp.width = dm.widthPixels;
        lp.height = (dm.widthPixels * 3) / 4;
        videoView.setLayoutParams(lp);
    }

    /**
     * Adds the sensor test panel in develop mode and removes it otherwise. Callbacks that fill in
     * the panel look it up by the "SensorTest" tag and skip updates while it is absent.
     */
    private void updateSensorTestPanel() {
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        if (settings.isDevelopMode()) {
            SensorTestFragment fragment = new SensorTestFragment();
            trans.replace(R.id.sensor_test, fragment, "SensorTest");
        } else {
            removeFragmentByTag(trans, "SensorTest");
        }
        trans.commit();
    }

    private void createPlayer() {
        videoStreamer = RtvPlayer.create(3);
        videoStreamer.init(this, 1, false);
        videoStreamer.setSurfaceView(videoView);
        videoStreamer.setListener(streamListener);
    }

    /**
     * Does nothing while Wi-Fi is down. Otherwise it stops a running stream and sets the data
     * source 200 ms later, so the new source is not applied in the same moment as the stop.
     */
    private void restartVideo() {
        if (wifiConnected) {
            if (videoStreamer.isPlaying()) {
                videoStreamer.stop();
            }
            handler3.postDelayed(new Runnable() {
                @Override
                public void run() {
                    videoStreamer.setDataSource(settings.getVideoSource() == 0 ? CameraClient.DATA_SOURCE_DEFAULT
                            : CameraClient.DATA_SOURCE_ALTERNATE);
                }
            }, 200);
        }
    }


    @Override
    public void onWifiConnected() {
        super.onWifiConnected();
        wifiConnected = true;
        // Runs after the field is set, so the inputs enabled by onWifiChanged(false) match the
        // connected state.
        onWifiChanged(false);
    }

    @Override
    public void takePhoto(int mode) {
        snapShotInProgress = true;
        // Blocks the video tap and the record toggle while the drone is in a non-zero flight
        // state, until onPhotoResult enables them again.
        if (flightState != 0) {
            videoView.setEnabled(false);
            recordToggle.setEnabled(false);
        }
        super.takePhoto(mode);
        if (flightState == 2) {
            loadingBar.setVisibility(View.VISIBLE);
            loadingBar.setProgress(0);
        }
    }

    @Override
    public void onPhotoProgress(int progress, int total) {
        super.onPhotoProgress(progress, total);

        loadingBar.setMax(total);
        loadingBar.setProgress(progress);
        // Plays the shutter sound on every progress report, not only once per photo.
        playShutter(0);
    }

    @Override
    public void onWifiChanged(boolean disconnected) {
        super.onWifiChanged(disconnected);
        if (disconnected) {
            recordToggle.setEnabled(false);
            recordToggle.setChecked(false);
        } else {
            recordToggle.setEnabled(true);
        }
        // The video surface is the photo trigger, so it is enabled only while connected.
        videoView.setEnabled(!disconnected);
    }

    @Override
    public void onBatteryLevel(boolean success, int battery) {
        super.onBatteryLevel(success, battery);
        if (success) {
            statusBarFragment.updateBattery(battery, droneState);
            // The string-literal comparison is false, so the condition reduces to low voltage
            // while recording. In that case recording is stopped through toggleRecording.
            if ("global".equals("aee") ? (!flightTimerRunning && statusBarFragment
                    .isLowVoltage()
                    ? recording : false) :
                    (statusBarFragment
                    .isLowVoltage() && recording)) {
                showMessageWithDuration(this, R.string.warning_voltage_stop_record, Toast
                        .LENGTH_SHORT);
                toggleRecording();
            }
        }
        if (settings.isDevelopMode()) {
            if (success) {
                Fragment fragment = getFragmentManager().findFragmentByTag("SensorTest");
                if (fragment != null) {
                    SensorTestFragment sensorTestFragment = (SensorTestFragment) fragment;
                    sensorTestFragment.setVoltageText("Voltage: " + battery);
                }
            }
        }
    }

    @Override
    public void onSdFreeSpace(boolean result, long space) {
        super.onSdFreeSpace(result, space);
        if (result) {
            photoLimitReached = false;
            // The long value is narrowed to int for the threshold checks in onClick and onTouch.
            freeSpace = (int) space;
            statusBarFragment.updateStorage(space);
        } else {
            photoLimitReached = true;
        }
    }

    @Override
    public void onVersionInfo(boolean result, ElanVersion camVersion) {
        super.onVersionInfo(result, camVersion);
        // A failed version query leaves the sensor panel untouched.
        if (!result) {
            return;
        }

        if (settings.isDevelopMode() && camVersion != null) {
            String firmSB = "Firmware : " + camVersion.fcVersion;
            String cameraSB = "Camera : " + camVersion.camVersion;
            String driverSB = "Optical flow : " + camVersion.opVersion;

            Fragment fragment = getFragmentManager().findFragmentByTag("SensorTest");
            if (fragment != null) {
                SensorTestFragment sensorTestFragment = (SensorTestFragment) fragment;
                sensorTestFragment.setFirmwareText(firmSB);
                sensorTestFragment.setCameraText(cameraSB);
                sensorTestFragment.setOpticalText(driverSB);
            }
        }
    }

    @Override
    public void onFlightStatus(boolean result, CameraClient.FlightStatus flightStatus) {
        super.onFlightStatus(result, flightStatus);
        String text = null;
        // Before any status has arrived the slider shows disconnected or ready, depending on
        // Wi-Fi. After that the slider is enabled only when the status query succeeded.
        if (statusReceived) {
            int droneSlider;
            int[] droneSliderText;
            setSliderEnabled(result);
            if (!result) {
                text = getResources().getString(R.string.disconnected);
                droneSlider = R.drawable.slider_gray;
                droneSliderText = AppSettings.SLIDER_DISABLED_COLORS;
                setSliderState(text, droneSlider, droneSliderText);
            } else {
                // In state 0 it shows the take-off prompt. The check below can then override it
                // with the grey ready look and a disabled slider.
                if (getDroneState() == 0) {
                    text = getResources().getString(R.string.slide_to_take_off);
                    droneSlider = R.drawable.slider_green;
                    droneSliderText = AppSettings.SLIDER_TAKE_OFF_COLORS;
                    setSliderState(text, droneSlider, droneSliderText);
                }

                if (flightStatus != null) {
                    // Lock the slider while status flag bit 24 is set and the flying state is 0
                    int check = (flightStatus.statusFlags >> 24) & 1;
                    if (check == 1 && flightStatus.state == 0) {
                        setSliderEnabled(false);
                        text = getResources().getString(R.string.slide_ready);
                        droneSlider = R.drawable.slider_gray;
                        droneSliderText = AppSettings.SLIDER_DISABLED_COLORS;
                        setSliderState(text, droneSlider, droneSliderText);
                    }
                }
            }
        } else {
            if (!wifiConnected) {
                text = getResources().getString(R.string.disconnected);
            } else {
                text = getResources().getString(R.string.slide_ready);
            }
            setSliderState(text, R.drawable.slider_gray, AppSettings.SLIDER_DISABLED_COLORS);
        }

        // Only develop mode runs this block, because the string-literal comparison is false. The
        // flight timer pauses when the flight state becomes 0 and resumes on any other state.
        if ("global".equals("aee") || settings.isDevelopMode()) {
            if (result) {
                if (flightStatus.state == 0) {
                    if (flightTimerRunning) {
                        flightTimer.stop();
                        timerPauseTime = SystemClock.elapsedRealtime();
                        flightTimerRunning = false;
                    }
                } else if ((!flightTimerRunning)) {
                    if (timerPauseTime != 0) {
                        // Shifts the base forward by the time spent paused, so ground time is left
                        // out. Paused at 100 s and resumed at 130 s moves the base 30 s later, and
                        // the display continues where it stopped.
                        flightTimer.setBase(flightTimer.getBase() + (SystemClock
                                .elapsedRealtime() - timerPauseTime));
                    } else {
                        flightTimer.setBase(SystemClock.elapsedRealtime());
                    }
                    flightTimer.start();
                    flightTimerRunning = true;
                }
            }

            // Stops recording on low voltage only while the timer is stopped, which means while
            // the flight state is 0.
            if (!flightTimerRunning && statusBarFragment.isLowVoltage() && recording) {
                showMessageWithDuration(this, R.string.warning_voltage_stop_record, Toast
                        .LENGTH_SHORT);
                toggleRecording();
            }
        }

        if (settings.isDevelopMode()) {
            if (result) {
                Fragment fragment =
                        getFragmentManager().findFragmentByTag("SensorTest");
                if (fragment != null) {
                    SensorTestFragment sensorTestFragment =
                            (SensorTestFragment) fragment;
                    // flightStatus is dereferenced only when result is true, so a failed query
                    // with a null status does not reach this line.
                    sensorTestFragment.setFlightStatus(flightStatus.toString());
                }
            }
        }
    }

    @Override
    public void onTrimOffset(boolean result, CameraClient.TrimOffset trimOffset) {
        super.onTrimOffset(result, trimOffset);
    }

    @Override
    public void onRecordToggle(boolean result, boolean recording) {
        super.onRecordToggle(result, recording);
        if (result) {
            // The indicator changes only on success, but the toggle is always set to the reported
            // recording flag.
            recordIndicator.setVisibility(recording ? View.VISIBLE : View.INVISIBLE);
        }
        recordToggle.setChecked(recording);
    }

    @Override
    public void onVideoStarted(boolean result, boolean recording, final int videoTime) {
        super.onVideoStarted(result, recording, videoTime);
        if (recording) {
            // The indicator's visibility follows the parameter. The toggle and the video tap
            // follow the activity's recording field.
            recordIndicator.setText("global".equals("aee") ? CommonUtil.formatDuration
                    (videoTime) : "REC");
        }
        recordIndicator.setVisibility(recording ? View.VISIBLE : View.INVISIBLE);
        recordToggle.setChecked(this.recording);
        videoView.setEnabled(!this.recording);
    }

    @Override
    public void onWifiDisconnected() {
        super.onWifiDisconnected();
        wifiConnected = false;
        onWifiChanged(true);
        recordIndicator.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onRecordingTick(int seconds) {
        super.onRecordingTick(seconds);
        // The string-literal comparison is false, so the indicator always shows "REC" rather than
        // a running time.
        recordIndicator.setText("global".equals("aee") ? CommonUtil.formatDuration(seconds) : "REC");
    }

    @Override
    public void onLandingDone(boolean finished) {
        // Read before the base handling runs. The toggle is enabled again only if a landing was
        // pending at that point.
        if (landingPending) {
            recordToggle.setEnabled(true);
        }
        super.onLandingDone(finished);
        restartVideo();
    }

    @Override
    public void onRecordStarted(boolean result, boolean started) {
        super.onRecordStarted(result, started);
        // Enabled again whatever the outcome, undoing the disable done in toggleRecording.
        recordToggle.setEnabled(true);
        if (result && started) {
            recordIndicator.setText("global".equals("aee") ? "00:00" : "REC");
            recordIndicator.setVisibility(View.VISIBLE);
            videoView.setEnabled(false);
            recordToggle.setChecked(true);
            // A successful start also restarts the stream and disables the video tap, so no photo
            // can be triggered while recording.
            restartVideo();
        }
    }

    @Override
    public void onDroneState(int state) {
        super.onDroneState(state);
        updateSlider(state);
    }

    @Override
    public void onPhotoResult(boolean finished) {
        super.onPhotoResult(finished);
        snapShotInProgress = false;
        // Inputs come back only when the photo was pending. The loading bar is hidden only in
        // flight state 2, the only state in which takePhoto showed it.
        if (photoPending) {
            if (flightState == 2) {
                loadingBar.setVisibility(View.INVISIBLE);
            }
            recordToggle.setEnabled(true);
            videoView.setEnabled(true);
        }
    }

    @Override
    public void onRecordStopped(boolean result, boolean succ) {
        super.onRecordStopped(result, succ);
        if (result) {
            if (succ) {
                recordIndicator.setVisibility(View.INVISIBLE);
                recordIndicator.setText("global".equals("aee") ? "00:00" : "REC");
            }
        } else {
            // On a successful stop the indicator is reset. On a failed request only the toggle is
            // enabled again, since toggleRecording disabled it.
            recordToggle.setEnabled(true);
        }
    }

    @Override
    public void onFocusChanged(boolean focused) {
        recordToggle.setEnabled(true);
        if (focused) {
            videoView.setEnabled(true);
            recordToggle.setChecked(false);
        }
        stopPending = false;
    }

    @Override
    public void onSlideConfirmed() {
        // A slide is accepted if take-off is allowed or the drone is not in state 0. In state 1
        // each slide toggles auto-landing on or off. In state 0 it switches to state 1 and turns
        // on follow mode one second later.
        if (statusBarFragment.isTakeOffAllowed() || droneState != 0) {
            if (getDroneState() == 1) {
                autoLanding = !autoLanding;
            } else if (getDroneState() == 0) {
                droneState = 1;
                handler3.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        followMode = true;
                    }
                }, 1000);
            }
            updateSlider(getDroneState());
        } else {
            showMessageWithDuration(this, R.string.warning_can_not_takeoff, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onTakeoffChanged(boolean takeoff) {
        super.onTakeoffChanged(takeoff);
    }

    @Override
    public int getDroneState() {
        return droneState;
    }

    @Override
    public float getRoll() {
        if (controlFragment != null) {
            controlFragment.configure(settings.getFlyingSpeed(), false, 2);
            // During auto-landing, a roll of exactly 0 from the control fragment is replaced by
            // autoLandRollRatio times the flying speed. For example, a ratio of 0.5 at speed 0.6
            // gives 0.3. Any non-zero stick roll is passed through.
            roll = (autoLanding && controlFragment.getRoll() == 0.0f) ? settings.autoLandRollRatio *
                    settings.getFlyingSpeed() : controlFragment.getRoll();
        }
        return roll;
    }

    @Override
    public float getPitch() {
        if (controlFragment != null) {
            controlFragment.configure(settings.getFlyingSpeed(), false, 2);
            pitch = controlFragment.getPitch();
        }
        return pitch;
    }

    @Override
    public float getYaw() {
        if (controlFragment != null) {
            controlFragment.configure(settings.getFlyingSpeed(), false, 2);
            yaw = controlFragment.getYaw();
        }
        return yaw;
    }

    @Override
    public float getThrottle() {
        if (controlFragment != null) {
            controlFragment.configure(settings.getFlyingSpeed(), false, 2);
            throttle = controlFragment.getThrottle();
        }
        return throttle;
    }

    public void startCountdown() {
        // Reads the delay again on each start, so a changed setting takes effect immediately. A
        // delay of 0 takes the photo without showing the hint.
        countdownSetting = countdownRemaining = settings.getShotDelay();
        if (countdownSetting == 0) {
            takePhoto(captureMode);
        } else {
            delayHint.setVisibility(View.VISIBLE);
            handler3.post(countdownTask);
        }
    }

    @Override
    public void toggleRecording() {
        super.toggleRecording();
        // Disabled until a record or focus callback enables it again, so repeated touches cannot
        // queue several toggle requests.
        recordToggle.setEnabled(false);
    }

    @Override
    public void onFlagSet() {
        updateSlider(0);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(videoView)) {
            if (recording) {
                showMessageWithDuration(this, R.string.recording_hint, Toast.LENGTH_SHORT);
            } else {
                // Free space from 1 to 10 blocks photos once storage has been checked. The inputs
                // are then disabled through onWifiChanged(true), as if disconnected.
                if (freeSpace <= 10 && freeSpace > 0 && sdSpaceChecked) {
                    showMessageWithDuration(this, R.string.sd_card_no_space, Toast.LENGTH_LONG);
                    onWifiChanged(true);
                    return;
                }
                startCountdown();
            }
        } else if (v.equals(emergencyButton)) {
            // The emergency stop resets only the drone state and roll here. The slider and the
            // other sticks reset through updateSlider(0), and only while connected.
            droneState = 0;
            roll = settings.neutralValue;
            if (wifiConnected) {
                updateSlider(0);
            }
        } else if (v.equals(selfieModeHint)) {
            selfieModeHint.setVisibility(View.INVISIBLE);
            if (selfieMode == 0) {
                // Hides the hint permanently for the current mode by clearing its setting.
                settings.setSelfieModeHintEnabled(false);
            } else if (selfieMode == 1) {
                settings.setMotionControlHintEnabled(false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selfie);
        // bindViews must run before createPlayer, which attaches the surface, and before
        // restartVideo and onWifiChanged, which use the views and the player.
        bindViews();
        createPlayer();
        reloadSettings();
        fitVideoToWidth();
        restartVideo();
        // The screen starts with its inputs disabled, as if disconnected, until onWifiConnected
        // enables them.
        onWifiChanged(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoStreamer.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((AnimationDrawable) recordIndicator.getCompoundDrawables()[0]).stop();
        // Cancels a countdown in progress, so no photo fires after the activity is paused.
        handler3.removeCallbacks(countdownTask);

        if (videoStreamer.isPlaying()) {
            videoStreamer.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((AnimationDrawable) recordIndicator.getCompoundDrawables()[0]).start();
        setSliderState(wifiConnected ? getResources().getString(R.string.slide_ready)
                : getResources().getString(R.string.disconnected), R.drawable
                .slider_gray, AppSettings.SLIDER_DISABLED_COLORS);
        // The slider stays disabled and grey until a flight status arrives and onFlightStatus
        // enables it.
        sliderFragment.setSlideEnabled(false);
        recordIndicator.setVisibility(View.INVISIBLE);
        // Capture mode and shot delay are read on each resume, so changes made on the settings
        // screen apply on return.
        captureMode = settings.getMultipleShot();
        countdownSetting = settings.getShotDelay();

        updateSensorTestPanel();

        if (selfieMode == 0) {
            if (settings.isSelfieModeHintEnabled()) {
                selfieModeHint.setVisibility(View.VISIBLE);
            }
        } else if (selfieMode == 1) {
            if (settings.isMotionControlHintEnabled()) {
                selfieModeHint.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.equals(recordToggle)) {
            if (photoLimitReached) {
                return false;
            }
            // Recording needs more space than a photo. Free space from 1 to 50 blocks it and
            // disables the inputs as in onClick.
            if (freeSpace <= 50 && freeSpace > 0 && sdSpaceChecked) {
                showMessageWithDuration(this, R.string.sd_card_no_space, Toast.LENGTH_LONG);
                onWifiChanged(true);
                return false;
            }
            if (snapShotInProgress) {
                showMessageWithDuration(this, R.string.taking_picture, Toast.LENGTH_SHORT);
                // Returning false here leaves the event unconsumed, so the toggle is unchecked
                // explicitly to keep it from showing a recording that was never started.
                recordToggle.setChecked(false);
                return false;
            }
            videoView.setEnabled(false);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setPressed(true);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setPressed(false);
                // A new recording is refused on low voltage, but an active recording can always be
                // stopped.
                if (recording || !statusBarFragment.isLowVoltage()) {
                    toggleRecording();
                } else {
                    showMessageWithDuration(this, R.string.warning_voltage_stop_record, Toast.LENGTH_SHORT);
                }
            }
        }
        // Consuming the event keeps the ToggleButton from changing its own checked state. The
        // record callbacks set it instead.
        return true;
    }
}
