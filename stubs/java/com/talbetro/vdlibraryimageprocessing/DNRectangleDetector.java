package com.talbetro.vdlibraryimageprocessing;

import android.graphics.Rect;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stands in for the native rectangle detector of the image-processing library, which cannot be
 * had: finds document outlines (convex four-sided shapes) with OpenCV, and cuts them out of
 * captured pictures.
 */
class DNRectangleDetector extends DNDetector {

    /**
     * The bounding rects of the outlines in the upright frame. The fifth argument, a search
     * centre of the native detector, is not used by this search.
     */
    List<Rect> detect(Object frame, int width, int height, int rotation, double center) {
        Mat gray = toMat(frame, width, height, rotation, true);
        List<Rect> rects = findQuadrilaterals(gray);
        gray.release();
        return rects;
    }

    /**
     * Cuts the documents out of a JPEG of width x height: the picture itself first, then a JPEG
     * of each outline found (searched after step halvings of the picture), those overlapping the
     * region (in width x height, may be null) first and most; empty when none is found.
     */
    List<byte[]> extractRegions(byte[] data, int width, int height, int step, Rect region) {
        Mat image = Imgcodecs.imdecode(new MatOfByte(data), Imgcodecs.IMREAD_COLOR);
        Mat small = new Mat();
        Imgproc.cvtColor(image, small, Imgproc.COLOR_BGR2GRAY);
        for (int i = 0; i < step; i++) {
            Mat half = new Mat();
            Imgproc.pyrDown(small, half);
            small.release();
            small = half;
        }
        final Rect reference = region == null ? null : new Rect(region.left * image.cols() / width,
                region.top * image.rows() / height, region.right * image.cols() / width, region.bottom * image.rows() / height);
        List<Rect> rects = new ArrayList<>();
        for (Rect found : findQuadrilaterals(small)) {
            Rect rect = new Rect(found.left << step, found.top << step, found.right << step, found.bottom << step);
            if (rect.intersect(0, 0, image.cols(), image.rows())) {
                rects.add(rect);
            }
        }
        small.release();
        Collections.sort(rects, new Comparator<Rect>() {
            @Override
            public int compare(Rect a, Rect b) {
                return Long.compare(rank(b, reference), rank(a, reference));
            }
        });
        List<byte[]> regions = new ArrayList<>();
        if (!rects.isEmpty()) {
            regions.add(data);
            for (Rect rect : rects) {
                Mat cut = image.submat(rect.top, rect.bottom, rect.left, rect.right);
                MatOfByte jpeg = new MatOfByte();
                Imgcodecs.imencode(".jpg", cut, jpeg);
                regions.add(jpeg.toArray());
                jpeg.release();
            }
        }
        image.release();
        return regions;
    }

    /**
     * Overlap with the reference first, then area.
     */
    private static long rank(Rect rect, Rect reference) {
        long area = (long) rect.width() * rect.height();
        Rect overlap = new Rect(rect);
        if (reference != null && overlap.intersect(reference)) {
            return ((long) overlap.width() * overlap.height() << 32) + area;
        }
        return area;
    }
}
