package com.talbetro.vdlibraryimageprocessing;

import android.graphics.Bitmap;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the common part of the image-processing library's native detector core, which
 * cannot be had: the frame formats the detectors take and their release, done with OpenCV.
 * Frames come as NV21 bytes (or JPEG bytes), ARGB pixels (int[]) or a Bitmap, and are turned
 * upright by the given rotation (clockwise degrees) before any search; rects come back in the
 * upright frame.
 */
abstract class DNDetector {

    static {
        nu.pattern.OpenCV.loadLocally();
    }

    /**
     * Frees the native memory the detector holds.
     */
    void release() {
    }

    /**
     * The frame as a gray or BGR image, turned upright.
     */
    static Mat toMat(Object frame, int width, int height, int rotation, boolean gray) {
        Mat image;
        if (frame instanceof Bitmap) {
            Bitmap bitmap = (Bitmap) frame;
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            image = fromArgb(pixels, bitmap.getWidth(), bitmap.getHeight(), gray);
        } else if (frame instanceof int[]) {
            image = fromArgb((int[]) frame, width, height, gray);
        } else {
            byte[] bytes = (byte[]) frame;
            if (bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8) {
                image = Imgcodecs.imdecode(new MatOfByte(bytes), gray ? Imgcodecs.IMREAD_GRAYSCALE : Imgcodecs.IMREAD_COLOR);
            } else if (gray) {
                image = new Mat(height, width, CvType.CV_8UC1);
                image.put(0, 0, bytes, 0, width * height);
            } else {
                Mat yuv = new Mat(height * 3 / 2, width, CvType.CV_8UC1);
                yuv.put(0, 0, bytes, 0, width * height * 3 / 2);
                image = new Mat();
                Imgproc.cvtColor(yuv, image, Imgproc.COLOR_YUV2BGR_NV21);
                yuv.release();
            }
        }
        int degrees = ((rotation % 360) + 360) % 360;
        if (degrees != 0) {
            Mat turned = new Mat();
            Core.rotate(image, turned, degrees == 90 ? Core.ROTATE_90_CLOCKWISE
                    : degrees == 180 ? Core.ROTATE_180 : Core.ROTATE_90_COUNTERCLOCKWISE);
            image.release();
            image = turned;
        }
        return image;
    }

    private static Mat fromArgb(int[] pixels, int width, int height, boolean gray) {
        byte[] bytes = new byte[pixels.length * (gray ? 1 : 3)];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = (p >> 16) & 0xff;
            int g = (p >> 8) & 0xff;
            int b = p & 0xff;
            if (gray) {
                bytes[i] = (byte) ((299 * r + 587 * g + 114 * b) / 1000);
            } else {
                bytes[3 * i] = (byte) b;
                bytes[3 * i + 1] = (byte) g;
                bytes[3 * i + 2] = (byte) r;
            }
        }
        Mat image = new Mat(height, width, gray ? CvType.CV_8UC1 : CvType.CV_8UC3);
        image.put(0, 0, bytes);
        return image;
    }

    /**
     * The bounding rects of the convex four-sided outlines of at least a hundredth of the image:
     * edges (Canny) closed by a dilation, outer contours, polygons approximated to 2% of their
     * perimeter.
     */
    static List<android.graphics.Rect> findQuadrilaterals(Mat gray) {
        Mat edges = new Mat();
        Imgproc.GaussianBlur(gray, edges, new Size(5, 5), 0);
        Imgproc.Canny(edges, edges, 40, 120);
        Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 3));
        Imgproc.dilate(edges, edges, kernel);
        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(edges, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        List<android.graphics.Rect> rects = new ArrayList<>();
        double minArea = gray.cols() * gray.rows() / 100.0;
        for (MatOfPoint contour : contours) {
            MatOfPoint2f curve = new MatOfPoint2f(contour.toArray());
            MatOfPoint2f polygon = new MatOfPoint2f();
            Imgproc.approxPolyDP(curve, polygon, 0.02 * Imgproc.arcLength(curve, true), true);
            MatOfPoint corners = new MatOfPoint(polygon.toArray());
            if (corners.total() == 4 && Imgproc.isContourConvex(corners) && Imgproc.contourArea(corners) >= minArea) {
                rects.add(toRect(Imgproc.boundingRect(corners)));
            }
            curve.release();
            polygon.release();
            corners.release();
            contour.release();
        }
        edges.release();
        kernel.release();
        hierarchy.release();
        return rects;
    }

    static android.graphics.Rect toRect(org.opencv.core.Rect rect) {
        return new android.graphics.Rect(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height);
    }

    /**
     * The rect of what was found turned into the rect reported: moved left and up by the x and y
     * factors of its size, and its size multiplied by the width and height factors.
     */
    static android.graphics.Rect transform(android.graphics.Rect rect, ImageTransformation transformation) {
        int width = rect.width();
        int height = rect.height();
        int left = rect.left - (int) Math.round(transformation.getXTransformationFactor() * width);
        int top = rect.top - (int) Math.round(transformation.getYTransformationFactor() * height);
        return new android.graphics.Rect(left, top,
                left + (int) Math.round(width * transformation.getWidthTransformationFactor()),
                top + (int) Math.round(height * transformation.getHeightTransformationFactor()));
    }
}
