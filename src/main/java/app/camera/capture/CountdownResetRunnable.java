package app.camera.capture;

import android.view.View;

/**
 * Readies the countdown digit before its animation: the digit hidden after the last countdown is
 * shown again. It touches a view, so it must run on the UI thread.
 */
public class CountdownResetRunnable implements Runnable {

    public final DocumentCaptureView host;

    public CountdownResetRunnable(DocumentCaptureView host) {
        this.host = host;
    }

    @Override
    public void run() {
        host.countdownView.setVisibility(View.VISIBLE);
    }
}
