package app.camera.capture;

import com.talbetro.camera.CameraAction;

import app.document.capture.DocumentCaptureFragment2;
import app.document.capture.DocumentCaptureFragment2.CaptureState;

/**
 * Wraps a camera action. When it runs in CALCULATING_AWAITING it moves the state to
 * CALCULATING_FPS, which lets preview frames be queued again. A null wrapped action is allowed.
 */
public class FocusStateAction implements CameraAction {

    public final CaptureController2 controller;
    public final CameraAction wrappedAction;

    public FocusStateAction(CaptureController2 controller, CameraAction wrappedAction) {
        this.controller = controller;
        this.wrappedAction = wrappedAction;
    }

    @Override
    public void execute(boolean success) {
        if (((DocumentCaptureFragment2) controller.host).getCaptureState() == CaptureState.GENERIC_DOCUMENT_CALCULATING_AWAITING) {
            DocumentCaptureFragment2 fragment = (DocumentCaptureFragment2) controller.host;
            synchronized (fragment.captureState) {
                fragment.captureState = CaptureState.GENERIC_DOCUMENT_CALCULATING_FPS;
            }
        }

        if (wrappedAction != null) {
            wrappedAction.execute(success);
        }

    }

}
