package com.talbetro.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.talbetro.display.DisplayOrientation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
    private final Configuration configuration = new Configuration() {
        {
            properties.put("color", "#FF0000");
            properties.put("badcolor", "reddish");
            properties.put("flag", "true");
            properties.put("megapixels", "2");
            properties.put("screenorientation", "landscape");
            properties.put("badorientation", "sideways");
        }
    };

    @Test
    public void parsesTheValues() throws Exception {
        assertEquals(Color.RED, configuration.getColor("color"));
        assertTrue(configuration.getBoolean("flag"));
        assertEquals(2, configuration.getInteger("megapixels"));
        assertEquals(2.0, configuration.getDouble("megapixels"), 0.0);
        assertEquals(DisplayOrientation.LANDSCAPE, configuration.getDisplayOrientation("screenorientation"));
    }

    @Test
    public void reportsMissingKeysAndBadValues() {
        assertThrows(PropertyNameNotFoundException.class, () -> configuration.getBoolean("missing"));
        assertThrows(PropertyNameNotFoundException.class, () -> configuration.getColor("missing"));
        assertThrows(IllegalColorValueException.class, () -> configuration.getColor("badcolor"));
        assertThrows(InvalidDisplayOrientationException.class, () -> configuration.getDisplayOrientation("badorientation"));
    }
}
