package com.talbetro.vddocumentcapture.other;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Circles the bright spots (reflections) found on the document, one circle inside each rect.
 */
public class LightSpotsView extends View {
    /** The circles' paint; its colour is set by the capture screen. */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final List<Rect> rects = new ArrayList<>();
    private final RectF oval = new RectF();

    public LightSpotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    /** Shows circles in these rects (this view's coordinates) in place of the last ones. */
    public void setRects(List<Rect> rects) {
        this.rects.clear();
        this.rects.addAll(rects);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Rect rect : rects) {
            oval.set(rect);
            canvas.drawOval(oval, paint);
        }
    }
}
