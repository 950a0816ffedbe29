/*
 * Dialog button listener that readies the capture fragment for the next document side and restarts
 * its timeout, then closes the dialog as the last step.
 */
package app.document.capture;

import android.content.DialogInterface;

public class DismissAndResetListener implements DialogInterface.OnClickListener {

    public final BaseDocumentCaptureFragment owner;

    public DismissAndResetListener(BaseDocumentCaptureFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.prepareNextSide();
        owner.scheduleTimeout();
        dialog.dismiss();
    }
}
