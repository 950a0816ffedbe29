package com.talbetro.vdlibraryimageprocessing;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * The geometry a detector works in: the preview frame as the camera gives it, the rotation that
 * makes it upright, the display it is shown on and the scale of the template on that display.
 */
abstract class AbstractViewportSettings {

    /**
     * The frame as the camera gives it, before rotation.
     */
    Point previewSize = new Point();
    /**
     * The frame once turned upright: previewSize with its sides swapped for 90 and 270 degrees.
     */
    Point frameSize = new Point();
    /**
     * The display in its current orientation; null shows the whole frame.
     */
    Point displaySize;
    private int orientation;
    private float scale = 1f;

    int getOrientation() {
        return orientation;
    }

    /**
     * Degrees the frame is turned clockwise to stand upright.
     */
    void setOrientation(int orientation) {
        this.orientation = orientation;
        updateFrameSize();
    }

    float getScale() {
        return scale;
    }

    void setScale(float scale) {
        this.scale = scale;
    }

    void setPreviewSize(Point previewSize) {
        this.previewSize = previewSize;
        updateFrameSize();
    }

    void setDisplaySize(Point displaySize) {
        this.displaySize = displaySize;
    }

    private void updateFrameSize() {
        boolean turned = orientation % 180 != 0;
        frameSize = new Point(turned ? previewSize.y : previewSize.x, turned ? previewSize.x : previewSize.y);
    }

    /**
     * The template of the document in the upright frame: centred in the part of the frame the
     * display shows (the preview covers the display, so the frame's excess is cut off), scale
     * times that part's width, with the document's proportion, and fitted to scale times its
     * height.
     */
    Rect calculateTemplateRect(ValiDasDocument document) {
        double visibleWidth = frameSize.x;
        double visibleHeight = frameSize.y;
        if (displaySize != null && displaySize.x > 0 && displaySize.y > 0) {
            double displayRatio = (double) displaySize.x / displaySize.y;
            if (visibleWidth / visibleHeight > displayRatio) {
                visibleWidth = visibleHeight * displayRatio;
            } else {
                visibleHeight = visibleWidth / displayRatio;
            }
        }
        double width = visibleWidth * scale;
        double height = width / document.getProportion();
        if (height > visibleHeight * scale) {
            height = visibleHeight * scale;
            width = height * document.getProportion();
        }
        int left = (int) Math.round((frameSize.x - width) / 2);
        int top = (int) Math.round((frameSize.y - height) / 2);
        return new Rect(left, top, left + (int) Math.round(width), top + (int) Math.round(height));
    }

    /**
     * Frees a native detector, or a detector of this library with the native detectors it holds,
     * and returns null for the caller's field.
     */
    <T> T release(T detector) {
        if (detector instanceof DNDetector) {
            ((DNDetector) detector).release();
        } else if (detector instanceof BaseDetector) {
            ((BaseDetector) detector).releaseDetectors();
        }
        return null;
    }
}
