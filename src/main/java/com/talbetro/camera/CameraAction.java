package com.talbetro.camera;

/**
 * What to do once a camera operation has finished.
 */
public interface CameraAction {
    /**
     * @param success whether the operation succeeded
     */
    void execute(boolean success);
}
