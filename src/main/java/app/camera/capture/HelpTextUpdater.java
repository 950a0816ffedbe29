/*
 * Sets the host's help text from legacy HTML and shows it. A null text empties the view and hides
 * it with INVISIBLE, which keeps its layout space, unlike hideHelpText's GONE.
 */
package app.camera.capture;

import android.view.View;

import androidx.core.text.HtmlCompat;

public class HelpTextUpdater implements Runnable {

    public final DocumentCaptureView host;
    public final String text;

    public HelpTextUpdater(DocumentCaptureView host, String text) {
        super();

        this.host = host;
        this.text = text;
    }

    @Override
    public void run() {
        if (text != null) {
            host.helpText.setVisibility(View.VISIBLE);
            host.helpText.setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
        } else {
            host.helpText.setVisibility(View.INVISIBLE);
            host.helpText.setText("");
        }
    }
}
