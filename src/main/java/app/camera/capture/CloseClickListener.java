/*
 * Close-button click handler: it treats the config's host as a BaseDocumentCaptureFragment, turns
 * off captureEnabled, logs the current capture state and calls broadcastFinish with false.
 */
package app.camera.capture;

import android.view.View;

import com.talbetro.logger.VDLogger;

import app.document.capture.BaseDocumentCaptureFragment;

public class CloseClickListener implements View.OnClickListener {

    public final CloseButtonConfig config;

    public CloseClickListener(CloseButtonConfig config) {
        this.config = config;
    }

    @Override
    public void onClick(View view) {
        BaseDocumentCaptureFragment fragment = (BaseDocumentCaptureFragment) config.host;
        // Capture is disabled before the finish is broadcast.
        fragment.captureEnabled.set(false);
        VDLogger.logTag("CLOSE", "CLOSE_BUTTON with state : " + fragment.getCaptureState().name());
        fragment.broadcastFinish(false);
    }

}
