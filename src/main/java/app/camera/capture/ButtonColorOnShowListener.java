/*
 * Recolors the positive button of an AlertDialog with the vd_document_dialog_button color, read
 * through the host's activity resources; the non-white help dialog installs it as its show
 * listener.
 */
package app.camera.capture;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.talbetro.vddocumentcapture.R;

public class ButtonColorOnShowListener implements DialogInterface.OnShowListener {

    public final DocumentCaptureView host;
    public final AlertDialog dialog;

    public ButtonColorOnShowListener(DocumentCaptureView host, AlertDialog dialog) {
        super();

        this.host = host;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // This runs in onShow because the dialog's buttons exist only once the dialog is shown.
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setTextColor(host.activity.getResources().getColor(R.color.vd_document_dialog_button));
    }
}
