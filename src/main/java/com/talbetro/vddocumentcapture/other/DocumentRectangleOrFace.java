package com.talbetro.vddocumentcapture.other;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The outline the document is guided into. A colour draws the outline with marked corners in that
 * colour (proximity, countdown); -1 draws the plain white outline without corner marks.
 */
public class DocumentRectangleOrFace extends View {
    /** The outline's shape. */
    public enum Shape {
        ROUNDED_RECTANGLE
    }

    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF outline = new RectF();
    private boolean drawn;
    private boolean corners;
    private float radius;
    private float cornerLength;

    public DocumentRectangleOrFace(Context context, AttributeSet attrs) {
        super(context, attrs);
        outlinePaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Draws the outline around {@code rect} (in this view's coordinates) in {@code color}, or the
     * plain outline for -1. Line widths and corners are sized from {@code cornerWidth}, the shorter
     * screen side. The change is made on the activity's UI thread.
     */
    public void draw(final int color, final Rect rect, final Shape shape, final int cornerWidth, Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                corners = color != -1;
                outlinePaint.setColor(corners ? color : Color.WHITE);
                outlinePaint.setStrokeWidth(Math.max(1f, cornerWidth / 270f));
                cornerPaint.setColor(color);
                cornerPaint.setStrokeWidth(Math.max(2f, cornerWidth / 90f));
                radius = shape == Shape.ROUNDED_RECTANGLE ? cornerWidth / 40f : 0f;
                cornerLength = cornerWidth / 12f;
                outline.set(rect);
                drawn = true;
                invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!drawn) {
            return;
        }
        canvas.drawRoundRect(outline, radius, radius, outlinePaint);
        if (corners) {
            float l = outline.left, t = outline.top, r = outline.right, b = outline.bottom, c = cornerLength;
            float[] lines = {
                    l, t, l + c, t, l, t, l, t + c,
                    r, t, r - c, t, r, t, r, t + c,
                    l, b, l + c, b, l, b, l, b - c,
                    r, b, r - c, b, r, b, r, b - c};
            canvas.drawLines(lines, cornerPaint);
        }
    }
}
