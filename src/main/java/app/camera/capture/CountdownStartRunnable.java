/*
 * Starts the visible countdown at step 3. It sets the host's state and label, posts a
 * CountdownResetRunnable, hides help text, clears the light-spot highlights and plays the
 * animation.
 */
package app.camera.capture;

import android.graphics.Rect;

import java.util.ArrayList;

public class CountdownStartRunnable implements Runnable {

    public final DocumentCaptureView host;
    public final DocumentCaptureView.ScanFinishedListener callback;

    public CountdownStartRunnable(DocumentCaptureView host, DocumentCaptureView.ScanFinishedListener callback) {
        super();

        this.host = host;
        this.callback = callback;
    }

    @Override
    public void run() {
        host.countdownState = DocumentCaptureView.CountdownState.COUNTDOWN_3;
        // setText touches the view directly, so this runnable must itself run on the UI thread.
        host.countdownView.setText(DocumentCaptureView.countdownLabel(host, host.countdownState));
        host.activity.runOnUiThread(new CountdownResetRunnable(host));
        host.hideHelpText();
        host.highlightRects(new ArrayList<Rect>());
        DocumentCaptureView.playCountdownAnimation(host, callback);
    }
}
