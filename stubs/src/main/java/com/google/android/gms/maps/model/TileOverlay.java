// Plain stand-in for Google Maps (which cannot be had here), used so the app's code can run; not the real library.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
	private final TileProvider tileProvider;
	private final List<TileOverlay> owner;
	private float zIndex;
	private boolean visible = true;

	// made by GoogleMap.addTileOverlay; owner is the map's list of overlays
	public TileOverlay(TileOverlayOptions options, List<TileOverlay> owner) {
		this.tileProvider = options.getTileProvider();
		this.owner = owner;
	}

	public TileProvider getTileProvider() {
		return tileProvider;
	}

	public float getZIndex() {
		return zIndex;
	}

	public void setZIndex(float zIndex) {
		this.zIndex = zIndex;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void remove() {
		owner.remove(this);
	}
}
