/*
 * Reads the close-button settings from configuration and keeps the host, which CloseClickListener
 * later casts to the document capture fragment.
 */
package app.camera.capture;

import android.widget.ImageButton;

import com.talbetro.config.Configuration;
import com.talbetro.config.PropertyNameNotFoundException;
import com.talbetro.log.Log;

public class CloseButtonConfig {

    public CloseButtonHost host;

    // config
    public boolean closeButtonEnabled;
    public boolean hasCustomImage;
    public String closeButtonImage;

    // foreground
    public ImageButton closeButton;

    public CloseButtonConfig(Configuration configuration, CloseButtonHost host) {
        this.host = host;
        // The keys are read in order inside one try block, so a missing "closebutton" leaves all
        // three fields at their defaults. hasCustomImage is true unless the image value is the
        // string "undefined".
        try {
            closeButtonEnabled = configuration.getBoolean("closebutton");
            hasCustomImage = !configuration.getString("closebuttonimage").equals("undefined");
            closeButtonImage = configuration.getString("closebuttonimage");
        } catch (PropertyNameNotFoundException e) {
            Log.e("m", e.getMessage(), e);
        }
    }

    public interface CloseButtonHost {
        void onCloseButtonPressed();
    }
}
