package app.capture.classification;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera.CameraInfo;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.document.capture.DocumentCaptureFragment;

import com.talbetro.camera.picture.Picture;
import com.talbetro.camera.resolution.Resolution;
import com.talbetro.stubs.device.ShadowDeviceCamera;
import com.talbetro.vddocumentcapture.R;
import com.talbetro.vddocumentcapture.config.VDDocumentConfiguration;
import com.talbetro.vddocumentcapture.document.DocumentFace;
import com.talbetro.vdlibraryimageprocessing.ValiDasDocument;
import com.talbetro.vdlibraryimageprocessing.VDDocumentsDB;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * A host of the capture under Robolectric, as a phone is: camera permission granted, an autofocus
 * back camera turned a quarter, the capture launched as a host launches it, and the host's
 * broadcasts kept. The stand-in camera is shown document scenes drawn where the screen shows the
 * template. Threads are waited for by letting the clock run until a condition holds.
 */
public class CaptureHarness {
    public static final String IMAGE_CAPTURE = "com.veridas.documentCapture.documentClassificationActivity.imageCapture";
    public static final String FINISH_SDK = "com.veridas.documentCapture.documentClassificationActivity.finishSdk";

    /** The host's broadcasts, in order. */
    public final List<Intent> received = new ArrayList<>();
    public final ActivityController<? extends DocumentClassificationActivity> controller;
    public final DocumentClassificationActivity activity;
    /** How far scenes move the document from where the screen shows the template (upright pixels). */
    public final Point offset = new Point();
    /** The screen launched last, until it is closed. */
    private static CaptureHarness open;

    /**
     * Launches the capture of the documents with the settings ("key=value") and waits until it
     * searches the first side.
     */
    public CaptureHarness(String[] settings, String... documents) throws Exception {
        this(true, settings, documents);
        await(() -> fragment() != null && fragment().cameraController.detectionEnabled);
    }

    /**
     * Launches the capture on a phone with or without autofocus.
     */
    public CaptureHarness(boolean autofocus, String[] settings, String... documents) throws Exception {
        if (open != null) {
            // Left open by a failed test: its screen would hear this one's broadcasts
            try {
                open.close();
            } catch (RuntimeException e) {
                open = null;
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, autofocus);
        CameraInfo info = new CameraInfo();
        info.facing = CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        IntentFilter filter = new IntentFilter(IMAGE_CAPTURE);
        filter.addAction(FINISH_SDK);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        DocumentClassificationActivity.launch(app, new VDDocumentConfiguration(map(settings)), Arrays.asList(documents));
        Intent intent = shadowOf(app).getNextStartedActivity();
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(DocumentClassificationActivity.class), intent).setup();
        activity = controller.get();
        open = this;
    }

    public static HashMap<String, String> map(String... settings) {
        HashMap<String, String> map = new HashMap<>();
        for (String setting : settings) {
            map.put(setting.split("=")[0], setting.split("=")[1]);
        }
        return map;
    }

    public DocumentCaptureFragment fragment() {
        return (DocumentCaptureFragment) activity.getSupportFragmentManager().findFragmentById(R.id.vd_document_document_fragment);
    }

    /**
     * The document's face where the screen shows the template (moved by offset), on a textured
     * dark background, as the sensor sees it (800x600; a quarter turn from upright on a portrait
     * screen); a white spot at the given point of the picture when one is given.
     */
    public Bitmap scene(String id, DocumentFace face, Point spot) {
        DocumentCaptureFragment fragment = fragment();
        Rect region = fragment.referenceRegion;
        Point preview = fragment.getCorrectedDisplaySize();
        boolean landscape = preview.x > preview.y;
        int width = landscape ? 800 : 600;
        int height = landscape ? 600 : 800;
        Random random = new Random(7);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int gray = 50 + random.nextInt(30);
            pixels[i] = Color.rgb(gray, gray, gray);
        }
        Bitmap upright = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
        ValiDasDocument document = VDDocumentsDB.getDocumentWithId(activity, id);
        Bitmap template = face == DocumentFace.OBVERSE ? document.getTemplateBitmapObverse(activity) : document.getTemplateBitmapReverse(activity);
        Rect target = new Rect(region.left * width / preview.x, region.top * height / preview.y,
                region.right * width / preview.x, region.bottom * height / preview.y);
        target.offset(offset.x, offset.y);
        new Canvas(upright).drawBitmap(template, null, target, new Paint(Paint.FILTER_BITMAP_FLAG));
        Matrix matrix = new Matrix();
        matrix.postRotate(landscape ? 0 : -90);
        Bitmap sensor = Bitmap.createBitmap(upright, 0, 0, width, height, matrix, true);
        if (spot != null) {
            Paint white = new Paint();
            white.setColor(Color.WHITE);
            new Canvas(sensor).drawCircle(spot.x, spot.y, 50, white);
        }
        return sensor;
    }

    public void show(String id, DocumentFace face) {
        ShadowDeviceCamera.setScene(scene(id, face, null));
    }

    /**
     * A preview frame of the scene: its luminance at 640x480, neutral colour.
     */
    public static Picture frame(Bitmap scene) {
        Bitmap bitmap = Bitmap.createScaledBitmap(scene, 640, 480, true);
        int[] pixels = new int[640 * 480];
        bitmap.getPixels(pixels, 0, 640, 0, 0, 640, 480);
        byte[] nv21 = new byte[pixels.length * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            nv21[i] = (byte) ((299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p)) / 1000);
        }
        return new Picture(nv21, Resolution.from(new Point(640, 480)), 90);
    }

    /**
     * Hands preview frames to the camera until the condition holds.
     */
    public void feed(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached while feeding frames");
            }
            ShadowDeviceCamera.sendPreviewFrame();
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public List<String> receivedTypes() {
        List<String> types = new ArrayList<>();
        for (Intent intent : received) {
            types.add(intent.getAction().equals(FINISH_SDK) ? "finishSdk " + intent.getBooleanExtra(FINISH_SDK, false)
                    : intent.getSerializableExtra(IMAGE_CAPTURE + ".type") + (intent.getBooleanExtra(IMAGE_CAPTURE + ".cut", false) ? " cut" : ""));
        }
        return types;
    }

    /**
     * Leaves the screen as the system does: paused (camera closed), stopped and destroyed (threads
     * ended); once.
     */
    public void close() {
        if (open != this) {
            return;
        }
        open = null;
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the clock run (the main looper's tasks and animations, the threads' delayed tasks) until
     * the condition holds.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        }
    }
}
