/*
 * Stores a two-element login pair in SharedPreferences under fixed keys and reads it back for the
 * AuthStore contract. Index 0 is the jid and index 1 is the password.
 */
package cynotor.sn.immnavigatorexlite;

import android.content.SharedPreferences;

public class AuthPrefs implements AuthStore {
	private SharedPreferences prefs;

	public AuthPrefs(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	@Override
	public void clear() {
		SharedPreferences.Editor edit = prefs.edit();
		edit.remove("jid");
		edit.remove("jpassword");
		edit.commit();
	}

	@Override
	public void save(String[] authinfo) {
		SharedPreferences.Editor edit = prefs.edit();
		// save needs at least two elements; a shorter array throws before commit, so nothing is
		// written.
		edit.putString("jid", authinfo[0]);
		edit.putString("jpassword", authinfo[1]);
		edit.commit();
	}

	@Override
	public String[] load() {
		String[] authinfo = new String[2];
		authinfo[0] = prefs.getString("jid", "");
		authinfo[1] = prefs.getString("jpassword", "");
		// An absent or empty jid yields null even when a password is stored, so callers get null
		// rather than a pair of empty strings.
		if (authinfo[0].length() == 0) {
			authinfo = null;
		}
		return authinfo;
	}
}
