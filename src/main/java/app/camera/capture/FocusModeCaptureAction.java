/*
 * Second focus-retry step, run once autofocus has been stopped. Unless fixed focus is on, it
 * reapplies the auto focus list (CONTINUOUS_PICTURE, AUTO) to the camera, then logs the focus mode
 * and takes a picture after 600 ms. Unlike the first and third steps, it arms no focus timeout and
 * starts no autofocus cycle.
 */
package app.camera.capture;

import com.talbetro.camera.Camera;
import com.talbetro.camera.CameraAction;
import com.talbetro.camera.CameraProperties;
import com.talbetro.camera.parameter.Parameter;
import com.talbetro.log.Log;
import com.talbetro.logger.VDLogger;

import java.util.List;

public class FocusModeCaptureAction implements CameraAction {

    public final BaseCaptureController controller;

    public FocusModeCaptureAction(BaseCaptureController controller) {
        this.controller = controller;
    }

    @Override
    public void execute(boolean success) {
        final CameraProperties cameraProperties = controller.camera.getProperties();
        List<Parameter.FocusMode> focusModes = controller.autoFocusModes;
        if (!controller.useFixedFocus) {
            try {
                Camera camera = controller.camera;
                // A null camera or a failed apply skips the focus change, but the picture is still
                // requested.
                if (camera != null) {
                    camera.createParametersBuilder()
                            .setFocusMode(focusModes)
                            .build()
                            .apply(null);
                }
            } catch (Exception e) {
                Log.e(BaseCaptureController.LOG_TAG, e.getMessage(), e);
            }
        }
        VDLogger.logTag("FOCUS_ATTEMPT", "TakePicture with focus mode: " + cameraProperties.getFocusMode().name());
        // takePicture still returns early if readyForCapture is false.
        controller.takePicture(600);
    }

}
