/*
 * Implements every CameraListener callback as an empty method, so a subclass overrides only the
 * ones it needs; a camera calls all of them on its own camera thread.
 */
package com.talbetro.camera;

import com.talbetro.camera.picture.Picture;

/**
 * A {@link CameraListener} that ignores everything, to override what is needed.
 */
public class CameraAdapter implements CameraListener {
    @Override
    public void onStarted(Camera camera) {
    }

    @Override
    public void onPreviewStarted(Camera camera) {
    }

    @Override
    public void onParametersChanged(Camera camera) {
    }

    /**
     * Runs once per preview frame on the camera thread, so a slow override holds up the camera
     * work queued behind it.
     */
    @Override
    public void onPreviewReady(Camera camera, Picture picture) {
    }

    @Override
    public void onPictureReady(Camera camera, Picture picture) {
    }

    @Override
    public void onError(Camera camera, Camera.Error error) {
    }
}
