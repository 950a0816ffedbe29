package com.talbetro.camera.parameter;

import com.talbetro.camera.CameraAction;
import com.talbetro.camera.resolution.CaptureResolutionSelectionStrategy;
import com.talbetro.camera.resolution.PreviewResolutionSelectionStrategy;
import com.talbetro.camera.resolution.Resolution;

import java.util.List;

/**
 * Collects camera settings, fits them to what the device supports ({@link #build()}) and hands them
 * to the camera ({@link #apply()}). A value left unset keeps the device's.
 */
public interface ParametersBuilder {
    ParametersBuilder setCaptureResolutionSelectionStrategy(CaptureResolutionSelectionStrategy strategy);

    ParametersBuilder setPreviewResolutionSelectionStrategy(PreviewResolutionSelectionStrategy strategy);

    ParametersBuilder setColorEffectMode(Parameter.ColorEffectMode colorEffectMode);

    ParametersBuilder setFlashMode(Parameter.FlashMode flashMode);

    ParametersBuilder setFocusMode(Parameter.FocusMode focusMode);

    /**
     * The first of the modes the device supports is set; the list wins over a single focus mode.
     */
    ParametersBuilder setFocusMode(List<Parameter.FocusMode> focusModes);

    /**
     * The picture resolution is chosen by the capture strategy from the supported ones.
     */
    ParametersBuilder setPreferredPictureResolution(Resolution resolution);

    /**
     * The preview resolution is chosen by the preview strategy from the supported ones.
     */
    ParametersBuilder setPreferredPreviewResolution(Resolution resolution);

    ParametersBuilder setSceneMode(Parameter.SceneMode sceneMode);

    ParametersBuilder setWhiteBalanceMode(Parameter.WhiteBalanceMode whiteBalanceMode);

    ParametersBuilder setZoomLevel(int zoomLevel);

    /**
     * Fits the set values to the device.
     */
    ParametersBuilder build();

    /**
     * Hands the parameters to the camera.
     */
    void apply();

    /**
     * Hands the parameters to the camera, then runs the action (may be null) with the outcome.
     */
    void apply(CameraAction action);

    Resolution getSelectedPictureResolution();

    Resolution getSelectedPreviewResolution();

    Resolution getSelectedVideoResolution();
}
