/*
 * Camera action applied after the retake parameters are set; it ignores the success flag. It turns
 * the torch on after 1000 ms and, 500 ms later, switches the state to saving a frame with flash.
 * Both runnables use a Handler on the calling thread's Looper, and the state write is synchronized
 * on the current state object.
 */
package app.document.capture;

import android.os.Handler;

import com.talbetro.camera.CameraAction;
import com.talbetro.camera.parameter.Parameter;

public class TorchAndSaveAction implements CameraAction
{
    public final DocumentCaptureFragment owner;

    public TorchAndSaveAction(DocumentCaptureFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void execute(boolean success)
    {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() 
        {
            @Override
            public void run() 
            {
                owner.cameraController.setFlashMode(Parameter.FlashMode.TORCH, null);

            }
        }, 1000);

        handler.postDelayed(new Runnable() 
        {
            @Override
            public void run() 
            {
                synchronized (owner.captureState) 
                {
                    owner.captureState = BaseDocumentCaptureFragment.CaptureState.GENERIC_DOCUMENT_SAVING_FRAME_WITH_FLASH;
                }
            }
        }, 1500);
    }
}
