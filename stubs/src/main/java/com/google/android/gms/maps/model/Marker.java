// Plain stand-in for Google Maps (which cannot be had here), used so the app's code can run; not the real library.
package com.google.android.gms.maps.model;

public final class Marker {
	private final BitmapDescriptor icon;
	private final float rotation;
	private final Runnable infoWindowRequest;
	private LatLng position;
	private String snippet;
	private boolean visible = true;
	private boolean flat;
	private boolean infoWindowShown;

	// made by GoogleMap.addMarker; infoWindowRequest asks the map to show this marker's info window
	public Marker(MarkerOptions options, Runnable infoWindowRequest) {
		this.icon = options.getIcon();
		this.rotation = options.getRotation();
		this.position = options.getPosition();
		this.snippet = options.getSnippet();
		this.infoWindowRequest = infoWindowRequest;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		if (!visible)
			infoWindowShown = false;
	}

	public boolean isFlat() {
		return flat;
	}

	public void setFlat(boolean flat) {
		this.flat = flat;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public float getRotation() {
		return rotation;
	}

	public void showInfoWindow() {
		if (!visible)
			return;
		infoWindowShown = true;
		infoWindowRequest.run();
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}
}
