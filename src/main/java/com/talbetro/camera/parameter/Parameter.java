package com.talbetro.camera.parameter;

/**
 * The values a {@link ParametersBuilder} sets, named apart from any camera API.
 */
public final class Parameter {
    private Parameter() {
    }

    public enum AntiBandingMode {
        AUTO
    }

    public enum ColorEffectMode {
        NONE
    }

    public enum FlashMode {
        OFF, ON, TORCH
    }

    public enum FocusMode {
        AUTO, CONTINUOUS_PICTURE, INFINITY, FIXED
    }

    /**
     * NONE: no special scene.
     */
    public enum SceneMode {
        NONE
    }

    /**
     * NONE: no preset, the camera balances by itself.
     */
    public enum WhiteBalanceMode {
        NONE
    }
}
