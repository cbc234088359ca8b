package com.cyvetro.wowweewebrtc.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Splash image that reports its size once to an OnMeasureAdapter listener, so the splash can be
 * animated by its measured height.
 */
public class SplashBgImageView extends ImageView implements OnMeasureAdapter {
    private boolean done = false;
    private OnMeasureAdapter.Listener listener = null;

    public SplashBgImageView(Context context) {
        super(context);
    }

    public SplashBgImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplashBgImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the first measure pass is reported, so a listener set after it never gets ready().
        if (!done) {
            done = true;
            if (listener != null)
                listener.ready(getMeasuredWidth(), getMeasuredHeight());
        }
    }

    @Override
    public void setOnMeasureListener(Listener listener) {
        this.listener = listener;
    }
}
