/*
 * Draws the image drawable clipped to a circle with a thin white ring, and can fill itself by
 * downloading an image over HTTP into a private file named by the URL's MD5 hash, decoding it and
 * posting it to the UI thread. The first measure pass passes the measured size once to a listener
 * registered through OnMeasureAdapter. Each draw builds an offscreen bitmap the size of the view,
 * paints the circular mask into it, composites the image over the mask, strokes the ring and
 * copies the result to the view's canvas.
 */
package com.cyvetro.wowweewebrtc.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.cyvetro.util.MD5;

import java.io.File;

public class AvatarMaskImageView extends ImageView implements OnMeasureAdapter{
	/**
	 * Set on the first measure even when no listener is registered, so a listener set after that
	 * first pass is never called.
	 */
	private boolean done = false;
	private final RectF drawableRect = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
	private final RectF viewRect = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
	private final Matrix m = new Matrix();
	private OnMeasureAdapter.Listener listener = null;
	
	public AvatarMaskImageView(Context context) {
		super(context);
	}
	public AvatarMaskImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AvatarMaskImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if(!done){
			done = true;
			if(listener != null)
				listener.ready(this.getMeasuredWidth(), this.getMeasuredHeight());
		}
		
		
	}
	@Override
	protected void onDraw(Canvas canvas)
	{
		BitmapDrawable d =  (BitmapDrawable)this.getDrawable() ;
		int drawableWidth =  d.getBitmap().getWidth() ;
		int drawableHeight = d.getBitmap().getHeight();
		drawableRect.set(0, 0, drawableWidth, drawableHeight);
		
		int viewWidth = this.getMeasuredWidth() ;
		int viewHeight = this.getMeasuredHeight() ;
		viewRect.set(0, 0, viewWidth, viewHeight);
		Log.d("webrtc", drawableWidth+", "+drawableHeight+", "+viewWidth+", "+viewHeight);
		
		// CENTER keeps the aspect ratio: a 200x100 bitmap in a 100x100 view scales by 0.5 to
		// 100x50 and sits 25 px down from the top.
		m.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
		Paint paint = new Paint() ;
		paint.setFilterBitmap(false);
		 // A fresh transparent ARGB_8888 bitmap is needed so that pixels outside the circle stay
		 // transparent after compositing.
		 Bitmap mutable = Bitmap.createBitmap(viewWidth,viewHeight,Bitmap.Config.ARGB_8888);
		 Canvas c = new Canvas(mutable);
		 // circular mask: the bitmap is only drawn inside the filled circle
		 c.drawCircle(viewWidth/2, viewHeight/2 , viewWidth/2-1, paint); 
		 // SRC_IN keeps image pixels only where the destination already holds the opaque circle,
		 // so the image corners come out transparent.
		 paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		 c.drawBitmap(d.getBitmap(), m, paint);
		 
		 // The transfer mode is cleared so the ring draws normally on top. With width 100 the
		 // center is 50 and the radius 49, and a 2 px stroke keeps the ring inside the view.
		 paint.setXfermode(null);
		 paint.setStyle(Paint.Style.STROKE);
		 paint.setStrokeWidth(2.0f);
		 paint.setAntiAlias(true);
		 paint.setColor(Color.WHITE) ;
		 
		 c.drawCircle(viewWidth/2, viewHeight/2 , viewWidth/2-1, paint ); 
		 
		   canvas.drawBitmap(mutable, 0, 0, paint);
	}
	public void loadImageFromUrl(String url){
		AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();
		AsyncHttpClient.FileCallback fileCallback;
		// The same URL always maps to the same path, and the download writes straight to it.
		final String filename = getCachePathFromUrl(url);
		Log.d("webrtc", "AvatarMaskImageView::loadImageFromUrl > "+url+" "+filename);
		fileCallback = new AsyncHttpClient.FileCallback() {
		    @Override
		    public void onCompleted(Exception e, AsyncHttpResponse source, File result) {
		        if (e != null) {
		            e.printStackTrace();
		            return;
		        }
		        // The bitmap is decoded before the file is deleted, so the file only lives for the
		        // length of one download.
		        final Bitmap bitmap = BitmapFactory.decodeFile(filename);
		        result.delete() ;
		        if(bitmap != null){
		        	final BitmapDrawable bd = new BitmapDrawable(bitmap);
					// getHandler is null while the view is detached, and in that case the decoded
					// image is dropped.
					if(AvatarMaskImageView.this.getHandler() !=null)
						AvatarMaskImageView.this.getHandler().post(new Runnable() { 
							@Override
							
							public void run() {
								AvatarMaskImageView.this.setImageDrawable(bd) ;
							}
						}) ;
		        
		        }
		    }
		};
		
		client.executeFile(new AsyncHttpGet(url), filename, fileCallback);
	}	
	private String getCachePathFromUrl(String url){
		// The context must be an Activity. The file sits in the app's private files directory.
		File f = ((Activity)this.getContext()).getFileStreamPath(MD5.encode(url)) ; 
		return f.getAbsolutePath();
	}
	@Override
	public void setOnMeasureListener(Listener listener) {
		this.listener = listener;
	}
}
