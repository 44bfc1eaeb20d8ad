/*
 * Pages full screen through the FileManager's files, starting at the "pos" intent extra, with a
 * "current/total" title, share and delete buttons, and top and bottom bars that a tap on the page
 * toggles. Photos appear as zoomable PhotoView pages. Videos show a thumbnail with a centered play
 * button that hands the file to an external player through the app's FileProvider authority.
 * Deleting a file that is not the only one first animates the pager to a neighbour and waits for
 * the scroll to go idle before removing the file, rebuilding the pages and jumping back to the
 * deleted index without animation. Back returns the current page as "newPosition" so the gallery
 * can scroll to it.
 */
package mesi.macroshooting;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Locale;

import mesi.macroshooting.utils.FileManager;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoViewActivity extends AppCompatActivity {

    private ViewPager pager;
    private SamplePagerAdapter adapter;
    private TextView txtTitle;
    private View layBar;
    private View bottomBar;
    /**
     * Set when a deletion is waiting for the pager's move to the neighbour page to finish.
     */
    private boolean needReload = false;
    /**
     * Index of the file to delete once the pager goes idle.
     */
    private int deletePos = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_photo_view);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        layBar = findViewById(R.id.layBar);
        bottomBar = findViewById(R.id.bottomBar);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        pager = (ViewPager) findViewById(R.id.viewPager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateTitleText(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        // The deletion runs here rather than in the dialog, so the page being
                        // removed is not on screen. With 5 files and index 2 deleted, the pager
                        // has moved to 3; removing index 2 shifts the old index 3 to 2, and
                        // jumping to 2 without animation keeps that same file in view.
                        if(needReload){
                            needReload = false;
                            deleteFile(deletePos);
                            // getItemPosition returns POSITION_NONE, so every page is destroyed
                            // and rebuilt against the shortened list.
                            adapter.notifyDataSetChanged();
                            pager.setCurrentItem(deletePos, false);
                            // The title is read back from the pager rather than from deletePos
                            // because ViewPager clamps the item to the new last index when the
                            // deleted file was the last one, e.g. 4 becomes 3 after 5 files drop
                            // to 4.
                            updateTitleText(pager.getCurrentItem());
                        }
                        break;
                }
            }
        });
        pager.setAdapter(adapter = new SamplePagerAdapter());

        // Defaults to the first page when the activity is started without extras.
        int pos = 0;
        if(getIntent() != null && getIntent().getExtras() != null){
            pos = getIntent().getIntExtra("pos", 0);
        }
        // Set directly so the title is correct even when no page change is reported for the start
        // page.
        updateTitleText(pos);
        pager.setCurrentItem(pos);

        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });

        findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete();
            }
        });
    }

    private void updateTitleText(int pos){
        // Shows a one-based index over the live file count, e.g. position 0 of 12 files gives
        // "1/12".
        txtTitle.setText(String.format(Locale.US, "%d/%d", pos + 1, FileManager.getInstance().getFilesCount()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bars reappear whenever the activity resumes, e.g. after the share chooser closes.
        showBars();
    }

    private void share(){
        hideBars();
        String path = FileManager.getInstance().getPath(pager.getCurrentItem());
        File file = new File(path);
        // Exposes the file as a content URI under the app's FileProvider authority rather than as
        // a raw path.
        Uri shareURI = FileProvider.getUriForFile(this, "mesi.macroshooting.provider", file);

        // Uses the same extension rule as the gallery: "jpg" or "png" is an image and anything
        // else a video, which picks the MIME type and the chooser title.
        if(path.endsWith("jpg") || path.endsWith("png")){
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            share.putExtra(Intent.EXTRA_STREAM, shareURI);
            startActivity(Intent.createChooser(share, "Share Image"));
        }else{
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("video/*");
            share.putExtra(Intent.EXTRA_STREAM, shareURI);
            startActivity(Intent.createChooser(share, "Share Video"));
        }
    }

    private void delete(){
        String path = FileManager.getInstance().getPath(pager.getCurrentItem());
        String item = "video";
        if(path.endsWith("jpg") || path.endsWith("png"))
            item = "photo";

        new AlertDialog.Builder(this)
                .setTitle("Delete " + item)
                .setMessage("Are you sure you want to delete this " + item + "?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int pos = pager.getCurrentItem();
                        // When this is the only file there is no neighbour to move to, so it is
                        // deleted at once and the viewer closes.
                        if(FileManager.getInstance().getFilesCount() == 1){
                            deleteFile(pos);
                            // The pager must hear of it before its next layout, or it throws.
                            adapter.notifyDataSetChanged();
                            finish();
                        }else{
                            needReload = true;
                            deletePos = pos;
                            // Moves off the page being deleted, backwards from the last index and
                            // forwards otherwise; the deletion itself waits for SCROLL_STATE_IDLE.
                            if(pos == FileManager.getInstance().getFilesCount() - 1)
                                pager.setCurrentItem(pos - 1);
                            else
                                pager.setCurrentItem(pos + 1);
                        }
                    }})
                .setNegativeButton(android.R.string.no, null).show();
    }

    private void deleteFile(int pos){
        // The path is read before FileManager drops the entry, because positions shift once it is
        // removed.
        String path = FileManager.getInstance().getPath(pos);
        File file = new File(path);
        file.delete();
        FileManager.getInstance().deleteFile(pos);
    }

    @Override
    public void onBackPressed() {
        // The gallery reads this in onActivityReenter as the position for the shared element.
        Intent intent = new Intent();
        intent.putExtra("newPosition", pager.getCurrentItem());
        setResult(Activity.RESULT_OK, intent);
        super.onBackPressed();
    }

    class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return FileManager.getInstance().getFilesCount();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            View view = null;
            String fileUri = FileManager.getInstance().getUriForPosition(position);
            // Builds the video page as a FrameLayout with the thumbnail filling it and a play icon
            // centered on top.
            if(!fileUri.endsWith("jpg") && !fileUri.endsWith("png")){
                FrameLayout layout = new FrameLayout(container.getContext());
                view = layout;
                ImageView img = new ImageView(container.getContext());
                ImageView imgPlay = new ImageView(container.getContext());
                imgPlay.setImageResource(R.drawable.ic_play);
                layout.addView(img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                ImageLoader.getInstance().displayImage(fileUri, img);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                imgPlay.setLayoutParams(params);
                layout.addView(imgPlay);
                // The tag stores the file path for the click handler, so the handler doesn't
                // depend on the page's position.
                imgPlay.setTag(FileManager.getInstance().getPath(position));
                imgPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            File file = new File((String) v.getTag());
                            Uri videoURI = FileProvider.getUriForFile(PhotoViewActivity.this, "mesi.macroshooting.provider", file);
                            Intent intent = new Intent(Intent.ACTION_VIEW,videoURI);
                            intent.setDataAndType(videoURI, "video/*");
                            // Grants the receiving player read access to the content URI; if no
                            // app can open it, the exception is caught and a toast is shown.
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                        }catch (Exception e){
                            e.printStackTrace();
                            Toast.makeText(PhotoViewActivity.this, "Unable to play this video", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleViewVisible();
                    }
                });
                // Each page view is added to the container here and removed in destroyItem, and
                // the view itself serves as the key that isViewFromObject compares.
                container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }else{
                PhotoView photoView = new PhotoView(container.getContext());
                view = photoView;
                ImageLoader.getInstance().displayImage(fileUri, photoView);
                photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                    @Override
                    public void onViewTap(View view, float x, float y) {
                        toggleViewVisible();
                    }
                });
                container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public int getItemPosition(Object object) {
            // Forces every page to be recreated on notifyDataSetChanged, which the deletion path
            // depends on because positions shift.
            return POSITION_NONE;
        }
    }

    private void toggleViewVisible() {
        // Only the top bar's visibility is checked, which works because showBars and hideBars
        // change both bars together.
        if(layBar.getVisibility() == View.VISIBLE)
            hideBars();
        else
            showBars();
    }

    private void showBars() {
        layBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        // The pager background is white while the bars show and black while they are hidden.
        pager.setBackgroundColor(Color.WHITE);

    }

    private void hideBars() {
        layBar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        pager.setBackgroundColor(Color.BLACK);
    }
}
