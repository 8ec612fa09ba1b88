// Stand-in for the Google Maps SDK (not available here): a marker kept by GoogleMap, draws nothing.
package com.google.android.gms.maps.model;

public final class Marker {
	private LatLng position;
	private float zIndex = 0f;

	public Marker(MarkerOptions options) {
		position = options.position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setZIndex(float zIndex) {
		this.zIndex = zIndex;
	}

	public float getZIndex() {
		return zIndex;
	}
}
