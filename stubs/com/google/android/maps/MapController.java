// Stand-in for the Google Maps v1 add-on (not available here): camera control of the old map, does nothing.
package com.google.android.maps;

public class MapController {

	public void animateTo(GeoPoint point) {
	}
}
