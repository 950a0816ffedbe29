/*
 * Hides the capture view's tick mark with INVISIBLE, which keeps its layout space.
 * ObverseCaptureAction posts it to the UI thread.
 */
package app.document.capture;

import android.view.View;

public class HideTickViewTask implements Runnable 
{
    public final BaseDocumentCaptureFragment owner;

    public HideTickViewTask(BaseDocumentCaptureFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void run() 
    {
        owner.captureView.tickView.setVisibility(View.INVISIBLE);
    }
}
