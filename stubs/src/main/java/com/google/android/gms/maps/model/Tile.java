// Plain stand-in for Google Maps (which cannot be had here), used so the app's code can run; not the real library.
package com.google.android.gms.maps.model;

public final class Tile {
	public final int width;
	public final int height;
	public final byte[] data;

	public Tile(int width, int height, byte[] data) {
		this.width = width;
		this.height = height;
		this.data = data;
	}
}
