/*
 * Builds the check screen in code rather than from a layout resource: a vertical column with the
 * decoded image on top and two buttons below it. Both buttons come from one factory method, so the
 * two clicks differ only in the boolean they broadcast.
 */
package app.document.capture;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talbetro.fragment.DasFragment;
import com.talbetro.vddocumentcapture.config.VDDocumentConfiguration;
import com.talbetro.vddocumentcapture.model.DocumentClassificationViewModel;

/**
 * Shows the captured image to check (the view model's checkImagePath) with two buttons: accept
 * broadcasts the document as validated, cancel as not validated (the side is taken again).
 */
public class DocumentPreviewFragment extends DasFragment<VDDocumentConfiguration, DocumentClassificationViewModel> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        ImageView image = new ImageView(context);
        // BitmapFactory.decodeFile returns null when the path cannot be decoded, which leaves the
        // ImageView empty rather than failing.
        image.setImageBitmap(BitmapFactory.decodeFile(viewModel.checkImagePath));
        // A zero height with weight 1 makes the image fill whatever height the two buttons leave.
        root.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(button(context, android.R.string.ok, true));
        root.addView(button(context, android.R.string.cancel, false));
        return root;
    }

    /**
     * The validated flag is captured by the click listener, so each button always sends the value
     * it was built with.
     */
    public final Button button(Context context, int text, final boolean validated) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("com.veridas.documentCapture.checkDocument.documentValidated");
                // The action and the extra key are the same string, and the receiver reads the
                // outcome as a boolean under it.
                intent.putExtra("com.veridas.documentCapture.checkDocument.documentValidated", validated);
                broadcastIntent(intent);
            }
        });
        return button;
    }
}
