/*
 * Wraps another camera action. If the host is still in CALCULATING_AWAITING, it moves the host to
 * CALCULATING_FPS, which lets onPreviewReady start queuing preview frames, and then runs the
 * wrapped action if there is one.
 */
package app.camera.capture;

import com.talbetro.camera.CameraAction;

import app.document.capture.BaseDocumentCaptureFragment;
import app.document.capture.BaseDocumentCaptureFragment.CaptureState;

public class FocusStateAction implements CameraAction {

    public final BaseCaptureController controller;
    public final CameraAction wrappedAction;

    public FocusStateAction(BaseCaptureController controller, CameraAction wrappedAction) {
        this.controller = controller;
        this.wrappedAction = wrappedAction;
    }

    @Override
    public void execute(boolean success) {
        if (((BaseDocumentCaptureFragment) controller.host).getCaptureState() == CaptureState.GENERIC_DOCUMENT_CALCULATING_AWAITING) {
            BaseDocumentCaptureFragment fragment = (BaseDocumentCaptureFragment) controller.host;
            // The assignment happens inside a block synchronized on the state value read from the
            // field.
            synchronized (fragment.captureState) {
                fragment.captureState = CaptureState.GENERIC_DOCUMENT_CALCULATING_FPS;
            }
        }

        // A null wrapped action is allowed; then only the state change happens.
        if (wrappedAction != null) {
            wrappedAction.execute(success);
        }

    }

}
