/*
 * Reads a whole asset into a UTF-8 string, with null standing for any read failure, so callers
 * check for null rather than catch exceptions.
 */
package com.talbetro.vdlibraryimageprocessing;

import android.content.Context;

import com.talbetro.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the library's files from the assets.
 */
final class ResourceLoader {
    private static final String TAG = "ResourceLoader";

    private ResourceLoader() {
    }

    /**
     * The asset's text, or null when it cannot be read (logged).
     */
    static String readResourceText(Context context, String fileName) {
        // The stream is closed by try-with-resources whether the read ends normally or throws.
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoding happens once all bytes are gathered, so a multi-byte character split across
            // two buffers stays whole.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read " + fileName, e);
            return null;
        }
    }
}
