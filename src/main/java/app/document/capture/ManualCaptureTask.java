package app.document.capture;

import com.talbetro.camera.CameraAction;

import app.camera.capture.BaseCaptureController;
import app.document.capture.BaseDocumentCaptureFragment.CaptureState;

/**
 * Takes the picture of the side being searched, at the countdown's end or from the shutter button:
 * the state moves from searching to analysing the side without flash (a passport is analysed as an
 * obverse), then the flash is set off and the picture taken. Outside the searching states, while
 * capture is off (paused or left, its camera closed), or while the camera restarts after an error,
 * nothing is taken.
 */
public class ManualCaptureTask implements Runnable {

    public final BaseDocumentCaptureFragment owner;

    public ManualCaptureTask(BaseDocumentCaptureFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        CaptureState state = owner.getCaptureState();
        CaptureState next;
        if (!owner.captureEnabled.get() || !owner.cameraController.readyForCapture.get()) {
            return;
        } else if (state == CaptureState.GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH) {
            next = CaptureState.GENERIC_DOCUMENT_ANALIZING_REVERSE_WITHOUT_FLASH;
        } else if (state == CaptureState.GENERIC_DOCUMENT_SEARCHING_OBVERSE_WITHOUT_FLASH
                || state == CaptureState.GENERIC_DOCUMENT_SEARCHING_PASSPORT_WITHOUT_FLASH) {
            next = CaptureState.GENERIC_DOCUMENT_ANALIZING_OBVERSE_WITHOUT_FLASH;
        } else {
            return;
        }
        synchronized (owner.captureState) {
            owner.captureState = next;
        }
        final BaseCaptureController controller = owner.cameraController;
        owner.captureForFlashOFF(new CameraAction() {
            @Override
            public void execute(boolean success) {
                controller.takePicture(0);
            }
        });
    }
}
