/*
 * Moves the four corner arrows of DocumentCaptureView from the corners of sourceRect to the
 * matching corners of targetRect. All four share one size, taken from the shorter side of size.
 */
package app.camera.capture;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Анимация перемещения точек документа
 */
public class CornerAnimationRunnable implements Runnable {

    public final DocumentCaptureView view;
    public final Point size;
    public final Rect sourceRect;
    public final Rect targetRect;

    public CornerAnimationRunnable(DocumentCaptureView view, Point size, Rect sourceRect, Rect targetRect) {
        this.view = view;
        this.size = size;
        this.sourceRect = sourceRect;
        this.targetRect = targetRect;
    }

    @Override
    public void run() {
        // For a size of 1080x1920 the arrow size is 1080; a square size uses its side.
        int arrowSize = this.size.x > this.size.y ? this.size.y : this.size.x;
        // Each arrow pairs the same corner of both rectangles; for example, top-right takes
        // (right, top) from each.
        view.topLeftArrow.animateCorner(new Point(sourceRect.left, sourceRect.top),
                new Point(targetRect.left, targetRect.top),
                arrowSize);
        view.topRightArrow.animateCorner(new Point(sourceRect.right, sourceRect.top),
                new Point(targetRect.right, targetRect.top),
                arrowSize);
        view.bottomLeftArrow.animateCorner(new Point(sourceRect.left, sourceRect.bottom),
                new Point(targetRect.left, targetRect.bottom),
                arrowSize);
        view.bottomRightArrow.animateCorner(new Point(sourceRect.right, sourceRect.bottom),
                new Point(targetRect.right, targetRect.bottom),
                arrowSize);
    }
}
