package cynotor.sn.immnavigatorexlite;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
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
		// The address goes to the row's first plain TextView (the row itself may be one); a row
		// that has only a checkbox shows it as the checkbox label.
		TextView addressView = findTextView(view, false);
		if (addressView == null)
			addressView = findTextView(view, true);
		if (addressView != null)
			addressView.setText(cursor.getString(2));
	}

	static TextView findTextView(View view, boolean acceptCheckable)
	{
		if (view instanceof TextView && (acceptCheckable || !(view instanceof Checkable)))
			return (TextView) view;
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				TextView found = findTextView(group.getChildAt(i), acceptCheckable);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
