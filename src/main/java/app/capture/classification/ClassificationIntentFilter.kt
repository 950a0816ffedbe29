/*
 * Builds one shared intent filter that matches six broadcast actions of the document capture flow.
 */
package app.capture.classification

import android.content.IntentFilter

/**
 * The actions DocumentClassificationReceiver handles.
 */
object ClassificationIntentFilter {
    /**
     * Created once, on first use of the object. An intent passes if its action exactly equals any
     * one of these strings.
     */
    val FILTER = IntentFilter().apply {
        addAction("com.veridas.documentCapture.stopSdk")
        addAction("com.veridas.documentCapture.dialogFragment.cameraFailure")
        addAction("com.veridas.documentCapture.documentFragment.timeWithoutCapture")
        addAction("com.veridas.documentCapture.documentFragment.imageCaptured")
        addAction("com.veridas.documentCapture.checkDocument.documentValidated")
        addAction("com.veridas.documentCapture.documentFragment.finishFragment")
    }
}
