/*
 * Sets the capture view's helpImage to GONE, which also removes it from the layout.
 */
package app.camera.capture;

import android.view.View;

public class HideViewRunnable implements Runnable {

    public final DocumentCaptureView view;

    public HideViewRunnable(DocumentCaptureView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.helpImage.setVisibility(View.GONE);
    }

}
