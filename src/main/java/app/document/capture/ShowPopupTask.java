/*
 * Displays a message in the owner's progress dialog as a popup over the reference image region,
 * and hides the inline message view meanwhile. owner.progressDialog must already exist when this
 * runs.
 */
package app.document.capture;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

public class ShowPopupTask implements Runnable {

    public final CaptureDialogFragment owner;
    public final TextView messageView;
    public final CharSequence message;
    public final Point displaySize;
    public final Rect referenceRegion;

    public ShowPopupTask(CaptureDialogFragment owner, TextView messageView, CharSequence message, Point displaySize, Rect referenceRegion) {
        this.owner = owner;
        this.messageView = messageView;
        this.message = message;
        this.displaySize = displaySize;
        this.referenceRegion = referenceRegion;
    }

    @Override
    public void run() {
        // If a popup is already showing, it is left untouched, and both this message and the
        // change to the view's visibility are dropped.
        if (!owner.progressDialog.isShowing()) {
            messageView.setVisibility(View.INVISIBLE);

            owner.progressDialog.setMessage(HtmlCompat.fromHtml(message.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY));
            owner.progressDialog.show();

            Window window = owner.progressDialog.getWindow();

            // Placement runs after show, on the dialog's live window, and centres it horizontally
            // over the region.
            owner.positionWindow(window, displaySize, referenceRegion);
        }
    }
}
