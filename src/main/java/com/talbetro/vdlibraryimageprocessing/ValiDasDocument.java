package com.talbetro.vdlibraryimageprocessing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talbetro.log.Log;
import com.talbetro.vddocumentcapture.other.VDGroup;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A document of the document database: its id and name, its group (country), its standard type
 * (ID1, ID2, ID3, ID_AT_DL), the legacy numeric id, its proportion (width / height), the template
 * image of each side it has, and the 2D codes it carries.
 */
public class ValiDasDocument {
    private static final String TAG = "ValiDasDocument";

    private final String id;
    private final String name;
    private final VDGroup group;
    private final String standardType;
    private final String legacyId;
    private final float proportion;
    private final String obverseTemplate;
    private final String reverseTemplate;
    private final List<String> codes;

    /**
     * Reads one line of the database: id;name;group;standard type;legacy id;proportion;obverse
     * template;reverse template;codes (comma separated). Empty template fields mean no such side.
     */
    ValiDasDocument(String line) {
        String[] fields = line.split(";", -1);
        id = fields[0].trim();
        name = fields[1].trim();
        group = new VDGroup(fields[2].trim());
        standardType = fields[3].trim();
        legacyId = fields[4].trim();
        proportion = Float.parseFloat(fields[5].trim());
        obverseTemplate = fields[6].trim().isEmpty() ? null : fields[6].trim();
        reverseTemplate = fields[7].trim().isEmpty() ? null : fields[7].trim();
        codes = fields[8].trim().isEmpty() ? new ArrayList<String>() : Arrays.asList(fields[8].trim().split("\\s*,\\s*"));
    }

    /**
     * Whether the id names the passport, the one document the passport detector takes.
     */
    public static boolean isOfPassportType(String documentId) {
        return "Passport".equalsIgnoreCase(documentId);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public VDGroup getGroup() {
        return group;
    }

    public String getStandardType() {
        return standardType;
    }

    public String getLegacyID() {
        return legacyId;
    }

    public float getProportion() {
        return proportion;
    }

    public boolean hasObverse() {
        return obverseTemplate != null;
    }

    public boolean hasReverse() {
        return reverseTemplate != null;
    }

    /**
     * The names of the 2D codes on the document (as the code reader names their formats).
     */
    List<String> getCodes() {
        return codes;
    }

    public Bitmap getTemplateBitmapObverse(Context context) {
        return readTemplate(context, obverseTemplate);
    }

    public Bitmap getTemplateBitmapReverse(Context context) {
        return readTemplate(context, reverseTemplate);
    }

    /**
     * The template of the side, or null when the document has no such side or the image cannot
     * be read (logged).
     */
    private static Bitmap readTemplate(Context context, String fileName) {
        if (fileName == null) {
            return null;
        }
        try (InputStream in = context.getAssets().open(fileName)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read " + fileName, e);
            return null;
        }
    }

    /**
     * Orders documents by id.
     */
    public static class ValiDasDocumentComparator implements Comparator<ValiDasDocument> {
        @Override
        public int compare(ValiDasDocument a, ValiDasDocument b) {
            return a.id.compareTo(b.id);
        }
    }
}
