package com.talbetro.vdlibraryimageprocessing;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The counters and helpers a document detector scores frames with. Each frame on target adds to
 * documentScore; reaching threshold completes the detection. farCount and closeCount count
 * frames with the document too small or too large, and report it once they pass a fifth of the
 * threshold.
 */
abstract class BaseDetector extends AbstractViewportSettings {

    final DetectorListener listener;
    List<ValiDasDocument> documents = new ArrayList<>();
    int documentScore = 0;
    int threshold = 10;
    int farCount = 0;
    int closeCount = 0;
    int skipCount = 0;
    int stillCount = 0;
    /**
     * Frames on target since the last miss.
     */
    int frameCount = 0;
    /**
     * Detection frames since the last bright check.
     */
    int brightHits = 0;
    boolean brightsDetected = false;
    boolean brightCheckEnabled = false;
    Rect lastDocumentRect;

    BaseDetector(DetectorListener listener) {
        this.listener = listener;
    }

    /**
     * Analyses one frame of the given documents and returns the document's rect in the upright
     * frame, or null.
     */
    public abstract Rect detectDocument(List<ValiDasDocument> documents, byte[] frame,
            Map<String, VDDocumentDetectorBaseConfiguration> configurations, int frameWidth, int frameHeight,
            int rotation, boolean winnerFound, boolean hasCloseFrame, boolean needBrightsCheck);

    /**
     * Releases the native detectors; the next frame builds them again.
     */
    protected abstract void releaseDetectors();

    /**
     * Reports the progress, and NOT_FOUND while there is little progress and neither counter
     * says too far or too close; completes the detection once the score reaches the threshold.
     */
    protected void updateProgress() {
        int percentage = getProgressPercentage();
        listener.documentDetectionProgressPercentage(percentage);
        if (percentage < 25 && !brightsDetected
                && farCount <= 0.2 * threshold && closeCount <= 0.2 * threshold) {
            listener.templateDistance(VDConstantDefinition.TemplateProximity.NOT_FOUND);
        }
        if (documentScore >= threshold) {
            completeDetection();
        }
    }

    protected int getProgressPercentage() {
        return Math.min(100, documentScore * 100 / threshold);
    }

    protected void resetDetection() {
        resetCounters();
        brightHits = 0;
        brightsDetected = false;
        lastDocumentRect = null;
    }

    /**
     * Detection frames between two bright checks.
     */
    protected int getStep() {
        return 5;
    }

    /**
     * For a frame that counts, the threshold follows the rear camera's frame rate: a third of a
     * second of frames on target (10 at 30 fps).
     */
    void updateThreshold(boolean winnerFound) {
        if (winnerFound) {
            threshold = Math.max(1, (int) Math.round(FpsCalculator.getBackCameraFps() / 3));
        }
    }

    /**
     * The largest rect that does not fill the frame (an outline covering 90% of it is the frame's
     * own edge), or null.
     */
    Rect findDocumentRect(List<Rect> rects, int frameWidth, int frameHeight) {
        if (rects != null) {
            for (Rect rect : sortBySize(new ArrayList<>(rects))) {
                if ((long) rect.width() * rect.height() < 0.9 * frameWidth * frameHeight) {
                    return rect;
                }
            }
        }
        return null;
    }

    void recordMiss() {
        frameCount = 0;
    }

    void increaseFrameCount() {
        frameCount++;
    }

    void decreaseSkipCount() {
        skipCount = Math.max(0, skipCount - 1);
    }

    void increaseDocumentScore() {
        documentScore++;
    }

    void decreaseDocumentScore() {
        documentScore = Math.max(0, documentScore - 1);
    }

    void decreaseFarCount() {
        farCount = Math.max(0, farCount - 1);
    }

    void decreaseCloseCount() {
        closeCount = Math.max(0, closeCount - 1);
    }

    /**
     * Counts a frame with the document too small, up to the threshold.
     */
    void incrementFarCount() {
        farCount = Math.min(threshold, farCount + 1);
        if (farCount > 0.2 * threshold) {
            listener.templateDistance(VDConstantDefinition.TemplateProximity.EXTREMELY_FAR);
        }
    }

    /**
     * Counts a frame with the document too large, up to the threshold.
     */
    void incrementCloseCount() {
        closeCount = Math.min(threshold, closeCount + 1);
        if (closeCount > 0.2 * threshold) {
            listener.templateDistance(VDConstantDefinition.TemplateProximity.EXTREMELY_CLOSE);
        }
    }

    /**
     * Reports full progress and the document, then starts counting again.
     */
    void completeDetection() {
        listener.documentDetectionProgressPercentage(100);
        listener.documentDetected(VDConstantDefinition.AnalysisType.DOCUMENT_OBVERSE);
        resetCounters();
    }

    void resetCounters() {
        documentScore = 0;
        farCount = 0;
        closeCount = 0;
        skipCount = 0;
        stillCount = 0;
        frameCount = 0;
    }

    /**
     * Largest area first; null stays null.
     */
    List<Rect> sortBySize(List<Rect> rects) {
        if (rects != null) {
            Collections.sort(rects, new Comparator<Rect>() {
                @Override
                public int compare(Rect a, Rect b) {
                    return Long.compare((long) b.width() * b.height(), (long) a.width() * a.height());
                }
            });
        }
        return rects;
    }

    /**
     * Keeps the rects at least as wide as they are tall; null stays null.
     */
    List<Rect> filterLandscape(List<Rect> rects) {
        if (rects == null) {
            return null;
        }
        List<Rect> landscape = new ArrayList<>();
        for (Rect rect : rects) {
            if (rect.width() >= rect.height()) {
                landscape.add(rect);
            }
        }
        return landscape;
    }

    boolean isBrightCheckReady() {
        return brightCheckEnabled && brightHits >= getStep();
    }

    /**
     * Looks for light spots in the frame's luminance and reports them (an empty list clears
     * them). The rects are in the unrotated frame.
     */
    void checkBrights(byte[] frame, int frameWidth, int frameHeight, int rotation) {
        brightHits = 0;
        List<Rect> spots = DocumentImage.findBrightSpots(frame, frameWidth, frameHeight);
        brightsDetected = !spots.isEmpty();
        listener.brightDetected(spots);
    }
}
