package app.document.capture;

/**
 * Dismisses the flash-waiting dialog if it is showing. It touches a dialog, so it must run on the
 * UI thread.
 */
public class DismissDialogsRunnable implements Runnable {

    public final BaseDocumentCaptureFragment owner;

    public DismissDialogsRunnable(BaseDocumentCaptureFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.progressDialog.isShowing()) {
            owner.progressDialog.dismiss();
        }
    }
}
