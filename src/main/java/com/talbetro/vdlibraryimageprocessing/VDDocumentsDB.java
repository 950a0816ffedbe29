package com.talbetro.vdlibraryimageprocessing;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The document database, read once from the assets' documents.txt (one document a line, lines
 * starting with # are comments).
 */
public final class VDDocumentsDB {
    private static final String FILE_NAME = "documents.txt";
    private static List<ValiDasDocument> documents;

    /**
     * The side of a document.
     */
    public enum CaptureSide {
        OBVERSE,
        REVERSE
    }

    private VDDocumentsDB() {
    }

    /**
     * Every document of the database; empty when the file cannot be read.
     */
    public static synchronized List<ValiDasDocument> getDocuments(Context context) {
        if (documents == null) {
            List<ValiDasDocument> read = new ArrayList<>();
            String text = ResourceLoader.readResourceText(context, FILE_NAME);
            if (text != null) {
                for (String line : text.split("\n")) {
                    if (!line.trim().isEmpty() && !line.startsWith("#")) {
                        read.add(new ValiDasDocument(line));
                    }
                }
            }
            documents = Collections.unmodifiableList(read);
        }
        return documents;
    }

    /**
     * The document with this id, or null.
     */
    public static ValiDasDocument getDocumentWithId(Context context, String documentId) {
        for (ValiDasDocument document : getDocuments(context)) {
            if (document.getId().equals(documentId)) {
                return document;
            }
        }
        return null;
    }
}
