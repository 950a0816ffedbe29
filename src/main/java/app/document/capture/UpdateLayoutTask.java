/*
 * Recomputes the capture screen's geometry once the camera is ready, and refreshes the overlays
 * that depend on it. It sizes the preview root to the corrected preview size and centres it on the
 * display with negative margins. It then derives the reference region from the first visible
 * document's proportion and draws the rectangle or the document template. Finally it moves the
 * close button and cuts the translucent layer's hole to match that region. The new layout params
 * and reference region are stored on the fragment for later use.
 */
package app.document.capture;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.FrameLayout;

import app.camera.capture.CloseButtonConfig;
import app.camera.capture.DocumentCaptureView;
import com.talbetro.display.DisplayUtils;
import com.talbetro.vddocumentcapture.document.DocumentFace;
import com.talbetro.vddocumentcapture.other.DocumentRectangleOrFace;
import com.talbetro.vddocumentcapture.other.TranslucentLayer;
import com.talbetro.vdlibraryimageprocessing.VDDocumentsDB;
import com.talbetro.vdlibraryimageprocessing.ValiDas;
import com.talbetro.vdlibraryimageprocessing.ValiDasDocument;

public class UpdateLayoutTask implements Runnable {

    public final BaseDocumentCaptureFragment fragment;

    public UpdateLayoutTask(BaseDocumentCaptureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (!BaseDocumentCaptureFragment.isCameraReady(fragment)) {
            return;
        }

        Context appContext = fragment.getActivity().getApplicationContext();

        Point displaySize = fragment.getDisplaySize();
        Point cameraPreviewSize = fragment.getCorrectedDisplaySize();

        // Negating half the overflow centres the larger preview. A 1200 x 2133 preview on a 1080 x
        // 1920 display gives margins of -60 and -106, because integer division drops the odd
        // pixel.
        int widthCompensation = -((cameraPreviewSize.x - displaySize.x) / 2);
        int heightCompensation = -((cameraPreviewSize.y - displaySize.y) / 2);

        fragment.layoutParams = new FrameLayout.LayoutParams(cameraPreviewSize.x, cameraPreviewSize.y);

        fragment.layoutParams.setMargins(widthCompensation, heightCompensation, widthCompensation, heightCompensation);

        fragment.previewRoot.setLayoutParams(fragment.layoutParams);
        fragment.previewRoot.requestLayout();

        // Only the first visible document sets the proportion, so the list must be non-empty and
        // must hold String ids.
        String idDocument = (String) fragment.visibleDocuments.get(0);

        //lookup document in db to get proportion
        ValiDasDocument document = VDDocumentsDB.getDocumentWithId(fragment.getActivity().getApplicationContext(), idDocument);

        fragment.referenceRegion = DisplayUtils.getReferenceImageRegion(fragment.getDisplaySize(), fragment.getCorrectedDisplaySize(), document.getProportion(), ValiDas.getRectangleScale());

        DocumentCaptureView captureView = fragment.captureView;
        Rect referenceRegion = fragment.referenceRegion;
        // The rectangle is hidden with zero alpha rather than removed from the view.
        if (!captureView.showRectangle) {
            captureView.documentRectangle.setAlpha(0.0F);
        } else {
            int minSide = Math.min(displaySize.x, displaySize.y);
            captureView.documentRectangle.draw(-1, referenceRegion, DocumentRectangleOrFace.Shape.ROUNDED_RECTANGLE, minSide, captureView.activity);
        }

        CloseButtonConfig buttonController = fragment.closeButtonController;
        Point correctedDisplaySize = fragment.getCorrectedDisplaySize();
        if (buttonController.closeButtonEnabled) {
            int buttonSizeX = ValiDas.getSizeInPixels(appContext, 40.0F);
            // Each offset adds half the preview overflow to a 20% inset of the 40-unit button
            // size. If that size is 120 px and the overflow is 60 px, the button lands at x = 84.
            float offsetX = (correctedDisplaySize.x - displaySize.x) / 2.0F;
            buttonController.closeButton.setX(buttonSizeX * 0.2F + offsetX);
            int buttonSizeY = ValiDas.getSizeInPixels(appContext, 40.0F);
            float offsetY = (correctedDisplaySize.y - displaySize.y) / 2.0F;
            buttonController.closeButton.setY(buttonSizeY * 0.2F + offsetY);
        }

        // A template is drawn only when exactly one document type is visible.
        if (fragment.visibleDocuments.size() == 1) {
            BaseDocumentCaptureFragment.CaptureState currentState = fragment.getCaptureState();

            // states 1-5 belong to the obverse side, 6-8 to the reverse side
            switch (currentState.ordinal()) {
                // Matching uses ordinals, so the side shown depends on CaptureState's declaration
                // order; ordinal 0 and any ordinal above 8 show no template.
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    captureView.showDocumentTemplate(idDocument, DocumentFace.OBVERSE, fragment.referenceRegion);
                    break;

                case 6:
                case 7:
                case 8:
                    captureView.showDocumentTemplate(idDocument, DocumentFace.REVERSE, fragment.referenceRegion);
                    break;

                default:
                    break;
            }
        }

        BaseDocumentCaptureFragment.CaptureState state = fragment.captureState;

        // Both generic-document calculating states draw the rectangle over the region, in addition
        // to any template shown above.
        if (state == BaseDocumentCaptureFragment.CaptureState.GENERIC_DOCUMENT_CALCULATING_FPS || state == BaseDocumentCaptureFragment.CaptureState.GENERIC_DOCUMENT_CALCULATING_AWAITING) {
            captureView.drawDocumentRectangle(-1, fragment.referenceRegion, displaySize);
        }

        fragment.translucentLayer.setBackgroundColor(fragment.captureBackgroundColor);
        TranslucentLayer translucentLayer = fragment.translucentLayer;
        Rect holeRegion = fragment.referenceRegion;
        // invalidate then redraws the layer with this corner radius and a hole copied from the
        // region as a RectF.
        translucentLayer.cornerRadius = ValiDas.getSizeInPixels(appContext, 20.0F);
        translucentLayer.holeRect = new RectF(holeRegion);
        translucentLayer.invalidate();
    }
}
