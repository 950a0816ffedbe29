package app.document.capture;

import android.view.View;

public class HideCaptureButtonTask implements Runnable 
{
    public final DocumentCaptureFragment2 owner;

    public HideCaptureButtonTask(DocumentCaptureFragment2 owner)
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
