/*
 * Turns an image-processing library document description into the capture model's VDDocument. The
 * group is looked up by ISO code and falls back to an empty group. The standard type maps to a
 * travel type, the legacy ID maps to a type enum, and the name is shortened.
 */
package app.document.view;

import android.content.Context;

import com.talbetro.vddocumentcapture.other.VDDocument;
import com.talbetro.vddocumentcapture.other.VDEnums;
import com.talbetro.vddocumentcapture.other.VDGroup;
import com.talbetro.vdlibraryimageprocessing.ValiDasDocument;

public class DocumentConverter
{
    public static VDDocument toVDDocument(Context context, ValiDasDocument valiDasDocument)
    {
        VDGroup group = VDGroup.VDGroupWithIsoCode(context, valiDasDocument.getGroup().getId());

        // Keeps the result from ever holding a null group.
        if (group == null)
            group = new VDGroup();

        VDEnums.VDDocumentTypeTravel documentTypeTravel;

        String standardType = valiDasDocument.getStandardType();

        // standardType must not be null, since a switch on a null String throws
        // NullPointerException.
        switch (standardType)
        {
            case "ID2":
                documentTypeTravel = VDEnums.VDDocumentTypeTravel.TD2;
                break;
            case "ID_AT_DL":
                documentTypeTravel = VDEnums.VDDocumentTypeTravel.TD_AT_DL;
                break;
            case "ID3":
                documentTypeTravel = VDEnums.VDDocumentTypeTravel.TD3;
                break;
            // Any value not listed above becomes TD1.
            default:
                documentTypeTravel = VDEnums.VDDocumentTypeTravel.TD1;
                break;
        }

        VDDocument doc = new VDDocument();

        doc.setDocumentType(documentTypeTravel);
        doc.setGroup(group);
        doc.setObverse(valiDasDocument.hasObverse());
        doc.setReverse(valiDasDocument.hasReverse());
        // getLegacyID must hold a decimal integer, or parseInt throws NumberFormatException.
        doc.setDocumentEnum(VDEnums.VDDocumentType.fromInt(Integer.parseInt(valiDasDocument.getLegacyID())));

        // The group id and each word are used as regular expressions. With group id "ABC", the
        // name "ABC DrivingLicense 2" becomes "ABC DL 2" and then "DL 2".
        String name = valiDasDocument.getName().replaceAll("DrivingLicense", "DL")
                .replaceAll("IDCard", "ID").replaceAll("ResidencePermit", "RP")
                .replaceAll(valiDasDocument.getGroup().getId() + " ", "");

        doc.setName(name);
        doc.setID(valiDasDocument.getId());

        return doc;
    }
}
