/*
 * Runs the main camera screen: a live camera preview drawn through a GPU filter chain, with
 * controls for photo capture, video recording, flash, white balance, exposure, zoom and focus.
 * onResume checks permissions, builds a new GPUImageView, opens the camera through CameraLoader
 * and attaches the filter chain. onPause undoes this, releasing the camera and saving settings
 * through UserDefaults. Zoom is split between the camera's hardware zoom steps and an extra GPU
 * scale. An accelerometer listener and a 500 ms timer refocus once the device settles, captured
 * files are registered with the media store, a one-time migration copies older files, and
 * interstitial ads are shown only when several timing conditions hold.
 */
package mesi.macroshooting;

import android.Manifest;
import android.animation.Animator;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialCallbacks;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import mesi.macroshooting.migration.MigrationFileManager;
import mesi.macroshooting.utils.CameraLoader;
import mesi.macroshooting.utils.FileManager;
import mesi.macroshooting.utils.UserDefaults;
import mesi.macroshooting.whiteballance.EffectItem;
import mesi.macroshooting.whiteballance.EffectsContainer;
import mesi.macroshooting.whiteballance.EffectsDialog;
import mesi.macroshooting.widgets.RollerView;
import mesi.macroshooting.widgets.VerticalSeekBar;

/**
 * The activity itself is the click listener for most controls and the accelerometer listener. Its
 * own SeekBar callbacks do nothing, because the exposure bar is given a separate anonymous
 * listener in onCreate.
 */
public class MainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, SensorEventListener {

    private ImageView btnCapture, btnRecord, imgWBArrow, btnSwitchCamera, imgGallery, imgFocus, btnColorCamera, btnBW, imgAnim;
    private GPUImageView mGPUImageView;
    private boolean isRecording;
    private GPUImageMovieWriter mMovieWriter;
    private boolean isResumed;

    private SensorManager mSensorManager;
    private Sensor mAccel;

    private boolean mInitialized;
    private OrientationEventListener myOrientationEventListener;
    /**
     * Rotation passed to picture saving and video recording. It is kept at 0, 90 or 270 by the
     * orientation listener.
     */
    private int screenDegree = 0;

    private boolean hasFlash;
    private TextView txtFlash, txtZoom, txtAutoFocus, txtLightMode, txtDuration;
    private RelativeLayout dialogContainer, layRoot;
    /**
     * Task that ticks the recording clock. It is non-null only while the clock runs, which
     * stopVideoTimer uses as its guard.
     */
    private TimerTask tTask;

    /**
     * Elapsed recording time in whole seconds. The timer thread increments it and the UI thread
     * formats it.
     */
    private long duration = 0L;
    private Timer timerVideo;
    private VerticalSeekBar exposureSeekBar;
    private View layInfo, viewAnim;
    private TextView txtInfo;

    /**
     * Previous accelerometer reading, compared with each new event to detect movement.
     */
    private float mLastX = 0.0f, mLastY = 0.0f, mLastZ = 0.0f;
    private Timer timer;
    /**
     * Time in milliseconds of the latest focus request. Each new request pushes it forward, so
     * focusing waits until requests stop.
     */
    private long lastNeedFocus;
    /**
     * Set when a refocus is wanted. The 500 ms timer clears it only once autoFocus has started a
     * focus in auto or macro mode.
     */
    private boolean needFocus;
    private boolean autoFocusEnabled;

    private File recordFile;
    /**
     * currentZoom is the total zoom the user asked for, from 1 to TOTAL_ZOOM. currentScale is the
     * part applied by the GPU transform on top of the camera's own zoom.
     */
    private float currentZoom = 1f, currentScale = 1f;
    private int screenWidth, screenHeight;
    private CameraLoader cameraLoader;
    private boolean isFlashOn;
    /**
     * Blocks a second camera switch while the rotate animation and the delayed switch are still
     * pending.
     */
    private boolean isFlipping;
    /**
     * Mirrors which filter chain is active. setFilter and setBWFilter set it, and it is persisted
     * across sessions.
     */
    private boolean isBW;

    /**
     * Last x position seen on the zoom roller. Each move is measured from here.
     */
    private float startX;
    /**
     * Upper bound for currentZoom. The lower bound is 1.
     */
    private static final float TOTAL_ZOOM = 30f;

    /**
     * Type codes accepted by getOutputMediaFile to pick the IMG_/.jpg or VID_/.mp4 naming.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    private Handler focusHandler = new Handler();
    /**
     * Transform filter at the head of the chain. updateZoom writes the zoom scale matrix into it,
     * so setFilter or setBWFilter must have run before updateZoom is called.
     */
    private GPUImageTransformFilter scaleFilter;

    /**
     * Hides the focus indicator. It is posted with a one-second delay after a focus result, and
     * touchFocus removes pending posts before showing a new indicator.
     */
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            imgFocus.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets are locked to landscape. Other devices keep the default orientation handling.
        if (getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Window features must be requested before setContentView, so the fullscreen setup comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);
        // Screen pixel size is read once here and later used as the video frame size.
        initScreenSize();

        layInfo = findViewById(R.id.layInfo);
        txtInfo = (TextView) findViewById(R.id.txtInfo);
        txtZoom = (TextView) findViewById(R.id.txtZoom);
        txtAutoFocus = (TextView) findViewById(R.id.txtAutoFocus);
        txtLightMode = (TextView) findViewById(R.id.txtLightMode);
        imgWBArrow = (ImageView) findViewById(R.id.imgWBArrow);
        txtDuration = (TextView) findViewById(R.id.txtDuration);
        dialogContainer = (RelativeLayout) findViewById(R.id.dialogContainer);
        viewAnim = findViewById(R.id.viewAnim);
        layRoot = (RelativeLayout) findViewById(R.id.layRoot);

        imgFocus = (ImageView) findViewById(R.id.imgFocus);
        txtFlash = (TextView) findViewById(R.id.txtFlash);
        btnCapture = (ImageView) findViewById(R.id.btnCapture);
        btnRecord = (ImageView) findViewById(R.id.btnRecord);
        imgGallery = (ImageView) findViewById(R.id.imgGallery);
        imgAnim = (ImageView) findViewById(R.id.imgAnim);

        btnColorCamera = (ImageView) findViewById(R.id.btnColorCamera);
        btnBW = (ImageView) findViewById(R.id.btnBW);

        imgWBArrow.setOnClickListener(this);
        txtLightMode.setOnClickListener(this);
        txtAutoFocus.setOnClickListener(this);
        txtFlash.setOnClickListener(this);
        btnCapture.setOnClickListener(this);
        btnRecord.setOnClickListener(this);
        imgGallery.setOnClickListener(this);
        btnColorCamera.setOnClickListener(this);
        btnBW.setOnClickListener(this);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAccel = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // CameraLoader owns the Camera instance. This activity reaches it only through getCamera()
        // and asks CameraLoader to open, release and switch it.
        cameraLoader = new CameraLoader(this);

        btnSwitchCamera = (ImageView) findViewById(R.id.btnSwitchCamera);
        btnSwitchCamera.setOnClickListener(this);

        // With fewer than two cameras there is nothing to switch to. The button stays in the
        // layout but is invisible.
        if (cameraLoader.NumberOfCameras < 2) btnSwitchCamera.setVisibility(View.INVISIBLE);

        // Maps the device angle into the three values used for saving. For example, 100 degrees
        // gives 90 and 250 gives 270, while both the 315–45 and 135–225 ranges give 0.
        myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) return;
                if (orientation >= 315 || orientation < 45) {
                    screenDegree = 0;
                } else if (orientation >= 45 && orientation < 135) {
                    screenDegree = 90;
                } else if (orientation >= 135 && orientation < 225) {
                    screenDegree = 0;
                } else if (orientation >= 225 && orientation < 315) {
                    screenDegree = 270;
                }
            }
        };

        // Positions the white-balance arrow once, after layout has given both views their widths.
        // The listener removes itself first so the repositioning happens only once.
        imgWBArrow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // removeOnGlobalLayoutListener exists only from API 16, so older devices use the
                // older method name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    imgWBArrow.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    imgWBArrow.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                int[] cords = new int[2];
                txtLightMode.getLocationInWindow(cords);

                // Centres the arrow horizontally under the light-mode label. For example, a label
                // at x=200 that is 120 wide and an arrow 40 wide give x = 200 + (120 − 40) / 2 =
                // 240.
                int x = cords[0] + (txtLightMode.getWidth() - imgWBArrow.getWidth()) / 2;
                imgWBArrow.setX(x);
            }
        });

        // hasFlash only decides whether the flash button shows a not-supported toast instead of
        // toggling the torch.
        hasFlash = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        // The record button is hidden below API 18, so video recording is only offered from that
        // level up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            btnRecord.setVisibility(View.GONE);
        }

        // Shared timer for the recording clock. Each recording schedules a new task on it, and it
        // is cancelled only in onDestroy.
        timerVideo = new Timer();

        final RollerView roller = (RollerView) findViewById(R.id.roll);
        roller.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                try {

                    // Horizontal drags on the roller change the zoom. DOWN records the start, and
                    // each MOVE applies the distance travelled since the previous event.
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        startX = event.getX();
                    else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                        float currentX = event.getX();
                        float stepX = currentX - startX;
                        // startX is updated before the small-step check, so movements under one
                        // pixel are dropped rather than added up.
                        startX = event.getX();

                        if (Math.abs(stepX) < 1) return false;

                        // For example, a 50-pixel drag to the right raises the zoom by 0.5 (see
                        // zoomIn), and a drag to the left lowers it.
                        zoomIn(stepX);

                        // The roller graphic only turns while the zoom is strictly between its
                        // limits, so the dial stops moving once 1x or 30x is reached.
                        if (currentZoom > 1 && currentZoom < TOTAL_ZOOM) {

                            roller.setStep(stepX);
                            roller.invalidate();
                        }


                    }

                } catch (Exception exc) {
                    exc.printStackTrace();
                }

                return true;

            }
        });

        exposureSeekBar = (VerticalSeekBar) findViewById(R.id.exposureSeekBar);
        exposureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                try {

                    // Converts the bar's 0–100 progress into an exposure-compensation index. Any
                    // failure, including a missing camera, is caught and logged.
                    Camera.Parameters cParams = getCamera().getParameters();

                    int minExposure = cParams.getMinExposureCompensation();
                    int maxExposure = cParams.getMaxExposureCompensation();
                    int curExposure = cParams.getExposureCompensation();
                    // The cast truncates toward zero. With min −12 and max 12, progress 0 gives
                    // −12, progress 50 gives −12 + 23 × 0.5 = −0.5 → 0, and progress 100 gives −12
                    // + 23 = 11.
                    int newExposure = (int) (minExposure + Math.abs(maxExposure - minExposure - 1) * (progress / 100f));

                    // Non-negative results move up by one, so the examples above become −12, 1 and
                    // 12. A bar value never maps to compensation 0.
                    if (newExposure > -1) newExposure++;

                    // The camera is only updated when the value actually changes. The new value is
                    // also stored in CameraLoader so updateExposureSeekBar can place the bar again
                    // after a resume or camera switch.
                    if (curExposure != newExposure && newExposure != 0) {

                        cParams.setExposureCompensation(newExposure);
                        cameraLoader.setCurrentExposure(newExposure);

                        try {

                            getCamera().setParameters(cParams);

                        } catch (Exception exc) {

                            exc.printStackTrace();
                        }

                    }

                } catch (Exception exc) {

                    exc.printStackTrace();
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Saved zoom, focus mode and filter choice are restored here. They take effect in
        // onResume, when setFilter or setBWFilter calls updateZoom and the buttons' selected state
        // picks the chain.
        currentZoom = UserDefaults.getFloat(this, "currentZoom", 1f);
        currentScale = UserDefaults.getFloat(this, "currentScale", 1f);
        autoFocusEnabled = UserDefaults.getBoolean(this, "autoFocusEnabled", true);
        isBW = UserDefaults.getBoolean(this, "isBW", false);

        // CameraLoader restores its own saved state, such as the exposure and white balance it
        // tracks.
        cameraLoader.restoreState(this);

        txtAutoFocus.setSelected(autoFocusEnabled);
        btnBW.setSelected(isBW);
        btnColorCamera.setSelected(!isBW);


        initAppodeal();
    }

    /**
     * Called from onPause so the next onCreate restores the same zoom, focus mode and filter.
     */
    private void saveUserDefaults() {

        UserDefaults.putFloat(this, "currentZoom", currentZoom);
        UserDefaults.putFloat(this, "currentScale", currentScale);
        UserDefaults.putBoolean(this, "autoFocusEnabled", autoFocusEnabled);
        UserDefaults.putBoolean(this, "isBW", isBW);

        cameraLoader.saveState(this);
    }

    /**
     * The white-balance label and its arrow appear only when the current camera reports support.
     * The method runs after opening and after each camera switch.
     */
    private void updateEffectButtons() {

        if (cameraLoader.supportWhiteBalance()) {

            txtLightMode.setVisibility(View.VISIBLE);
            imgWBArrow.setVisibility(View.VISIBLE);

        } else {

            txtLightMode.setVisibility(View.GONE);
            imgWBArrow.setVisibility(View.GONE);

        }
    }

    /**
     * Places the bar from the stored exposure. For example, current 0 with min −12 and max 12
     * gives (0 + 12) / 24 × 100 = 50.
     */
    private void updateExposureSeekBar() {

        if (cameraLoader.supportExposure()) {

            exposureSeekBar.setVisibility(View.VISIBLE);

            Camera.Parameters cParams = getCamera().getParameters();
            int curExp = cameraLoader.getCurrentExposure();
            int minExp = cParams.getMinExposureCompensation();
            int maxExp = cParams.getMaxExposureCompensation();
            int progress = (int) ((float) (curExp - minExp) / Math.abs(maxExp - minExp) * 100f);

            exposureSeekBar.setProgress(progress);

        } else {

            exposureSeekBar.setVisibility(View.GONE);
        }
    }

    /**
     * Creates a new preview view each time it is called. onResume calls it, and onPause removes
     * the view from the layout.
     */
    void initGpuImageView() {

        mGPUImageView = new GPUImageView(this);
        // Index 0 puts the preview behind every other child of the root layout, so the controls
        // stay on top.
        layRoot.addView(mGPUImageView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        cameraLoader.setGpuImageView(mGPUImageView);

        mGPUImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Tap-to-focus is only active when auto focus is off. In auto-focus mode, motion
                // sensing drives focusing instead.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && !autoFocusEnabled) {

                    float rawX = motionEvent.getRawX();
                    float rawY = motionEvent.getRawY();
                    float x = motionEvent.getX();
                    float y = motionEvent.getY();

                    float touchMajor = motionEvent.getTouchMajor();
                    float touchMinor = motionEvent.getTouchMinor();

                    // The focus rectangle is centred on the touch point, sized by the touch
                    // ellipse's axes, in view coordinates. The raw screen point is used only to
                    // place the indicator.
                    Rect touchRect = new Rect(
                            (int) (x - touchMajor / 2),
                            (int) (y - touchMinor / 2),
                            (int) (x + touchMajor / 2),
                            (int) (y + touchMinor / 2));

                    touchFocus(touchRect, new Point((int) rawX, (int) rawY));
                }

                // Returning false leaves the event unconsumed, so the view's other touch handling
                // still receives it.
                return false;
            }
        });

    }


    /**
     * Colour chain: zoom transform, then the movie writer. The writer comes last so recorded video
     * includes the zoom. A new writer and transform are created on every call.
     */
    private void setFilter() {

        List<GPUImageFilter> filters = new LinkedList<>();
        scaleFilter = new GPUImageTransformFilter();
        filters.add(scaleFilter);
        mMovieWriter = new GPUImageMovieWriter();
        filters.add(mMovieWriter);

        // updateZoom runs after the new chain is set so the new transform gets the current scale
        // immediately.
        GPUImageFilter filterGroup = new GPUImageFilterGroup(filters);
        mGPUImageView.setFilter(filterGroup);

        updateZoom();
        isBW = false;
    }

    /**
     * Same chain as setFilter with a zero-saturation filter between transform and writer, so both
     * preview and recording are grayscale.
     */
    private void setBWFilter() {

        List<GPUImageFilter> filters = new LinkedList<>();
        scaleFilter = new GPUImageTransformFilter();
        filters.add(scaleFilter);
        filters.add(new GPUImageSaturationFilter(0f));
        mMovieWriter = new GPUImageMovieWriter();
        filters.add(mMovieWriter);

        GPUImageFilter filterGroup = new GPUImageFilterGroup(filters);
        mGPUImageView.setFilter(filterGroup);

        updateZoom();
        isBW = true;
    }

    /**
     * Order matters here. The torch is turned off while the camera is still open, and recording is
     * stopped before the camera is released.
     */
    @Override
    protected void onPause() {
        super.onPause();

        isResumed = false;

        turnOffFlash();

        mSensorManager.unregisterListener(this);
        stopTimer();
        stopRecording();

        // The camera is released on every pause and reopened in onResume.
        cameraLoader.releaseCamera();

        if (mGPUImageView != null) {
            mGPUImageView.onPause();
            // The preview view is discarded. initGpuImageView builds a new one on resume.
            layRoot.removeView(mGPUImageView);
        }

        myOrientationEventListener.disable();

        // Settings are saved last so they capture any changes made during this session.
        saveUserDefaults();
    }

    /**
     * Each resume rebuilds the preview, camera, filter chain, orientation listener, focus timer
     * and sensor listener that onPause tore down.
     */
    @Override
    protected void onResume() {
        super.onResume();

        isResumed = true;

        imgFocus.setVisibility(View.GONE);

        // If any required permission is missing, this activity finishes and hands over to
        // PermissionsActivity.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {

            Intent intent = new Intent(this, PermissionsActivity.class);
            startActivity(intent);
            finish();

        } else {

            // If the view or camera cannot be set up, the user sees a toast and the error is
            // logged. The method then returns without starting sensors, timers or filters.
            try {

                initGpuImageView();
                cameraLoader.openCamera();

            } catch (Exception e) {

                Toast.makeText(this, "Failed to open the camera", Toast.LENGTH_LONG).show();
                Crashlytics.logException(e);
                return;
            }

            updateEffectButtons();
            updateExposureSeekBar();

            // The button's selected state, set in onCreate from the saved isBW, chooses which
            // chain to attach.
            if (btnBW.isSelected()) setBWFilter();
            else setFilter();

            if (myOrientationEventListener.canDetectOrientation())
                myOrientationEventListener.enable();

            // Starts the 500 ms focus poll. stopTimer in onPause ends it, and the null check in
            // startTimer prevents a second timer.
            startTimer();

            mSensorManager.registerListener(this, mAccel, SensorManager.SENSOR_DELAY_UI);

            // Refreshes the gallery thumbnail from the latest file without the flash animation.
            displayImage(false);

            FileManager.getInstance().initPhotosPaths();

            // migrate copies older files only on the first run that reaches this point.
            migrate();

            // Queues the delayed ad check. adRunnable decides whether anything is actually shown.
            showAd();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The recording-clock timer lives for the whole activity, so it is cancelled only here and
        // not in onPause.
        timerVideo.cancel();
    }

    /**
     * Loads the newest photo into the gallery button when FileManager has one. When showAnim is
     * true it also fades the overlay in over 200 ms, then resets it to transparent as a capture
     * flash.
     */
    private void displayImage(boolean showAnim) {

        String uri = FileManager.getInstance().getLastPhotoUri();

        if (uri != null)
            ImageLoader.getInstance().displayImage(uri, imgGallery);

        if (showAnim) {

            viewAnim.animate().alpha(1).setDuration(200).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    viewAnim.setAlpha(0);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).start();
        }
    }

    /**
     * Capture and record first put CameraLoader into photo or video mode, then act. The two filter
     * buttons keep their selected states opposite to each other.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.btnBW:
                btnColorCamera.setSelected(false);
                btnBW.setSelected(true);
                setBWFilter();
                break;

            case R.id.btnCapture:
                cameraLoader.changeToPhoto();
                capture();
                break;

            case R.id.btnColorCamera:
                btnColorCamera.setSelected(true);
                btnBW.setSelected(false);
                setFilter();
                break;

            case R.id.btnRecord:
                cameraLoader.changeToVideo();
                toggleRecording();
                break;

            case R.id.btnSwitchCamera:

                // Ignored while a switch is already in progress or when no camera is open.
                if (!isFlipping && getCamera() != null) {

                    isFlipping = true;

                    // The torch is turned off before switching, because isFlashOn describes the
                    // camera being closed.
                    if (isFlashOn) turnOffFlash();

                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_animation);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            // The switch runs 100 ms after the rotate animation ends. Zoom,
                            // white-balance and exposure controls are then refreshed for the new
                            // camera's capabilities before another switch is allowed.
                            btnSwitchCamera.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    cameraLoader.switchCamera();

                                    updateZoom();
                                    updateEffectButtons();
                                    updateExposureSeekBar();

                                    isFlipping = false;
                                }
                            }, 100);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    btnSwitchCamera.startAnimation(animation);
                }

                break;

            case R.id.imgGallery:
                Answers.getInstance().logCustom(new CustomEvent("GALLERY"));
                Intent intent = new Intent(this, GalleryActivity.class);
                startActivity(intent);

                break;

            case R.id.txtLightMode:
            case R.id.imgWBArrow:
                showWBDialog();
                break;

            // Only the mode flag and button state change here. The sensor handler and the preview
            // touch listener read the flag on their next event.
            case R.id.txtAutoFocus:
                autoFocusEnabled = !autoFocusEnabled;
                txtAutoFocus.setSelected(autoFocusEnabled);

                break;

            case R.id.txtFlash:

                if (!hasFlash) {

                    Toast.makeText(NVApplication.getContext(), "Sorry, your device doesn't support flash light!", Toast.LENGTH_SHORT).show();

                } else {

                    if (isFlashOn)
                        turnOffFlash();
                    else
                        turnOnFlash();
                }

                break;
        }
    }

    /**
     * Acts as a toggle. If a dialog is already shown in the container, it is removed. Otherwise a
     * new one is built from the camera's supported white-balance modes.
     */
    private void showWBDialog() {

        if (dialogContainer.getChildCount() > 0)
            dialogContainer.removeAllViews();
        else {

            // Returns without showing anything when there is no camera, the parameters cannot be
            // read, or the camera lists no modes.
            if (getCamera() == null) return;

            final Camera.Parameters parameters;

            try {

                parameters = getCamera().getParameters();
            } catch (Exception exc) {

                exc.printStackTrace();
                return;
            }

            // The dismiss callback applies the changes to this snapshot of the parameters.
            List<String> effects = parameters.getSupportedWhiteBalance();

            String currentEffect = parameters.getWhiteBalance();

            if (effects == null || effects.size() == 0) return;

            List<EffectItem> effectItems = new ArrayList<>();

            EffectItem effectItem;

            for (String name : effects) {

                // Looks up a display string named after the mode with hyphens turned into
                // underscores. For example, "cloudy-daylight" looks up "cloudy_daylight". When no
                // such resource exists, the raw mode name is shown.
                int nameID = getResources().getIdentifier(name.replace('-', '_'), "string", getPackageName());

                if (nameID == 0)
                    effectItem = new EffectItem(name, name);
                else
                    effectItem = new EffectItem(name, getResources().getString(nameID));

                effectItems.add(effectItem);
            }

            // indexOf gives the currently active mode's position, or −1 if it is not in the list.
            EffectsContainer effectsContainer = new EffectsContainer(effectItems, effects.indexOf(currentEffect));

            EffectsDialog effectsDialog = new EffectsDialog();
            effectsDialog.setParentView(dialogContainer, effectsContainer);


            // On dismiss, the chosen mode is written into the captured parameters, recorded in
            // CameraLoader so it can be restored, and then applied to the camera. Failures are
            // only logged.
            effectsDialog.setOnDismissListener(new EffectsDialog.OnDismissListener() {
                @Override
                public void onDismiss(EffectItem selectedItem) {


                    try {

                        parameters.setWhiteBalance(selectedItem.getName());

                        cameraLoader.setCurrentWhiteBalance(selectedItem.getName());

                        getCamera().setParameters(parameters);

                    } catch (Exception exc) {

                        exc.printStackTrace();
                    }

                }
            });

        }

    }


    /**
     * Turns the flash into a continuous torch. isFlashOn and the button state change only after
     * setParameters succeeds.
     */
    private void turnOnFlash() {

        if (!isFlashOn) {

            try {

                Camera.Parameters params = getCamera().getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                getCamera().setParameters(params);

                isFlashOn = true;
                toggleButtonImage();

            } catch (Exception exc) {

                exc.printStackTrace();
            }
        }
    }


    /**
     * Counterpart of turnOnFlash. If setParameters throws, isFlashOn stays true.
     */
    private void turnOffFlash() {

        if (isFlashOn) {

            try {

                Camera.Parameters params = getCamera().getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                getCamera().setParameters(params);

                isFlashOn = false;
                toggleButtonImage();

            } catch (Exception exc) {

                exc.printStackTrace();
            }
        }
    }


    private void toggleButtonImage() {


        txtFlash.setSelected(isFlashOn);
    }


    /**
     * Shows the clock and schedules a new one-second tick, cancelling any previous task first so
     * two tasks never count at once.
     */
    void startVideoTimer() {

        txtDuration.setVisibility(View.VISIBLE);

        if (tTask != null) tTask.cancel();

        tTask = new TimerTask() {
            @Override
            public void run() {

                // The count is updated on the timer thread, and the UI update is posted to the
                // main thread because views may only be touched there.
                duration++;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Splits seconds into h:m:s. For example, 3725 gives 1 hour, 2 minutes and
                        // 5 seconds, displayed as "01:02:05".
                        long hours = (duration / 3600);
                        long minutes = (duration - (hours * 3600)) / 60;
                        long seconds = duration - ((hours * 3600) + (minutes * 60));

                        String stringMinutes, stringSeconds;

                        if (minutes < 10)
                            stringMinutes = String.format(Locale.US, "0%d", minutes);
                        else
                            stringMinutes = String.valueOf(minutes);

                        if (seconds < 10)
                            stringSeconds = String.format(Locale.US, "0%d", seconds);
                        else
                            stringSeconds = String.valueOf(seconds);

                        if (hours == 0)
                            txtDuration.setText("00:" + stringMinutes + ":" + stringSeconds);
                        else
                            txtDuration.setText("0" + hours + ":" + stringMinutes + ":" + stringSeconds);


                        // Each tick flips the recording indicator, making it blink once a second.
                        if (imgAnim.getVisibility() != View.VISIBLE)
                            imgAnim.setVisibility(View.VISIBLE);
                        else
                            imgAnim.setVisibility(View.GONE);
                    }
                });
            }
        };

        timerVideo.schedule(tTask, 1000, 1000);
    }

    /**
     * Resets the count and display only if a clock task exists, so calling it when idle does
     * nothing.
     */
    void stopVideoTimer() {

        if (tTask != null) {

            duration = 0L;

            txtDuration.setText("00:00:00");
            txtDuration.setVisibility(View.GONE);
            imgAnim.setVisibility(View.GONE);

            tTask.cancel();
            tTask = null;
        }
    }


    /**
     * Takes a photo of the filtered preview. Without storage permission it asks for it and
     * returns, and onRequestPermissionsResult retries once the permission is granted.
     */
    private void capture() {

        if (!checkPermissionsForCapture()) return;

        if (getCamera() == null) return;

        Answers.getInstance().logCustom(new CustomEvent("PHOTO"));
        // Recorded so adRunnable can hold back an ad for two seconds after a capture.
        lastCapture = System.currentTimeMillis();

        // During recording the photo is taken immediately without an autofocus cycle.
        if (isRecording) {
            takePicture();
            return;
        }

        // In continuous-picture mode the camera keeps focusing on its own, so the picture is taken
        // straight away.
        if (getCamera().getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            takePicture();
            return;
        }

        try {

            // Otherwise the picture is taken when the focus attempt finishes, whether it succeeded
            // or not. If autoFocus throws, the picture is taken without waiting.
            getCamera().autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    takePicture();
                }
            });

        } catch (Exception exc) {
            takePicture();
        }
    }


    /**
     * Without storage and audio permission it asks for them and returns. Recording also does not
     * start when already recording or when there is no camera.
     */
    private void startRecording() {


        if (!checkPermissionsForRecord()) return;

        if (isRecording || getCamera() == null) return;

        // recordFile is null when the storage folder cannot be created. The analytics event
        // records whether it was created.
        recordFile = getOutputMediaFile(MEDIA_TYPE_VIDEO, 0);
        Answers.getInstance().logCustom(new CustomEvent("VIDEO").putCustomAttribute("SUCCESS", Boolean.toString(recordFile != null)));

        if (recordFile == null) {
            Toast.makeText(this, "Unable to start recording. Could not create a file.", Toast.LENGTH_LONG).show();
        } else {

            // The writer records at screen resolution and rotates by the angle current at start. A
            // later device rotation does not change it.
            isRecording = true;

            mMovieWriter.startRecording(recordFile.getAbsolutePath(), screenWidth, screenHeight, screenDegree);

            // These controls are locked while recording. A filter change replaces mMovieWriter,
            // which would leave stopRecording calling the new, idle writer.
            imgGallery.setEnabled(false);
            btnColorCamera.setEnabled(false);
            btnBW.setEnabled(false);
            btnSwitchCamera.setEnabled(false);

            startVideoTimer();
        }
    }

    /**
     * Does nothing unless a recording is running. onPause calls it for that reason.
     */
    private void stopRecording() {

        if (!isRecording) return;

        isRecording = false;

        mMovieWriter.stopRecording();

        FileManager.getInstance().addVideo(recordFile);

        // The thumbnail is refreshed now, with the flash animation, and again one second later
        // without it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                displayImage(false);
            }
        }, 1000);

        displayImage(true);

        stopVideoTimer();

        imgGallery.setEnabled(true);
        btnColorCamera.setEnabled(true);
        btnBW.setEnabled(true);
        btnSwitchCamera.setEnabled(true);
        txtDuration.setVisibility(View.GONE);

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name));
        values.put(MediaStore.Images.Media.DESCRIPTION, getString(R.string.app_name));
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        // Bucket id is the hash of the lower-cased full path and the display name is the
        // lower-cased file name. The same fields are built for photos in takePicture.
        values.put(MediaStore.Images.Media.BUCKET_ID, recordFile.toString().toLowerCase(Locale.US).hashCode());
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, recordFile.getName().toLowerCase(Locale.US));
        values.put("_data", recordFile.getAbsolutePath());

        addToGallery(recordFile, values);

        showAd();
    }

    private void toggleRecording() {

        if (isRecording)
            stopRecording();
        else
            startRecording();

    }

    /**
     * Saves the current filtered frame, rotated by screenDegree, to the app folder under a
     * millisecond-timestamp name. The callback then registers the file, refreshes the thumbnail
     * and queues an ad check.
     */
    private void takePicture() {

        mGPUImageView.saveToPictures(getString(R.string.folder_name), System.currentTimeMillis() + ".jpg", screenDegree, new GPUImageView.OnPictureSavedListener() {
            @Override
            public void onPictureSaved(File file) {

                FileManager.getInstance().addPhoto(file);
                displayImage(true);

                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name));
                values.put(MediaStore.Images.Media.DESCRIPTION, getString(R.string.app_name));
                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Images.Media.BUCKET_ID, file.toString().toLowerCase(Locale.US).hashCode());
                values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getName().toLowerCase(Locale.US));
                values.put("_data", file.getAbsolutePath());

                addToGallery(file, values);

                showAd();
            }
        });

    }


    /**
     * Tries a content-resolver insert first. If it throws, the file is passed to the media scanner
     * instead. Failures on that path are only logged.
     */
    private void addToGallery(File file, ContentValues values) {

        boolean success = true;
        try {
            getContentResolver().insert(Uri.EMPTY, values);
        } catch (Exception exc) {

            success = false;
        }

        if (!success) {

            try {

                MediaScannerConnection.scanFile(this,
                        new String[]{file.getAbsolutePath()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {

                            }
                        });
            } catch (Exception exc) {
                exc.printStackTrace();
            }


        }
    }


    /**
     * Builds a file path in the app's folder under public Pictures, creating the folder if needed.
     * It returns null when the folder cannot be created or the type is not one of the two
     * constants.
     */
    private File getOutputMediaFile(int type, int postfix) {

        File mediaFile = null;

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), getString(R.string.folder_name));

        if (!mediaStorageDir.exists()) {

            if (!mediaStorageDir.mkdirs()) {

                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // A non-zero postfix is appended to the seconds-precision timestamp, so files created in
        // the same second get different names. For example, postfix 3 gives IMG_<timestamp>3.jpg.
        if (postfix != 0) timeStamp += postfix;

        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {

            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
        }

        return mediaFile;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


    /**
     * One pixel of roller drag equals 0.01x of zoom. The result is clamped to 1..TOTAL_ZOOM, and
     * currentScale starts equal to the whole zoom until updateZoom splits it.
     */
    public void zoomIn(float step) {

        currentZoom += (step / 100f);

        if (currentZoom > TOTAL_ZOOM)
            currentZoom = TOTAL_ZOOM;
        else if (currentZoom < 1f)
            currentZoom = 1;

        currentScale = currentZoom;

        updateZoom();

    }

    /**
     * Splits currentZoom into a hardware zoom step plus a GPU scale, then applies the scale to the
     * transform filter and updates the label. If the camera is missing or any call fails, the
     * error is logged and the scale and label still update from the current values.
     */
    private void updateZoom() {

        try {

            Camera.Parameters params = getCamera().getParameters();

            if (params.isZoomSupported()) {

                List<Integer> ratios = params.getZoomRatios();

                // An empty ratio list is treated as the single ratio 1.0x (100).
                if (ratios == null || ratios.size() == 0) {
                    ratios = new ArrayList<>();
                    ratios.add(100);
                }

                int index = getCurrentZoomIndex(ratios);

                int curIndex = params.getZoom();

                // setParameters is only called when the zoom step actually changes.
                if (curIndex != index) {
                    params.setZoom(index);
                    getCamera().setParameters(params);
                }

                // Below the last step, the GPU scale is 1 and only hardware zoom applies. At the
                // last step, the remainder is done on the GPU. For example, ratios up to 400 with
                // currentZoom 6 give a scale of 6 / 4 = 1.5.
                if (index < ratios.size() - 1) {

                    currentScale = 1f;

                } else {

                    float ratio = ratios.get(index) / 100f;
                    currentScale = currentZoom / ratio;
                }
            }

        } catch (Exception exc) {

            exc.printStackTrace();
        }

        // The scale is applied equally on all three axes on top of an identity matrix. A scale of
        // 1 leaves the image unchanged.
        float[] transformMatrix = new float[16];
        Matrix.setIdentityM(transformMatrix, 0);
        Matrix.scaleM(transformMatrix, 0, currentScale, currentScale, currentScale);

        scaleFilter.setTransform3D(transformMatrix);

        txtZoom.setText(String.format(Locale.US, "%.1fx", currentZoom));
    }

    /**
     * Returns the lower index i of the first pair of neighbouring ratios that brackets
     * currentZoom. For example, with [100, 150, 200, 400] and zoom 1.7, it returns 1 because 1.5 ≤
     * 1.7 ≤ 2.0.
     */
    private int getCurrentZoomIndex(List<Integer> ratios) {

        for (int i = 0; i < ratios.size() - 1; i++) {

            double r1 = ratios.get(i) / 100d;
            double r2 = ratios.get(i + 1) / 100d;

            if (r1 <= currentZoom && currentZoom <= r2) return i;
        }

        // A zoom beyond every pair maps to the last index, which updateZoom treats as the step to
        // extend with GPU scaling.
        return ratios.size() - 1;
    }


    private Camera getCamera() {

        return cameraLoader.getCamera();
    }


    /**
     * Compares each accelerometer sample with the previous one. In auto-focus mode, a change above
     * 0.5 on any axis requests a refocus. For example, x going from 0.1 to 0.8 gives 0.7 and
     * triggers one.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // The first event after start only seeds the previous values, so it never counts as
        // movement.
        if (!mInitialized) {
            mLastX = x;
            mLastY = y;
            mLastZ = z;
            mInitialized = true;
        }

        float deltaX = Math.abs(mLastX - x);
        float deltaY = Math.abs(mLastY - y);
        float deltaZ = Math.abs(mLastZ - z);

        if (autoFocusEnabled && (deltaX > 0.5 || deltaY > 0.5 || deltaZ > 0.5)) needFocus();

        mLastX = x;
        mLastY = y;
        mLastZ = z;

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }


    /**
     * Polls every 500 ms on a background thread and runs the check on the UI thread. Focus starts
     * once a request is pending and more than one second has passed since the latest request, so
     * it happens about 1 to 1.5 seconds after movement stops.
     */
    private void startTimer() {

        if (timer == null) {

            timer = new Timer();
            timer.schedule(new TimerTask() {
                               @Override
                               public void run() {

                                   runOnUiThread(new Runnable() {
                                       @Override
                                       public void run() {

                                           long time = new Date().getTime();

                                           if (needFocus && time - lastNeedFocus > 1000) {

                                               autoFocus();

                                           }
                                       }
                                   });
                               }
                           }
                    , 0, 500);
        }
    }


    /**
     * Cancels and drops the timer so startTimer can create a new one on the next resume.
     */
    private void stopTimer() {

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Each call moves the timestamp forward, so continued movement keeps postponing the focus.
     */
    private void needFocus() {

        needFocus = true;
        lastNeedFocus = new Date().getTime();
    }


    /**
     * A focus cycle starts only in auto or macro focus mode. In other modes the request stays
     * pending and the timer checks again on its next tick.
     */
    private void autoFocus() {

        if (getCamera() != null) {

            try {

                String focusMode = getCamera().getParameters().getFocusMode();
                if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO)) {

                    getCamera().autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {

                            imgFocus.setImageResource(success ? R.drawable.focus_succeed : R.drawable.focus_failed);
                            // The success or failure icon is shown and hidden again one second
                            // later.
                            focusHandler.postDelayed(focusRunnable, 1000);

                        }
                    });

                    needFocus = false;
                }


            } catch (Exception exc) {

                exc.printStackTrace();
            }
        }

    }

    /**
     * Focuses on a tapped area and shows the focus indicator there. Afterwards it always calls
     * needFocus, so the timer's autoFocus shows the result about a second later.
     */
    private void touchFocus(Rect touchRect, Point screenPoint) {

        if (getCamera() != null) {

            try {

                // Any pending hide is cancelled so an earlier timeout cannot hide the new
                // indicator early.
                focusHandler.removeCallbacks(focusRunnable);
                imgFocus.setImageResource(R.drawable.focus);

                Camera.Parameters cameraParameters = getCamera().getParameters();

                // Cameras that accept no focus areas are skipped entirely, and the indicator is
                // not shown.
                if (cameraParameters.getMaxNumFocusAreas() != 0) {

                    Rect focusArea = new Rect();
                    // Maps view pixels into the camera's −1000..1000 area space, multiplying
                    // before dividing to keep integer precision. For example, left 500 in a
                    // 1080-wide view gives 500 × 2000 / 1080 − 1000 = 925 − 1000 = −75.
                    focusArea.set(touchRect.left * 2000 / mGPUImageView.getWidth() - 1000,
                            touchRect.top * 2000 / mGPUImageView.getHeight() - 1000,
                            touchRect.right * 2000 / mGPUImageView.getWidth() - 1000,
                            touchRect.bottom * 2000 / mGPUImageView.getHeight() - 1000);

                    List<Camera.Area> focusAreas = new ArrayList<>();
                    focusAreas.add(new Camera.Area(focusArea, 1000));
                    // Auto focus mode is forced so that the areas are used and so the later
                    // autoFocus call proceeds.
                    cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    cameraParameters.setFocusAreas(focusAreas);
                    getCamera().setParameters(cameraParameters);

                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // Centres the indicator on the raw screen point using top and left margins.
                    // For example, rawX 300 with a 100-pixel-wide icon gives a left margin of 250.
                    layoutParams.setMargins(screenPoint.x - imgFocus.getWidth() / 2, screenPoint.y - imgFocus.getHeight() / 2, 0, 0);

                    imgFocus.setVisibility(View.VISIBLE);
                    imgFocus.setLayoutParams(layoutParams);

                }

            } catch (Exception exc) {

                exc.printStackTrace();

                // On failure the failure icon is shown and hidden after one second.
                imgFocus.setImageResource(R.drawable.focus_failed);
                focusHandler.postDelayed(focusRunnable, 1000);
            }

            needFocus();
        }
    }


    /**
     * Reads the current window display size in pixels. onCreate calls it once.
     */
    public void initScreenSize() {

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;
    }


    /**
     * Request code 100 marks a capture request. onRequestPermissionsResult uses it to retry the
     * capture.
     */
    private boolean checkPermissionsForCapture() {

        boolean res = true;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            res = false;
        }

        return res;
    }

    /**
     * Request code 200 marks a recording request. Both storage and audio permissions are required.
     */
    private boolean checkPermissionsForRecord() {

        boolean res = true;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 200);
            res = false;
        }

        return res;
    }

    /**
     * The request counts as granted only if every requested permission was granted. An empty
     * result array also counts as granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean isGranted = true;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {

                isGranted = false;
                break;
            }
        }

        switch (requestCode) {

            case 100:

                if (isGranted) {

                    // On success the action is retried after one second, only if a preview view
                    // exists. On refusal an explanation panel is shown instead.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if (mGPUImageView != null) capture();
                        }
                    }, 1000);
                } else {

                    txtInfo.setText(getString(R.string.capture_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }

                break;

            case 200:

                if (isGranted) {

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if (mGPUImageView != null) toggleRecording();
                        }
                    }, 1000);

                } else {

                    txtInfo.setText(getString(R.string.record_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }

                break;
        }
    }

    /**
     * Hides the explanation panel and opens this app's system settings page, where denied
     * permissions can be granted.
     */
    public void btnTurnOn_Click(View view) {

        layInfo.setVisibility(View.GONE);

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Back first closes the permission panel if it is open, and only otherwise leaves the
     * activity.
     */
    @Override
    public void onBackPressed() {

        if (layInfo.getVisibility() == View.VISIBLE)
            layInfo.setVisibility(View.GONE);
        else
            super.onBackPressed();
    }

    /**
     * One-time copy of files from the migration directory into the current photo folder. The flag
     * is set before copying, so it is never attempted again, even if copying fails.
     */
    private void migrate() {

        boolean isMigrated = UserDefaults.getBoolean(this, "isMigrated", false);

        if (!isMigrated) {

            UserDefaults.putBoolean(this, "isMigrated", true);

            String dirPath = MigrationFileManager.getMediaFileDirectory(this);
            File dir = new File(dirPath);

            if (dir.exists()) {

                File[] files = dir.listFiles();

                Answers.getInstance().logCustom(new CustomEvent("MIGRATION START").putCustomAttribute("Files", files.length));

                MigrateTask migrateTask = new MigrateTask(files);
                // The serial executor runs tasks one at a time in order.
                migrateTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

            }
        }

    }

    /**
     * Copies files on a background thread and asks the media scanner to index each copy.
     */
    private class MigrateTask extends AsyncTask<Void, Void, Boolean> {

        private File[] files;

        MigrateTask(File[] files) {

            this.files = files;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            boolean res = true;

            for (int i = 0; i < files.length; i++) {

                File source = files[i];
                // The postfix i+1 gives each copy a distinct name, even when several are copied
                // within the same second.
                File target = getOutputMediaFile(MainActivity.MEDIA_TYPE_IMAGE, i + 1);

                try {
                    MigrationFileManager.copyFile(source, target);

                    MediaScannerConnection.scanFile(MainActivity.this,
                            new String[]{target.getAbsolutePath()}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {

                                }
                            });

                } catch (Exception exc) {

                    // A failed copy is logged and the loop continues with the remaining files, but
                    // the whole task is then reported as failed.
                    res = false;
                    exc.printStackTrace();
                }

            }

            return res;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

            // Only a fully successful run logs the end event and reloads the photo list and
            // thumbnail.
            if (aBoolean) {

                Answers.getInstance().logCustom(new CustomEvent("MIGRATION END").putCustomAttribute("SUCCESS", Boolean.toString(aBoolean)));

                FileManager.getInstance().initPhotosPaths();
                displayImage(false);
            }
        }
    }

    /**
     * Time of the latest capture. adRunnable will not show an ad within two seconds of it.
     */
    private long lastCapture;
    private final Handler handler = new Handler();
    /**
     * Minimum time between ads: 300000 ms, which is five minutes. LastAdShown is the persisted key
     * holding the time of the last shown ad.
     */
    private final static long AdInterval = 300000;
    private final static String LastAdShown = "LastAdShown";

    /**
     * Registers interstitial callbacks. A newly loaded ad starts the delayed check, and a shown ad
     * stores its time for the interval check.
     */
    private void initAppodeal() {

        Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {
            @Override
            public void onInterstitialLoaded(boolean isPrecache) {

                Answers.getInstance().logCustom(new CustomEvent("INTERSTITIAL LOADED"));

                showAd();
            }

            @Override
            public void onInterstitialFailedToLoad() {

            }

            @Override
            public void onInterstitialShown() {

                Answers.getInstance().logCustom(new CustomEvent("INTERSTITIAL SHOWN"));

                UserDefaults.putLong(MainActivity.this, LastAdShown, System.currentTimeMillis());
            }

            @Override
            public void onInterstitialClicked() {

            }

            @Override
            public void onInterstitialClosed() {

            }
        });
    }

    /**
     * Restarts a five-second delay before the ad check, so several quick calls result in a single
     * check.
     */
    private void showAd() {

        handler.removeCallbacks(adRunnable);
        handler.postDelayed(adRunnable, 5000);
    }

    private Runnable adRunnable = new Runnable() {
        @Override
        public void run() {

            long lastShown = UserDefaults.getLong(MainActivity.this, LastAdShown, 0);

            // An ad is shown only if the activity is resumed, not recording, more than five
            // minutes have passed since the last ad, more than two seconds since the last capture,
            // and an interstitial is loaded.
            if (isResumed && !isRecording && System.currentTimeMillis() - lastShown > AdInterval && System.currentTimeMillis() - lastCapture > 2000 && Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
                Appodeal.show(MainActivity.this, Appodeal.INTERSTITIAL);
            }
        }
    };
}
