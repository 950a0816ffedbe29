package com.talbetro.misc;

import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file among the app's assets, by its path in the assets folder.
 */
public class AssetsInfo {
    private static final String ASSETS_URL = "file:///android_asset/";

    private final String path;

    public AssetsInfo(String path) {
        this.path = path;
    }

    /**
     * Whether the asset can be opened.
     */
    public boolean exists(Resources resources) {
        try (InputStream in = resources.getAssets().open(path)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The asset's address for a WebView.
     */
    public String getFullPath() {
        return ASSETS_URL + path;
    }
}
