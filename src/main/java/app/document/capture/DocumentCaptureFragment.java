/*
 * Receives the image-processing callbacks for document capture once startCamera registers this
 * fragment as the ValiDas delegate. Detection progress drives the on-screen countdown, template
 * distance sets the rectangle color and help message, and detected document types switch the
 * template shown. An FPS measurement picks the first search state, passport or obverse. The
 * picture taken with flash is checked for exposure and flash position, then either retaken with
 * the torch, answered with a retry dialog, or passed on for processing. Several callbacks return
 * at once when the active flag is clear.
 */
package app.document.capture;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import app.camera.capture.BaseCaptureController;
import app.camera.capture.CountdownDrawRunnable;
import app.camera.capture.CountdownStartRunnable;
import app.camera.capture.DocumentCaptureView;
import app.camera.capture.HelpTextShowRunnable;
import app.capture.resolution.PreviewAspectSelector;

import com.talbetro.camera.parameter.ParametersBuilder;
import com.talbetro.camera.resolution.Resolution;
import com.talbetro.config.Configuration;
import com.talbetro.config.IllegalColorValueException;
import com.talbetro.config.PropertyNameNotFoundException;
import com.talbetro.display.DisplayOrientation;
import com.talbetro.fragment.DasFragment;
import com.talbetro.fragment.FragmentLifecycleAdapter;
import com.talbetro.log.Log;
import com.talbetro.logger.VDLogger;
import com.talbetro.util.reference.GeometryUtils;
import com.talbetro.vddocumentcapture.R;
import com.talbetro.vddocumentcapture.config.VDDocumentConfiguration;
import com.talbetro.vddocumentcapture.document.DocumentFace;
import com.talbetro.vddocumentcapture.model.DocumentClassificationViewModel;
import com.talbetro.vddocumentcapture.other.VDEnums.VDCaptureType;
import com.talbetro.vdlibraryimageprocessing.DocumentImage;
import com.talbetro.vdlibraryimageprocessing.VDConstantDefinition.AnalysisType;
import com.talbetro.vdlibraryimageprocessing.VDConstantDefinition.TemplateProximity;
import com.talbetro.vdlibraryimageprocessing.VDDocumentsDB.CaptureSide;
import com.talbetro.vdlibraryimageprocessing.ValiDas;
import com.talbetro.vdlibraryimageprocessing.ValiDasDocument;

import java.util.ArrayList;
import java.util.List;

public class DocumentCaptureFragment extends BaseDocumentCaptureFragment<VDDocumentConfiguration, DocumentClassificationViewModel>
        implements ValiDas.IValiDas
{
    public static final int INITIAL_COUNTDOWN = 0;

    public String alertStyle;

    /**
     * Read from "brightshelpcolor"; brightDetected draws the reference rectangle in this color
     * when bright areas are reported.
     */
    public int brightHelpColor;

    public String brightHelpText;

    /**
     * True when the "facing" setting equals "front", ignoring case; shrinks the rectangle scale
     * and gates the flash checks in onPictureCaptured.
     */
    public boolean frontFacing;

    /**
     * Returned by canCapture and required for the off-centre-flash dialog; restartAfterFlashMiss
     * sets it to false.
     */
    public boolean captureEnabled = true;

    /**
     * When false, detectRect returns null without searching the image.
     */
    public boolean cutImage;

    public String positiveButtonText;

    public String repeatNoFlashAlertText;

    public String repeatNoFlashAlertTitle;

    /**
     * Registers lifecycle hooks: configuration is loaded when the fragment is created, and the
     * document template is shown with all-null arguments on every resume.
     */
    public DocumentCaptureFragment()
    {

        addLifecycleListener(new FragmentLifecycleAdapter() {
            
            @Override
            public void onCreated(DasFragment fragment, Bundle savedInstanceState)
            {
                loadConfiguration(DocumentCaptureFragment.this);
            }
            
            @Override
            public void onResumed(DasFragment fragment)
            {
                captureView.showDocumentTemplate(null, null, null);
            }
        });

    }

    /**
     * Zeroes the detection percentage and focus attempts so progress starts over, then restarts
     * the preview; ObverseCaptureAction runs when the restart completes and sets the flow back to
     * the obverse face.
     */
    public static void restartAfterFlashMiss(DocumentCaptureFragment fragment)
    {
        VDLogger.logTag("RESTART_PROCESS_NOT_CORRECT_FLASH", "Restarting process because there is not a centered flash");
        fragment.captureEnabled = false;
        fragment.lastDetectionPercentage = 0;
        fragment.cameraController.focusAttempts = 0;
        fragment.camera.restartPreview(new ObverseCaptureAction(fragment));
    }

    @Override
    public boolean canCapture()
    {
        return captureEnabled;
    }

    /**
     * Reads the settings in a fixed order inside one try block, so a missing property or bad color
     * stops reading at that key and only logs it. For example, if "cutimage" is missing,
     * positiveButtonText and both alert strings keep their previous values, which are null on a
     * fresh fragment.
     */
    public static void loadConfiguration(DocumentCaptureFragment fragment)
    {
        Configuration config = fragment.getConfiguration();
        try
        {
            fragment.alertStyle = config.getString("alertstyle");
            fragment.brightHelpColor = config.getColor("brightshelpcolor");
            fragment.brightHelpText = config.getString("brightshelptext");
            fragment.frontFacing = config.getString("facing").equalsIgnoreCase("front");
            fragment.cutImage = config.getBoolean("cutimage");
            fragment.positiveButtonText = config.getString("positivebuttontext");
            fragment.repeatNoFlashAlertText = config.getString("repeatnoflashalert");
            fragment.repeatNoFlashAlertTitle = config.getString("repeatnoflashalerttitle");
        }
        catch(IllegalColorValueException e)
        {
            Log.e(fragment.getClass().getSimpleName(), e.getMessage(), e);
        }
        catch(PropertyNameNotFoundException e)
        {
            Log.e(fragment.getClass().getSimpleName(), e.getMessage(), e);
        }

        // Front-facing capture uses a smaller rectangle scale: 0.5 in landscape, 0.75 otherwise.
        // This runs even if reading the settings failed.
        if(fragment.frontFacing)
        {
            ValiDas.setRectangleScale(ValiDas.getDisplayOrientation() == DisplayOrientation.LANDSCAPE ? 0.5f : 0.75f);
        }
    }

    /**
     * Shows the bright-area help message when at least one rectangle is reported, then maps every
     * rectangle from preview coordinates to display coordinates and posts them for highlighting.
     * The highlight task is posted even when the list is empty.
     */
    @Override
    public void brightDetected(List<Rect> rects)
    {
        if(!active.get())
            return;
        final List<Rect> rescaledList = new ArrayList<Rect>();
        if(!rects.isEmpty())
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    captureView.lastMessage = brightHelpText;
                    updateDocumentLabel();
                    captureView.drawDocumentRectangle(brightHelpColor, referenceRegion, getDisplaySize());
                }
            });
        }
        Resolution previewResolution = cameraController.previewResolution;


        Point correctedDisplaySize = getCorrectedDisplaySize();
        Point previewSize = new Point(previewResolution.width, previewResolution.height);
        // The corrected display size is kept in landscape and has its axes swapped otherwise, so
        // (1080, 1920) in portrait becomes (1920, 1080) before rescaling against the preview size.
        Point displaySize = ValiDas.getDisplayOrientation() == DisplayOrientation.LANDSCAPE ?
                new Point(correctedDisplaySize.x, correctedDisplaySize.y) :
                new Point(correctedDisplaySize.y, correctedDisplaySize.x);

        for(Rect rectangle : rects)
        {
            rescaledList.add(GeometryUtils.rescaleRect(rectangle, previewSize, displaySize));
        }

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                captureView.highlightRects(rescaledList);
            }
        });
    }

    /**
     * Returns null when cutting is off or the reverse side is flagged. Otherwise it searches the
     * capture-resolution frame, at the sensor rotation, for the first possible document, so
     * possibleDocuments must not be empty here.
     */
    @Override
    public Rect detectRect(byte[] data, VDCaptureType captureType)
    {
        if(!cutImage)
            return null;
        
        // Only the two reverse capture types map to REVERSE; every other type, the obverse and
        // passport ones included, searches the OBVERSE side.
        CaptureSide side = captureType == VDCaptureType.VD_REVERSE_WITH_FLASH || 
                           captureType == VDCaptureType.VD_REVERSE_WITHOUT_FLASH ? 
                                   CaptureSide.REVERSE : CaptureSide.OBVERSE;
        
        if(reverseSide)
        {
            return null;
        }
        
        int degrees = cameraController.camera.getSensorRotation();
        Resolution resolution = cameraController.captureResolution;
        return ValiDas.searchDocumentInImage(getContext(), getDisplaySize(), getCorrectedDisplaySize(), possibleDocuments.get(0), side, data, resolution.width, resolution.height, degrees);
    }

    @Override
    public void documentDetected(final AnalysisType analysisType)
    {

        if(!active.get())
            return;
        
        // A rectangle-box obverse detection widens the candidates back to every known document
        // before the countdown starts.
        if (analysisType == AnalysisType.RECTANGLE_BOX_OBVERSE)
        {
            possibleDocuments.clear();
            possibleDocuments.addAll(allDocuments);
        }
        
        VDLogger.logTag("DOCUMENT_DETECTED", "documentDetected");
        cameraController.torchEnabled = false;
        // Starts the countdown on the activity's UI thread with a listener that overrides nothing.
        DocumentCaptureView.ScanFinishedListener listener = new DocumentCaptureView.ScanFinishedListener() {};
        captureView.activity.runOnUiThread(new CountdownStartRunnable(captureView, listener));
    }

    @Override
    public void documentDetectionProgressPercentage(int percentage)
    {
        if(!active.get())
            return;

        if(isSearching())
        {
            lastDetectionPercentage = percentage;
            // Maps progress to a countdown step: 100 or more gives COUNTDOWN_1, 63 to 99 gives
            // COUNTDOWN_2, 26 to 62 gives COUNTDOWN_3, and 25 or less hides it. For example, 40
            // gives COUNTDOWN_3. The result still passes through nextCountdownState before it is
            // used.
            DocumentCaptureView.CountdownState nextCountdown = 
                    captureView.nextCountdownState(percentage>=100 ? DocumentCaptureView.CountdownState.COUNTDOWN_1 : 
                           percentage>62 ? DocumentCaptureView.CountdownState.COUNTDOWN_2 : 
                           percentage>25 ? DocumentCaptureView.CountdownState.COUNTDOWN_3 : 
                           DocumentCaptureView.CountdownState.COUNTDOWN_INVISIBLE);

            // Only certain transitions from the current countdown state are redrawn
            boolean countdownChanged;
            // Redraws happen only from invisible to 3, from 3 to 2, from 2 to 1, or from any
            // visible step back to invisible. A jump such as invisible straight to 1 is not drawn.
            switch(captureView.countdownState)
            {
                case COUNTDOWN_3:
                    countdownChanged = nextCountdown == DocumentCaptureView.CountdownState.COUNTDOWN_INVISIBLE
                            || nextCountdown == DocumentCaptureView.CountdownState.COUNTDOWN_2;
                    break;
                case COUNTDOWN_2:
                    countdownChanged = nextCountdown == DocumentCaptureView.CountdownState.COUNTDOWN_INVISIBLE
                            || nextCountdown == DocumentCaptureView.CountdownState.COUNTDOWN_1;
                    break;
                case COUNTDOWN_1:
                    countdownChanged = nextCountdown == DocumentCaptureView.CountdownState.COUNTDOWN_INVISIBLE;
                    break;
                case COUNTDOWN_INVISIBLE:
                    countdownChanged = nextCountdown == DocumentCaptureView.CountdownState.COUNTDOWN_3;
                    break;
                default:
                    countdownChanged = false;
                    break;
            }

            if(countdownChanged)
            {
                captureView.activity.runOnUiThread(new CountdownDrawRunnable(captureView, nextCountdown, referenceRegion, getDisplaySize()));
            }

            // The percentage task is posted on every call while searching, whether or not the
            // countdown changed.
            runOnUiThread(new PercentageUpdateTask(this, percentage));
        }
    }

    @Override
    public void finishedFpsCalculation(double averageNofFramesPerSecond,double highestNofFramesPerSecond)
    {
        CaptureState currentState = getCaptureState();

        VDLogger.logTag("FPS", String.valueOf(averageNofFramesPerSecond));

        if(currentState == CaptureState.GENERIC_DOCUMENT_CALCULATING_FPS)
        {
            // Requires at least one visible document; a passport-type first entry starts the
            // passport search, and anything else starts the obverse search.
            String document = visibleDocuments.get(0);
            boolean isPassport = ValiDasDocument.isOfPassportType(document);
            resetUiState();
            CaptureState nextState = isPassport ? CaptureState.GENERIC_DOCUMENT_SEARCHING_PASSPORT_WITHOUT_FLASH
                    : CaptureState.GENERIC_DOCUMENT_SEARCHING_OBVERSE_WITHOUT_FLASH;
            // The state write is synchronized on the current state object, the same lock
            // TorchAndSaveAction uses.
            synchronized(captureState)
            {
                captureState = nextState;
            }
            captureView.scheduleCountdown();
        }
    }

    @Override
    public void templateDistance(TemplateProximity proximity)
    {
        // Ignored while a countdown step is visible, so template feedback does not replace the
        // countdown.
        if(!active.get() || captureView.countdownState != DocumentCaptureView.CountdownState.COUNTDOWN_INVISIBLE)
            return;

        CaptureState state = getCaptureState();
        VDLogger.logTag("TEMPLATE_DISTANCE", proximity.toString());

        // Help text appears only while searching with selection unlocked; PopupPositioner holds
        // the lock while its popup is shown.
        if(isSearching() && !documentSelectionLocked)
        {
            captureView.activity.runOnUiThread(new HelpTextShowRunnable(captureView));
        }
        else
        {
            captureView.hideHelpText();
        }

        // Rectangle color depends on the distance to the template
        int color;
        // ERROR draws black; very far or very close draws the configured colors only while
        // searching; every other case draws white.
        if(proximity == TemplateProximity.ERROR)
            color = Color.BLACK;
        else if(proximity == TemplateProximity.EXTREMELY_FAR && isSearching())
            color = documentVeryFarColor;
        else if(proximity == TemplateProximity.EXTREMELY_CLOSE && isSearching())
            color = documentVeryCloseColor;
        else
            color = Color.WHITE;

        Point displaySize = getDisplaySize();
        // A NOT_FOUND result outside a search draws no rectangle; every other combination redraws
        // it.
        if(proximity != TemplateProximity.NOT_FOUND || isSearching())
        {
            captureView.drawDocumentRectangle(color, referenceRegion, displaySize);
        }

        boolean searching = isSearching();
        String message;
        // ERROR during an obverse search falls through to obverseNotFoundText. NOT_FOUND outside
        // the three search states uses the empty-document string resource.
        if(proximity == TemplateProximity.ERROR)
        {
            if(state.equals(CaptureState.GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH))
                message = captureView.reverseNotFoundText;
            else if(state.equals(CaptureState.GENERIC_DOCUMENT_SEARCHING_PASSPORT_WITHOUT_FLASH))
                message = captureView.passportNotFoundText;
            else
                message = captureView.obverseNotFoundText;
        }
        else if(proximity == TemplateProximity.NOT_FOUND)
        {
            if(state.equals(CaptureState.GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH))
                message = captureView.reverseNotFoundText;
            else if(state.equals(CaptureState.GENERIC_DOCUMENT_SEARCHING_OBVERSE_WITHOUT_FLASH))
                message = captureView.obverseNotFoundText;
            else if(state.equals(CaptureState.GENERIC_DOCUMENT_SEARCHING_PASSPORT_WITHOUT_FLASH))
                message = captureView.passportNotFoundText;
            else
                message = String.valueOf(captureView.activity.getText(R.string.vd_document_document_empty));
        }
        else if(proximity == TemplateProximity.EXTREMELY_FAR && searching)
            message = captureView.veryFarText;
        else if(proximity == TemplateProximity.EXTREMELY_CLOSE && searching)
            message = captureView.veryCloseText;
        else
            message = captureView.obverseNotFoundText;
        captureView.lastMessage = message;

        // Keeps the proximity only for ERROR, NOT_FOUND, or very far or very close while
        // searching; any other value is stored as NOT_FOUND. For example, EXTREMELY_FAR outside a
        // search is stored as NOT_FOUND.
        templateProximity = proximity != TemplateProximity.ERROR
                && proximity != TemplateProximity.NOT_FOUND
                && (proximity != TemplateProximity.EXTREMELY_FAR || !isSearching())
                && (proximity != TemplateProximity.EXTREMELY_CLOSE || !isSearching())
                ? TemplateProximity.NOT_FOUND : proximity;
        updateDocumentLabel();
    }

    @Override
    public void onPictureCaptured(byte[] picture) {

        // The flash picture is always processed as an obverse with flash before any checks, and
        // those analyzed bytes are what continues to processing.
        byte[] imageAnalyzed = processCapture(picture, VDCaptureType.VD_OBVERSE_WITH_FLASH);

        int rotation = this.cameraController.camera.getSensorRotation();
        Resolution captureResolution = this.cameraController.captureResolution;

        DocumentImage documentImage = new DocumentImage(picture, captureResolution.width, captureResolution.height, rotation);

        boolean existFlash = documentImage.hasAtLeastOneFlash();

        // One check looks for a flash anywhere in the image, the other only inside the preview
        // reference rectangle.
        boolean sideFlashFound = documentImage.hasAtLeastOneFlash(getPreviewReferenceRect());
        cameraController.documentImage.areAllCodesFoundForAtLeastOneDocument();

        boolean isLandscape = ValiDas.getDisplayOrientation() == DisplayOrientation.LANDSCAPE;

        boolean isBadlyExposed = documentImage.isOverExposed() || documentImage.isUnderExposed();
        // Counts as a frame if it is over- or under-exposed, or if a front-facing landscape shot
        // has no flash while "AT_DrivingLicense_2004" is not visible. A rear camera or portrait
        // orientation never fails on a missing flash alone.
        boolean isFrame = isBadlyExposed || !(existFlash || visibleDocuments.contains("AT_DrivingLicense_2004") || !frontFacing || !isLandscape);

        if(isFrame)
        {
            VDLogger.logTag("PICTURE_WITH_FLASH_IS_A_FRAME", "is a frame: true");
            // Retake with a preview matching the display and the torch switched on
            Resolution preferredPreviewResolution = Resolution.from(getCorrectedDisplaySize());
            BaseCaptureController captureController = cameraController;
            ParametersBuilder paramBuilder = captureController.camera.createParametersBuilder()
                    .setPreviewResolutionSelectionStrategy(new PreviewAspectSelector())
                    .setPreferredPreviewResolution(preferredPreviewResolution)
                    .build();

            Resolution previewResolution = paramBuilder.getSelectedPreviewResolution();
            Resolution pictureResolution = paramBuilder.getSelectedPictureResolution();

            captureController.updateResolutions(previewResolution, pictureResolution);
            paramBuilder.apply(new TorchAndSaveAction(this));
        }
        else if(existFlash && !sideFlashFound && captureEnabled && frontFacing && isLandscape)
        {
            // A flash that exists but falls outside the reference rectangle brings up the retry
            // dialog; confirming it restarts from the obverse.
            runOnUiThread(new ShowCustomDialogTask(this, alertStyle, repeatNoFlashAlertTitle, repeatNoFlashAlertText,
                    positiveButtonText, new RetryClickListener(this)));
        }
        else
        {
            VDLogger.logTag("PICTURE_WITH_FLASH_IS_A_FRAME", "is a frame: false");
            // The preview frame is shown again only when an overlay was actually dismissed.
            if(cameraController.dismissDocumentOverlay())
            {
                showPreviewFrame();
            }

            continueCapture(new CaptureProcessingTask(this, imageAnalyzed));
        }
    }

    @Override
    public void onFlashNotFound()
    {
        // Uses the same dialog and retry path as an off-centre flash in onPictureCaptured.
        runOnUiThread(new ShowCustomDialogTask(this, alertStyle, repeatNoFlashAlertTitle, repeatNoFlashAlertText,
                positiveButtonText, new RetryClickListener(this)));
    }
    
    @Override
    public void startCamera()
    {
        // Registering as delegate is what routes every ValiDas callback in this class to this
        // fragment.
        ValiDas.setDelegate(this);
    }

    @Override
    public void documentTypeFound(List<String> allDetectedDocuments)
    {
        if(!active.get())
            return;
        // Type changes are handled only when more than one document is visible; with a single
        // candidate nothing changes.
        if (visibleDocuments.size() > 1)
        {
            // Takes the first detected type, or "" when the list is null, and compares it
            // case-insensitively with the current label.
            String newLabel = allDetectedDocuments != null ? allDetectedDocuments.get(0) : "";

            if(!documentLabel.equalsIgnoreCase(newLabel))
            {
                CaptureState state = getCaptureState();


                documentLabel = newLabel;
                // The template is shown only during obverse or reverse searches; in other states
                // only the label is updated.
                if (state == CaptureState.GENERIC_DOCUMENT_SEARCHING_OBVERSE_WITHOUT_FLASH)
                    captureView.showDocumentTemplate(newLabel, DocumentFace.OBVERSE, referenceRegion);
                else if(state == CaptureState.GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH){
                    captureView.showDocumentTemplate(newLabel, DocumentFace.REVERSE, referenceRegion);
                }
            }

            //Update the type of document that is about to be captured
            if(allDetectedDocuments!=null)
            {
                // A null list leaves the previous candidates in place.
                possibleDocuments.clear();
                possibleDocuments.addAll(allDetectedDocuments);
            }
        }
    }
    
    @Override
    public void faceDetected()
    {
        
    }
    
    @Override
    public void faceLost()
    {
        
    }

    @Override
    public void initViews() {

    }
    
    /**
     * All steps run on the UI thread: the shutter becomes unclickable and hidden, document
     * selection is unlocked, and an open help popup is dismissed.
     */
    @Override
    public void onCaptureReset()
    {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                shutterButton.setClickable(false);
                if(shutterButton.getVisibility()==View.VISIBLE)
                    shutterButton.setVisibility(View.GONE);
                documentSelectionLocked = false;
                if(helpPopup.isShowing())
                    helpPopup.dismiss();
            }
        });
    }

    /**
     * Reverse captures are cut at the optimal resolution and other captures at the capture
     * resolution. An empty search result gives an empty list; otherwise only the first two images
     * are returned.
     */
    @Override
    public List<byte[]> splitCapture(byte[] currentData, final Rect reference, boolean reverse)
    {
        int rotation = this.cameraController.camera.getSensorRotation();
        List<byte[]> imagesToSave = new ArrayList<byte[]>();
        Resolution captureResolution = reverse ? this.cameraController.optimalResolution : this.cameraController.captureResolution;
        List<byte[]> res = ValiDas.searchVariousDocumentWithAnalysisAndCutInImage(getContext(), getCorrectedDisplaySize(), currentData, captureResolution.width, captureResolution.height, rotation, reference);
        if (res.size() == 0) {
            return imagesToSave;
        } else {
            imagesToSave.add(res.get(0));
            imagesToSave.add(res.get(1));
            return imagesToSave;
        }
    }


}
