/*
 * Drives the document-capture overlay: the constructor reads all options from Configuration once
 * and finds the overlay views. Its methods then show help text, template images, the largest light
 * spot, the document rectangle, the tick and the countdown animation. Several of them post their
 * view work through activity.runOnUiThread so callers on other threads can use them, and the small
 * Runnable classes in this package read and change its public fields the same way. A no-picture
 * timer, countdownRunnable, is posted on host.helpHandler by scheduleCountdown, either re-posts
 * itself or waits on a help dialog, and is removed by cancelCountdown.
 */
package app.camera.capture;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import app.capture.classification.CaptureConstants;
import app.document.capture.BaseDocumentCaptureFragment;
import app.document.view.TextSizeAnimation;

import com.talbetro.activity.DasActivity;
import com.talbetro.config.Configuration;
import com.talbetro.config.IllegalColorValueException;
import com.talbetro.config.InvalidDisplayOrientationException;
import com.talbetro.config.PropertyNameNotFoundException;
import com.talbetro.display.DisplayOrientation;
import com.talbetro.log.Log;
import com.talbetro.vddocumentcapture.R;
import com.talbetro.vddocumentcapture.activities.LandscapeHelpActivity;
import com.talbetro.vddocumentcapture.activities.PortraitHelpActivity;
import com.talbetro.vddocumentcapture.document.DocumentFace;
import com.talbetro.vddocumentcapture.other.Arrow;
import com.talbetro.vddocumentcapture.other.DocumentRectangleOrFace;
import com.talbetro.vddocumentcapture.other.LightSpotsView;
import com.talbetro.vddocumentcapture.other.Rectangle;
import com.talbetro.vddocumentcapture.other.VDEnums;
import com.talbetro.vdlibraryimageprocessing.VDDocumentsDB;
import com.talbetro.vdlibraryimageprocessing.ValiDasDocument;

import java.util.ArrayList;
import java.util.List;

public class DocumentCaptureView {
    public static final String LOG_TAG = "s";

    public Activity activity;
    public Configuration configuration;
    /**
     * Supplies helpHandler, the handler on which the no-picture timer is posted and from which it
     * is removed.
     */
    public CaptureViewHost host;
    /**
     * countdownRunnable, its help dialog and TimeoutBroadcastRunnable cast this to
     * BaseDocumentCaptureFragment to read the capture state and the possible documents, so any
     * other implementation makes them throw ClassCastException.
     */
    public CaptureCallback callback;

    public DocumentRectangleOrFace documentRectangle;
    public LightSpotsView lightSpots;
    public TextView helpText;
    public ImageView helpImage;
    public TextView countdownView;
    /**
     * Starts invisible; CountdownStartRunnable sets it to COUNTDOWN_3 when the countdown begins.
     */
    public CountdownState countdownState = CountdownState.COUNTDOWN_INVISIBLE;
    public ImageView tickView;
    public View previewFrame;
    /**
     * The paint of the light spots' circles.
     */
    public Paint brightsPaint;

    public String lastMessage;

    //CONFIGURABLE OPTIONS
    public String alertStyle;
    /**
     * Rectangle colors for countdown steps 1, 2 and 3, chosen by CountdownDrawRunnable.
     */
    public int detectedLevel1Color;
    public int detectedLevel2Color;
    public int detectedLevel3Color;
    public String veryFarText;
    public String veryCloseText;

    public int infoTextColor;
    public boolean fixedTemplate;
    /**
     * True when the configured facing equals "front", ignoring case; template images are then
     * mirrored horizontally.
     */
    public boolean frontFacing;
    public String passportNotFoundText;
    public String obverseNotFoundText;
    public String reverseNotFoundText;
    public boolean showArrows;
    public boolean showRectangle;
    public Arrow topLeftArrow;
    public Arrow topRightArrow;
    public Arrow bottomLeftArrow;
    public Arrow bottomRightArrow;
    /**
     * When true, each timeout shows a help dialog instead of re-arming the timer at once.
     */
    public boolean showUserHelp;
    public String userHelpDialogTitle;
    public String userHelpDialogMessage;
    public String userHelpPositiveButton;
    public String userHelpNegativeButton;
    public int textBackgroundColor;
    public int tickColor;
    public int tickCircleColor;
    /**
     * Timer interval in seconds, converted to milliseconds with * 1000 when posted; for example, 5
     * gives a 5000 ms delay.
     */
    public int secondsWithoutPicture;

    public interface ScanFinishedListener {
    }

    public interface CaptureCallback {

    }

    /**
     * The visible countdown runs 3, 2, 1; COUNTDOWN_INVISIBLE means no number is shown.
     */
    public enum CountdownState {
        COUNTDOWN_3, COUNTDOWN_2, COUNTDOWN_1, COUNTDOWN_INVISIBLE
    }

    /**
     * Keeps the countdown from skipping a step. From INVISIBLE, a request for 2 yields 3; from 3,
     * a request for 1 yields 2. Any other pair returns the request unchanged, so INVISIBLE may
     * follow any state. It reads countdownState but never sets it.
     */
    public CountdownState nextCountdownState(CountdownState requestedState) {
        if (countdownState == CountdownState.COUNTDOWN_INVISIBLE && requestedState == CountdownState.COUNTDOWN_2) {
            return CountdownState.COUNTDOWN_3;
        } else {
            if (countdownState == CountdownState.COUNTDOWN_3 && requestedState == CountdownState.COUNTDOWN_1) {
                return CountdownState.COUNTDOWN_2;
            } else {
                return requestedState;
            }
        }
    }

    /**
     * Cancels ongoing countdown.
     */
    public void cancelCountdown() {
        // Only a pending post is removed; if a help dialog is already showing, its negative button
        // can still re-post the timer.
        host.helpHandler.removeCallbacks(countdownRunnable);
    }

    /**
     * The no-picture timer. Each run broadcasts a timeout on the UI thread, then either re-posts
     * itself after secondsWithoutPicture seconds or, with showUserHelp, waits for the user's
     * choice in a dialog.
     */
    public final Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            final VDEnums.VDCaptureType captureType;
            // The three reverse-side search and analysis states report VD_REVERSE_WITHOUT_FLASH;
            // every other capture state reports VD_OBVERSE_WITHOUT_FLASH.
            if (((BaseDocumentCaptureFragment) callback).getCaptureState() == BaseDocumentCaptureFragment.CaptureState.GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH
                    || ((BaseDocumentCaptureFragment) callback).getCaptureState() == BaseDocumentCaptureFragment.CaptureState.GENERIC_DOCUMENT_ANALIZING_REVERSE_WITH_FLASH
                    || ((BaseDocumentCaptureFragment) callback).getCaptureState() == BaseDocumentCaptureFragment.CaptureState.GENERIC_DOCUMENT_ANALIZING_REVERSE_WITHOUT_FLASH)
                captureType = VDEnums.VDCaptureType.VD_REVERSE_WITHOUT_FLASH;
            else
                captureType = VDEnums.VDCaptureType.VD_OBVERSE_WITHOUT_FLASH;


            // This runnable runs on host.helpHandler's looper, so the broadcast is posted to the UI
            // thread.
            activity.runOnUiThread(new TimeoutBroadcastRunnable(DocumentCaptureView.this, captureType));

            // with user help enabled the timer is only restarted from the dialog's negative button
            if (showUserHelp) {
                // The options are copied into final locals so the listeners and the UI runnable
                // below can capture them; they keep the values as of this run.
                final String alertStyle = DocumentCaptureView.this.alertStyle;
                final String userHelpDialogTitle = DocumentCaptureView.this.userHelpDialogTitle;
                final String userHelpDialogMessage = DocumentCaptureView.this.userHelpDialogMessage;
                final String userHelpPositiveButton = DocumentCaptureView.this.userHelpPositiveButton;
                final String userHelpNegativeButton = DocumentCaptureView.this.userHelpNegativeButton;
                // Opens the help screen. The screenorientation setting chooses the portrait or
                // landscape activity, and the fragment's possible documents are passed as a string
                // list extra.
                final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Context context = activity.getApplicationContext();
                        final List possibleDocuments = ((BaseDocumentCaptureFragment) callback).possibleDocuments;
                        try {
                            final Class<?> activityClass;
                            if (configuration.getDisplayOrientation("screenorientation") == DisplayOrientation.PORTRAIT) {
                                activityClass = PortraitHelpActivity.class;
                            } else {
                                activityClass = LandscapeHelpActivity.class;
                            }
                            Intent intent = new Intent(context, activityClass);
                            // putStringArrayListExtra needs an ArrayList<String>, so the raw List
                            // is copied into one unchecked.
                            intent.putStringArrayListExtra("com.veridas.documentCapture.helpActivity.documents", new ArrayList<String>(possibleDocuments));
                            DasActivity.startActivity(context, intent, configuration);
                        } catch (InvalidDisplayOrientationException e) {
                            Log.e(CaptureConstants.LOG_TAG, e.getMessage(), e);
                        } catch (PropertyNameNotFoundException e) {
                            Log.e(CaptureConstants.LOG_TAG, e.getMessage(), e);
                        }
                    }
                };
                final DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative button restarts the timer for another full interval.
                        host.helpHandler.postDelayed(countdownRunnable, secondsWithoutPicture * 1000);
                    }
                };
                // A dialog is built and shown on the UI thread, not on the help thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final AlertDialog dialog;
                        // Any alertStyle other than "white" (ignoring case) uses the VeridasDialog
                        // theme and recolors the positive button once the dialog is shown. "white"
                        // keeps the activity's default dialog theme with no recoloring. In both
                        // cases title and message are parsed as legacy HTML.
                        if (!alertStyle.equalsIgnoreCase("white")) {
                            dialog = new AlertDialog.Builder(activity, R.style.VeridasDialog).setMessage(HtmlCompat.fromHtml(userHelpDialogMessage, HtmlCompat.FROM_HTML_MODE_LEGACY)).setTitle(HtmlCompat.fromHtml(userHelpDialogTitle, HtmlCompat.FROM_HTML_MODE_LEGACY)).setPositiveButton(userHelpPositiveButton, positiveListener).setNegativeButton(userHelpNegativeButton, negativeListener).create();
                            dialog.setOnShowListener(new ButtonColorOnShowListener(DocumentCaptureView.this, dialog));
                        } else {
                            dialog = new AlertDialog.Builder(activity).setMessage(HtmlCompat.fromHtml(userHelpDialogMessage, HtmlCompat.FROM_HTML_MODE_LEGACY)).setTitle(HtmlCompat.fromHtml(userHelpDialogTitle, HtmlCompat.FROM_HTML_MODE_LEGACY)).setPositiveButton(userHelpPositiveButton, positiveListener).setNegativeButton(userHelpNegativeButton, negativeListener).create();
                        }
                        dialog.show();
                    }
                });
            } else {
                // Without user help the timer re-arms at once, so timeouts repeat every
                // secondsWithoutPicture seconds until cancelCountdown.
                host.helpHandler.postDelayed(countdownRunnable, secondsWithoutPicture * 1000);
            }
        }
    };




    /**
     * Fades countdownView in from transparent and shrinks its text size from 160 to 140 over the
     * same 400 ms. The set shares one interpolator, and fillAfter keeps the end values. The end
     * listener receives this view and the given listener.
     */
    public static void playCountdownAnimation(final DocumentCaptureView view, final ScanFinishedListener callback) {
        final AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(400);
        fadeInAnimation.setFillAfter(true);
        fadeInAnimation.setStartOffset(0);

        final TextSizeAnimation sizeAnimation = new TextSizeAnimation(view.countdownView, 160.0f, 140.0f);
        sizeAnimation.setDuration(400);
        sizeAnimation.setFillAfter(true);
        sizeAnimation.setStartOffset(0);

        final AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(sizeAnimation);
        animationSet.addAnimation(fadeInAnimation);
        animationSet.setAnimationListener(new AnimationEndListener(view, callback));

        view.countdownView.startAnimation(animationSet);
    }

    /**
     * Maps COUNTDOWN_3, 2 and 1 to "3", "2" and "1"; COUNTDOWN_INVISIBLE gives an empty string.
     */
    public static String countdownLabel(DocumentCaptureView view, CountdownState countdownState) {
        return countdownState == CountdownState.COUNTDOWN_3 ? "3" :
                countdownState == CountdownState.COUNTDOWN_2 ? "2" :
                        countdownState == CountdownState.COUNTDOWN_1 ? "1" :
                                "";
    }

    /**
     * Arms the no-picture timer. Calling it while a post is still pending queues a second run,
     * because postDelayed does not replace earlier posts.
     */
    public void scheduleCountdown() {
        host.helpHandler.postDelayed(countdownRunnable, secondsWithoutPicture * 1000);
    }

    /**
     * Looks the document up by id in VDDocumentsDB. DocumentFace.OBVERSE takes the obverse
     * template and any other face the reverse. A null or empty id, or a null template bitmap,
     * clears the help image instead.
     */
    public void showDocumentTemplate(final String documentId, final DocumentFace documentFace, final Rect templateRect) {
        final Bitmap templateBitmap;

        if (documentId != null && !documentId.equalsIgnoreCase("")) {
            final Context context = activity.getApplicationContext();

            final ValiDasDocument document = VDDocumentsDB.getDocumentWithId(context, documentId);
            templateBitmap = documentFace == DocumentFace.OBVERSE ? document.getTemplateBitmapObverse(context) : document.getTemplateBitmapReverse(context);
        } else {
            templateBitmap = null;
        }

        if (templateBitmap != null) {
            int bWidth = templateBitmap.getWidth();
            int bHeight = templateBitmap.getHeight();
            int bNewWidth = templateRect.width();
            int bNewHeight = templateRect.height();

            // Separate x and y scales stretch the template to exactly fill templateRect. For
            // example, a 400×250 bitmap into an 800×400 rect gives 2.0 and 1.6. The float casts
            // keep fractions that integer division would drop.
            float scaleWidth = ((float) bNewWidth) / bWidth;
            float scaleHeight = ((float) bNewHeight) / bHeight;
            final Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);

            if (frontFacing) {
                // Negating x mirrors the scaled template; createBitmap places the transformed
                // bounds back at the origin.
                matrix.postScale(-1, 1);
            }
            // filter true smooths pixels while scaling.
            final Bitmap resizedBitmap = Bitmap.createBitmap(templateBitmap, 0, 0, bWidth, bHeight, matrix, true);

            setHelpImage(resizedBitmap, templateRect);
        } else {
            setHelpImage(null, null);
        }
    }

    /**
     * Highlights the largest of the detected rects.
     *
     * @param rects The detected rects, empty if no rect could be detected
     */
    public void highlightRects(List<Rect> rects) {
        // An empty list skips the selection and reaches lightSpots unchanged; otherwise lightSpots
        // receives exactly one rect.
        if (!rects.isEmpty()) {
            ArrayList<Rect> largestRects = new ArrayList<>();
            Rect largest = rects.get(0);
            for (Rect candidate : rects) {
                // The strict comparison keeps the earlier rect when areas are equal, so the first
                // largest rect in list order wins.
                if (candidate.width() * candidate.height() > largest.width() * largest.height()) {
                    largest = candidate;
                }
            }
            // a too narrow spot is widened to a square a tenth of the document rectangle's width
            if (largest.width() < documentRectangle.getWidth() / 10) {
                // Example: a document rectangle 1000 wide gives minSize 100 and halfSize 50. A
                // spot 30 wide centred at (20, 300) becomes left max(0, -30) = 0, top 250, right
                // 70, bottom 350. Clamping to the rectangle's width and height can leave it
                // narrower than a full square.
                int minSize = documentRectangle.getWidth() / 10;
                int centerX = largest.centerX();
                int halfSize = minSize / 2;
                int left = Math.max(0, centerX - halfSize);
                int right = Math.min(largest.centerX() + halfSize, documentRectangle.getWidth());
                int top = Math.max(0, largest.centerY() - halfSize);
                int bottom = Math.min(largest.centerY() + halfSize, documentRectangle.getHeight());
                largest = new Rect(left, top, right, bottom);
            }
            largestRects.add(largest);
            rects = largestRects;
        }
        lightSpots.setRects(rects);
    }

    /**
     * Constructor.
     *
     * @param configuration Configuration object.
     * @param viewGroup     View holding the capture overlay elements.
     * @param activity      Calling activity.
     * @param callback      callback
     * @param host          The view's host.
     */
    public DocumentCaptureView(Configuration configuration, View viewGroup, Activity activity, CaptureCallback callback, CaptureViewHost host) {
        super();

        this.activity = activity;
        this.configuration = configuration;
        this.host = host;
        this.callback = callback;

        // Every option is read in one try block. The first missing key or bad color therefore
        // stops the reading, later fields keep their Java defaults (null, 0 or false), and the
        // error is only logged.
        try {
            alertStyle = configuration.getString("alertstyle");
            detectedLevel1Color = configuration.getColor("documentdetectedoklevel1color");
            detectedLevel2Color = configuration.getColor("documentdetectedoklevel2color");
            detectedLevel3Color = configuration.getColor("documentdetectedoklevel3color");
            veryFarText = configuration.getString("documentveryfar");
            veryCloseText = configuration.getString("documentveryclose");
            infoTextColor = configuration.getColor("informativetextcolor");
            fixedTemplate = configuration.getBoolean("fixedtemplate");
            frontFacing = configuration.getString("facing").equalsIgnoreCase("front");
            obverseNotFoundText = configuration.getString("obversenotfoundtext");
            passportNotFoundText = configuration.getString("passportnotfoundtext");
            reverseNotFoundText = configuration.getString("reversenotfoundtext");
            secondsWithoutPicture = configuration.getInteger("secondsWithoutPicture");
            showArrows = configuration.getBoolean("arrows");
            showUserHelp = configuration.getBoolean("showUserHelp");
            textBackgroundColor = configuration.getColor("textbackgroundcolor");
            tickColor = configuration.getColor("tickcolor");
            tickCircleColor = configuration.getColor("tickcirclecolor");
            userHelpDialogMessage = configuration.getString("userHelpDialogMessage");
            userHelpNegativeButton = configuration.getString("userHelpDialogNegativeButton");
            userHelpPositiveButton = configuration.getString("userHelpDialogPositiveButton");
            userHelpDialogTitle = configuration.getString("userHelpDialogTitle");
            showRectangle = configuration.getBoolean("showrectangle");
        } catch (IllegalColorValueException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        } catch (PropertyNameNotFoundException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }

        //INITIALIZE GRAPHIC HELP ELEMENTS
        helpText = (TextView) viewGroup.findViewById(R.id.vd_document_help_text_document_less21);
        helpImage = (ImageView) viewGroup.findViewById(R.id.vd_document_image_view_help_documents_less21);
        documentRectangle = (DocumentRectangleOrFace) viewGroup.findViewById(R.id.vd_document_document_rectangle_less21);
        tickView = (ImageView) viewGroup.findViewById(R.id.vd_document_tick_view);
        countdownView = (TextView) viewGroup.findViewById(R.id.vd_document_countdown);

        topLeftArrow = (Arrow) viewGroup.findViewById(R.id.vd_document_arrow_top_left);
        topLeftArrow.setConfigurableOptions(configuration);
        topRightArrow = (Arrow) viewGroup.findViewById(R.id.vd_document_arrow_top_right);
        topRightArrow.setConfigurableOptions(configuration);
        bottomLeftArrow = (Arrow) viewGroup.findViewById(R.id.vd_document_arrow_bottom_left);
        bottomLeftArrow.setConfigurableOptions(configuration);
        bottomRightArrow = (Arrow) viewGroup.findViewById(R.id.vd_document_arrow_bottom_right);
        bottomRightArrow.setConfigurableOptions(configuration);

        Rectangle passportRectangle = (Rectangle) viewGroup.findViewById(R.id.vd_document_rectangle_esp_dni20_fragment_api_less21);
        lightSpots = (LightSpotsView) viewGroup.findViewById(R.id.vd_document_light_spots_view);
        brightsPaint = lightSpots.paint;
        previewFrame = viewGroup.findViewById(R.id.vd_document_preview_frame);

        // This must come after the option reading and the view lookup, because it tints with
        // tickColor and tickCircleColor and sets the result on tickView.
        applyTickColors();
    }

    /**
     * The change is posted to the UI thread so callers on other threads, such as
     * CountdownDrawRunnable, can use it. GONE also frees the text's layout space.
     */
    public void hideHelpText() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                helpText.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows the tick over the preview while a picture is handled. May be called off the UI thread.
     */
    public void startCaptureAnimation() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The fade lasts 400 ms; clearAnimation in stopCaptureAnimation stops it if it is
                // still running.
                AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeIn.setDuration(400);
                tickView.setVisibility(View.VISIBLE);
                tickView.startAnimation(fadeIn);
            }
        });
    }

    /**
     * Hides the tick. May be called off the UI thread.
     */
    public void stopCaptureAnimation() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tickView.clearAnimation();
                tickView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows the image over rect (none clears the help image) and turns the document rectangle to
     * the given face, as FlipRunnable turns it to the reverse.
     */
    public void animateDocument(final Bitmap image, final DocumentFace face, final Rect rect) {
        // The rotation turns the rectangle around Y over 1500 ms, to 0 degrees for OBVERSE and to
        // 180 degrees for any other face.
        setHelpImage(image, rect);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                documentRectangle.animate()
                        .rotationY(face == DocumentFace.OBVERSE ? 0 : 180)
                        .setDuration(1500)
                        .start();
            }
        });
    }

    /**
     * Draws the rectangle.
     *
     * @param color      The rectangle's color.
     * @param rect       The rect surrounding the document.
     * @param screenSize Size whose smaller side is passed on to the rectangle.
     */
    public void drawDocumentRectangle(int color, Rect rect, Point screenSize) {
        // Example: a 1080×1920 screen gives a corner width of 1080. The shape is always
        // ROUNDED_RECTANGLE, and unlike the posted helpers this draws on the calling thread.
        int cornerWidth = Math.min(screenSize.x, screenSize.y);
        documentRectangle.draw(color, rect, DocumentRectangleOrFace.Shape.ROUNDED_RECTANGLE, cornerWidth, activity);
    }

    public final void setHelpImage(final Bitmap image, final Rect rect) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The position is set only for a non-null image, so rect may be null in that case.
                // A null image clears the bitmap and leaves the view where it was.
                if (image != null) {
                    helpImage.setX(rect.left);
                    helpImage.setY(rect.top);
                }
                helpImage.setImageBitmap(image);
                helpImage.requestLayout();
            }
        });
    }

    public final void applyTickColors() {
        // Layer 0, the circle, is drawn beneath layer 1, the tick. SRC_IN keeps each drawable's
        // shape and fills it with its configured color.
        Drawable[] layers = new Drawable[2];
        layers[0] = ContextCompat.getDrawable(activity, R.mipmap.vd_document_circle);
        layers[1] = ContextCompat.getDrawable(activity, R.mipmap.vd_document_tick);

        try {
            layers[0].setColorFilter(tickCircleColor, PorterDuff.Mode.SRC_IN);
            layers[1].setColorFilter(tickColor, PorterDuff.Mode.SRC_IN);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception changing vd_document_tick colors: " + e.toString());
        }

        LayerDrawable tick = new LayerDrawable(layers);
        tickView.setImageDrawable(tick);
    }
}
