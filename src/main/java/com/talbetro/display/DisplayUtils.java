package com.talbetro.display;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Places the document's reference region on the screen.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * The region the document is expected in: the largest rectangle of the document's proportion
     * (width / height) that fits the display, scaled by rectangleScale and centred in the display.
     * It is given in the coordinates of the preview, which has the corrected display size and is
     * centred on the display.
     */
    public static Rect getReferenceImageRegion(Point displaySize, Point correctedDisplaySize, double proportion, double rectangleScale) {
        double width = displaySize.x;
        double height = width / proportion;
        if (height > displaySize.y) {
            height = displaySize.y;
            width = height * proportion;
        }
        int regionWidth = (int) Math.round(width * rectangleScale);
        int regionHeight = (int) Math.round(height * rectangleScale);
        int left = (correctedDisplaySize.x - regionWidth) / 2;
        int top = (correctedDisplaySize.y - regionHeight) / 2;
        return new Rect(left, top, left + regionWidth, top + regionHeight);
    }
}
