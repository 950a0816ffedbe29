package app.capture.classification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.document.capture.DocumentCaptureFragment;
import app.document.capture.DocumentPreviewFragment;

import com.talbetro.activity.DasActivity;
import com.talbetro.stubs.device.ShadowDeviceCamera;
import com.talbetro.vddocumentcapture.R;
import com.talbetro.vddocumentcapture.activities.PortraitHelpActivity;
import com.talbetro.vddocumentcapture.config.VDDocumentConfiguration;
import com.talbetro.vddocumentcapture.document.DocumentFace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What the host and the user see beside the automatic capture: the preview to validate, the
 * shutter button, the time without picture with its help dialog, and the help screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCamera.class)
public class HostScreensTest {
    static final String TIME = "com.veridas.documentCapture.documentClassificationActivity.timeWithoutCapture";
    static final String TUTORIAL = "com.veridas.documentCapture.documentTutorialFragment.tutorialFinished";

    /** The broadcasts of the action the host gets from now on. */
    static List<Intent> listen(String action) {
        List<Intent> intents = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, new IntentFilter(action));
        return intents;
    }

    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    Fragment shown(CaptureHarness host) {
        return host.activity.getSupportFragmentManager().findFragmentById(R.id.vd_document_document_fragment);
    }

    /**
     * With showdocument the captured side is shown to check and nothing reaches the host yet:
     * refused, the same side is searched again; validated, the side is sent and the reverse
     * searched; the reverse validated ends the capture.
     */
    @Test
    public void previewRepeatsARefusedSideAndContinuesAValidatedOne() throws Exception {
        CaptureHarness host = new CaptureHarness(new String[] {"showdocument=true"}, "AT_IDCard_2002");
        host.show("AT_IDCard_2002", DocumentFace.OBVERSE);
        host.feed(() -> shown(host) instanceof DocumentPreviewFragment && shown(host).getView() != null);
        ViewGroup preview = (ViewGroup) shown(host).getView();
        assertTrue(((ImageView) preview.getChildAt(0)).getDrawable().getIntrinsicWidth() > 0);
        assertTrue(host.received.isEmpty());
        click(preview.getChildAt(2));
        CaptureHarness.await(() -> host.fragment() != null && host.fragment().cameraController.detectionEnabled);
        assertEquals(DocumentFace.OBVERSE, host.activity.viewModel.getDocumentFace());

        validatePreview(host);
        assertEquals(Collections.singletonList("VD_OBVERSE_WITHOUT_FLASH"), host.receivedTypes());
        CaptureHarness.await(() -> host.fragment() != null && host.fragment().cameraController.detectionEnabled);
        assertEquals(DocumentFace.REVERSE, host.activity.viewModel.getDocumentFace());

        host.show("AT_IDCard_2002", DocumentFace.REVERSE);
        validatePreview(host, "VD_OBVERSE_WITHOUT_FLASH");
        assertEquals(Arrays.asList("VD_OBVERSE_WITHOUT_FLASH", "VD_REVERSE_WITHOUT_FLASH", "finishSdk true"), host.receivedTypes());
        host.close();
    }

    /**
     * Feeds frames until the preview shows, checks that the host has had only the sent types,
     * and validates it.
     */
    void validatePreview(CaptureHarness host, String... sent) throws InterruptedException {
        host.feed(() -> shown(host) instanceof DocumentPreviewFragment && shown(host).getView() != null);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(sent), host.receivedTypes());
        click(((ViewGroup) shown(host).getView()).getChildAt(1));
    }

    /**
     * With showdocument a passport ends only from the host's answer to its preview.
     */
    @Test
    public void passportPreviewIsAnsweredBeforeTheCaptureFinishes() throws Exception {
        CaptureHarness host = new CaptureHarness(new String[] {"showdocument=true"}, "Passport");
        host.show("Passport", DocumentFace.OBVERSE);
        validatePreview(host);
        assertEquals(Arrays.asList("VD_OBVERSE_WITHOUT_FLASH", "finishSdk true"), host.receivedTypes());
        host.close();
    }

    /**
     * With showdocument and reverseflash the reverse, taken again with flash, ends only from the
     * host's answer to its preview; the plain reverse is sent.
     */
    @Test
    public void reverseFlashPreviewIsAnsweredBeforeTheCaptureFinishes() throws Exception {
        CaptureHarness host = new CaptureHarness(new String[] {"showdocument=true", "reverseflash=true"}, "AT_IDCard_2002");
        host.show("AT_IDCard_2002", DocumentFace.OBVERSE);
        validatePreview(host);
        CaptureHarness.await(() -> host.fragment() != null && host.fragment().cameraController.detectionEnabled);
        host.show("AT_IDCard_2002", DocumentFace.REVERSE);
        validatePreview(host, "VD_OBVERSE_WITHOUT_FLASH");
        assertEquals(Arrays.asList("VD_OBVERSE_WITHOUT_FLASH", "VD_REVERSE_WITHOUT_FLASH", "finishSdk true"), host.receivedTypes());
        host.close();
    }

    /**
     * No document in sight: after the configured seconds the shutter button shows with its bubble
     * message, and pressing it takes and saves the side.
     */
    @Test
    public void shutterButtonShowsAfterItsSecondsAndTakesThePicture() throws Exception {
        CaptureHarness host = new CaptureHarness(new String[] {"secondswithoutshutterbuttonobverse=2"}, "AT_IDCard_2002");
        DocumentCaptureFragment fragment = host.fragment();
        ShadowDeviceCamera.setScene(null);
        assertEquals(View.GONE, fragment.shutterButton.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        host.feed(() -> fragment.shutterButton.getVisibility() == View.VISIBLE);
        assertTrue(fragment.helpPopup.isShowing());
        host.show("AT_IDCard_2002", DocumentFace.OBVERSE);
        click(fragment.shutterButton);
        host.feed(() -> host.received.size() == 1);
        assertEquals(Collections.singletonList("VD_OBVERSE_WITHOUT_FLASH"), host.receivedTypes());
        host.close();
    }

    /**
     * After secondsWithoutPicture the host is told the seconds and the side; with showUserHelp a
     * dialog asks: no restarts the timer, yes opens the help screen of the orientation.
     */
    @Test
    public void timeWithoutPictureReachesTheHostAndOffersHelp() throws Exception {
        List<Intent> times = listen(TIME);
        CaptureHarness host = new CaptureHarness(new String[] {"secondsWithoutPicture=1", "showUserHelp=true"}, "AT_IDCard_2002");
        CaptureHarness.await(() -> times.size() == 1 && ShadowDialog.getLatestDialog() != null);
        assertEquals(1, times.get(0).getIntExtra(TIME + ".seconds", 0));
        assertEquals("VD_OBVERSE_WITHOUT_FLASH", times.get(0).getSerializableExtra(TIME + ".type").toString());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        CaptureHarness.await(() -> times.size() == 2 && ShadowDialog.getLatestDialog() != dialog);
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Intent help = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PortraitHelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(Collections.singletonList("AT_IDCard_2002"), help.getStringArrayListExtra("com.veridas.documentCapture.helpActivity.documents"));
        host.close();
    }

    /**
     * The help screen shows its title, steps and image (both asset paths exist); continue and
     * close tell the host true and false and close the screen.
     */
    @Test
    public void helpScreenShowsTheTutorialAndItsButtonsCloseIt() throws Exception {
        List<Intent> finished = listen(TUTORIAL);
        for (boolean proceed : new boolean[] {true, false}) {
            ActivityController<PortraitHelpActivity> controller = help("tutorialgifpath=templates/passport_obverse.png",
                    "tutorialalternativepath=templates/at_idcard_2002_obverse.png");
            View screen = controller.get().findViewById(R.id.vd_document_document_fragment);
            assertEquals("How to capture your document", ((TextView) screen.findViewById(R.id.vd_document_tutorial_title)).getText().toString());
            assertTrue(((TextView) screen.findViewById(R.id.vd_document_document_steps)).getText().toString().startsWith("1. Place"));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.vd_document_document_gif).getVisibility());
            ViewGroup root = (ViewGroup) ((ViewGroup) screen).getChildAt(0);
            click(proceed ? root.findViewById(R.id.vd_document_document_continue_button) : root.getChildAt(root.getChildCount() - 1));
            assertEquals(proceed, finished.get(finished.size() - 1).getBooleanExtra(TUTORIAL, !proceed));
            assertTrue(controller.get().isFinishing());
        }
        // Without its image assets the screen shows no image; a wrong colour or a close image
        // with no drawable is logged, and the screen still shows with its close button
        View screen = help("tutorialbackgroundcolor=nocolour", "closebuttonimage=no_such_image").get()
                .findViewById(R.id.vd_document_document_fragment);
        assertEquals(View.GONE, screen.findViewById(R.id.vd_document_document_gif).getVisibility());
        ViewGroup root = (ViewGroup) ((ViewGroup) screen).getChildAt(0);
        assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof ImageButton);
    }

    static ActivityController<PortraitHelpActivity> help(String... settings) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, PortraitHelpActivity.class);
        DasActivity.startActivity(app, intent, new VDDocumentConfiguration(CaptureHarness.map(settings)));
        return Robolectric.buildActivity(PortraitHelpActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }
}
