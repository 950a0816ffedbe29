/*
 * Holds a document's description in public fields that callers may read or write directly; each
 * setter only assigns its field without checks, so a null is kept as given.
 */
package com.talbetro.vddocumentcapture.other;

/**
 * A document as the host sees it: its id, name, group, format and sides.
 */
public class VDDocument {
    public String ID;
    public String name;
    public VDGroup group;
    /**
     * The travel format: TD1, TD2, TD3 or TD_AT_DL.
     */
    public VDEnums.VDDocumentTypeTravel documentType;
    /**
     * Null until set; VDDocumentType.fromInt also returns null for an unknown legacy id.
     */
    public VDEnums.VDDocumentType documentEnum;
    public boolean obverse;
    public boolean reverse;

    public void setID(String ID) {
        this.ID = ID;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGroup(VDGroup group) {
        this.group = group;
    }

    public void setDocumentType(VDEnums.VDDocumentTypeTravel documentType) {
        this.documentType = documentType;
    }

    public void setDocumentEnum(VDEnums.VDDocumentType documentEnum) {
        this.documentEnum = documentEnum;
    }

    public void setObverse(boolean obverse) {
        this.obverse = obverse;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }
}
