/*
 * Posted on focusHandler 1500 ms after AutoFocusAction or TorchFocusAction starts an autofocus
 * cycle. If the focus callback has not set focusDone by then, this runnable sets it, logs, stops
 * autofocus and schedules the next retry from the stop callback.
 */
package app.camera.capture;

import com.talbetro.camera.CameraAction;
import com.talbetro.logger.VDLogger;

public class FocusTimeoutRunnable implements Runnable {

    public final BaseCaptureController controller;

    public FocusTimeoutRunnable(BaseCaptureController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        if (!controller.focusDone.get()) {
            // Because focusDone is set here, a second timeout for the same cycle does nothing.
            controller.focusDone.set(true);
            VDLogger.logTag("FOCUS_ATTEMPT", "Camera autoFocus didn't respond");
            controller.camera.stopAutoFocus(new CameraAction() {
                @Override
                public void execute(boolean success) {
                    controller.scheduleFocusRetry();
                }
            });
        }
    }
}
