package com.talbetro.fragment;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.talbetro.camera.Camera;
import com.talbetro.camera.CameraAction;
import com.talbetro.camera.CameraAdapter;
import com.talbetro.camera.CameraException;
import com.talbetro.camera.CameraListener;
import com.talbetro.camera.CameraQuery;
import com.talbetro.camera.picture.Picture;
import com.talbetro.camera.resolution.Resolution;
import com.talbetro.config.Configuration;
import com.talbetro.fragment.permission.CapturePermissionDialogListener;
import com.talbetro.fragment.permission.CapturePermissionListener;
import com.talbetro.fragment.requirement.HardwareRequirementListener;
import com.talbetro.lifecycle.DasViewModel;
import com.talbetro.log.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A fragment that shows the camera while it is resumed. On each resume without an open camera it
 * checks the hardware requirements ({@link #getHardwareRequirements()}; a missing one is told to
 * the {@link HardwareRequirementListener}s), then the capture permissions (asked for when missing;
 * a denial is told to the {@link CapturePermissionListener}s and shows the permission dialog, whose
 * positive button asks again), then opens the camera as {@link #setCameraQueryArguments} says, into
 * {@link #getPreviewSurface()}, with {@link #getCameraListener()}; a failure to open is told to the
 * exception listeners. Preview frames reach {@link #onPreviewFrame(byte[])}. The camera is closed
 * when the fragment pauses.
 */
public abstract class DasCaptureFragment<C extends Configuration, V extends DasViewModel<C>> extends DasFragment<C, V> {
    private static final String LOG_TAG = "DasCaptureFragment";

    /** The open camera; null while none is open. */
    public volatile Camera camera;
    /** True while the fragment is resumed. */
    public final AtomicBoolean active = new AtomicBoolean(false);

    private final List<HardwareRequirementListener> requirementListeners = new CopyOnWriteArrayList<>();
    private final List<CapturePermissionListener> permissionListeners = new CopyOnWriteArrayList<>();
    private boolean permissionsRequested;
    private AlertDialog permissionDialog;

    private final CameraListener frameListener = new CameraAdapter() {
        @Override
        public void onPreviewReady(Camera camera, Picture picture) {
            if (!isPaused()) {
                onPreviewFrame(picture.getRawDataAsBytes());
            }
        }
    };

    /** The Android permissions the capture needs. */
    public abstract String[] getCapturePermissions();

    /** The request code the capture permissions are asked for with. */
    public abstract int getCapturePermissionRequestCode();

    /** The hardware features (PackageManager.FEATURE_*) the capture needs. */
    public abstract String[] getHardwareRequirements();

    /** A new listener for the permission dialog. */
    public abstract CapturePermissionDialogListener createCapturePermissionDialogListener();

    /** A builder of the permission dialog with its title and message; the buttons are added to it. */
    public abstract AlertDialog.Builder createPermissionDialogBuilder();

    public abstract String getCapturePermissionDialogNegativeButtonText();

    public abstract String getCapturePermissionDialogPositiveButtonText();

    /** The view the preview is shown in (a SurfaceView). */
    public abstract View getPreviewSurface();

    /** Says which camera to open. */
    public abstract void setCameraQueryArguments(CameraQuery cameraQuery);

    /** A new listener for a camera about to open; it hears {@link CameraListener#onStarted} first. */
    public abstract CameraListener getCameraListener();

    /** A preview frame (NV21), on the camera thread. */
    public abstract void onPreviewFrame(byte[] frame);

    /**
     * Whether preview frames are held back from {@link #onPreviewFrame(byte[])}; by default while the
     * fragment is not resumed.
     */
    public boolean isPaused() {
        return !active.get();
    }

    public void addHardwareRequirementListener(HardwareRequirementListener listener) {
        requirementListeners.add(listener);
    }

    public void removeHardwareRequirementListener(HardwareRequirementListener listener) {
        requirementListeners.remove(listener);
    }

    public void addCapturePermissionListener(CapturePermissionListener listener) {
        permissionListeners.add(listener);
    }

    public void removeCapturePermissionListener(CapturePermissionListener listener) {
        permissionListeners.remove(listener);
    }

    public boolean isCameraInitialized() {
        return camera != null;
    }

    @Override
    public void onResume() {
        active.set(true);
        super.onResume();
        // Not while the permissions are being asked for or the permission dialog is up
        final boolean dialogShown = permissionDialog != null && permissionDialog.isShowing();
        if (camera == null && !permissionsRequested && !dialogShown) {
            prepareCamera();
        }
    }

    @Override
    public void onPause() {
        active.set(false);
        super.onPause();
        closeCamera();
    }

    /**
     * Closes the camera and opens it again, then runs the action (with true) on the new camera's
     * thread, after its {@link CameraListener#onStarted}. Done on the main thread, so a call from the
     * camera thread returns first and lets the old camera go. While the fragment is paused the
     * camera stays closed (the resume opens it) and the action does not run; a failure to open is
     * told to the exception listeners.
     */
    public void restartCamera(final CameraAction cameraAction) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closeCamera();
                if (active.get()) {
                    openCamera();
                    final Camera opened = camera;
                    if (opened != null) {
                        opened.runOnCameraThread(new Runnable() {
                            @Override
                            public void run() {
                                cameraAction.execute(true);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * The size of the display the activity is shown on, in pixels.
     */
    @SuppressWarnings("deprecation")
    public Point getDisplaySize() {
        final Point size = new Point();
        requireActivity().getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * The size the preview takes on the display: the camera's preview resolution, turned as the
     * display is (its longer side along the display's longer side) and scaled to cover the whole
     * display, so it overflows the display on one axis. For example, a 640x480 preview on a
     * 1080x1920 display gives 1440x1920. The display size while no camera is open.
     */
    public Point getCorrectedDisplaySize() {
        final Point display = getDisplaySize();
        final Camera opened = camera;
        if (opened == null) {
            return display;
        }
        final Resolution preview = opened.createParametersBuilder().getSelectedPreviewResolution();
        final boolean turned = (preview.width > preview.height) != (display.x > display.y);
        final double width = turned ? preview.height : preview.width;
        final double height = turned ? preview.width : preview.height;
        final double scale = Math.max(display.x / width, display.y / height);
        return new Point((int) Math.round(width * scale), (int) Math.round(height * scale));
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != getCapturePermissionRequestCode()) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        permissionsRequested = false;
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            for (CapturePermissionListener listener : permissionListeners) {
                listener.onCapturePermissionsGranted(requestCode);
            }
            // A paused fragment opens the camera on resume
            if (active.get()) {
                openCamera();
            }
        } else {
            for (CapturePermissionListener listener : permissionListeners) {
                listener.onCapturePermissionsDenied(requestCode);
            }
            showPermissionDialog();
        }
    }

    /**
     * Checks the hardware requirements and the permissions, then opens the camera.
     */
    private void prepareCamera() {
        final PackageManager packageManager = requireContext().getPackageManager();
        for (String feature : getHardwareRequirements()) {
            if (!packageManager.hasSystemFeature(feature)) {
                Log.w(LOG_TAG, "Hardware feature %s missing.", feature);
                for (HardwareRequirementListener listener : requirementListeners) {
                    listener.onHardwareRequirementsFailed(getCapturePermissionRequestCode());
                }
                return;
            }
        }
        for (String permission : getCapturePermissions()) {
            if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                requestCapturePermissions();
                return;
            }
        }
        openCamera();
    }

    @SuppressWarnings("deprecation")
    private void requestCapturePermissions() {
        permissionsRequested = true;
        requestPermissions(getCapturePermissions(), getCapturePermissionRequestCode());
    }

    private void showPermissionDialog() {
        final CapturePermissionDialogListener listener = createCapturePermissionDialogListener();
        final AlertDialog dialog = createPermissionDialogBuilder()
                .setCancelable(false)
                .setPositiveButton(getCapturePermissionDialogPositiveButtonText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface shown, int which) {
                        listener.onClickCapturePermissionsAccepted((AlertDialog) shown);
                        requestCapturePermissions();
                    }
                })
                .setNegativeButton(getCapturePermissionDialogNegativeButtonText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface shown, int which) {
                        listener.onClickCapturePermissionsDenied((AlertDialog) shown);
                    }
                })
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shown) {
                listener.onCapturePermissionsShow(dialog);
            }
        });
        permissionDialog = dialog;
        dialog.show();
    }

    private void openCamera() {
        final CameraQuery query = new CameraQuery(requireActivity());
        setCameraQueryArguments(query);
        try {
            final Camera opened = query.open(getPreviewSurface(), getCameraListener());
            opened.addCameraListener(frameListener);
            camera = opened;
        } catch (CameraException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            notifyException(e);
        }
    }

    private void closeCamera() {
        final Camera opened = camera;
        if (opened != null) {
            camera = null;
            opened.close();
        }
    }
}
