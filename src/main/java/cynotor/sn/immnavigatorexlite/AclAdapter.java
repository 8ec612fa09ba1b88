package cynotor.sn.immnavigatorexlite;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the location access list: the jid and a read-only checkbox that is checked when the
 * jid may see my location. nameToRow maps each jid to its row.
 */
public class AclAdapter extends BaseAdapter
{
	private Context context;
	private ArrayList<AclEntry> rows;
	private HashMap<String, Integer> nameToRow;

	public AclAdapter(Context context, ArrayList<AclEntry> rows, HashMap<String, Integer> nameToRow)
	{
		this.context = context;
		this.rows = rows;
		this.nameToRow = nameToRow;
	}

	/**
	 * Updates the row of name, or appends and indexes a row for a name not listed yet.
	 */
	public void setEnabled(String name, boolean enabled)
	{
		Integer index = nameToRow.get(name);
		if (index == null)
		{
			nameToRow.put(name, rows.size());
			rows.add(new AclEntry(name, enabled));
		}
		else
		{
			rows.set(index.intValue(), new AclEntry(name, enabled));
		}
	}

	@Override
	public int getCount()
	{
		return rows.size();
	}

	@Override
	public Object getItem(int position)
	{
		return rows.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LinearLayout row = (LinearLayout) convertView;
		if (row == null)
		{
			int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
			row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(padding, padding, padding, padding);

			TextView nameView = new TextView(context);
			nameView.setTextSize(16);
			row.addView(nameView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

			// The state is shown only; the list does not edit grants.
			CheckBox stateView = new CheckBox(context);
			stateView.setClickable(false);
			stateView.setFocusable(false);
			stateView.setFocusableInTouchMode(false);
			row.addView(stateView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		AclEntry entry = rows.get(position);
		((TextView) row.getChildAt(0)).setText(entry.getName());
		((CheckBox) row.getChildAt(1)).setChecked(entry.isEnabled());
		return row;
	}
}
