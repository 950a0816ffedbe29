package com.talbetro.util;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File helpers of the capture.
 */
public final class Util {
    private Util() {
    }

    /**
     * Saves JPEG data as name.jpg in the app's private files and gives the saved file's path.
     */
    public static String saveJpgInPrivateLocation(Activity activity, byte[] data, String name) throws IOException {
        File file = new File(activity.getFilesDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file.getAbsolutePath();
    }
}
