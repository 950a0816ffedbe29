package app.document.capture;

/**
 * Ends the capture of a passport, whose one side is taken; runs shortly after its picture.
 */
public class PassportDelayedRunnable implements Runnable {

    public final DocumentCaptureFragment2 fragment;

    public PassportDelayedRunnable(DocumentCaptureFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.completeCapture();
    }
}
