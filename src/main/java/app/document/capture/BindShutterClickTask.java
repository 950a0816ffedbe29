/*
 * Runnable that, when run, gives the fragment's shutter button a CaptureButtonListener bound to
 * that same fragment.
 */
package app.document.capture;

public class BindShutterClickTask implements Runnable {

    public final BaseDocumentCaptureFragment fragment;

    public BindShutterClickTask(BaseDocumentCaptureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.shutterButton.setOnClickListener(new CaptureButtonListener(fragment));
    }
}
