package app.document.capture;

/**
 * Gives the detection progress to the document rectangle as its description, which accessibility
 * services read. It touches a view, so it must run on the UI thread.
 */
public class PercentageUpdateTask implements Runnable {

    public final DocumentCaptureFragment owner;
    public final int percentage;

    public PercentageUpdateTask(DocumentCaptureFragment owner, int percentage) {
        this.owner = owner;
        this.percentage = percentage;
    }

    @Override
    public void run() {
        owner.captureView.documentRectangle.setContentDescription(percentage + "%");
    }
}
