/*
 * Handles a tap on the shutter button. If the owner is still searching the obverse without flash,
 * it marks the reverse side and locks document selection. It then hides the button, resets the
 * capture UI and posts a manual capture task to the UI thread.
 */
package app.document.capture;

import android.view.View;

import com.talbetro.logger.VDLogger;

public class CaptureButtonListener implements View.OnClickListener
{
    public final BaseDocumentCaptureFragment owner;

    public CaptureButtonListener(BaseDocumentCaptureFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(View view)
    {
        VDLogger.logTag("DOCUMENT_CAPTURED_WITH_BUTTON", "true");

        if(owner.getCaptureState() == BaseDocumentCaptureFragment.CaptureState.GENERIC_DOCUMENT_SEARCHING_OBVERSE_WITHOUT_FLASH)
        {
            owner.reverseSide = true;
            owner.documentSelectionLocked = true;
        }

        owner.shutterButton.setVisibility(View.GONE);
        owner.onCaptureReset();

        owner.runOnUiThread(new ManualCaptureTask(owner));
    }
}
