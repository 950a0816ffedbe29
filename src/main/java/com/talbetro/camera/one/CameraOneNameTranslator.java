/*
 * Maps the library's Parameter enum values to the mode strings android.hardware.Camera.Parameters
 * takes, using one static table filled once when the class loads. translate is a plain lookup in
 * that table, so any value without an entry gives null.
 */
package com.talbetro.camera.one;

import android.hardware.Camera;

import com.talbetro.camera.parameter.Parameter;
import com.talbetro.camera.parameter.ParameterNameTranslator;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps {@link Parameter} values to the strings android.hardware.Camera.Parameters takes.
 */
class CameraOneNameTranslator implements ParameterNameTranslator {
    /**
     * Keyed by Object so that constants of several enum types share one table.
     */
    private static final Map<Object, String> NAMES = new HashMap<>();

    static {
        NAMES.put(Parameter.AntiBandingMode.AUTO, Camera.Parameters.ANTIBANDING_AUTO);
        NAMES.put(Parameter.ColorEffectMode.NONE, Camera.Parameters.EFFECT_NONE);
        NAMES.put(Parameter.FlashMode.OFF, Camera.Parameters.FLASH_MODE_OFF);
        NAMES.put(Parameter.FlashMode.ON, Camera.Parameters.FLASH_MODE_ON);
        NAMES.put(Parameter.FlashMode.TORCH, Camera.Parameters.FLASH_MODE_TORCH);
        NAMES.put(Parameter.FocusMode.AUTO, Camera.Parameters.FOCUS_MODE_AUTO);
        NAMES.put(Parameter.FocusMode.CONTINUOUS_PICTURE, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        NAMES.put(Parameter.FocusMode.INFINITY, Camera.Parameters.FOCUS_MODE_INFINITY);
        NAMES.put(Parameter.FocusMode.FIXED, Camera.Parameters.FOCUS_MODE_FIXED);
        // Both NONE values map to the camera's automatic setting.
        NAMES.put(Parameter.SceneMode.NONE, Camera.Parameters.SCENE_MODE_AUTO);
        NAMES.put(Parameter.WhiteBalanceMode.NONE, Camera.Parameters.WHITE_BALANCE_AUTO);
    }

    @Override
    public Object translate(Object value) {
        // A null, a string or any object other than the constants put above yields null.
        return NAMES.get(value);
    }
}
