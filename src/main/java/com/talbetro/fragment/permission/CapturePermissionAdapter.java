package com.talbetro.fragment.permission;

/**
 * A {@link CapturePermissionListener} that ignores everything, to override what is needed.
 */
public class CapturePermissionAdapter implements CapturePermissionListener {
    @Override
    public void onCapturePermissionsDenied(Object requestCode) {
    }

    @Override
    public void onCapturePermissionsGranted(Object requestCode) {
    }
}
