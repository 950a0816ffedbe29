package app.document.capture;

import com.talbetro.camera.CameraAction;

/**
 * Runs once the flash is on after the reverse: takes the reverse again with flash.
 */
public class ReverseFlashAction implements CameraAction {

    public final BaseDocumentCaptureFragment fragment;

    public ReverseFlashAction(BaseDocumentCaptureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void execute(boolean success) {
        synchronized (fragment.captureState) {
            fragment.captureState = BaseDocumentCaptureFragment.CaptureState.GENERIC_DOCUMENT_ANALIZING_REVERSE_WITH_FLASH;
        }
        fragment.cameraController.readyForCapture.set(true);
        fragment.cameraController.takePicture(0);
    }
}
