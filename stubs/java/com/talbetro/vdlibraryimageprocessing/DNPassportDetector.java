package com.talbetro.vdlibraryimageprocessing;

import android.graphics.Rect;

import org.opencv.core.Mat;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the native passport detector of the image-processing library, which cannot be
 * had: finds the outline of an open passport's data page (proportion 1.42) with OpenCV.
 */
class DNPassportDetector extends DNDetector {

    private static final double PROPORTION = 1.42;

    /**
     * The outlines in the upright NV21 frame whose proportion is within the tolerance factor of
     * a passport's; a single empty rect when there is none, as the native detector answers.
     */
    List<Rect> detect(byte[] frame, int width, int height, int rotation, double tolerance) {
        Mat gray = toMat(frame, width, height, rotation, true);
        List<Rect> passports = new ArrayList<>();
        for (Rect rect : findQuadrilaterals(gray)) {
            double proportion = (double) rect.width() / rect.height();
            if (proportion >= PROPORTION / tolerance && proportion <= PROPORTION * tolerance) {
                passports.add(rect);
            }
        }
        gray.release();
        if (passports.isEmpty()) {
            passports.add(new Rect());
        }
        return passports;
    }
}
