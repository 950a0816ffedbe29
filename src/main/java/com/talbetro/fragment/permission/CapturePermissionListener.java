package com.talbetro.fragment.permission;

/**
 * Hears the answer to the capture permissions a {@link com.talbetro.fragment.DasCaptureFragment}
 * asked for, with the request code it asked with.
 */
public interface CapturePermissionListener {
    void onCapturePermissionsDenied(Object requestCode);

    void onCapturePermissionsGranted(Object requestCode);
}
