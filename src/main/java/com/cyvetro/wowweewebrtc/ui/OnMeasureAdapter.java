/*
 * Lets a view report its first measured width and height.
 */
package com.cyvetro.wowweewebrtc.ui;

public interface OnMeasureAdapter{
	public interface Listener{
		public void ready(int width, int height) ;
	}
	public void setOnMeasureListener(Listener listener);
}
