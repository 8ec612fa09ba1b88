// Stand-in for the Google Maps SDK (not available here): a camera change (new target and/or zoom).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	private final LatLng target;
	private final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	LatLng getTarget() {
		return target;
	}

	boolean hasZoom() {
		return !Float.isNaN(zoom);
	}

	float getZoom() {
		return zoom;
	}
}
