/*
 * Stand-in for com.polites.android.GestureImageView, a zoomable image view that is not served
 * here: a plain ImageView that fits the image inside its bounds.
 */
package com.polites.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GestureImageView extends ImageView {

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
