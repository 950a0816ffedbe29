package com.talbetro.vddocumentcapture.other;

import android.content.Context;

import com.talbetro.vdlibraryimageprocessing.VDDocumentsDB;
import com.talbetro.vdlibraryimageprocessing.ValiDasDocument;

/**
 * The group (country) documents belong to, known by its ISO code.
 */
public class VDGroup {
    private final String id;

    /**
     * A group with no code.
     */
    public VDGroup() {
        this("");
    }

    public VDGroup(String id) {
        this.id = id;
    }

    /**
     * The group of the document database with this code, or null when no document belongs to it.
     */
    public static VDGroup VDGroupWithIsoCode(Context context, String isoCode) {
        for (ValiDasDocument document : VDDocumentsDB.getDocuments(context)) {
            if (document.getGroup().getId().equals(isoCode)) {
                return document.getGroup();
            }
        }
        return null;
    }

    public String getId() {
        return id;
    }
}
