/*
 * Holds a mutable list of status entries; callers add to the list returned by getEntries directly.
 */
package cynotor.sn.immnavigatorexlite;

import java.io.Serializable;
import java.util.ArrayList;

public class ContactList implements Serializable
{
	private ArrayList<StatusEntry> entries=new ArrayList<StatusEntry>();

	public ContactList()
	{
	  
	}
	
	public ArrayList<StatusEntry> getEntries() {
		return entries;
	}
}
