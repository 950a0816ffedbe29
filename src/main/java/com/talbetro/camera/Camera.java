package com.talbetro.camera;

import android.os.Handler;
import android.os.HandlerThread;

import com.talbetro.camera.parameter.ParametersBuilder;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A camera opened through a {@link CameraQuery}. Its device calls run in order on a camera thread
 * of its own, and the {@link CameraListener}s hear the device on that thread.
 */
public abstract class Camera {
    public static final String LOG_TAG = "Camera";

    public enum Facing {
        FRONT, BACK
    }

    /**
     * Why the device stopped working.
     */
    public enum Error {
        UNKNOWN, SERVER_DIED
    }

    protected final CopyOnWriteArrayList<CameraListener> listeners = new CopyOnWriteArrayList<>();
    protected final Handler handler;
    private final HandlerThread thread;

    protected Camera() {
        thread = new HandlerThread("CameraThread");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * A listener already added is not added twice.
     */
    public void addCameraListener(CameraListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeCameraListener(CameraListener listener) {
        listeners.remove(listener);
    }

    /**
     * Runs the runnable on the camera thread, after the camera work queued before it.
     */
    public void runOnCameraThread(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Releases the device once the queued work is done, and ends the camera thread. Work queued
     * afterwards, or delayed past this point, is dropped.
     */
    public void close() {
        thread.quitSafely();
    }

    public abstract ParametersBuilder createParametersBuilder();

    public abstract CameraProperties getProperties();

    /**
     * Takes a picture; it reaches {@link CameraListener#onPictureReady}, and the preview goes on.
     */
    public abstract void takePicture();

    /**
     * Takes a picture after the given milliseconds.
     */
    public abstract void takePicture(int delay);

    /**
     * Focuses once, then runs the action with whether focus was reached.
     */
    public abstract void startAutoFocus(CameraAction action);

    /**
     * Cancels a focus in progress.
     */
    public abstract void stopAutoFocus();

    /**
     * Cancels a focus in progress, then runs the action (may be null).
     */
    public abstract void stopAutoFocus(CameraAction action);

    /**
     * Stops and starts the preview, tells {@link CameraListener#onPreviewStarted}, then runs the
     * action (may be null).
     */
    public abstract void restartPreview(CameraAction action);

    /**
     * Degrees clockwise the sensor's images must turn to stand upright in the device's natural
     * orientation.
     */
    public abstract int getSensorRotation();

    /**
     * Degrees clockwise a picture must turn to stand upright on the display as it is rotated now.
     */
    public abstract int getPictureRotation();
}
