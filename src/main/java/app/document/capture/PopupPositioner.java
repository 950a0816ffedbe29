/*
 * Styles and places the shutter button, shows the help popup and locks document selection until
 * the popup is dismissed after a delay. It must run on a thread with a Looper, because it creates
 * a Handler there.
 */
package app.document.capture;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;

public class PopupPositioner implements Runnable
{
    public final BaseDocumentCaptureFragment owner;

    public PopupPositioner(BaseDocumentCaptureFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        Point displaySize = owner.getDisplaySize();

        int buttonMargin = owner.cornerMargin;
        Point correctedDisplaySize = owner.getCorrectedDisplaySize();

        // The border is 1% of the shorter display side, truncated: a 1920×1080 display gives a 10
        // px stroke.
        int shortSide = owner.getDisplaySize().y>owner.getDisplaySize().x ? owner.getDisplaySize().x : owner.getDisplaySize().y;

        int borderWidth = (int) (shortSide * 0.01);
        // mutate() keeps these color changes from reaching other views that share the drawable.
        // The background must be a StateListDrawable whose first two children are
        // GradientDrawables; the two take swapped fill and stroke colors.
        StateListDrawable shape = (StateListDrawable) owner.shutterButton.getBackground().mutate();
        DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) shape.getConstantState();
        Drawable[] children = drawableContainerState.getChildren();

        GradientDrawable notSelectedDrawable = (GradientDrawable) children[0];
        GradientDrawable selectedDrawable = (GradientDrawable) children[1];

        notSelectedDrawable.setColor(owner.shutterButtonBackgroundColor);
        notSelectedDrawable.setStroke(borderWidth, owner.shutterButtonBorderColor);

        selectedDrawable.setColor(owner.shutterButtonBorderColor);
        selectedDrawable.setStroke(borderWidth, owner.shutterButtonBackgroundColor);

        ViewGroup.LayoutParams params = owner.shutterButton.getLayoutParams();
        int buttonHeight = params.height;
        int buttonWidth = params.width;

        int correctedHeightDifference = correctedDisplaySize.y-displaySize.y;
        int correctedWidthDifference = correctedDisplaySize.x-displaySize.x;
        // These reduce to correctedDisplaySize.y, and to correctedDisplaySize.x plus the reference
        // width.
        int centerHeightDifference = correctedHeightDifference + displaySize.y;
        int centerWidthDifference = correctedWidthDifference + displaySize.x+owner.referenceRegion.width();

        // Integer division happens before the float conversion. Height 1080 with a 200 px button
        // gives buttonY 440. Width 1920, region 1200, button 150 and margin 20 give buttonX
        // 1560-150-20 = 1390. That puts the button's right edge buttonMargin inside the right edge
        // of a centered region.
        float buttonY = (centerHeightDifference - buttonHeight)/2;
        float buttonX = centerWidthDifference/2 - buttonWidth - buttonMargin;

        owner.shutterButton.setX(buttonX);
        owner.shutterButton.setY(buttonY);

        owner.previewRoot.invalidate();
        // With display width 1920, region width 1200, button width 150 and margin 20, xOffset is
        // (1920-1200+150)/2+20 = 455 and yOffset is -(150+20) = -170. Both offsets use the button
        // width.
        int xOffset = (displaySize.x-owner.referenceRegion.width()+params.width)/2 + buttonMargin;
        int yOffset = -(params.width+buttonMargin);
        owner.shutterButton.setClickable(true);
        owner.helpPopup.showAtLocation(owner.previewRoot, Gravity.END, xOffset, yOffset);
        owner.documentSelectionLocked = true;
        // After shutterMessageDelay seconds (3 gives 3000 ms), the popup is dismissed and
        // selection unlocked, which lets templateDistance show help text again.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if(owner.helpPopup != null) owner.helpPopup.dismiss();
                owner.documentSelectionLocked = false;
            }
        }, owner.shutterMessageDelay * 1000L);
    }
}
