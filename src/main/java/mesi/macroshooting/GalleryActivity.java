/*
 * Shows every file known to the shared FileManager as a grid of square thumbnails, puts a duration
 * label on videos, and opens PhotoViewActivity at the tapped position. The grid has 3 columns in
 * the natural orientation and 5 when the display is rotated 90 or 270 degrees. The first visible
 * position is kept across recreation through the saved-state bundle, and on first show the grid
 * scrolls near the end of the list. When the viewer returns, onActivityReenter stores the position
 * it reports and scrolls there, and the exit shared-element callback then maps the "photo"
 * transition onto that cell.
 */
package mesi.macroshooting;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.SharedElementCallback;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import mesi.macroshooting.utils.FileManager;
import mesi.macroshooting.utils.GridSpacingItemDecoration;

public class GalleryActivity extends AppCompatActivity {
    /**
     * Bundle key under which the first fully visible grid position is saved and restored.
     */
    private static String LASTPOS = "lastPos";

    private GridLayoutManager manager;
    private GalleryAdapter adapter;
    private int screenWidth;
    /**
     * Grid position to restore; -1 means none, which makes onResume scroll near the end of the
     * list instead.
     */
    private int lastFirstVisiblePosition = -1;
    /**
     * Position reported back by the viewer whose cell should take the "photo" shared element, or
     * -1 when no remap is pending.
     */
    private int newSharedPos = -1;
    /**
     * Column count, also read by the view holder to size each thumbnail, so it must be set before
     * the adapter creates holders.
     */
    private int spanCount = 3;
    /**
     * One retriever is reused by every bind to read video durations and is released in onDestroy.
     */
    private MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_gallery);
        initScreenWidth();
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if(savedInstanceState != null){
            lastFirstVisiblePosition = savedInstanceState.getInt(LASTPOS, -1);
        }

        spanCount = 3;
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation is measured against the display's natural orientation, so 90 and 270 mean
        // sideways and get 5 columns.
        int rotation = display.getRotation();
        if(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270){
            spanCount = 5;
        }

        RecyclerView recView = (RecyclerView) findViewById(R.id.recView);
        recView.setHasFixedSize(true);
        manager = new GridLayoutManager(this, spanCount);
        recView.setLayoutManager(manager);
        adapter = new GalleryAdapter();
        recView.setAdapter(adapter);
        recView.addItemDecoration(new GridSpacingItemDecoration(spanCount, 10, false));
        // On first creation this still holds -1, and onResume then picks the real start position.
        manager.scrollToPosition(lastFirstVisiblePosition);

        setExitSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                // Remaps only after a return from the viewer and otherwise leaves the default
                // mapping alone; resetting to -1 keeps a later transition from reusing a stale
                // cell.
                if(newSharedPos > -1){
                    View view = manager.findViewByPosition(newSharedPos);
                    sharedElements.put("photo", view);
                    newSharedPos = -1;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is cleared before the refresh so the grid rebinds once for each reported
        // deletion.
        if(FileManager.getInstance().fileDeleted){
            FileManager.getInstance().fileDeleted = false;
            adapter.notifyDataSetChanged();
        }

        // With no saved position the grid starts at the count minus 3, e.g. 20 files scroll to
        // index 17, which brings the end of the list into view.
        if(lastFirstVisiblePosition == -1){
            lastFirstVisiblePosition = FileManager.getInstance().getFilesCount() - 3;
            manager.scrollToPosition(lastFirstVisiblePosition);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Release can throw, and the exception is only logged so teardown still completes.
            retriever.release();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        // The viewer puts its current page in "newPosition", and the last saved grid position is
        // the fallback. Scrolling there lays out the cell so onMapSharedElements can find its
        // view.
        newSharedPos = data.getIntExtra("newPosition", lastFirstVisiblePosition);
        manager.scrollToPosition(newSharedPos);
    }

    /**
     * Screen width in pixels, which the view holder divides by spanCount to make square
     * thumbnails.
     */
    public void initScreenWidth() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Captured only at save time, not tracked while the user scrolls.
        lastFirstVisiblePosition = manager.findFirstCompletelyVisibleItemPosition();
        outState.putInt(LASTPOS, lastFirstVisiblePosition);
    }

    public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_gallery, parent, false);
            return new RegularViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            RegularViewHolder holder = (RegularViewHolder) viewHolder;
            // A file whose URI doesn't end in "jpg" or "png" is treated as a video.
            String fileUri = FileManager.getInstance().getUriForPosition(position);
            ImageLoader.getInstance().displayImage(fileUri, holder.img);
            if(!fileUri.endsWith("jpg") && !fileUri.endsWith("png")) {
                holder.iconVideo.setVisibility(View.VISIBLE);
                holder.txtLength.setVisibility(View.VISIBLE);
                try {
                    // Set first so a recycled holder never keeps the previous video's length if
                    // reading the metadata fails.
                    holder.txtLength.setText("00:00");
                    Uri uri = Uri.parse(fileUri);
                    retriever.setDataSource(NVApplication.getContext(), uri);
                    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    long timeInmillisec = Long.parseLong( time );
                    // Worked example: 3725000 ms gives 3725 s, so hours 1, minutes 2, seconds 5,
                    // shown as "01:02:05"; 65000 ms gives "01:05" because hours is zero.
                    long duration = timeInmillisec / 1000;
                    long hours = duration / 3600;
                    long minutes = (duration - hours * 3600) / 60;
                    long seconds = duration - (hours * 3600 + minutes * 60);

                    String sMinutes;
                    // Minutes and seconds are zero-padded to two digits.
                    if(minutes < 10){
                        sMinutes = String.format(Locale.US, "0%d", minutes);
                    }else{
                        sMinutes = String.valueOf(minutes);
                    }

                    String sSeconds;
                    if(seconds < 10){
                        sSeconds = String.format(Locale.US, "0%d", seconds);
                    }else{
                        sSeconds = String.valueOf(seconds);
                    }

                    if(hours == 0){
                        holder.txtLength.setText(sMinutes + ":" + sSeconds);
                    }else{
                        holder.txtLength.setText("0" + hours + ":" + sMinutes + ":" + sSeconds);
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
            }else{
                // Hidden explicitly because holders are recycled between videos and images.
                holder.iconVideo.setVisibility(View.GONE);
                holder.txtLength.setVisibility(View.GONE);
            }
            // The tag carries the position into the click listener.
            holder.img.setTag(position);
            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(GalleryActivity.this, PhotoViewActivity.class);
                    intent.putExtra("pos", (Integer) v.getTag());
                    // On Android M and newer the thumbnail itself becomes the "photo" shared
                    // element, and the viewer is started for result with request code 100 so its
                    // back result reaches onActivityReenter. Older versions start it plainly.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(GalleryActivity.this, v, "photo");
                        startActivityForResult(intent, 100, options.toBundle());
                    }else{
                        startActivity(intent);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The row count is read live from FileManager, so the grid has to be notified after
            // any deletion.
            return FileManager.getInstance().getFilesCount();
        }

        private class RegularViewHolder extends RecyclerView.ViewHolder {
            ImageView img;
            ImageView iconVideo;
            TextView txtLength;

            RegularViewHolder(View itemView) {
                super(itemView);
                img = (ImageView) itemView.findViewById(R.id.img);
                iconVideo = (ImageView) itemView.findViewById(R.id.iconVideo);
                txtLength = (TextView) itemView.findViewById(R.id.txtLength);

                // Cells are square, with width and height both the screen width divided by the
                // column count, e.g. 1080 px / 3 = 360 px.
                img.getLayoutParams().width = screenWidth / spanCount;
                img.getLayoutParams().height = img.getLayoutParams().width;
            }
        }
    }
}
