package app.document.capture;

import android.graphics.Point;

/**
 * Runs once the preview has started: lays the screen out, then shows the info dialog over the
 * reference region when infoalertshow is set, or else starts the side as the dialog's button does.
 */
public class StartPreviewRunnable implements Runnable {

    public final BaseDocumentCaptureFragment fragment;
    public final Point displaySize;

    public StartPreviewRunnable(BaseDocumentCaptureFragment fragment, Point displaySize) {
        this.fragment = fragment;
        this.displaySize = displaySize;
    }

    @Override
    public void run() {
        new UpdateLayoutTask(fragment).run();
        if (fragment.infoAlertShow) {
            fragment.infoDialog.show();
            fragment.positionWindow(fragment.infoDialog.getWindow(), displaySize, fragment.referenceRegion);
        } else {
            fragment.prepareNextSide();
            fragment.scheduleTimeout();
        }
    }
}
