/*
 * Abstract ItemizedOverlay of OverlayItem markers; its constructor passes the default marker
 * drawable to the superclass.
 */
package cynotor.sn.immnavigatorexlite;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

public abstract class MapOverlay extends ItemizedOverlay<OverlayItem>{

	public MapOverlay(Drawable defaultMarker) {
		super(defaultMarker);
	}

	public void removeItem(int i) {
		throw null;
	}
	
	
}
