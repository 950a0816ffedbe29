package app.capture.classification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.camera.capture.DocumentCaptureView.CountdownState;
import app.document.capture.DocumentCaptureFragment;

import com.talbetro.camera.Camera;
import com.talbetro.stubs.device.ShadowDeviceCamera;
import com.talbetro.thread.QueuedThreadRunnable;
import com.talbetro.vddocumentcapture.document.DocumentFace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The countdown on the phone's clock: the Choreographer waits for the clock, the screen is drawn
 * every 16 ms of it and a preview frame analysed every 33 ms, as a phone at 30 frames a second.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCamera.class)
public class CountdownClockTest {

    /**
     * A card held still in the template is taken within a few seconds, although it is detected
     * again during its countdown; a camera error during a countdown, the camera not restarting,
     * shows the camera-error dialog and the countdown's end takes no picture.
     */
    @Test
    public void countdownRunsToItsPictureAtThePhonesFrameRate() throws Exception {
        ShadowChoreographer.setPaused(true);
        CaptureHarness host = new CaptureHarness(new String[0], "AT_IDCard_2002");
        DocumentCaptureFragment fragment = host.fragment();
        host.show("AT_IDCard_2002", DocumentFace.OBVERSE);
        run(host, () -> host.received.size() == 1, 5000);

        host.show("AT_IDCard_2002", DocumentFace.REVERSE);
        run(host, () -> fragment.captureView.countdownState == CountdownState.COUNTDOWN_3, 5000);
        ShadowCamera.clearCameraInfo();
        Camera camera = fragment.camera;
        camera.runOnCameraThread(() -> CaptureEdgeCasesTest.deviceError(camera));
        run(host, () -> fragment.captureView.countdownState == CountdownState.COUNTDOWN_INVISIBLE, 2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Collections.singletonList("VD_OBVERSE_WITHOUT_FLASH"), host.receivedTypes());
        host.close();
    }

    /**
     * Hands a frame to the camera every 33 ms of clock, each analysed before the clock moves on,
     * drawing the screen every 16 ms, until the condition holds within the milliseconds of clock.
     */
    static void run(CaptureHarness host, BooleanSupplier condition, long millis) throws InterruptedException {
        Object queue = host.fragment().cameraController.pictureQueue;
        QueuedThreadRunnable handle = ReflectionHelpers.getField(queue, "runnable");
        AtomicInteger handled = new AtomicInteger();
        ReflectionHelpers.setField(queue, "runnable", (QueuedThreadRunnable) item -> {
            handle.run(item);
            handled.incrementAndGet();
        });
        View decor = host.activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        long end = SystemClock.uptimeMillis() + millis;
        for (int frame = 0; !condition.getAsBoolean(); frame++) {
            assertTrue("condition not reached on the clock", SystemClock.uptimeMillis() < end);
            int before = handled.get();
            if (frame % 2 == 0 && ShadowDeviceCamera.sendPreviewFrame()) {
                for (int i = 0; i < 500 && handled.get() == before; i++) {
                    Thread.sleep(2);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(frame % 2 == 0 ? 16 : 17));
            ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            decor.draw(canvas);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ReflectionHelpers.setField(queue, "runnable", handle);
    }
}
