package com.talbetro.fragment.permission;

import androidx.appcompat.app.AlertDialog;

/**
 * Hears the dialog a {@link com.talbetro.fragment.DasCaptureFragment} shows when the capture
 * permissions are denied.
 */
public interface CapturePermissionDialogListener {
    /**
     * The negative button was pressed: the permissions stay denied.
     */
    void onClickCapturePermissionsDenied(AlertDialog dialog);

    /**
     * The dialog is shown; its buttons exist.
     */
    void onCapturePermissionsShow(AlertDialog dialog);

    /**
     * The positive button was pressed: the permissions are asked for again.
     */
    void onClickCapturePermissionsAccepted(AlertDialog dialog);
}
