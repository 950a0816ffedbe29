package app.camera.capture;

import com.talbetro.camera.CameraAction;

/**
 * Starts the preview with the controller's parameters, on the camera thread. Once they are applied
 * the state leaves CALCULATING_AWAITING (FocusStateAction) and the action runs.
 */
public class PreviewStartRunnable implements Runnable {

    public final BaseCaptureController controller;
    public final CameraAction action;

    public PreviewStartRunnable(BaseCaptureController controller, CameraAction action) {
        this.controller = controller;
        this.action = action;
    }

    @Override
    public void run() {
        controller.startPreview(new FocusStateAction(controller, action));
    }
}
