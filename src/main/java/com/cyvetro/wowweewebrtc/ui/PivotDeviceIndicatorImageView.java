/*
 * Plays a small frame animation showing robot discovery and connection state. Each MODE constant
 * holds its frame drawables, per-frame scale factors, frame time, repeat flag and current frame
 * index. The view is itself the Runnable that moves to the next frame, sets the image and reposts
 * itself. onDraw fits the bitmap into a rect shrunk by the current scale, and CONNECTING plays
 * once and then switches to CONNECTED.
 */
package com.cyvetro.wowweewebrtc.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cyvetro.wowweewebrtc.R;

public class PivotDeviceIndicatorImageView extends ImageView implements Runnable {
	private MODE mode = MODE.NO_PIVOT;
	
	private float drawScale = 1.0f ;
	
	private final RectF drawableRect = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
	private final RectF viewRect = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
	private final Matrix m = new Matrix();
	public static enum MODE{
		NO_PIVOT(150L, new int[]{R.drawable.icon_nopivot, R.drawable.icon_nopivot, 
				R.drawable.icon_nopivot, R.drawable.icon_nopivot, 
				R.drawable.icon_nopivot}, new float[]{1, 0.95f, 0.9f, 0.85f, 0.8f} ,true),
		FOUND_ANY_PIVOT(150L, new int[]{R.drawable.icon_pivotfinder, R.drawable.icon_pivotfinder, 
				R.drawable.icon_pivotfinder, R.drawable.icon_pivotfinder, 
				R.drawable.icon_pivotfinder}, new float[]{1, 0.95f, 0.9f, 0.85f, 0.8f} ,true),
		CONNECTING(500L, new int[]{R.drawable.icon_connect_0, R.drawable.icon_connect_1,
				R.drawable.icon_connect_2, R.drawable.icon_connect_3, R.drawable.icon_connect_4}, false),
		CONNECTED( 500L, new int[] {R.drawable.icon_connect_4}, false );
		/**
		 * The frame index lives in the enum constant, so every view using the same mode shares it;
		 * setMode resets it.
		 */
		private int frameId;
		final long frameTime;
		private final int[] drawableIds;
		private final float[] scales ;
		
		private final boolean isRepeat ;
		MODE(long frameTime, int[] drawableIds, float[] scales, boolean isRepeat){
			
			this.frameTime = frameTime;
			this.drawableIds = drawableIds;
			this.scales = scales ;
			
			frameId = 0;
			
			this.isRepeat = isRepeat ;
			
		}
		MODE(long frameTime, int[] drawableIds, boolean isRepeat){
			// Modes built without scales draw every frame at full size.
			this(frameTime, drawableIds, new float[drawableIds.length], isRepeat);
			for (int i = 0; i < scales.length; i++) {
				scales[i] = 1f ;
			}
		}
		
		void reset(){
			frameId = 0 ;
		}
		void nextFrame(){
			// Wraps around: with 5 frames, frame 4 is followed by frame 0.
			frameId = (frameId+1)%drawableIds.length;
		}
		int getDrawableId(){
			return drawableIds[frameId] ;
		}
		float getScale(){
			return scales[frameId];
		}
	}
	public PivotDeviceIndicatorImageView(Context context) {
		super(context);
	}

	public PivotDeviceIndicatorImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PivotDeviceIndicatorImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setMode(MODE mode){
		this.mode = mode;
		this.mode.reset() ;
		
		// Removing pending callbacks leaves only one animation chain running. getHandler needs the
		// view to be attached.
		getHandler().removeCallbacks(this) ;
		getHandler().post(this);
	}
	public MODE getMode(){
		return mode;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		
		BitmapDrawable d = (BitmapDrawable)getDrawable();
		if(d == null) return;
		int drawableWidth = d.getBitmap().getWidth() ;
		int drawableHeight = d.getBitmap().getHeight();
		drawableRect.set(0, 0, drawableWidth, drawableHeight);
				
		int viewWidth = getMeasuredWidth() ;
		int viewHeight = getMeasuredHeight() ;
		// For a scale s the rect runs from (1-s) to s of each side. At 0.8 in a 100x100 view that
		// is 20..80, a centered 60 px square.
		viewRect.set(viewWidth*(1-drawScale), viewHeight*(1-drawScale), viewWidth*drawScale, viewHeight*drawScale);
				
		m.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
		
		Paint paint = new Paint() ;
		canvas.drawBitmap(d.getBitmap(), m, paint) ;
		
	}
	@Override
	public void run() {
		
		// non-repeating modes stop on their last frame
		if(mode.isRepeat || mode.frameId!=mode.drawableIds.length-1){
			mode.nextFrame();
			setImageResource(mode.getDrawableId());
			drawScale = mode.getScale() ;
			invalidate();
			if(mode.frameTime>0)
				postDelayed(this, mode.frameTime) ;
		}else{
			setImageResource(mode.getDrawableId());
			drawScale = mode.getScale() ;
			if(mode == MODE.CONNECTING){
				setMode(MODE.CONNECTED);
			}
		}
		
	}
}
