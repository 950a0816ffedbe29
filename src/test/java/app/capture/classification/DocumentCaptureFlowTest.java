package app.capture.classification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;

import app.document.capture.DocumentCaptureFragment;
import app.document.capture.BaseDocumentCaptureFragment.CaptureState;

import com.talbetro.stubs.device.ShadowDeviceCamera;
import com.talbetro.vddocumentcapture.activities.LandscapeDocumentClassificationActivity;
import com.talbetro.vddocumentcapture.activities.PortraitDocumentClassificationActivity;
import com.talbetro.vddocumentcapture.config.VDDocumentConfiguration;
import com.talbetro.vddocumentcapture.document.DocumentFace;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;

/**
 * The capture from launch to finish, as a host sees it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCamera.class)
public class DocumentCaptureFlowTest {

    /**
     * Frames of the obverse lead to its detection, the countdown and the picture; the obverse is
     * saved with its signed metadata and reaches the host, then the reverse is searched, taken and
     * sent, and the capture finishes.
     */
    @Test
    public void capturesTheObverseThenTheReverseAndFinishes() throws Exception {
        CaptureHarness host = new CaptureHarness(new String[0], "AT_IDCard_2002");
        assertTrue(host.activity instanceof PortraitDocumentClassificationActivity);
        host.show("AT_IDCard_2002", DocumentFace.OBVERSE);
        host.feed(() -> host.fragment().getCaptureState() == CaptureState.GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH);
        CaptureHarness.await(() -> host.received.size() == 1);
        assertEquals(Collections.singletonList("VD_OBVERSE_WITHOUT_FLASH"), host.receivedTypes());
        assertEquals(DocumentFace.REVERSE, host.activity.viewModel.getDocumentFace());

        host.show("AT_IDCard_2002", DocumentFace.REVERSE);
        host.feed(() -> host.received.size() == 3);
        assertEquals(Arrays.asList("VD_OBVERSE_WITHOUT_FLASH", "VD_REVERSE_WITHOUT_FLASH", "finishSdk true"), host.receivedTypes());
        String[] sides = {"document-obverse", "document-reverse"};
        for (int i = 0; i < 2; i++) {
            Intent image = host.received.get(i);
            assertEquals(Collections.singletonList("AT_IDCard_2002"), image.getStringArrayListExtra(CaptureHarness.IMAGE_CAPTURE + ".documents"));
            String path = image.getStringExtra(CaptureHarness.IMAGE_CAPTURE);
            JSONObject artifact = new JSONObject(new ExifInterface(path).getAttribute(ExifInterface.TAG_USER_COMMENT)).getJSONObject("artifact");
            assertEquals(sides[i], artifact.getString("class"));
            // The 800x600 picture turned upright, as the screen shows it
            assertEquals("600", artifact.getJSONObject("params").getString("width"));
        }
        host.close();
    }

    /**
     * Of two documents launched, the one the screen identifies is the one its obverse names.
     */
    @Test
    public void obverseNamesTheDocumentIdentifiedAmongSeveral() throws Exception {
        CaptureHarness host = new CaptureHarness(new String[0], "AT_IDCard_2002", "AT_IDCard_2010");
        host.show("AT_IDCard_2002", DocumentFace.OBVERSE);
        host.feed(() -> host.received.size() == 1);
        assertEquals(Collections.singletonList("AT_IDCard_2002"), host.received.get(0).getStringArrayListExtra(CaptureHarness.IMAGE_CAPTURE + ".documents"));
        host.close();
    }

    /**
     * A passport ends after its one side; with cutimage its picture is also sent cut to the
     * document, marked cut.
     */
    @Test
    public void passportEndsAfterOneSideWithItsCutImage() throws Exception {
        CaptureHarness host = new CaptureHarness(new String[] {"cutimage=true"}, "Passport");
        // Moved right and down: with its margin the cut reaches past x 600, the upright frame's right
        // edge, and y 600, the sensor's landscape height
        host.offset.set(60, 60);
        host.show("Passport", DocumentFace.OBVERSE);
        host.feed(() -> host.receivedTypes().contains("finishSdk true"));
        // The activity sends the cut image, then again the whole one it already sent
        assertEquals(Arrays.asList("VD_OBVERSE_WITHOUT_FLASH", "VD_OBVERSE_WITHOUT_FLASH cut", "VD_OBVERSE_WITHOUT_FLASH", "finishSdk true"),
                host.receivedTypes());
        File whole = new File(host.received.get(0).getStringExtra(CaptureHarness.IMAGE_CAPTURE));
        File cut = new File(host.received.get(1).getStringExtra(CaptureHarness.IMAGE_CAPTURE));
        assertEquals("VD_OBVERSE_PASSPORT_WITHOUT_FLASH_cut.jpg", cut.getName());
        assertTrue(cut.length() > 0 && cut.length() < whole.length());
        // Both stand upright: the whole as the portrait screen's picture, the passport's cut wider than tall
        BufferedImage wholeImage = ImageIO.read(whole);
        assertEquals(Arrays.asList(600, 800), Arrays.asList(wholeImage.getWidth(), wholeImage.getHeight()));
        BufferedImage cutImage = ImageIO.read(cut);
        assertTrue(cutImage.getWidth() > cutImage.getHeight());
        // The whole passport (125 x 88 mm) with its margin: not cut short at the bottom
        assertTrue(cutImage.getHeight() * 125 > cutImage.getWidth() * 88);
        host.close();
    }

    /**
     * With obverseflash and reverseflash each side is taken again with flash: the obverse's flash
     * picture is checked and sent with the obverse; the reverse's is taken under the flash-waiting
     * popup, which the end of the capture dismisses.
     */
    @Test
    public void flashShotsFollowTheirSides() throws Exception {
        CaptureHarness host = new CaptureHarness(new String[] {"obverseflash=true", "reverseflash=true"}, "AT_IDCard_2002");
        DocumentCaptureFragment fragment = host.fragment();
        host.show("AT_IDCard_2002", DocumentFace.OBVERSE);
        host.feed(() -> fragment.getCaptureState() == CaptureState.GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH);
        CaptureHarness.await(() -> host.received.size() == 2);
        assertEquals(Arrays.asList("VD_OBVERSE_WITHOUT_FLASH", "VD_OBVERSE_WITH_FLASH"), host.receivedTypes());
        host.show("AT_IDCard_2002", DocumentFace.REVERSE);
        host.feed(() -> host.receivedTypes().contains("finishSdk true"));
        // The reverse taken with flash is saved; the activity sends the plain reverse
        assertEquals(Arrays.asList("VD_OBVERSE_WITHOUT_FLASH", "VD_OBVERSE_WITH_FLASH", "VD_REVERSE_WITHOUT_FLASH", "finishSdk true"),
                host.receivedTypes());
        assertTrue(new File(host.activity.getFilesDir(), "VD_REVERSE_WITH_FLASH.jpg").length() > 0);
        assertTrue(ShadowDialog.getShownDialogs().contains(fragment.progressDialog));
        assertFalse(fragment.progressDialog.isShowing());
        host.close();
    }

    /**
     * Without autofocus the camera is not opened: the requirements dialog shows, and its button
     * ends the capture with finishSdk false.
     */
    @Test
    public void missingAutofocusShowsTheRequirementsDialogAndFinishes() throws Exception {
        CaptureHarness host = new CaptureHarness(false, new String[0], "AT_IDCard_2002");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("finishSdk false"), host.receivedTypes());
        assertTrue(host.activity.isFinishing());
        assertNull(host.fragment().camera);
        host.close();
    }

    /**
     * On a landscape screen the card placed in the landscape template is found and taken, and
     * saved upright as the screen shows it.
     */
    @Test
    public void landscapeCaptureTakesTheCardInItsTemplate() throws Exception {
        RuntimeEnvironment.setQualifiers("+land");
        CaptureHarness host = new CaptureHarness(new String[] {"screenorientation=landscape"}, "AT_IDCard_2002");
        assertTrue(host.activity instanceof LandscapeDocumentClassificationActivity);
        host.show("AT_IDCard_2002", DocumentFace.OBVERSE);
        host.feed(() -> host.received.size() == 1);
        String path = host.received.get(0).getStringExtra(CaptureHarness.IMAGE_CAPTURE);
        JSONObject artifact = new JSONObject(new ExifInterface(path).getAttribute(ExifInterface.TAG_USER_COMMENT)).getJSONObject("artifact");
        assertEquals("800", artifact.getJSONObject("params").getString("width"));
        host.close();
    }

    @Test
    public void launchOpensTheScreenOfTheOrientation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DocumentClassificationActivity.launch(app, new VDDocumentConfiguration(CaptureHarness.map("screenorientation=landscape")),
                Collections.singletonList("AT_IDCard_2010"));
        ComponentName component = shadowOf(app).getNextStartedActivity().getComponent();
        assertEquals(LandscapeDocumentClassificationActivity.class.getName(), component.getClassName());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.getPackageManager().getActivityInfo(component, 0).screenOrientation);
    }
}
