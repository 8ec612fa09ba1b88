// Stand-in for the Google Maps SDK (not available here): the settings of a marker to add.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	BitmapDescriptor icon;
	float anchorU = 0.5f;
	float anchorV = 1f;
	LatLng position;

	public MarkerOptions() {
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

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}
}
