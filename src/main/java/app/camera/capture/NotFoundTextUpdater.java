/*
 * Fills the host's help text with the not-found message for a document and applies the configured
 * background and text colors.
 */
package app.camera.capture;

import android.view.View;

import androidx.core.text.HtmlCompat;

import com.talbetro.vdlibraryimageprocessing.ValiDasDocument;

public class NotFoundTextUpdater implements Runnable {

    public final DocumentCaptureView host;
    public final String documentId;
    public final boolean isObverse;

    public NotFoundTextUpdater(DocumentCaptureView host, String documentId, boolean isObverse) {
        super();

        this.host = host;
        this.documentId = documentId;
        this.isObverse = isObverse;

    }

    @Override
    public void run() {
        // Passport-type documents get passportNotFoundText whatever the face; for other documents,
        // isObverse picks the obverse or reverse text.
        String notFoundText = ValiDasDocument.isOfPassportType(documentId) ? host.passportNotFoundText : isObverse ? host.obverseNotFoundText : host.reverseNotFoundText;
        host.helpText.setBackgroundColor(host.textBackgroundColor);
        host.helpText.setText(HtmlCompat.fromHtml(notFoundText, HtmlCompat.FROM_HTML_MODE_LEGACY));
        host.helpText.setTextColor(host.infoTextColor);
        // The text is left hidden and appears only once something makes helpText visible, as
        // HelpTextShowRunnable does.
        host.helpText.setVisibility(View.INVISIBLE);
    }
}
