/*
 * Checks, with hand-worked numbers, how DisplayUtils places a reference region of a given aspect
 * ratio and display share centred in a larger preview. It also checks how GeometryUtils shrinks a
 * rectangle about its centre and rescales it between sizes.
 */
package com.talbetro.display;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.graphics.Rect;

import com.talbetro.util.reference.GeometryUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisplayUtilsTest {

    @Test
    public void regionKeepsTheProportionScaledAndCentredInThePreview() {
        // Portrait: the width bounds the region; the preview overflows the display by 120 px in height.
        Rect portrait = DisplayUtils.getReferenceImageRegion(new Point(1000, 2000), new Point(1000, 2120), 2.0, 0.8);
        // 0.8 of the width of 1000 gives 800, and 800/2.0 gives a height of 400; centred in
        // 1000x2120, the region spans 100..900 by 860..1260.
        assertEquals(new Rect(100, 860, 900, 1260), portrait);
        // Landscape: the height bounds the region.
        Rect landscape = DisplayUtils.getReferenceImageRegion(new Point(2000, 1000), new Point(2200, 1000), 1.5, 0.5);
        // 0.5 of the height of 1000 gives 500, and 500*1.5 gives a width of 750; centred in
        // 2200x1000, the region spans 725..1475 by 250..750.
        assertEquals(new Rect(725, 250, 1475, 750), landscape);
    }

    @Test
    public void previewReferenceRectShrinksAboutTheCentreThenRescales() {
        Rect shrunk = GeometryUtils.resizeRect(new Rect(100, 100, 300, 200), -20.0);
        // -20 cuts 200x100 to 160x80 about its centre (200,150); rescaling from 1000x1000 to
        // 2000x500 then doubles x and halves y.
        assertEquals(new Rect(120, 110, 280, 190), shrunk);
        assertEquals(new Rect(240, 55, 560, 95), GeometryUtils.rescaleRect(shrunk, new Point(1000, 1000), new Point(2000, 500)));
    }
}
