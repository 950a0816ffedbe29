/*
 * Preview frames arrive through cameraListener and are queued unless the host is still awaiting; a
 * worker thread hands each one to the subclass's processPicture, while still pictures come back
 * through onPictureReady. A blurry still picture starts scheduleFocusRetry. Its counter walks
 * through AUTO focus (AutoFocusAction), a reset to the auto focus list (FocusModeCaptureAction), a
 * torch-assisted focus (TorchFocusAction) and finally a plain capture. The flags readyForCapture,
 * retryPending and focusDone and the counter focusAttempts are shared with those action classes
 * and with FocusTimeoutRunnable. The constructor does not set the camera field, so camera must be
 * assigned before startPreview, setFlashMode or any retry runs.
 */
package app.camera.capture;

import app.document.capture.BaseDocumentCaptureFragment;
import app.document.capture.BaseDocumentCaptureFragment.CaptureState;
import app.document.capture.ObverseCompleteTask;
import app.document.capture.ObverseFlashAction;
import app.document.capture.PassportDelayedRunnable;
import app.document.capture.ProgressUpdater;
import app.document.capture.ReverseFlashAction;
import app.document.capture.ShowErrorDialogTask;
import app.document.capture.ShowPopupTask;
import app.capture.resolution.MegapixelCaptureSelector;
import app.capture.resolution.PreferredPreviewSelector;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.TextView;

import com.talbetro.camera.Camera;
import com.talbetro.camera.CameraAction;
import com.talbetro.camera.CameraAdapter;
import com.talbetro.camera.CameraListener;
import com.talbetro.camera.parameter.Parameter;
import com.talbetro.camera.parameter.ParametersBuilder;
import com.talbetro.camera.picture.Picture;
import com.talbetro.camera.resolution.Resolution;
import com.talbetro.config.Configuration;
import com.talbetro.config.PropertyNameNotFoundException;
import com.talbetro.fragment.DasCaptureFragment;
import com.talbetro.log.Log;
import com.talbetro.logger.VDLogger;
import com.talbetro.thread.QueuedThread;
import com.talbetro.thread.QueuedThreadRunnable;
import com.talbetro.vddocumentcapture.document.DocumentFace;
import com.talbetro.vddocumentcapture.other.VDEnums;
import com.talbetro.vdlibraryimageprocessing.DocumentImage;
import com.talbetro.vdlibraryimageprocessing.ValiDasDocument;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Drives document capture: takes preview frames, runs a focus-retry sequence when a still picture
 * is blurry, and routes each accepted picture by the host's capture state. The host is cast to
 * BaseDocumentCaptureFragment throughout, so any other CameraCallbacks implementation fails with
 * ClassCastException.
 */
public abstract class BaseCaptureController {
    /**
     * Also used by FocusModeCaptureAction when it logs a failed focus change.
     */
    public static final String LOG_TAG = "e";
    /**
     * onPreviewReady pushes frames into this queue, and onPictureReady clears it once a still
     * picture is accepted.
     */
    public final QueuedThread<Picture> pictureQueue;
    public final CameraListener cameraListener;

    // camera
    public final List<Parameter.FocusMode> autoFocusModes;
    /**
     * startPreview passes fixedFocusModes when useFixedFocus is set and autoFocusModes otherwise;
     * FocusModeCaptureAction reapplies autoFocusModes on the second retry.
     */
    public final List<Parameter.FocusMode> fixedFocusModes;
    /**
     * Set false when an autofocus cycle starts and true by whichever ends it first, the focus
     * callback or FocusTimeoutRunnable; the timeout acts only while it is still false.
     */
    public final AtomicBoolean focusDone;
    public final AtomicBoolean busy;
    /**
     * Decides in TorchFocusAction whether the third retry step lights the torch.
     */
    public final boolean useFlash;
    public CameraCallbacks host;

    /**
     * Read from the "megapixels" key and fed to the capture resolution selector and
     * optimalResolution; it stays 0.0 if the key cannot be read.
     */
    public double megapixels;
    public Vibrator vibrator;
    /**
     * Both handlers are built with the no-argument constructor, so they post to the looper of the
     * thread that constructs this object; focusHandler carries focus timeouts and retryHandler
     * carries retry posts.
     */
    public Handler focusHandler;
    public Handler retryHandler;
    /**
     * Retry step counter: 1 is AUTO focus, 2 is the focus-mode reset, 3 is the torch, and 4 or
     * more is a final plain capture; in this class only onError resets it to 0.
     */
    public volatile int focusAttempts;
    public Resolution optimalResolution;
    public Resolution previewResolution;
    public Resolution captureResolution;
    public Resolution preferredResolution;
    /**
     * Gate for takePicture: it is cleared when a picture is requested and set again before a retry
     * or after a restart, so a second request while one is pending returns without effect.
     */
    public AtomicBoolean readyForCapture;
    /**
     * The retry runnable acts only while this flag is true; takePicture clears it.
     */
    public AtomicBoolean retryPending;
    public DasCaptureFragment captureFragment;
    public Camera camera;
    public boolean vibrateOnPicture;
    public boolean showDocument;
    public boolean useFixedFocus;
    public Activity activity;
    public boolean torchEnabled;

    /**
     * @param configuration - конфигурация
     * @param activity      - контекст вызывающей активити
     * @param cameraView    - представление камеры
     * @param busy          - флаг того, что процесс идет
     */
    public BaseCaptureController(Configuration configuration,
                       Activity activity,
                       DasCaptureFragment cameraView,
                       CameraCallbacks callbacks,
                       boolean useFixedFocus,
                       AtomicBoolean busy,
                       boolean useFlash) {

        // инициализация
        autoFocusModes = Arrays.asList(Parameter.FocusMode.CONTINUOUS_PICTURE, Parameter.FocusMode.AUTO);
        fixedFocusModes = Arrays.asList(Parameter.FocusMode.INFINITY, Parameter.FocusMode.FIXED);
        focusDone = new AtomicBoolean(false);
        focusAttempts = 0;
        torchEnabled = false;
        captureResolution = null;
        previewResolution = null;
        optimalResolution = null;
        preferredResolution = Resolution.OPTIMAL_ASPECT_RATIO;
        retryPending = new AtomicBoolean(false);
        readyForCapture = new AtomicBoolean(true);
        // Each queued item is cast to Picture and passed to processPicture with the current
        // camera; a RuntimeException is logged and does not leave the worker's run method.
        pictureQueue = new QueuedThread<>(new QueuedThreadRunnable() {
            @Override
            public void run(Object item) {
                Picture picture = (Picture) item;
                try {
                    processPicture(camera, picture);
                } catch (RuntimeException e) {
                    Log.e("", e.getMessage(), e);
                }
            }
        }, 2, "CameraPreviewQueueThread");

        cameraListener = new CameraAdapter() {

            @Override
            public void onError(final Camera camera, final Camera.Error error) {
                // The state is read before anything is reset and handed to RestartAction, which
                // uses it to decide whether the focus retry resumes after the restart.
                CaptureState state = ((BaseDocumentCaptureFragment) host).getCaptureState();
                VDLogger.logTag("CAMERA_ERROR", "in state: " + state.name());
                // Blocks captures, drops pending focus timeouts and retry posts, and zeroes the
                // counter, so a resumed retry begins again at the AUTO focus step.
                readyForCapture.set(false);
                cancelFocusTimeout(); // stop focus attempts

                retryHandler.removeCallbacksAndMessages(null); // stop retry attempts
                focusAttempts = 0;

                try {
                    host.restartCamera(new RestartAction(BaseCaptureController.this, state));
                } catch (Exception e) {
                    // If restartCamera throws, the info dialog is dismissed and a camera error
                    // dialog built from the fragment's strings is shown on the UI thread.
                    Log.e(LOG_TAG, e.getMessage(), e);
                    ((BaseDocumentCaptureFragment) host).dismissInfoDialog();
                    BaseDocumentCaptureFragment fragment = (BaseDocumentCaptureFragment) host;
                    String title = fragment.cameraErrorAlertTitle;
                    String message = fragment.cameraErrorAlert;
                    String buttonText = fragment.positiveButtonText;
                    String theme = fragment.alertStyle;
                    fragment.runOnUiThread(new ShowErrorDialogTask(fragment, theme, title, message, buttonText));
                }
            }


            @Override
            public void onPictureReady(Camera camera, Picture picture) {
                // An empty picture is ignored without touching any flag or the queue.
                if (!picture.isEmpty()) {
                    ((BaseDocumentCaptureFragment) host).captureView.startCaptureAnimation();
                    byte[] bitmapData = picture.getRawDataAsBytes();
                    DocumentImage documentImage;
                    int rotation = picture.getRotation();
                    Resolution resolution = picture.getResolution();

                    documentImage = new DocumentImage(bitmapData, resolution.width, resolution.height, rotation);

                    CaptureState state = ((BaseDocumentCaptureFragment) host).getCaptureState();
                    ((BaseDocumentCaptureFragment) host).useFlash = documentImage.isBlurry();
                    // A blurry picture outside the two flash states is retried while focusAttempts
                    // is at most 3. When no focus cycle fails, counts 0, 1, 2 and 3 lead to steps
                    // 1 to 4, and the fifth blurry picture, seen with the count at 4, is accepted.
                    if (state != CaptureState.GENERIC_DOCUMENT_ANALIZING_OBVERSE_WITH_FLASH &&
                            state != CaptureState.GENERIC_DOCUMENT_ANALIZING_REVERSE_WITH_FLASH &&
                            documentImage.isBlurry() && focusAttempts <= 3) {
                        // try to re-focus
                        readyForCapture.set(true);
                        // takePicture cleared readyForCapture, so it is set again before retrying;
                        // otherwise the retry step's takePicture would return at once.
                        scheduleFocusRetry();
                    } else {
                        // Vibrates for 150 ms when configured and the device has a vibrator. API
                        // 26 and later use VibrationEffect; older versions use the plain duration
                        // overload.
                        if (vibrateOnPicture && vibrator.hasVibrator()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                vibrator.vibrate(VibrationEffect.createOneShot(150L, VibrationEffect.DEFAULT_AMPLITUDE));
                            } else {
                                vibrator.vibrate(150L);
                            }
                        }
                        // Focus goes back to continuous picture before the picture is routed by
                        // state.
                        setFocusMode(Parameter.FocusMode.CONTINUOUS_PICTURE);
                        CaptureState captureState = ((BaseDocumentCaptureFragment) host).getCaptureState();
                        byte[] pictureData = picture.getRawDataAsBytes();
                        // Obverse without flash: a passport goes to a 400 ms delayed runnable and
                        // is reported as a passport obverse. Otherwise the flash pass starts when
                        // obverseFlash is set, or capture continues without it.
                        if (captureState == CaptureState.GENERIC_DOCUMENT_ANALIZING_OBVERSE_WITHOUT_FLASH) {
                            BaseDocumentCaptureFragment fragment = (BaseDocumentCaptureFragment) host;
                            byte[] image = fragment.processCapture(pictureData, VDEnums.VDCaptureType.VD_OBVERSE_WITHOUT_FLASH);
                            // Only the first entry of visibleDocuments decides whether the
                            // document counts as a passport.
                            boolean passport = ValiDasDocument.isOfPassportType((String) fragment.visibleDocuments.get(0));
                            fragment.captureView.stopCaptureAnimation();
                            if (passport) {
                                new Handler().postDelayed(new PassportDelayedRunnable(fragment), 400L);
                                fragment.onImageCaptured(image, VDEnums.VDCaptureType.VD_OBVERSE_PASSPORT_WITHOUT_FLASH);
                                // dismissDocumentOverlay posts a progress update and returns
                                // showDocument, so the document animation runs only when
                                // showDocument is true.
                                if (fragment.cameraController.dismissDocumentOverlay()) {
                                    fragment.captureView.animateDocument(null, DocumentFace.OBVERSE, fragment.referenceRegion);
                                }
                            } else if (fragment.obverseFlash) {
                                fragment.cameraController.setFlashMode(Parameter.FlashMode.ON, new ObverseFlashAction(fragment, image));
                            } else {
                                fragment.continueCapture(new ObverseCompleteTask(fragment, image));
                            }
                        } else if (captureState == CaptureState.GENERIC_DOCUMENT_ANALIZING_OBVERSE_WITH_FLASH) {
                            // Obverse with flash: the raw picture data goes straight to the host.
                            host.onPictureCaptured(pictureData);
                        } else if (captureState == CaptureState.GENERIC_DOCUMENT_ANALIZING_REVERSE_WITHOUT_FLASH) {
                            // Reverse without flash: the image is reported first. Then either a
                            // waiting popup is shown and the flash is turned on for a second pass,
                            // or the capture is completed.
                            BaseDocumentCaptureFragment fragment = (BaseDocumentCaptureFragment) host;
                            VDEnums.VDCaptureType type = VDEnums.VDCaptureType.VD_REVERSE_WITHOUT_FLASH;
                            fragment.onImageCaptured(fragment.processCapture(pictureData, type), type);
                            fragment.captureView.stopCaptureAnimation();
                            if (fragment.reverseFlash) {
                                String flashInfoText = fragment.flashWaitingAlert;
                                TextView infoTextView = fragment.captureView.helpText;
                                Point displaySize = fragment.getDisplaySize();
                                Rect documentRect = fragment.referenceRegion;
                                fragment.runOnUiThread(new ShowPopupTask(fragment, infoTextView, flashInfoText, displaySize, documentRect));
                                fragment.cameraController.setFlashMode(Parameter.FlashMode.ON, new ReverseFlashAction(fragment));
                            } else {
                                fragment.resetUiState();
                                fragment.completeCapture();
                                if (fragment.cameraController.dismissDocumentOverlay()) {
                                    // Capture is reopened here only when showDocument is true.
                                    fragment.cameraController.readyForCapture.set(true);
                                }
                            }
                        } else if (captureState == CaptureState.GENERIC_DOCUMENT_ANALIZING_REVERSE_WITH_FLASH) {
                            // Reverse with flash ends the capture, and the image is reported after
                            // completeCapture.
                            BaseDocumentCaptureFragment fragment = (BaseDocumentCaptureFragment) host;
                            VDEnums.VDCaptureType type = VDEnums.VDCaptureType.VD_REVERSE_WITH_FLASH;
                            byte[] image = fragment.processCapture(pictureData, type);
                            fragment.resetUiState();
                            fragment.completeCapture();
                            fragment.onImageCaptured(image, type);
                        }

                        // Preview frames still queued from before this picture are dropped.
                        pictureQueue.clear();
                    }
                }
            }


            @Override
            public void onPreviewStarted(Camera camera) {
                // Each preview start reapplies the full parameter set with no follow-up action.
                startPreview(null);
            }


            @Override
            public void onPreviewReady(Camera camera, Picture picture) {
                // Frames are queued only after the state has left CALCULATING_AWAITING;
                // FocusStateAction makes that change.
                if (((BaseDocumentCaptureFragment) host).getCaptureState() != CaptureState.GENERIC_DOCUMENT_CALCULATING_AWAITING) {
                    pictureQueue.push(picture);
                }
            }
        };

        this.activity = activity;
        this.useFlash = useFlash;
        captureFragment = cameraView;
        this.useFixedFocus = useFixedFocus;

        this.busy = busy;
        this.host = callbacks;

        vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // initialize handlers
        focusHandler = new Handler();
        retryHandler = new Handler();

        // The three keys are read in one try block, so a missing key leaves it and every key after
        // it at the default. For example, with "showdocument" absent, showDocument stays false and
        // megapixels stays 0.0.
        try {
            vibrateOnPicture = configuration.getBoolean("onpicturevibration");
            showDocument = configuration.getBoolean("showdocument");
            megapixels = configuration.getDouble("megapixels");
        } catch (PropertyNameNotFoundException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Shared by AutoFocusAction and TorchFocusAction: it logs the current focus mode and requests
     * the picture at once, and takePicture still returns early if readyForCapture is false.
     */
    public static void onAutoFocusSuccess(BaseCaptureController controller) {
        VDLogger.logTag("FOCUS_ATTEMPT",
                "onAutoFocus success. TakePicture with focus mode: " + controller.camera.getProperties().getFocusMode().name());
        controller.takePicture(0);
    }

    // hook
    public abstract void processPicture(Camera camera, Picture picture);

    /**
     * @param action (может быть null)
     */
    public final void startPreview(CameraAction action) {
        // The capture resolution is chosen by the configured megapixels and the preview resolution
        // by the preferred selector; both prefer OPTIMAL_ASPECT_RATIO, and flash starts OFF.
        MegapixelCaptureSelector captureResolutionSelectionStrategy = new MegapixelCaptureSelector((float) megapixels);
        PreferredPreviewSelector previewResolutionSelectionStrategy = new PreferredPreviewSelector();
        optimalResolution = Resolution.findOptimalResolutionForMegapixels((float) megapixels);
        final ParametersBuilder parametersBuilder = camera.createParametersBuilder()
                .setCaptureResolutionSelectionStrategy(captureResolutionSelectionStrategy)
                .setColorEffectMode(Parameter.ColorEffectMode.NONE)
                .setFlashMode(Parameter.FlashMode.OFF)
                .setPreferredPictureResolution(preferredResolution)
                .setPreferredPreviewResolution(preferredResolution)
                .setPreviewResolutionSelectionStrategy(previewResolutionSelectionStrategy)
                .setSceneMode(Parameter.SceneMode.NONE)
                .setWhiteBalanceMode(Parameter.WhiteBalanceMode.NONE);
        // Fixed focus also sets zoom level 24; auto focus passes the list of CONTINUOUS_PICTURE
        // and AUTO.
        if (useFixedFocus) {
            parametersBuilder
                    .setFocusMode(fixedFocusModes)
                    .setZoomLevel(24);
        } else {
            parametersBuilder
                    .setFocusMode(autoFocusModes);
        }
        // build() runs before the selected resolutions are read, and apply(action) is called only
        // after updateResolutions has recorded them.
        parametersBuilder.build();
        updateResolutions(parametersBuilder.getSelectedPreviewResolution(), parametersBuilder.getSelectedPictureResolution());
        parametersBuilder.apply(action);
    }

    /**
     * Runs the runnable on the camera's thread, after the camera work queued before it.
     */
    public void runOnCameraThread(Runnable runnable) {
        camera.runOnCameraThread(runnable);
    }

    /**
     * Builds a parameter set holding only the flash mode and hands action to apply; the capture
     * flow passes ObverseFlashAction or ReverseFlashAction here.
     */
    public void setFlashMode(Parameter.FlashMode flashMode, CameraAction action) {
        camera.createParametersBuilder()
                .setFlashMode(flashMode)
                .build()
                .apply(action);
    }

    public final void updateResolutions(final Resolution previewResolution, final Resolution captureResolution) {
        // The stored resolutions change, and are logged, only when the preview or capture
        // resolution differs in format from the stored one.
        if (!previewResolution.isEqualFormat(this.previewResolution) ||
                !captureResolution.isEqualFormat(this.captureResolution)) {

            this.captureResolution = captureResolution;
            this.previewResolution = previewResolution;

            VDLogger.logTag("OPEN_CAMERA", "Preview size: " + this.previewResolution.width + "x"
                    + this.previewResolution.height + "; Capture size: " + this.captureResolution.width + "x" + this.captureResolution.height);

        }
    }

    public final void cancelFocusTimeout() {
        // Removes every callback on focusHandler; in this code the only posts on it are
        // FocusTimeoutRunnable instances.
        focusHandler.removeCallbacksAndMessages(null);
    }


    public void setFocusMode(Parameter.FocusMode focusMode) {
        // Does nothing in fixed-focus mode or before camera is set; failures from apply are logged
        // and swallowed.
        if (!useFixedFocus) {
            try {
                if (null != camera) {
                    camera.createParametersBuilder()
                            .setFocusMode(focusMode)
                            .build()
                            .apply(null);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }
    }

    public void scheduleFocusRetry() {
        // The counter rises before the post, so the runnable sees this attempt's number 100 ms
        // later; the first call after a reset runs step 1.
        focusAttempts++; // increment first
        retryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // When retryPending is false, the increment is undone and the retry is posted
                // again, so the runnable polls every 100 ms until the flag is set.
                if (retryPending.get()) {
                    switch (focusAttempts) {
                        // Each step starts from stopAutoFocus's callback; steps 1 and 3 clear any
                        // pending focus timeout first.
                        case 1: {
                            // first attempt focuses in AUTO mode, guarded by a focus timeout
                            cancelFocusTimeout();
                            camera.stopAutoFocus(new AutoFocusAction(BaseCaptureController.this));
                            break;
                        }
                        case 2: {
                            camera.stopAutoFocus(new FocusModeCaptureAction(BaseCaptureController.this));
                            break;
                        }
                        case 3: {
                            cancelFocusTimeout();
                            camera.stopAutoFocus(new TorchFocusAction(BaseCaptureController.this));
                            break;
                        }
                        // Past step 3, one last picture is taken with whatever focus is current.
                        default: {
                            VDLogger.logTag("FOCUS_ATTEMPT", "Last attempt to takePicture.");
                            takePicture(0);
                        }
                    }
                } else {
                    focusAttempts--;
                    scheduleFocusRetry();
                }
            }
        }, 100);
    }

    public final void takePicture(int delay) {
        // Returns at once while a picture is pending. Otherwise it closes the gate and keeps retry
        // runnables from acting until retryPending is set again.
        if (!readyForCapture.get()) {
            return;
        }
        retryPending.set(false);
        readyForCapture.set(false);
        VDLogger.logTag("CAMERA_TAKE_PICTURE", "Calling mCamera.takePicture with ATTEMPTS: " + focusAttempts);
        // A delay of 0 uses the camera's no-argument takePicture.
        if (0 == delay) {
            camera.takePicture();
        } else {
            camera.takePicture(delay);
        }
    }

    public boolean dismissDocumentOverlay() {
        // Posts a progress value of -1 to the fragment on the UI thread and returns showDocument;
        // callers use the result to decide whether to animate the document or reopen capture.
        BaseDocumentCaptureFragment fragment = (BaseDocumentCaptureFragment) host;
        fragment.runOnUiThread(new ProgressUpdater(fragment, -1));
        return showDocument;
    }

    /**
     * Host callbacks; in this class the listener calls restartCamera and onPictureCaptured.
     */
    public interface CameraCallbacks {
        boolean canCapture();

        void playCaptureAnimation();

        void restartCamera(CameraAction action);

        void onPictureCaptured(byte[] data);

        void onFlashNotFound();

    }

}
