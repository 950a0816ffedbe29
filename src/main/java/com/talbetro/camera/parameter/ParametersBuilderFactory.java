package com.talbetro.camera.parameter;

/**
 * Makes the parameters builders of one camera.
 */
public interface ParametersBuilderFactory {
    ParametersBuilder create();
}
