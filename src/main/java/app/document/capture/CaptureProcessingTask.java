package app.document.capture;

import com.talbetro.vddocumentcapture.other.VDEnums;

/**
 * Saves the obverse taken with flash, then goes on to the next side as after the obverse. Runs on
 * the save thread.
 */
public class CaptureProcessingTask implements Runnable {

    public final DocumentCaptureFragment fragment;
    public final byte[] imageAnalyzed;

    public CaptureProcessingTask(DocumentCaptureFragment fragment, byte[] imageAnalyzed) {
        this.fragment = fragment;
        this.imageAnalyzed = imageAnalyzed;
    }

    @Override
    public void run() {
        fragment.onImageCaptured(imageAnalyzed, VDEnums.VDCaptureType.VD_OBVERSE_WITH_FLASH);
        ObverseCompleteTask.nextSide(fragment);
    }
}
