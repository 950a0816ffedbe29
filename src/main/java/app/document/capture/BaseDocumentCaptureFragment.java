/*
 * Drives a camera capture of an identity document's faces, the obverse and then the reverse when
 * one is needed, from reading configuration to saving JPEG files and announcing each saved path by
 * broadcast. Listeners registered in the constructor run the work in lifecycle order:
 * configuration, worker threads and document lists are loaded before creation, onCreateView builds
 * the views, dialogs and controllers, the camera starts once the activity exists, resume resets
 * per-face state, and pause and destroy detach and tear down. Detection is switched on after a
 * delay posted on the main handler, and a separate shutter timeout sets timeoutElapsed. Captured
 * bytes are handed to a save thread, where CaptureTask optionally cuts the image, checks for
 * bright spots, writes the files and may broadcast the end of the flow. Subclasses supply camera
 * start, view setup, document rectangle detection and capture splitting, and the locked
 * CaptureState picks which delays, timeouts and flip animation apply.
 */
package app.document.capture;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentActivity;

import app.camera.capture.CaptureController;
import app.camera.capture.BaseCaptureController;
import app.camera.capture.CaptureViewHost;
import app.camera.capture.CloseButtonConfig;
import app.camera.capture.CloseClickListener;
import app.camera.capture.DocumentCaptureView;
import app.camera.capture.FlipRunnable;
import app.camera.capture.HelpTextShowRunnable;
import app.camera.capture.HelpTextUpdater;
import app.camera.capture.HideViewRunnable;
import app.camera.capture.NotFoundTextUpdater;
import app.camera.capture.PreviewStartRunnable;
import app.camera.capture.ShowViewRunnable;
import app.document.view.DocumentBubblePopup;
import app.document.view.VDLogForwarder;

import com.talbetro.camera.Camera;
import com.talbetro.camera.CameraAction;
import com.talbetro.camera.CameraAdapter;
import com.talbetro.camera.CameraException;
import com.talbetro.camera.CameraListener;
import com.talbetro.camera.CameraQuery;
import com.talbetro.camera.parameter.Parameter;
import com.talbetro.camera.resolution.Resolution;
import com.talbetro.config.Configuration;
import com.talbetro.config.IllegalColorValueException;
import com.talbetro.config.PropertyNameNotFoundException;
import com.talbetro.display.DisplayOrientation;
import com.talbetro.display.DisplayUtils;
import com.talbetro.fragment.DasFragment;
import com.talbetro.fragment.FragmentExceptionListener;
import com.talbetro.fragment.FragmentLifecycleAdapter;
import com.talbetro.fragment.FragmentLifecycleListener;
import com.talbetro.fragment.permission.CapturePermissionAdapter;
import com.talbetro.fragment.permission.CapturePermissionDialogAdapter;
import com.talbetro.fragment.permission.CapturePermissionDialogListener;
import com.talbetro.fragment.permission.CapturePermissionListener;
import com.talbetro.fragment.requirement.HardwareRequirementAdapter;
import com.talbetro.fragment.requirement.HardwareRequirementListener;
import com.talbetro.lifecycle.DasViewModel;
import com.talbetro.log.Log;
import com.talbetro.logger.VDLogger;
import com.talbetro.metadata.ExifMetadataIO;
import com.talbetro.metadata.entities.ArtifactClass;
import com.talbetro.metadata.entities.IntegrityCalculation;
import com.talbetro.util.Util;
import com.talbetro.util.reference.GeometryUtils;
import com.talbetro.vddocumentcapture.R;
import com.talbetro.vddocumentcapture.config.VDDocumentConfiguration;
import com.talbetro.vddocumentcapture.document.DocumentFace;
import com.talbetro.vddocumentcapture.model.DocumentClassificationViewModel;
import com.talbetro.vddocumentcapture.other.TranslucentLayer;
import com.talbetro.vddocumentcapture.other.VDEnums;
import com.talbetro.vdlibraryimageprocessing.DocumentImage;
import com.talbetro.vdlibraryimageprocessing.VDConstantDefinition;
import com.talbetro.vdlibraryimageprocessing.VDDocumentsDB;
import com.talbetro.vdlibraryimageprocessing.ValiDas;
import com.talbetro.vdlibraryimageprocessing.ValiDasDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implementation of a generic document capture fragment. It should be extended to provide
 * implementation for the abstract methods.
 * <p>
 * The following configuration parameters are used by this class:
 * <table border=1>
 * <caption><b>Configuration parameters</b></caption>
 * <tr>
 * <th>Parameter name <th>Parameter description <th>Possible values
 * <tr>
 * <td>alertstyle
 * <td>Style of alert
 * <td>white or any other style
 * <tr>
 * <td>brightshelpcirclecolor
 * <td>Color of the brights help circle
 * <td>color code
 * <tr>
 * <td>cameraerroralert
 * <td>Error alert message
 * <td>camera Error Alert message
 * <tr>
 * <td>cameraerroralerttitle
 * <td>Error alert title
 * <td>cameraerroralert Title message
 * <tr>
 * <td>capturebrightsdetectionenabled
 * <td>Enable brights detection on the captured image
 * <td>true/false
 * <tr>
 * <td>documentdetectedveryclosecolor
 * <td>Document detected very close color
 * <td>documentdetectedveryclosecolor text
 * <tr>
 * <td>documentdetectedveryfarcolor
 * <td>Document detected very far color
 * <td>documentdetectedveryfarcolor text
 * <tr>
 * <td>facing
 * <td>Camera facing
 * <td>front, back
 * <tr>
 * <td>flashwaitingalertanimationimage
 * <td>flash Waiting Alert Animation Image
 * <td>flash Waiting Alert Animation Image name
 * <tr>
 * <td>flashwaitingalertstyle
 * <td>flash Waiting Alert Style
 * <td>flashwaitingalertstyle string
 * <tr>
 * <td>flashwaitingalert
 * <td>flash Waiting Alert message
 * <td>flash Waiting Alert message string
 * <tr>
 * <td>infoalertpass
 * <td>Document information message used for passports or when the obverse flash is not used
 * <td>infoalertpass message
 * <tr>
 * <td>infoalert
 * <td>Document information message used when the obverse flash is used
 * <td>infoalert message
 * <tr>
 * <td>infoalertshow
 * <td>Show document information message at the beginning of the capture process
 * <td>true, false
 * <tr>
 * <td>infoalerttitlepass
 * <td>Title of the infoalertpass message
 * <td>infoalerttitlepass message
 * <tr>
 * <td>infoalerttitle
 * <td>Title of the infoalert message
 * <td>infoalerttitle message
 * <tr>
 * <td>megapixels
 * <td>Resize the image to this number of megapixels
 * <td>number
 * <tr>
 * <td>cutimage
 * <td>Also send the image cut to the document zone.
 * <td>true/false
 * <tr>
 * <td>cut_screen
 * <td>Send full and screen image.
 * <td>true/false
 * <tr>
 * <td>obverseflash
 * <td>Obverse flash usage
 * <td>true, false
 * <tr>
 * <td>onlyobverse
 * <td>
 * Capture only obverse
 * <td>true, false
 * <tr>
 * <td>permissionrefused
 * <td>Permission denied message
 * <td>permissionrefused message
 * <tr>
 * <td>permissionrefusedtitle
 * <td>Permission denied title
 * <td>permission refused title message
 * <tr>
 * <td>positivebuttontext
 * <td>Positive button text
 * <td>positivebutton text
 * <tr>
 * <td>requirementsalertmessage
 * <td>Requirements alert message
 * <td>requirements alert message
 * <tr>
 * <td>requirementsalerttitle
 * <td>Requirements alert title
 * <td>requirements alert title
 * <tr>
 * <td>reverseflash
 * <td>Reverse flash usage
 * <td>true, false
 * <tr>
 * <td>obversedetectiondelay
 * <td>Delay in seconds before the obverse detection starts
 * <td>number
 * <tr>
 * <td>reversedetectiondelay
 * <td>Delay in seconds before the reverse detection starts
 * <td>number
 * <tr>
 * <td>reversenotfoundtext
 * <td>Reverse information text
 * <td>text
 * <tr>
 * <td>secondswithoutshutterbuttonobverse
 * <td>Seconds without the capture button on the obverse face
 * <td>number
 * <tr>
 * <td>secondswithoutshutterbuttonreverse
 * <td>Seconds without the capture button on the reverse face
 * <td>number
 * <tr>
 * <td>shutterbuttonshow
 * <td>Show or hide the capture button
 * <td>true, false
 * <tr>
 * <td>shutterbuttonbackgroundcolor
 * <td>Capture button background color
 * <td>color code
 * <tr>
 * <td>shutterbuttonbordercolor
 * <td>Capture button border color
 * <td>color code
 * <tr>
 * <td>secondswithshutterbuttonmessage
 * <td>Seconds for the capture button message
 * <td>number
 * <tr>
 * <td>capturebackgroundcolor
 * <td>Background color
 * <td>Background color
 * </table>
 */
@SuppressWarnings({"squid:S1192", "squid:MaximumInheritanceDepth", "ConstantConditions"})
public abstract class BaseDocumentCaptureFragment<C extends Configuration, V extends DasViewModel<C>>
    extends CaptureDialogFragment<VDDocumentConfiguration, DocumentClassificationViewModel>
    implements
    DocumentCaptureView.CaptureCallback,
    CloseButtonConfig.CloseButtonHost,
    BaseCaptureController.CameraCallbacks {

    // the permission array needed for camera
    public static final String[] cameraPermissions = {"android.permission.CAMERA"};
    public static final String logTag = "o";

    // Camera and views
    public DocumentCaptureView captureView;
    // Created in onCreateView from the close button settings; its button is built and placed there
    // too. Set to null in onDestroyed.
    public CloseButtonConfig closeButtonController;
    // Built in onCreateView with the shared captureEnabled flag and the save host. Holds the
    // camera, picture queue, capture resolutions, code detector and the detectionEnabled switch
    // used below.
    public CaptureController cameraController;
    // Owns the save and help HandlerThreads and their handlers. They are created in
    // loadConfiguration and quit in onDestroyed. onImageCaptured returns early once the save
    // handler is null.
    public CaptureViewHost imageSaver;

    // Booleans: Configuration
    public boolean brightsDetectionEnabled;
    // When obverseFlash is false, onCreateView uses the pass variants of the info text. It also
    // takes part in the end-of-flow test in CaptureTask.run.
    public boolean obverseFlash;
    // When true, needsReverseCapture returns false whatever the documents are.
    public boolean onlyObverse;
    public boolean reverseFlash;
    public boolean frontFacing;
    // cutImage and cutScreen together pick the save path in CaptureTask.run. Only when both are
    // false is a single uncut file saved. cutScreen picks a screen-shaped crop over the
    // document-region crop.
    public boolean cutImage;
    public boolean cutScreen;
    public boolean infoAlertShow;
    public boolean shutterButtonShow;

    // Integers: Configuration
    public int brightsHelpCircleColor;
    public int documentVeryCloseColor;
    public int documentVeryFarColor;
    // Threshold used by resizeCapture. A capture is downscaled only when its size in millions of
    // pixels exceeds this value plus 0.5.
    public int megapixels;
    // Seconds. scheduleDetectionEnable turns these into milliseconds, and any value of zero or
    // below gives an immediate enable.
    public int obverseDetectionDelay;
    public int reverseDetectionDelay;
    // Seconds. onCreateView copies these into obverseShutterTimeout and reverseShutterTimeout,
    // which scheduleTimeout uses.
    public int obverseSecondsWithoutShutter;
    public int reverseSecondsWithoutShutter;
    public int shutterButtonBackgroundColor;
    public int shutterButtonBorderColor;
    public int shutterMessageSeconds;
    public int captureBackgroundColor;

    // Strings: Configuration
    public String alertStyle = "";
    public String flashWaitingAnimationImage = "";
    public String flashWaitingAlertStyle = "";
    public String flashWaitingAlert = "";
    // the lists of possible and visible documents
    // for some documents there are many possible documents: passport or id card
    // (2002, 2010)
    public List<String> visibleDocuments;
    public String cameraErrorAlert = "";
    // The candidate list sent with obverse captures. Reverse-side captures send allDocuments
    // instead, except on the passport path, which always sends this list.
    public List<String> possibleDocuments;
    public String cameraErrorAlertTitle = "";
    // Read from the view model in loadConfiguration. needsReverseCapture uses it to decide whether
    // a reverse face follows.
    public List<String> allDocuments;
    public String infoAlert = "";
    public String infoAlertPass = "";
    public String infoAlertTitle = "";
    public String infoAlertTitlePass = "";
    public View previewRoot;
    public String permissionRefused = "";
    public TranslucentLayer translucentLayer;
    public String permissionRefusedTitle = "";
    public String positiveButtonText = "";
    // Set in loadConfiguration from the display sizes and the first document's proportion. It is
    // used to draw the template and corners, and it is the base of getPreviewReferenceRect.
    public Rect referenceRegion;
    public String requirementsAlertMessage = "";
    public String requirementsAlertTitle = "";
    public String reverseNotFoundText = "";

    // UI
    public Button shutterButton;
    public DocumentBubblePopup helpPopup;

    // Cleared by resetForFace on every resume.
    public String documentLabel = "";
    // Capture state
    public CaptureState captureState = CaptureState.GENERIC_DOCUMENT_CALCULATING_AWAITING;
    // Main Handler
    public final Handler mainHandler = new Handler();
    public VDConstantDefinition.TemplateProximity templateProximity = VDConstantDefinition.TemplateProximity.NOT_FOUND;
    public int lastDetectionPercentage = 0;

    // timeout values for shutter display
    public int obverseShutterTimeout = 8;
    public int reverseShutterTimeout = 8;
    public int shutterMessageDelay = 8;
    // Set true by timeoutRunnable once the shutter timeout passes, and set back to false each time
    // scheduleTimeout starts a new one.
    public boolean timeoutElapsed = false;
    public boolean documentLabelHidden = false;
    // While true (shutter message shown, manual shot taken), proximity help text stays hidden
    public boolean documentSelectionLocked = false;
    // False on the obverse side, and reset to false by resetForFace for the obverse face. While
    // true, scheduleTimeout does nothing and CaptureTask sends allDocuments for non-passport
    // captures.
    public boolean reverseSide = false;
    // cornerMargin in pixels
    public int cornerMargin = 0;
    // Atomic because it is set by resume and pause and read when a picture arrives. The controller
    // shares the same instance. While false, onImageCaptured drops pictures.
    public AtomicBoolean captureEnabled = new AtomicBoolean(false);
    // Set by restartCamera. The preview action in getCameraListener reads and clears it, so one
    // preview start skips StartPreviewRunnable.
    public AtomicBoolean restartRequested = new AtomicBoolean(false);
    // Passed to saveAndBroadcast as its blurry argument, so this flag is what the broadcast's
    // blurry extra carries.
    public boolean useFlash = false;

    // Reacts only to CameraException; any other exception is ignored here. Dialogs are reset
    // first, and the error dialog is then queued on the UI thread with the configured camera error
    // texts.
    public final FragmentExceptionListener exceptionListener = new FragmentExceptionListener() {
        @Override
        public void onException(DasFragment fragment, Throwable exception) {
            if (exception instanceof CameraException) {
                // hide all dialogs if they are being shown
                resetUiState();
                dismissInfoDialog();

                // show error dialog
                runOnUiThread(new ShowErrorDialogTask(BaseDocumentCaptureFragment.this,
                    alertStyle, cameraErrorAlertTitle, cameraErrorAlert, positiveButtonText));
            }
        }
    };

    // Each callback is tied to a fragment lifecycle step: onBeforeCreated loads configuration,
    // onCreated registers the permission and hardware listeners, onActivityCreated starts the
    // camera, onResumed resets for the current face, onPaused detaches, and onDestroyed releases
    // threads and views.
    public final FragmentLifecycleListener lifecycleListener = new FragmentLifecycleAdapter() {
        @Override
        public void onActivityCreated(DasFragment fragment) {
            // The image-processing singleton is set up with the application context and a log
            // forwarder before startCamera, so the camera code that follows can use it.
            ValiDas.getInstance(getActivity().getApplicationContext());
            ValiDas.setLogDelegate(new VDLogForwarder());
            startCamera();
        }

        @Override
        public void onCreated(DasFragment fragment, Bundle savedInstanceState) {
            // Registered here and removed in onDestroyed, so the two listeners live exactly as
            // long as the created fragment.
            addHardwareRequirementListener(hardwareRequirementListener);
            addCapturePermissionListener(capturePermissionListener);
        }

        @Override
        public void onDestroyed(DasFragment fragment) {
            removeCapturePermissionListener(capturePermissionListener);
            removeHardwareRequirementListener(hardwareRequirementListener);
            // the shutter timeout and a pending detection enable
            mainHandler.removeCallbacksAndMessages(null);

            // stop the help and save threads
            CaptureViewHost host = imageSaver;
            // For each worker the order is: drop pending work, quit the looper, wait up to 30
            // seconds for the thread to end, then clear the references. An interrupt while waiting
            // is logged and teardown goes on.
            HandlerThread helpThread = host.helpThread;
            host.helpHandler.removeCallbacksAndMessages(null);
            helpThread.quit();
            try {
                helpThread.join(30000L);
            } catch (InterruptedException e) {
                Log.e(CaptureViewHost.TAG, e.getMessage(), e);
            }
            // Nulling the save handler is what makes a late onImageCaptured return without posting
            // work.
            host.helpThread = null;
            host.helpHandler = null;
            HandlerThread saveThread = host.saveThread;
            host.saveHandler.removeCallbacksAndMessages(null);
            saveThread.quit();
            try {
                saveThread.join(30000L);
            } catch (InterruptedException e) {
                Log.e(CaptureViewHost.TAG, e.getMessage(), e);
            }
            host.saveThread = null;
            host.saveHandler = null;

            // The popup is only dismissed while showing. Its reference is then cleared with the
            // other views.
            if (helpPopup != null && helpPopup.isShowing()) {
                helpPopup.dismiss();
            }

            // View and controller references are dropped so the destroyed view hierarchy is not
            // kept alive. Anything that reads them after this point receives null.
            previewRoot = null;
            translucentLayer = null;
            shutterButton = null;
            helpPopup = null;
            captureView = null;
            closeButtonController = null;
            cameraController = null;
            imageSaver = null;
        }

        @Override
        public void onPaused(DasFragment fragment) {
            // Disabled first, so pictures that arrive during the rest of the pause are dropped by
            // onImageCaptured.
            captureEnabled.set(false);

            // hide info dialog if it is being shown
            dismissInfoDialog();

            // Hide error dialog if it's being shown
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            resetUiState();

            // Hide corners
            captureView.drawDocumentRectangle(-1, referenceRegion, getDisplaySize());
            captureView.cancelCountdown();

            // detach from the camera
            CaptureController controller = cameraController;
            // The camera is null if onStarted never ran. Only the controller's listener is
            // removed, so the camera itself is left to the base class.
            Camera camera = controller.camera;
            if (camera != null) {
                camera.removeCameraListener(controller.cameraListener);
            }
            // The queue is stopped only if running. onStarted starts it again on the next camera
            // start.
            if (controller.pictureQueue.isRunning()) {
                controller.pictureQueue.stop();
            }
        }

        @Override
        public void onBeforeCreated(DasFragment fragment, Bundle savedInstanceState) {
            // Runs before creation, so onCreateView can rely on the configuration fields, the save
            // host, the document lists and referenceRegion.
            loadConfiguration();
        }

        @Override
        public void onResumed(DasFragment fragment) {
            // Resets lists, template, state, timers and capture flag for the face the view model
            // is on.
            resumeCapture(BaseDocumentCaptureFragment.this);
        }
    };

    // Both outcomes are only logged. The permission dialog behaviour comes from
    // createCapturePermissionDialogListener.
    public final CapturePermissionListener capturePermissionListener = new CapturePermissionAdapter() {
        public void onCapturePermissionsDenied(Object requestCode) {
            VDLogger.logTag("CAMERA_PERMISSION", "onRequestPermissionsResult false");
        }

        public void onCapturePermissionsGranted(Object requestCode) {
            VDLogger.logTag("CAMERA_PERMISSION", "true");
        }
    };

    public final HardwareRequirementListener hardwareRequirementListener = new HardwareRequirementAdapter() {

        // The dialog is built once and kept in requirementsDialog; later failures show the same
        // instance. Its single button cancels the dialog and broadcasts finish with false. It
        // cannot be dismissed any other way.
        public void onHardwareRequirementsFailed(Object requestCode) {
            //create an alertDialog and close the activity
            final String title = requirementsAlertTitle;
            final String message = requirementsAlertMessage;
            final String buttonText = positiveButtonText;

            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int ignored) {
                    dialog.cancel();
                    broadcastFinish(false);
                }
            };
            // With no activity attached, nothing is shown.
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                if (requirementsDialog == null) {
                    requirementsDialog = new AlertDialog.Builder(activity, R.style.VeridasDialog)
                        .setMessage(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY))
                        .setTitle(HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY))
                        .setCancelable(false).setPositiveButton(buttonText, listener).create();
                    requirementsDialog.setOnShowListener(new InfoDialogShowListener(BaseDocumentCaptureFragment.this));
                } else if (!requirementsDialog.isShowing()) {
                    requirementsDialog.dismiss();
                }
                requirementsDialog.show();
            }
        }
    };

    // Posted by scheduleTimeout after the shutter timeout. It only raises timeoutElapsed; acting
    // on the flag is left to other code.
    public final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            timeoutElapsed = true;
        }
    };

    // Listeners are registered at construction, so they are in place before the first lifecycle
    // callback.
    public BaseDocumentCaptureFragment() {
        addExceptionListener(exceptionListener);
        addLifecycleListener(lifecycleListener);
    }

    // The order matters. Lists are reset for the face before the template is chosen, and the state
    // is set before scheduleTimeout, which reads it to choose between the obverse and reverse
    // timeout. Detection stays off until scheduleDetectionEnable runs. Capture is enabled last,
    // after the subclass reset. Example: a non-passport on the obverse gets state
    // SEARCHING_OBVERSE_WITHOUT_FLASH and an obverse timeout of obverseShutterTimeout seconds.
    public static void resumeCapture(BaseDocumentCaptureFragment fragment) {
        DocumentFace face = ((DocumentClassificationViewModel) fragment.viewModel).getDocumentFace();
        fragment.resetForFace(face);
        fragment.showFaceInView(face);
        fragment.updateCaptureState(face);
        fragment.cameraController.detectionEnabled = false;
        fragment.scheduleTimeout();
        fragment.onCaptureReset();
        fragment.captureEnabled.set(true);
    }

    public static boolean isCameraReady(BaseDocumentCaptureFragment fragment) {
        return fragment.isCameraInitialized();
    }

    // A reverse follows unless onlyObverse is set or the list holds exactly one document that has
    // no reverse. Example: two documents give true without any lookup, and so does an empty list,
    // because its size is not 1. With one document, its database entry decides.
    public final boolean needsReverseCapture() {
        final Context context = getActivity().getApplicationContext();

        boolean hasReverse = allDocuments.size() != 1
            || VDDocumentsDB
            .getDocumentWithId(context, allDocuments.get(0)).hasReverse();

        return !onlyObverse && hasReverse;
    }

    // Only the obverse resets reverseSide and rebuilds both lists as independent copies of
    // allDocuments. A reverse resume keeps the lists narrowed during the obverse.
    public final void resetForFace(DocumentFace face) {
        documentLabel = "";
        if (face == DocumentFace.OBVERSE) {
            reverseSide = false;
            possibleDocuments = new ArrayList<>(allDocuments);
            visibleDocuments = new ArrayList<>(allDocuments);
        }
    }

    // One visible document shows its own template. Several on the obverse show the generic
    // template, passed as null. Several on the reverse leave the view as it is.
    public final void showFaceInView(DocumentFace face) {
        // set face in views
        if (visibleDocuments.size() == 1) {
            captureView.showDocumentTemplate(visibleDocuments.get(0), face, referenceRegion);
        } else if (face == DocumentFace.OBVERSE) {
            captureView.showDocumentTemplate(null, face, referenceRegion);
        }
    }

    // The passport check comes first and ignores the face, so a passport document always gets the
    // passport searching state. Others get the obverse or reverse searching state. The first
    // visible document is read, so the list must not be empty.
    public final void updateCaptureState(DocumentFace face) {
        if (ValiDasDocument.isOfPassportType(visibleDocuments.get(0))) {
            CaptureState state = CaptureState.GENERIC_DOCUMENT_SEARCHING_PASSPORT_WITHOUT_FLASH;
            synchronized (captureState) {
                captureState = state;
            }
        } else if (face == DocumentFace.OBVERSE) {
            CaptureState state = CaptureState.GENERIC_DOCUMENT_SEARCHING_OBVERSE_WITHOUT_FLASH;
            synchronized (captureState) {
                captureState = state;
            }
        } else {
            CaptureState state = CaptureState.GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH;
            synchronized (captureState) {
                captureState = state;
            }
        }
    }

    // Called from onBeforeCreated. It fills the configuration fields, computes cornerMargin,
    // starts the save and help threads, loads the document lists from the view model and computes
    // referenceRegion from the first document's proportion.
    public void loadConfiguration() {
        final Activity activity = getActivity();
        if (activity != null) {
            // textColor is taken from the bundled dialog button colour only when an activity is
            // attached.
            textColor = activity.getResources().getColor(R.color.vd_document_dialog_button);
        }

        Configuration configuration = getConfiguration();
        // All keys are read inside one try. The first missing key or invalid colour skips the
        // rest, which keep their defaults: false, 0 or an empty string.
        try {
            alertStyle = configuration.getString("alertstyle");
            brightsHelpCircleColor = configuration.getColor("brightshelpcirclecolor");
            cameraErrorAlert = configuration.getString("cameraerroralert");
            cameraErrorAlertTitle = configuration.getString("cameraerroralerttitle");
            documentVeryCloseColor = configuration.getColor("documentdetectedveryclosecolor");
            documentVeryFarColor = configuration.getColor("documentdetectedveryfarcolor");
            flashWaitingAnimationImage = configuration.getString("flashwaitingalertanimationimage");
            flashWaitingAlertStyle = configuration.getString("flashwaitingalertstyle");
            flashWaitingAlert = configuration.getString("flashwaitingalert");

            brightsDetectionEnabled = configuration.getBoolean("capturebrightsdetectionenabled");
            obverseFlash = configuration.getBoolean("obverseflash");
            onlyObverse = configuration.getBoolean("onlyobverse");
            reverseFlash = configuration.getBoolean("reverseflash");

            infoAlert = configuration.getString("infoalert");
            infoAlertPass = configuration.getString("infoalertpass");
            infoAlertTitle = configuration.getString("infoalerttitle");
            infoAlertTitlePass = configuration.getString("infoalerttitlepass");

            // Any facing value other than front, ignoring case, selects the back camera.
            frontFacing = configuration.getString("facing").equalsIgnoreCase("front");
            megapixels = configuration.getInteger("megapixels");
            cutImage = configuration.getBoolean("cutimage");
            cutScreen = configuration.getBoolean("cut_screen");
            obverseDetectionDelay = configuration.getInteger("obversedetectiondelay");
            permissionRefused = configuration.getString("permissionrefused");
            permissionRefusedTitle = configuration.getString("permissionrefusedtitle");
            positiveButtonText = configuration.getString("positivebuttontext");
            requirementsAlertMessage = configuration.getString("requirementsalertmessage");
            requirementsAlertTitle = configuration.getString("requirementsalerttitle");
            reverseDetectionDelay = configuration.getInteger("reversedetectiondelay");
            reverseNotFoundText = configuration.getString("reversenotfoundtext");
            obverseSecondsWithoutShutter = configuration.getInteger("secondswithoutshutterbuttonobverse");
            reverseSecondsWithoutShutter = configuration.getInteger("secondswithoutshutterbuttonreverse");

            infoAlertShow = configuration.getBoolean("infoalertshow");
            shutterButtonShow = configuration.getBoolean("shutterbuttonshow");
            shutterButtonBackgroundColor = configuration.getColor("shutterbuttonbackgroundcolor");
            shutterButtonBorderColor = configuration.getColor("shutterbuttonbordercolor");
            shutterMessageSeconds = configuration.getInteger("secondswithshutterbuttonmessage");

            captureBackgroundColor = configuration.getColor("capturebackgroundcolor");
        } catch (IllegalColorValueException e) {
            Log.e(logTag, e.getMessage(), e);
        } catch (PropertyNameNotFoundException e) {
            Log.e(logTag, e.getMessage(), e);
        }

        cornerMargin = ValiDas.getSizeInPixels(getActivity().getApplicationContext(), 10.00005F);

        // start the save and help threads
        CaptureViewHost host = new CaptureViewHost();
        imageSaver = host;
        if (host.saveThread == null) {
            host.saveThread = new HandlerThread("SaveImage");
            host.saveThread.start();
        }
        if (host.saveHandler == null) {
            host.saveHandler = new Handler(host.saveThread.getLooper());
        }
        if (host.helpThread == null) {
            host.helpThread = new HandlerThread("helpThread");
            host.helpThread.setPriority(Thread.MAX_PRIORITY);
            host.helpThread.start();
        }
        if (host.helpHandler == null) {
            host.helpHandler = new Handler(host.helpThread.getLooper());
        }

        // Both lists are read from the view model here. onCreateView and resetForFace later
        // replace them with copies.
        visibleDocuments = viewModel.getDocuments();
        allDocuments = viewModel.getDocuments();
        String doc = visibleDocuments.get(0);
        ValiDasDocument vdDoc = VDDocumentsDB.getDocumentWithId(getActivity().getApplicationContext(), doc);
        // The reference region depends on both the display size and the corrected display size,
        // the document's proportion and a global rectangle scale. It is the area the template and
        // corners are drawn in.
        referenceRegion = DisplayUtils.getReferenceImageRegion(getDisplaySize(), getCorrectedDisplaySize(), vdDoc.getProportion(),
                        ValiDas.getRectangleScale());
    }

    // Safe to call when no info dialog was ever built, because of the null check.
    public void dismissInfoDialog() {
        if (infoDialog != null && infoDialog.isShowing()) {
            infoDialog.dismiss();
        }
    }

    // Posted to the UI thread so it can be called from camera or worker threads.
    public void resetUiState() {
        runOnUiThread(new DismissDialogsRunnable(this));
    }

    // The flag is carried as a boolean extra under the same key as the action. It is false when
    // the user cancels on a permission or hardware dialog, and true from CaptureTask when the
    // controller can take no more pictures.
    public final void broadcastFinish(boolean sendBroadcast) {
        Intent finishFragment = new Intent("com.veridas.documentCapture.documentFragment.finishFragment");
        finishFragment.putExtra("com.veridas.documentCapture.documentFragment.finishFragment", sendBroadcast);
        broadcastIntent(finishFragment);
    }

    // Called as the last step of onCreateView, after every view, dialog and controller exists.
    public abstract void initViews();

    // Called by resumeCapture and by each scheduleTimeout that passes its shutter and side check.
    public abstract void onCaptureReset();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean isPassport = ValiDasDocument.isOfPassportType(visibleDocuments.get(0));
        FragmentActivity activity = getActivity();
        CaptureState state = getCaptureState();
        previewRoot = inflater.inflate(R.layout.fragment_document, container, false);
        shutterButton = previewRoot.findViewById(R.id.vd_document_camera_button_shutter);
        helpPopup = new DocumentBubblePopup(getActivity(), getConfiguration());
        // Posted, so the shutter click is bound after the current message, once the view is
        // returned.
        new Handler().post(new BindShutterClickTask(this));
        translucentLayer = previewRoot.findViewById(R.id.vd_document_document_translucent_layer);
        possibleDocuments = new ArrayList<>(visibleDocuments);
        // Seconds from configuration become the working timeouts used by scheduleTimeout.
        obverseShutterTimeout = obverseSecondsWithoutShutter;
        reverseShutterTimeout = reverseSecondsWithoutShutter;
        shutterMessageDelay = shutterMessageSeconds;

        // info dialog
        String style = alertStyle;
        // Example: a non-passport with obverseFlash true uses infoAlertTitle and infoAlert. A
        // passport, or obverseFlash false, uses the pass variants.
        String title = !isPassport && obverseFlash ? infoAlertTitle : infoAlertTitlePass;
        String message = !isPassport && obverseFlash ? infoAlert : infoAlertPass;
        String buttonText = positiveButtonText;
        DismissAndResetListener listener = new DismissAndResetListener(this);
        AlertDialog.Builder builder = createDialogBuilder(style);
        builder.setTitle(title);
        builder.setMessage(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY));
        builder.setCancelable(false);
        builder.setPositiveButton(buttonText, listener);
        // Any info dialog still showing from an earlier view is dismissed before the field is
        // replaced.
        dismissInfoDialog();
        infoDialog = builder.create();
        // The white style keeps the default look, so no show listener is attached.
        if (!style.equalsIgnoreCase("white")) {
            infoDialog.setOnShowListener(new InfoDialogShowListener(this));
        }

        // the flash setting of the face being captured
        boolean faceFlash = !isPassport && state != CaptureState.GENERIC_DOCUMENT_ANALIZING_OBVERSE_WITH_FLASH
                && state != CaptureState.GENERIC_DOCUMENT_ANALIZING_OBVERSE_WITHOUT_FLASH ? reverseFlash : obverseFlash;
        Configuration configuration = getConfiguration();
        cameraController = new CaptureController(configuration, activity, this, viewModel, this, frontFacing,
                captureEnabled, faceFlash, imageSaver);
        closeButtonController = new CloseButtonConfig(configuration, this);
        boolean isObverse = viewModel.getDocumentFace() == DocumentFace.OBVERSE;
        DocumentCaptureView view = new DocumentCaptureView(configuration, previewRoot, activity, this, imageSaver);
        captureView = view;
        String documentId = visibleDocuments.get(0);
        // The not-found text and the template visibility are set through runnables on the view's
        // activity UI thread.
        view.activity.runOnUiThread(new NotFoundTextUpdater(view, documentId, isObverse));
        if (!view.fixedTemplate) {
            view.activity.runOnUiThread(new HideViewRunnable(view));
        } else {
            view.activity.runOnUiThread(new ShowViewRunnable(view));
        }
        captureView.brightsPaint.setColor(brightsHelpCircleColor);

        // flash waiting dialog
        String dialogStyle = flashWaitingAlertStyle;
        String animationImage = flashWaitingAnimationImage;
        // The literal undefined means no custom style. alertStyle then decides between the bundled
        // progress dialog style and the platform default for white.
        boolean undefinedStyle = dialogStyle.equalsIgnoreCase("undefined");
        Activity currentActivity = getActivity();
        if (currentActivity != null) {
            Resources resources = currentActivity.getResources();
            if (!undefinedStyle) {
                // getIdentifier returns 0 when no style of that name exists in the app package.
                int styleId = resources.getIdentifier(dialogStyle, "style", currentActivity.getPackageName());
                progressDialog = new ProgressDialog(currentActivity, styleId);
            } else {
                progressDialog = !alertStyle.equalsIgnoreCase("white")
                        ? new ProgressDialog(currentActivity, R.style.VeridasProgressDialog)
                        : new ProgressDialog(currentActivity);
            }
            if (!undefinedStyle) {
                // A missing drawable raises NotFoundException, which is logged, and the default
                // indeterminate drawable stays.
                int drawableId = resources.getIdentifier(animationImage, "drawable", currentActivity.getPackageName());
                try {
                    progressDialog.setIndeterminateDrawable(resources.getDrawable(drawableId));
                } catch (Resources.NotFoundException e) {
                    Log.e(CaptureDialogFragment.logTag, "Resource not found: " + drawableId, e.getMessage());
                }
            }
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }

        // close button
        CloseButtonConfig closeConfig = closeButtonController;
        View root = previewRoot;
        if (closeConfig.closeButtonEnabled) {
            // The button is a square of 40 units converted to pixels. A custom image whose name
            // has no drawable falls back to the bundled one.
            int sizeInPixels = ValiDas.getSizeInPixels(activity, 40.0F);
            Bitmap bitmap;
            if (closeConfig.hasCustomImage) {
                int imageId = activity.getResources().getIdentifier(closeConfig.closeButtonImage, "drawable",
                        activity.getPackageName());
                // A name with no drawable (identifier 0) falls back to the bundled image.
                bitmap = BitmapFactory.decodeResource(activity.getResources(),
                        imageId != 0 ? imageId : R.drawable.vd_document_closebutton);
            } else {
                bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.vd_document_closebutton);
            }
            float buttonSize = sizeInPixels;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Matrix matrix = new Matrix();
            // Width and height are scaled separately, so a non-square image is stretched to the
            // square. Example: a 60x40 image for a 120-pixel button is scaled by 2 and 3.
            matrix.postScale(buttonSize / width, buttonSize / height);
            Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            closeConfig.closeButton = new ImageButton(activity);
            closeConfig.closeButton.setLayoutParams(new FrameLayout.LayoutParams((int) buttonSize, (int) buttonSize));
            closeConfig.closeButton.setBackgroundColor(Color.TRANSPARENT);
            closeConfig.closeButton.setImageBitmap(scaledBitmap);
            // The button is placed 20% of its size from the top-left corner. Example: 120 pixels
            // gives a 24-pixel offset.
            float offset = buttonSize * 0.2F;
            closeConfig.closeButton.setX(offset);
            closeConfig.closeButton.setY(offset);
            closeConfig.closeButton.setOnClickListener(new CloseClickListener(closeConfig));
            ((RelativeLayout) root).addView(closeConfig.closeButton);
        }
        initViews();
        return previewRoot;
    }


    //********************************************************************//
    //*********************          CAMERA         **********************//
    //********************************************************************//

    public abstract void startCamera();

    // The only permission requested for capture is the camera one.
    @Override
    public String[] getCapturePermissions() {
        return cameraPermissions;
    }

    @Override
    public int getCapturePermissionRequestCode() {
        // Fixed request code passed to the permission callbacks.
        return 1;
    }

    @Override
    public CapturePermissionDialogListener createCapturePermissionDialogListener() {
        // Denying closes the flow with finish false. Showing tints both buttons with the bundled
        // dialog button colour. Accepting needs no extra step here.
        return new CapturePermissionDialogAdapter() {
            @Override
            public void onClickCapturePermissionsDenied(AlertDialog dialog) {
                broadcastFinish(false);
            }

            @Override
            public void onCapturePermissionsShow(AlertDialog dialog) {
                int buttonColor = getResources().getColor(R.color.vd_document_dialog_button);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(buttonColor);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(buttonColor);
            }

            @Override
            public void onClickCapturePermissionsAccepted(AlertDialog dialog) {}
        };
    }

    @Override
    public AlertDialog.Builder createPermissionDialogBuilder() {
        // Title and message are configuration strings rendered as HTML.
        return new AlertDialog.Builder(getActivity(), R.style.VeridasDialog)
            .setMessage(HtmlCompat.fromHtml(permissionRefused, HtmlCompat.FROM_HTML_MODE_LEGACY))
            .setTitle(HtmlCompat.fromHtml(permissionRefusedTitle, HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    @Override
    public String getCapturePermissionDialogNegativeButtonText() {
        // The negative button uses the platform's localized cancel text.
        return getActivity().getResources().getString(android.R.string.cancel);
    }

    @Override
    public String getCapturePermissionDialogPositiveButtonText() {
        return positiveButtonText;
    }

    @Override
    public View getPreviewSurface() {
        // The camera preview is drawn on this view from the inflated layout.
        return previewRoot.findViewById(R.id.vd_document_surface_view_camera);
    }

    @Override
    public void setCameraQueryArguments(CameraQuery cameraQuery) {
        // Prefers autofocus and picks the front or back camera from the facing setting.
        cameraQuery.preferAutoFocus(true).facing(frontFacing ? Camera.Facing.FRONT : Camera.Facing.BACK);
    }

    @Override
    public CameraListener getCameraListener() {
        // When the camera starts, the controller keeps it, listens to it, makes sure the picture
        // queue runs and starts the preview on the camera thread.
        return new CameraAdapter() {
            @Override
            public void onStarted(Camera camera) {
                BaseCaptureController controller = cameraController;
                controller.camera = camera;
                camera.addCameraListener(controller.cameraListener);
                CameraAction previewAction = new CameraAction() {
                    @Override
                    public void execute(boolean succeeded) {
                        // The preview action ignores whether the start succeeded. After a restart,
                        // the flag is consumed instead of posting StartPreviewRunnable, so one
                        // preview start skips the UI step.
                        if (!restartRequested.get()) {
                            final Point displaySize = getDisplaySize();
                            runOnUiThread(new StartPreviewRunnable(BaseDocumentCaptureFragment.this, displaySize));
                        } else {
                            restartRequested.set(false);
                        }
                    }
                };
                if (!controller.pictureQueue.isRunning()) {
                    controller.pictureQueue.start();
                }
                controller.runOnCameraThread(new PreviewStartRunnable(controller, previewAction));
            }

            @Override
            public void onParametersChanged(Camera camera) {
                // Changed camera parameters and device configuration changes both rerun the layout
                // update on the UI thread.
                runOnUiThread(new UpdateLayoutTask(BaseDocumentCaptureFragment.this));
            }
        };
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        runOnUiThread(new UpdateLayoutTask(this));
    }

    @Override
    public void restartCamera(CameraAction cameraAction) {
        // The flag is set before the base restart, so the preview action of the restarted camera
        // sees it.
        restartRequested.set(true);
        super.restartCamera(cameraAction);
    }

    // Reads under the same lock used by the writers in updateCaptureState.
    public CaptureState getCaptureState() {
        synchronized (captureState) {
            return captureState;
        }
    }

    // CALCULATING_FPS counts as searching alongside the three searching states. Analysing, saving
    // and awaiting states do not.
    public boolean isSearching() {
        CaptureState state = getCaptureState();
        return state == CaptureState.GENERIC_DOCUMENT_SEARCHING_OBVERSE_WITHOUT_FLASH
                || state == CaptureState.GENERIC_DOCUMENT_SEARCHING_PASSPORT_WITHOUT_FLASH
                || state == CaptureState.GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH
                || state == CaptureState.GENERIC_DOCUMENT_CALCULATING_FPS;
    }

    // Shows the preview frame on the UI thread; callers may be on camera threads.
    public void showPreviewFrame() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                captureView.previewFrame.setVisibility(View.VISIBLE);
            }
        });
    }

    // On the obverse side, the visible list is rebuilt from the current candidates. When both
    // listed Austrian ID-card variants remain, the first is dropped so only one template shows.
    // The flash is turned off through the controller only when a reverse follows. Otherwise the
    // action runs at once with success true.
    public void captureForFlashOFF(final CameraAction cameraAction) {
        showPreviewFrame();

        if (!reverseSide) {
            visibleDocuments.clear();
            visibleDocuments.addAll(possibleDocuments);

            if (visibleDocuments.contains("AT_IDCard_2002")
                    && visibleDocuments.contains("AT_IDCard_2010")) {
                visibleDocuments.remove("AT_IDCard_2002");
            }
        }

        if (needsReverseCapture()) {
            cameraController.setFlashMode(Parameter.FlashMode.OFF, new FlashOffCallback(this, cameraAction));
        } else {
            cameraAction.execute(true);
        }
    }

    // The last help message is shown only while searching, when the label is not hidden and when
    // the message is not the empty-document string, compared ignoring case. In every other case
    // the help text is cleared with null.
    public void updateDocumentLabel() {
        if (isSearching() && !documentLabelHidden
            && !captureView.lastMessage.equalsIgnoreCase(getString(R.string.vd_document_document_empty))) {
            DocumentCaptureView view = captureView;
            String label = view.lastMessage;
            view.activity.runOnUiThread(new HelpTextUpdater(view, label));
        } else {
            DocumentCaptureView view = captureView;
            view.activity.runOnUiThread(new HelpTextUpdater(view, null));
        }
    }


    // Maps the reference region from screen coordinates into capture-resolution pixels. In
    // portrait the display size is swapped to match the capture resolution's axes, and the region
    // is passed through resizeRect with -20.0 before rescaling. Example: a 1080x2340 portrait
    // display is treated as 2340x1080.
    public Rect getPreviewReferenceRect() {
        Resolution captureResolution = cameraController.captureResolution;
        Point displaySize = getCorrectedDisplaySize();
        if (ValiDas.getDisplayOrientation() == DisplayOrientation.PORTRAIT) {
            displaySize = new Point(displaySize.y, displaySize.x);
        }

        Rect refRegion = GeometryUtils.resizeRect(referenceRegion, -20.0);
        return GeometryUtils.rescaleRect(refRegion, displaySize, captureResolution.toPoint());
    }

    // The countdown restarts only in the obverse or reverse searching states, or for passports.
    // The help text is shown, and the delayed detection enable is scheduled.
    public void prepareNextSide() {

        boolean isPassport = ValiDasDocument.isOfPassportType(visibleDocuments.get(0));
        CaptureState currentState = getCaptureState();

        if (currentState == CaptureState.GENERIC_DOCUMENT_SEARCHING_OBVERSE_WITHOUT_FLASH
                || currentState == CaptureState.GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH
                || isPassport) {
            captureView.cancelCountdown();
            captureView.scheduleCountdown();
        }

        DocumentCaptureView view = captureView;
        view.activity.runOnUiThread(new HelpTextShowRunnable(view));
        scheduleDetectionEnable();
    }

    // Detection is switched off at once and switched back on after the face's delay, which then
    // starts the shutter timeout. The three reverse states use reverseDetectionDelay. They also
    // play the flip animation once, guarded by the view model's flag so a second call does not
    // flip again.
    public final void scheduleDetectionEnable() {
        int delay = obverseDetectionDelay;

        CaptureState currentState = getCaptureState();
        cameraController.detectionEnabled = false;

        boolean shouldFlip = currentState == CaptureState.GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH
                || currentState == CaptureState.GENERIC_DOCUMENT_ANALIZING_REVERSE_WITHOUT_FLASH
                || currentState == CaptureState.GENERIC_DOCUMENT_ANALIZING_REVERSE_WITH_FLASH;

        if (shouldFlip) {
            delay = reverseDetectionDelay;
            if (!viewModel.getAlreadyFlipped()) {
                DocumentCaptureView view = captureView;
                view.activity.runOnUiThread(new FlipRunnable(view));
                viewModel.setAlreadyFlipped(true);
            }
        }

        // Example: a delay of 2 gives 2000 milliseconds. A delay of 0 or -1 gives 0, so detection
        // is enabled on the next pass of the main looper.
        final int timeToEnableDetection = (delay > 0) ? delay * 1000 : 0;

        // Posted on the main handler, whose pending work is dropped when the fragment is destroyed.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cameraController.detectionEnabled = true;
                scheduleTimeout();
            }
        }, timeToEnableDetection);
    }

    // Applies only when the shutter button is shown and on the obverse side. Any pending timeout
    // is removed first, so only one runs. The searching obverse, passport and FPS states use the
    // obverse timeout; every other state uses the reverse one. Example: 8 seconds posts a delay of
    // 8000 milliseconds. The long cast keeps large second values from overflowing int.
    public void scheduleTimeout() {
        if (shutterButtonShow && !reverseSide) {

            timeoutElapsed = false;
            onCaptureReset();
            mainHandler.removeCallbacks(timeoutRunnable);
            CaptureState state = getCaptureState();
            if (state == CaptureState.GENERIC_DOCUMENT_SEARCHING_OBVERSE_WITHOUT_FLASH
                    || state == CaptureState.GENERIC_DOCUMENT_SEARCHING_PASSPORT_WITHOUT_FLASH
                    || state == CaptureState.GENERIC_DOCUMENT_CALCULATING_FPS) {
                mainHandler.postDelayed(timeoutRunnable, (long) obverseShutterTimeout * 1000);
            } else {
                mainHandler.postDelayed(timeoutRunnable, (long) reverseShutterTimeout * 1000);
            }
        }
    }

    /**
     * Ends the capture of the last side: detection, the time-without-picture timer and the shutter
     * timeout stop. Pictures already taken are still saved.
     */
    public void completeCapture() {
        // Turning detection off here stops new automatic shots. Work already on the save thread is
        // left to finish.
        cameraController.detectionEnabled = false;
        captureView.cancelCountdown();
        mainHandler.removeCallbacks(timeoutRunnable);
    }

    /**
     * Runs the task on the save thread, after the saves queued before it.
     */
    public void continueCapture(Runnable task) {
        // The save thread is a single looper, so the task runs only after the save tasks queued
        // before it.
        imageSaver.saveHandler.post(task);
    }

    @Override
    public void playCaptureAnimation() {
        // Triggered by the controller when a picture is taken.
        captureView.startCaptureAnimation();
    }

    // Drops the picture when capture is disabled or the save thread is gone. detectRect runs on
    // the calling thread before anything is queued. The save work goes through two posts on the
    // same handler, so the CaptureTask runs after any save already queued.
    public void onImageCaptured(final byte[] photoData, final VDEnums.VDCaptureType captureType) {
        if (!captureEnabled.get()) {
            return;
        }

        final Handler handler = imageSaver.saveHandler;
        if (handler == null) {
            return; // handler and/or thread was destroyed before this code executed
        }

        final Rect captureRect = detectRect(photoData, captureType);

        handler.post(new Runnable() {
            @Override
            public void run() {
                // A finished capture resets the controller's focus attempt counter.
                cameraController.focusAttempts = 0;

                // The logged candidates match what CaptureTask sends for non-passport captures:
                // all documents on the reverse, the narrowed list on the obverse.
                String documents = (reverseSide ? allDocuments : possibleDocuments).toString();
                String bidicodeList = cameraController.codeDetector.getFoundCodes()
                    .toString();

                VDLogger.logTag("DOCUMENT_CAPTURED",
                    "capture_face : " + captureType.name() + ", " +
                        "possible_documents : " + documents + ", bidiCodeInfoList: " + bidicodeList);

                //Start process event in the same handler
                handler.post(new CaptureTask(photoData, captureType, captureRect));
            }
        });

    }

    // May return null. The passport cut path then saves the full image again as the cut file.
    // Every other path passes the rect on to splitCapture.
    public abstract Rect detectRect(byte[] photoData, VDEnums.VDCaptureType captureType);

    // Its result is read at indexes 0 and 1, as the full image and the cut image, so it must
    // return at least two entries.
    public abstract List<byte[]> splitCapture(byte[] fullCapture, Rect document, boolean reverse);

    // Runs on the save thread. It decides how many files to write, writes them, and may broadcast
    // the end of the flow. It reads the fragment's configuration and side flags at run time, not
    // when the task was created.
    public class CaptureTask implements Runnable {

        public final byte[] frameData;
        public final VDEnums.VDCaptureType captureType;
        public final Rect captureRect;

        public CaptureTask(byte[] frameData, VDEnums.VDCaptureType captureType, Rect captureRect) {
            this.frameData = frameData;
            this.captureType = captureType;
            this.captureRect = captureRect;
        }

        /**
         * Returns false at once when brights detection is off. Otherwise the whole frame at
         * capture resolution is searched, with the sensor rotation passed to the image wrapper.
         */
        public final boolean hasBrightInRegion(byte[] frameData) {
            boolean hasBrightInRegion = false;

            if (brightsDetectionEnabled) {
                Resolution resolution = cameraController.captureResolution;
                int rotation = cameraController.camera.getSensorRotation();
                DocumentImage documentImage = new DocumentImage(frameData, resolution.width, resolution.height, rotation);
                Rect rect = new Rect(0, 0, resolution.width, resolution.height);
                hasBrightInRegion = documentImage.hasBrightInTheRegion(rect);
            }
            return hasBrightInRegion;
        }

        @Override
        public void run() {
            // Three paths: without cutting, one file of the untouched bytes. With cutting,
            // non-passport and passport captures each save a full image and a cut image, but they
            // build them differently.
            byte[] photoData = frameData;
            if (!cutImage && !cutScreen) {
                boolean hasBrightInRegion = hasBrightInRegion(frameData);
                saveAndBroadcast(photoData, captureType, reverseSide
                    ? allDocuments : possibleDocuments, useFlash, hasBrightInRegion, false);
            } else {
                // Passport obverse captures take a separate path. There the full image is kept
                // upright as it comes, and the cut image is cropped from captureRect or cut to the
                // screen.
                if (captureType != VDEnums.VDCaptureType.VD_OBVERSE_PASSPORT_WITHOUT_FLASH) {
                    boolean hasBrightInRegion = hasBrightInRegion(frameData);

                    Bitmap capture = BitmapFactory.decodeByteArray(frameData, 0, frameData.length);
                    List<byte[]> photoDataList = new ArrayList<>();

                    if (cutScreen) {
                        Point realScreenSize = getRealDisplaySize(requireActivity());
                        Point captureSize = new Point(capture.getWidth(), capture.getHeight());

                        // The crop keeps the full capture width and the screen's aspect, centred
                        // vertically. Example: a 3024x4032 capture with a 1080x1200 screen gives
                        // scale 2.8, height 3360 and offset 336. createBitmap needs that height to
                        // fit inside the capture.
                        int captureWidth = captureSize.x;
                        float scale = captureWidth / (float) realScreenSize.x;
                        float captureHeight = realScreenSize.y * scale;

                        int yOffset = (int) ((captureSize.y - captureHeight) / 2.0f);

                        Bitmap cutCapture = Bitmap.createBitmap(capture, 0, yOffset, captureWidth, (int) captureHeight);
                        // Neither image is rotated; both are only re-encoded as JPEG at quality
                        // 50.
                        photoDataList.add(rotateToJpeg(capture, false));
                        photoDataList.add(rotateToJpeg(cutCapture, false));

                    } else {
                        // The full image is re-encoded first, then split using the detected rect,
                        // with the reverse argument fixed to true.
                        photoDataList.addAll(splitCapture(rotateToJpeg(capture, false), captureRect, true));
                    }

                    byte[] firstCapture = photoDataList.get(0);
                    byte[] cutData = photoDataList.get(1);
                    // Reverse-side captures carry every document, obverse ones the narrowed
                    // candidates.
                    List<String> currentDocuments = reverseSide ? allDocuments : possibleDocuments;
                    // In both cut branches, the full image is saved with cut = false and the cropped
                    // one with cut = true. The file name suffix and the cut extra follow that flag.
                    saveAndBroadcast(firstCapture, captureType, currentDocuments, useFlash, hasBrightInRegion, false);
                    saveAndBroadcast(cutData, captureType, currentDocuments, useFlash, hasBrightInRegion, true);

                } else {
                    boolean hasBrightInRegion = hasBrightInRegion(frameData);

                    Bitmap capture = BitmapFactory.decodeByteArray(frameData, 0, frameData.length);
                    // The passport full image is re-encoded from the decoded frame without
                    // rotation.
                    photoData = rotateToJpeg(capture, false);
                    byte[] cutData;

                    if (cutScreen) {
                        Point realScreenSize = getRealDisplaySize(requireActivity());
                        Point captureSize = new Point(capture.getWidth(), capture.getHeight());

                        int captureWidth = captureSize.x;
                        float scale = captureWidth / (float) realScreenSize.x;
                        float captureHeight = realScreenSize.y * scale;

                        int yOffset = (int) ((captureSize.y - captureHeight) / 2.0f);

                        Bitmap cutCapture = Bitmap.createBitmap(capture, 0, yOffset, captureWidth, (int) captureHeight);
                        cutData = rotateToJpeg(cutCapture, false);
                    } else {
                        byte[] croppedData;
                        if (captureRect == null) {
                            croppedData = null;
                        } else {
                            // crop the document region with a 5% margin, clamped to the image bounds
                            Bitmap resized = resizeCapture(frameData);
                            Bitmap source = resized != null ? resized
                                    : BitmapFactory.decodeByteArray(frameData, 0, frameData.length);
                            Matrix matrix = new Matrix();
                            // The margin is 5% of the capture resolution height. Example: a height
                            // of 3000 gives 150 pixels.
                            int margin = (int) (cameraController.captureResolution.height * 0.05);
                            // The crop is not rotated: captureRect is taken in the upright
                            // frame's coordinates.
                            int left = captureRect.left - margin;
                            if (left < 0) {
                                left = 0;
                            }
                            int top = captureRect.top - margin;
                            if (top < 0) {
                                top = 0;
                            }
                            // An edge clamped to 0 gets a margin only on its far side, so the
                            // count is 1 instead of 2. Example: left 100 and margin 150 clamps to
                            // 0, so a 2000-wide rect grows by 150 to 2150 when the source is 4000
                            // wide.
                            int horizontalMargins = left != 0 ? 2 : 1;
                            int verticalMargins = top != 0 ? 2 : 1;
                            // Bounds come from the bitmap that is cut: the upright frame, scaled
                            // when the frame was downscaled.
                            Resolution resolution = Resolution.from(new Point(source.getWidth(), source.getHeight()));
                            int horizontalExtra = horizontalMargins * margin;
                            // If left + width + margins would pass the right edge, the crop
                            // instead runs from left to the edge. This keeps createBitmap inside
                            // the source bounds.
                            int cropWidth = captureRect.width() + left + horizontalExtra > resolution.width
                                    ? resolution.width - left : captureRect.width() + horizontalExtra;
                            int verticalExtra = verticalMargins * margin;
                            int cropHeight = captureRect.height() + top + verticalExtra > resolution.height
                                    ? resolution.height - top : captureRect.height() + verticalExtra;
                            Bitmap cropped = Bitmap.createBitmap(source, left, top, cropWidth, cropHeight, matrix, true);
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            // The crop is encoded at JPEG quality 50, the same as rotateToJpeg.
                            cropped.compress(Bitmap.CompressFormat.JPEG, 50, bos);
                            croppedData = bos.toByteArray();
                        }
                        cutData = croppedData;
                        // A null crop, caused by a missing rect, is replaced by the full upright
                        // image.
                        if (cutData == null) {
                            cutData = rotateToJpeg(capture, false);
                        }
                    }

                    // Both passport files carry possibleDocuments, whatever the side.
                    saveAndBroadcast(photoData, captureType, possibleDocuments, useFlash, hasBrightInRegion, false);
                    saveAndBroadcast(cutData, captureType, possibleDocuments, useFlash, hasBrightInRegion, true);
                }
            }

            // These are the captures that can be the last one: reverse with flash, reverse without
            // flash when reverseFlash is off, the passport obverse, the obverse without flash when
            // obverseFlash is off and no reverse follows, and the obverse with flash when no
            // reverse follows. Finish is broadcast only if the controller can take no more
            // pictures.
            if (captureType == VDEnums.VDCaptureType.VD_REVERSE_WITH_FLASH
                    || captureType == VDEnums.VDCaptureType.VD_REVERSE_WITHOUT_FLASH && !reverseFlash
                    || captureType == VDEnums.VDCaptureType.VD_OBVERSE_PASSPORT_WITHOUT_FLASH
                    || (captureType == VDEnums.VDCaptureType.VD_OBVERSE_WITHOUT_FLASH && !obverseFlash && !needsReverseCapture())
                    || captureType == VDEnums.VDCaptureType.VD_OBVERSE_WITH_FLASH && !needsReverseCapture()) {

                if (!cameraController.canCapture()) {
                    broadcastFinish(true);
                }
            }
        }

        /**
         * getRealSize gives the full physical display, system bars included, which is what the
         * screen-shaped crop is based on.
         */
        public final Point getRealDisplaySize(Activity activity) {
            Point point = new Point();

            activity.getWindowManager().getDefaultDisplay().getRealSize(point);

            return point;
        }

        /**
         * The file name gets the _cut suffix for the cropped image. A copy of the document list
         * goes into the intent. A null path only logs a warning. IOException, and
         * IllegalStateException from requireActivity when the fragment is detached, are logged and
         * no broadcast is sent.
         */
        public final void saveAndBroadcast(byte[] photoData, VDEnums.VDCaptureType captureType, List<String> possibleDocuments, boolean blurry, boolean hasBrights, boolean cut) {
            // save captured image
            try {
                String captureFace = (cut ? captureType.name() + "_cut" : captureType.name());
                final String path = Util.saveJpgInPrivateLocation(requireActivity(), photoData, captureFace);
                if (path != null) {
                    Intent saveImage = new Intent("com.veridas.documentCapture.documentFragment.imageCaptured");
                    saveImage.putExtra("com.veridas.documentCapture.documentFragment.imageCaptured.path", path);
                    saveImage.putExtra("com.veridas.documentCapture.documentFragment.imageCaptured.type", captureType);
                    saveImage.putStringArrayListExtra("com.veridas.documentCapture.documentFragment.imageCaptured.documents", new ArrayList<>(possibleDocuments));
                    saveImage.putExtra("com.veridas.documentCapture.documentFragment.imageCaptured.blurry", blurry);
                    saveImage.putExtra("com.veridas.documentCapture.documentFragment.imageCaptured.hasBrights", hasBrights);
                    saveImage.putExtra("com.veridas.documentCapture.documentFragment.imageCaptured.cut", cut);
                    broadcastIntent(saveImage);
                } else {
                    Log.w(logTag, "The path argument is null.");
                }
            } catch (IOException | IllegalStateException e) {
                Log.e(logTag, e.getMessage(), e);
            }
        }
    }

    // Rotates by the camera's picture rotation only when asked. Every call in the capture task
    // passes false, while processCapture passes true. The result is always re-encoded as JPEG at
    // quality 50.
    public final byte[] rotateToJpeg(Bitmap capture, boolean shouldRotate) {
        Matrix matrix = new Matrix();

        if (shouldRotate) {
            matrix.postRotate(cameraController.camera.getPictureRotation());
        }


        capture = Bitmap.createBitmap(capture, 0 , 0, capture.getWidth(), capture.getHeight(), matrix, true);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        capture.compress(Bitmap.CompressFormat.JPEG, 50, bos);
        return bos.toByteArray();
    }

    // Returns null unless the capture is larger than megapixels plus 0.5 million pixels and its
    // aspect ratio is within 0.005 of the preferred one. Example: 4000x3000 is 12 MP; with
    // megapixels 8, 12 is above 8.5 and 1.333 matches, so the frame is scaled to the optimal
    // resolution. With megapixels 12, 12 is not above 12.5 and null is returned.
    public final Bitmap resizeCapture(byte[] photoData) {
        Bitmap result = null;

        Resolution captureResolution = cameraController.captureResolution;
        Resolution preferredResolution = cameraController.preferredResolution;

        int width = captureResolution.width;
        int height = captureResolution.height;
        // Checks only for 0.005 AR difference
        float captureAR = (float) width / height;

        if (width * height / 1E06 > this.megapixels + 0.5
            && Math.abs(captureAR - preferredResolution.aspectRatio) < 0.005F) {
            // Resize needed
            Bitmap image = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
            Resolution optimalResolution = cameraController.optimalResolution;
            // Scaled without filtering, which is faster but rougher.
            result = Bitmap.createScaledBitmap(image, optimalResolution.width, optimalResolution.height, false);
            VDLogger.logTag("CAPTURE_RESIZED", "true");
        }

        return result;
    }

    // Unlike the capture task, this path does rotate, by the camera's picture rotation. It
    // downscales first when resizeCapture allows it, then adds metadata for the face's artifact
    // class.
    public byte[] processCapture(byte[] data, VDEnums.VDCaptureType captureType) {
        ArtifactClass artifactClass = artifactClassFor(captureType);

        Bitmap resizedCapture = resizeCapture(data);
        data = rotateToJpeg(resizedCapture == null
            ? BitmapFactory.decodeByteArray(data, 0, data.length)
            : resizedCapture, true);

        data = writeMetadata(data, artifactClass);

        return data;
    }

    // The three obverse capture types map to the obverse class. Every other type, including both
    // reverse types, maps to the reverse class.
    public final ArtifactClass artifactClassFor(VDEnums.VDCaptureType captureType) {
        return captureType == VDEnums.VDCaptureType.VD_OBVERSE_PASSPORT_WITHOUT_FLASH
            || captureType == VDEnums.VDCaptureType.VD_OBVERSE_WITH_FLASH
            || captureType == VDEnums.VDCaptureType.VD_OBVERSE_WITHOUT_FLASH
            ? ArtifactClass.DOCUMENT_OBVERSE
            : ArtifactClass.DOCUMENT_REVERSE;
    }

    public final byte[] writeMetadata(byte[] data, ArtifactClass artifactClass) {
        // Add SDK Version
        try {
            // The SHA-256 hash of the artifact class name is appended after the JPEG bytes. That
            // combined array is what the metadata writer receives, along with a version string and
            // the codes found by the controller's detector.
            byte[] classNameHash = IntegrityCalculation.Companion.hashString(artifactClass
                .getClassName().getBytes(), "SHA-256");

            byte[] hashedData = new byte[data.length + classNameHash.length];
            System.arraycopy(data, 0, hashedData, 0, data.length);
            System.arraycopy(classNameHash, 0, hashedData, data.length, classNameHash.length);

            return ExifMetadataIO.writeDocumentCaptureMetadata(requireContext(), "4.9.0", hashedData,
                cameraController.codeDetector.getFoundCodes(), artifactClass);
        } catch (IllegalStateException e) {
            // IllegalStateException, for example from requireContext when the fragment is
            // detached, is logged. The input comes back without the appended hash.
            Log.e(logTag, e.getMessage(), e);
        }
        //Return current data if the metadata write fails
        return data;
    }

    // A null action is ignored.
    public final void executeAction(CameraAction cameraAction, boolean succeeded) {
        if (cameraAction != null) {
            cameraAction.execute(succeeded);
        }
    }

    // No per-frame work here. In this class preview frames are ignored and isPaused reports false.
    @Override
    public void onPreviewFrame(byte[] frame) {}

    @Override
    public boolean isPaused() {
        return false;
    }

    //********************************************************************//
    //********************  CloseButtonConfig.CloseButtonHost *******************//
    //********************************************************************//

    @Override
    public void onCloseButtonPressed() {}

    // Lifecycle of a capture: awaiting and FPS calculation, searching per face, analysing with or
    // without flash, and saving. The shown code reads the searching, analysing and FPS values to
    // pick timeouts, delays, the flip animation and the flash setting.
    public enum CaptureState {
        GENERIC_DOCUMENT_CALCULATING_AWAITING, GENERIC_DOCUMENT_CALCULATING_FPS, GENERIC_DOCUMENT_SEARCHING_PASSPORT_WITHOUT_FLASH, GENERIC_DOCUMENT_SEARCHING_OBVERSE_WITHOUT_FLASH, GENERIC_DOCUMENT_ANALIZING_OBVERSE_WITHOUT_FLASH, GENERIC_DOCUMENT_ANALIZING_OBVERSE_WITH_FLASH, GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH, GENERIC_DOCUMENT_ANALIZING_REVERSE_WITHOUT_FLASH, GENERIC_DOCUMENT_ANALIZING_REVERSE_WITH_FLASH, GENERIC_DOCUMENT_SAVING_FRAME_WITH_FLASH, GENERIC_DOCUMENT_FRAME_SAVED
    }

    // The camera autofocus feature is required. When it is missing, hardwareRequirementListener
    // shows the blocking dialog.
    @Override
    public String[] getHardwareRequirements() {
        return new String[]{
            PackageManager.FEATURE_CAMERA_AUTOFOCUS,
        };
    }
}
