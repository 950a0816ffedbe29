/*
 * Scans the capture sources for configuration getter calls with a literal key, then invokes each
 * matching getter on a default VDDocumentConfiguration. Any read whose default is missing or fails
 * to parse makes the reflective call throw. A few defaults are then checked by value.
 */
package com.talbetro.vddocumentcapture.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talbetro.config.Configuration;
import com.talbetro.display.DisplayOrientation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class VDDocumentConfigurationTest {
    /**
     * Group 1 is the getter's type suffix and group 2 the literal key; calls whose key is a
     * variable do not match.
     */
    private static final Pattern READ = Pattern.compile("get(String|Color|Boolean|Integer|Double|DisplayOrientation)\\(\"([^\"]+)\"");

    /** Every setting the capture code reads has a default that its getter parses. */
    @Test
    public void everySettingReadHasADefault() throws Exception {
        VDDocumentConfiguration configuration = new VDDocumentConfiguration();
        List<Path> sources;
        // The path is relative to the working directory, so the sources are found only when the
        // test runs from the directory holding src.
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java/app"))) {
            sources = files.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        int reads = 0;
        for (Path source : sources) {
            Matcher read = READ.matcher(new String(Files.readAllBytes(source), StandardCharsets.UTF_8));
            while (read.find()) {
                Configuration.class.getMethod("get" + read.group(1), String.class).invoke(configuration, read.group(2));
                reads++;
            }
        }
        // Keeps a scan that matched almost nothing, for example from a wrong directory, from
        // passing.
        assertTrue(reads > 70);
        assertEquals(8, configuration.getInteger("megapixels"));
        assertEquals(8.0, configuration.getDouble("megapixels"), 0.0);
        assertEquals(DisplayOrientation.PORTRAIT, configuration.getDisplayOrientation("screenorientation"));
        assertEquals("back", configuration.getString("facing"));
    }
}
