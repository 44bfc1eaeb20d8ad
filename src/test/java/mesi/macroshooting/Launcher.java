/*
 * Starts the app with all of Host's permissions granted, on the cameras and accelerometer that
 * Host.prepare sets up, then prints a plain-text report of the first screen: the activity and
 * whether it is finishing, whether a camera preview sits in layRoot, the zoom label, each
 * control's visibility and selection, and how many shots the file list holds.
 */
package mesi.macroshooting;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mesi.macroshooting.utils.FileManager;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Starts the app under Robolectric as Android would, on the device that Host prepares, and prints
 * what the screen shows. Run: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /**
     * Printed in this order; every id must be in the launched screen's layout, because a null view
     * would throw inside the loop.
     */
    private static final int[] CONTROLS = {R.id.txtFlash, R.id.txtAutoFocus, R.id.txtLightMode, R.id.imgWBArrow, R.id.exposureSeekBar,
            R.id.roll, R.id.imgGallery, R.id.btnColorCamera, R.id.btnCapture, R.id.btnRecord, R.id.btnBW, R.id.btnSwitchCamera};

    @Test
    public void start() throws Exception {

        Host.prepare(true);
        Activity activity = Host.start().get();

        // Only layRoot's first child is checked for the preview.
        View preview = ((ViewGroup) activity.findViewById(R.id.layRoot)).getChildAt(0);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : " (resumed)"));
        System.out.println("Preview: " + (preview instanceof GPUImageView ? "camera preview in layRoot" : "none"));
        System.out.println("Zoom: " + ((TextView) activity.findViewById(R.id.txtZoom)).getText());

        for (int id : CONTROLS) {
            View view = activity.findViewById(id);
            System.out.println("  " + activity.getResources().getResourceEntryName(id) + ": "
                    + (view.getVisibility() == View.VISIBLE ? "visible" : "hidden") + (view.isSelected() ? ", selected" : ""));
        }

        System.out.println("Shots: " + FileManager.getInstance().getFilesCount());
    }
}
