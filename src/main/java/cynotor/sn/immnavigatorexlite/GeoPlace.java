/*
 * Serializable record of a named place and its latitude and longitude as doubles, readable only
 * through getters.
 */
package cynotor.sn.immnavigatorexlite;

import java.io.Serializable;

public class GeoPlace implements Serializable
{	
	private String name;
	private double latitude,longitude;

	public double getLatitude() {
		return this.latitude;
	}

	public double getLongitude() {
		return this.longitude;
	}

	public String getName() {
		return this.name;
	}
}
