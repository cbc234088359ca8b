package com.cyvetro.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Helpers for inflating views and fitting layouts designed for one reference screen to the real
 * screen.
 */
public class ViewUtility {

    /**
     * The screen a layout was designed for: its density in dpi and its size in pixels, in
     * portrait.
     */
    public interface ScreenReferenceInterface {
        public float getReferenceDensity();

        public float getReferenceWidthPixels();

        public float getReferenceHeightPixels();
    }

    /**
     * Scales every view under root (root included) whose tag equals tag by how much larger or
     * smaller the real screen is than the reference, both measured in dp. Short sides and long
     * sides are compared with each other and the smaller ratio is used, so the scaled layout fits
     * either way. For example, a 1080x1920 reference at 480 dpi is 360x640 dp; a 720x1280 screen
     * at 320 dpi is also 360x640 dp and nothing changes, while 1600x2560 at 320 dpi is 800x1280
     * dp and scales by 2. Fixed sizes, margins, padding and text sizes are scaled; match_parent
     * and wrap_content stay. Each view must be scaled only once.
     */
    public static void autoScaleViewsByTag(Context context, ScreenReferenceInterface reference, View root, String tag) {
        float scale = getScale(context, reference);
        scaleViewsByTag(root, tag, scale);
    }

    /**
     * Inflates layoutId with no parent, e.g. a list row that the caller adds itself.
     */
    public static View createView(Context context, int layoutId) {
        return LayoutInflater.from(context).inflate(layoutId, null);
    }

    private static float getScale(Context context, ScreenReferenceInterface reference) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float realShort = Math.min(dm.widthPixels, dm.heightPixels) / dm.density;
        float realLong = Math.max(dm.widthPixels, dm.heightPixels) / dm.density;

        // reference pixels to dp: 160 dpi is 1 px per dp
        float referenceDensity = reference.getReferenceDensity() / DisplayMetrics.DENSITY_DEFAULT;
        float referenceShort = Math.min(reference.getReferenceWidthPixels(), reference.getReferenceHeightPixels()) / referenceDensity;
        float referenceLong = Math.max(reference.getReferenceWidthPixels(), reference.getReferenceHeightPixels()) / referenceDensity;

        return Math.min(realShort / referenceShort, realLong / referenceLong);
    }

    private static void scaleViewsByTag(View view, String tag, float scale) {
        if (tag.equals(view.getTag())) {
            scaleView(view, scale);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                scaleViewsByTag(group.getChildAt(i), tag, scale);
            }
        }
    }

    private static void scaleView(View view, float scale) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            // negative values are match_parent and wrap_content
            if (params.width > 0)
                params.width = Math.round(params.width * scale);
            if (params.height > 0)
                params.height = Math.round(params.height * scale);
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                // start and end margins, when set, win over left and right; all are read first
                boolean isRelative = margins.isMarginRelative();
                int start = margins.getMarginStart();
                int end = margins.getMarginEnd();
                margins.setMargins(Math.round(margins.leftMargin * scale), Math.round(margins.topMargin * scale),
                        Math.round(margins.rightMargin * scale), Math.round(margins.bottomMargin * scale));
                if (isRelative) {
                    margins.setMarginStart(Math.round(start * scale));
                    margins.setMarginEnd(Math.round(end * scale));
                }
            }
            view.setLayoutParams(params);
        }

        view.setPadding(Math.round(view.getPaddingLeft() * scale), Math.round(view.getPaddingTop() * scale),
                Math.round(view.getPaddingRight() * scale), Math.round(view.getPaddingBottom() * scale));
        view.setMinimumWidth(Math.round(view.getMinimumWidth() * scale));
        view.setMinimumHeight(Math.round(view.getMinimumHeight() * scale));

        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * scale);
        }
    }
}
