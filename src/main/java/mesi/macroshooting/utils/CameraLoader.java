/*
 * Holds one android.hardware.Camera at a time, and the settings to reapply whenever it is
 * reopened. restoreState loads the facing, exposure and white balance. openCamera picks a camera
 * by facing, applies those settings, macro focus and the display rotation, and hands it to the
 * GPUImageView if one was set beforehand. switchCamera releases the camera and reopens the other
 * facing. changeToPhoto and changeToVideo only adjust the open camera, and saveState writes the
 * settings back.
 */
package mesi.macroshooting.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Owns the open camera: which one (back or front), its exposure and white balance, and the focus
 * mode for stills or for recording.
 */
public class CameraLoader {

    /**
     * Read once when built; getCameraId searches the camera ids below it.
     */
    public int NumberOfCameras;

    private final Activity activity;
    private Camera camera;
    private GPUImageView gpuImageView;
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int currentExposure;
    /**
     * Null until set or restored; openCamera applies it only when the camera lists it as
     * supported.
     */
    private String currentWhiteBalance;

    public CameraLoader(Activity activity) {

        this.activity = activity;
        NumberOfCameras = Camera.getNumberOfCameras();
    }

    public Camera getCamera() {

        return camera;
    }

    public void setGpuImageView(GPUImageView gpuImageView) {

        this.gpuImageView = gpuImageView;
    }

    /** Opens the current camera with the kept settings; throws when it can't be opened. */
    public void openCamera() {

        int cameraId = getCameraId();
        camera = Camera.open(cameraId);

        Camera.Parameters params = camera.getParameters();

        // camera is already assigned here, so this checks the camera just opened.
        if (supportExposure()) {
            // Clamps the kept value into the device's range: with a range of -12 to 12, a kept 20
            // becomes 12 and a kept -20 becomes -12.
            params.setExposureCompensation(Math.max(params.getMinExposureCompensation(), Math.min(params.getMaxExposureCompensation(), currentExposure)));
        }

        List<String> whiteBalances = params.getSupportedWhiteBalance();
        if (whiteBalances != null && whiteBalances.contains(currentWhiteBalance)) {
            params.setWhiteBalance(currentWhiteBalance);
        }

        // Macro first, and auto if macro is not offered; with neither, the camera keeps its own
        // mode.
        setFocusMode(params, Camera.Parameters.FOCUS_MODE_MACRO, Camera.Parameters.FOCUS_MODE_AUTO);
        camera.setParameters(params);

        camera.setDisplayOrientation(getDisplayOrientation(cameraId));

        // Without a GPUImageView the camera is opened but not attached to any preview here.
        if (gpuImageView != null) gpuImageView.setUpCamera(camera);
    }

    public void releaseCamera() {

        if (camera != null) {
            camera.stopPreview();
            camera.release();
            // Nulling the field makes a second release a no-op, and makes the mode and support
            // methods return early.
            camera = null;
        }
    }

    public void switchCamera() {

        releaseCamera();

        // If no camera faces the new way, getCameraId falls back to id 0.
        cameraFacing = cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;

        openCamera();
    }

    public void changeToPhoto() {

        changeMode(false, Camera.Parameters.FOCUS_MODE_MACRO, Camera.Parameters.FOCUS_MODE_AUTO);
    }

    public void changeToVideo() {

        // Continuous video focus is preferred, with macro and then auto as fallbacks.
        changeMode(true, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, Camera.Parameters.FOCUS_MODE_MACRO, Camera.Parameters.FOCUS_MODE_AUTO);
    }

    private void changeMode(boolean recording, String... focusModes) {

        if (camera == null) return;

        Camera.Parameters params = camera.getParameters();
        setFocusMode(params, focusModes);
        params.setRecordingHint(recording);
        camera.setParameters(params);
    }

    public boolean supportWhiteBalance() {

        if (camera == null) return false;

        List<String> whiteBalances = camera.getParameters().getSupportedWhiteBalance();

        return whiteBalances != null && !whiteBalances.isEmpty();
    }

    public boolean supportExposure() {

        if (camera == null) return false;

        Camera.Parameters params = camera.getParameters();

        // Equal limits mean there is no range to adjust.
        return params.getMinExposureCompensation() != params.getMaxExposureCompensation();
    }

    public int getCurrentExposure() {

        return currentExposure;
    }

    public void setCurrentExposure(int currentExposure) {

        this.currentExposure = currentExposure;
    }

    public void setCurrentWhiteBalance(String currentWhiteBalance) {

        this.currentWhiteBalance = currentWhiteBalance;
    }

    public void saveState(Context context) {

        UserDefaults.putInt(context, "cameraFacing", cameraFacing);
        UserDefaults.putInt(context, "currentExposure", currentExposure);
        UserDefaults.putString(context, "currentWhiteBalance", currentWhiteBalance);
    }

    public void restoreState(Context context) {

        // The current fields serve as the defaults, so a first run keeps the back camera, exposure
        // 0 and no white balance.
        cameraFacing = UserDefaults.getInt(context, "cameraFacing", cameraFacing);
        currentExposure = UserDefaults.getInt(context, "currentExposure", currentExposure);
        currentWhiteBalance = UserDefaults.getString(context, "currentWhiteBalance", currentWhiteBalance);
    }

    /** The first camera facing the current way, or the first camera when none does. */
    private int getCameraId() {

        Camera.CameraInfo info = new Camera.CameraInfo();

        for (int i = 0; i < NumberOfCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == cameraFacing) return i;
        }

        return 0;
    }

    private static void setFocusMode(Camera.Parameters params, String... focusModes) {

        List<String> supported = params.getSupportedFocusModes();

        // The first mode in argument order that the camera supports wins; a null list, or no
        // match, sets nothing.
        for (String mode : focusModes) {
            if (supported != null && supported.contains(mode)) {
                params.setFocusMode(mode);
                return;
            }
        }
    }

    /** Turns the preview upright for the screen's rotation; the front camera is mirrored. */
    private int getDisplayOrientation(int cameraId) {

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        // Example: a front camera mounted at 270 with the screen at 0 gives (360 - 270) % 360 =
        // 90, which undoes the mirroring.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            return (360 - (info.orientation + degrees) % 360) % 360;

        // Example: a back camera mounted at 90 gives 90 with the screen upright, and (90 - 90 +
        // 360) % 360 = 0 when the screen is turned by 90.
        return (info.orientation - degrees + 360) % 360;
    }
}
