package com.talbetro.vdlibraryimageprocessing;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;

import com.talbetro.display.DisplayOrientation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The image-processing library: analyses preview frames for documents, measures the camera's
 * frame rate, searches documents in captured pictures and tracks faces, and reports to its
 * delegate. One instance holds the application context, the detectors and their state.
 */
public class ValiDas {

    private static final String DOCUMENT_ERROR = "Document_Error";
    /**
     * Largest side a captured picture is searched at.
     */
    private static final int SEARCH_SIDE = 1000;

    private static ValiDas instance;
    private static IValiDas delegate;
    private static IValiDasLogs logDelegate;
    private static float rectangleScale = 0.8f;
    private static final Bridge BRIDGE = new Bridge();

    private Context context;
    private final Map<String, VDDocumentDetectorBaseConfiguration> configurations = new HashMap<>();
    private BaseDetector detector;
    private String detectorKey;
    private long frames;
    private TemplateDocumentDetector searchDetector;
    private RectangleDocumentDetector regionDetector;
    private FaceTracker faceTracker;

    private ValiDas() {
        FpsCalculator.setListener(BRIDGE);
    }

    /**
     * The instance, made on the first call; each call gives it the context's application.
     */
    public static synchronized ValiDas getInstance(Context context) {
        if (instance == null) {
            instance = new ValiDas();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * Sets who receives the analysis callbacks, and starts the frame-rate measurement afresh.
     */
    public static void setDelegate(IValiDas delegate) {
        ValiDas.delegate = delegate;
        FpsCalculator.setListener(BRIDGE);
    }

    public static void setLogDelegate(IValiDasLogs logDelegate) {
        ValiDas.logDelegate = logDelegate;
    }

    /**
     * Hands a log line of the library to the log delegate, if any.
     */
    public static void delegateLog(String tag, String message) {
        IValiDasLogs logs = logDelegate;
        if (logs != null) {
            logs.vdLog(tag, message);
        }
    }

    /**
     * Density-independent pixels in pixels of the context's display.
     */
    public static int getSizeInPixels(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The display's current orientation; known before any instance is made.
     */
    public static DisplayOrientation getDisplayOrientation() {
        return Resources.getSystem().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? DisplayOrientation.LANDSCAPE : DisplayOrientation.PORTRAIT;
    }

    /**
     * The template's width as a part of the display's width.
     */
    public static float getRectangleScale() {
        return rectangleScale;
    }

    public static void setRectangleScale(float scale) {
        rectangleScale = scale;
    }

    /**
     * Counts a preview frame toward the camera's frame rate; from the seventh frame on, each
     * call reports finishedFpsCalculation.
     */
    public static void calculateFps(VDConstantDefinition.CameraType cameraType) {
        FpsCalculator.recordFrame(cameraType);
    }

    /**
     * Analyses an NV21 preview frame for the given documents on one side: one passport goes to
     * the passport detector, the front camera to the template detector, one document to the
     * rectangle detector, several to the adaptive one. Progress, proximity, brights, the document
     * type and the detection reach the delegate. The document's rect in the upright frame comes
     * back, or null.
     *
     * @param rotation    degrees the frame is turned clockwise to stand upright
     * @param displaySize the display in its current orientation, which the preview covers
     */
    public static Rect analyzeFrame(byte[] frame, int width, int height, int rotation, Point displaySize,
            List<String> documentIds, VDDocumentsDB.CaptureSide side, VDConstantDefinition.CameraType cameraType,
            boolean brightsCheck) {
        ValiDas validas = instance;
        synchronized (validas) {
            // The documents, side and camera decide the detector; a new choice releases the last one
            String key = documentIds + " " + side + " " + cameraType;
            if (!key.equals(validas.detectorKey)) {
                if (validas.detector != null) {
                    validas.detector.releaseDetectors();
                }
                if (documentIds.size() == 1 && ValiDasDocument.isOfPassportType(documentIds.get(0))) {
                    validas.detector = new PassportDocumentDetector(BRIDGE);
                } else if (cameraType == VDConstantDefinition.CameraType.FRONT_CAMERA) {
                    validas.detector = new TemplateDocumentDetector(BRIDGE);
                } else if (documentIds.size() == 1) {
                    validas.detector = new RectangleDocumentDetector(BRIDGE);
                } else {
                    validas.detector = new AdaptiveDocumentDetector(BRIDGE);
                }
                validas.detectorKey = key;
            }
            BaseDetector detector = validas.detector;
            detector.setOrientation(rotation);
            detector.setScale(rectangleScale);
            detector.setPreviewSize(new Point(width, height));
            detector.setDisplaySize(displaySize);
            List<ValiDasDocument> documents = new ArrayList<>();
            Map<String, VDDocumentDetectorBaseConfiguration> configurationMap = new HashMap<>();
            for (String id : documentIds) {
                documents.add(VDDocumentsDB.getDocumentWithId(validas.context, id));
                configurationMap.put(id, validas.configuration(id, side));
            }
            // Every second frame may be spent on the template detector's rectangle fusion
            validas.frames++;
            return detector.detectDocument(documents, frame, configurationMap, width, height, rotation, true,
                    validas.frames % 2 == 0, brightsCheck);
        }
    }

    /**
     * The rect of the document's side in a captured JPEG (in the JPEG as stored), found by its
     * template, or null.
     */
    public static Rect searchDocumentInImage(Context context, Point displaySize, Point correctedDisplaySize,
            String documentId, VDDocumentsDB.CaptureSide side, byte[] data, int width, int height, int degrees) {
        ValiDas validas = getInstance(context);
        synchronized (validas) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(width, height) / options.inSampleSize > SEARCH_SIDE) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            // Each picture is searched afresh, with the template of its own document and side
            if (validas.searchDetector == null) {
                validas.searchDetector = new TemplateDocumentDetector(BRIDGE);
            } else {
                validas.searchDetector.releaseDetectors();
            }
            Rect rect = validas.searchDetector.detectInFrame(pixels, validas.configuration(documentId, side),
                    bitmap.getWidth(), bitmap.getHeight(), degrees);
            bitmap.recycle();
            if (rect != null) {
                int s = options.inSampleSize;
                rect = new Rect(rect.left * s, rect.top * s, rect.right * s, rect.bottom * s);
            }
            return rect;
        }
    }

    /**
     * Cuts the documents out of a captured JPEG: the picture itself first, then a JPEG of each
     * document found, those touching the reference rect (when given) first; empty when none is
     * found.
     */
    public static List<byte[]> searchVariousDocumentWithAnalysisAndCutInImage(Context context, Point correctedDisplaySize,
            byte[] data, int width, int height, int rotation, Rect reference) {
        ValiDas validas = getInstance(context);
        synchronized (validas) {
            if (validas.regionDetector == null) {
                validas.regionDetector = new RectangleDocumentDetector(BRIDGE);
            }
            // Halvings that bring the picture down to the searched size
            int step = 0;
            while (Math.max(width, height) >> step > SEARCH_SIDE) {
                step++;
            }
            return validas.regionDetector.detectRegions(data, width, height, step, reference);
        }
    }

    /**
     * Tracks the face in an NV21 front-camera frame shown on a screen of screenSize: enough
     * frames with a centred face of good size report faceDetected, and each frame the proximity.
     * The face's rect on the screen comes back, or null.
     */
    public static Rect trackFace(byte[] frame, int width, int height, int rotation, Point screenSize) {
        synchronized (instance) {
            FaceTracker tracker = instance.faceTracker();
            tracker.setPreviewSize(screenSize);
            return tracker.trackFace(frame, width, height, rotation, true, "normal");
        }
    }

    /**
     * Locates the face in a frame (NV21 bytes, ARGB pixels or a Bitmap) shown on a screen of
     * screenSize; enough frames without one report faceLost. The face's rect on the screen comes
     * back, or null.
     */
    public static Rect locateFace(Object frame, int width, int height, int rotation, Point screenSize) {
        synchronized (instance) {
            FaceTracker tracker = instance.faceTracker();
            tracker.setPreviewSize(screenSize);
            return tracker.locateFace(frame, width, height, rotation, true);
        }
    }

    private FaceTracker faceTracker() {
        if (faceTracker == null) {
            faceTracker = new FaceTracker(context, BRIDGE);
        }
        return faceTracker;
    }

    /**
     * The detection configuration of the document's side, made once: its template image.
     */
    private VDDocumentDetectorBaseConfiguration configuration(String documentId, VDDocumentsDB.CaptureSide side) {
        String key = documentId + side;
        VDDocumentDetectorBaseConfiguration configuration = configurations.get(key);
        if (configuration == null) {
            ValiDasDocument document = VDDocumentsDB.getDocumentWithId(context, documentId);
            configuration = new VDDocumentDetectorBaseConfiguration(side == VDDocumentsDB.CaptureSide.REVERSE
                    ? document.getTemplateBitmapReverse(context) : document.getTemplateBitmapObverse(context));
            configurations.put(key, configuration);
        }
        return configuration;
    }

    /**
     * Hands the detectors', the frame-rate measurement's and the face tracker's reports to the
     * delegate: a document id becomes a list of that one id, the error id becomes null.
     */
    private static class Bridge implements DetectorListener, FpsCalculator.FpsListener, FaceTracker.FaceTrackerListener {

        @Override
        public void documentTypeFound(String documentId) {
            IValiDas d = delegate;
            if (d != null) {
                d.documentTypeFound(DOCUMENT_ERROR.equals(documentId) ? null : Collections.singletonList(documentId));
            }
        }

        @Override
        public void documentDetectionProgressPercentage(int percentage) {
            IValiDas d = delegate;
            if (d != null) {
                d.documentDetectionProgressPercentage(percentage);
            }
        }

        @Override
        public void templateDistance(VDConstantDefinition.TemplateProximity proximity) {
            IValiDas d = delegate;
            if (d != null) {
                d.templateDistance(proximity);
            }
        }

        @Override
        public void documentDetected(VDConstantDefinition.AnalysisType analysisType) {
            IValiDas d = delegate;
            if (d != null) {
                d.documentDetected(analysisType);
            }
        }

        @Override
        public void brightDetected(List<Rect> rects) {
            IValiDas d = delegate;
            if (d != null) {
                d.brightDetected(rects);
            }
        }

        @Override
        public void finishedFpsCalculation(double rearFps, double frontFps) {
            IValiDas d = delegate;
            if (d != null) {
                d.finishedFpsCalculation(rearFps, frontFps);
            }
        }

        @Override
        public void faceDetected() {
            IValiDas d = delegate;
            if (d != null) {
                d.faceDetected();
            }
        }

        @Override
        public void faceLost() {
            IValiDas d = delegate;
            if (d != null) {
                d.faceLost();
            }
        }
    }

    /**
     * What the library reports while it analyses frames.
     */
    public interface IValiDas {
        /**
         * The light spots of a bright check, in the unrotated preview frame (empty: none).
         */
        void brightDetected(List<Rect> rects);

        void documentDetected(VDConstantDefinition.AnalysisType analysisType);

        void documentDetectionProgressPercentage(int percentage);

        void finishedFpsCalculation(double rearFps, double frontFps);

        void templateDistance(VDConstantDefinition.TemplateProximity proximity);

        /**
         * The candidate the frames show, as a list of one id; null when none of them is found.
         */
        void documentTypeFound(List<String> documentIds);

        void faceDetected();

        void faceLost();
    }

    /**
     * Receives the library's log lines.
     */
    public interface IValiDasLogs {
        void vdLog(String tag, String message);
    }
}
