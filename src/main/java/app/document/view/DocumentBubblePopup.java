/*
 * Shows a non-interactive popup with an HTML message on a colored speech bubble with an arrow,
 * both taken from a Configuration. The constructor reads the two settings, inflates the layout,
 * keeps the text and arrow views in public fields, then tints and fills them through
 * setBubbleColor and setMessage. Both setters read those fields, so they can be called again later
 * to restyle a popup that is already built. Touch and focus are switched off, so the popup only
 * displays and does not receive input.
 */
package app.document.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.talbetro.config.Configuration;
import com.talbetro.config.IllegalColorValueException;
import com.talbetro.config.PropertyNameNotFoundException;
import com.talbetro.log.Log;
import com.talbetro.vddocumentcapture.R;

public class DocumentBubblePopup extends PopupWindow
{
    public TextView messageText;
    public ImageView arrow;

    public DocumentBubblePopup(Activity activity, Configuration configuration)
    {
        super();

        int backgroundColor = 0;
        String message = null;

        // The color is read first. If it fails, the message is never read; either failure leaves
        // the message empty and the color at 0 unless already read.
        try
        {
            backgroundColor = configuration.getColor("shutterbuttonmessagebackgroundcolor");
            message = configuration.getString("shutterbuttonmessage");
        }
        catch (IllegalColorValueException | PropertyNameNotFoundException e)
        {
            Log.e("a", e.getMessage(), e);
            message = "";
        }

        LayoutInflater inf = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the popup takes its size from WRAP_CONTENT below rather than
        // from a container.
        View layout = inf.inflate(R.layout.bubble_popup, null);

        messageText = (TextView) layout.findViewById(R.id.vd_document_bubble_text);
        arrow = (ImageView) layout.findViewById(R.id.vd_document_bubble_arrow);

        // Must come after both findViewById lookups, because setBubbleColor reads the backgrounds
        // of those views.
        setBubbleColor(backgroundColor);

        setMessage(message);

        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(false);
        setTouchable(false);
        setFocusable(false);
        // Gives the popup a non-null background that draws nothing.
        setBackgroundDrawable(new BitmapDrawable());

        setContentView(layout);
    }

    public void setBubbleColor(int color)
    {
        // The arrow's background must be a LayerDrawable whose layer with this id is a
        // RotateDrawable wrapping a GradientDrawable; any other drawable shape throws
        // ClassCastException.
        GradientDrawable arrowDrawable = (GradientDrawable)((RotateDrawable) ((LayerDrawable) arrow.getBackground()).findDrawableByLayerId(R.id.vd_document_bubble_arrow_drawable)).getDrawable();
        arrowDrawable.setColor(color);

        // The arrow and the bubble get the same color so they read as one shape.
        GradientDrawable bubbleDrawable = (GradientDrawable)messageText.getBackground();
        bubbleDrawable.setColor(color);
    }

    public void setMessage(String message)
    {
        // Legacy mode lets the configured message carry simple HTML tags.
        messageText.setText(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY));
    }
}
