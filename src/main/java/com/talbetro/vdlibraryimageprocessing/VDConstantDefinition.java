package com.talbetro.vdlibraryimageprocessing;

/**
 * The constants the image-processing library reports and takes.
 */
public final class VDConstantDefinition {
    private VDConstantDefinition() {
    }

    /**
     * Where the found document, or face, stands against the template.
     */
    public enum TemplateProximity {
        CENTERED,
        NOT_CENTERED,
        EXTREMELY_CLOSE,
        VERY_CLOSE,
        MIDDLE_DISTANCE,
        FAR,
        EXTREMELY_FAR,
        NOT_FOUND,
        ERROR
    }

    /**
     * How a frame is searched: by the document's outline, a cascade, or its template image.
     */
    public enum DetectionMode {
        RECTANGLE,
        XML,
        TEMPLATE
    }

    /**
     * What a completed detection found: a rectangle of unknown type, or a document of the
     * candidates being searched.
     */
    public enum AnalysisType {
        RECTANGLE_BOX_OBVERSE,
        DOCUMENT_OBVERSE
    }

    public enum CameraType {
        BACK_CAMERA,
        FRONT_CAMERA
    }
}
