/*
 * Gives the app's private Pictures folder as a path, and copies one file byte for byte into
 * another.
 */
package mesi.macroshooting.migration;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Where the app's earlier version kept its photos, and the copy that moves them. */
public class MigrationFileManager {

    public static String getMediaFileDirectory(Context context) {

        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        // getExternalFilesDir gives null when external storage is not available, and callers then
        // get an empty string.
        return dir == null ? "" : dir.getAbsolutePath();
    }

    public static void copyFile(File src, File dst) throws IOException {

        // Both streams close even when a read or write throws; an existing dst is overwritten.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {

            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        }
    }
}
