package mesi.macroshooting;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import mesi.macroshooting.utils.FileManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part under Robolectric, for the start and the tests: the permissions, a back camera
 * with macro focus, white balance, exposure, zoom and a flash, a plain front camera, and the public
 * Pictures folder inside external storage as on a device.
 */
public class Host {

    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

    public static void prepare(boolean granted) {

        Application app = RuntimeEnvironment.getApplication();
        if (granted) shadowOf(app).grantPermissions(PERMISSIONS);
        else shadowOf(app).denyPermissions(PERMISSIONS);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());

        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, "focus-mode-values=auto,macro,continuous-picture,continuous-video;"
                + "whitebalance-values=auto,incandescent,daylight,cloudy-daylight;whitebalance=auto;"
                + "min-exposure-compensation=-12;max-exposure-compensation=12;exposure-compensation=0;"
                + "zoom-supported=true;zoom-ratios=100,200,400;max-zoom=2;zoom=0;max-num-focus-areas=1");
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, "focus-mode-values=fixed;focus-mode=fixed");

        // The app's shot list is process-wide; each run starts from what is on disk.
        ReflectionHelpers.setStaticField(FileManager.class, "instance", null);
    }

    private static void addCamera(int id, int facing, String parameters) {

        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270;
        ShadowCamera.addCameraInfo(id, info);

        // The shadow keeps one Parameters object per camera id: the features added here stay.
        Camera camera = Camera.open(id);
        Camera.Parameters params = camera.getParameters();
        params.unflatten(params.flatten() + ";" + parameters);
        camera.release();
    }
}
