package app.capture.classification

/**
 * Constants of the document capture.
 */
object CaptureConstants {
    const val LOG_TAG = "DocumentCapture"
}
