package com.talbetro.vddocumentcapture.other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain rectangle view of the capture layout.
 */
public class Rectangle extends View {
    public Rectangle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
