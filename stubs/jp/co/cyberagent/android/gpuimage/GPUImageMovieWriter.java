package jp.co.cyberagent.android.gpuimage;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the GPUImage movie writer that this app's code uses (in no served version). No
 * frames are encoded here: startRecording creates the file at the path and stopRecording closes it.
 */
public class GPUImageMovieWriter extends GPUImageFilter {

    private FileOutputStream output;

    public void startRecording(String path, int width, int height, int degree) {
        try {
            output = new FileOutputStream(path);
        } catch (IOException exc) {
            Log.e("GPUImageMovieWriter", "cannot create " + path, exc);
        }
    }

    public void stopRecording() {
        if (output == null) return;
        try {
            output.close();
        } catch (IOException exc) {
            Log.e("GPUImageMovieWriter", "cannot close the recording", exc);
        }
        output = null;
    }
}
