package com.talbetro.camera.picture;

import com.talbetro.camera.resolution.Resolution;

/**
 * An image from the camera: a preview frame (NV21) or a picture (JPEG), with its resolution and
 * the degrees it turns clockwise to stand upright as the screen showed it.
 */
public class Picture {
    private final byte[] data;
    private final Resolution resolution;
    private final int rotation;

    public Picture(byte[] data, Resolution resolution, int rotation) {
        this.data = data;
        this.resolution = resolution;
        this.rotation = rotation;
    }

    /**
     * True when the camera handed no bytes.
     */
    public boolean isEmpty() {
        return data == null || data.length == 0;
    }

    public byte[] getRawDataAsBytes() {
        return data;
    }

    /**
     * Degrees clockwise the image must turn to stand upright in the device's natural orientation.
     */
    public int getRotation() {
        return rotation;
    }

    public Resolution getResolution() {
        return resolution;
    }
}
