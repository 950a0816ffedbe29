package app.document.capture;

import com.talbetro.camera.CameraAction;
import com.talbetro.vddocumentcapture.other.VDEnums;

/**
 * Runs once the flash is on after the obverse: saves the obverse taken without flash, then takes
 * the obverse again with flash.
 */
public class ObverseFlashAction implements CameraAction {

    public final BaseDocumentCaptureFragment fragment;
    public final byte[] image;

    public ObverseFlashAction(BaseDocumentCaptureFragment fragment, byte[] image) {
        this.fragment = fragment;
        this.image = image;
    }

    @Override
    public void execute(boolean success) {
        fragment.onImageCaptured(image, VDEnums.VDCaptureType.VD_OBVERSE_WITHOUT_FLASH);
        synchronized (fragment.captureState) {
            fragment.captureState = BaseDocumentCaptureFragment.CaptureState.GENERIC_DOCUMENT_ANALIZING_OBVERSE_WITH_FLASH;
        }
        fragment.cameraController.readyForCapture.set(true);
        fragment.cameraController.takePicture(0);
    }
}
