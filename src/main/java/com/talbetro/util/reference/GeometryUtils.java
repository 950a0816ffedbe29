package com.talbetro.util.reference;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Moves rectangles between the coordinate spaces of the display, the preview and the picture.
 */
public final class GeometryUtils {
    private GeometryUtils() {
    }

    /**
     * Maps a rectangle from a space of size from onto a space of size to, each axis scaled apart.
     */
    public static Rect rescaleRect(Rect rect, Point from, Point to) {
        double scaleX = (double) to.x / from.x;
        double scaleY = (double) to.y / from.y;
        return new Rect((int) Math.round(rect.left * scaleX), (int) Math.round(rect.top * scaleY),
                (int) Math.round(rect.right * scaleX), (int) Math.round(rect.bottom * scaleY));
    }

    /**
     * Grows a rectangle by delta percent of its size about its centre; a negative delta shrinks it.
     */
    public static Rect resizeRect(Rect rect, double delta) {
        int dx = (int) Math.round(rect.width() * delta / 200.0);
        int dy = (int) Math.round(rect.height() * delta / 200.0);
        return new Rect(rect.left - dx, rect.top - dy, rect.right + dx, rect.bottom + dy);
    }
}
