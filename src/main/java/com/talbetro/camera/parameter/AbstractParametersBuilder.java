/*
 * Records the settings a caller chains through the ParametersBuilder setters; each setter writes
 * one protected field and returns this, so calls can be chained in any order and a later call
 * overwrites an earlier one. Nothing here checks a value against the device: a subclass reads
 * these fields in build and apply, where a null field keeps the device's value. Fields without a
 * setter here, such as exposure compensation, JPEG quality, metering areas and the video
 * resolution, stay null unless a subclass fills them.
 */
package com.talbetro.camera.parameter;

import com.talbetro.camera.MeteringArea;
import com.talbetro.camera.resolution.CaptureResolutionSelectionStrategy;
import com.talbetro.camera.resolution.PreviewResolutionSelectionStrategy;
import com.talbetro.camera.resolution.Resolution;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the values set on a {@link ParametersBuilder}; a camera implementation fits and applies
 * them. A null field means "leave the device's value".
 */
public abstract class AbstractParametersBuilder implements ParametersBuilder {
    protected Parameter.AntiBandingMode antiBandingMode;
    protected Parameter.ColorEffectMode colorEffectMode;
    /**
     * Boxed so that null can stand for unset; the same holds for the other Integer fields.
     */
    protected Integer exposureCompensation;
    protected Parameter.FlashMode flashMode;
    protected Parameter.FocusMode focusMode;
    /**
     * Never null; empty when no list was set.
     */
    protected List<Parameter.FocusMode> focusModes = new ArrayList<>();
    protected Integer jpegQualityLevel;
    protected List<MeteringArea> meteringAreas;
    protected Resolution preferredPictureResolution;
    protected Resolution preferredPreviewResolution;
    protected Resolution preferredVideoResolution;
    /**
     * Null until set; the subclass decides what a null strategy means when it picks a resolution.
     */
    protected CaptureResolutionSelectionStrategy captureResolutionSelectionStrategy;
    protected PreviewResolutionSelectionStrategy previewResolutionSelectionStrategy;
    protected Parameter.SceneMode sceneMode;
    protected Parameter.WhiteBalanceMode whiteBalanceMode;
    /**
     * Boxed so that null can stand for unset; once setZoomLevel has run, it is never null again.
     */
    protected Integer zoomLevel;

    @Override
    public ParametersBuilder setCaptureResolutionSelectionStrategy(CaptureResolutionSelectionStrategy strategy) {
        captureResolutionSelectionStrategy = strategy;
        return this;
    }

    @Override
    public ParametersBuilder setPreviewResolutionSelectionStrategy(PreviewResolutionSelectionStrategy strategy) {
        previewResolutionSelectionStrategy = strategy;
        return this;
    }

    @Override
    public ParametersBuilder setColorEffectMode(Parameter.ColorEffectMode colorEffectMode) {
        this.colorEffectMode = colorEffectMode;
        return this;
    }

    @Override
    public ParametersBuilder setFlashMode(Parameter.FlashMode flashMode) {
        this.flashMode = flashMode;
        return this;
    }

    @Override
    public ParametersBuilder setFocusMode(Parameter.FocusMode focusMode) {
        this.focusMode = focusMode;
        return this;
    }

    @Override
    public ParametersBuilder setFocusMode(List<Parameter.FocusMode> focusModes) {
        // Stored as passed, without a copy, so later changes the caller makes to the list show
        // through here. A null argument replaces the empty default with null.
        this.focusModes = focusModes;
        return this;
    }

    @Override
    public ParametersBuilder setPreferredPictureResolution(Resolution resolution) {
        preferredPictureResolution = resolution;
        return this;
    }

    @Override
    public ParametersBuilder setPreferredPreviewResolution(Resolution resolution) {
        preferredPreviewResolution = resolution;
        return this;
    }

    @Override
    public ParametersBuilder setSceneMode(Parameter.SceneMode sceneMode) {
        this.sceneMode = sceneMode;
        return this;
    }

    @Override
    public ParametersBuilder setWhiteBalanceMode(Parameter.WhiteBalanceMode whiteBalanceMode) {
        this.whiteBalanceMode = whiteBalanceMode;
        return this;
    }

    @Override
    public ParametersBuilder setZoomLevel(int zoomLevel) {
        // The int argument is autoboxed, so zoomLevel cannot be reset to null through this setter.
        this.zoomLevel = zoomLevel;
        return this;
    }
}
