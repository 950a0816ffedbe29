/*
 * Paints the document rectangle in the color of one countdown step for DocumentCaptureView. The
 * state, rect and screen size are fixed at construction, so each step needs its own instance.
 */
package app.camera.capture;

import android.graphics.Point;
import android.graphics.Rect;

public class CountdownDrawRunnable implements Runnable {

    public final DocumentCaptureView host;
    public final DocumentCaptureView.CountdownState state;
    public final Rect rect;
    public final Point screenSize;

    public CountdownDrawRunnable(DocumentCaptureView host, DocumentCaptureView.CountdownState state, Rect rect, Point screenSize) {
        super();

        this.host = host;
        this.state = state;
        this.rect = rect;
        this.screenSize = screenSize;

    }

    @Override
    public void run() {
        // Only the three visible steps draw; COUNTDOWN_INVISIBLE changes nothing. With
        // COUNTDOWN_2, for example, help text is hidden and the rectangle is drawn in
        // detectedLevel2Color.
        if (state == DocumentCaptureView.CountdownState.COUNTDOWN_3 || state == DocumentCaptureView.CountdownState.COUNTDOWN_2 || state == DocumentCaptureView.CountdownState.COUNTDOWN_1) {
            host.hideHelpText();
            host.drawDocumentRectangle(state == DocumentCaptureView.CountdownState.COUNTDOWN_3 ?
                    host.detectedLevel3Color :
                    state == DocumentCaptureView.CountdownState.COUNTDOWN_2 ?
                            host.detectedLevel2Color :
                            state == DocumentCaptureView.CountdownState.COUNTDOWN_1 ?
                                    host.detectedLevel1Color :
                                    0, rect, screenSize);
        }
    }
}
