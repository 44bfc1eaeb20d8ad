package mesi.macroshooting;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;

import mesi.macroshooting.utils.FileManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part under Robolectric, for the start and the tests: the permissions, a back camera
 * with macro focus, white balance, exposure, zoom and a flash, a plain front camera, an
 * accelerometer, and the public Pictures folder inside external storage as on a device.
 */
public class Host {

    /**
     * All four are granted together; the permissions screen in StartTest asks for only three of
     * them.
     */
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

    /**
     * With granted false no permission is held, so the app opens its permissions screen; the rest
     * of the device is prepared either way.
     */
    public static void prepare(boolean granted) {

        Application app = RuntimeEnvironment.getApplication();
        if (granted) shadowOf(app).grantPermissions(PERMISSIONS);
        // Flash is present by default; a test turns it off and restarts the activity to see the
        // toast.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Puts the public Pictures folder inside this run's external storage, which is where
        // shotsFolder looks.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());

        // Zoom ratios are in hundredths: 100, 200 and 400 are 1x, 2x and 4x for zoom indices 0 to
        // 2. Exposure runs from -12 to 12.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, "focus-mode-values=auto,macro,continuous-picture,continuous-video;"
                + "whitebalance-values=auto,incandescent,daylight,cloudy-daylight;whitebalance=auto;"
                + "min-exposure-compensation=-12;max-exposure-compensation=12;exposure-compensation=0;"
                + "zoom-supported=true;zoom-ratios=100,200,400;max-zoom=2;zoom=0;max-num-focus-areas=1");
        // Fixed focus and an exposure range of 0 to 0, so the app hides the light mode and the
        // exposure bar for this camera.
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, "focus-mode-values=fixed;focus-mode=fixed;min-exposure-compensation=0;max-exposure-compensation=0");

        // The app's shot list is process-wide; each run starts from what is on disk.
        ReflectionHelpers.setStaticField(FileManager.class, "instance", null);
        // So is FileProvider's cache of roots, and each run has its own external storage.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * Each id may be added once per run. Back cameras are mounted at 90 degrees and front ones at
     * 270, as on most phones.
     */
    private static void addCamera(int id, int facing, String parameters) {

        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270;
        ShadowCamera.addCameraInfo(id, info);

        // The shadow keeps one Parameters object per camera id: the features added here stay.
        Camera camera = Camera.open(id);
        Camera.Parameters params = camera.getParameters();
        // The features are appended after the defaults, so a key given here replaces the default
        // value.
        params.unflatten(params.flatten() + ";" + parameters);
        // Released so the app can open the same camera itself.
        camera.release();
    }

    /** Starts the launcher activity that the manifest names, as the home screen does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> start() throws ClassNotFoundException {

        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // A manifest without a launcher activity gives a null intent here. A class missing from
        // the test classpath throws.
        Class<T> main = (Class<T>) Class.forName(launch.getComponent().getClassName());

        // setup runs create, start, post-create, resume and visible, so the activity comes back
        // resumed.
        return Robolectric.buildActivity(main, launch).setup();
    }

    /** Pictures/folder_name, where the shots are kept. */
    public static File shotsFolder() {

        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), RuntimeEnvironment.getApplication().getString(R.string.folder_name));
    }

    /** Runs the main thread's tasks until the condition holds; the app's timers run in real time. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {

        // Ten seconds of wall time. The condition is checked before the deadline, so one that
        // already holds still returns late.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The pause gives background threads and the app's real-time timers room to run
            // between idles.
            Thread.sleep(20);
        }
    }
}
