package com.talbetro.camera.resolution;

import android.graphics.Point;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/**
 * A width and height in pixels, with their aspect ratio (width / height) and pixel count.
 */
public class Resolution {
    /**
     * The aspect ratio documents are best captured at, 4:3.
     */
    public static final Resolution OPTIMAL_ASPECT_RATIO = new Resolution(4, 3);

    public final int width;
    public final int height;
    /**
     * width / height, 0 for a height of 0.
     */
    public final float aspectRatio;
    /**
     * The pixel count, width * height.
     */
    public final int mp;

    private Resolution(int width, int height) {
        this.width = width;
        this.height = height;
        this.aspectRatio = height != 0 ? (float) width / height : 0.0F;
        this.mp = width * height;
    }

    /**
     * An empty resolution (0x0), smaller than any other.
     */
    public static Resolution create() {
        return new Resolution(0, 0);
    }

    public static Resolution from(Camera.Size size) {
        return new Resolution(size.width, size.height);
    }

    public static Resolution from(Point point) {
        return new Resolution(point.x, point.y);
    }

    /**
     * A new, modifiable list; empty for a null list (an unsupported feature).
     */
    public static List<Resolution> convert(List<Camera.Size> sizes) {
        final List<Resolution> resolutions = new ArrayList<>();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                resolutions.add(from(size));
            }
        }
        return resolutions;
    }

    /**
     * The resolution at {@link #OPTIMAL_ASPECT_RATIO} with the given megapixels (of 1024 * 1024
     * pixels). For example, 8 gives 3344x2508.
     */
    public static Resolution findOptimalResolutionForMegapixels(float megapixels) {
        final double pixels = megapixels * 1024.0 * 1024.0;
        final int height = (int) Math.sqrt(pixels / OPTIMAL_ASPECT_RATIO.aspectRatio);
        return new Resolution((int) (height * OPTIMAL_ASPECT_RATIO.aspectRatio), height);
    }

    /**
     * Same width and height; false for null.
     */
    public boolean isEqualFormat(Resolution other) {
        return other != null && width == other.width && height == other.height;
    }

    public Point toPoint() {
        return new Point(width, height);
    }
}
