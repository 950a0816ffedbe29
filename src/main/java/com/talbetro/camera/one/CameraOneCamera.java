/*
 * Drives an android.hardware.Camera device from the camera thread of the base class: open queues
 * the device choice and the preview start there and blocks until they are done, and the later
 * operations (parameters, focus, pictures, preview restarts, closing) are posted to the same
 * queue, so they run in call order. Device callbacks for frames, pictures and errors arrive on
 * that thread and go to every registered listener. The flattened parameters string is shared
 * between threads: builders start from it before the device has applied a change, and it is reset
 * to the device's values when applying fails.
 */
package com.talbetro.camera.one;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.talbetro.camera.CameraAction;
import com.talbetro.camera.CameraException;
import com.talbetro.camera.CameraListener;
import com.talbetro.camera.CameraProperties;
import com.talbetro.camera.parameter.Parameter;
import com.talbetro.camera.parameter.ParameterNameTranslator;
import com.talbetro.camera.parameter.ParametersBuilder;
import com.talbetro.camera.picture.Picture;
import com.talbetro.camera.resolution.Resolution;
import com.talbetro.log.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * A {@link com.talbetro.camera.Camera} over android.hardware.Camera. The device is opened and
 * called on the camera thread, so its callbacks arrive there too.
 */
public class CameraOneCamera extends com.talbetro.camera.Camera {
    /**
     * Used only to read the current display rotation in getPictureRotation.
     */
    private final Context context;
    /**
     * Given this camera in the constructor, so its builders can read and apply parameters through
     * the package-private methods below.
     */
    private final CameraOneParametersBuilderFactory parametersBuilderFactory = new CameraOneParametersBuilderFactory();
    /**
     * Maps a FocusMode to the device's focus mode string, for getProperties.
     */
    private final ParameterNameTranslator nameTranslator = new CameraOneNameTranslator();
    /**
     * Reused while scanning camera ids; the chosen id is read into it again, so after open its
     * facing and orientation describe the opened device.
     */
    private final Camera.CameraInfo info = new Camera.CameraInfo();
    /**
     * Set on the camera thread in openDevice and cleared in close, but also read from the caller's
     * thread by getParameters, hence volatile.
     */
    private volatile Camera camera;
    /**
     * The latest parameters handed to the device, flattened, whether applied yet or still queued,
     * so a new builder starts from them.
     */
    private volatile String parameters;
    /**
     * Size of the frames the device delivers now; each frame is tagged with it, and
     * applyParameters compares a new size against it. Touched only on the camera thread.
     */
    private Resolution previewResolution;
    /**
     * Kept so close can remove the surface callback it added.
     */
    private SurfaceHolder surfaceHolder;

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera device) {
            // The rotation is worked out again for each frame, so turning the display changes it
            // without a new parameter set.
            final Picture picture = new Picture(data, previewResolution, getPictureRotation());
            for (CameraListener listener : listeners) {
                listener.onPreviewReady(CameraOneCamera.this, picture);
            }
        }
    };

    private final Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera device) {
            // The picture size is read from the device when the picture arrives, so it reflects
            // any parameters applied since the capture was queued.
            final Picture picture = new Picture(data, Resolution.from(device.getParameters().getPictureSize()), getPictureRotation());
            // The device stops the preview to take a picture
            startPreview();
            // Listeners get the picture only after the preview restart was tried; if that failed
            // they have already had onError.
            for (CameraListener listener : listeners) {
                listener.onPictureReady(CameraOneCamera.this, picture);
            }
        }
    };

    private final Camera.ErrorCallback errorCallback = new Camera.ErrorCallback() {
        @Override
        public void onError(int error, Camera device) {
            Log.e(LOG_TAG, "Camera error %d.", error);
            notifyError(error == Camera.CAMERA_ERROR_SERVER_DIED ? Error.SERVER_DIED : Error.UNKNOWN);
        }
    };

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(final SurfaceHolder holder) {
            // The surface callback runs on the thread that owns the view, while device calls must
            // stay on the camera thread, so the call is posted there.
            runOnCameraThread(new Runnable() {
                @Override
                public void run() {
                    setPreviewDisplay(holder);
                }
            });
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    };

    /**
     * One runnable shared by both takePicture overloads; posting it twice queues two captures.
     */
    private final Runnable capture = new Runnable() {
        @Override
        public void run() {
            try {
                // Only the JPEG callback is passed; a RuntimeException from the device becomes an
                // UNKNOWN error for the listeners instead of escaping onto the camera thread.
                camera.takePicture(null, null, pictureCallback);
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "Picture not taken.", e);
                notifyError(Error.UNKNOWN);
            }
        }
    };

    public CameraOneCamera(Context context) {
        this.context = context;
        parametersBuilderFactory.setCamera(this);
    }

    /**
     * Opens the device facing the given way and starts its preview; blocks until it is open.
     * {@link CameraListener#onStarted} follows on the camera thread.
     */
    public void open(final Facing facing, final boolean preferAutoFocus, final View previewSurface) throws CameraException {
        // A FutureTask carries an exception thrown on the camera thread back to the caller as an
        // ExecutionException.
        final FutureTask<Void> opening = new FutureTask<>(new Callable<Void>() {
            @Override
            public Void call() throws CameraException {
                openDevice(facing, preferAutoFocus, previewSurface);
                return null;
            }
        });
        runOnCameraThread(opening);
        try {
            // Waits for a task queued on the camera thread, so calling open from that thread would
            // wait forever.
            opening.get();
        } catch (ExecutionException e) {
            // A failed open still ends the camera thread, so no thread is left running for a
            // camera that never opened.
            close();
            // A CameraException from openDevice is rethrown as it is; anything else, such as a
            // RuntimeException from Camera.open, is wrapped.
            if (e.getCause() instanceof CameraException) {
                throw (CameraException) e.getCause();
            }
            throw new CameraException("Camera not opened.", e.getCause());
        } catch (InterruptedException e) {
            close();
            // Restores the interrupt flag that InterruptedException cleared, for the caller to
            // see.
            Thread.currentThread().interrupt();
            throw new CameraException("Camera opening interrupted.", e);
        }
    }

    private void openDevice(Facing facing, boolean preferAutoFocus, View previewSurface) throws CameraException {
        final int wanted = facing == Facing.FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        final List<Integer> ids = new ArrayList<>();
        // Collects the ids facing the wanted way, in id order.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == wanted) {
                ids.add(id);
            }
        }
        if (ids.isEmpty()) {
            throw new CameraException("No camera facing " + facing + ".");
        }
        // Without the autofocus preference the first camera is taken
        for (int index = 0; camera == null; index++) {
            // A RuntimeException here leaves openDevice and reaches open as an ExecutionException.
            final Camera candidate = Camera.open(ids.get(index));
            final List<String> focusModes = candidate.getParameters().getSupportedFocusModes();
            if (!preferAutoFocus || index == ids.size() - 1
                    || (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))) {
                // The scan left the info of the last id examined, so the chosen one is read again.
                Camera.getCameraInfo(ids.get(index), info);
                Log.i(LOG_TAG, "Camera %d opened, facing %s.", ids.get(index), facing);
                camera = candidate;
            } else {
                candidate.release();
            }
        }
        camera.setErrorCallback(errorCallback);
        camera.setPreviewCallback(previewCallback);
        // The front preview is mirrored, so it turns the other way
        final int rotation = getPictureRotation();
        // Example: rotation 90 gives 90 for a back camera and (360 - 90) % 360 = 270 for a front
        // one.
        camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - rotation) % 360 : rotation);
        final Camera.Parameters current = camera.getParameters();
        // The starting point every builder copies until a change is applied.
        parameters = current.flatten();
        previewResolution = Resolution.from(current.getPreviewSize());
        camera.startPreview();
        // The display may be set once after the preview started, when the surface exists
        if (previewSurface instanceof SurfaceView) {
            surfaceHolder = ((SurfaceView) previewSurface).getHolder();
            surfaceHolder.addCallback(surfaceCallback);
            // Set now only if the surface already exists; otherwise surfaceCallback sets it once
            // the surface is created.
            if (surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid()) {
                setPreviewDisplay(surfaceHolder);
            }
        }
        // Posted rather than called here, so it runs after the opening task has finished and
        // open's caller has been released.
        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                for (CameraListener listener : listeners) {
                    listener.onStarted(CameraOneCamera.this);
                }
            }
        });
    }

    /**
     * The null check covers a surface created after close has released the device; failures are
     * only logged.
     */
    private void setPreviewDisplay(SurfaceHolder holder) {
        try {
            if (camera != null) {
                camera.setPreviewDisplay(holder);
            }
        } catch (IOException | RuntimeException e) {
            Log.e(LOG_TAG, "Preview display not set.", e);
        }
    }

    /**
     * A failed start is told to the listeners as an error.
     */
    private boolean startPreview() {
        try {
            camera.startPreview();
            return true;
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Preview not started.", e);
            notifyError(Error.UNKNOWN);
            return false;
        }
    }

    private void notifyError(Error error) {
        for (CameraListener listener : listeners) {
            listener.onError(this, error);
        }
    }

    /**
     * A null action is skipped, so callers may pass none.
     */
    private static void execute(CameraAction action, boolean success) {
        if (action != null) {
            action.execute(success);
        }
    }

    /**
     * A fresh copy of the latest parameters handed to the device.
     */
    Camera.Parameters getParameters() {
        // The device's current parameters with the latest flattened string laid over them, so
        // changes still queued are included; edits to the copy reach the device only through
        // applyParameters.
        final Camera.Parameters copy = camera.getParameters();
        copy.unflatten(parameters);
        return copy;
    }

    void applyParameters(Camera.Parameters parameters) {
        applyParameters(parameters, null);
    }

    /**
     * Sets the parameters on the camera thread (restarting the preview when its size changes),
     * tells {@link CameraListener#onParametersChanged}, then runs the action (may be null).
     */
    void applyParameters(final Camera.Parameters parameters, final CameraAction action) {
        // Stored at once on the caller's thread, before the queued task runs, so a builder created
        // next starts from these values.
        this.parameters = parameters.flatten();
        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                final Resolution preview = Resolution.from(parameters.getPreviewSize());
                // Only a change of preview size stops and restarts the preview; other parameters
                // are set while it runs.
                final boolean resized = !preview.isEqualFormat(previewResolution);
                boolean applied = false;
                try {
                    if (resized) {
                        camera.stopPreview();
                    }
                    camera.setParameters(parameters);
                    previewResolution = preview;
                    applied = true;
                } catch (RuntimeException e) {
                    Log.e(LOG_TAG, "Parameters not applied.", e);
                    // Resets the shared string to what the device really holds, so later builders
                    // do not start from the rejected values.
                    CameraOneCamera.this.parameters = camera.getParameters().flatten();
                }
                // The preview is restarted even when setting failed, since it was stopped above.
                if (resized) {
                    startPreview();
                }
                // Listeners hear onParametersChanged only on success; the action gets the result
                // either way.
                if (applied) {
                    for (CameraListener listener : listeners) {
                        listener.onParametersChanged(CameraOneCamera.this);
                    }
                }
                execute(action, applied);
            }
        });
    }

    @Override
    public ParametersBuilder createParametersBuilder() {
        return parametersBuilderFactory.create();
    }

    /**
     * The focus mode is null when the device uses one {@link Parameter.FocusMode} does not name.
     */
    @Override
    public CameraProperties getProperties() {
        // Read through getParameters, so a focus mode still queued is reported before the device
        // applies it.
        final String focusMode = getParameters().getFocusMode();
        for (Parameter.FocusMode mode : Parameter.FocusMode.values()) {
            if (nameTranslator.translate(mode).equals(focusMode)) {
                return new CameraProperties(mode);
            }
        }
        return new CameraProperties(null);
    }

    @Override
    public void takePicture() {
        handler.post(capture);
    }

    @Override
    public void takePicture(int delay) {
        // A delayed capture not yet due when close is called is dropped.
        handler.postDelayed(capture, delay);
    }

    @Override
    public void startAutoFocus(final CameraAction action) {
        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The device reports the result on the camera thread, where the action then
                    // runs with it.
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera device) {
                            execute(action, success);
                        }
                    });
                } catch (RuntimeException e) {
                    Log.e(LOG_TAG, "Auto focus not started.", e);
                    execute(action, false);
                }
            }
        });
    }

    @Override
    public void stopAutoFocus() {
        stopAutoFocus(null);
    }

    @Override
    public void stopAutoFocus(final CameraAction action) {
        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                boolean stopped = false;
                try {
                    camera.cancelAutoFocus();
                    stopped = true;
                } catch (RuntimeException e) {
                    Log.e(LOG_TAG, "Auto focus not cancelled.", e);
                }
                execute(action, stopped);
            }
        });
    }

    @Override
    public void restartPreview(final CameraAction action) {
        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                camera.stopPreview();
                final boolean started = startPreview();
                if (started) {
                    for (CameraListener listener : listeners) {
                        listener.onPreviewStarted(CameraOneCamera.this);
                    }
                }
                execute(action, started);
            }
        });
    }

    @Override
    public int getSensorRotation() {
        return info.orientation;
    }

    @Override
    public int getPictureRotation() {
        // Surface.ROTATION_0 to ROTATION_270 are 0 to 3
        final int degrees = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
        // Example: orientation 90 and display rotation 1 (90 degrees) give (90 + 90) % 360 = 180
        // for a front camera and (90 - 90 + 360) % 360 = 0 for a back one.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation + degrees) % 360;
        }
        // Adding 360 keeps the result in 0..359: orientation 0 with rotation 270 gives (0 - 270 +
        // 360) % 360 = 90.
        return (info.orientation - degrees + 360) % 360;
    }

    @Override
    public void close() {
        // Posted so the release runs after the work already queued; the frame callback is cleared
        // first, so no frame arrives while the device is taken down.
        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                if (surfaceHolder != null) {
                    surfaceHolder.removeCallback(surfaceCallback);
                }
                if (camera != null) {
                    camera.setPreviewCallback(null);
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
            }
        });
        // The release task is already queued, so quitSafely still runs it before the thread ends;
        // work posted after this point is dropped.
        super.close();
    }
}
