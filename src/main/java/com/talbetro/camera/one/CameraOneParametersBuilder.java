/*
 * Turns the settings held by AbstractParametersBuilder into a Camera.Parameters object fetched
 * once from a CameraOneCamera when the builder is made. build() runs one apply step per setting in
 * a fixed order. Each step checks the requested value against what the parameters report as
 * supported or in range, writes it on success, and otherwise only logs and leaves the old value.
 * Nothing reaches the device until apply() hands that same parameters object back to the camera,
 * so build() must run first. Picture and preview sizes are read back from the parameters, but the
 * chosen video size lives only in a field.
 */
package com.talbetro.camera.one;

import android.graphics.Rect;
import android.hardware.Camera;

import com.talbetro.camera.CameraAction;
import com.talbetro.camera.MeteringArea;
import com.talbetro.camera.parameter.AbstractParametersBuilder;
import com.talbetro.camera.parameter.Parameter;
import com.talbetro.camera.parameter.ParameterNameTranslator;
import com.talbetro.camera.parameter.ParametersBuilder;
import com.talbetro.camera.resolution.Resolution;
import com.talbetro.log.Log;
import com.talbetro.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * An {@link com.talbetro.camera.parameter.AbstractParametersBuilder} implementation for android.hardware.Camera.
 */
class CameraOneParametersBuilder extends AbstractParametersBuilder {
    /**
     * Every apply step writes into this one object, and both apply() overloads pass it back to the
     * camera, so it is the only place built settings collect.
     */
    private final Camera.Parameters parameters;
    private final CameraOneCamera camera;
    /**
     * Maps the builder's mode values to the string names that the Camera.Parameters
     * supported-lists contain; each result is cast to String.
     */
    private final ParameterNameTranslator nameTranslator = new CameraOneNameTranslator();
    /**
     * Camera.Parameters holds no video size, so the chosen one is kept here; null until chosen.
     */
    private Resolution selectedVideoResolution;

    /**
     * Creates a new parameters builder for the given camera implementation.
     *
     * @param camera the camera instance
     */
    public CameraOneParametersBuilder(CameraOneCamera camera) {
        this.camera = camera;
        // Read once here; later build() and apply() calls all work on this copy.
        this.parameters = camera.getParameters();
    }

    /**
     * Callers call isEmpty() on the result with no null check.
     */
    private List<Resolution> toResolutions(List<Camera.Size> sizeList) {
        return Resolution.convert(sizeList);
    }

    /**
     * Only the anti-banding step logs the supported list after the emptiness check; the other mode
     * steps log it before, even when it is null.
     */
    private void applyAntiBandingMode() {
        if (antiBandingMode != null) {
            final List<String> names = parameters.getSupportedAntibanding();
            final String modeName = (String) nameTranslator.translate(antiBandingMode);

            if (hasAvailableModes(names)) {
                Log.i(com.talbetro.camera.Camera.LOG_TAG, "Available anti banding modes: [%s].", StringUtil.convertToString(names));
                if (isSupportedValue(modeName, names)) {
                    parameters.setAntibanding(modeName);
                    Log.i(com.talbetro.camera.Camera.LOG_TAG, "Anti banding mode set to: \"%s\".", modeName);
                } else {
                    Log.e(com.talbetro.camera.Camera.LOG_TAG, "Parameter \"%s\" is not a supported value.", modeName);
                }
            } else {
                Log.w(com.talbetro.camera.Camera.LOG_TAG, "No anti banding modes available.");
            }
        }
    }

    /**
     * Matches on width and height only, so a strategy result that is a different object with the
     * same dimensions still counts; a null resolution or a null or empty list gives false.
     */
    private boolean containsResolution(Resolution resolution, List<Resolution> resolutions) {
        if (resolution != null && resolutions != null && !resolutions.isEmpty()) {
            for (Resolution available : resolutions) {
                if (available.width == resolution.width && available.height == resolution.height) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Exact, case-sensitive match through List.contains, so a translated name must equal a listed
     * name character for character; a null translation throws here rather than being logged.
     */
    private boolean isSupportedValue(String parameterName, List<String> parameterNames) {
        if (parameterName == null) {
            throw new IllegalArgumentException("parameterName cannot be null");
        }
        if (parameterNames == null) {
            throw new IllegalArgumentException("parameterNames cannot be null");
        }

        return parameterNames.contains(parameterName);
    }

    /**
     * A null or empty supported list only warns, and an unlisted name only logs an error; in both
     * cases the current color effect stays.
     */
    private void applyColorEffect() {
        if (colorEffectMode != null) {
            final List<String> names = parameters.getSupportedColorEffects();
            final String modeName = (String) nameTranslator.translate(colorEffectMode);

            Log.i(com.talbetro.camera.Camera.LOG_TAG, "Available color effect modes: %s.", StringUtil.convertToString(names));
            if (hasAvailableModes(names)) {
                if (isSupportedValue(modeName, names)) {
                    parameters.setColorEffect(modeName);
                    Log.i(com.talbetro.camera.Camera.LOG_TAG, "Color effect mode set to: \"%s\".", modeName);
                } else {
                    Log.e(com.talbetro.camera.Camera.LOG_TAG, "Parameter \"%s\" is not a supported value.", modeName);
                }
            } else {
                Log.w(com.talbetro.camera.Camera.LOG_TAG, "No color effect modes available.");
            }
        }
    }

    /**
     * The supported-list getters of Camera.Parameters can return null when a feature is absent,
     * such as flash modes on a device without flash, so null counts as no modes.
     */
    private boolean hasAvailableModes(List<String> names) {
        return (names != null && !names.isEmpty());
    }

    /**
     * For example, sizes 640x480 and 1280x720 become the strings "640x480" and "1280x720" before
     * being joined for the log.
     */
    private String describeResolutions(List<Resolution> resolutions) {
        final String[] dimensions = toSizeStrings(resolutions);
        return StringUtil.convertToString(dimensions);
    }

    /**
     * Both bounds are inclusive: with a reported range of -12 to 12, a value of 3 is set, while 15
     * only logs the over-maximum warning. A device with no compensation reports 0 for both bounds,
     * so only 0 passes.
     */
    private void applyExposureCompensation() {
        if (exposureCompensation != null) {
            final int min = parameters.getMinExposureCompensation();
            if (exposureCompensation >= min) {
                final int max = parameters.getMaxExposureCompensation();
                if (exposureCompensation <= max) {
                    parameters.setExposureCompensation(exposureCompensation);
                    Log.i(com.talbetro.camera.Camera.LOG_TAG, "Exposure compensation level set to: %d.", exposureCompensation);
                } else {
                    Log.w(com.talbetro.camera.Camera.LOG_TAG, "Exposure compensation level (%d) is larger than the maximum level (%d)", exposureCompensation, max);
                }
            } else {
                Log.w(com.talbetro.camera.Camera.LOG_TAG, "Exposure compensation level (%d) is smaller than the minimum level (%d)", exposureCompensation, min);
            }
        }
    }

    /**
     * Same check-then-set pattern as the other mode steps: flash is written only when the
     * translated name is in the non-empty supported list.
     */
    private void applyFlashMode() {
        if (flashMode != null) {
            final List<String> names = parameters.getSupportedFlashModes();
            final String modeName = (String) nameTranslator.translate(flashMode);

            Log.i(com.talbetro.camera.Camera.LOG_TAG, "Available flash modes: %s.", StringUtil.convertToString(names));

            if (hasAvailableModes(names)) {
                if (isSupportedValue(modeName, names)) {
                    parameters.setFlashMode(modeName);
                    Log.i(com.talbetro.camera.Camera.LOG_TAG, "Flash mode set to: \"%s\".", modeName);
                } else {
                    Log.e(com.talbetro.camera.Camera.LOG_TAG, "Parameter \"%s\" is not a supported value.", modeName);
                }
            } else {
                Log.w(com.talbetro.camera.Camera.LOG_TAG, "No flash modes available.");
            }
        }
    }

    private String[] toSizeStrings(final List<Resolution> sizes) {
        final int len = sizes != null ? sizes.size() : 0;
        final Iterator<Resolution> iterator = sizes.iterator();
        final String[] dimensions = new String[len];

        int index = 0;
        while (iterator.hasNext()) {
            final Resolution resolution = iterator.next();
            // Locale.ROOT keeps the digits and format independent of the device locale.
            dimensions[index] = String.format(Locale.ROOT, "%dx%d", resolution.width, resolution.height);
            index++;
        }

        return dimensions;
    }

    /**
     * A non-empty focusModes list takes priority over the single focusMode. The list is tried in
     * order and the first supported entry wins; later entries are never examined. For example,
     * [continuous picture, auto] on a device that lists only auto logs one error and then sets
     * auto. If no entry matches, the focus mode stays unchanged. Unlike the other steps, the
     * supported list is fetched even when nothing was requested.
     */
    private void applyFocusMode() {
        final List<String> modeNames = parameters.getSupportedFocusModes();

        if (hasAvailableModes(modeNames)) {
            Log.i(com.talbetro.camera.Camera.LOG_TAG, "Available focus modes: %s.", StringUtil.convertToString(modeNames));

            if (focusModes.isEmpty()) {
                if (focusMode != null) {
                    final String modeName = (String) nameTranslator.translate(focusMode);
                    if (isSupportedValue(modeName, modeNames)) {
                        parameters.setFocusMode(modeName);
                        Log.i(com.talbetro.camera.Camera.LOG_TAG, "Focus mode set to: \"%s\".", modeName);
                    } else {
                        Log.e(com.talbetro.camera.Camera.LOG_TAG, "Parameter \"%s\" is not a supported value.", modeName);
                    }
                }
            } else {
                boolean applied = false;
                final Iterator<Parameter.FocusMode> modes = focusModes.iterator();
                while (!applied && modes.hasNext()) {
                    final String modeName = (String) nameTranslator.translate(modes.next());
                    if (isSupportedValue(modeName, modeNames)) {
                        parameters.setFocusMode(modeName);
                        applied = true;
                        Log.i(com.talbetro.camera.Camera.LOG_TAG, "Focus mode set to: \"%s\".", modeName);
                    } else {
                        Log.e(com.talbetro.camera.Camera.LOG_TAG, "Parameter \"%s\" is not a supported value.", modeName);
                        Log.e(com.talbetro.camera.Camera.LOG_TAG, "Available focus modes: %s.", StringUtil.convertToString(modeNames));
                    }
                }
            }
        } else {
            Log.w(com.talbetro.camera.Camera.LOG_TAG, "No focus modes available.");
        }
    }

    private void applyJpegQuality() {
        if (jpegQualityLevel != null) {
            // Range is 0 to 100 inclusive; an out-of-range value only logs, keeping the previous
            // JPEG quality.
            if (jpegQualityLevel >= 0 && jpegQualityLevel <= 100) {
                parameters.setJpegQuality(jpegQualityLevel);
            } else {
                Log.e(com.talbetro.camera.Camera.LOG_TAG, "JPEG Quality level is out of range (%d), it must be between 0 and 100.", jpegQualityLevel);
            }
        }
    }

    /**
     * Areas past the device maximum are dropped from the end of the list: with 3 areas declared
     * and a maximum of 1, only the first is sent. A maximum of 0 means metering areas are
     * unsupported.
     */
    private void applyMeteringAreas() {
        if (meteringAreas != null && !meteringAreas.isEmpty()) {
            final int max = parameters.getMaxNumMeteringAreas();
            final int baseSize = meteringAreas.size();

            if (max > 0) {
                int maxSize = baseSize;
                if (baseSize > max) {
                    maxSize = max;
                }

                if (baseSize > max) {
                    Log.w(com.talbetro.camera.Camera.LOG_TAG, "There are more metering areas (%d) declared than supported (%d), %d will be set.", baseSize, max, maxSize);
                }

                // Create a metering area list
                final List<Camera.Area> areas = new ArrayList<>();

                for (int index = 0; index < maxSize; index++) {
                    final MeteringArea area = meteringAreas.get(index);
                    // Converts the origin-plus-size area into Rect's left, top, right and bottom
                    // edges; for example, x=-100, y=-100, width=200, height=200 gives right=100
                    // and bottom=100. No coordinate conversion is done, so the values must already
                    // be in Camera.Area's coordinate space.
                    final Rect rect = new Rect(area.x, area.y, area.x + area.width, area.y + area.height);
                    areas.add(new Camera.Area(rect, area.weight));
                }
                parameters.setMeteringAreas(areas);
            } else {
                Log.w(com.talbetro.camera.Camera.LOG_TAG, "Metering areas are not supported.");
            }
        }
    }

    /**
     * When the device lists no picture sizes, the preview sizes stand in. The capture strategy
     * then picks from that list. Its choice is written only if its dimensions appear in the same
     * list; otherwise a warning is logged and the picture size stays as it was.
     */
    private void applyPictureResolution() {
        if (preferredPictureResolution != null) {
            final List<Resolution> pictureSizes = toResolutions(parameters.getSupportedPictureSizes());
            final List<Resolution> previewSizes = toResolutions(parameters.getSupportedPreviewSizes());

            // Selected values
            List<Resolution> supportedResolutions;
            Resolution selected;

            // Fall back to the preview sizes when no picture sizes are reported
            if (pictureSizes.isEmpty()) {
                Log.w(com.talbetro.camera.Camera.LOG_TAG, "Picture resolution list empty, fallback to preview resolution list.");
                supportedResolutions = previewSizes;
            } else {
                supportedResolutions = pictureSizes;
            }

            Log.i(com.talbetro.camera.Camera.LOG_TAG, "Available picture resolution list: %s", describeResolutions(supportedResolutions));
            // The same captureResolutionSelectionStrategy is used for video, so changing it
            // affects both.
            selected = captureResolutionSelectionStrategy.select(supportedResolutions, preferredPictureResolution);

            // Compare supported dimensions
            if (containsResolution(selected, supportedResolutions)) {
                parameters.setPictureSize(selected.width, selected.height);
                Log.i(com.talbetro.camera.Camera.LOG_TAG, "Picture resolution set to %dx%d", selected.width, selected.height);
            } else {
                Log.w(com.talbetro.camera.Camera.LOG_TAG, "Picture resolution %dx%d is not supported.", selected.width, selected.height);
            }
        }
    }

    /**
     * Uses the separate preview strategy. The choice must match a listed preview size before
     * setPreviewSize is called; otherwise the current preview size is kept.
     */
    private void applyPreviewResolution() {
        if (preferredPreviewResolution != null) {
            final List<Resolution> previewSizes = toResolutions(parameters.getSupportedPreviewSizes());

            Log.i(com.talbetro.camera.Camera.LOG_TAG, "Available preview resolution list: %s", describeResolutions(previewSizes));
            final Resolution selected = previewResolutionSelectionStrategy.select(previewSizes, preferredPreviewResolution);

            // Compare supported dimensions
            if (containsResolution(selected, previewSizes)) {
                parameters.setPreviewSize(selected.width, selected.height);
                Log.i(com.talbetro.camera.Camera.LOG_TAG, "Preview resolution set to %dx%d", selected.width, selected.height);
            } else {
                Log.w(com.talbetro.camera.Camera.LOG_TAG, "Preview resolution %dx%d is not supported.", selected.width, selected.height);
            }
        }
    }

    /**
     * Follows the picture step, but the accepted size is only stored in selectedVideoResolution,
     * because Camera.Parameters has no video-size setter.
     */
    private void applyVideoResolution() {
        if (preferredVideoResolution != null) {
            final List<Resolution> previewSizes = toResolutions(parameters.getSupportedPreviewSizes());
            final List<Resolution> videoSizes = toResolutions(parameters.getSupportedVideoSizes());

            // Selected values
            List<Resolution> supportedResolutions;
            Resolution selected;

            // Fall back to the preview sizes when no video sizes are reported
            if (videoSizes.isEmpty()) {
                Log.w(com.talbetro.camera.Camera.LOG_TAG, "Video resolution list empty, fallback to preview resolution list.");
                supportedResolutions = previewSizes;
            } else {
                supportedResolutions = videoSizes;
            }

            Log.i(com.talbetro.camera.Camera.LOG_TAG, "Available video resolution list: %s", describeResolutions(supportedResolutions));
            selected = captureResolutionSelectionStrategy.select(supportedResolutions, preferredVideoResolution);

            // Compare supported dimensions
            if (containsResolution(selected, supportedResolutions)) {
                // Stays null, or keeps an earlier choice, when no size was requested or the choice
                // was rejected.
                selectedVideoResolution = selected;
                Log.i(com.talbetro.camera.Camera.LOG_TAG, "Video resolution set to %dx%d", selected.width, selected.height);
            } else {
                Log.w(com.talbetro.camera.Camera.LOG_TAG, "Video resolution %dx%d is not supported.", selected.width, selected.height);
            }
        }
    }

    private void applySceneMode() {
        if (sceneMode != null) {
            final List<String> names = parameters.getSupportedSceneModes();
            Log.i(com.talbetro.camera.Camera.LOG_TAG, "Available scene modes: %s.", StringUtil.convertToString(names));
            final String modeName = (String) nameTranslator.translate(sceneMode);

            if (hasAvailableModes(names)) {
                if (isSupportedValue(modeName, names)) {
                    parameters.setSceneMode(modeName);
                    Log.i(com.talbetro.camera.Camera.LOG_TAG, "Scene mode set to: \"%s\".", modeName);
                } else {
                    Log.e(com.talbetro.camera.Camera.LOG_TAG, "Parameter \"%s\" is not a supported value.", modeName);
                }
            } else {
                Log.w(com.talbetro.camera.Camera.LOG_TAG, "No scene modes available.");
            }
        }
    }

    private void applyWhiteBalance() {
        if (whiteBalanceMode != null) {
            final List<String> names = parameters.getSupportedWhiteBalance();
            Log.i(com.talbetro.camera.Camera.LOG_TAG, "Available white balance modes: %s.", StringUtil.convertToString(names));
            final String modeName = (String) nameTranslator.translate(whiteBalanceMode);

            if (hasAvailableModes(names)) {
                if (isSupportedValue(modeName, names)) {
                    parameters.setWhiteBalance(modeName);
                    Log.i(com.talbetro.camera.Camera.LOG_TAG, "White balance mode set to: \"%s\".", modeName);
                } else {
                    Log.e(com.talbetro.camera.Camera.LOG_TAG, "Parameter \"%s\" is not a supported value.", modeName);
                }
            } else {
                Log.w(com.talbetro.camera.Camera.LOG_TAG, "No white balance modes available.");
            }
        }
    }

    /**
     * A reported maximum of 0 means zoom is unsupported. Otherwise 0 to max is accepted inclusive:
     * with max 30, a level of 31 only logs an error.
     */
    private void applyZoom() {
        if (zoomLevel != null) {
            final int max = parameters.getMaxZoom();

            if (max == 0) {
                Log.e(com.talbetro.camera.Camera.LOG_TAG, "Zoom not supported on this device.");
            } else if (zoomLevel >= 0 && zoomLevel <= max) {
                Log.i(com.talbetro.camera.Camera.LOG_TAG, "Setting zoom level to %d", zoomLevel);
                parameters.setZoom(zoomLevel);
            } else {
                Log.e(com.talbetro.camera.Camera.LOG_TAG, "Zoom level is out of range (%d), it must be between 0 and %d.", zoomLevel, max);
            }
        }
    }

    /**
     * Applies the defined parameters immediately at the camera stored at {@link #camera}.
     */
    @Override
    public void apply() {
        // Sends whatever the shared parameters object holds; without a prior build() these are the
        // values read at construction.
        camera.applyParameters(parameters);
    }

    /**
     * Applies the defined parameters immediately at the camera stored at {@link #camera}, together with the given action.
     */
    @Override
    public void apply(CameraAction action) {
        camera.applyParameters(parameters, action);
    }

    /**
     * Builds all the parameters from the set ones.
     *
     * @return an initialized parameters builder
     */
    @Override
    public ParametersBuilder build() {
        // The fixed order matters because later writes can override earlier ones. On the platform,
        // setting a scene mode may change flash, focus and white balance, so flash and focus set
        // here can be overridden by the scene mode, while white balance is set after it. Returns
        // this so apply() can be chained.
        applyAntiBandingMode();
        applyColorEffect();
        applyExposureCompensation();
        applyFlashMode();
        applyFocusMode();
        applyJpegQuality();
        applyMeteringAreas();
        applyPictureResolution();
        applyPreviewResolution();
        applyVideoResolution();
        applySceneMode();
        applyWhiteBalance();
        applyZoom();
        return this;
    }

    @Override
    public Resolution getSelectedPictureResolution() {
        // Read back from the parameters, so this is the size build() set, or the camera's existing
        // size if none was accepted.
        final Camera.Size size = parameters.getPictureSize();
        return Resolution.from(size);
    }

    @Override
    public Resolution getSelectedPreviewResolution() {
        final Camera.Size size = parameters.getPreviewSize();
        return Resolution.from(size);
    }

    @Override
    public Resolution getSelectedVideoResolution() {
        // Null until applyVideoResolution accepts a size.
        return selectedVideoResolution;
    }
}
