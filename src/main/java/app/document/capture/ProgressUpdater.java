/*
 * Runnable that redraws the document rectangle over the reference region at display size. It
 * passes the stored progress value as drawDocumentRectangle's first argument.
 */
package app.document.capture;

public class ProgressUpdater implements Runnable
{
    public final BaseDocumentCaptureFragment owner;
    public final int progress;

    public ProgressUpdater(BaseDocumentCaptureFragment owner, int progress)
    {
        this.owner = owner;
        this.progress = progress;
    }

    @Override
    public void run()
    {
        owner.captureView.drawDocumentRectangle(progress, owner.referenceRegion, owner.getDisplaySize());
    }
}
