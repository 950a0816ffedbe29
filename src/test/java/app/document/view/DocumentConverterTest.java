/*
 * Looks up documents by id in VDDocumentsDB and checks that DocumentConverter.toVDDocument maps
 * each one to a VDDocument with the expected id, name, group, travel type, document enum and
 * sides. Robolectric supplies the application context.
 */
package app.document.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talbetro.vddocumentcapture.other.VDDocument;
import com.talbetro.vddocumentcapture.other.VDEnums;
import com.talbetro.vdlibraryimageprocessing.VDDocumentsDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocumentConverterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Fetches the database record and converts it in one step, so each assertion covers both the
     * lookup by id and the conversion.
     */
    private VDDocument convert(String id) {
        return DocumentConverter.toVDDocument(context, VDDocumentsDB.getDocumentWithId(context, id));
    }

    @Test
    public void convertsDocumentsOfTheDatabase() {
        VDDocument licence = convert("AT_DrivingLicense_2004");
        assertEquals("AT_DrivingLicense_2004", licence.ID);
        assertEquals("DL 2004", licence.name);
        assertEquals("AT", licence.group.getId());
        assertEquals(VDEnums.VDDocumentTypeTravel.TD_AT_DL, licence.documentType);
        assertEquals(VDEnums.VDDocumentType.AT_DRIVINGLICENSE_2004, licence.documentEnum);
        // The licence records both an obverse and a reverse side.
        assertTrue(licence.obverse && licence.reverse);

        VDDocument card = convert("AT_IDCard_2010");
        assertEquals("ID 2010", card.name);
        assertEquals(VDEnums.VDDocumentTypeTravel.TD1, card.documentType);

        VDDocument passport = convert("Passport");
        assertEquals("Passport", passport.name);
        assertEquals(VDEnums.VDDocumentTypeTravel.TD3, passport.documentType);
        assertEquals(VDEnums.VDDocumentType.PASSPORT, passport.documentEnum);
        // A passport record converts without a reverse side.
        assertFalse(passport.reverse);
    }
}
