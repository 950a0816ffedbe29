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
        // Same shorter-side size as CornerAnimationRunnable. For 1080x1920 that gives 1080, with
        // null start and end points for every arrow.
        int size = this.size.x > this.size.y ? this.size.y : this.size.x;

        view.topLeftArrow.animateCorner(null, null, size);
        view.topRightArrow.animateCorner(null, null, size);
        view.bottomLeftArrow.animateCorner(null, null, size);
        view.bottomRightArrow.animateCorner(null, null, size);
    }

}
