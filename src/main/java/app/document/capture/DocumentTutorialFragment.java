/*
 * Shows a configurable tutorial screen and reports how the user left it. The constructor registers
 * a lifecycle listener, and in onCreated that listener runs loadConfiguration to copy
 * configuration values into the public fields. onCreateView then builds every view from those
 * fields, so any field still unset at that point renders with its default. The continue button
 * broadcasts the tutorial-finished action with a true extra, and the optional close button
 * broadcasts it with false. Both then finish the hosting activity through FinishActivityTask.
 */
package app.document.capture;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentActivity;

import com.talbetro.config.Configuration;
import com.talbetro.config.IllegalColorValueException;
import com.talbetro.config.PropertyNameNotFoundException;
import com.talbetro.fragment.DasFragment;
import com.talbetro.fragment.FragmentLifecycleAdapter;
import com.talbetro.log.Log;
import com.talbetro.misc.AssetsInfo;
import com.talbetro.vddocumentcapture.R;
import com.talbetro.vddocumentcapture.config.VDDocumentConfiguration;
import com.talbetro.vddocumentcapture.model.DocumentClassificationViewModel;
import com.talbetro.vdlibraryimageprocessing.ValiDas;

public class DocumentTutorialFragment extends DasFragment<VDDocumentConfiguration, DocumentClassificationViewModel> {

    public static final String logTag = "l";

    //CONFIGURATION VARIABLES
    public int backgroundColor;//tutorialbackgroundcolor
    public String title = "";//tutorialtitle
    public int titleColor;//tutorialtitlecolor
    public String gifPath = "";//tutorialgifpath
    public String alternativePath = "";//tutorialalternativepath
    public String steps = "";//tutorialtext
    public int stepsColor;//tutorialtextcolor
    public String continueText = "";//tutorialcontinuebuttontext
    public int continueButtonColor;//tutorialcontinuebuttoncolor
    public int continueTextColor;//tutorialcontinuebuttontextcolor
    public boolean showCloseButton;//closebutton
    public String closeButtonImage; //closebuttonimage
    public boolean hasCloseButtonImage;

    public DocumentTutorialFragment() {
        addLifecycleListener(new FragmentLifecycleAdapter() {

            @Override
            public void onCreated(DasFragment viewModelStoreOwner, Bundle savedInstanceState) {
                loadConfiguration(DocumentTutorialFragment.this);
            }
        });
    }

    /**
     * If a key is missing or a colour is invalid, the error is logged and the later fields keep
     * their defaults: empty strings, 0 colours and false flags.
     */
    public static void loadConfiguration(DocumentTutorialFragment fragment) {
        // The reads run in this order, and the first failure stops the rest. If tutorialtextcolor
        // is missing, the background colour and both paths are set, but the steps colour, both
        // button colours, the button text, the steps, the title and the title colour keep their
        // defaults. If closebuttonimage is missing, closeButtonImage stays null and
        // showCloseButton stays false, so no close button is drawn.
        Configuration configuration = fragment.getConfiguration();

        try {
            fragment.closeButtonImage = configuration.getString("closebuttonimage");
            fragment.showCloseButton = configuration.getBoolean("closebutton");
            // Looks the key up a second time; the literal "undefined", in any letter case, means
            // no custom close image was given.
            fragment.hasCloseButtonImage = !configuration.getString("closebuttonimage").equalsIgnoreCase("undefined");
            fragment.backgroundColor = configuration.getColor("tutorialbackgroundcolor");
            fragment.alternativePath = configuration.getString("tutorialalternativepath");
            fragment.gifPath = configuration.getString("tutorialgifpath");
            fragment.stepsColor = configuration.getColor("tutorialtextcolor");
            fragment.continueButtonColor = configuration.getColor("tutorialcontinuebuttoncolor");
            fragment.continueText = configuration.getString("tutorialcontinuebuttontext");
            fragment.continueTextColor = configuration.getColor("tutorialcontinuebuttontextcolor");
            fragment.steps = configuration.getString("tutorialtext");
            fragment.title = configuration.getString("tutorialtitle");
            fragment.titleColor = configuration.getColor("tutorialtitlecolor");

        } catch (IllegalColorValueException e) {
            Log.e(logTag, e.getMessage(), e);
        } catch (PropertyNameNotFoundException e) {
            Log.e(logTag, e.getMessage(), e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_document_capture_tutorial, container, false);

        // A colour that was never loaded is 0, which renders as fully transparent.
        root.setBackgroundColor(backgroundColor);

        TextView title = root.findViewById(R.id.vd_document_tutorial_title);
        // Title, steps and button text are parsed as legacy-mode HTML, so configured strings may
        // carry markup.
        title.setText(HtmlCompat.fromHtml(this.title, HtmlCompat.FROM_HTML_MODE_LEGACY));
        title.setTextColor(titleColor);

        WebView gifViewer = root.findViewById(R.id.vd_document_document_gif);

        Resources resources = getResources();
        AssetsInfo gifPathInfo = new AssetsInfo(gifPath);
        AssetsInfo alternativePathInfo = new AssetsInfo(alternativePath);

        // The animation is shown only when both the gif path and the alternative path resolve to
        // existing assets; if either one is missing, the viewer is hidden.
        if (gifPathInfo.exists(resources) && alternativePathInfo.exists(resources)) {
            // The markup centres an image stretched to the full viewer width with a 1px black
            // border, and puts the alternative asset's full path in the alt attribute.
            String gifHtml = "<div align=center>" + "<img style='border-color:#000;border-style:solid;width: 100%;border-width:1px;'" + " src=" + gifPathInfo.getFullPath() + " alt=" + alternativePathInfo.getFullPath() + " border=0>" + "</div>";
            gifViewer.setBackgroundColor(Color.TRANSPARENT);

            gifViewer.loadDataWithBaseURL("", gifHtml, "text/html", "UTF-8", "");

        } else {
            // GONE also frees the viewer's space in the layout, unlike INVISIBLE.
            gifViewer.setVisibility(View.GONE);
        }

        TextView steps = root.findViewById(R.id.vd_document_document_steps);
        steps.setText(HtmlCompat.fromHtml(this.steps, HtmlCompat.FROM_HTML_MODE_LEGACY));

        steps.setTextColor(stepsColor);

        Button button = root.findViewById(R.id.vd_document_document_continue_button);
        button.setText(HtmlCompat.fromHtml(this.continueText, HtmlCompat.FROM_HTML_MODE_LEGACY));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The activity is read at click time; FinishActivityTask skips finishing if it is
                // null.
                FragmentActivity parent = getActivity();

                Intent intent = new Intent("com.veridas.documentCapture.documentTutorialFragment.tutorialFinished");
                intent.putExtra("com.veridas.documentCapture.documentTutorialFragment.tutorialFinished", true);
                // The true extra tells receivers that the continue button was used; the close
                // button sends false under the same action and extra name.
                broadcastIntent(intent, new FinishActivityTask(DocumentTutorialFragment.this, parent));
            }
        });

        button.setBackgroundColor(continueButtonColor);
        button.setTextColor(continueTextColor);

        boolean hasSoftKeys = false;

        // config_showNavigationBar is a framework boolean resource. getIdentifier returns 0 when
        // the platform lacks it, and hasSoftKeys then stays false.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasSoftKeys = resources.getBoolean(id);
        }

        if (hasSoftKeys) {
            LinearLayout linear = root.findViewById(R.id.vd_document_second_linear);
            int bottomMarginDp = 50;
            // Converts 50dp to pixels for the current density (150 px at density 3.0), so the
            // lower content clears the on-screen navigation bar.
            int bottomMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bottomMarginDp, getResources().getDisplayMetrics());
            ((ViewGroup.MarginLayoutParams) linear.getLayoutParams()).setMargins(0, 0, 0, bottomMarginPx);
        }

        if (showCloseButton) {

            ImageButton cancelButton = new ImageButton(getActivity());

            Activity activity = getActivity();

            Resources activityResources = activity.getResources();

            float size = activityResources.getDimension(R.dimen.vd_document_close_button_size);
            // realSize is the side of the square close button in pixels, derived from the
            // configured dimension by ValiDas.getSizeInPixels.
            int realSize = ValiDas.getSizeInPixels(activity.getApplicationContext(), size);

            cancelButton.setLayoutParams(new RelativeLayout.LayoutParams(realSize, realSize));

            // A custom image name with no drawable (identifier 0) falls back to the bundled one.
            int imageId = hasCloseButtonImage ? activityResources.getIdentifier(closeButtonImage, "drawable", activity.getPackageName()) : 0;
            Bitmap closeImage = BitmapFactory.decodeResource(activityResources, imageId != 0 ? imageId : R.drawable.vd_document_closebutton);

            // The matrix below scales each axis separately to the button size. A 96 x 96 image and
            // a 120 px button give a factor of 1.25 on both axes, with filtering enabled.
            int width = closeImage.getWidth();
            int height = closeImage.getHeight();

            int buttonNewWidth = cancelButton.getLayoutParams().width;
            int buttonNewHeight = cancelButton.getLayoutParams().height;

            //create a matrix obj
            Matrix matrix = new Matrix();
            //resize
            matrix.postScale(((float) buttonNewWidth) / width, ((float) buttonNewHeight) / height);
            //re-create

            closeImage = Bitmap.createBitmap(closeImage, 0, 0, width, height, matrix, true);

            //sets transparency for cancelButton
            cancelButton.setBackgroundColor(Color.TRANSPARENT);
            cancelButton.setImageBitmap(closeImage);

            // The button sits 20% of its own size away from the top-left corner, so a 120 px
            // button is placed at (24, 24).
            float inset = (float) (realSize * 0.2);

            cancelButton.setX(inset);
            cancelButton.setY(inset);

            // Closing sends the same finish broadcast as continuing, but with a false extra.
            cancelButton.setOnClickListener(new TutorialFinishClickListener(DocumentTutorialFragment.this));

            ((RelativeLayout) root).addView(cancelButton);
        }

        return root;
    }
}
