package com.talbetro.camera.parameter;

/**
 * Maps a {@link Parameter} value to the value a camera API takes.
 */
public interface ParameterNameTranslator {
    /**
     * @return the camera API's value, or null for a value it has no name for
     */
    Object translate(Object value);
}
