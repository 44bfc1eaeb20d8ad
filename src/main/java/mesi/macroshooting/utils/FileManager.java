/*
 * Builds the shot list once, on the first getInstance, by scanning Pictures/folder_name for .jpg,
 * .png and .mp4 files. It sorts them by modification time, so positions run from oldest to newest.
 * New shots are appended at the end, which keeps that order. deleteFile drops only the list entry
 * and raises fileDeleted.
 */
package mesi.macroshooting.utils;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import mesi.macroshooting.NVApplication;
import mesi.macroshooting.R;

/**
 * The one list of the shots (photos and videos in Pictures/folder_name), shared by all screens,
 * oldest first.
 */
public class FileManager {

    private static FileManager instance;

    /** Set by deleteFile; the gallery reloads once and clears it. */
    public boolean fileDeleted;

    private final List<String> paths = new ArrayList<>();

    public static FileManager getInstance() {

        if (instance == null) {
            instance = new FileManager();
            // Reads the folder name through NVApplication's context, so this must run after the
            // application's onCreate.
            instance.initPhotosPaths();
        }

        return instance;
    }

    public void initPhotosPaths() {

        // Clearing first makes a rescan replace the list instead of appending duplicates.
        paths.clear();

        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), NVApplication.getContext().getString(R.string.folder_name));
        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                String name = file.getName().toLowerCase();
                // The name is lowercased, so ".JPG" also matches; folders are skipped.
                return file.isFile() && (name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".mp4"));
            }
        });

        // listFiles gives null when the folder does not exist, which leaves the list empty.
        if (files == null) return;

        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                int byTime = Long.compare(f1.lastModified(), f2.lastModified());
                // Equal times fall back to the name, so the order does not depend on the listing
                // order.
                return byTime != 0 ? byTime : f1.getName().compareTo(f2.getName());
            }
        });

        for (File file : files) {
            paths.add(file.getAbsolutePath());
        }
    }

    public int getFilesCount() {

        return paths.size();
    }

    public String getPath(int position) {

        return paths.get(position);
    }

    public String getUriForPosition(int position) {

        return Uri.fromFile(new File(paths.get(position))).toString();
    }

    /** The newest shot's URI, or null when there is none. */
    public String getLastPhotoUri() {

        return paths.isEmpty() ? null : getUriForPosition(paths.size() - 1);
    }

    public void addPhoto(File file) {

        paths.add(file.getAbsolutePath());
    }

    public void addVideo(File file) {

        paths.add(file.getAbsolutePath());
    }

    public void deleteFile(int position) {

        // Later positions move down by one.
        paths.remove(position);
        fileDeleted = true;
    }
}
