package com.cyvetro.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.cyvetro.wowweewebrtc.R;

/**
 * Button drawn with the drawable given by its DimmableButton_background attribute, shown at half
 * opacity while pressed or disabled.
 */
public class DimmableButton extends Button {

    private static final float DIMMED_ALPHA = 0.5f;

    public DimmableButton(Context context) {
        super(context);
    }

    public DimmableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readBackground(context, attrs);
    }

    public DimmableButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readBackground(context, attrs);
    }

    /**
     * Without the attribute the button keeps its usual background.
     */
    private void readBackground(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DimmableButton);
        Drawable background = a.getDrawable(R.styleable.DimmableButton_background);
        a.recycle();
        if (background != null)
            setBackground(background);
    }

    /**
     * Runs whenever the pressed or enabled state changes.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        setAlpha(isPressed() || !isEnabled() ? DIMMED_ALPHA : 1.0f);
    }
}
