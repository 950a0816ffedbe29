/*
 * Changes a TextView's text size in a straight line from startSize to endSize as the animation
 * runs.
 */
package app.document.view;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

public class TextSizeAnimation extends Animation
{
    public TextView textView;
    public final float endSize;
    public float startSize;

    public TextSizeAnimation(TextView textView, float endSize, float startSize)
    {
        super();
        this.textView = textView;
        this.endSize = endSize;
        this.startSize = startSize;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation transformation)
    {
        // With startSize 10, endSize 20 and time 0.5, this gives 10 + 10 × 0.5 = 15, in the
        // scaled-pixel units that setTextSize(float) uses.
        float newTextSize = startSize + (endSize - startSize) * interpolatedTime;
        textView.setTextSize(newTextSize);
        textView.requestLayout();
    }

    @Override
    public boolean willChangeBounds()
    {
        return true;
    }
}
