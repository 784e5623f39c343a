// Plain stand-in for Google Maps (which cannot be had here), used so the app's code can run; not the real library.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	private LatLng position;
	private BitmapDescriptor icon;
	private float anchorU = 0.5f;
	private float anchorV = 1f;
	private String snippet;
	private float rotation;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions rotation(float rotation) {
		this.rotation = rotation;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public float getAnchorU() {
		return anchorU;
	}

	public float getAnchorV() {
		return anchorV;
	}

	public String getSnippet() {
		return snippet;
	}

	public float getRotation() {
		return rotation;
	}
}
