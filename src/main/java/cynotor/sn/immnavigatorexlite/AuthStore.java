/*
 * Contract for saving, loading and clearing a login pair held as a string array.
 */
package cynotor.sn.immnavigatorexlite;

public interface AuthStore {
	void clear();

	void save(String[] authinfo);

	String[] load();
}
