/*
 * Serializable record of a place: title, subtitle, address, phone, photo reference, coordinates
 * and a pid, with plain getters and setters.
 */
package cynotor.sn.immnavigatorexlite;

import java.io.Serializable;

/**
 * Strings start empty, coordinates 0.0 and pid -1, while phone and photo start null.
 */
public class PlaceInfo implements Serializable {
	private String title = "";
	private String subtitle = "";
	private String address = "";
	private String phone = null;
	/**
	 * Boxed Double and Long fields accept null through their setters, so callers unboxing them
	 * must expect that.
	 */
	private Double longitude = 0.0;
	private Double latitude = 0.0;
	private String photo = null;
	/**
	 * pid stays -1 until setPid is called; nothing here checks its range.
	 */
	private Long pid = new Long(-1);

	public String getSubtitle() {
		return subtitle;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public void setPid(Long pid) {
		this.pid = pid;
	}

	public void setSubtitle(String subtitle) {
		// Null is ignored for subtitle and address, so these two never become null. setTitle and
		// setPhone have no such check.
		if (subtitle != null) {
			this.subtitle = subtitle;
		}
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setAddress(String address) {
		if (address != null) {
			this.address = address;
		}
	}

	public String getTitle() {
		return title;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAddress() {
		return address;
	}

	public String getPhone() {
		return phone;
	}

	public Long getPid() {
		return pid;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

}
