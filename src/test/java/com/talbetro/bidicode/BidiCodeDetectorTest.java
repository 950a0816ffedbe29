/*
 * Draws a QR code and a PDF417 code as black modules onto a white NV21 frame, using ZXing's
 * writers to encode them. It then runs one BidiCodeDetector over the frame and checks each code's
 * type, decoded data, region and rotation. A second detect on a blank frame must leave the found
 * list empty, so results of an earlier call do not carry over.
 */
package com.talbetro.bidicode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talbetro.bidicode.entities.BidiCodeInfo;
import com.talbetro.bidicode.entities.BidiCodeType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BidiCodeDetectorTest {
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    /**
     * Writes 0 into the luminance byte of each set module, with a row stride of WIDTH, starting
     * from the given top-left corner. The caller must keep the matrix inside the 640x480 plane, as
     * both placements do: the QR spans 40..200 both ways, and the PDF417 spans 60..460 by
     * 300..420.
     */
    private static void draw(byte[] frame, BitMatrix matrix, int left, int top) {
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    frame[(top + y) * WIDTH + left + x] = 0;
                }
            }
        }
    }

    @Test
    public void findsQrAndPdf417InOneFrame() throws Exception {
        // NV21: a white luminance plane, then the chroma plane.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        draw(frame, new QRCodeWriter().encode("qr content", BarcodeFormat.QR_CODE, 160, 160), 40, 40);
        draw(frame, new PDF417Writer().encode("pdf417 content", BarcodeFormat.PDF_417, 400, 120), 60, 300);
        BidiCodeDetector detector = new BidiCodeDetector();

        detector.detect(frame, WIDTH, HEIGHT);

        // The map is keyed by type name, so a size of 2 means one code of each type was found; the
        // assertion message lists the names found.
        Map<String, BidiCodeInfo> found = new HashMap<>();
        for (BidiCodeInfo code : detector.getFoundCodes()) {
            found.put(BidiCodeType.Companion.getNameFrom(code.getType()), code);
        }
        assertEquals(found.keySet().toString(), 2, found.size());
        BidiCodeInfo qr = found.get("QR_CODE");
        // The data comes back Base64-encoded, so it is decoded to UTF-8 text before being compared
        // with what was encoded.
        assertEquals("qr content", new String(Base64.decode(qr.getData(), Base64.DEFAULT), StandardCharsets.UTF_8));
        // The QR bounds are strict because the writer's quiet zone leaves a white margin inside
        // the 160 px matrix.
        assertTrue(qr.toString(), qr.getRegion().getX() > 40 && qr.getRegion().getX() + qr.getRegion().getW() < 200);
        assertTrue(qr.toString(), qr.getRegion().getY() > 40 && qr.getRegion().getY() + qr.getRegion().getH() < 200);
        assertEquals(0, qr.getRotation());
        BidiCodeInfo pdf = found.get("PDF_417");
        assertEquals("pdf417 content", new String(Base64.decode(pdf.getData(), Base64.DEFAULT), StandardCharsets.UTF_8));
        assertTrue(pdf.toString(), pdf.getRegion().getX() >= 60 && pdf.getRegion().getX() + pdf.getRegion().getW() <= 460);
        assertTrue(pdf.toString(), pdf.getRegion().getY() >= 300 && pdf.getRegion().getY() + pdf.getRegion().getH() <= 420);

        // A frame without codes leaves none found.
        Arrays.fill(frame, (byte) 0xFF);
        detector.detect(frame, WIDTH, HEIGHT);
        assertTrue(detector.getFoundCodes().isEmpty());
    }
}
