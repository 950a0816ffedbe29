/*
 * Third focus-retry step: it lights the torch when useFlash is true (or turns flash off
 * otherwise), sets AUTO focus, arms the 1500 ms timeout and runs an autofocus cycle. On success
 * with useFlash, it switches the flash to ON for the obverse-with-flash state or OFF otherwise and
 * takes the picture after 600 ms. Without useFlash, it takes the picture at once through
 * onAutoFocusSuccess. On failure it schedules the next retry, which with the counter at 4 takes
 * the last picture.
 */
package app.camera.capture;

import com.talbetro.camera.CameraAction;
import com.talbetro.camera.parameter.Parameter;
import com.talbetro.logger.VDLogger;

import app.document.capture.BaseDocumentCaptureFragment;
import app.document.capture.BaseDocumentCaptureFragment.CaptureState;

public class TorchFocusAction implements CameraAction {

    public final BaseCaptureController controller;

    public TorchFocusAction(BaseCaptureController controller) {
        this.controller = controller;
    }


    @Override
    public void execute(boolean success) {

        // focusDone is cleared before the timeout is armed, so FocusTimeoutRunnable sees the cycle
        // as open.
        controller.focusDone.set(false);
        // Flash and focus go in one parameter set, applied with the no-argument apply.
        this.controller.camera.createParametersBuilder()
                .setFlashMode(controller.useFlash ? Parameter.FlashMode.TORCH : Parameter.FlashMode.OFF)
                .setFocusMode(Parameter.FocusMode.AUTO)
                .build().apply();
        controller.focusHandler.postDelayed(new FocusTimeoutRunnable(controller), 1500);
        controller.camera.startAutoFocus(new CameraAction() {
            @Override
            public void execute(boolean success) {
                // Cancelling the timeout and setting focusDone first keeps FocusTimeoutRunnable
                // from scheduling a second retry for this cycle.
                controller.cancelFocusTimeout();
                controller.focusDone.set(true);
                controller.camera.stopAutoFocus();
                if (success) {
                    if (controller.useFlash) {
                        // The torch becomes ON only in the obverse-with-flash state, so that
                        // picture is taken with flash; every other state turns the flash off
                        // before capture.
                        Parameter.FlashMode flashMode = ((BaseDocumentCaptureFragment) controller.host).getCaptureState() == CaptureState.GENERIC_DOCUMENT_ANALIZING_OBVERSE_WITH_FLASH ?
                                Parameter.FlashMode.ON : Parameter.FlashMode.OFF;
                        controller.camera.createParametersBuilder()
                                .setFlashMode(flashMode)
                                .build().apply(null);
                        VDLogger.logTag("FOCUS_ATTEMPT", "onAutoFocus success. TakePicture with focus mode: " + controller.camera.getProperties().getFocusMode().name() + " ; FLASH: TORCH_MODE_ON");
                        controller.takePicture(600);
                    } else {
                        BaseCaptureController.onAutoFocusSuccess(controller);
                    }
                } else {
                    // A failed focus raises focusAttempts to 4, so the retry runnable takes the
                    // final plain picture.
                    controller.scheduleFocusRetry();
                    VDLogger.logTag("FOCUS_ATTEMPT", "onAutoFocus failure.");
                }
            }
        });

    }

}
