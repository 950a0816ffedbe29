package app.camera.capture;

import com.talbetro.camera.CameraAction;

/**
 * Starts the preview with the controller's parameters, on the camera thread. Once they are applied
 * the state leaves CALCULATING_AWAITING (FocusStateAction) and the action runs.
 */
public class PreviewStartRunnable implements Runnable {

    public final CaptureController2 controller;
    public final CameraAction action;

    public PreviewStartRunnable(CaptureController2 controller, CameraAction action) {
        this.controller = controller;
        this.action = action;
    }

    @Override
    public void run() {
        controller.startPreview(new FocusStateAction(controller, action));
    }
}
