/*
 * Finds a document's rectangle in camera frames, trying the candidate documents one at a time in
 * sorted order, each with its own configuration. For the current document, a template-image
 * matcher and a cascade detector take turns while nothing is found. A rectangle detector takes
 * over every call once it has confirmed the document twice. detectDocument picks, per frame,
 * between a bright check, handing off to the rectangle detector, a rectangle check, rectangle
 * fusion after a full pass, or detection followed by scoring when winnerFound is set. Detectors
 * are built lazily, rebuilt on a height change and released whenever the next document is tried.
 */
package com.talbetro.vdlibraryimageprocessing;

import android.graphics.Rect;

import com.talbetro.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class TemplateDocumentDetector extends BaseDetector {

    private final static String TAG = "i";

    /**
     * Cascade scale factor; decayScaleFactor lowers it and resetDetection restores 1.1.
     */
    private double xmlScaleFactor = 1.1;
    private DNTemplateDetector templateDetector = null;
    private RectangleDocumentDetector rectangleDetector = null;
    private DNXmlDetector xmlDetector = null;
    /**
     * Whether the last detection produced a rect; while it is false, resolveDetectionMode switches
     * the mode on each call.
     */
    private boolean documentDetected = false;
    /**
     * RECTANGLE is entered only through fuseRectangles and left only through resetDetection.
     */
    private VDConstantDefinition.DetectionMode detectionMode = VDConstantDefinition.DetectionMode.TEMPLATE;
    private int documentIndex = 0;
    /**
     * Completed passes over all documents; rectangle fusion waits for at least one.
     */
    private int detectionCycles = 0;
    /**
     * Frame height the current template or cascade detector was built for; both kinds share this
     * one field.
     */
    private int lastFrameHeight = 0;
    /**
     * Net rectangle confirmations, never below 0; two switch the mode to RECTANGLE.
     */
    private int rectangleHits = 0;

    public TemplateDocumentDetector(DetectorListener detectorListener) {
        super(detectorListener);
    }

    /**
     * If a setter throws, the error is logged and the detector is still built with the fields set
     * so far.
     */
    private DNTemplateDetector createTemplateDetector(VDDocumentDetectorBaseConfiguration configuration){
        DNTemplateDetectorConfiguration dnTemplateDetectorConfiguration = new DNTemplateDetectorConfiguration();
        try {
            dnTemplateDetectorConfiguration.setPyramidRange(configuration.getPyramidRange());
            dnTemplateDetectorConfiguration.setPyramidFactor(configuration.getPyramidFactor());
            dnTemplateDetectorConfiguration.setGray(configuration.isGray());
            dnTemplateDetectorConfiguration.setRoiFactor(configuration.getRoiFactor());
            dnTemplateDetectorConfiguration.setMinimumFactor(configuration.getMinimumFactor());
            dnTemplateDetectorConfiguration.setThresholdMaximumValue(configuration.getMinScore());
            dnTemplateDetectorConfiguration.setThresholdArea(configuration.getThresholdArea());
            dnTemplateDetectorConfiguration.setPreviousMargin(configuration.getPreviousMargin());
            dnTemplateDetectorConfiguration.setXTransformationFactor(configuration.getXTemplateTransformationFactor());
            dnTemplateDetectorConfiguration.setYTransformationFactor(configuration.getYTemplateTransformationFactor());
            dnTemplateDetectorConfiguration.setWidthTransformationFactor(configuration.getWidthTemplateTransformationFactor());
            dnTemplateDetectorConfiguration.setHeightTransformationFactor(configuration.getHeightTemplateTransformationFactor());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return new DNTemplateDetector(dnTemplateDetectorConfiguration, configuration.getTemplateImage());
    }

    /**
     * Returns null when the cascade path or file is missing or building fails. The minimum size is
     * the frame divided by the configured divisor (for example 1280 / 4 = 320 wide), and the
     * maximum is the whole frame.
     */
    private DNXmlDetector createXmlDetector(int frameWidth, int frameHeight, VDDocumentDetectorBaseConfiguration configuration){
        String cascade = configuration.getCascadePath();
        String cascadeFile = configuration.getCascadeFile();
        DNXmlDetector detector = null;
        if(cascade != null && cascadeFile != null){
            CascadeConfig cascadeConfig = new CascadeConfig();
            try {
                cascadeConfig.setScale(configuration.getScale());
                cascadeConfig.setNeighbours(configuration.getNeighbours());
                cascadeConfig.setMinHeight((int) (frameHeight / configuration.getDivisorHeight()));
                cascadeConfig.setMinWidth((int) (frameWidth / configuration.getDivisorWidth()));
                cascadeConfig.setMaxHeight(frameHeight);
                cascadeConfig.setMaxWidth(frameWidth);
                cascadeConfig.setCascadeFile(cascadeFile);
                cascadeConfig.setCascadePath(cascade);
                cascadeConfig.setXTransformationFactor(configuration.getXTransformationFactor());
                cascadeConfig.setYTransformationFactor(configuration.getYTransformationFactor());
                cascadeConfig.setWidthTransformationFactor(configuration.getWidthTransformationFactor());
                cascadeConfig.setHeightTransformationFactor(configuration.getHeightTransformationFactor());
                detector = new DNXmlDetector(cascadeConfig);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return detector;
    }

    /**
     * While the last call found nothing, XML becomes TEMPLATE if the document has a template
     * image, and any other mode becomes XML if it has a cascade path. With both, undetected frames
     * alternate between them; with only one, the mode settles on it. After a detection the mode is
     * kept.
     */
    private VDConstantDefinition.DetectionMode resolveDetectionMode(VDDocumentDetectorBaseConfiguration configuration, VDConstantDefinition.DetectionMode mode) {
        if (!documentDetected) {
            if (mode == VDConstantDefinition.DetectionMode.XML) {
                if (configuration.getTemplateImage() != null) {
                    mode = VDConstantDefinition.DetectionMode.TEMPLATE;
                }
            } else if (configuration.getCascadePath() != null) {
                mode = VDConstantDefinition.DetectionMode.XML;
            }
        }
        ValiDas.delegateLog("DETECTION_MODE", mode.name());
        return mode;
    }

    /**
     * Example: hit, miss, hit leaves rectangleHits at 1, while two hits in a row switch to
     * RECTANGLE. detectionCycles goes back to 0 either way, so fusion runs again only after
     * another full pass.
     */
    private void fuseRectangles(byte[] bytes, int frameWidth, int frameHeight, int rotation){
        if(detectRectangle(bytes, frameWidth, frameHeight, rotation)){
            ValiDas.delegateLog("RECTANGLES_FUSION", "detected: true");
            rectangleHits += 1;
            if(rectangleHits >= 2){
                detectionMode = VDConstantDefinition.DetectionMode.RECTANGLE;
            }
        }else{
            ValiDas.delegateLog("RECTANGLES_FUSION", "detected: false");
            rectangleHits -= 1;
            if(rectangleHits < 0){
                rectangleHits = 0;
            }
        }
        detectionCycles = 0;
    }

    /**
     * Only the first rect from the rectangle detector counts, and it is judged for centering
     * against the current document's template rect.
     */
    private boolean detectRectangle(byte[] bytes, int frameWidth, int frameHeight, int rotation){
        initRectangleDetector();
        List<Rect> rects = new ArrayList<>();
        List<Rect> detectedRects = rectangleDetector.detectRects(bytes, frameWidth, frameHeight, rotation);
        if(detectedRects != null && !detectedRects.isEmpty()){
            rects.add(detectedRects.get(0));
        }
        Rect rect = findDocumentRect(rects, frameWidth, frameHeight);
        return rectangleDetector.isCentered(rect, frameWidth, frameHeight, calculateTemplateRect(documents.get(documentIndex)));
    }

    /**
     * Built once with this detector's orientation, scale and sizes; later changes to these are not
     * passed on.
     */
    private void initRectangleDetector(){
        if(rectangleDetector == null) {
            rectangleDetector = new RectangleDocumentDetector(listener);
            rectangleDetector.setOrientation(getOrientation());
            rectangleDetector.setScale(getScale());
            rectangleDetector.setPreviewSize(previewSize);
            rectangleDetector.setDisplaySize(displaySize);
        }
    }

    /**
     * With three documents, index 2 becomes 3, wraps to 0, and detectionCycles goes up by one.
     */
    private void advanceDocument(){
        documentIndex++;
        documentScore = 0;
        farCount = 0;
        closeCount = 0;
        skipCount = 0;
        templateDetector = release(templateDetector);
        xmlDetector = release(xmlDetector);
        if(documentIndex == documents.size()){
            documentIndex = 0;
            detectionCycles++;
        }
    }

    /**
     * onRectDetected adds 2 to skipCount per rejected rect, so ten such frames with frameCount at
     * 0 make a check due.
     */
    private boolean isRectangleCheckDue(){
        return skipCount >= 20 && frameCount == 0;
    }

    /**
     * On every third miss since stillCount was last cleared, 3 is taken off documentScore, which
     * stops at 0; a detected rect clears stillCount.
     */
    private void penalizeTracking(){
        stillCount++;
        if (stillCount >= 3) {
            documentScore -= stillCount;
            stillCount = 0;
            if (documentScore < 0) {
                documentScore = 0;
            }
        }
    }

    /**
     * Steps down from 1.1 by 0.01 and restarts at 1.1 once the value drops below 1.07, so a few
     * nearby scales are tried in turn.
     */
    private void decayScaleFactor(){
        xmlScaleFactor -= 0.01;
        if (xmlScaleFactor < 1.07) {
            xmlScaleFactor = 1.1;
        }
    }

    /**
     * Detects with one given configuration, with no scoring, document switching or listener calls.
     * Here the scale steps down after a cascade hit, and documentDetected ends up true exactly
     * when a rect is returned.
     */
    Rect detectInFrame(Object frame, VDDocumentDetectorBaseConfiguration configuration, int frameWidth, int frameHeight, int rotation) {
        FpsCalculator.updateFps(VDConstantDefinition.CameraType.FRONT_CAMERA);
        detectionMode = resolveDetectionMode(configuration, detectionMode);
        List<Rect> detectedRects = detectWithMode(frame, configuration, frameWidth, frameHeight, rotation, xmlScaleFactor, detectionMode);
        if(detectionMode == VDConstantDefinition.DetectionMode.XML && !detectedRects.isEmpty()) {
            decayScaleFactor();
        }
        Rect rect = null;
        if (!detectedRects.isEmpty()) {
            rect = findDocumentRect(detectedRects, frameWidth, frameHeight);
        }else {
            documentDetected = false;
        }
        documentDetected = rect != null;
        return rect;
    }

    @Override
    public Rect detectDocument(List<ValiDasDocument> documents, byte[] bytes, Map<String, VDDocumentDetectorBaseConfiguration> configurations, int frameWidth, int frameHeight, int rotation, boolean winnerFound, boolean hasCloseFrame, boolean needBrightsCheck) {
        brightCheckEnabled = needBrightsCheck;
        // The copy leaves the caller's list in its order; it is rebuilt on every call, so
        // documentIndex relies on the same documents each time.
        this.documents = new ArrayList<>(documents);
        Collections.sort(this.documents, new ValiDasDocument.ValiDasDocumentComparator());
        // Bright check frames skip document detection
        if(isBrightCheckReady()){
            checkBrights(bytes, frameWidth, frameHeight, rotation);
            updateThreshold(winnerFound);
            if(brightsDetected){
                resetCounters();
            }
            updateProgress();
            return null;
        }
        brightHits++;
        // The whole call goes to the rectangle detector, with no configurations and hasCloseFrame
        // false.
        if(detectionMode == VDConstantDefinition.DetectionMode.RECTANGLE){
            ValiDas.delegateLog("DETECTION_MODE", detectionMode.name());
            initRectangleDetector();
            return rectangleDetector.detectDocument(this.documents,bytes, null,
                    frameWidth, frameHeight, rotation, winnerFound, false, brightCheckEnabled);
        }
        // When a check is due, a centered rectangle moves on to the next document and the frame
        // returns null.
        if(isRectangleCheckDue()){
            skipCount = 0;
            if(detectRectangle(bytes, frameWidth, frameHeight, rotation)){
                updateThreshold(winnerFound);
                advanceDocument();
                return null;
            }
        }
        // After at least one full pass, close frames feed rectangle fusion instead of detection.
        if (hasCloseFrame && detectionCycles >= 1) {
            updateThreshold(winnerFound);
            fuseRectangles(bytes, frameWidth, frameHeight, rotation);
            return null;
        }

        // Looked up by the current document's id, so every document needs a configuration entry.
        VDDocumentDetectorBaseConfiguration config = configurations.get(this.documents.get(documentIndex).getId());
        detectionMode = resolveDetectionMode(config, detectionMode);

        List<Rect> detectedRects = detectWithMode(bytes, config, frameWidth, frameHeight, rotation, xmlScaleFactor, detectionMode);
        // Unlike detectInFrame, this steps the scale down after a cascade miss.
        if(detectionMode == VDConstantDefinition.DetectionMode.XML && detectedRects.isEmpty()) {
            decayScaleFactor();
        }

        final Rect documentRect;
        if(detectedRects.isEmpty()){
            documentRect = null;
        }else{
            documentRect = findDocumentRect(detectedRects, frameWidth, frameHeight);
        }
        // Scoring, document switching and listener callbacks happen only when winnerFound is
        // true. Otherwise the rect is just returned.
        if (winnerFound) {
            updateThreshold(winnerFound);
            documentDetected = false;
            if(!detectedRects.isEmpty()) {
                ValiDas.delegateLog("SINGLE_DETECT", this.documents.get(documentIndex).getId());
                onRectDetected(documentRect, frameWidth, frameHeight);
            }else {
                recordMiss();
                penalizeTracking();
                decreaseFarCount();
                decreaseCloseCount();
            }
            // Moves on only in TEMPLATE mode, when the document has no score, almost no far count
            // and no rect this frame; at threshold 20, farCount must be below 2.
            if(documentScore == 0 && farCount < (threshold * 0.1) && detectionMode == VDConstantDefinition.DetectionMode.TEMPLATE && !documentDetected) {
                advanceDocument();
            }
            // At threshold 20, a score above 2 reports the document's id, and a zero score with
            // zero farCount reports "Document_Error".
            if (documentScore > (threshold * 0.1)) {
                listener.documentTypeFound(this.documents.get(documentIndex).getId());
            }  else if(documentScore == 0 && farCount == 0) {
                listener.documentTypeFound("Document_Error");
            }
            updateProgress();
        }
        return documentRect;
    }

    /**
     * int[] frames are passed with rotation 0. Only the detector for the mode is touched, and
     * since lastFrameHeight is shared, whichever detector sees a height change first records it.
     * The template detector always gets scale 1.1 rather than scaleFactor.
     */
    public List<Rect> detectWithMode(Object frame, VDDocumentDetectorBaseConfiguration config, int frameWidth, int frameHeight, int rotation, double scaleFactor, VDConstantDefinition.DetectionMode mode) {
        List<Rect> rects;
        if (frame instanceof int[]) {
            rotation = 0;
        }
        if (mode == VDConstantDefinition.DetectionMode.XML) {
            if (xmlDetector != null) {
                if(lastFrameHeight != frameHeight) {
                    lastFrameHeight = frameHeight;
                    xmlDetector = release(xmlDetector);
                    xmlDetector = createXmlDetector(frameWidth, frameHeight, config);
                }
            } else {
                xmlDetector = createXmlDetector(frameWidth, frameHeight, config);
            }
            // A cascade detector that can't be built finds nothing
            rects = xmlDetector == null ? new ArrayList<Rect>() : xmlDetector.detect(frame, frameWidth, frameHeight, rotation, scaleFactor);
        } else {
            if (templateDetector != null) {
                if(lastFrameHeight != frameHeight) {
                    lastFrameHeight = frameHeight;
                    templateDetector = release(templateDetector);
                    templateDetector = createTemplateDetector(config);
                }
            } else {
                templateDetector = createTemplateDetector(config);
            }
            rects = templateDetector.detect(frame, frameWidth, frameHeight, rotation, 1.1);
        }
        rects = filterLandscape(rects);
        rects = sortBySize(rects);
        return rects;
    }

    /**
     * Scores the rect before checking it against the current document's template rect. The rect is
     * accepted when both size ratios are within 0.8 to 1.15 and its center is off by under 8.5% of
     * the preview width horizontally and 5.5% of it vertically; on a 1080-wide preview, that is
     * under 91.8 and 59.4 px. Null rects are ignored.
     */
    protected void onRectDetected(Rect rect, int frameWidth, int frameHeight) {
        if(rect != null) {
            stillCount = 0;
            increaseDocumentScore();
            documentDetected = true;
            lastDocumentRect = calculateTemplateRect(documents.get(documentIndex));
            // Ratio of the detected size to the expected document size
            float widthFactor = (float) rect.width() / lastDocumentRect.width();
            float heightFactor = (float) rect.height() / lastDocumentRect.height();
            if(!(widthFactor <= 1.15 && heightFactor <= 1.15 && widthFactor >= 0.8 && heightFactor >= 0.8
                    && (((double) Math.abs(lastDocumentRect.centerX() - rect.centerX()) / previewSize.x) * 100) < 8.5
                    && (((double) Math.abs(lastDocumentRect.centerY() - rect.centerY()) / previewSize.x) * 100) < 5.5)) {
                // A rejected rect counts as close only when both ratios exceed 1.15 and as far
                // only when both are under 0.8; anything else lowers both counters, which stop at
                // 0.
                skipCount += 2;
                if (widthFactor > 1.15 && heightFactor > 1.15) {
                    recordMiss();
                    incrementCloseCount();
                    decreaseFarCount();
                } else if (widthFactor < 0.8 && heightFactor < 0.8) {
                    recordMiss();
                    incrementFarCount();
                    decreaseCloseCount();
                } else {
                    recordMiss();
                    farCount--;
                    closeCount--;
                    if (farCount < 0) {
                        farCount = 0;
                    }
                    if (closeCount < 0) {
                        closeCount = 0;
                    }
                }
            } else {
                increaseFrameCount();
                decreaseFarCount();
                decreaseCloseCount();
                decreaseSkipCount();
            }
        }
    }

    @Override
    protected void releaseDetectors() {
        rectangleDetector = release(rectangleDetector);
        templateDetector = release(templateDetector);
        xmlDetector = release(xmlDetector);
    }

    /**
     * Returns to TEMPLATE mode on the first document at scale 1.1, then lets the base class reset
     * its own state.
     */
    @Override
    protected void resetDetection() {
        documentDetected = false;
        detectionMode = VDConstantDefinition.DetectionMode.TEMPLATE;
        documentIndex = 0;
        xmlScaleFactor = 1.1;
        detectionCycles = 0;
        rectangleHits = 0;
        super.resetDetection();
    }
}
