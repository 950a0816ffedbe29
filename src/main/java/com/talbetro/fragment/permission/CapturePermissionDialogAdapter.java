package com.talbetro.fragment.permission;

import androidx.appcompat.app.AlertDialog;

/**
 * A {@link CapturePermissionDialogListener} that ignores everything, to override what is needed.
 */
public class CapturePermissionDialogAdapter implements CapturePermissionDialogListener {
    @Override
    public void onClickCapturePermissionsDenied(AlertDialog dialog) {
    }

    @Override
    public void onCapturePermissionsShow(AlertDialog dialog) {
    }

    @Override
    public void onClickCapturePermissionsAccepted(AlertDialog dialog) {
    }
}
