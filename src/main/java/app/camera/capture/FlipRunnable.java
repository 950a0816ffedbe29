/*
 * Turns documentRectangle 180 degrees about its vertical axis over 1500 ms, after raising its
 * camera distance, which sets how strong the perspective of the 3D turn appears.
 */
package app.camera.capture;

public class FlipRunnable implements Runnable {

    public final DocumentCaptureView view;

    public FlipRunnable(DocumentCaptureView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.documentRectangle.setCameraDistance(88888);
        view.documentRectangle
                .animate()
                .rotationY(180)
                .setDuration(1500)
                .start();
    }
}
