/*
 * Abstract capture-fragment base holding the dialogs shown during capture, with helpers that pick
 * a dialog builder by theme name and centre a dialog window horizontally over the reference image
 * region.
 */
package app.document.capture;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.talbetro.config.Configuration;
import com.talbetro.fragment.DasCaptureFragment;
import com.talbetro.lifecycle.DasViewModel;
import com.talbetro.vddocumentcapture.R;

public abstract class CaptureDialogFragment<C extends Configuration, V extends DasViewModel<C>> extends DasCaptureFragment<C, V> {

    public static final String logTag = "k";

    public AlertDialog alertDialog;
    public AlertDialog infoDialog = null;
    public AlertDialog requirementsDialog = null;

    public ProgressDialog progressDialog;

    public int textColor = Color.WHITE;

    /**
     * Starts as 0 x 0 with zero margins, so positionWindow adds no margin until this field is
     * replaced.
     */
    public FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(0, 0);

    public AlertDialog.Builder createDialogBuilder(String theme) {
        FragmentActivity context = requireActivity();
        // Only "white", in any letter case, keeps the default dialog style; every other theme name
        // gets the custom dialog style resource.
        return theme.equalsIgnoreCase("white") ? new AlertDialog.Builder(context) : new AlertDialog.Builder(context, R.style.VeridasDialog);
    }

    public final void positionWindow(Window window, Point displaySize, Rect refImgRegion) {

        // The width is truncated to an int: a 1080 px wide display gives 618.
        int w = (int) (displaySize.x * 0.5729166666666666);

        WindowManager.LayoutParams attributes = window.getAttributes();

        attributes.gravity = Gravity.LEFT;
        attributes.width = w;

        // Gravity LEFT makes x an offset from the left edge. Adding the preview's left margin, the
        // region's left and half the spare width centres the window: margin -60, left 100, a
        // region 880 wide and a window 618 wide give x = 171.
        attributes.x = layoutParams.leftMargin + refImgRegion.left + ((refImgRegion.width() - w) / 2);

        window.setAttributes(attributes);
    }
}
