package com.talbetro.camera;

import com.talbetro.camera.parameter.Parameter;

/**
 * What a camera is set to, read when asked.
 */
public class CameraProperties {
    private final Parameter.FocusMode focusMode;

    public CameraProperties(Parameter.FocusMode focusMode) {
        this.focusMode = focusMode;
    }

    /**
     * The focus mode in use.
     */
    public Parameter.FocusMode getFocusMode() {
        return focusMode;
    }
}
