/*
 * Runnable that finishes the activity given at construction if that activity is not null; the
 * fragment argument is accepted but not stored.
 */
package app.document.capture;

import android.app.Activity;

public class FinishActivityTask implements Runnable {

    public final Activity activity;

    public FinishActivityTask(DocumentTutorialFragment fragment, Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity != null) {
            activity.finish();
        }
    }
}
