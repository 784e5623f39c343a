// Plain stand-in for Google Maps (which cannot be had here), used so the app's code can run; not the real library.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
