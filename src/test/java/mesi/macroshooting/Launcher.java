package mesi.macroshooting;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mesi.macroshooting.utils.FileManager;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android would: the launcher activity named in the manifest,
 * on a prepared device. Prints what the screen shows. Run: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {

        Host.prepare(true);

        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        System.out.println("Screen: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : " (resumed)"));
        System.out.println("Preview: " + (activity.findViewById(R.id.layRoot) instanceof android.view.ViewGroup
                && ((android.view.ViewGroup) activity.findViewById(R.id.layRoot)).getChildAt(0) instanceof GPUImageView ? "GPUImageView in layRoot" : "none"));
        System.out.println("Zoom: " + ((TextView) activity.findViewById(R.id.txtZoom)).getText());
        int[] controls = {R.id.txtFlash, R.id.txtAutoFocus, R.id.txtLightMode, R.id.imgWBArrow, R.id.exposureSeekBar, R.id.roll,
                R.id.imgGallery, R.id.btnColorCamera, R.id.btnCapture, R.id.btnRecord, R.id.btnBW, R.id.btnSwitchCamera};
        for (int id : controls) {
            View view = activity.findViewById(id);
            System.out.println("  " + app.getResources().getResourceEntryName(id) + ": "
                    + (view.getVisibility() == View.VISIBLE ? "visible" : "hidden") + (view.isSelected() ? ", selected" : ""));
        }
        System.out.println("Shots: " + FileManager.getInstance().getFilesCount());
    }
}
