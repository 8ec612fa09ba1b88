package cynotor.sn.immnavigatorexlite;

import java.io.Serializable;

public class ContactInfo implements Serializable
{
	private String  name,jid,nickname;

	/**
	 * The arguments are stored in this order: fullName as name, accountName as jid and note as
	 * nickname.
	 */
	public ContactInfo(String fullName,String accountName,String note) {
		super();
		name=fullName;
		jid=accountName;
		nickname=note;
	}

	public String getName() {
		return name;
	}

	public String getJid() {
		return jid;
	}

	public String getNickname() {
		return nickname;
	}

}
