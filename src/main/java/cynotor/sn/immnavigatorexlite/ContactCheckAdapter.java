package cynotor.sn.immnavigatorexlite;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;

import java.util.HashSet;

/**
 * Cursor twin of CheckableContactAdapter: the checked e-mail addresses live in a set, because
 * rows are recycled and lose their checkbox state.
 */
public class ContactCheckAdapter extends ContactCursorAdapter
{
	private HashSet<String> selectedEmails = new HashSet<String>();
	private View.OnClickListener checkClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the row's address; checking adds it to the set, unchecking removes it.
			CheckBox checkbox = (CheckBox) v;
			if (checkbox.isChecked()) {
				selectedEmails.add(checkbox.getTag().toString());
			} else {
				selectedEmails.remove(checkbox.getTag().toString());
			}
		}
	};

	public ContactCheckAdapter(Context context, int layout, Cursor cursor)
	{
		super(context, layout, cursor);
	}

	/**
	 * Returns the live set, not a copy.
	 */
	public HashSet<String> getSelectedEmails()
	{
		return selectedEmails;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		super.bindView(view, context, cursor);
		String address = cursor.getString(2);
		CheckBox checkbox = (CheckBox) view.findViewById(R.id.ListCheckBox);
		checkbox.setTag(address);
		checkbox.setOnClickListener(checkClickListener);
		// A reused row keeps its old check state, so it is always reset from the set.
		checkbox.setChecked(selectedEmails.contains(address));
		// A focusable checkbox would take row clicks away from the list item.
		checkbox.setFocusable(false);
		checkbox.setFocusableInTouchMode(false);
	}
}
