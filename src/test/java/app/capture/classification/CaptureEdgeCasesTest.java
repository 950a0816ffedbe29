package app.capture.classification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.camera.capture.DocumentCaptureView.CountdownState;
import app.document.capture.DocumentCaptureFragment;
import app.document.capture.BaseDocumentCaptureFragment;
import app.document.capture.BaseDocumentCaptureFragment.CaptureState;

import com.talbetro.camera.Camera;
import com.talbetro.camera.CameraAdapter;
import com.talbetro.camera.parameter.Parameter.FocusMode;
import com.talbetro.camera.picture.Picture;
import com.talbetro.stubs.device.ShadowDeviceCamera;
import com.talbetro.vddocumentcapture.activities.PortraitDocumentClassificationActivity;
import com.talbetro.vddocumentcapture.config.VDDocumentConfiguration;
import com.talbetro.vddocumentcapture.document.DocumentFace;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * The capture's cases beside its main flow, from launch: the refused permission, the focus retries
 * of blurry pictures, the flash shot judged a frame or missing the document, leaving, camera
 * errors, pause and resume.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCamera.class)
public class CaptureEdgeCasesTest {
    private CaptureHarness host;

    @After
    public void tearDown() {
        ShadowDeviceCamera.setDeviceParameters(0, null);
        if (host != null) {
            host.close();
        }
    }

    /**
     * Refused at launch, the permission dialog tells why with its title and message; its negative
     * button ends the capture with finishSdk false.
     */
    @Test
    public void refusedPermissionShowsItsDialogAndFinishes() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        List<Boolean> finished = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished.add(intent.getBooleanExtra(CaptureHarness.FINISH_SDK, true));
            }
        }, new IntentFilter(CaptureHarness.FINISH_SDK));
        DocumentClassificationActivity.launch(app, new VDDocumentConfiguration(), Collections.singletonList("AT_IDCard_2002"));
        ActivityController<PortraitDocumentClassificationActivity> controller =
                Robolectric.buildActivity(PortraitDocumentClassificationActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        PortraitDocumentClassificationActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Camera permission", text(dialog, androidx.appcompat.R.id.alertTitle));
        assertEquals("The camera permission is needed to capture the document.", text(dialog, android.R.id.message));
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Collections.singletonList(false), finished);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    /**
     * While every picture is blurry, each is taken again: after focusing in AUTO mode, with the
     * focus-mode list after a delay, after focusing in AUTO mode again (torch only with flash), and
     * once more as it is; that last picture is kept.
     */
    @Test
    public void blurryPicturesAreRetakenUntilTheLastRetryIsKept() throws Exception {
        ShadowDeviceCamera.setDeviceParameters(0, "focus-mode-values=auto,continuous-picture");
        host = new CaptureHarness(new String[0], "AT_IDCard_2002");
        DocumentCaptureFragment fragment = host.fragment();
        Bitmap scene = host.scene("AT_IDCard_2002", DocumentFace.OBVERSE, null);
        Bitmap blurred = Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(scene, 80, 60, true), 800, 600, true);
        List<FocusMode> focusModes = Collections.synchronizedList(new ArrayList<>());
        fragment.camera.addCameraListener(new CameraAdapter() {
            @Override
            public void onParametersChanged(Camera camera) {
                // The document found, the picture is taken out of focus
                if (!fragment.isSearching()) {
                    ShadowDeviceCamera.setScene(blurred);
                }
            }

            @Override
            public void onPictureReady(Camera camera, Picture picture) {
                focusModes.add(camera.getProperties().getFocusMode());
            }
        });
        ShadowDeviceCamera.setScene(scene);
        run(() -> host.received.size() == 1);
        assertEquals(Collections.singletonList("VD_OBVERSE_WITHOUT_FLASH"), host.receivedTypes());
        assertTrue(host.activity.viewModel.blurry);
        // The mode each picture leaves set; continuous focus comes back once one is kept
        assertEquals(Arrays.asList(FocusMode.CONTINUOUS_PICTURE, FocusMode.AUTO, FocusMode.CONTINUOUS_PICTURE, FocusMode.AUTO,
                FocusMode.CONTINUOUS_PICTURE), focusModes);
    }

    /**
     * With obverseflash, a dark flash shot is judged a frame: the torch is lit and a preview frame
     * taken instead. A frame whose flash misses the document gives the retry dialog, which starts
     * the obverse again; a frame with the flash on the document is saved as the obverse with flash.
     */
    @Test
    public void flashShotJudgedAFrameIsTakenTorchLitAndRetriedWhenOffTheDocument() throws Exception {
        host = new CaptureHarness(new String[] {"obverseflash=true"}, "AT_IDCard_2002");
        DocumentCaptureFragment fragment = host.fragment();
        Bitmap clean = host.scene("AT_IDCard_2002", DocumentFace.OBVERSE, null);
        // After each picture, what the lens sees next: dark for the flash shot, then the lit frame
        List<Bitmap> next = Arrays.asList(null, host.scene("AT_IDCard_2002", DocumentFace.OBVERSE, new Point(60, 60)),
                null, host.scene("AT_IDCard_2002", DocumentFace.OBVERSE, new Point(400, 300)));
        List<Picture> pictures = Collections.synchronizedList(new ArrayList<>());
        fragment.camera.addCameraListener(new CameraAdapter() {
            @Override
            public void onPictureReady(Camera camera, Picture picture) {
                pictures.add(picture);
                ShadowDeviceCamera.setScene(next.get(pictures.size() - 1));
            }
        });
        ShadowDeviceCamera.setScene(clean);
        run(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Flash not detected", text(retry, androidx.appcompat.R.id.alertTitle));
        assertEquals(CaptureState.GENERIC_DOCUMENT_FRAME_SAVED, fragment.getCaptureState());
        assertEquals(2, pictures.size());
        assertTrue(host.received.isEmpty());

        ShadowDeviceCamera.setScene(clean);
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(() -> host.received.size() == 2);
        assertEquals(Arrays.asList("VD_OBVERSE_WITHOUT_FLASH", "VD_OBVERSE_WITH_FLASH"), host.receivedTypes());
        assertEquals(4, pictures.size());
        CaptureHarness.await(() -> fragment.getCaptureState() == CaptureState.GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH);
    }

    /**
     * The close button and the back press end the capture with finishSdk false; the host's stopSdk
     * closes the screen without it.
     */
    @Test
    public void closeButtonBackPressAndStopSdkLeaveTheCapture() throws Exception {
        for (int way = 0; way < 3; way++) {
            host = new CaptureHarness(new String[0], "AT_IDCard_2002");
            DocumentCaptureFragment fragment = host.fragment();
            if (way == 0) {
                fragment.closeButtonController.closeButton.performClick();
            } else if (way == 1) {
                host.activity.onBackPressed();
            } else {
                LocalBroadcastManager.getInstance(host.activity).sendBroadcast(new Intent("com.veridas.documentCapture.stopSdk"));
            }
            idle();
            assertTrue(host.activity.isFinishing());
            assertEquals(way < 2 ? Collections.singletonList("finishSdk false") : Collections.emptyList(), host.receivedTypes());
            // Pictures are no longer taken once the capture is left
            assertEquals(way == 2, ((BaseDocumentCaptureFragment<?, ?>) fragment).captureEnabled.get());
            host.close();
            host = null;
        }
    }

    /**
     * A screen destroyed while detection waits out its delay (started by the info dialog's
     * button) runs nothing afterwards.
     */
    @Test
    public void screenDestroyedWhileDetectionWaitsForItsDelay() throws Exception {
        host = new CaptureHarness(true, new String[] {"infoalertshow=true", "obversedetectiondelay=2"}, "AT_IDCard_2002");
        CaptureHarness.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(host.fragment().cameraController.detectionEnabled);
        host.close();
        host = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /**
     * A colour the host sets wrongly, or a close image with no drawable, is logged, and the
     * capture still opens and searches, with its close button.
     */
    @Test
    public void wrongColourOrCloseImageStillOpensTheCapture() throws Exception {
        for (String setting : new String[] {"brightshelpcirclecolor=nocolour", "shutterbuttonmessagebackgroundcolor=nocolour",
                "closebuttonimage=no_such_image"}) {
            host = new CaptureHarness(new String[] {setting}, "AT_IDCard_2002");
            assertNotNull(setting, host.fragment().closeButtonController.closeButton);
            host.close();
            host = null;
        }
    }

    /**
     * A camera error while the picture is being taken restarts the camera and the picture is taken
     * on the new one. An error whose restart finds no camera shows the camera-error dialog, whose
     * button ends the capture with finishSdk false.
     */
    @Test
    public void cameraErrorRestartsTheCameraAndAFailedRestartShowsTheErrorDialog() throws Exception {
        host = new CaptureHarness(new String[0], "AT_IDCard_2002");
        DocumentCaptureFragment fragment = host.fragment();
        Camera first = fragment.camera;
        AtomicBoolean failed = new AtomicBoolean();
        AtomicBoolean takenByFirst = new AtomicBoolean();
        first.addCameraListener(new CameraAdapter() {
            @Override
            public void onParametersChanged(Camera camera) {
                // The flash set off for the picture: the camera service dies before it is taken
                if (fragment.getCaptureState() == CaptureState.GENERIC_DOCUMENT_ANALIZING_OBVERSE_WITHOUT_FLASH && !failed.getAndSet(true)) {
                    deviceError(camera);
                }
            }

            @Override
            public void onPictureReady(Camera camera, Picture picture) {
                takenByFirst.set(true);
            }
        });
        host.show("AT_IDCard_2002", DocumentFace.OBVERSE);
        run(() -> host.received.size() == 1);
        assertTrue(failed.get());
        assertFalse(takenByFirst.get());
        assertNotSame(first, fragment.camera);
        assertEquals(Collections.singletonList("VD_OBVERSE_WITHOUT_FLASH"), host.receivedTypes());

        ShadowCamera.clearCameraInfo();
        Camera second = fragment.camera;
        second.runOnCameraThread(() -> deviceError(second));
        CaptureHarness.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNull(fragment.camera);
        assertEquals("Camera error", text(dialog, androidx.appcompat.R.id.alertTitle));
        assertEquals("The camera could not be started.", text(dialog, android.R.id.message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("VD_OBVERSE_WITHOUT_FLASH", "finishSdk false"), host.receivedTypes());
        assertTrue(host.activity.isFinishing());
    }

    /**
     * Paused as the reverse's countdown starts, no picture is taken; resumed, the reverse is searched
     * again and taken, and the capture finishes.
     */
    @Test
    public void pauseTakesNoPictureAndResumeRestoresTheFace() throws Exception {
        host = new CaptureHarness(new String[0], "AT_IDCard_2002");
        DocumentCaptureFragment fragment = host.fragment();
        host.show("AT_IDCard_2002", DocumentFace.OBVERSE);
        host.feed(() -> fragment.getCaptureState() == CaptureState.GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH);
        CaptureHarness.await(() -> host.received.size() == 1);
        // The user leaves as the 3 shows
        AtomicBoolean paused = new AtomicBoolean();
        fragment.captureView.countdownView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().equals("3") && !paused.getAndSet(true)) {
                    new Handler(Looper.getMainLooper()).postAtFrontOfQueue(() -> host.controller.pause());
                }
            }
        });
        host.show("AT_IDCard_2002", DocumentFace.REVERSE);
        host.feed(paused::get);
        assertNull(fragment.camera);
        assertFalse(fragment.cameraController.pictureQueue.isRunning());
        // The countdown runs out while paused
        CaptureHarness.await(() -> fragment.captureView.countdownState == CountdownState.COUNTDOWN_INVISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Collections.singletonList("VD_OBVERSE_WITHOUT_FLASH"), host.receivedTypes());

        host.controller.resume();
        assertEquals(CaptureState.GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH, fragment.getCaptureState());
        CaptureHarness.await(() -> fragment.cameraController.detectionEnabled);
        host.feed(() -> host.received.size() == 3);
        assertEquals(Arrays.asList("VD_OBVERSE_WITHOUT_FLASH", "VD_REVERSE_WITHOUT_FLASH", "finishSdk true"), host.receivedTypes());
    }

    /**
     * The device's error callback, as the camera service calls it when it dies.
     */
    static void deviceError(Camera camera) {
        android.hardware.Camera device = ReflectionHelpers.getField(camera, "camera");
        android.hardware.Camera.ErrorCallback callback = ReflectionHelpers.getField(device, "mErrorCallback");
        callback.onError(android.hardware.Camera.CAMERA_ERROR_SERVER_DIED, device);
    }

    /**
     * Hands preview frames to the camera while the clock runs, until the condition holds.
     */
    private static void run(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("condition not reached", i < 1500);
            ShadowDeviceCamera.sendPreviewFrame();
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
