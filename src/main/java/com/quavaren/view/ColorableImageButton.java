package com.quavaren.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.quavaren.wallaby.feature.FeatureColors;

/**
 * Image button that takes a feature's colours: its image is tinted with the foreground colour
 * (black when unset).
 */
public class ColorableImageButton extends ImageButton {

    public ColorableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColors(FeatureColors colors) {
        setColorFilter(FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK),
                PorterDuff.Mode.SRC_IN);
    }
}
