package app.document.capture;

import android.view.View;

public class HideCaptureButtonTask implements Runnable 
{
    public final BaseDocumentCaptureFragment owner;

    public HideCaptureButtonTask(BaseDocumentCaptureFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void run() 
    {
        // INVISIBLE, unlike GONE, keeps the tick view's layout space.
        owner.captureView.tickView.setVisibility(View.INVISIBLE);
    }
}
