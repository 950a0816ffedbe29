/*
 * Builds and shows a new non-cancelable alert dialog on every run. The title and message are
 * parsed as HTML, and one positive button is wired to the caller's listener. Unlike the error
 * dialog, it is not stored on the owner, so repeated runs can stack dialogs.
 */
package app.document.capture;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;

public class ShowCustomDialogTask implements Runnable {

    public final CaptureDialogFragment owner;
    public final String theme;
    public final String title;
    public final String message;
    public final String buttonText;
    public final DialogInterface.OnClickListener listener;

    public ShowCustomDialogTask(CaptureDialogFragment owner, String theme, String title, String message, String buttonText, DialogInterface.OnClickListener listener) {
        this.owner = owner;
        this.theme = theme;
        this.title = title;
        this.message = message;
        this.buttonText = buttonText;
        this.listener = listener;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = owner.createDialogBuilder(theme).setTitle(HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY)).setMessage(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY)).setCancelable(false).setPositiveButton(buttonText, listener);

        AlertDialog alertDialog = builder.create();

        // Dialog buttons are only reachable once the dialog is shown. For every theme except
        // "white", a show listener therefore gives the positive button the owner's text colour.
        if (!theme.equalsIgnoreCase("white")) {
            alertDialog.setOnShowListener(dialog -> alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(owner.textColor));
        }

        alertDialog.show();
    }
}
