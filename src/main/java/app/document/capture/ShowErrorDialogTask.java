/*
 * Shows the camera-failure dialog for a capture fragment and keeps at most one instance of it in
 * fragment.alertDialog. Its only button logs a fatal camera error and broadcasts the
 * camera-failure action. Because the dialog is not cancelable, back or an outside touch cannot
 * close it.
 */
package app.document.capture;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;

import com.talbetro.logger.VDLogger;

public class ShowErrorDialogTask implements Runnable {

    public final CaptureDialogFragment fragment;
    public final String theme;
    public final String title;
    public final String message;
    public final String buttonText;

    public ShowErrorDialogTask(CaptureDialogFragment fragment, String theme, String title, String message, String buttonText) {
        this.fragment = fragment;
        this.theme = theme;
        this.title = title;
        this.message = message;
        this.buttonText = buttonText;
    }

    @Override
    public void run() {
        // The dialog is built only on the first run; later runs reuse it, so their title, message,
        // button text and theme are ignored.
        if (fragment.alertDialog == null) {
            AlertDialog.Builder builder = fragment.createDialogBuilder(theme).setTitle(HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY)).setMessage(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY)).setCancelable(false).setPositiveButton(buttonText, (dialog, which) -> {

                VDLogger.logTag("CAMERA_FATAL_ERROR", "Open camera failure.");

                fragment.broadcastIntent(new Intent("com.veridas.documentCapture.dialogFragment.cameraFailure"));

            });
            fragment.alertDialog = builder.create();

            if (!theme.equalsIgnoreCase("white")) {
                fragment.alertDialog.setOnShowListener(dialog -> fragment.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(fragment.textColor));

            }
        }

        // Skipping show while the dialog is already visible keeps repeated failure reports from
        // stacking.
        if (!fragment.alertDialog.isShowing()) {
            fragment.alertDialog.show();
        }
    }
}
