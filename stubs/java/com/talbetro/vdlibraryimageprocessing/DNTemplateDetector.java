package com.talbetro.vdlibraryimageprocessing;

import android.graphics.Bitmap;
import android.graphics.Rect;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the native template detector of the image-processing library, which cannot be
 * had: finds a document by its template image with OpenCV's normalised template matching over a
 * pyramid of template sizes, as its configuration says.
 */
class DNTemplateDetector extends DNDetector {

    /**
     * Width the frame is searched at.
     */
    private static final int WORK_WIDTH = 320;

    private final DNTemplateDetectorConfiguration configuration;
    private Mat template;
    /**
     * The last match, in the searched image; the next frame searches around it first.
     */
    private Rect previous;

    DNTemplateDetector(DNTemplateDetectorConfiguration configuration, Bitmap templateImage) {
        this.configuration = configuration;
        if (templateImage != null) {
            template = toMat(templateImage, 0, 0, 0, configuration.gray);
        }
    }

    /**
     * The best match of the template in the upright frame, as a list of one rect, or an empty
     * list when no size scores thresholdMaximumValue. The fifth argument, the cascade scale step
     * of the native interface, is not used: the pyramid comes from the configuration.
     */
    List<Rect> detect(Object frame, int width, int height, int rotation, double scaleFactor) {
        List<Rect> rects = new ArrayList<>();
        if (template == null) {
            return rects;
        }
        Mat image = toMat(frame, width, height, rotation, configuration.gray);
        double ratio = Math.min(1.0, (double) WORK_WIDTH / image.cols());
        Mat small = new Mat();
        Imgproc.resize(image, small, new Size(Math.round(image.cols() * ratio), Math.round(image.rows() * ratio)), 0, 0, Imgproc.INTER_AREA);
        image.release();
        Rect region;
        if (previous != null) {
            region = new Rect(previous);
            region.inset((int) -Math.round(previous.width() * configuration.previousMargin),
                    (int) -Math.round(previous.height() * configuration.previousMargin));
        } else {
            int marginX = (int) Math.round(small.cols() * (1 - configuration.roiFactor) / 2);
            int marginY = (int) Math.round(small.rows() * (1 - configuration.roiFactor) / 2);
            region = new Rect(marginX, marginY, small.cols() - marginX, small.rows() - marginY);
        }
        region.intersect(0, 0, small.cols(), small.rows());
        Mat searched = small.submat(region.top, region.bottom, region.left, region.right);
        double aspect = (double) template.cols() / template.rows();
        double bestScore = -1;
        Rect best = null;
        Mat sized = new Mat();
        Mat result = new Mat();
        for (int level = 0; level < configuration.pyramidRange; level++) {
            double templateWidth = region.width() * Math.pow(configuration.pyramidFactor, level);
            if (templateWidth < configuration.minimumFactor * small.cols()) {
                break;
            }
            int w = (int) Math.round(templateWidth);
            int h = (int) Math.round(templateWidth / aspect);
            if (h > region.height() || h < 4) {
                continue;
            }
            Imgproc.resize(template, sized, new Size(w, h), 0, 0, Imgproc.INTER_AREA);
            Imgproc.matchTemplate(searched, sized, result, Imgproc.TM_CCOEFF_NORMED);
            Core.MinMaxLocResult match = Core.minMaxLoc(result);
            if (match.maxVal > bestScore) {
                bestScore = match.maxVal;
                int left = region.left + (int) match.maxLoc.x;
                int top = region.top + (int) match.maxLoc.y;
                best = new Rect(left, top, left + w, top + h);
            }
        }
        sized.release();
        result.release();
        searched.release();
        boolean found = best != null && bestScore >= configuration.thresholdMaximumValue
                && best.width() * best.height() >= configuration.thresholdArea * small.cols() * small.rows();
        small.release();
        previous = found ? best : null;
        if (found) {
            Rect rect = new Rect((int) Math.round(best.left / ratio), (int) Math.round(best.top / ratio),
                    (int) Math.round(best.right / ratio), (int) Math.round(best.bottom / ratio));
            rects.add(transform(rect, configuration));
        }
        return rects;
    }

    @Override
    void release() {
        if (template != null) {
            template.release();
            template = null;
        }
    }
}
