package cynotor.sn.immnavigatorexlite;

import java.io.Serializable;

public class ContactInfo implements Serializable
{
	private String  name,latitude,longitude;

	/**
	 * The arguments are stored in this order: the sender's jid as name, then the latitude and the
	 * longitude, each as text.
	 */
	public ContactInfo(String jid,String latitude,String longitude) {
		super();
		name=jid;
		this.latitude=latitude;
		this.longitude=longitude;
	}

	public String getName() {
		return name;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

}
