/*
 * Serializable pair of a contact name and status text, exposed read-only.
 */
package cynotor.sn.immnavigatorexlite;

import java.io.Serializable;

public class StatusEntry implements Serializable
{
	private String name,status;

	public String getStatus() {
		return status;
	}

	public String getName() {
		return name;
	}
}
