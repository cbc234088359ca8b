package com.cyvetro.wowweewebrtc.util;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLSurfaceView;

/**
 * The surface call video is drawn on. The video renderer sets itself up on it; this view only
 * fixes its size to the display size it was last given, whatever its parent offers.
 */
public class AppRTCGLView extends GLSurfaceView {

    private Point screenDimensions;

    public AppRTCGLView(Context context, Point screenDimensions) {
        super(context);
        this.screenDimensions = screenDimensions;
    }

    /**
     * Resizes the view to the new size on the next layout pass.
     */
    public void updateDisplaySize(Point screenDimensions) {
        this.screenDimensions = screenDimensions;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // the parent's measure specs are ignored
        setMeasuredDimension(screenDimensions.x, screenDimensions.y);
    }
}
