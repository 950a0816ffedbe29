package com.talbetro.vddocumentcapture.other;

/**
 * The enumerations of document capture.
 */
public final class VDEnums {
    private VDEnums() {
    }

    /** What a captured image shows: side, and whether the flash was used. */
    public enum VDCaptureType {
        VD_OBVERSE_WITHOUT_FLASH, VD_OBVERSE_WITH_FLASH, VD_OBVERSE_PASSPORT_WITHOUT_FLASH, VD_REVERSE_WITHOUT_FLASH, VD_REVERSE_WITH_FLASH
    }

    /** The travel document format (ICAO TD1, TD2, TD3, and the Austrian driving licence). */
    public enum VDDocumentTypeTravel {
        TD1, TD2, TD3, TD_AT_DL
    }

    /** A known document, by the legacy id of the document database. */
    public enum VDDocumentType {
        PASSPORT(1), AT_IDCARD_2002(2), AT_IDCARD_2010(3), AT_DRIVINGLICENSE_2004(4);

        private final int id;

        VDDocumentType(int id) {
            this.id = id;
        }

        /** The document with this legacy id, or null for an unknown id. */
        public static VDDocumentType fromInt(int id) {
            for (VDDocumentType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return null;
        }
    }
}
