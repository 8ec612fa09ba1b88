/*
 * Cursor wrapper that answers requests for the "_id" column with the "pid" column, which
 * CursorAdapter needs to find row ids; everything else passes through.
 */
package cynotor.sn.immnavigatorexlite;

import android.database.Cursor;
import android.database.CursorWrapper;

public class PlaceDataSource extends CursorWrapper {

	public PlaceDataSource(Cursor cursor) {
		super(cursor);
	}

	@Override
	public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
		// Only this lookup is remapped; getColumnIndex("_id") still reports the column as missing.
		if (columnName.equals("_id")) {
			return super.getColumnIndexOrThrow("pid");
		}
		return super.getColumnIndexOrThrow(columnName);
	}

	@Override
	public boolean requery() {
		return super.requery();
	}

}
