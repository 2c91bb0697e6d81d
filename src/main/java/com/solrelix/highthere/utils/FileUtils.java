package com.solrelix.highthere.utils;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files the camera writes pictures and videos into.
 */
public class FileUtils {

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * A new file in the app's pictures or movies folder: an IMG_*.jpg for MEDIA_TYPE_IMAGE, a
     * VID_*.mp4 for MEDIA_TYPE_VIDEO; null for any other type or when the folder can't be made.
     */
    public static File getOutputMediaFile(int type) {
        String folder = type == MEDIA_TYPE_IMAGE ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES;
        File dir = ApplicationData.getAppContext().getExternalFilesDir(folder);
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            return null;
        }
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        if (type == MEDIA_TYPE_IMAGE) {
            return new File(dir, "IMG_" + stamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            return new File(dir, "VID_" + stamp + ".mp4");
        }
        return null;
    }
}
