package com.talbetro.camera;

import com.talbetro.camera.picture.Picture;

/**
 * Hears what a {@link Camera} reports. Called on the camera's thread.
 */
public interface CameraListener {
    /**
     * The camera is open and its preview is running.
     */
    void onStarted(Camera camera);

    /**
     * The preview was restarted through {@link Camera#restartPreview(CameraAction)}.
     */
    void onPreviewStarted(Camera camera);

    /**
     * Parameters from a {@link com.talbetro.camera.parameter.ParametersBuilder} reached the device.
     */
    void onParametersChanged(Camera camera);

    /**
     * A preview frame (NV21) at the preview resolution.
     */
    void onPreviewReady(Camera camera, Picture picture);

    /**
     * A picture (JPEG) at the picture resolution.
     */
    void onPictureReady(Camera camera, Picture picture);

    /**
     * The device failed.
     */
    void onError(Camera camera, Camera.Error error);
}
