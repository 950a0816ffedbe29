package app.document.capture;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Recolours the positive button of a shown dialog with the fragment's text colour; the button
 * exists only once the dialog is shown.
 */
public class InfoDialogShowListener implements DialogInterface.OnShowListener {

    public final BaseDocumentCaptureFragment fragment;

    public InfoDialogShowListener(BaseDocumentCaptureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(fragment.textColor);
    }
}
