/*
 * Runs after the host restarts the camera following an error: it resets the UI, reopens capture
 * and, for the listed states, restarts the focus retry.
 */
package app.camera.capture;

import com.talbetro.camera.CameraAction;

import app.document.capture.BaseDocumentCaptureFragment;
import app.document.capture.BaseDocumentCaptureFragment.CaptureState;

public class RestartAction implements CameraAction {

    public final BaseCaptureController controller;
    public final CaptureState targetState;

    public RestartAction(BaseCaptureController controller, CaptureState targetState) {
        this.controller = controller;
        this.targetState = targetState;
    }

    @Override
    public void execute(boolean success) {
        ((BaseDocumentCaptureFragment) controller.host).resetUiState();
        controller.readyForCapture.set(true);
        // The state is the one onError read before the restart. onError also zeroed focusAttempts,
        // so the resumed retry begins at the AUTO focus step. Reverse with flash and all other
        // states only reopen capture.
        if (targetState == CaptureState.GENERIC_DOCUMENT_ANALIZING_OBVERSE_WITH_FLASH ||
                targetState == CaptureState.GENERIC_DOCUMENT_ANALIZING_OBVERSE_WITHOUT_FLASH ||
                targetState == CaptureState.GENERIC_DOCUMENT_ANALIZING_REVERSE_WITHOUT_FLASH) {
            controller.scheduleFocusRetry();
        }
    }

}
