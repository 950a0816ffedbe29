package com.talbetro.vddocumentcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talbetro.vddocumentcapture.other.Arrow;
import com.talbetro.vddocumentcapture.other.DocumentRectangleOrFace;
import com.talbetro.vddocumentcapture.other.LightSpotsView;
import com.talbetro.vddocumentcapture.other.Rectangle;
import com.talbetro.vddocumentcapture.other.TranslucentLayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The layouts and drawables have the views and shapes the capture code casts them to. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void captureLayoutHasItsViews() {
        View root = LayoutInflater.from(activity).inflate(R.layout.fragment_document, null);
        assertTrue(root instanceof RelativeLayout);
        Class<?>[] views = {
                SurfaceView.class, TranslucentLayer.class, ImageView.class, DocumentRectangleOrFace.class, Rectangle.class,
                LightSpotsView.class, Arrow.class, Arrow.class, Arrow.class, Arrow.class, TextView.class, TextView.class,
                ImageView.class, Button.class, View.class};
        int[] ids = {R.id.vd_document_surface_view_camera, R.id.vd_document_document_translucent_layer, R.id.vd_document_image_view_help_documents_less21,
                R.id.vd_document_document_rectangle_less21, R.id.vd_document_rectangle_esp_dni20_fragment_api_less21, R.id.vd_document_light_spots_view,
                R.id.vd_document_arrow_top_left, R.id.vd_document_arrow_top_right, R.id.vd_document_arrow_bottom_left, R.id.vd_document_arrow_bottom_right,
                R.id.vd_document_help_text_document_less21, R.id.vd_document_countdown, R.id.vd_document_tick_view, R.id.vd_document_camera_button_shutter,
                R.id.vd_document_preview_frame};
        for (int i = 0; i < ids.length; i++) {
            assertTrue(views[i].getSimpleName(), views[i].isInstance(root.findViewById(ids[i])));
        }

        // the shutter's normal and pressed shapes, recoloured by the capture screen
        StateListDrawable shutter = (StateListDrawable) root.findViewById(R.id.vd_document_camera_button_shutter).getBackground();
        Object[] shapes = ((DrawableContainer.DrawableContainerState) shutter.getConstantState()).getChildren();
        assertTrue(shapes[0] instanceof GradientDrawable && shapes[1] instanceof GradientDrawable);
    }

    @Test
    public void bubbleAndImagesLoad() {
        View bubble = LayoutInflater.from(activity).inflate(R.layout.bubble_popup, null);
        assertTrue(bubble.findViewById(R.id.vd_document_bubble_text).getBackground() instanceof GradientDrawable);
        LayerDrawable arrow = (LayerDrawable) bubble.findViewById(R.id.vd_document_bubble_arrow).getBackground();
        assertTrue(((RotateDrawable) arrow.findDrawableByLayerId(R.id.vd_document_bubble_arrow_drawable)).getDrawable() instanceof GradientDrawable);

        assertEquals(48, BitmapFactory.decodeResource(activity.getResources(), R.drawable.vd_document_closebutton).getWidth());
        assertNotNull(ContextCompat.getDrawable(activity, R.mipmap.vd_document_circle));
        assertNotNull(ContextCompat.getDrawable(activity, R.mipmap.vd_document_tick));
        assertNotNull(LayoutInflater.from(activity).inflate(R.layout.fragment_document_capture_tutorial, null).findViewById(R.id.vd_document_second_linear));
    }
}
