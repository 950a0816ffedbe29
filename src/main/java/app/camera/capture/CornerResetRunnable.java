/*
 * Calls animateCorner with null source and target points on all four corner arrows, sized by the
 * shorter side of size in the same way as CornerAnimationRunnable.
 */
package app.camera.capture;

import android.graphics.Point;

public class CornerResetRunnable implements Runnable {

    public final DocumentCaptureView view;
    public final Point size;

    public CornerResetRunnable(DocumentCaptureView view, Point size) {
        this.view = view;
        this.size = size;
    }

    @Override
    public void run() {
        // For 1920x1080 this gives 1080.
        int arrowSize = this.size.x > this.size.y ? this.size.y : this.size.x;

        view.topLeftArrow.animateCorner(null, null, arrowSize);
        view.topRightArrow.animateCorner(null, null, arrowSize);
        view.bottomLeftArrow.animateCorner(null, null, arrowSize);
        view.bottomRightArrow.animateCorner(null, null, arrowSize);
    }

}
