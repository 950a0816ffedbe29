/*
 * Makes the host's help text visible; it sets the view directly, so it must run on the UI thread.
 */
package app.camera.capture;

import android.view.View;

public class HelpTextShowRunnable implements Runnable {

    public final DocumentCaptureView host;

    public HelpTextShowRunnable(DocumentCaptureView host) {
        super();
        this.host = host;
    }

    @Override
    public void run() {
        host.helpText.setVisibility(View.VISIBLE);
    }
}
