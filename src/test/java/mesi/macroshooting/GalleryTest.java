/*
 * Robolectric tests that follow the gallery from MainActivity's gallery button into the grid and
 * the photo viewer. They check video lengths, column counts, paging, the bars, sharing, deletion
 * and playback. setUp writes four empty shots whose modification times rise in array order, so the
 * shared FileManager list holds them as 1.jpg, VID_2, VID_3, VID_4. Only the first two videos are
 * given durations.
 */
package mesi.macroshooting;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import mesi.macroshooting.utils.FileManager;

import uk.co.senab.photoview.PhotoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    private File[] shots;

    @Before
    public void setUp() throws IOException {

        Host.prepare(true);
        String[] names = {"1.jpg", "VID_2.mp4", "VID_3.mp4", "VID_4.mp4"};
        shots = new File[names.length];
        Host.shotsFolder().mkdirs();
        for (int i = 0; i < names.length; i++) {
            shots[i] = new File(Host.shotsFolder(), names[i]);
            shots[i].createNewFile();
            // Times of 1000000, 2000000, 3000000 and 4000000 ms set the oldest-first order that
            // the assertions rely on.
            shots[i].setLastModified(1000000L * (i + 1));
        }
        // 65000 ms is 1 minute 5 seconds, shown as "01:05".
        addDuration(shots[1], "65000");
        // 3725000 ms is 3600000 + 120000 + 5000, that is one hour, two minutes and five seconds,
        // shown as "01:02:05".
        addDuration(shots[2], "3725000");
    }

    private static void addDuration(File video, String millis) {

        // The metadata is registered under a data source made from the file's URI.
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(video));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, millis);
    }

    private ActivityController<GalleryActivity> openGallery() throws Exception {

        // Opens the gallery the way a user does: taps the button on MainActivity, then builds the
        // activity from the intent it started.
        MainActivity main = (MainActivity) Host.start().get();
        main.findViewById(R.id.imgGallery).performClick();
        return Robolectric.buildActivity(GalleryActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private PhotoViewActivity openViewer(int position) {

        // The "pos" extra picks the page the viewer opens on.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoViewActivity.class).putExtra("pos", position);
        return Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
    }

    private static String title(PhotoViewActivity viewer) {

        return ((TextView) viewer.findViewById(R.id.txtTitle)).getText().toString();
    }

    private static String text(View parent, int id) {

        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void galleryListsAllShotsWithVideoLengths() throws Exception {

        GalleryActivity gallery = openGallery().get();
        RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.recView);

        // Portrait gives three columns; landscape, checked below, gives five.
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(4, grid.getAdapter().getItemCount());
        View photo = grid.getLayoutManager().findViewByPosition(0);
        assertEquals(View.GONE, photo.findViewById(R.id.iconVideo).getVisibility());
        View video = grid.getLayoutManager().findViewByPosition(1);
        assertEquals(View.VISIBLE, video.findViewById(R.id.iconVideo).getVisibility());
        assertEquals("01:05", text(video, R.id.txtLength));
        assertEquals("01:02:05", text(grid.getLayoutManager().findViewByPosition(2), R.id.txtLength));
        // VID_4 had no duration registered, so its length reads as zero.
        assertEquals("00:00", text(grid.getLayoutManager().findViewByPosition(3), R.id.txtLength));
        // Cells are square.
        assertEquals(photo.findViewById(R.id.img).getLayoutParams().width, photo.findViewById(R.id.img).getLayoutParams().height);

        gallery.findViewById(R.id.btnClose).performClick();
        assertTrue(gallery.isFinishing());

        // The rotation is set before the next activity is built, so that activity lays out in
        // landscape.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        GalleryActivity landscape = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        assertEquals(5, ((GridLayoutManager) ((RecyclerView) landscape.findViewById(R.id.recView)).getLayoutManager()).getSpanCount());
    }

    @Test
    public void viewerPagesTogglesBarsAndReturnsItsPosition() throws Exception {

        GalleryActivity gallery = openGallery().get();
        RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.recView);
        grid.getLayoutManager().findViewByPosition(0).findViewById(R.id.img).performClick();
        // Tapping a cell starts the viewer.
        Intent open = shadowOf(gallery).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), open.getComponent().getClassName());

        PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class, open).setup().get();
        // The title is the one-based position over the total.
        assertEquals("1/4", title(viewer));
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewPager);

        ((PhotoView) pager.getChildAt(0)).getOnViewTapListener().onViewTap(pager, 0, 0);
        assertEquals(View.GONE, viewer.findViewById(R.id.layBar).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.bottomBar).getVisibility());
        // A tap hides both bars and turns the pager behind the shot black.
        assertEquals(Color.BLACK, ((ColorDrawable) pager.getBackground()).getColor());

        // Without smooth scrolling, the page and the title change at once.
        pager.setCurrentItem(1, false);
        assertEquals("2/4", title(viewer));

        viewer.onBackPressed();
        // Back hands the current page to the caller as newPosition.
        assertEquals(1, shadowOf(viewer).getResultIntent().getIntExtra("newPosition", -1));
    }

    @Test
    public void shareSendsTheFileThroughTheProvider() {

        PhotoViewActivity viewer = openViewer(0);
        viewer.findViewById(R.id.btnShare).performClick();
        // Share starts a chooser, and the send intent rides inside it as EXTRA_INTENT.
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // The stream is a content URI from the app's provider, not a file URI.
        assertEquals("content://mesi.macroshooting.provider/pictures/" + Host.shotsFolder().getName() + "/1.jpg",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        ((ViewPager) viewer.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        viewer.findViewById(R.id.btnShare).performClick();
        send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Page 1 holds VID_2, so the type switches to video.
        assertEquals("video/*", send.getType());
    }

    private AlertDialog confirmDelete(PhotoViewActivity viewer, String title) {

        viewer.findViewById(R.id.btnDelete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog title tells a photo from a video.
        assertEquals(title, ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        return dialog;
    }

    private void answer(PhotoViewActivity viewer, AlertDialog dialog, int button) {

        dialog.getButton(button).performClick();
        // Robolectric draws no frames: these play the ones that carry the pager's scroll to its end.
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewPager);
        // Three rounds of 500 ms each, with computeScroll after each round, advance the pager's
        // scroll.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            pager.computeScroll();
        }
        // Runs whatever the scroll left queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deleteAsksThenRemovesTheShotAndMovesToItsNeighbour() throws Exception {

        // Paused so the gallery sits behind the viewer and can be resumed after the deletions.
        ActivityController<GalleryActivity> gallery = openGallery().pause();
        PhotoViewActivity viewer = openViewer(3);

        // Cancelling leaves all four shots in place.
        answer(viewer, confirmDelete(viewer, "Delete video"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(4, FileManager.getInstance().getFilesCount());

        // At the last position the viewer steps back to the one before.
        answer(viewer, confirmDelete(viewer, "Delete video"), DialogInterface.BUTTON_POSITIVE);
        // The file is gone from disk as well as from the list.
        assertFalse(shots[3].exists());
        assertEquals(3, FileManager.getInstance().getFilesCount());
        // VID_3 is now the last of three shots, so the title reads 3/3.
        assertEquals("3/3", title(viewer));

        ((ViewPager) viewer.findViewById(R.id.viewPager)).setCurrentItem(0, false);
        // At position 0 the next shot slides into place: VID_2 becomes 1 of the remaining 2.
        answer(viewer, confirmDelete(viewer, "Delete photo"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(shots[0].exists());
        assertEquals("1/2", title(viewer));
        assertEquals(shots[1].getAbsolutePath(), FileManager.getInstance().getPath(0));

        // The gallery reloads once on its way back.
        gallery.resume();
        // Resuming reloads the list once and clears the flag.
        assertFalse(FileManager.getInstance().fileDeleted);

        // Drops VID_2 from the list only, leaving VID_3 as the one shot left.
        FileManager.getInstance().deleteFile(0);
        PhotoViewActivity last = openViewer(0);
        confirmDelete(last, "Delete video").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, FileManager.getInstance().getFilesCount());
        // Deleting the only shot closes the viewer.
        assertTrue(last.isFinishing());
    }

    @Test
    public void playOpensTheVideoInAPlayer() {

        PhotoViewActivity viewer = openViewer(1);
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewPager);
        View play = null;
        // The pager holds neighbouring pages too, so the play button is found by the path tagged
        // on a page's second child.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page instanceof FrameLayout && shots[1].getAbsolutePath().equals(((ViewGroup) page).getChildAt(1).getTag()))
                play = ((ViewGroup) page).getChildAt(1);
        }
        // The overlay on a video page shows the play icon.
        assertEquals(R.drawable.ic_play, shadowOf(((ImageView) play).getDrawable()).getCreatedFromResId());

        play.performClick();
        Intent intent = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("video/*", intent.getType());
        assertTrue(intent.getData().toString().startsWith("content://mesi.macroshooting.provider/"));
        // The flags are exactly the read grant, which lets the player open the content URI.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());
    }
}
