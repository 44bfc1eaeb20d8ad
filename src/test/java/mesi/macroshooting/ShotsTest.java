/*
 * Checks how shots reach the disk, the app's file list and the gallery thumbnail. The shots are
 * photos taken after a focus pass, videos from the record button, files already in the shots
 * folder, and photos moved from the app's own external folder. setUp only prepares the device, so
 * a test can write files before the activity starts and reads them. The image loader is paused
 * where a test reads the thumbnail's key. tearDown resumes it after every test, because the loader
 * is process-wide.
 */
package mesi.macroshooting;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import mesi.macroshooting.utils.CameraLoader;
import mesi.macroshooting.utils.FileManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShotsTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {

        Host.prepare(true);
    }

    @After
    public void tearDown() {

        ImageLoader.getInstance().resume();
    }

    private void start() throws Exception {

        controller = Host.start();
        activity = controller.get();
    }

    private Camera camera() {

        return ((CameraLoader) ReflectionHelpers.getField(activity, "cameraLoader")).getCamera();
    }

    /**
     * Writes the name's own bytes so the file is not empty. It then sets the modified time in
     * milliseconds, which is what the tests order shots by.
     */
    private static File shot(File folder, String name, long modified) throws IOException {

        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(name.getBytes());
        }
        file.setLastModified(modified);
        return file;
    }

    /**
     * True if any line under the analytics log tag starts with the event name, since the analytics
     * class logs each event's text.
     */
    private static boolean logged(String event) {

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Answers")) {
            if (item.msg.startsWith(event)) return true;
        }
        return false;
    }

    /**
     * The URI the image loader has taken for the gallery thumbnail. It begins with the file's URI
     * followed by an underscore.
     */
    private String thumbnailKey() {

        return ImageLoader.getInstance().getLoadingUriForView((ImageView) activity.findViewById(R.id.imgGallery));
    }

    @Test
    public void capturedPhotoIsSavedListedAndShownAfterTheStorageIsGranted() throws Exception {

        start();
        // Storage writing is refused at first, so capture must ask with request code 100. Granting
        // and delivering the result then goes on to take the shot.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.btnCapture).performClick();
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Macro focus needs a focus pass before the shot.
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
        ImageLoader.getInstance().pause();
        shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, FileManager.getInstance().getFilesCount());
        // The shot is named by digits alone and saved in Pictures/folder_name. It is listed, shown
        // as the thumbnail, added to the media store with its path in _data, and logged as PHOTO.
        File photo = new File(FileManager.getInstance().getPath(0));
        assertTrue(photo.getName().matches("\\d+\\.jpg"));
        assertEquals(Host.shotsFolder(), photo.getParentFile());
        assertTrue(photo.length() > 0);
        assertTrue(thumbnailKey().startsWith(Uri.fromFile(photo).toString()));
        assertEquals(photo.getAbsolutePath(), shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues().get("_data"));
        assertTrue(logged("PHOTO"));

        // The interstitial check runs five seconds later; the stand-in has none loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // No interstitial is loaded, so after five seconds the activity is still not finishing.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void recordingCountsSecondsAndAddsTheVideoWhenStopped() throws Exception {

        start();
        final TextView txtDuration = (TextView) activity.findViewById(R.id.txtDuration);
        activity.findViewById(R.id.btnRecord).performClick();

        // Recording creates the file at once, named VID_ with an eight-digit date and a six-digit
        // time. It locks the gallery, filter and switch buttons until it stops.
        File[] videos = Host.shotsFolder().listFiles();
        assertEquals(1, videos.length);
        assertTrue(videos[0].getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
        assertFalse(activity.findViewById(R.id.imgGallery).isEnabled());
        assertFalse(activity.findViewById(R.id.btnBW).isEnabled());
        assertFalse(activity.findViewById(R.id.btnSwitchCamera).isEnabled());

        // The duration counter runs on a real-time timer, so this waits up to ten seconds for it
        // to reach one second.
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return txtDuration.getText().toString().equals("00:00:01");
            }
        });
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgAnim).getVisibility());

        // Stopping lists the video under the same path, unlocks the gallery, hides the counter and
        // logs VIDEO.
        activity.findViewById(R.id.btnRecord).performClick();
        assertEquals(1, FileManager.getInstance().getFilesCount());
        assertEquals(videos[0].getAbsolutePath(), FileManager.getInstance().getPath(0));
        assertTrue(activity.findViewById(R.id.imgGallery).isEnabled());
        assertEquals(View.GONE, txtDuration.getVisibility());
        assertTrue(logged("VIDEO"));

        // Pausing while recording stops it as the button does.
        activity.findViewById(R.id.btnRecord).performClick();
        controller.pause().resume();
        assertEquals(2, FileManager.getInstance().getFilesCount());
        assertTrue(activity.findViewById(R.id.imgGallery).isEnabled());
        assertEquals(View.GONE, txtDuration.getVisibility());
    }

    @Test
    public void thumbnailShowsTheNewestShotOnStart() throws Exception {

        // The modified times are 2 000 000, 3 000 000 and 1 000 000 ms, so the video is newest
        // even though it is not written last.
        shot(Host.shotsFolder(), "2.jpg", 2000000);
        File newest = shot(Host.shotsFolder(), "VID_1.mp4", 3000000);
        shot(Host.shotsFolder(), "3.jpg", 1000000);
        ImageLoader.getInstance().pause();

        start();

        assertTrue(thumbnailKey().startsWith(Uri.fromFile(newest).toString() + "_"));
    }

    @Test
    public void earlierPhotosAreMigratedOnce() throws Exception {

        // Photos in the app's own external Pictures folder are moved into the shared shots folder
        // in the background, so the test polls for the count.
        File old = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        shot(old, "a.jpg", 1000000);
        shot(old, "b.jpg", 2000000);

        start();
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return FileManager.getInstance().getFilesCount() == 2;
            }
        });
        // Moved photos are renamed IMG_ with the date and time and a trailing 1 or 2.
        assertTrue(new File(FileManager.getInstance().getPath(0)).getName().matches("IMG_\\d{8}_\\d{6}[12]\\.jpg"));
        assertTrue(logged("MIGRATION END"));

        // A photo put in the old folder after the move stays there. Resuming again, with 200 ms
        // left for background work, still leaves two shots.
        shot(old, "c.jpg", 3000000);
        controller.pause();
        controller.resume();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Host.shotsFolder().listFiles().length);
    }

    @Test
    public void fileManagerListsOldestFirstAndFlagsDeletes() throws Exception {

        // No activity runs here. The list starts empty because Host.prepare cleared it, and with
        // no shots there is no last photo URI.
        FileManager files = FileManager.getInstance();
        assertEquals(0, files.getFilesCount());
        assertNull(files.getLastPhotoUri());

        // Only the jpg and png are listed, oldest first. The newer txt file is neither listed nor
        // taken as the last photo.
        File newer = shot(Host.shotsFolder(), "1.jpg", 2000000);
        File older = shot(Host.shotsFolder(), "2.png", 1000000);
        shot(Host.shotsFolder(), "notes.txt", 3000000);
        files.initPhotosPaths();

        assertEquals(2, files.getFilesCount());
        assertEquals(older.getAbsolutePath(), files.getPath(0));
        assertEquals(Uri.fromFile(newer).toString(), files.getLastPhotoUri());

        // Deleting index 0 sets fileDeleted and moves the next shot into its place.
        files.deleteFile(0);
        assertTrue(files.fileDeleted);
        assertEquals(newer.getAbsolutePath(), files.getPath(0));
    }
}
