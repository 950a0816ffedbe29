/*
 * Camera action run after a preview restart; it ignores the success flag. It resets UI and state
 * for the obverse and hides the tick on the UI thread. It then shows the obverse, picks the
 * not-found message by whether the first visible document is a passport, marks the controller
 * ready and schedules the countdown. Finally it prepares the next side and starts the timeout on
 * the UI thread.
 */
package app.document.capture;

import com.talbetro.camera.CameraAction;
import com.talbetro.vddocumentcapture.document.DocumentFace;
import com.talbetro.vdlibraryimageprocessing.ValiDasDocument;

public class ObverseCaptureAction implements CameraAction
{
    public final DocumentCaptureFragment owner;

    public ObverseCaptureAction(DocumentCaptureFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void execute(boolean success)
    {
        owner.resetUiState();
        owner.resetForFace(DocumentFace.OBVERSE);
        owner.runOnUiThread(new HideTickViewTask(owner));

        // prepare for next capture
        owner.showFaceInView(DocumentFace.OBVERSE);
        owner.updateCaptureState(DocumentFace.OBVERSE);
        owner.captureView.lastMessage = ValiDasDocument.isOfPassportType(owner.visibleDocuments.get(0))
                ? owner.captureView.passportNotFoundText : owner.captureView.obverseNotFoundText;
        owner.cameraController.readyForCapture.set(true);
        
        owner.captureView.scheduleCountdown();
        owner.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                owner.prepareNextSide();
                owner.scheduleTimeout();
            }
        });
    }
}
