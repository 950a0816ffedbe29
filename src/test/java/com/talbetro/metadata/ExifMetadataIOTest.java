/*
 * Checks that the document-capture metadata writer stores a readable JSON user comment in a JPEG
 * and appends a signed block at its end. The writer is given the JPEG followed by the 32-byte
 * SHA-256 of the artifact class name. The first test rebuilds the signature from the written
 * timestamp and salt and compares it with the stored MAC. The second test shows that input without
 * that hash suffix is rejected.
 */
package com.talbetro.metadata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import com.talbetro.bidicode.entities.BidiCodeInfo;
import com.talbetro.metadata.entities.ArtifactClass;
import com.talbetro.metadata.entities.ByteTables;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class ExifMetadataIOTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a solid blue 200x100 JPEG at quality 90; the params width and height must report this
     * size.
     */
    private static byte[] jpeg() {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static byte[] sha256(byte[] bytes) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(bytes);
    }

    private static byte[] hmac(byte[] key, byte[] value) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(value);
    }

    /** The capture's JPEG plus the class name hash, as the capture fragment hands it over. */
    @Test
    public void writesReadableMetadataAndSignsIt() throws Exception {
        byte[] jpeg = jpeg();
        byte[] hash = sha256("document-obverse".getBytes(StandardCharsets.UTF_8));
        byte[] data = Arrays.copyOf(jpeg, jpeg.length + hash.length);
        System.arraycopy(hash, 0, data, jpeg.length, hash.length);
        // A single code whose region width and body are checked in the payload below.
        BidiCodeInfo code = new BidiCodeInfo(0, new BidiCodeInfo.Region(1, 2, 30, 40), 90, 30, "Y29kZQ==");

        byte[] result = ExifMetadataIO.writeDocumentCaptureMetadata(context, "4.9.0", data,
            Collections.singletonList(code), ArtifactClass.DOCUMENT_OBVERSE);

        // The JSON is read back through ExifInterface from the returned bytes, so the metadata
        // must survive as a parseable EXIF user comment.
        JSONObject metadata = new JSONObject(new ExifInterface(new ByteArrayInputStream(result))
            .getAttribute(ExifInterface.TAG_USER_COMMENT));
        JSONObject artifact = metadata.getJSONObject("artifact");
        assertEquals("document-obverse", artifact.getString("class"));
        assertEquals("image/jpeg", artifact.getString("mime-type"));
        assertEquals("200", artifact.getJSONObject("params").getString("width"));
        assertEquals("100", artifact.getJSONObject("params").getString("height"));
        assertEquals("document-capture", metadata.getJSONObject("agent").getString("name"));
        assertEquals("4.9.0", metadata.getJSONObject("agent").getString("version"));
        JSONObject payload = artifact.getJSONArray("payload").getJSONObject(0);
        assertEquals("QR_CODE", payload.getString("name"));
        assertEquals(30, payload.getJSONObject("params").getJSONObject("region").getInt("w"));
        assertEquals("Y29kZQ==", payload.getString("body"));

        // The block: FF E0, length 40, "VDAS0\0", the MAC, FF D9, in place of the JPEG's own FF D9.
        int n = result.length;
        // The 44 trailing bytes are the 2-byte marker, a length of 40 (the two length bytes plus
        // the 6-byte identifier and the 32-byte MAC) and the closing FF D9, so the header spans
        // n-44 to n-34.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xE0, 0, 40, 'V', 'D', 'A', 'S', '0', 0},
            Arrays.copyOfRange(result, n - 44, n - 34));
        // Dropping the last 42 bytes leaves the marker at n-44 and n-43; overwriting it with FF D9
        // restores the image as it ended before the block was appended.
        byte[] signed = Arrays.copyOf(result, n - 42);
        signed[n - 44] = (byte) 0xFF;
        signed[n - 43] = (byte) 0xD9;
        // The signed bytes differ from the input JPEG because the metadata was inserted before
        // signing.
        assertFalse(Arrays.equals(jpeg, signed));
        // The MAC: timestamp (to the second, with its table) keys the salt, which keys the JPEG.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar date = Calendar.getInstance();
        date.setTime(iso.parse(metadata.getString("timestamp")));
        SimpleDateFormat seconds = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
        seconds.setTimeZone(TimeZone.getTimeZone("UTC"));
        byte[] stamp = seconds.format(date.getTime()).getBytes(StandardCharsets.UTF_8);
        // The timestamp's seconds field, 0 to 59, chooses the table, so a time ending in :07 uses
        // selectTable(7).
        byte[] table = ByteTables.Companion.selectTable(date.get(Calendar.SECOND));
        byte[] keyInput = Arrays.copyOf(stamp, stamp.length + table.length);
        System.arraycopy(table, 0, keyInput, stamp.length, table.length);
        // The SHA-256 of stamp plus table keys an HMAC of the decoded salt, and that 32-byte
        // result keys the HMAC of the signed image.
        byte[] key = hmac(sha256(keyInput), Base64.decode(metadata.getString("salt"), Base64.DEFAULT));
        // The expected MAC must equal the 32 bytes between the header and the closing FF D9.
        assertArrayEquals(hmac(key, signed), Arrays.copyOfRange(result, n - 34, n - 2));
    }

    @Test
    public void refusesDataWithoutTheClassHash() throws Exception {
        // A bare JPEG with a null code list must make the writer throw IllegalStateException.
        byte[] jpeg = jpeg();
        assertThrows(IllegalStateException.class, () -> ExifMetadataIO.writeDocumentCaptureMetadata(context,
            "4.9.0", jpeg, null, ArtifactClass.DOCUMENT_REVERSE));
    }
}
