package cynotor.sn.immnavigatorexlite;

/**
 * Holder. Name, avatar, jid and personal message start null, the icon is im_available, and it starts unselected.
 */
public class Contact {
	private String name = null;
	private String avatar = null;
	private String jid = null;
	private int iconRes = R.drawable.im_available;
	private String personalMessage = null;
	private boolean selected = false;

	public String getJid() {
		return jid;
	}

	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getPersonalMessage() {
		return personalMessage;
	}

	public void setPersonalMessage(String personalMessage) {
		this.personalMessage = personalMessage;
	}

	public int getIconRes() {
		return iconRes;
	}

	public boolean isSelected() {
		return selected;
	}

}
