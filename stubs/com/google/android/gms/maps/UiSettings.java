// Stand-in for the Google Maps SDK (not available here): map UI switches, only remembered.
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean mapToolbarEnabled = true;

	UiSettings() {
	}

	public void setMapToolbarEnabled(boolean enabled) {
		mapToolbarEnabled = enabled;
	}
}
