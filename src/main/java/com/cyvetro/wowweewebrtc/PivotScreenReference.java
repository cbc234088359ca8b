package com.cyvetro.wowweewebrtc;

import com.cyvetro.util.ViewUtility;

/**
 * Reference screen dimensions (1080x1920, density 480) used by ViewUtility for scaling.
 */
public class PivotScreenReference implements ViewUtility.ScreenReferenceInterface {

	@Override
	public float getReferenceDensity() {
		// 480 is three times the 160 dpi baseline, so 1080 reference pixels equal 360 dp.
		return 480.0f;
	}

	@Override
	public float getReferenceWidthPixels() {
		return 1080.0f;
	}

	@Override
	public float getReferenceHeightPixels() {
		return 1920.0f;
	}

}
