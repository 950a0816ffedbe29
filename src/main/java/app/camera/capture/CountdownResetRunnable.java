package app.camera.capture;

import android.view.View;

/**
 * Readies the countdown digit before its animation: any earlier animation is dropped and the digit
 * is shown. It touches a view, so it must run on the UI thread.
 */
public class CountdownResetRunnable implements Runnable {

	public final DocumentCaptureView host;

	public CountdownResetRunnable(DocumentCaptureView host) {
		this.host = host;
	}

	@Override
	public void run() {
		host.countdownView.clearAnimation();
		host.countdownView.setVisibility(View.VISIBLE);
	}
}
