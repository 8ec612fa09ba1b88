/*
 * Builds a title-less screen in code: a bold header above a list whose rows are maps held in
 * entries. onResume refills those maps from actv5.pendingMessages and the roster in actv5.contacts
 * while holding AppUtils.lock, so each return to the screen shows the current queue. Each map's
 * keys feed the row views by the adapter's key-to-id arrays. The jid key feeds the click handler
 * as well.
 */
package cynotor.sn.immnavigatorexlite;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Recent messages (actv5.pendingMessages), newest first. A photo file of a message is shown as a
 * thumbnail that opens PhotoPreviewActv; a tap on a row opens PhotoTalkActv to answer.
 */
public class TalkPreviewActv extends Activity {

	ListView listView;
	ContactListAdapter adapter;
	/**
	 * loadMessages clears and refills this same list object, then calls notifyDataSetChanged, so
	 * it is never replaced by a new list.
	 */
	ArrayList<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes ahead of
		// setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);

		LinearLayout container = new LinearLayout(this);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		setContentView(container);

		TextView header = new TextView(this);
		header.setText(getResources().getString(R.string.AM_PREVIEW));
		header.setTextSize(16);
		header.setTypeface(null, Typeface.BOLD);
		container.addView(header);

		listView = new ListView(AppUtils.withThemeContext(this));
		listView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		// Contact rows (list1) with the nick, avatar, time, text and presence, plus a
		// MessagePhoto image added in code for the message's photo file.
		adapter = new ContactListAdapter(this, entries, R.layout.list1,
				new String[]{"nick", "key", "time", "body", "status", "photo"},
				new int[]{R.id.contact, R.id.ImageView01, R.id.imstate, R.id.PersonalMessage, R.id.IMStatus, R.id.MessagePhoto}) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Only a new row is built here; a recycled row already holds the list1 views and
				// the photo image.
				if (convertView == null) {
					LinearLayout row = new LinearLayout(TalkPreviewActv.this);
					row.setOrientation(LinearLayout.HORIZONTAL);
					row.setGravity(Gravity.CENTER_VERTICAL);
					View contactRow = TalkPreviewActv.this.getLayoutInflater().inflate(R.layout.list1, row, false);
					// Width 0 with weight 1 gives the contact part all the width the photo image
					// leaves.
					row.addView(contactRow, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
					ImageView photo = new ImageView(TalkPreviewActv.this);
					// The MessagePhoto id is what lets the adapter find this image for the "photo"
					// key.
					photo.setId(R.id.MessagePhoto);
					row.addView(photo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					convertView = row;
				}
				// SimpleAdapter binds into the given row instead of inflating one.
				return super.getView(position, convertView, parent);
			}
		};
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The items are the maps from entries; a record without a jid opens nothing.
				String jid = (String) ((Map) parent.getItemAtPosition(position)).get("jid");
				if (jid == null)
					return;
				Intent intent = new Intent();
				intent.setClassName("cynotor.sn.immnavigatorexlite", PhotoTalkActv.class.getName());
				intent.setData(Uri.parse(jid));
				startActivity(intent);
			}
		});

		container.addView(listView);
	}

	/**
	 * Rebuilds the rows from actv5.pendingMessages, newest first.
	 */
	private void loadMessages() {
		entries.clear();
		DateFormat timeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		String me = getResources().getString(R.string.ALIAS_ME);
		synchronized (AppUtils.lock) {
			// Walking from the last index down to 0 puts the newest message first; with three
			// records the rows come from indexes 2, 1, then 0.
			for (int n = actv5.pendingMessages.size() - 1; n >= 0; n--) {
				MessageRecord record = actv5.pendingMessages.get(n);
				String jid = record.getJid();
				Contact contact = jid == null ? null : actv5.contacts.get(jid);

				Map<String, Object> entry = new HashMap<String, Object>();
				entry.put("jid", jid);
				// The jid is shown when the contact is not in the roster or has an empty name.
				String nick = jid;
				if (contact != null && contact.getName() != null && contact.getName().length() > 0)
					nick = contact.getName();
				entry.put("nick", nick);
				if (record.getAvatar() != null)
					entry.put("key", record.getAvatar());
				else
					entry.put("key", R.drawable.avatar);
				// 0 leaves the presence image empty for a jid that is no longer in the roster.
				entry.put("status", contact != null ? contact.getIconRes() : 0);
				entry.put("time", record.getTime() == null ? "" : timeFormat.format(record.getTime().getTime()));
				String body = record.getBody() == null ? "" : record.getBody();
				// isOutgoing is true for a message I sent.
				entry.put("body", record.isOutgoing() ? me + ": " + body : body);
				entry.put("photo", record.getPhotoPath());
				entries.add(entry);
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with updateBackgroundCount(true) in onPause.
		myservice.updateBackgroundCount(false);
		// Rebuilding here means messages added while the screen was away show when it returns.
		loadMessages();
	}

	@Override
	public void onPause() {
		super.onPause();
		myservice.updateBackgroundCount(true);
	}
}
