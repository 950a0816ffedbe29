/*
 * First focus-retry step, run once autofocus has been stopped. It switches the camera to AUTO
 * focus, arms a 1500 ms FocusTimeoutRunnable and starts an autofocus cycle. On success the picture
 * is taken through onAutoFocusSuccess; on failure the next retry is scheduled.
 */
package app.camera.capture;

import com.talbetro.camera.CameraAction;
import com.talbetro.camera.parameter.Parameter;
import com.talbetro.logger.VDLogger;

public class AutoFocusAction implements CameraAction {

    public final BaseCaptureController controller;

    public AutoFocusAction(BaseCaptureController controller) {
        this.controller = controller;
    }

    @Override
    public void execute(boolean success) {
        // focusDone is cleared before the timeout is armed, so FocusTimeoutRunnable treats this
        // cycle as still open.
        controller.focusDone.set(false);
        controller.setFocusMode(Parameter.FocusMode.AUTO);
        controller.focusHandler.postDelayed(new FocusTimeoutRunnable(controller), 1500);

        controller.camera.startAutoFocus(new CameraAction() {
            @Override
            public void execute(boolean success) {
                // Cancelling the timeout and setting focusDone first keeps the timeout from also
                // scheduling a retry for this cycle.
                controller.cancelFocusTimeout();
                controller.focusDone.set(true);
                controller.camera.stopAutoFocus();
                if (success) {
                    BaseCaptureController.onAutoFocusSuccess(controller);
                } else {
                    // A failed focus also raises focusAttempts by one, because scheduleFocusRetry
                    // increments it.
                    controller.scheduleFocusRetry();
                    VDLogger.logTag("FOCUS_ATTEMPT", "onAutoFocus failure.");
                }
            }
        });
    }

}
