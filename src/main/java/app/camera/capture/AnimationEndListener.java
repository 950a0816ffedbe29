/*
 * Each animation end moves the countdown state shared with DocumentCaptureView one step and
 * replays the digit animation with the same callback, so the chain continues until COUNTDOWN_1
 * ends. Any other state at animation end does nothing.
 */
package app.camera.capture;

import android.view.View;
import android.view.animation.Animation;

import app.document.capture.BaseDocumentCaptureFragment;
import app.document.capture.ManualCaptureTask;

/**
 * Steps the countdown at the end of each digit's animation: 3 goes to 2 and 2 to 1, each with its
 * digit animated again. After 1 the digit is hidden and the picture is taken, as the shutter button
 * takes it.
 */
public class AnimationEndListener implements Animation.AnimationListener {

    public final DocumentCaptureView view;
    /**
     * Passed unchanged to each replay so that later steps end here again.
     */
    public final DocumentCaptureView.ScanFinishedListener callback;

    public AnimationEndListener(DocumentCaptureView view, DocumentCaptureView.ScanFinishedListener callback) {
        this.view = view;
        this.callback = callback;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (view.countdownState == DocumentCaptureView.CountdownState.COUNTDOWN_3
                || view.countdownState == DocumentCaptureView.CountdownState.COUNTDOWN_2) {
            // Both COUNTDOWN_3 and COUNTDOWN_2 are handled in one branch. COUNTDOWN_3 becomes
            // COUNTDOWN_2, and COUNTDOWN_2 becomes COUNTDOWN_1.
            view.countdownState = view.countdownState == DocumentCaptureView.CountdownState.COUNTDOWN_3
                    ? DocumentCaptureView.CountdownState.COUNTDOWN_2 : DocumentCaptureView.CountdownState.COUNTDOWN_1;
            view.countdownView.setText(DocumentCaptureView.countdownLabel(view, view.countdownState));
            DocumentCaptureView.playCountdownAnimation(view, callback);
        } else if (view.countdownState == DocumentCaptureView.CountdownState.COUNTDOWN_1) {
            // Moving to COUNTDOWN_INVISIBLE makes any later animation end a no-op, so the picture
            // is taken once per countdown.
            view.countdownState = DocumentCaptureView.CountdownState.COUNTDOWN_INVISIBLE;
            view.countdownView.setText(DocumentCaptureView.countdownLabel(view, view.countdownState));
            view.countdownView.setVisibility(View.INVISIBLE);
            // Uses the view's own callback, not this one, cast to BaseDocumentCaptureFragment. Any
            // other type fails with ClassCastException.
            new ManualCaptureTask((BaseDocumentCaptureFragment) view.callback).run();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
