package com.talbetro.vdlibraryimageprocessing;

import android.graphics.Rect;

import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the native cascade detector of the image-processing library, which cannot be
 * had: finds objects with an OpenCV cascade classifier read from the cascade's XML text.
 */
class DNXmlDetector extends DNDetector {

    private final CascadeConfig configuration;
    private CascadeClassifier classifier;

    /**
     * Loads the cascade of the configuration (its XML text, written to a file of the temporary
     * directory for OpenCV to read); with none, nothing is ever found.
     */
    DNXmlDetector(CascadeConfig configuration) {
        this.configuration = configuration;
        if (configuration.cascadeFile != null) {
            try {
                File file = new File(System.getProperty("java.io.tmpdir"),
                        Integer.toHexString(configuration.cascadeFile.hashCode()) + "-" + new File(configuration.cascadePath).getName());
                if (!file.exists()) {
                    File part = File.createTempFile("cascade", ".xml");
                    Files.write(part.toPath(), configuration.cascadeFile.getBytes(StandardCharsets.UTF_8));
                    part.renameTo(file);
                }
                classifier = new CascadeClassifier(file.getPath());
                if (classifier.empty()) {
                    classifier = null;
                }
            } catch (IOException e) {
                classifier = null;
            }
        }
    }

    /**
     * The objects in the upright frame (NV21 bytes, ARGB pixels or a Bitmap), searched with the
     * given scale step between the configured smallest and largest sizes (taken for the frame
     * before rotation), each turned by the configuration's transformation.
     */
    List<Rect> detect(Object frame, int width, int height, int rotation, double scaleFactor) {
        List<Rect> rects = new ArrayList<>();
        if (classifier == null) {
            return rects;
        }
        Mat gray = toMat(frame, width, height, rotation, true);
        Imgproc.equalizeHist(gray, gray);
        boolean turned = rotation % 180 != 0;
        Size minSize = turned ? new Size(configuration.minHeight, configuration.minWidth) : new Size(configuration.minWidth, configuration.minHeight);
        Size maxSize = turned ? new Size(configuration.maxHeight, configuration.maxWidth) : new Size(configuration.maxWidth, configuration.maxHeight);
        MatOfRect found = new MatOfRect();
        classifier.detectMultiScale(gray, found, scaleFactor, configuration.neighbours, 0, minSize, maxSize);
        for (org.opencv.core.Rect rect : found.toArray()) {
            rects.add(transform(toRect(rect), configuration));
        }
        found.release();
        gray.release();
        return rects;
    }

    @Override
    void release() {
        classifier = null;
    }
}
