/*
 * Wraps a camera action so that the flash result reaches it through the fragment.
 */
package app.document.capture;

import com.talbetro.camera.CameraAction;

/**
 * Runs the capture's action once the flash is set off.
 */
public class FlashOffCallback implements CameraAction {

    public final BaseDocumentCaptureFragment fragment;
    public final CameraAction cameraAction;

    public FlashOffCallback(BaseDocumentCaptureFragment fragment, CameraAction cameraAction) {
        this.fragment = fragment;
        this.cameraAction = cameraAction;
    }

    @Override
    public void execute(boolean success) {
        // The success flag is forwarded unchanged, and the fragment decides how to run the action.
        fragment.executeAction(cameraAction, success);
    }
}
