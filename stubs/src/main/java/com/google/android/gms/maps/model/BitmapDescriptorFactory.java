// Plain stand-in for Google Maps (which cannot be had here), used so the app's code can run; not the real library.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
	public static final float HUE_RED = 0f;
	public static final float HUE_GREEN = 120f;
	public static final float HUE_MAGENTA = 300f;

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(null, hue);
	}

	public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
		return new BitmapDescriptor(bitmap, -1);
	}
}
