/*
 * An anonymous Configuration subclass puts two malformed values straight into its properties map.
 * The test checks that each getter throws a missing-name exception for an absent key and its own
 * type-specific exception for a value it cannot read.
 */
package com.talbetro.config;

import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
    private final Configuration configuration = new Configuration() {
        {
            properties.put("badcolor", "reddish");
            properties.put("badorientation", "sideways");
        }
    };

    @Test
    public void reportsMissingKeysAndBadValues() {
        assertThrows(PropertyNameNotFoundException.class, () -> configuration.getBoolean("missing"));
        assertThrows(PropertyNameNotFoundException.class, () -> configuration.getColor("missing"));
        assertThrows(IllegalColorValueException.class, () -> configuration.getColor("badcolor"));
        assertThrows(InvalidDisplayOrientationException.class, () -> configuration.getDisplayOrientation("badorientation"));
    }
}
