/*
 * Shows a cursor of places in a list padded to at least ten rows. Real rows show the place name
 * and a photo decoded from the "photo" blob at a reduced sample size. Padding rows show the empty
 * layout, cannot be selected and give null from getItem. getItem turns a real row into a map of
 * its columns, with the photo Base64-encoded for the icon.
 */
package cynotor.sn.immnavigatorexlite;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

public class PlaceListAdapter extends CursorAdapter {
	Context context;

	public PlaceListAdapter(Context context, Cursor c) {
		// Wraps the cursor so CursorAdapter finds "_id" through the pid column; auto-requery is
		// off.
		super(context, new PlaceDataSource(c), false);
		this.context = context;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView name = (TextView) view.findViewById(R.id.PlaceName01);
		ImageView image = (ImageView) view.findViewById(R.id.PlaceImage);

		name.setText(cursor.getString(cursor.getColumnIndex("name")));

		// scale bitmap down to fit image space
		byte[] data = cursor.getBlob(cursor.getColumnIndex("photo"));
		Bitmap bmp = null;
		try {
			ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
			// decode with options
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// A bounds-only pass fills outWidth and outHeight without decoding pixels; bmp is null
			// after it.
			opt.inJustDecodeBounds = true;
			bmp = BitmapFactory.decodeStream(inputStream, null, opt);
			// The sample size is the longer side over its slot size. A 510-tall by 380-wide photo
			// gets 510/51=10; a 760-wide by 500-tall photo gets 760/38=20.
			if (opt.outHeight > opt.outWidth) {
				// hold width and resize height
				opt.inSampleSize = opt.outHeight / 51;

			} else {
				// hold height and resize width
				opt.inSampleSize = opt.outWidth / 38;
			}
			// Images smaller than the slot give 0, which is raised to 1 so they decode at full
			// size.
			if (opt.inSampleSize <= 0) {
				opt.inSampleSize = 1;
			}
			opt.inJustDecodeBounds = false;
			// The first pass used up the stream; reset rewinds the byte array stream to its start
			// for the real decode.
			inputStream.reset();
			bmp = BitmapFactory.decodeStream(inputStream, null, opt);
		} catch (Exception e) {
		}

		// A null blob makes the stream constructor throw, so missing and undecodable photos both
		// show the frame.
		if (bmp == null) {
			image.setImageResource(R.drawable.photoframe);
		} else {
			image.setImageBitmap(bmp);
		}
	}

	@Override
	public int getCount() {
		// show at least ten rows
		int count = super.getCount();
		// For example, three places give a count of 10: rows 0–2 are real and rows 3–9 are
		// padding.
		if (count < 10) {
			count = 10;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// hitting wrong place in the list, return null object
		if (position >= super.getCount()) {
			return null;
		}
		// The wrapped cursor, already moved to this position, is returned. Columns are read by
		// index: 0 pid, 1 name, 2 photo, 3 longitude, 4 latitude, 5 address, 6 phone.
		PlaceDataSource source = (PlaceDataSource) super.getItem(position);
		Map<String, Object> item = new HashMap<String, Object>();
		if (source.getBlob(2) != null) {
			item.put("icon", new String(Base64Codec.encode(source.getBlob(2))));
		} else {
			// Without a photo the icon is an Integer drawable id instead of a String, so users of
			// "icon" must handle both types.
			item.put("icon", R.drawable.photoframe);
		}
		item.put("name", source.getString(1));
		item.put("pid", source.getLong(0));
		item.put("longitude", source.getDouble(3));
		item.put("latitude", source.getDouble(4));
		item.put("address", source.getString(5));
		item.put("phone", source.getString(6));
		return item;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Padding rows are always inflated fresh and never recycle convertView.
		if (position >= super.getCount()) {
			View v = LayoutInflater.from(context).inflate(R.layout.placeemptylist, parent, false);
			// put empty name
			TextView name = (TextView) v.findViewById(R.id.PlaceName01);
			name.setText("");
			return v;
		}
		return super.getView(position, convertView, parent);
	}

	@Override
	public boolean isEnabled(int position) {
		// Only positions backed by the cursor can be clicked or selected.
		return (position < super.getCount());
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Real rows use the same layout as padding rows and are bound as soon as they are
		// inflated.
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.placeemptylist, parent, false);
		bindView(view, context, cursor);
		return view;
	}

}
