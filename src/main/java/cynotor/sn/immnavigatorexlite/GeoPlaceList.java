/*
 * Serializable wrapper around a list of places; getPlaces returns the live list, not a copy.
 */
package cynotor.sn.immnavigatorexlite;

import java.io.Serializable;
import java.util.ArrayList;

public class GeoPlaceList implements Serializable
{
	private ArrayList<GeoPlace> places=new ArrayList<GeoPlace>();

	public GeoPlaceList()
	{
	  
	}
	
	public ArrayList<GeoPlace> getPlaces() {
		return places;
	}
}
