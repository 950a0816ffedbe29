package app.document.capture;

/**
 * Ends the capture of a passport, whose one side is taken; runs shortly after its picture.
 */
public class PassportDelayedRunnable implements Runnable {

    public final BaseDocumentCaptureFragment fragment;

    public PassportDelayedRunnable(BaseDocumentCaptureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.completeCapture();
    }
}
