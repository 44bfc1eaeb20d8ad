/*
 * Drives the camera screen through its controls under Robolectric and checks the outcome on the
 * shadow camera's parameters and on the views. Each test gets a freshly prepared device and a
 * resumed activity from setUp. The touch helpers deliver a motion event and then run the main
 * thread's due tasks, so posted work lands before the asserts. The camera loader, the roller's
 * offset and the preview's filter chain are private, so they are read by reflection under those
 * field names.
 */
package mesi.macroshooting;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import mesi.macroshooting.utils.CameraLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Both fields are replaced together whenever a new activity is launched, and the helpers read
     * only activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Host.prepare also clears the app's shot list and FileProvider's root cache, so no test sees
     * an earlier test's files. setup() takes the activity through create, start and resume, which
     * opens the back camera.
     */
    @Before
    public void setUp() throws Exception {

        Host.prepare(true);
        controller = Host.start();
        activity = controller.get();
    }

    /**
     * Null once the screen is paused, as the first test checks, so this is only meaningful while
     * resumed.
     */
    private Camera camera() {

        return ((CameraLoader) ReflectionHelpers.getField(activity, "cameraLoader")).getCamera();
    }

    private View view(int id) {

        return activity.findViewById(id);
    }

    private String text(int id) {

        return ((TextView) view(id)).getText().toString();
    }

    private void idle() {

        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Down and event times are both 0. The idle afterwards runs whatever the handler posted,
     * before the caller asserts.
     */
    private void touch(View target, int action, float x, float y) {

        target.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        idle();
    }

    /**
     * Each call starts a new gesture: a down at fromX and one move to toX, both at y 10.
     */
    private void drag(float fromX, float toX) {

        touch(view(R.id.roll), MotionEvent.ACTION_DOWN, fromX, 10);
        touch(view(R.id.roll), MotionEvent.ACTION_MOVE, toX, 10);
    }

    /**
     * Pausing first makes the old activity let go of the camera before the new one opens it.
     */
    private void restart() throws Exception {

        controller.pause().stop().destroy();
        controller = Host.start();
        activity = controller.get();
    }

    /**
     * The preview's private filter group. In colour mode it holds two filters, and black-and-white
     * puts a saturation filter at index 1.
     */
    private List<GPUImageFilter> previewFilters() {

        GPUImageView preview = (GPUImageView) ((ViewGroup) view(R.id.layRoot)).getChildAt(0);
        return ReflectionHelpers.getField(ReflectionHelpers.getField(preview, "filter"), "filters");
    }

    /**
     * Resume opens the back camera in macro focus and starts its preview. Pause must release the
     * camera, drop the loader's reference and take the preview view out of layRoot.
     */
    @Test
    public void previewOpensOnResumeAndIsReleasedOnPause() {

        Camera camera = camera();
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(Camera.Parameters.FOCUS_MODE_MACRO, camera.getParameters().getFocusMode());

        controller.pause();

        assertTrue(shadowOf(camera).isReleased());
        assertNull(camera());
        assertFalse(((ViewGroup) view(R.id.layRoot)).getChildAt(0) instanceof GPUImageView);
    }

    @Test
    public void switchCameraOpensTheFrontCameraAndHidesWhatItLacks() {

        view(R.id.btnSwitchCamera).performClick();
        // The switch completes in work posted for later, so the main looper's clock is moved on a
        // second before checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
        // Host gives the front camera a sensor orientation of 270, and the preview here is set to
        // 90.
        assertEquals(90, shadowOf(camera()).getDisplayOrientation());
        // The front camera's parameters list no white balance modes and an exposure range of only
        // 0 to 0, so both controls are hidden.
        assertEquals(View.GONE, view(R.id.txtLightMode).getVisibility());
        assertEquals(View.GONE, view(R.id.exposureSeekBar).getVisibility());
    }

    @Test
    public void dragOnTheRollerZoomsByHardwareBracketThenDigitalScale() {

        // Take a drag of 300 px. Since 300 = 18 × 16 + 12, the ticks' offset ends at 12. The label
        // reads 4.0x, the camera sits at zoom index 1 (ratio 200 in Host's list), and the preview
        // adds no scale.
        drag(0, 300);
        assertEquals("4.0x", text(R.id.txtZoom));
        // The roller's ticks move with the finger, wrapping round every 16 px.
        assertEquals(12f, (float) ReflectionHelpers.getField(view(R.id.roll), "offset"), 0.001f);
        assertEquals(1, camera().getParameters().getZoom());
        assertEquals(1f, previewScale(), 0.001f);

        // At 11.0x the camera is at its top index 2 (ratio 400), and the preview scales the rest:
        // 11 / 4 = 2.75.
        drag(0, 700);
        assertEquals("11.0x", text(R.id.txtZoom));
        assertEquals(2, camera().getParameters().getZoom());
        assertEquals(11f / 4f, previewScale(), 0.001f);

        // A drag far past the range stops the label at 30.0x. Dragging back the same distance
        // returns to 1.0x, with hardware zoom back at index 0.
        drag(0, 5000);
        assertEquals("30.0x", text(R.id.txtZoom));

        drag(5000, 0);
        assertEquals("1.0x", text(R.id.txtZoom));
        assertEquals(0, camera().getParameters().getZoom());
    }

    /**
     * Entry 0 of the first filter's 4×4 transform, read as the preview's horizontal scale.
     */
    private float previewScale() {

        float[] transform = ReflectionHelpers.getField(previewFilters().get(0), "transform3D");
        return transform[0];
    }

    @Test
    public void exposureBarMapsItsHeightOntoTheCameraRange() {

        View bar = view(R.id.exposureSeekBar);
        assertEquals(View.VISIBLE, bar.getVisibility());

        // A touch at the top of the bar (y 0) gives the camera's maximum, +12 from Host's range.
        // One at the bottom gives the minimum, -12.
        touch(bar, MotionEvent.ACTION_DOWN, 0, 0);
        assertEquals(12, camera().getParameters().getExposureCompensation());

        touch(bar, MotionEvent.ACTION_MOVE, 0, bar.getHeight());
        assertEquals(-12, camera().getParameters().getExposureCompensation());

        // The middle is never sent as 0: non-negative values move up one step.
        touch(bar, MotionEvent.ACTION_MOVE, 0, bar.getHeight() / 2f);
        assertEquals(1, camera().getParameters().getExposureCompensation());
    }

    @Test
    public void whiteBalanceListOpensClosesAndSetsTheMode() {

        // The list lives in dialogContainer while open, so the container's child count tells
        // whether it is showing.
        ViewGroup container = (ViewGroup) view(R.id.dialogContainer);
        view(R.id.txtLightMode).performClick();

        ViewGroup list = (ViewGroup) container.getChildAt(0);
        // There is one row per mode that Host lists for the back camera. Row 3 is cloudy-daylight,
        // shown as Cloudy, and row 0 is selected because the current mode is auto.
        assertEquals(4, list.getChildCount());
        assertEquals("Cloudy", ((TextView) list.getChildAt(3)).getText().toString());
        assertTrue(list.getChildAt(0).isSelected());

        list.getChildAt(2).performClick();
        assertEquals("daylight", camera().getParameters().getWhiteBalance());
        assertEquals(0, container.getChildCount());

        // The arrow opens the list, and a second press closes it again.
        view(R.id.imgWBArrow).performClick();
        view(R.id.imgWBArrow).performClick();
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void autofocusRunsWhenStillAndTapFocusesWhenOff() throws Exception {

        SensorManager sensors = (SensorManager) activity.getSystemService(SensorManager.class);
        Sensor accel = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Two accelerometer readings that differ by 2 on the x axis, given to every listener the
        // shadow manager holds.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[]{0, 0, 0}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[]{2, 0, 0}).build());

        // The app's focus timer runs in real time, so this polls for up to ten seconds until the
        // camera is asked to autofocus.
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(camera()).hasRequestedAutoFocus();
            }
        });
        // A successful focus result swaps the focus marker's drawable to focus_succeed.
        shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        assertEquals(R.drawable.focus_succeed, shadowOf(((ImageView) view(R.id.imgFocus)).getDrawable()).getCreatedFromResId());

        view(R.id.txtAutoFocus).performClick();
        assertFalse(view(R.id.txtAutoFocus).isSelected());

        View preview = ((ViewGroup) view(R.id.layRoot)).getChildAt(0);
        // With autofocus off, a tap in the preview's centre shows the plain focus marker and
        // switches the focus mode to auto. It also sets a single focus area, which is the number
        // Host's back camera allows.
        touch(preview, MotionEvent.ACTION_DOWN, preview.getWidth() / 2f, preview.getHeight() / 2f);
        assertEquals(View.VISIBLE, view(R.id.imgFocus).getVisibility());
        assertEquals(R.drawable.focus, shadowOf(((ImageView) view(R.id.imgFocus)).getDrawable()).getCreatedFromResId());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera().getParameters().getFocusMode());
        assertEquals(1, camera().getParameters().getFocusAreas().size());
    }

    @Test
    public void flashTogglesTheTorchOrSaysThereIsNone() throws Exception {

        // Host declares the flash feature, so each click flips between torch and off, and the
        // button's selection follows.
        view(R.id.txtFlash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        assertTrue(view(R.id.txtFlash).isSelected());

        view(R.id.txtFlash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
        assertFalse(view(R.id.txtFlash).isSelected());

        // The feature is dropped and a new activity launched, so the screen starts without flash
        // and the click shows the toast instead.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        restart();
        view(R.id.txtFlash).performClick();
        assertEquals("Sorry, your device doesn't support flash light!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blackAndWhiteAndColourSwitchThePreviewFilter() {

        // The two mode buttons exclude each other: selecting one clears the other.
        view(R.id.btnBW).performClick();
        assertTrue(view(R.id.btnBW).isSelected());
        assertFalse(view(R.id.btnColorCamera).isSelected());
        assertTrue(previewFilters().get(1) instanceof GPUImageSaturationFilter);

        view(R.id.btnColorCamera).performClick();
        assertTrue(view(R.id.btnColorCamera).isSelected());
        assertFalse(view(R.id.btnBW).isSelected());
        assertEquals(2, previewFilters().size());
    }

    @Test
    public void settingsSurviveARestart() throws Exception {

        // Changes five settings: zoom to 4.0x, autofocus off, black-and-white, exposure to the top
        // (12) and white balance row 2, daylight.
        drag(0, 300);
        view(R.id.txtAutoFocus).performClick();
        view(R.id.btnBW).performClick();
        touch(view(R.id.exposureSeekBar), MotionEvent.ACTION_DOWN, 0, 0);
        view(R.id.txtLightMode).performClick();
        ((ViewGroup) ((ViewGroup) view(R.id.dialogContainer)).getChildAt(0)).getChildAt(2).performClick();

        controller.pause().stop().destroy();
        // A camera that is opened again starts from its own defaults.
        Camera.Parameters defaults = Camera.open(0).getParameters();
        // Host's shadow keeps one parameters object per camera id, so the old activity's values
        // would still be there. Resetting white balance and exposure means the asserts below pass
        // only if the new activity restores them itself.
        defaults.setWhiteBalance("auto");
        defaults.setExposureCompensation(0);
        controller = Host.start();
        activity = controller.get();

        assertEquals("4.0x", text(R.id.txtZoom));
        assertFalse(view(R.id.txtAutoFocus).isSelected());
        assertTrue(view(R.id.btnBW).isSelected());
        assertEquals(12, camera().getParameters().getExposureCompensation());
        assertEquals("daylight", camera().getParameters().getWhiteBalance());

        // The chosen camera is kept as well: after switching to the front camera, a new launch
        // opens id 1.
        view(R.id.btnSwitchCamera).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        restart();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void refusedPermissionExplainsAndLeadsToTheSettings() {

        // Only storage writing and audio are refused; the camera permission stays granted from
        // setUp.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);

        view(R.id.btnCapture).performClick();
        // Capture asks with request code 100 and recording with 200. Each refusal shows layInfo
        // with the text for that action.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, view(R.id.layInfo).getVisibility());
        assertEquals(activity.getString(R.string.capture_permission), text(R.id.txtInfo));

        // Back closes the explanation first instead of leaving the screen.
        activity.onBackPressed();
        assertEquals(View.GONE, view(R.id.layInfo).getVisibility());
        assertFalse(activity.isFinishing());

        view(R.id.btnRecord).performClick();
        assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(200, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.record_permission), text(R.id.txtInfo));

        ((ViewGroup) view(R.id.layInfo)).getChildAt(1).performClick();
        // layInfo's second child opens this package's details page in the system settings and
        // closes the explanation.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:mesi.macroshooting", settings.getData().toString());
        assertEquals(View.GONE, view(R.id.layInfo).getVisibility());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletRunsInLandscape() {

        // With the smallest-width qualifier of 600 dp, the screen asks for landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }
}
