package com.talbetro.vddocumentcapture.other;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Dims the preview with its background colour, leaving a clear rounded hole where the document
 * goes.
 */
public class TranslucentLayer extends View {
    /** The clear region, in this view's coordinates; none when null. */
    public RectF holeRect;
    /** The radius of the hole's corners, in pixels. */
    public float cornerRadius;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public TranslucentLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0);
    }

    /** The colour drawn around the hole. */
    @Override
    public void setBackgroundColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (holeRect != null) {
            path.addRoundRect(holeRect, cornerRadius, cornerRadius, Path.Direction.CW);
        }
        canvas.drawPath(path, paint);
    }
}
