package app.capture.classification;

import android.content.IntentFilter;

/**
 * The actions DocumentClassificationReceiver handles.
 */
public final class ClassificationIntentFilter {
    public static final IntentFilter FILTER = new IntentFilter();

    static {
        FILTER.addAction("com.veridas.documentCapture.stopSdk");
        FILTER.addAction("com.veridas.documentCapture.dialogFragment.cameraFailure");
        FILTER.addAction("com.veridas.documentCapture.documentFragment.timeWithoutCapture");
        FILTER.addAction("com.veridas.documentCapture.documentFragment.imageCaptured");
        FILTER.addAction("com.veridas.documentCapture.checkDocument.documentValidated");
        FILTER.addAction("com.veridas.documentCapture.documentFragment.finishFragment");
    }

    private ClassificationIntentFilter() {
    }
}
