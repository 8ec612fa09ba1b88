// Stand-in for the Google Maps SDK (not available here): callback that receives the map once it is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap map);
}
