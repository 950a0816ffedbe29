package com.talbetro.vdlibraryimageprocessing;

/**
 * How the template detector searches a frame: pyramidRange template sizes, each pyramidFactor
 * times the last, from the width of the searched region down to minimumFactor of it; the
 * centred roiFactor part of the frame is searched, or the last hit grown by previousMargin. A
 * match counts from a score of thresholdMaximumValue (0 to 1) and an area of thresholdArea of
 * the frame. The inherited transformation turns the match into the rect reported.
 */
class DNTemplateDetectorConfiguration extends ImageTransformation {

    int pyramidRange = 16;
    double pyramidFactor = 0.9;
    boolean gray = true;
    double roiFactor = 1.0;
    double minimumFactor = 0.2;
    double thresholdMaximumValue = 0.8;
    double thresholdArea = 0.01;
    double previousMargin = 0.25;

    void setPyramidRange(int pyramidRange) {
        this.pyramidRange = pyramidRange;
    }

    void setPyramidFactor(double pyramidFactor) {
        this.pyramidFactor = pyramidFactor;
    }

    void setGray(boolean gray) {
        this.gray = gray;
    }

    void setRoiFactor(double roiFactor) {
        this.roiFactor = roiFactor;
    }

    void setMinimumFactor(double minimumFactor) {
        this.minimumFactor = minimumFactor;
    }

    void setThresholdMaximumValue(double thresholdMaximumValue) {
        this.thresholdMaximumValue = thresholdMaximumValue;
    }

    void setThresholdArea(double thresholdArea) {
        this.thresholdArea = thresholdArea;
    }

    void setPreviousMargin(double previousMargin) {
        this.previousMargin = previousMargin;
    }
}
