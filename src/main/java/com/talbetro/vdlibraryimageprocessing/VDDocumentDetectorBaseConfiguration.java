/*
 * Holds the template bitmap for one document side together with a fixed set of search parameters.
 * Only the template is supplied, by the constructor; every other field keeps its initialiser,
 * because the class has no setters. The template-search values repeat the defaults of
 * DNTemplateDetectorConfiguration, with minScore in place of thresholdMaximumValue. Scale and
 * neighbours repeat the defaults of CascadeConfig, so reading either object gives the same search
 * values.
 */
package com.talbetro.vdlibraryimageprocessing;

import android.graphics.Bitmap;

/**
 * How the detectors search one side of a document: by its template image (null when the side
 * has none), and by a cascade when one is given (none is, so cascade path and file stay null).
 * The defaults suit a card filling a good part of a preview frame.
 */
class VDDocumentDetectorBaseConfiguration {

    private final Bitmap templateImage;
    /**
     * Never assigned, so both cascade fields always stay null.
     */
    private String cascadePath;
    private String cascadeFile;
    private double scale = 1.1;
    private int neighbours = 3;
    private double divisorHeight = 4;
    private double divisorWidth = 4;
    private double xTransformationFactor = 0;
    private double yTransformationFactor = 0;
    private double widthTransformationFactor = 1;
    private double heightTransformationFactor = 1;
    private int pyramidRange = 16;
    private double pyramidFactor = 0.9;
    private boolean gray = true;
    private double roiFactor = 1.0;
    private double minimumFactor = 0.2;
    /**
     * Same value as thresholdMaximumValue in DNTemplateDetectorConfiguration: the lowest match
     * score that counts, on a 0 to 1 scale.
     */
    private double minScore = 0.8;
    private double thresholdArea = 0.01;
    private double previousMargin = 0.25;
    /**
     * A second set of four factors, with the same starting values as the cascade set above, held
     * separately for the template search.
     */
    private double xTemplateTransformationFactor = 0;
    private double yTemplateTransformationFactor = 0;
    private double widthTemplateTransformationFactor = 1;
    private double heightTemplateTransformationFactor = 1;
    /**
     * The document is known by its template, so a detection names it.
     */
    private boolean intelligent = true;

    VDDocumentDetectorBaseConfiguration(Bitmap templateImage) {
        this.templateImage = templateImage;
    }

    Bitmap getTemplateImage() {
        return templateImage;
    }

    String getCascadePath() {
        return cascadePath;
    }

    String getCascadeFile() {
        return cascadeFile;
    }

    double getScale() {
        return scale;
    }

    int getNeighbours() {
        return neighbours;
    }

    double getDivisorHeight() {
        return divisorHeight;
    }

    double getDivisorWidth() {
        return divisorWidth;
    }

    double getXTransformationFactor() {
        return xTransformationFactor;
    }

    double getYTransformationFactor() {
        return yTransformationFactor;
    }

    double getWidthTransformationFactor() {
        return widthTransformationFactor;
    }

    double getHeightTransformationFactor() {
        return heightTransformationFactor;
    }

    int getPyramidRange() {
        return pyramidRange;
    }

    double getPyramidFactor() {
        return pyramidFactor;
    }

    boolean isGray() {
        return gray;
    }

    double getRoiFactor() {
        return roiFactor;
    }

    double getMinimumFactor() {
        return minimumFactor;
    }

    double getMinScore() {
        return minScore;
    }

    double getThresholdArea() {
        return thresholdArea;
    }

    double getPreviousMargin() {
        return previousMargin;
    }

    double getXTemplateTransformationFactor() {
        return xTemplateTransformationFactor;
    }

    double getYTemplateTransformationFactor() {
        return yTemplateTransformationFactor;
    }

    double getWidthTemplateTransformationFactor() {
        return widthTemplateTransformationFactor;
    }

    double getHeightTemplateTransformationFactor() {
        return heightTemplateTransformationFactor;
    }

    /**
     * Always true, as nothing in this class changes the field.
     */
    boolean isIntelligent() {
        return intelligent;
    }
}
