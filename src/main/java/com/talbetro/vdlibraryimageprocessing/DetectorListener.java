package com.talbetro.vdlibraryimageprocessing;

import android.graphics.Rect;

import java.util.List;

/**
 * What a document detector reports while it analyses frames.
 */
interface DetectorListener {
    void documentTypeFound(String documentId);

    void documentDetectionProgressPercentage(int percentage);

    void templateDistance(VDConstantDefinition.TemplateProximity proximity);

    void documentDetected(VDConstantDefinition.AnalysisType analysisType);

    /**
     * The light spots of a bright check, in the coordinates of the unrotated frame; empty when
     * there are none.
     */
    void brightDetected(List<Rect> rects);
}
