package cynotor.sn.immnavigatorexlite;

import java.io.Serializable;

/**
 * One row of the location access list: a jid and whether it may see my location.
 */
public class AclEntry implements Serializable
{
	private String name;
	private boolean enabled;

	public AclEntry(String name, boolean enabled)
	{
		this.name = name;
		this.enabled = enabled;
	}

	public String getName()
	{
		return name;
	}

	public boolean isEnabled()
	{
		return enabled;
	}
}
