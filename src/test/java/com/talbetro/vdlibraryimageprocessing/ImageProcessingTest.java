/*
 * Runs the document detectors directly and through the static ValiDas facade on synthetic frames.
 * scene paints a template onto a seeded noisy background, nv21 turns that into a luminance-only
 * camera frame, and jpeg turns it into a still image. Recorder implements both listener interfaces
 * and appends every callback to a list, so the tests check the sequence of events as well as the
 * returned rectangles. The facade tests call getInstance and then setDelegate before analysing
 * frames. The face test reads a photo from a fixed path and errors out if that file is absent.
 */
package com.talbetro.vdlibraryimageprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;


import com.talbetro.vdlibraryimageprocessing.VDConstantDefinition.AnalysisType;
import com.talbetro.vdlibraryimageprocessing.VDConstantDefinition.CameraType;
import com.talbetro.vdlibraryimageprocessing.VDConstantDefinition.TemplateProximity;
import com.talbetro.vdlibraryimageprocessing.VDDocumentsDB.CaptureSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The detectors, the facade and the picture analysis on frames drawn here: a document's template
 * on a textured background, 640x480, shown on a display of the same shape with a template of
 * half its width.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageProcessingTest {

    private static final int W = 640;
    private static final int H = 480;
    private static final String ID_2010 = "AT_IDCard_2010";
    private static final String ID_2002 = "AT_IDCard_2002";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new instance for each test, so these lists start empty; run uses its own
     * Recorder so the three sizes it tries keep their events apart.
     */
    private final Recorder recorder = new Recorder();

    /**
     * Each detector, fed its document at the template, smaller and larger.
     */
    @Test
    public void detectorsScoreCentredDocumentsAndTellTooFarAndTooClose() {
        for (String kind : new String[] {"passport", "front", "rectangle", "adaptive"}) {
            String id = kind.equals("passport") ? "Passport" : ID_2010;
            // At factor 1, over 20 frames, progress must be reported more than three times and
            // reach 100, and detection must be reported at least once.
            Recorder centred = run(kind, id, 1f, 20);
            assertTrue(kind, centred.progress.size() > 3 && centred.progress.contains(100));
            assertTrue(kind, centred.detected.size() >= 1);
            // Factor 0.55 makes the document 176 px wide instead of 320, and 1.45 makes it 464;
            // eight frames must be enough for the matching proximity report.
            assertTrue(kind, run(kind, id, 0.55f, 8).distances.contains(TemplateProximity.EXTREMELY_FAR));
            assertTrue(kind, run(kind, id, 1.45f, 8).distances.contains(TemplateProximity.EXTREMELY_CLOSE));
        }
    }

    @Test
    public void passportDetectorRefusesOtherDocuments() {
        try {
            // The passport detector gets an ID_2002 document with an empty configuration map and
            // must throw IllegalArgumentException.
            new PassportDocumentDetector(recorder).detectDocument(Collections.singletonList(document(ID_2002)),
                    nv21(scene(ID_2002, 1f, null)), new HashMap<String, VDDocumentDetectorBaseConfiguration>(), W, H, 0, true, false, false);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Through the facade: the rear camera with one document detects it by its outline; the
     * front camera with two narrows them to the one shown (null while none matches).
     */
    @Test
    public void validasPicksTheDetectorAndNarrowsTheCandidates() {
        ValiDas.getInstance(context);
        ValiDas.setDelegate(recorder);
        ValiDas.setRectangleScale(0.5f);
        byte[] frame = nv21(scene(ID_2010, 1f, null));
        Rect rect = null;
        for (int i = 0; i < 12; i++) {
            rect = ValiDas.analyzeFrame(frame, W, H, 0, new Point(W, H), Collections.singletonList(ID_2010),
                    CaptureSide.OBVERSE, CameraType.BACK_CAMERA, false);
        }
        // Twelve identical rear-camera frames must yield exactly one detection event, of the
        // rectangle-box type.
        assertEquals(Collections.singletonList(AnalysisType.RECTANGLE_BOX_OBVERSE), recorder.detected);
        assertNear(templateRect(ID_2010, 1f), rect);

        for (int i = 0; i < 8; i++) {
            ValiDas.analyzeFrame(frame, W, H, 0, new Point(W, H), Arrays.asList(ID_2002, ID_2010),
                    CaptureSide.OBVERSE, CameraType.FRONT_CAMERA, false);
        }
        // A null list is reported while no candidate matches yet; the last report is ID_2010
        // alone, and ID_2002 alone is never reported.
        assertTrue(recorder.types.contains(null));
        assertEquals(Collections.singletonList(ID_2010), recorder.types.get(recorder.types.size() - 1));
        assertFalse(recorder.types.contains(Collections.singletonList(ID_2002)));
    }

    @Test
    public void brightCheckReportsLightSpots() {
        BaseDetector detector = detector("rectangle", ID_2010);
        // The spot at (520,80) lies right of the document, which spans x 160 to 480 at factor 1.
        byte[] frame = nv21(scene(ID_2010, 1f, new Point(520, 80)));
        // The last flag is true here but false in run; across six frames exactly one bright rect
        // is reported, and it covers the spot's centre.
        for (int i = 0; i < 6; i++) {
            detector.detectDocument(Collections.singletonList(document(ID_2010)), frame, configurations(ID_2010),
                    W, H, 0, true, false, true);
        }
        assertEquals(1, recorder.brights.size());
        assertTrue(recorder.brights.get(0).contains(520, 80));
    }

    @Test
    public void fpsMeasurementReportsTheFrameRate() {
        ValiDas.getInstance(context);
        ValiDas.setDelegate(recorder);
        // Seven calls 100 ms apart give six intervals; Robolectric's clock, which
        // SystemClock.sleep advances, makes the front rate exactly 10.
        for (int i = 0; i < 7; i++) {
            SystemClock.sleep(100);
            ValiDas.calculateFps(CameraType.FRONT_CAMERA);
        }
        assertEquals(1, recorder.fps.size());
        assertEquals(10.0, recorder.fps.get(0), 0.01);
        // The newest frames replace the oldest
        for (int i = 0; i < 6; i++) {
            SystemClock.sleep(50);
            ValiDas.calculateFps(CameraType.FRONT_CAMERA);
        }
        // After six calls 50 ms apart, the latest report is 20 fps, so the 100 ms intervals no
        // longer count.
        assertEquals(20.0, recorder.fps.get(recorder.fps.size() - 1), 0.01);
    }

    @Test
    public void searchesFindAndCutTheDocument() {
        byte[] jpeg = jpeg(scene(ID_2002, 1f, null));
        Rect expected = templateRect(ID_2002, 1f);
        // The search is run twice to show that a repeated call on the same image still finds the
        // rect.
        for (int i = 0; i < 2; i++) {
            assertNear(expected, ValiDas.searchDocumentInImage(context, new Point(W, H), new Point(W, H), ID_2002,
                    CaptureSide.OBVERSE, jpeg, W, H, 0));
        }
        // Asking for ID_2010's reverse side on an ID_2002 image finds nothing.
        assertNull(ValiDas.searchDocumentInImage(context, new Point(W, H), new Point(W, H), ID_2010,
                CaptureSide.REVERSE, jpeg, W, H, 0));

        // Given the document rect, the result holds the unchanged input JPEG first and the cropped
        // document second, which must be within 6 px of the rect's size.
        List<byte[]> cut = ValiDas.searchVariousDocumentWithAnalysisAndCutInImage(context, new Point(W, H), jpeg, W, H, 0, expected);
        assertEquals(2, cut.size());
        assertTrue(Arrays.equals(jpeg, cut.get(0)));
        Bitmap document = BitmapFactory.decodeByteArray(cut.get(1), 0, cut.get(1).length);
        assertEquals(expected.width(), document.getWidth(), 6);
        assertEquals(expected.height(), document.getHeight(), 6);
    }

    @Test
    public void documentImageTellsBlurAndFlashSpots() {
        Bitmap sharp = scene(ID_2002, 1f, null);
        // Shrinking to 64x48 and scaling back to 640x480 removes the fine detail that isBlurry
        // looks for.
        Bitmap blurred = Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(sharp, W / 10, H / 10, true), W, H, true);
        assertFalse(new DocumentImage(jpeg(sharp), W, H, 0).isBlurry());
        assertTrue(new DocumentImage(jpeg(blurred), W, H, 0).isBlurry());

        Rect document = templateRect(ID_2002, 1f);
        // The spot at (560,60) is outside the document's x range of 160 to 480, so it is a flash
        // in the picture but not within the document.
        DocumentImage outside = new DocumentImage(jpeg(scene(ID_2002, 1f, new Point(560, 60))), W, H, 0);
        assertTrue(outside.hasAtLeastOneFlash());
        assertFalse(outside.hasAtLeastOneFlash(document));
        assertFalse(outside.hasBrightInTheRegion(document));
        DocumentImage inside = new DocumentImage(jpeg(scene(ID_2002, 1f, new Point(W / 2, H / 2))), W, H, 0);
        assertTrue(inside.hasAtLeastOneFlash(document));
        assertTrue(inside.hasBrightInTheRegion(document));
        // Regions are given in the unrotated picture: the same spot in a picture stored upright
        DocumentImage turned = new DocumentImage(jpeg(rotate(scene(ID_2002, 1f, new Point(560, 60)))), W, H, 90);
        assertTrue(turned.hasAtLeastOneFlash(new Rect(520, 20, 600, 100)));
        assertFalse(turned.hasAtLeastOneFlash(document));
    }

    @Test
    public void faceTrackingDetectsAndLosesTheFace() throws IOException {
        ValiDas.getInstance(context);
        ValiDas.setDelegate(recorder);
        Bitmap photo;
        // Debian's python3-skimage ships this photo (.ci/run installs it)
        try (InputStream in = new FileInputStream("/usr/lib/python3/dist-packages/skimage/data/astronaut.png")) {
            photo = BitmapFactory.decodeStream(in);
        }
        byte[] face = nv21(Bitmap.createBitmap(photo, 65, 5, 320, 240));
        Point screen = new Point(640, 480);
        // Up to 60 frames 100 ms apart, stopping at the first face event; trackFace must return a
        // rect on each one.
        for (int i = 0; i < 60 && recorder.faces.isEmpty(); i++) {
            SystemClock.sleep(100);
            assertNotNull(ValiDas.trackFace(face, 320, 240, 0, screen));
        }
        assertEquals(Collections.singletonList("detected"), recorder.faces);

        byte[] empty = nv21(scene(null, 0, null));
        // Up to 30 frames of a background-only scene until a second event arrives; locateFace must
        // find nothing in each.
        for (int i = 0; i < 30 && recorder.faces.size() == 1; i++) {
            SystemClock.sleep(100);
            assertNull(ValiDas.locateFace(empty, W, H, 0, screen));
        }
        assertEquals(Arrays.asList("detected", "lost"), recorder.faces);

        // Of two faces, the larger one, the user's, is tracked
        Bitmap two = scene(null, 0, null);
        Bitmap head = Bitmap.createBitmap(photo, 135, 25, 180, 180);
        // The left head is drawn 300x300 at (10,60) and the right head 210x210 at (420,120).
        new Canvas(two).drawBitmap(head, null, new Rect(10, 60, 310, 360), new Paint(Paint.FILTER_BITMAP_FLAG));
        new Canvas(two).drawBitmap(head, null, new Rect(420, 120, 630, 330), new Paint(Paint.FILTER_BITMAP_FLAG));
        Rect tracked = ValiDas.trackFace(nv21(two), W, H, 0, screen);
        // The tracked rect must end left of x 320, which only the left, larger head can satisfy.
        assertTrue(String.valueOf(tracked), tracked.right < W / 2);
    }

    /**
     * Feeds identical frames to one fresh detector and returns its own Recorder; the adaptive
     * detector also gets ID_2002 as a candidate, and every detector gets configurations for both
     * ids.
     */
    private Recorder run(String kind, String id, float factor, int frames) {
        Recorder events = new Recorder();
        BaseDetector detector = detector(kind, id, events);
        byte[] frame = nv21(scene(id, factor, null));
        List<ValiDasDocument> documents = kind.equals("adaptive") ? Arrays.asList(document(id), document(ID_2002))
                : Collections.singletonList(document(id));
        Map<String, VDDocumentDetectorBaseConfiguration> configurations = configurations(id);
        configurations.putAll(configurations(ID_2002));
        for (int i = 0; i < frames; i++) {
            detector.detectDocument(documents, frame, configurations, W, H, 0, true, false, false);
        }
        return events;
    }

    private BaseDetector detector(String kind, String id) {
        return detector(kind, id, recorder);
    }

    private BaseDetector detector(String kind, String id, Recorder events) {
        // Any kind other than the first three, "adaptive" included, yields the adaptive detector;
        // scale and sizes are set before any frame is analysed.
        BaseDetector detector = kind.equals("passport") ? new PassportDocumentDetector(events)
                : kind.equals("front") ? new TemplateDocumentDetector(events)
                : kind.equals("rectangle") ? new RectangleDocumentDetector(events) : new AdaptiveDocumentDetector(events);
        detector.setScale(0.5f);
        detector.setPreviewSize(new Point(W, H));
        detector.setDisplaySize(new Point(W, H));
        return detector;
    }

    private Map<String, VDDocumentDetectorBaseConfiguration> configurations(String id) {
        Map<String, VDDocumentDetectorBaseConfiguration> map = new HashMap<>();
        map.put(id, new VDDocumentDetectorBaseConfiguration(document(id).getTemplateBitmapObverse(context)));
        return map;
    }

    private ValiDasDocument document(String id) {
        return VDDocumentsDB.getDocumentWithId(context, id);
    }

    private Rect templateRect(String id, float factor) {
        // The rect is centred and its width is half the frame's times factor, with height from the
        // document's proportion: factor 1 gives width 320 and left 160, and factor 1.45 gives
        // width 464 and left 88.
        int width = Math.round(W / 2f * factor);
        int height = Math.round(width / document(id).getProportion());
        return new Rect((W - width) / 2, (H - height) / 2, (W - width) / 2 + width, (H - height) / 2 + height);
    }

    /**
     * A textured dark background, the document's obverse template at factor times the template
     * rect (none for a null id), and a white light spot where given.
     */
    private Bitmap scene(String id, float factor, Point spot) {
        // The fixed seed gives every scene the same background, so repeated calls produce
        // identical frames; the greys run from 50 to 79.
        Random random = new Random(7);
        int[] pixels = new int[W * H];
        for (int i = 0; i < pixels.length; i++) {
            int gray = 50 + random.nextInt(30);
            pixels[i] = Color.rgb(gray, gray, gray);
        }
        // createBitmap from a pixel array returns an immutable bitmap, so it is copied as mutable
        // before a Canvas can draw on it.
        Bitmap bitmap = Bitmap.createBitmap(pixels, W, H, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        if (id != null) {
            canvas.drawBitmap(document(id).getTemplateBitmapObverse(context), null, templateRect(id, factor), new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        if (spot != null) {
            Paint white = new Paint(Paint.ANTI_ALIAS_FLAG);
            white.setColor(Color.WHITE);
            canvas.drawCircle(spot.x, spot.y, 30, white);
        }
        return bitmap;
    }

    private static Bitmap rotate(Bitmap bitmap) {
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        // postRotate(90) turns clockwise, so a 640x480 bitmap becomes 480x640.
        matrix.postRotate(90);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The bitmap as an NV21 frame: its luminance, and neutral colour.
     */
    private static byte[] nv21(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // NV21 is a full luminance plane followed by w*h/2 bytes of interleaved chroma, 460800
        // bytes in all for 640x480; filling with 128 leaves the chroma neutral.
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Uses integer BT.601 weights: white gives 255, and pure blue gives 114*255/1000,
            // which truncates to 29.
            frame[i] = (byte) ((299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p)) / 1000);
        }
        return frame;
    }

    private static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out);
        return out.toByteArray();
    }

    private static void assertNear(Rect expected, Rect actual) {
        assertNotNull(actual);
        // Allows a twelfth of the expected width per edge, so 26 px for a 320 px template.
        int tolerance = expected.width() / 12;
        assertTrue(expected + " " + actual, Math.abs(expected.left - actual.left) <= tolerance
                && Math.abs(expected.top - actual.top) <= tolerance && Math.abs(expected.right - actual.right) <= tolerance
                && Math.abs(expected.bottom - actual.bottom) <= tolerance);
    }

    private static class Recorder implements DetectorListener, ValiDas.IValiDas {
        final List<Integer> progress = new ArrayList<>();
        final List<TemplateProximity> distances = new ArrayList<>();
        final List<AnalysisType> detected = new ArrayList<>();
        final List<List<String>> types = new ArrayList<>();
        final List<Rect> brights = new ArrayList<>();
        final List<Double> fps = new ArrayList<>();
        final List<String> faces = new ArrayList<>();

        @Override
        public void documentTypeFound(String documentId) {
            // The single-id overload is wrapped as a one-element list so that both overloads feed
            // the same types list.
            types.add(Collections.singletonList(documentId));
        }

        @Override
        public void documentTypeFound(List<String> documentIds) {
            types.add(documentIds);
        }

        @Override
        public void documentDetectionProgressPercentage(int percentage) {
            progress.add(percentage);
        }

        @Override
        public void templateDistance(TemplateProximity proximity) {
            distances.add(proximity);
        }

        @Override
        public void documentDetected(AnalysisType analysisType) {
            detected.add(analysisType);
        }

        @Override
        public void brightDetected(List<Rect> rects) {
            brights.addAll(rects);
        }

        @Override
        public void finishedFpsCalculation(double rearFps, double frontFps) {
            // Only the front rate is kept, because the fps test measures the front camera.
            fps.add(frontFps);
        }

        @Override
        public void faceDetected() {
            faces.add("detected");
        }

        @Override
        public void faceLost() {
            faces.add("lost");
        }
    }
}
