package com.talbetro.vddocumentcapture.other;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.talbetro.config.Configuration;
import com.talbetro.config.IllegalColorValueException;
import com.talbetro.config.PropertyNameNotFoundException;
import com.talbetro.log.Log;

/**
 * An arrow over the preview from a corner of the detected document to the same corner of the
 * reference region, showing where to move the document. It moves smoothly to each new pair of
 * points and is hidden at rest.
 */
public class Arrow extends View {
    private static final String TAG = "Arrow";
    private static final long DURATION = 200;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The drawn tail and head: x, y, x, y; null at rest. */
    private float[] shown;
    private ValueAnimator animator;
    private float headLength;

    public Arrow(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.WHITE);
    }

    /** Takes the arrow's colour from the setting documentdetectedoklevel1color. */
    public void setConfigurableOptions(Configuration configuration) {
        try {
            paint.setColor(configuration.getColor("documentdetectedoklevel1color"));
        } catch (IllegalColorValueException | PropertyNameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Moves the arrow to point from {@code from} to {@code to}, sized for a screen whose shorter
     * side is {@code size}; null points bring it back to rest.
     */
    public void animateCorner(Point from, Point to, int size) {
        if (animator != null) {
            animator.cancel();
        }
        if (from == null || to == null) {
            shown = null;
            invalidate();
            return;
        }
        paint.setStrokeWidth(Math.max(2f, size / 120f));
        headLength = size / 30f;
        final float[] start = shown != null ? shown.clone() : new float[]{from.x, from.y, from.x, from.y};
        final float[] end = {from.x, from.y, to.x, to.y};
        shown = start.clone();
        animator = ValueAnimator.ofFloat(0f, 1f).setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                for (int i = 0; i < 4; i++) {
                    shown[i] = start[i] + (end[i] - start[i]) * fraction;
                }
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (shown == null) {
            return;
        }
        float dx = shown[2] - shown[0];
        float dy = shown[3] - shown[1];
        double length = Math.hypot(dx, dy);
        if (length < 1) {
            return;
        }
        canvas.drawLine(shown[0], shown[1], shown[2], shown[3], paint);
        // the head: two strokes back from the tip at 30 degrees either side of the shaft
        double angle = Math.atan2(dy, dx);
        for (double side : new double[]{Math.PI * 5 / 6, -Math.PI * 5 / 6}) {
            canvas.drawLine(shown[2], shown[3], (float) (shown[2] + headLength * Math.cos(angle + side)),
                    (float) (shown[3] + headLength * Math.sin(angle + side)), paint);
        }
    }
}
