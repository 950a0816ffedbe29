/*
 * Click listener for the tutorial's close button. It broadcasts the tutorial-finished action with
 * a false extra, where the continue button sends true, and passes FinishActivityTask the activity
 * the fragment is attached to at click time.
 */
package app.document.capture;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

public class TutorialFinishClickListener implements View.OnClickListener {

    public final DocumentTutorialFragment fragment;

    public TutorialFinishClickListener(DocumentTutorialFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        FragmentActivity parent = fragment.getActivity();

        Intent intent = new Intent("com.veridas.documentCapture.documentTutorialFragment.tutorialFinished");
        intent.putExtra("com.veridas.documentCapture.documentTutorialFragment.tutorialFinished", false);
        fragment.broadcastIntent(intent, new FinishActivityTask(fragment, parent));
    }
}
