/*
 * Scales its drawable to 1.15 times the view width, or to the full view height when that comes out
 * too short, centers it vertically, and shifts it horizontally by an offset ratio so the image can
 * be panned. The MATRIX scale type makes the view use the matrix built in setImageOffsetX, and
 * onMeasure applies offset 0 once a drawable is present.
 */
package com.cyvetro.wowweewebrtc.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LoginBgImageView extends ImageView {
	/**
	 * The extra 15% of width is the room the image can be panned across.
	 */
	private float EXTRA_WIDTH_RATIO = 1.15f;
	private boolean done = false;
	private final RectF drawableRect = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
	private final RectF viewRect = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
	private final Matrix m = new Matrix() ;
	private float offsetXRatio = 0.0f ;
	public LoginBgImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public LoginBgImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public LoginBgImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.MATRIX);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if(!done){
			// Retried on every measure until a drawable exists, then never run again.
			if(this.setImageOffsetX(0.0f)){
				done = true;
			}
		}
	}
	public float getImageOffsetX() {
		return offsetXRatio;
	}

	/**
	 * A ratio of 0 lines up the left edges and 1 lines up the right edges of the scaled image and
	 * the view. Returns false, and stores nothing, when there is no drawable.
	 */
	public boolean setImageOffsetX(float offsetXRatio) {
		Drawable d = this.getDrawable();
		if(d == null)
			return false;
		this.offsetXRatio = offsetXRatio;
		
		int viewHeight = this.getMeasuredHeight();
		int viewWidth = this.getMeasuredWidth();
		int drawableWidth = d.getIntrinsicWidth() ;
		int drawableHeight = d.getIntrinsicHeight();
		drawableRect.set(0, 0, drawableWidth, drawableHeight);
		 // scale to a bit wider than the view; if that is too short, fit the height instead
		 float scaleX = (viewWidth*EXTRA_WIDTH_RATIO)/drawableWidth;
		 float targetDrawableHeight = scaleX*drawableHeight;
		 float scale;
		 // Example: a 1000x2000 view with a 1000x1000 drawable gives scaleX 1.15 and height 1150,
		 // which is under 2000. The scale becomes 2, the width 2000, and at ratio 0.5 offsetX is
		 // -500.
		 if(targetDrawableHeight<viewHeight){
			 float fixedTargetDrawableHeight = viewHeight;
			 scale = fixedTargetDrawableHeight/drawableHeight;
			 float fixedTargetDrawableWidth = scale*drawableWidth;
			 float offsetX = (fixedTargetDrawableWidth-viewWidth)* -offsetXRatio;
			 float offsetY = (fixedTargetDrawableHeight-viewHeight)/2 * -1 ;
			 viewRect.set(offsetX, offsetY, offsetX + fixedTargetDrawableWidth,
					 offsetY + fixedTargetDrawableHeight);
		 }else{
			 scale = scaleX;
			 float offsetX = (drawableWidth*scale-viewWidth)*-offsetXRatio;
			 float offsetY = (drawableHeight*scale-viewHeight)/2 * -1 ;
			 viewRect.set(offsetX, offsetY, offsetX + scale*drawableWidth,
					 offsetY + scale*drawableHeight);
		 }
		 
		 // viewRect already has the drawable's aspect ratio, so CENTER maps it exactly, with no
		 // extra scaling.
		 m.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
		 setImageMatrix(m) ;
		 // done is set right after this returns true, so the layout pass this triggers does not
		 // reapply the offset.
		 requestLayout() ;
		 return true;
	}
}
