package app.document.capture;

import com.talbetro.vddocumentcapture.document.DocumentFace;
import com.talbetro.vddocumentcapture.model.DocumentClassificationViewModel;
import com.talbetro.vddocumentcapture.other.VDEnums;

/**
 * Saves the obverse, then goes on to the next side. Runs on the save thread.
 */
public class ObverseCompleteTask implements Runnable {

    public final BaseDocumentCaptureFragment fragment;
    public final byte[] image;

    public ObverseCompleteTask(BaseDocumentCaptureFragment fragment, byte[] image) {
        this.fragment = fragment;
        this.image = image;
    }

    @Override
    public void run() {
        fragment.onImageCaptured(image, VDEnums.VDCaptureType.VD_OBVERSE_WITHOUT_FLASH);
        nextSide(fragment);
    }

    /**
     * After the obverse, the reverse is searched when needed (reverse side once the obverse is
     * saved, face kept in the view model, state, template, then the side's timers and detection
     * delay), and a picture can be taken again. Otherwise the capture ends; with showdocument a
     * picture can be taken again once the preview asks for it.
     */
    public static void nextSide(final BaseDocumentCaptureFragment fragment) {
        if (fragment.needsReverseCapture()) {
            // The obverse's save, posted before, posts the save itself, which reads reverseSide
            // for the documents it names: the reverse side is set behind it
            fragment.continueCapture(new Runnable() {
                @Override
                public void run() {
                    fragment.continueCapture(new Runnable() {
                        @Override
                        public void run() {
                            fragment.reverseSide = true;
                        }
                    });
                }
            });
            ((DocumentClassificationViewModel) fragment.viewModel).setDocumentFace(DocumentFace.REVERSE);
            fragment.updateCaptureState(DocumentFace.REVERSE);
            fragment.showFaceInView(DocumentFace.REVERSE);
            fragment.cameraController.readyForCapture.set(true);
            fragment.prepareNextSide();
        } else {
            fragment.completeCapture();
            if (fragment.cameraController.dismissDocumentOverlay()) {
                fragment.cameraController.readyForCapture.set(true);
            }
        }
    }
}
