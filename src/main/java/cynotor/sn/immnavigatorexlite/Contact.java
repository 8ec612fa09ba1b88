package cynotor.sn.immnavigatorexlite;

/**
 * Holder. Name, url, alias and tag start null, the icon is im_available, and it starts unselected.
 */
public class Contact {
	private String name = null;
	private String url = null;
	private String alias = null;
	private int iconRes = R.drawable.im_available;
	private String tag = null;
	private boolean selected = false;

	public String getAlias() {
		return alias;
	}

	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}

	public void setAlias(String alias) {
		this.alias = alias;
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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public int getIconRes() {
		return iconRes;
	}

	public boolean isSelected() {
		return selected;
	}

}
