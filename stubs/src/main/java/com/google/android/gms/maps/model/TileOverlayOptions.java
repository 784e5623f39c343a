// Plain stand-in for Google Maps (which cannot be had here), used so the app's code can run; not the real library.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
	private TileProvider tileProvider;

	public TileOverlayOptions tileProvider(TileProvider tileProvider) {
		this.tileProvider = tileProvider;
		return this;
	}

	public TileProvider getTileProvider() {
		return tileProvider;
	}
}
