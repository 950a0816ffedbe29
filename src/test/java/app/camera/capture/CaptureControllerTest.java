/*
 * Drives one capture screen searching the obverse of AT_IDCard_2002 by handing the same picture
 * straight to its controller's processPicture, bypassing the camera. Detection is switched off and
 * then on through the controller's field, and the countdown state of the fragment's capture view
 * is checked after each phase.
 */
package app.camera.capture;

import static org.junit.Assert.assertEquals;

import app.capture.classification.CaptureHarness;
import app.document.capture.DocumentCaptureFragment;

import com.talbetro.camera.picture.Picture;
import com.talbetro.stubs.device.ShadowDeviceCamera;
import com.talbetro.vddocumentcapture.document.DocumentFace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The frame's work on a screen searching the obverse of AT_IDCard_2002.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCamera.class)
public class CaptureControllerTest {

    /**
     * The document in view is analysed only while detection is enabled; then it starts the
     * countdown.
     */
    @Test
    public void framesAreAnalysedOnlyWhileDetectionIsEnabled() throws Exception {
        CaptureHarness host = new CaptureHarness(new String[0], "AT_IDCard_2002");
        DocumentCaptureFragment fragment = host.fragment();
        CaptureController controller = fragment.cameraController;
        // One still picture of the obverse scene, reused for every call.
        Picture frame = CaptureHarness.frame(host.scene("AT_IDCard_2002", DocumentFace.OBVERSE, null));
        controller.detectionEnabled = false;
        // Fifteen frames with detection off must leave the countdown unstarted.
        for (int i = 0; i < 15; i++) {
            controller.processPicture(null, frame);
        }
        assertEquals(DocumentCaptureView.CountdownState.COUNTDOWN_INVISIBLE, fragment.captureView.countdownState);
        controller.detectionEnabled = true;
        // Stops at the first frame that changes the countdown, with at most thirty frames, so the
        // next check sees the first state it reaches.
        for (int i = 0; i < 30 && fragment.captureView.countdownState == DocumentCaptureView.CountdownState.COUNTDOWN_INVISIBLE; i++) {
            controller.processPicture(null, frame);
        }
        // That first visible state is COUNTDOWN_3.
        assertEquals(DocumentCaptureView.CountdownState.COUNTDOWN_3, fragment.captureView.countdownState);
        host.close();
    }
}
