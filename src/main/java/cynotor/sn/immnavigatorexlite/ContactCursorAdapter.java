package cynotor.sn.immnavigatorexlite;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

/**
 * Shows the e-mail address (cursor column 2) of each contact row in the given row layout.
 * getItem(position) returns the cursor moved to that row.
 */
public class ContactCursorAdapter extends ResourceCursorAdapter
{
	public ContactCursorAdapter(Context context, int layout, Cursor cursor)
	{
		super(context, layout, cursor, 0);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		((TextView) view.findViewById(R.id.contact)).setText(cursor.getString(2));
	}
}
