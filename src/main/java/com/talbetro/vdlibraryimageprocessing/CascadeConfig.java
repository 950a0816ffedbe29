package com.talbetro.vdlibraryimageprocessing;

/**
 * How a cascade detector searches a frame: its cascade (file name and XML text), the scale step
 * and neighbours of the search, and the smallest and largest object in pixels. The inherited
 * transformation turns the object found into the rect reported.
 */
class CascadeConfig extends ImageTransformation {

    double scale = 1.1;
    int neighbours = 3;
    int minHeight;
    int minWidth;
    int maxHeight;
    int maxWidth;
    String cascadePath;
    String cascadeFile;

    void setScale(double scale) {
        this.scale = scale;
    }

    void setNeighbours(int neighbours) {
        this.neighbours = neighbours;
    }

    void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }

    void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }

    void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    void setCascadePath(String cascadePath) {
        this.cascadePath = cascadePath;
    }

    /**
     * The cascade's XML text.
     */
    void setCascadeFile(String cascadeFile) {
        this.cascadeFile = cascadeFile;
    }
}
