package app.camera.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;

import app.capture.classification.CaptureHarness;
import app.document.capture.DocumentCaptureFragment;
import app.document.capture.DocumentCaptureFragment2.CaptureState;

import com.talbetro.camera.picture.Picture;
import com.talbetro.camera.resolution.Resolution;
import com.talbetro.stubs.device.ShadowDeviceCamera;
import com.talbetro.vddocumentcapture.document.DocumentFace;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Collections;

/**
 * The rules the capture rests on, on a screen searching the obverse of AT_IDCard_2002: the frame's
 * work by capture state, the countdown's steps and the focus retry of a blurry picture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCamera.class)
public class CaptureControllerTest {
    private CaptureHarness host;
    private DocumentCaptureFragment fragment;
    private CaptureController controller;
    private Bitmap scene;

    @Before
    public void setUp() throws Exception {
        host = new CaptureHarness(new String[0], "AT_IDCard_2002");
        fragment = host.fragment();
        controller = fragment.cameraController;
        scene = host.scene("AT_IDCard_2002", DocumentFace.OBVERSE, null);
        ShadowDeviceCamera.setScene(scene);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void framesAreHandledByTheCaptureState() throws Exception {
        Picture frame = CaptureHarness.frame(scene);
        // A frame tells a waiting focus retry that the preview runs again
        controller.focusAttempts = 1;
        controller.processPicture(null, frame);
        assertTrue(controller.retryPending.get());
        controller.focusAttempts = 0;

        // Once the time without capture has passed, the next searched frame offers the shutter button
        fragment.timeoutElapsed = true;
        controller.processPicture(null, frame);
        assertEquals(View.VISIBLE, fragment.shutterButton.getVisibility());
        assertFalse(fragment.timeoutElapsed);

        // The torch-lit frame is taken once; without a flash on the document the retry dialog shows
        fragment.captureState = CaptureState.GENERIC_DOCUMENT_SAVING_FRAME_WITH_FLASH;
        controller.processPicture(null, frame);
        assertEquals(CaptureState.GENERIC_DOCUMENT_FRAME_SAVED, fragment.getCaptureState());
        Dialog retry = ShadowDialog.getLatestDialog();
        assertTrue(retry.isShowing());
        retry.dismiss();

        // Seven frames a 30th of a second apart measure the frame rate, then the search starts
        fragment.captureState = CaptureState.GENERIC_DOCUMENT_CALCULATING_FPS;
        for (int i = 0; i < 7; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            controller.processPicture(null, frame);
        }
        assertEquals(CaptureState.GENERIC_DOCUMENT_SEARCHING_OBVERSE_WITHOUT_FLASH, fragment.getCaptureState());

        // The document in view is analysed only while detection is enabled; then it starts the countdown
        controller.detectionEnabled = false;
        for (int i = 0; i < 15; i++) {
            controller.processPicture(null, frame);
        }
        assertEquals(DocumentCaptureView.CountdownState.COUNTDOWN_INVISIBLE, fragment.captureView.countdownState);
        controller.detectionEnabled = true;
        for (int i = 0; i < 30 && fragment.captureView.countdownState == DocumentCaptureView.CountdownState.COUNTDOWN_INVISIBLE; i++) {
            controller.processPicture(null, frame);
        }
        assertEquals(DocumentCaptureView.CountdownState.COUNTDOWN_3, fragment.captureView.countdownState);
        CaptureHarness.await(() -> fragment.getCaptureState() == CaptureState.GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH);
    }

    @Test
    public void countdownStepsThreeTwoOneThenTakesThePicture() throws Exception {
        DocumentCaptureView view = fragment.captureView;
        new CountdownStartRunnable(view, new DocumentCaptureView.ScanFinishedListener() {
        }).run();
        assertEquals(View.VISIBLE, view.countdownView.getVisibility());
        AnimationEndListener listener = new AnimationEndListener(view, null);
        for (String digit : new String[] {"3", "2", "1"}) {
            assertEquals(digit, view.countdownView.getText().toString());
            assertEquals(CaptureState.GENERIC_DOCUMENT_SEARCHING_OBVERSE_WITHOUT_FLASH, fragment.getCaptureState());
            listener.onAnimationEnd(null);
        }
        assertEquals(DocumentCaptureView.CountdownState.COUNTDOWN_INVISIBLE, view.countdownState);
        assertEquals(View.INVISIBLE, view.countdownView.getVisibility());
        assertEquals(CaptureState.GENERIC_DOCUMENT_ANALIZING_OBVERSE_WITHOUT_FLASH, fragment.getCaptureState());
        // The picture is taken and the obverse saved; the reverse is searched next
        CaptureHarness.await(() -> fragment.getCaptureState() == CaptureState.GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH);
        CaptureHarness.await(() -> host.received.size() == 1);
        assertEquals(Collections.singletonList("VD_OBVERSE_WITHOUT_FLASH"), host.receivedTypes());
    }

    /**
     * A blurry picture is not kept: capture is allowed again and, once a frame shows the preview
     * running, the first retry focuses in AUTO mode and takes the picture again, which is kept.
     */
    @Test
    public void blurryPictureIsTakenAgainAfterFocusing() throws Exception {
        fragment.captureState = CaptureState.GENERIC_DOCUMENT_ANALIZING_OBVERSE_WITHOUT_FLASH;
        controller.readyForCapture.set(false);
        Bitmap blurred = Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(scene, 80, 60, true), 800, 600, true);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        blurred.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        controller.cameraListener.onPictureReady(null, new Picture(jpeg.toByteArray(), Resolution.from(new Point(800, 600)), 90));
        assertEquals(1, controller.focusAttempts);
        assertTrue(controller.readyForCapture.get());
        assertEquals(CaptureState.GENERIC_DOCUMENT_ANALIZING_OBVERSE_WITHOUT_FLASH, fragment.getCaptureState());

        controller.processPicture(null, CaptureHarness.frame(scene));
        CaptureHarness.await(() -> fragment.getCaptureState() == CaptureState.GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH);
        CaptureHarness.await(() -> host.received.size() == 1);
        assertEquals(Collections.singletonList("VD_OBVERSE_WITHOUT_FLASH"), host.receivedTypes());
    }
}
