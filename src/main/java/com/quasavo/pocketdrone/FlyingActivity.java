/*
 * Runs the flight screen: an RtvPlayer draws the drone's video stream on a SurfaceView, and the
 * flight controls sit on top of it. onCreate binds the views, creates the player and starts the
 * stream. onResume restores the saved control mode, the slider text and the shot settings.
 * Callbacks for wifi, battery, storage, flight status, photo and recording results update the
 * slider, the status bar and which buttons are enabled. The overridden getRoll, getPitch, getYaw
 * and getThrottle read the current control fragment. State such as droneState, autoLanding and
 * recording lives in the base class and is changed here by the slider and the emergency button.
 */
package com.quasavo.pocketdrone;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quasavo.settings.AppSettings;
import com.quasavo.util.CommonUtil;
import com.dalrorio.camera.CameraClient;
import com.dalrorio.camera.ElanVersion;
import com.dalrorio.player.PlayerListenerAdapter;
import com.dalrorio.player.RtvPlayer;

/*
Shows the live video from the drone with the flight controls on top of it:
the status bar, the take-off/land slider, the control mode switch
(keypad, joystick or sensor control), photo, video recording and emergency buttons.
*/
public class FlyingActivity extends MainBaseActivity implements View.OnClickListener,
        View.OnTouchListener,
        KeyPadFragment.OnInteractionListener,
        SensorControlFragment.OnInteractionListener,
        SliderFragment.SliderListener {

    private static String logTag = "FlyingActivity";

    /**
     * Created in createPlayer and released in onDestroy; restartVideo, onPause and the completion
     * listener all use it, so none of them may run before onCreate.
     */
    private RtvPlayer videoStreamer;

    private RadioGroup modeGroup;
    private RadioButton keypadModeButton;
    private RadioButton joystickModeButton;
    private RadioButton sensorModeButton;
    private ToggleButton recordToggle;
    private Button snapShotButton;

    private Button emergencyButton;
    private TextView recordIndicator;
    private TextView delayHint;
    private ImageView modeHintImage;

    private StatusBarFragment statusBarFragment;
    private SliderFragment sliderFragment;
    private ControlBaseFragment controlFragment;

    private Chronometer flightTimer;

    /**
     * True while the flight timer is counting; onFlightStatus starts it when the reported state
     * leaves 0 and stops it when the state returns to 0.
     */
    private boolean timerRunning;


    /**
     * elapsedRealtime at the last timer stop, or 0 if the timer has never stopped; onFlightStatus
     * uses it to shift the chronometer base.
     */
    private long timerPausedAt;
    /**
     * Set by takePhoto and cleared by onPhotoResult; while it is true, onTouch refuses to toggle
     * recording.
     */
    private boolean takingPicture;
    /**
     * Set when a free space report fails and cleared by the next successful one; while it is set,
     * onTouch ignores the record toggle.
     */
    private boolean storageFull;
    private int recordMode; //stored configuration of settings
    private int delaySeconds; //stored configuration of settings
    /**
     * Seconds still to show in the photo countdown; countdownTask decrements it and startCountdown
     * resets it.
     */
    private int countdownRemaining;



    private SurfaceView videoView;
    /**
     * When playback completes and wifi is still connected, sets the data source again from the
     * video source setting: 0 selects the default source and any other value the alternate one.
     */
    private PlayerListenerAdapter videoStateListener = new PlayerListenerAdapter() {
        @Override
        public void onCompleted() {
            if(wifiConnected){
            if (settings.getVideoSource() == 0) {
                videoStreamer.setDataSource(CameraClient.DATA_SOURCE_DEFAULT);
            } else {
                videoStreamer.setDataSource(CameraClient.DATA_SOURCE_ALTERNATE);
            }
            }
        	
        }
    };
    /**
     * Main-thread handler for the delayed video source reset, the photo countdown and the
     * follow-mode delay; onPause removes only the countdown task from it.
     */
    private Handler handler2 = new Handler();

    /**
     * Free SD space from the last successful report, and -1 until one arrives; the photo and
     * record space checks act only when it is above 0.
     */
    private int sdSpaceLeft = -1;

    /**
     * Maps the checked radio button to the stored control mode: 0 keypad, 1 joystick, 2 sensor. An
     * unrecognized id stores 0, but showControlFragment then keeps the current control fragment.
     */
    private RadioGroup.OnCheckedChangeListener modeChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            int modeType = 0;
            if (checkedId == keypadModeButton.getId()) {
                modeType = 0;
            } else if (checkedId == joystickModeButton.getId()) {
                modeType = 1;
            } else if (checkedId == sensorModeButton.getId()) {
                modeType = 2;
            }

            settings.setControlMode(modeType);

            showControlFragment(modeType);
        }

    };


    /**
     * Stops a playing stream, then sets the data source again 200 ms later on handler2, choosing
     * it the same way as the completion listener. It does nothing while wifi is disconnected.
     */
    private void restartVideo() {
        if (wifiConnected) {
            if (videoStreamer.isPlaying()) {
                videoStreamer.stop();
            }

            handler2.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (settings.getVideoSource() == 0) {
                        videoStreamer.setDataSource(CameraClient.DATA_SOURCE_DEFAULT);
                    } else {
                        videoStreamer.setDataSource(CameraClient.DATA_SOURCE_ALTERNATE);
                    }

                }
            }, 200);
        }
    }

    /**
     * Replaces the inherited settings field with the AppSettings instance obtained for this
     * activity.
     */
    private void reloadSettings() {
        this.settings = AppSettings.getInstance(this);
    }


    /**
     * Checks the radio button for the saved mode, which fires modeChangeListener if the checked
     * button changes. It then calls showControlFragment itself, so the fragment is replaced even
     * when the button was already checked and no change event fires. A mode outside 0 to 2 checks
     * no button and keeps the current fragment.
     */
    private void restoreControlMode() {

        final int modeType = settings.getControlMode();
        if (modeType == 0) {
            keypadModeButton.setChecked(true);
        } else if (modeType == 2) {
            sensorModeButton.setChecked(true);
        } else if (modeType == 1) {
            joystickModeButton.setChecked(true);
        }

        showControlFragment(modeType);

    }

    /**
     * Adds a removal to the given transaction only if a fragment with that tag exists; the caller
     * must commit the transaction.
     */
    private void removeFragmentByTag(FragmentTransaction ft, String tag) {
        Fragment fragment = getFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            ft.remove(fragment);
        }
    }

    /**
     * Both slider helpers do nothing when no slider fragment was found in the layout.
     */
    private void updateSlider(final String text, final int icon, final int[] gradientColors) {
        if (sliderFragment != null) {
            sliderFragment.setSlideText(text, icon, gradientColors);
        }
    }

    private void setSliderEnabled(final boolean enable) {
        if (sliderFragment != null) {
            sliderFragment.setSlideEnabled(enable);
        }
    }

    /**
     * Builds a new control fragment for the mode, swaps it into control_frame and stores it in
     * controlFragment, which the axis getters read. The keypad receives the saved operate mode as
     * an argument, and the joystick receives size 1, which JoyStickFragment turns into a 0.65
     * scale.
     */
    private void showControlFragment(final int mode) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        String tag = null;
        ControlBaseFragment fTemp = null;

        if (mode == 0) {

            fTemp = new KeyPadFragment();
            Bundle args = new Bundle();
            args.putInt("operate_mode", settings.getOperateMode());
            fTemp.setArguments(args);
            tag = "Keypad";
        } else if (mode == 1) {

            fTemp = new JoyStickFragment();
            Bundle args = new Bundle();
            args.putInt("size", 1);
            fTemp.setArguments(args);
            tag = "Joystick";
        } else if (mode == 2) {

            fTemp = new SensorControlFragment();
            tag = "SensorControl";
        }

        // unknown modes keep the current control fragment
        if (fTemp != null) {
            ft.replace(R.id.control_frame, fTemp, tag);
            controlFragment = fTemp;
        }

        // Committed even when no fragment was chosen, in which case the transaction is empty.
        ft.commit();

    }

    private void showCountdown(final int time) {
        delayHint.setText(String.valueOf(time));
    }

    /**
     * State 0 means the drone is on the ground: it clears follow mode and auto landing, sets
     * droneState to 0 and resets all four axes to the neutral value before showing the take-off
     * prompt. Any other state shows the landing prompt. That prompt reads stop-landing while
     * autoLanding is set, for example after a slide in flight in onSlideConfirmed.
     */
    private void updateSliderState(final int state) {
        String msg;

        int iconDrawable;
        int[] gradientColors;

        switch (state) {
            case 0:
                this.followMode = false;
                this.autoLanding = false;
                this.droneState = 0;

                this.roll = (settings.neutralValue);
                this.pitch = (settings.neutralValue);
                this.yaw = (settings.neutralValue);
                this.throttle = (settings.neutralValue);

                msg = getResources().getString(R.string.slide_to_take_off);
                iconDrawable = R.drawable.slider_green;
                gradientColors = AppSettings.SLIDER_TAKE_OFF_COLORS;
                break;
            case 1:
            default:
                if (autoLanding) {
                    msg = getResources().getString(R.string.slide_to_stop_land);
                } else {
                    msg = getResources().getString(R.string.slide_to_land);
                }

                iconDrawable = R.drawable.slider_red;
                gradientColors = AppSettings.SLIDER_LAND_COLORS;
                break;
        }

        updateSlider(msg, iconDrawable, gradientColors);
    }

    /**
     * Binds the views and fragments from the layout. It must run after setContentView and before
     * anything that touches these fields, including createPlayer, which needs videoView.
     */
    private void bindViews() {
        videoView = (SurfaceView) findViewById(R.id.real_time_video);
        recordToggle = (ToggleButton) findViewById(R.id.tog_record);
        snapShotButton = (Button) findViewById(R.id.btn_snap_shot);


        modeGroup = (RadioGroup) findViewById(R.id.mode_group);
        keypadModeButton = (RadioButton) findViewById(R.id.radio_mode_b);
        joystickModeButton = (RadioButton) findViewById(R.id.radio_mode_j);
        sensorModeButton = (RadioButton) findViewById(R.id.radio_mode_g);

        recordIndicator = (TextView) findViewById(R.id.record_ind);


        emergencyButton = (Button) findViewById(R.id.btn_emergency);

        delayHint = (TextView) findViewById(R.id.delay_hint);
        modeHintImage = (ImageView) findViewById(R.id.flying_mode_hint);

        progressBar = (ProgressBar) findViewById(R.id.flying_record_hint);
        loadingBar = (ProgressBar) findViewById(R.id.snap_shot_progressbar);
        // The snapshot progress bar stays hidden until takePhoto shows it in flight state 2.
        loadingBar.setVisibility(View.INVISIBLE);

        statusBarFragment = (StatusBarFragment) getFragmentManager().findFragmentById(R.id.selfie_status_bar_fragment);
        sliderFragment = (SliderFragment) getFragmentManager().findFragmentById(R.id.slider_fragment);


        // Clicks go to onClick, while the record toggle sends its touches to onTouch.
        snapShotButton.setOnClickListener(this);
        emergencyButton.setOnClickListener(this);
        modeHintImage.setOnClickListener(this);

        recordToggle.setOnTouchListener(this);

        modeGroup.setOnCheckedChangeListener(modeChangeListener);

        flightTimer = (Chronometer) findViewById(R.id.flight_timer);


        // The flight timer is set up only under the same condition that gates the timer code in
        // onFlightStatus; otherwise it is hidden.
        if ("global".equals("aee") || settings.isDevelopMode()) {
            flightTimer.setFormat(getString(R.string.flight_timing));
            timerRunning = false;
            timerPausedAt = 0;
        } else {
            flightTimer.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the sensor test panel in develop mode and removes it otherwise. The battery, version
     * and flight status callbacks find it by its "SensorTest" tag and fill it.
     */
    private void updateSensorTestPanel() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (settings.isDevelopMode()) {
            ft.replace(R.id.sensor_test, new SensorTestFragment(), "SensorTest");
        } else {
            removeFragmentByTag(ft, "SensorTest");
        }
        ft.commit();
    }

    /**
     * Creates the video player and binds it to videoView. It must precede restartVideo, which
     * uses videoStreamer.
     */
    private void createPlayer() {
        videoStreamer = RtvPlayer.create(3);
        videoStreamer.init(this, 1, false);
        videoStreamer.setSurfaceView(videoView);
        videoStreamer.setListener(videoStateListener);

    }

    @Override
    public void onWifiConnected() {
        super.onWifiConnected();
        wifiConnected = true;
        this.onWifiChanged(false);
    }


    @Override
    public void takePhoto(final int mode) {
        takingPicture = true;
        super.takePhoto(mode);
        if (this.flightState != 0) {
            this.snapShotButton.setEnabled(false);
            this.recordToggle.setEnabled(false);
        }

        if (flightState == 2) {
            this.loadingBar.setVisibility(View.VISIBLE);
            this.loadingBar.setProgress(0);
        }
    }

    @Override
    public void onPhotoProgress(final int pos, final int max) {
        super.onPhotoProgress(pos, max);

        loadingBar.setMax(max);
        loadingBar.setProgress(pos);

        playShutter(0);

    }

    @Override
    public void onWifiChanged(final boolean wifiLocked) {
        super.onWifiChanged(wifiLocked);
        if (wifiLocked) {
            snapShotButton.setEnabled(false);
            recordToggle.setEnabled(false);
            recordToggle.setChecked(false);

        } else {
            snapShotButton.setEnabled(true);
            recordToggle.setEnabled(true);
        }
    }

    @Override
    public void onBatteryLevel(boolean ok, int voltageLevel) {
        super.onBatteryLevel(ok, voltageLevel);
        if (ok) {
            statusBarFragment.updateBattery(voltageLevel, droneState);
            if ("global".equals("aee")) {
                if (!(timerRunning) && statusBarFragment.isLowVoltage() && recording) {
                    showMessageWithDuration(FlyingActivity.this, R.string.warning_voltage_stop_record, 0);
                    toggleRecording();
                }

            } else {
                if (statusBarFragment.isLowVoltage() && recording) {
                    showMessageWithDuration(FlyingActivity.this, R.string.warning_voltage_stop_record, 0);
                    toggleRecording();
                }
            }
        }


        if (settings.isDevelopMode() && ok) {
            Fragment fragment = getFragmentManager().findFragmentByTag("SensorTest");
            if (fragment != null) {
                SensorTestFragment testFragment = (SensorTestFragment) fragment;
                testFragment.setVoltageText("Voltage: " + String.valueOf(voltageLevel));
            }
        }
    }


    @Override
    public void onSdFreeSpace(boolean ok, long freeSpace) {
        super.onSdFreeSpace(ok, freeSpace);
        if (ok) {
            storageFull = false;
            sdSpaceLeft = (int) freeSpace;
            statusBarFragment.updateStorage(freeSpace);
        } else {
            storageFull = true;
        }
    }

    @Override
    public void onVersionInfo(boolean ok, ElanVersion ver) {
        super.onVersionInfo(ok, ver);
        if (!ok) {
            return;
        }

        if (settings.isDevelopMode()) {
            String fText = "Firmware : " + ver.fcVersion;
            String cText = "Camera : " + ver.camVersion;
            String oText = "Optical flow : " + ver.opVersion;


            Fragment fragment = getFragmentManager().findFragmentByTag("SensorTest");
            if (fragment != null) {
                SensorTestFragment testFragment = (SensorTestFragment) fragment;
                testFragment.setFirmwareText(fText);
                testFragment.setCameraText(cText);
                testFragment.setOpticalText(oText);
            }
        }


    }

    @Override
    public void onFlightStatus(boolean ready, CameraClient.FlightStatus fs) {
        super.onFlightStatus(ready, fs);


        String txt = null;
        if (statusReceived) {
            setSliderEnabled(ready);
            if (!ready) {
                txt = getResources().getString(R.string.disconnected);
                updateSlider(txt, R.drawable.slider_gray, AppSettings.SLIDER_DISABLED_COLORS);
            } else {
                if (getDroneState() == 0) {
                    txt = getResources().getString(R.string.slide_to_take_off);
                    updateSlider(txt, R.drawable.slider_green, AppSettings.SLIDER_TAKE_OFF_COLORS);
                }
                if (fs != null && ((fs.statusFlags >> 24) & 0x01) == 1 && fs.state == (byte) 0) {
                    setSliderEnabled(false);
                    txt = getResources().getString(R.string.slide_ready);
                    updateSlider(txt, R.drawable.slider_gray, AppSettings.SLIDER_DISABLED_COLORS);
                }
            }
        } else {
            if (!wifiConnected) {
                txt = getResources().getString(R.string.disconnected);
            } else {
                txt = getResources().getString(R.string.slide_ready);
            }
            updateSlider(txt, R.drawable.slider_gray, AppSettings.SLIDER_DISABLED_COLORS);
        }


        if ("global".equals("aee") || settings.isDevelopMode()) {
            if (ready) {
            	
                // A reported state of 0 stops the timer and records when it stopped; any other
                // state starts the timer or resumes it.
                if (fs.state == (byte) 0) {
                    if (timerRunning) {
                        flightTimer.stop();
                        timerPausedAt = SystemClock.elapsedRealtime();
                        timerRunning = false;

                    }
                } else {
                    if (!timerRunning) {
                        // resume from the paused time, leaving out the time spent on the ground
                        if (timerPausedAt != 0) {
                            // Example: with a base of 1000, a pause at 5000 and a resume at 8000,
                            // the base becomes 4000, so the 3000 ms spent on the ground never
                            // show.
                            flightTimer.setBase(flightTimer.getBase() + (SystemClock.elapsedRealtime() - timerPausedAt));
                        } else {
                            flightTimer.setBase(SystemClock.elapsedRealtime());
                        }
                        flightTimer.start();
                        timerRunning = true;

                    }
                }
            }
            // This low voltage stop runs only while the timer is not counting.
            if (!(timerRunning) && statusBarFragment.isLowVoltage() && recording) {
                showMessageWithDuration(FlyingActivity.this, R.string.warning_voltage_stop_record, 0);
                toggleRecording();
            }
        }

        if (settings.isDevelopMode() && ready) {
            Fragment fragment = getFragmentManager().findFragmentByTag("SensorTest");
            if (fragment != null) {
                SensorTestFragment testFragment = (SensorTestFragment) fragment;
                testFragment.setFlightStatus(fs.toString());
            }
        }

    }

    @Override
    public void onTrimOffset(boolean ok, CameraClient.TrimOffset trim) {
        super.onTrimOffset(ok, trim);

    }

    @Override
    public void onRecordToggle(boolean ok, boolean recording) {
        super.onRecordToggle(ok, recording);
        if (ok) {
            int flag = recording ? View.VISIBLE : View.INVISIBLE;
            recordIndicator.setVisibility(flag);
        }
        recordToggle.setChecked(recording);
    }

    @Override
    public void onVideoStarted(boolean ok, boolean started, int dv) {
        super.onVideoStarted(ok, started, dv);
        if (started) {
            if ("global".equals("aee")) {
                recordIndicator.setText(CommonUtil.formatDuration(dv));
            } else {
                recordIndicator.setText("REC");
            }
            recordIndicator.setVisibility(View.VISIBLE);
        } else {
            recordIndicator.setVisibility(View.INVISIBLE);
        }
        recordToggle.setChecked(recording);
        snapShotButton.setEnabled(!recording);
    }

    @Override
    public void onWifiDisconnected() {
        super.onWifiDisconnected();
        wifiConnected = false;
        this.onWifiChanged(true);
        recordIndicator.setVisibility(View.INVISIBLE);

    }

    @Override
    public void onRecordingTick(int seconds) {
        super.onRecordingTick(seconds);

        if ("global".equals("aee")) {
            recordIndicator.setText(CommonUtil.formatDuration(seconds));
        } else {
            recordIndicator.setText("REC");
        }

    }

    @Override
    public void onLandingDone(boolean ok) {
        if (landingPending) {
            recordToggle.setEnabled(true);

        }

        super.onLandingDone(ok);

        this.restartVideo();

    }

    @Override
    public void onRecordStarted(boolean ok, boolean recording) {
        super.onRecordStarted(ok, recording);

        this.recordToggle.setEnabled(true);
        if (ok && recording) {
            if ("global".equals("aee")) {
                recordIndicator.setText("00:00");
            } else {
                recordIndicator.setText("REC");
            }

            recordIndicator.setVisibility(View.VISIBLE);
            snapShotButton.setEnabled(false);
            this.recordToggle.setChecked(true);
            this.restartVideo();

        }

    }

    @Override
    public void onDroneState(int state) {
        super.onDroneState(state);

        updateSliderState(state);

    }

    @Override
    public void onPhotoResult(boolean ok) {
        super.onPhotoResult(ok);
        takingPicture = false;

        if (photoPending) {
            if (flightState == 2) {
                loadingBar.setVisibility(View.INVISIBLE);
            }
            this.snapShotButton.setEnabled(true);
            this.recordToggle.setEnabled(true);
        }

    }

    @Override
    public void onRecordStopped(boolean ok, boolean recording) {

        super.onRecordStopped(ok, recording);
        if (ok) {
            if (recording) {
                recordIndicator.setVisibility(View.INVISIBLE);

                if ("global".equals("aee")) {
                    recordIndicator.setText("00:00");
                } else {
                    recordIndicator.setText("REC");
                }

            }
        } else {
            this.recordToggle.setEnabled(true);
        }

    }

    @Override
    public void onFocusChanged(boolean focused) {

        this.recordToggle.setEnabled(true);
        if (focused) {
            this.snapShotButton.setEnabled(true);
            this.recordToggle.setChecked(false);
        }
        stopPending = false;

    }

    @Override
    public void onInteraction() {
    }

    @Override
    public void onKeyPadTouch() {

    }

    @Override
    public void onFlagSet() {
        updateSliderState(0);
    }

    @Override
    public void onSlideConfirmed() {
        if (!statusBarFragment.isTakeOffAllowed() && droneState == 0) {
            showMessageWithDuration(FlyingActivity.this, R.string.warning_can_not_takeoff, 1);
            return;
        }
        if (getDroneState() == 1) {
            autoLanding = !autoLanding;
        } else if (getDroneState() == 0) {
            droneState = 1;
            handler2.postDelayed(new Runnable() {
                @Override
                public void run() {
                    followMode = true;
                }
            }, 1000);

        }
        updateSliderState(getDroneState());
    }

    @Override
    public void onTakeoffChanged(boolean tookoff) {
        super.onTakeoffChanged(tookoff);

    }

    @Override
    public void onClick(View v) {
        if (v.equals(this.snapShotButton)) {
            if (recording) {
                showMessageWithDuration(FlyingActivity.this, R.string.recording_hint, 0);
            } else {
                if (sdSpaceLeft <= 10 && sdSpaceLeft > 0 && sdSpaceChecked) {
                    showMessageWithDuration(FlyingActivity.this, R.string.sd_card_no_space, 1);
                    this.onWifiChanged(true);
                } else {
                    startCountdown();

                }
            }
        } else if (v.equals(emergencyButton)) {
            this.roll = (settings.neutralValue);
            droneState = 0;
            if (wifiConnected) {
                updateSliderState(getDroneState());
            }

        } else if (v.equals(modeHintImage)) {
            modeHintImage.setVisibility(View.INVISIBLE);
            settings.setShowModeHint(false);
        }
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flying);

        bindViews();
        createPlayer();
        reloadSettings();
        restartVideo();
        this.onWifiChanged(true);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.videoStreamer.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((AnimationDrawable) recordIndicator.getCompoundDrawables()[0]).stop();
        this.handler2.removeCallbacks(this.countdownTask);
        if (videoStreamer.isPlaying()) {
            videoStreamer.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((AnimationDrawable) recordIndicator.getCompoundDrawables()[0]).start();

        String msg;
        if (this.wifiConnected) {
            msg = getResources().getString(R.string.slide_ready);
        } else {
            msg = getResources().getString(R.string.disconnected);
        }
        updateSlider(msg, R.drawable.slider_gray, AppSettings.SLIDER_DISABLED_COLORS);
        this.sliderFragment.setSlideEnabled(false);
        this.restoreControlMode();
        recordIndicator.setVisibility(View.INVISIBLE);

        // recordMode is read only here, but startCountdown reads the delay again on each photo.
        this.recordMode = this.settings.getMultipleShot();
        this.delaySeconds = this.settings.getShotDelay();

        this.updateSensorTestPanel();

        if (this.settings.isShowModeHint()) {
            modeHintImage.setVisibility(View.VISIBLE);
        }
    }




    // counts the delay down once per second, then takes the photo
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (countdownRemaining == 0) {
                takePhoto(recordMode);
                delayHint.setVisibility(View.GONE);
                handler2.removeCallbacks(countdownTask);
                countdownRemaining = delaySeconds;
            } else {
                showCountdown(countdownRemaining);
                countdownRemaining--;
                handler2.postDelayed(countdownTask, 1000);
            }
        }
    };

    /**
     * Reads the delay again so a changed setting applies to this photo. A zero delay takes the
     * photo at once without showing the hint.
     */
    public void startCountdown() {

        this.delaySeconds = this.settings.getShotDelay();
        countdownRemaining = delaySeconds;
        if (this.delaySeconds == 0) {
            takePhoto(recordMode);
        } else {
            delayHint.setVisibility(View.VISIBLE);
            handler2.post(countdownTask);
        }

    }

    @Override
    public void toggleRecording() {
        super.toggleRecording();
        recordToggle.setEnabled(false);
    }

    @Override
    public int getDroneState() {
        return droneState;
    }

    @Override
    public float getRoll() {
        if (controlFragment != null) {
            controlFragment.configure(settings.getFlyingSpeed(), false, settings.getOperateMode());
            roll = (this.controlFragment.getRoll());
            if (autoLanding && roll == 0) {
                roll = (settings.autoLandRollRatio * settings.getFlyingSpeed());
            }
        }
        return roll;
    }

    @Override
    public float getPitch() {
        if (controlFragment != null) {
            controlFragment.configure(settings.getFlyingSpeed(), false, settings.getOperateMode());
            pitch = (this.controlFragment.getPitch());
        }
        return pitch;
    }

    @Override
    public float getYaw() {
        if (controlFragment != null) {
            controlFragment.configure(settings.getFlyingSpeed(), false, settings.getOperateMode());
            yaw = (this.controlFragment.getYaw());
        }
        return yaw;
    }

    @Override
    public float getThrottle() {
        if (controlFragment != null) {
            controlFragment.configure(settings.getFlyingSpeed(), false, settings.getOperateMode());
            throttle = (this.controlFragment.getThrottle());
        }
        return throttle;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.equals(this.recordToggle)) {
            if (storageFull) {
                return false;
            }


            if (sdSpaceLeft <= 50 && sdSpaceLeft > 0 && sdSpaceChecked) {
                showMessageWithDuration(FlyingActivity.this, R.string.sd_card_no_space, 1);
                this.onWifiChanged(true);
                return false;

            }

            if (takingPicture) {
                showMessageWithDuration(FlyingActivity.this, R.string.taking_picture, 0);
                recordToggle.setChecked(false);
                return false;
            }

            // Disables the photo button on every accepted touch event, moves included.
            snapShotButton.setEnabled(false);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setPressed(true);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setPressed(false);
                if(recording|| !statusBarFragment.isLowVoltage()){
                this.toggleRecording();
                }else{
                	showMessageWithDuration(FlyingActivity.this, R.string.warning_voltage_stop_record, 0);
                }
            }
        }
        return true;
    }

}
