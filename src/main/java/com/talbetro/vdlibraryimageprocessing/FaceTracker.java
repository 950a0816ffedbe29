/*
 * Tracks the largest face in front-camera frames and turns the per-frame results into listener
 * events. Each frame goes through detectFace, which builds the cascade detector or rebuilds it for
 * a new frame height and keeps the biggest hit, and then through one of the mapping methods into
 * preview coordinates. trackFace scores the face's centering and size to drive the detection,
 * not-centered and too-far counters, and reports a proximity level on each frame. locateFace
 * drives only the loss counter. Both thresholds are rescaled from the front-camera rate that
 * FpsCalculator measures on each counted call, so counted calls should come once per camera frame.
 */
package com.talbetro.vdlibraryimageprocessing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.talbetro.log.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class FaceTracker extends AbstractViewportSettings{

    private final static String TAG = "k";

    private String cascadePath;
    private String cascadeFile;
    /**
     * Created lazily by prepareDetector and replaced whenever the frame height changes.
     */
    private DNXmlDetector faceDetector = null;
    private FaceTrackerListener listener;

    /**
     * detectionCount must reach this for faceDetected to fire, and a good frame adds 2, so the
     * default 20 takes ten good frames. Each counted trackFace call resets it from the measured
     * fps.
     */
    private int faceDetectionThreshold = 20;
    private int faceLossThreshold = 20;
    /**
     * detectionCount and lossCount drive the listener events. tooFarCount and notCenteredCount
     * only feed notifyProximity, and trackFace caps them at faceDetectionThreshold.
     */
    private int detectionCount = 0;
    private int lossCount = 0;
    private int tooFarCount = 0;
    private int notCenteredCount = 0;
    /**
     * Smallest face area, as a percentage of the preview, that counts as close enough. The tight
     * login type raises it to 11.5, and it keeps that value on later calls.
     */
    private double minFaceAreaPercent = 7;

    /**
     * Height the current detector was built for; prepareDetector rebuilds the detector when a
     * frame has a different height.
     */
    int lastFrameHeight = 0;

    FaceTracker(Context context, FaceTrackerListener listener) {
        this.listener = listener;
        this.cascadePath = "haarcascade_frontalface_alt2.xml";
        this.cascadeFile = ResourceLoader.readResourceText(context, cascadePath);
    }

    /**
     * Euclidean distance between the points as a percentage of length. On a 1080-wide preview,
     * (540,960) and (540,1122) are 162 px apart, which is 15%.
     */
    private double distancePercent(Point p1, Point p2, int length) {
        final double y = Math.pow(p1.y - p2.y, 2);
        final double x = Math.pow(p1.x - p2.x, 2);
        final double distance = Math.sqrt(x + y);
        return (distance / length) * 100;
    }

    /**
     * A 300x400 face in a 1080x1920 preview covers 120000 / 2073600, about 5.8%.
     */
    private float areaPercent(Rect faceRect, Rect cameraRect) {
        final int screenArea = cameraRect.width() * cameraRect.height();
        final int faceArea = faceRect.width() * faceRect.height();
        return faceArea * 100.0F / screenArea;
    }

    /**
     * Scales each axis on its own after forcing the preview to landscape and the image to
     * portrait, so the preview's short side scales x and its long side scales y. With a 1080x1920
     * preview and a 640x480 image, x scales by 1080/480 = 2.25 and y by 1920/640 = 3, so a left of
     * 100 becomes 225.
     */
    private Rect mapToPortraitPreview(Rect rect, int imageWidth, int imageHeight) {
        Rect mappedRect = null;
        if(rect != null){
            int previewWidth = previewSize.x;
            int previewHeight = previewSize.y;
            if (previewWidth <= previewHeight) {
                int temp = previewWidth;
                previewWidth = previewHeight;
                previewHeight = temp;
            }
            if (imageWidth > imageHeight) {
                int temp = imageHeight;
                imageHeight = imageWidth;
                imageWidth = temp;
            }
            double ratioWidth = previewHeight / (double) imageWidth;
            double ratioHeight = previewWidth / (double) imageHeight;
            int left = (int) (rect.left * ratioWidth);
            int top = (int) (rect.top * ratioHeight);
            mappedRect = new Rect(left, top, (int) (rect.width() * ratioWidth) + left, (int) (rect.height() * ratioHeight) + top);
        }
        return mappedRect;
    }

    /**
     * Maps the rect as if the image were scaled uniformly to cover the preview and then
     * center-cropped. A 480x640 image on a 1080x1920 preview gives axis scales 2.25 and 3. The
     * larger one, 3, is used, so the scaled width of 1440 overflows by 360 and 180 is taken off
     * every left. At 90 or 270 degrees the preview sides are swapped first.
     */
    private Rect mapToPreviewCentered(Rect rect, int imageWidth, int imageHeight, int rotation) {
        Rect mappedRect = null;
        if(rect != null){
            int screenWidth = previewSize.x;
            int screenHeight = previewSize.y;
            if (rotation == 90 || rotation == 270) {
                screenWidth = previewSize.y;
                screenHeight = previewSize.x;
            }
            double scaleX = screenWidth / (double)imageWidth;
            double scaleY = screenHeight / (double)imageHeight;
            double scale = Math.max(scaleX, scaleY);
            int left = (int)(rect.left * scale) - (int)((imageWidth * scale - screenWidth) / 2.0);
            int top = (int)(rect.top * scale) - (int)((imageHeight * scale - screenHeight) / 2.0);
            mappedRect = new Rect(left, top, (int)(rect.width() * scale) + left, (int)(rect.height() * scale) + top);
        }
        return mappedRect;
    }

    /**
     * Sorts the detector's list in place in ascending area order, so the returned rect is the one
     * with the largest area, the user's face nearest the camera.
     */
    private Rect detectFace(Object imageData, int width, int height, int rotation) {
        prepareDetector(width, height);
        List<Rect> rects = faceDetector.detect(imageData, width, height, rotation, 1.1);
        if (rects != null && !rects.isEmpty()) {
            List<Rect> sortedRects = sortByArea(rects);
            return sortedRects.get(sortedRects.size() - 1);
        }
        return null;
    }

    /**
     * Limits hits to between a fifth and two thirds of the frame on each axis: a 640x480 frame
     * allows widths 128 to 426 and heights 96 to 320. If a setter throws, the error is logged and
     * the partly filled config is still returned.
     */
    private CascadeConfig createCascadeConfig(int width, int height) {
        CascadeConfig cascadeConfig = new CascadeConfig();
        try {
            cascadeConfig.setScale(1.1);
            cascadeConfig.setNeighbours(2);
            cascadeConfig.setMinHeight(height / 5);
            cascadeConfig.setMinWidth(width / 5);
            cascadeConfig.setMaxHeight((int) (height / 1.5));
            cascadeConfig.setMaxWidth((int) (width / 1.5));
            cascadeConfig.setCascadeFile(cascadeFile);
            cascadeConfig.setCascadePath(cascadePath);
            cascadeConfig.setXTransformationFactor(0.0);
            cascadeConfig.setYTransformationFactor(0.0);
            cascadeConfig.setWidthTransformationFactor(1.0);
            cascadeConfig.setHeightTransformationFactor(1.0);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return cascadeConfig;
    }

    /**
     * Builds the detector on first use, which also resets detectionCount. After that it rebuilds
     * only on a height change, so a change of width alone keeps the old size limits.
     */
    private void prepareDetector(int width, int height){
        if(faceDetector == null){
            detectionCount = 0;
            faceDetector = new DNXmlDetector(createCascadeConfig(width, height));
        }else{
            if(lastFrameHeight != height){
                lastFrameHeight = height;
                faceDetector = release(faceDetector);
                faceDetector = new DNXmlDetector(createCascadeConfig(width, height));
            }
        }
    }

    /**
     * Reaching the threshold fires faceDetected and zeroes the detection, not-centered and too-far
     * counters, so the next detection needs a fresh run.
     */
    private void increaseDetectionCount() {
        detectionCount +=2;
        if (detectionCount >= faceDetectionThreshold) {
            detectionCount = 0;
            notCenteredCount = 0;
            tooFarCount = 0;
            listener.faceDetected();
        }
    }

    /**
     * Each miss adds one; at faceLossThreshold faceLost fires and the count starts again at 0.
     */
    private void increaseLossCount() {
        lossCount++;
        if (lossCount >= faceLossThreshold) {
            lossCount = 0;
            listener.faceLost();
        }
    }

    private void updateFaceDetectionThreshold(){
        // The cast applies to the fps before the multiplication, so 4.8 fps gives 4 * 5 = 20.
        faceDetectionThreshold = (int) FpsCalculator.getFrontCameraFps() * 5;
    }

    private void updateFaceLossThreshold(){
        // 4 fps gives 7, while 2 fps gives 3, which is raised to the floor of 5.
        faceLossThreshold = (int) (FpsCalculator.getFrontCameraFps() * 1.75);
        if(faceLossThreshold < 5){
            faceLossThreshold = 5;
        }
    }

    /**
     * Detection progress is checked first, so any positive detectionCount outranks the other
     * counters. At threshold 20 the cut-offs are: above 13.2 very close, above 6.6 middle, above
     * 0.4 far (any nonzero count, since it moves in steps of 2), then above 6 for extremely far
     * and then for not centered.
     */
    private void notifyProximity() {
        VDConstantDefinition.TemplateProximity templateProximity;
        if (detectionCount > faceDetectionThreshold * 0.66) {
            templateProximity = VDConstantDefinition.TemplateProximity.VERY_CLOSE;
        } else if (detectionCount > faceDetectionThreshold * 0.33) {
            templateProximity = VDConstantDefinition.TemplateProximity.MIDDLE_DISTANCE;
        } else if (detectionCount > faceDetectionThreshold * 0.02) {
            templateProximity = VDConstantDefinition.TemplateProximity.FAR;
        } else if (tooFarCount > faceDetectionThreshold * 0.30) {
            templateProximity = VDConstantDefinition.TemplateProximity.EXTREMELY_FAR;
        } else if (notCenteredCount > faceDetectionThreshold * 0.30) {
            templateProximity = VDConstantDefinition.TemplateProximity.NOT_CENTERED;
        } else {
            templateProximity = VDConstantDefinition.TemplateProximity.NOT_FOUND;
        }
        listener.templateDistance(templateProximity);
    }

    private void releaseDetector() {
        faceDetector = release(faceDetector);
    }

    private List<Rect> sortByArea(List<Rect> rects) {
        AreaComparator areaComparator = new AreaComparator();
        Collections.sort(rects, areaComparator);
        return rects;
    }

    /**
     * Scales each axis separately from image size to preview size, swapping the preview sides at
     * 90 or 270 degrees; a null rect gives null.
     */
    private Rect mapToPreview(Rect rect, int imageWidth, int imageHeight, int rotation) {
        Rect mappedRect = null;
        if(rect != null){
            int screenWidth = previewSize.x;
            int screenHeight = previewSize.y;
            if (rotation == 90 || rotation == 270) {
                screenWidth = previewSize.y;
                screenHeight = previewSize.x;
            }
            double ratioWidth = screenWidth / (double) imageWidth;
            double ratioHeight = screenHeight / (double) imageHeight;
            int left = (int) (rect.left * ratioWidth);
            int top = (int) (rect.top * ratioHeight);
            mappedRect = new Rect(left, top, (int) (rect.width() * ratioWidth) + left, (int) (rect.height() * ratioHeight) + top);
        }
        return mappedRect;
    }

    /**
     * Steps by 2 to match increaseDetectionCount, and stops at 0.
     */
    private void decreaseDetectionCount() {
        detectionCount -=2;
        if (detectionCount < 0) {
            detectionCount = 0;
        }
    }

    private void decreaseLossCount() {
        lossCount--;
        if (lossCount < 0) {
            lossCount = 0;
        }
    }

    /**
     * Runs one detection on a still bitmap at rotation 0, releasing the shared detector before and
     * after it.
     */
    Rect detectFaceInBitmap(Bitmap bitmap) {
        final int imageWidth = bitmap.getWidth();
        final int imageHeight = bitmap.getHeight();
        releaseDetector();
        Rect rect = detectFace(bitmap, imageWidth, imageHeight, 0);
        releaseDetector();
        return rect;
    }

    /**
     * A hit lowers lossCount by one and a miss raises it, so faceLost fires once misses have run
     * faceLossThreshold ahead of hits. With updateCounters false, no fps or counters change;
     * updateCounters is unboxed, so it must not be null.
     */
    Rect locateFace(Object imageData, int imageWidth, int imageHeight, int rotation, final Boolean updateCounters) {
        Rect mappedRect = null;
        if(updateCounters) {
            FpsCalculator.updateFps(VDConstantDefinition.CameraType.FRONT_CAMERA);
            updateFaceLossThreshold();
        }
        Rect detectedRect = detectFace(imageData, imageWidth, imageHeight, rotation);
        // int[] data is mapped with rotation 0, although detection above still got the caller's
        // rotation.
        if (imageData instanceof int[]) {
            rotation = 0;
        }
        if (detectedRect != null) {
            mappedRect = mapToPreviewCentered(detectedRect, imageWidth, imageHeight, rotation);
            if (mappedRect == null) {
                if (updateCounters) {
                    increaseLossCount();
                }
            } else if (updateCounters) {
                decreaseLossCount();
            }
        } else if (updateCounters) {
            increaseLossCount();
        }
        return mappedRect;
    }

    /**
     * With updateCounters, the face is judged on the portrait mapping in a fixed order. A face too
     * far off center counts as not centered; otherwise an area under minFaceAreaPercent counts as
     * too far. Only a centered face that is large enough advances detection. A frame with no face
     * lowers all three counters by 2. loginType is read only when counters update.
     */
    Rect trackFace(byte[] bytes, int imageWidth, int imageHeight, int rotation, final Boolean updateCounters, String loginType) {
        if(updateCounters) {
            FpsCalculator.updateFps(VDConstantDefinition.CameraType.FRONT_CAMERA);
            updateFaceDetectionThreshold();
        }
        // A null frame clears the centering and distance counters and returns before any proximity
        // is reported.
        if(bytes == null) {
            if (updateCounters) {
                tooFarCount = 0;
                notCenteredCount = 0;
                decreaseDetectionCount();
            }
            return null;
        }
        Rect detectedRect = detectFace(bytes, imageWidth, imageHeight, rotation);
        if (detectedRect != null) {
            Rect rect = mapToPortraitPreview(detectedRect, imageWidth, imageHeight);
            if (updateCounters) {
                int screenWidth = previewSize.x;
                int screenHeight = previewSize.y;
                Point detectedFacePoint = new Point(rect.centerX(), rect.centerY());
                Point screenCenterPoint = new Point(screenWidth / 2, screenHeight / 2);
                float faceToScreenPercentage = areaPercent(rect, new Rect(0, 0, screenWidth, screenHeight));
                double percentFaceToCenter = distancePercent(screenCenterPoint, detectedFacePoint, screenWidth);
                if(loginType.equalsIgnoreCase("tight")){
                    minFaceAreaPercent = 11.5;
                }
                // On a 1080-wide preview, a face center more than 162 px from the preview center
                // fails here, before its size is checked.
                if (percentFaceToCenter > 15) {
                    notCenteredCount++;
                    if (notCenteredCount > faceDetectionThreshold) {
                        notCenteredCount = faceDetectionThreshold;
                    }
                    tooFarCount--;
                    if (tooFarCount < 0) {
                        tooFarCount = 0;
                    }
                    decreaseDetectionCount();
                } else if (faceToScreenPercentage < minFaceAreaPercent) {
                    tooFarCount++;
                    if (tooFarCount > faceDetectionThreshold) {
                        tooFarCount = faceDetectionThreshold;
                    }
                    notCenteredCount--;
                    if (notCenteredCount < 0) {
                        notCenteredCount = 0;
                    }
                    decreaseDetectionCount();
                } else {
                    tooFarCount--;
                    notCenteredCount--;
                    if (tooFarCount < 0) {
                        tooFarCount = 0;
                    }
                    if (notCenteredCount < 0) {
                        notCenteredCount = 0;
                    }
                    increaseDetectionCount();
                }
            }
        } else if (updateCounters) {
            decreaseDetectionCount();
            tooFarCount -= 2;
            notCenteredCount -= 2;
            if (tooFarCount < 0) {
                tooFarCount = 0;
            }
            if (notCenteredCount < 0) {
                notCenteredCount = 0;
            }
        }
        // The returned rect uses the rotation-aware per-axis mapping, not the portrait mapping
        // used for scoring; it is null when no face was found.
        Rect mappedRect = mapToPreview(detectedRect, imageWidth, imageHeight, rotation);
        notifyProximity();
        return mappedRect;
    }

    void destroy() {
        listener = null;
        releaseDetector();
    }

    /**
     * Thresholds, minFaceAreaPercent and the detector are left unchanged.
     */
    public void resetFaceCounters() {
        detectionCount = 0;
        lossCount = 0;
        tooFarCount = 0;
        notCenteredCount = 0;
    }

    /**
     * Ascending by width times height, so the largest rect comes last.
     */
    private static class AreaComparator implements Comparator<Rect> {

        @Override
        public int compare(Rect o1, Rect o2) {
            return Integer.compare(o1.width() * o1.height(), o2.width() * o2.height());
        }
    }

    public interface FaceTrackerListener {
        void faceDetected();
        void faceLost();
        void templateDistance(VDConstantDefinition.TemplateProximity proximity);
    }
}
