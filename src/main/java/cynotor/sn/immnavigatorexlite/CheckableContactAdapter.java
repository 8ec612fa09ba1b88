/*
 * List adapter for contacts with a check box on each row. It keeps the set of checked names
 * itself, keyed by each row's "name" value, because list rows are recycled. getView restores each
 * box from that set and the click listener updates the set. Rows whose avatar decodes from Base64
 * show the image; the others show the default avatar.
 */
package cynotor.sn.immnavigatorexlite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class CheckableContactAdapter extends SimpleAdapter {

	/**
	 * Holds names, not positions, so two contacts with the same name share one check state.
	 */
	private HashSet<String> selectedNames = new HashSet<String>();
	private List<Map<String, ?>> items;
	private View.OnClickListener checkClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() != R.id.ListCheckBox) {
				CheckBox checkbox = (CheckBox) v.findViewById(R.id.ListCheckBox);
			} else {
				CheckBox checkbox = (CheckBox) v;
				// The box has already toggled when the click arrives, so isChecked gives the new
				// state.
				if (checkbox.isChecked()) {
					selectedNames.add(checkbox.getTag().toString());
				} else {
					selectedNames.remove(checkbox.getTag().toString());
				}
			}
		}
	};

	public CheckableContactAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		// Keeps the rows as a typed list so getView can read each entry's name by position.
		items = (List<Map<String, ?>>) (List) data;
	}

	/**
	 * Returns the live set, so later clicks change what the caller holds.
	 */
	public HashSet<String> getSelected() {
		return selectedNames;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		CheckBox checkbox = (CheckBox) v.findViewById(R.id.ListCheckBox);
		Map<String, ?> entry = (Map<String, ?>) items.get(position);
		checkbox.setTag((String) entry.get("name"));
		checkbox.setOnClickListener(checkClickListener);
		// A recycled row keeps its old check state, so the state is always set from the set, both
		// on and off.
		if (selectedNames.contains(checkbox.getTag())) {
			checkbox.setChecked(true);
		} else {
			checkbox.setChecked(false);
		}
		// A focusable check box inside a row stops the list from getting item clicks for that row.
		checkbox.setFocusable(false);
		checkbox.setFocusableInTouchMode(false);
		return v;
	}

	@Override
	public void setViewImage(ImageView v, String value) {
		try {
			// open base64 encoded image and decode it
			char[] base64Chars = value.toCharArray();
			byte[] imageBuffer = Base64Codec.decode(base64Chars);
			// convert from buffer to BitmapFactory
			Bitmap bmp = BitmapFactory.decodeByteArray(imageBuffer, 0, imageBuffer.length);
			// Bytes that are not an image make decodeByteArray return null, so the default avatar
			// is shown instead.
			if (bmp == null) {
				v.setImageResource(R.drawable.avatar);
			} else {
				v.setImageBitmap(bmp);
			}
		} catch (Exception ex) {
			v.setImageResource(R.drawable.avatar);
		}
	}
}
