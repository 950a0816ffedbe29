package app.camera.capture;

import android.content.Intent;

import app.document.capture.BaseDocumentCaptureFragment;

import com.talbetro.fragment.DasCaptureFragment;
import com.talbetro.logger.VDLogger;
import com.talbetro.vddocumentcapture.other.VDEnums;

/**
 * Broadcasts the time-without-capture event. It carries the configured seconds and the capture
 * type chosen when the timeout fired. host.callback must be a BaseDocumentCaptureFragment, or the
 * cast throws.
 */
public class TimeoutBroadcastRunnable implements Runnable {

    public final DocumentCaptureView host;
    public final VDEnums.VDCaptureType eventType;

    public TimeoutBroadcastRunnable(DocumentCaptureView host, VDEnums.VDCaptureType eventType) {
        super();

        this.host = host;
        this.eventType = eventType;
    }

    @Override
    public void run() {
        VDLogger.logTag("TIME_WITHOUT_PHOTO_TAKEN", "VDTimeWithoutPhotoTaken called");
        DasCaptureFragment fragment = (BaseDocumentCaptureFragment) host.callback;
        // Read when this runs, not when it was constructed.
        int seconds = host.secondsWithoutPicture;
        Intent intent = new Intent("com.veridas.documentCapture.documentFragment.timeWithoutCapture");
        intent.putExtra("com.veridas.documentCapture.documentFragment.timeWithoutCapture.seconds", seconds);
        intent.putExtra("com.veridas.documentCapture.documentFragment.timeWithoutCapture.type", eventType);
        fragment.broadcastIntent(intent);
    }
}
