/*
 * Checks the two ways the launcher activity can start. With every permission granted, it stays and
 * shows the camera preview at 1.0x. With none granted, it hands over to the permissions screen,
 * which can ask again after a refusal and returns to the camera screen once granted.
 */
package mesi.macroshooting;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheCameraScreen() throws Exception {

        Host.prepare(true);
        Activity activity = Host.start().get();

        assertTrue(activity instanceof MainActivity);
        assertFalse(activity.isFinishing());
        assertTrue(((ViewGroup) activity.findViewById(R.id.layRoot)).getChildAt(0) instanceof GPUImageView);
        assertEquals("1.0x", ((TextView) activity.findViewById(R.id.txtZoom)).getText().toString());
    }

    @Test
    public void missingPermissionsAreAskedForThenTheCameraScreenComesBack() throws Exception {

        // Nothing is granted, but the cameras, flash and sensor are still set up.
        Host.prepare(false);
        Activity main = Host.start().get();

        // Without permissions, the camera screen starts the permissions screen and finishes
        // itself.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        // Built from the very intent MainActivity sent. It asks for three permissions as soon as
        // it is set up.
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, next).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(permissions).getLastRequestedPermission();
        assertEquals(3, asked.requestedPermissions.length);

        // Refused: the explanation and the button that asks again.
        permissions.onRequestPermissionsResult(1, Host.PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, permissions.findViewById(R.id.txtPermissions).getVisibility());
        permissions.findViewById(R.id.btnAllow).performClick();
        // Allow sends a new request rather than leaving the refused one in place.
        assertNotSame(asked, shadowOf(permissions).getLastRequestedPermission());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Host.PERMISSIONS);
        // Once the permissions are granted, it starts the camera screen and finishes.
        permissions.onRequestPermissionsResult(1, Host.PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MainActivity.class.getName(), shadowOf(permissions).getNextStartedActivity().getComponent().getClassName());
        assertTrue(permissions.isFinishing());
    }
}
