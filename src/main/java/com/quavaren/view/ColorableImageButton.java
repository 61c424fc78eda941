package com.quavaren.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.quavaren.wallaby.feature.FeatureColors;

/**
 * Image button that takes a feature's colours: its image is multiplied by the foreground colour
 * (unchanged when unset), so the image's state colours stay apart.
 */
public class ColorableImageButton extends ImageButton {

    public ColorableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColors(FeatureColors colors) {
        setColorFilter(FeatureColors.getColorOrDefault(colors.getForeground(), Color.WHITE),
                PorterDuff.Mode.MULTIPLY);
    }
}
