package app.camera.capture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import app.document.capture.CaptureProcessingTask;
import app.document.capture.DocumentCaptureFragment;
import app.document.capture.BaseDocumentCaptureFragment;
import app.document.capture.BaseDocumentCaptureFragment.CaptureState;
import app.document.capture.PopupPositioner;

import com.talbetro.bidicode.BidiCodeDetector;
import com.talbetro.bidicode.entities.BidiCodeInfo;
import com.talbetro.bidicode.entities.BidiCodeType;
import com.talbetro.camera.Camera;
import com.talbetro.camera.picture.Picture;
import com.talbetro.camera.resolution.Resolution;
import com.talbetro.config.Configuration;
import com.talbetro.fragment.DasCaptureFragment;
import com.talbetro.util.reference.GeometryUtils;
import com.talbetro.vddocumentcapture.model.DocumentClassificationViewModel;
import com.talbetro.vddocumentcapture.other.VDEnums;
import com.talbetro.vdlibraryimageprocessing.DocumentImage;
import com.talbetro.vdlibraryimageprocessing.VDConstantDefinition.CameraType;
import com.talbetro.vdlibraryimageprocessing.VDDocumentsDB;
import com.talbetro.vdlibraryimageprocessing.ValiDas;
import com.talbetro.vdlibraryimageprocessing.ValiDasDocument;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The capture controller of the document screen. Each preview frame is handled by the capture
 * state: counted for the frame rate while it is measured; analysed for the document, its 2D codes
 * and the arrows while searching with detection enabled and no countdown running; taken as the
 * obverse with flash when the torch-lit frame is awaited.
 */
public class CaptureController extends BaseCaptureController {

    /**
     * The 2D codes of the last analysed frame.
     */
    public final BidiCodeDetector codeDetector = new BidiCodeDetector();
    /**
     * The last analysed image, with the 2D codes found on it: the last frame that showed the
     * document, or the torch-lit frame.
     */
    public volatile DocumentImage documentImage;
    /**
     * Frames are analysed only while this is true (see scheduleDetectionEnable).
     */
    public volatile boolean detectionEnabled;

    public CaptureController(Configuration configuration, Activity activity, DasCaptureFragment cameraView,
            DocumentClassificationViewModel viewModel, CameraCallbacks callbacks, boolean useFixedFocus, AtomicBoolean busy,
            boolean useFlash, CaptureViewHost imageSaver) {
        super(configuration, activity, cameraView, callbacks, useFixedFocus, busy, useFlash);
    }

    /**
     * Whether a picture can still be taken: with showdocument always, as the preview may ask for
     * the side again and the host's answer ends the capture; otherwise false from the picture
     * taken until something readies the next one.
     */
    public boolean canCapture() {
        return showDocument || readyForCapture.get();
    }

    @Override
    public void processPicture(Camera camera, Picture picture) {
        BaseDocumentCaptureFragment fragment = (BaseDocumentCaptureFragment) host;
        // A frame shows the preview running again, which a focus retry waits for
        if (focusAttempts > 0) {
            retryPending.set(true);
        }
        CameraType cameraType = fragment.frontFacing ? CameraType.FRONT_CAMERA : CameraType.BACK_CAMERA;
        CaptureState state = fragment.getCaptureState();
        if (state == CaptureState.GENERIC_DOCUMENT_CALCULATING_FPS) {
            ValiDas.calculateFps(cameraType);
        } else if (state == CaptureState.GENERIC_DOCUMENT_SAVING_FRAME_WITH_FLASH) {
            saveFrameWithFlash(fragment, picture);
        } else if (detectionEnabled && fragment.isSearching()
                && fragment.captureView.countdownState == DocumentCaptureView.CountdownState.COUNTDOWN_INVISIBLE) {
            // A countdown once started runs to its picture: the document detected again would
            // start it anew
            analyzeFrame(fragment, picture, cameraType);
        }
    }

    /**
     * The ValiDas analysis of a frame for the visible documents on the side being searched (its
     * callbacks reach the fragment), the 2D codes, the arrows (from the document found to the
     * reference region, or back to rest) and the shutter button once the time without capture has
     * passed.
     */
    @SuppressWarnings("unchecked")
    public final void analyzeFrame(final BaseDocumentCaptureFragment fragment, Picture picture, CameraType cameraType) {
        byte[] frame = picture.getRawDataAsBytes();
        Resolution resolution = picture.getResolution();
        int rotation = picture.getRotation();
        Point displaySize = fragment.getDisplaySize();
        List<String> documents = new ArrayList<String>(fragment.visibleDocuments);
        VDDocumentsDB.CaptureSide side = fragment.getCaptureState() == CaptureState.GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH
                ? VDDocumentsDB.CaptureSide.REVERSE : VDDocumentsDB.CaptureSide.OBVERSE;
        Rect rect = ValiDas.analyzeFrame(frame, resolution.width, resolution.height, rotation, displaySize, documents, side,
                cameraType, fragment.brightsDetectionEnabled);

        codeDetector.detect(frame, resolution.width, resolution.height);
        if (rect != null) {
            documentImage = analyzeImage(toJpeg(frame, resolution), resolution, rotation, documents);
        }

        DocumentCaptureView view = fragment.captureView;
        if (view.showArrows) {
            if (rect != null) {
                // The rect is in the upright frame, which the preview shows scaled to the corrected display size
                Point frameSize = rotation % 180 != 0 ? new Point(resolution.height, resolution.width) : resolution.toPoint();
                Rect onScreen = GeometryUtils.rescaleRect(rect, frameSize, fragment.getCorrectedDisplaySize());
                fragment.runOnUiThread(new CornerAnimationRunnable(view, displaySize, onScreen, fragment.referenceRegion));
            } else {
                fragment.runOnUiThread(new CornerResetRunnable(view, displaySize));
            }
        }

        if (fragment.timeoutElapsed) {
            // Shown once a timeout; the next timeout is scheduled with the next side or reset
            fragment.timeoutElapsed = false;
            fragment.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.shutterButton.setVisibility(View.VISIBLE);
                    new PopupPositioner(fragment).run();
                }
            });
        }
    }

    /**
     * The torch-lit frame: with a flash inside the document's region it becomes the obverse with
     * flash, saved and followed as the flash picture is; without, the fragment is told
     * (onFlashNotFound). Later frames are not saved.
     */
    @SuppressWarnings("unchecked")
    public final void saveFrameWithFlash(BaseDocumentCaptureFragment fragment, Picture picture) {
        synchronized (fragment.captureState) {
            fragment.captureState = CaptureState.GENERIC_DOCUMENT_FRAME_SAVED;
        }
        Resolution resolution = picture.getResolution();
        byte[] jpeg = toJpeg(picture.getRawDataAsBytes(), resolution);
        DocumentImage image = analyzeImage(jpeg, resolution, picture.getRotation(), new ArrayList<String>(fragment.visibleDocuments));
        documentImage = image;
        // The reference region, from picture to frame coordinates
        Rect region = GeometryUtils.rescaleRect(fragment.getPreviewReferenceRect(), captureResolution.toPoint(), resolution.toPoint());
        if (image.hasAtLeastOneFlash(region)) {
            byte[] processed = fragment.processCapture(jpeg, VDEnums.VDCaptureType.VD_OBVERSE_WITH_FLASH);
            fragment.continueCapture(new CaptureProcessingTask((DocumentCaptureFragment) fragment, processed));
        } else {
            host.onFlashNotFound();
        }
    }

    /**
     * The JPEG of a frame analysed, given the documents it may show and the 2D codes found on it.
     */
    public final DocumentImage analyzeImage(byte[] jpeg, Resolution resolution, int rotation, List<String> documents) {
        DocumentImage image = new DocumentImage(jpeg, resolution.width, resolution.height, rotation);
        image.setFoundCodes(candidates(documents), codeNames());
        return image;
    }

    public final List<ValiDasDocument> candidates(List<String> documents) {
        List<ValiDasDocument> candidates = new ArrayList<>();
        for (String id : documents) {
            candidates.add(VDDocumentsDB.getDocumentWithId(activity, id));
        }
        return candidates;
    }

    /**
     * The format names of the codes found (e.g. QR_CODE).
     */
    public final List<String> codeNames() {
        List<String> names = new ArrayList<>();
        for (BidiCodeInfo code : codeDetector.getFoundCodes()) {
            names.add(BidiCodeType.Companion.getNameFrom(code.getType()));
        }
        return names;
    }

    /**
     * An NV21 frame as a JPEG of its luminance, the part DocumentImage analyses.
     */
    public static byte[] toJpeg(byte[] nv21, Resolution resolution) {
        int[] pixels = new int[resolution.width * resolution.height];
        for (int i = 0; i < pixels.length; i++) {
            int luma = nv21[i] & 0xff;
            pixels[i] = 0xff000000 | luma << 16 | luma << 8 | luma;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, resolution.width, resolution.height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
