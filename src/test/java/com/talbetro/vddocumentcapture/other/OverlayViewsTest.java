/*
 * Renders each overlay view off screen and probes single pixels. Each test sets the view's inputs
 * through its draw method, setters or public fields, then calls render.
 */
package com.talbetro.vddocumentcapture.other;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;

import com.talbetro.vddocumentcapture.config.VDDocumentConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/** The overlay views draw what they are given. */
@RunWith(RobolectricTestRunner.class)
public class OverlayViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Exact 200x200 measure specs and layout give every view the same bounds; the bitmap starts
     * transparent, so a pixel of 0 means nothing was drawn there.
     */
    private static Bitmap render(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void rectangleDrawsOutlineAndCornersInTheColourAndPlainWithoutCorners() {
        DocumentRectangleOrFace rectangle = new DocumentRectangleOrFace(activity, null);
        Rect rect = new Rect(40, 60, 160, 140);
        rectangle.draw(Color.RED, rect, DocumentRectangleOrFace.Shape.ROUNDED_RECTANGLE, 900, activity);
        Bitmap coloured = render(rectangle);
        // (100,60) lies on the rect's top edge and (40,100) on its left edge.
        assertEquals(Color.RED, coloured.getPixel(100, 60));
        assertEquals(Color.RED, coloured.getPixel(40, 100));
        // corner marks are thicker than the outline
        assertEquals(Color.RED, coloured.getPixel(60, 64));
        assertEquals(0, coloured.getPixel(100, 100));

        // -1 is the same int as Color.WHITE; with it the outline comes out white and the corner
        // probe at (60,64) stays empty.
        rectangle.draw(-1, rect, DocumentRectangleOrFace.Shape.ROUNDED_RECTANGLE, 900, activity);
        Bitmap plain = render(rectangle);
        assertEquals(Color.WHITE, plain.getPixel(100, 60));
        assertEquals(0, plain.getPixel(60, 64));
    }

    @Test
    public void translucentLayerLeavesTheHoleClear() {
        TranslucentLayer layer = new TranslucentLayer(activity, null);
        layer.setBackgroundColor(0x80000000);
        layer.holeRect = new RectF(50, 50, 150, 150);
        layer.cornerRadius = 20;
        Bitmap bitmap = render(layer);
        assertEquals(0x80000000, bitmap.getPixel(20, 100));
        assertEquals(0, bitmap.getPixel(100, 100));
        // the rounded corner of the hole stays dimmed
        assertEquals(0x80000000, bitmap.getPixel(51, 51));
    }

    @Test
    public void lightSpotsCircleEachRect() {
        LightSpotsView spots = new LightSpotsView(activity, null);
        spots.paint.setColor(Color.YELLOW);
        spots.setRects(Arrays.asList(new Rect(20, 20, 80, 80), new Rect(120, 120, 180, 180)));
        Bitmap bitmap = render(spots);
        // Each circle has radius 30 and is centred on its rect: (20,50) is the first circle's
        // leftmost point and (150,179) lies on the second circle's bottom.
        assertEquals(Color.YELLOW, bitmap.getPixel(20, 50));
        assertEquals(Color.YELLOW, bitmap.getPixel(150, 179));
        assertEquals(0, bitmap.getPixel(50, 50));
        // (21,21) is about 41 px from the first centre, so this empty corner shows a circle was
        // drawn, not a rectangle.
        assertEquals(0, bitmap.getPixel(21, 21));
    }

    @Test
    public void arrowMovesToItsPointsAndRestsWithout() throws Exception {
        Arrow arrow = new Arrow(activity, null);
        // The configured colour string equals Color.BLUE, the colour the arrow is expected to
        // show.
        arrow.setConfigurableOptions(new VDDocumentConfiguration(Collections.singletonMap("documentdetectedoklevel1color", "#FF0000FF")));
        arrow.animateCorner(new Point(20, 100), new Point(180, 100), 1200);
        // Idling the main looper for a second moves the animation toward the end point; (170,100)
        // lies 10 px short of it.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Color.BLUE, render(arrow).getPixel(170, 100));

        arrow.animateCorner(null, null, 1200);
        assertEquals(0, render(arrow).getPixel(100, 100));
    }
}
