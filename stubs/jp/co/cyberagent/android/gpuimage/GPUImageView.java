package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for GPUImage's view (a GL renderer; this code's API is in no served version). It starts
 * the preview of the camera it is handed and saves plain JPEG frames of its own size; no GL
 * rendering is done.
 */
public class GPUImageView extends View {

    public interface OnPictureSavedListener {
        void onPictureSaved(File file);
    }

    private GPUImageFilter filter;
    private Camera camera;

    public GPUImageView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public void setUpCamera(Camera camera) {
        this.camera = camera;
        camera.startPreview();
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public void onPause() {
        camera = null;
    }

    /** Writes a frame as folderName/fileName in the public Pictures folder, turned by degree. */
    public void saveToPictures(String folderName, String fileName, int degree, final OnPictureSavedListener listener) {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
        final File file = new File(folder, fileName);
        boolean sideways = degree % 180 != 0;
        int width = Math.max(getWidth(), 1), height = Math.max(getHeight(), 1);
        // Blank frame, unlike GPUImage, which saves the rendered image.
        Bitmap frame = Bitmap.createBitmap(sideways ? height : width, sideways ? width : height, Bitmap.Config.ARGB_8888);
        folder.mkdirs();
        // Saved on the calling thread, not in the background.
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException exc) {
            Log.e("GPUImageView", "cannot save " + file, exc);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPictureSaved(file);
            }
        });
    }
}
