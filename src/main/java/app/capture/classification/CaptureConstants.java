package app.capture.classification;

/**
 * Constants of the document capture.
 */
public final class CaptureConstants {
    public static final String LOG_TAG = "DocumentCapture";

    private CaptureConstants() {
    }
}
