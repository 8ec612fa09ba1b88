/*
 * Shows the device's contact e-mail addresses in a checkable list and sends an invitation e-mail
 * to the checked ones through an app chooser. onCreate builds the layout and checks READ_CONTACTS.
 * Once the permission is granted, either up front or through onRequestPermissionsResult,
 * loadContacts queries the contacts provider, wraps the cursor in a ContactCheckAdapter and adds
 * the list to the screen. The adapter holds the checked addresses, which the send menu item reads
 * with getSelectedEmails before it starts the chooser and finishes the activity. onResume and
 * onPause report visibility changes to myservice.
 */
package cynotor.sn.immnavigatorexlite;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Activity to select from a contact list with checkboxes
 */
public class ContactCheckSelectActv extends AppCompatActivity {
	
	/**
	 * Stays null until loadContacts runs, so both send paths check it before reading the
	 * selection.
	 */
	ContactCheckAdapter selectionAdapter = null;
	
	ListView listView;
	/**
	 * Vertical root view: onCreate adds the title text, and the list is added only later, by
	 * loadContacts.
	 */
	LinearLayout container;
	
	public ContactCheckSelectActv() {
		// send handler for the checked contacts; it is built here but not attached to any view
		new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (selectionAdapter == null)
					return;
				
				HashSet<String> contactsSelected = selectionAdapter.getSelectedEmails();
				
				// An empty selection shows an alert and keeps the activity open; it also
				// guarantees that the iterator.next() call below has an element to return.
				if (contactsSelected.size() <= 0) {
		    		AppUtils.showAlert(ContactCheckSelectActv.this, getResources().getString(R.string.ALERT_ALERT), 
		    				getResources().getString(R.string.ALERT_EMPTYSELECT));
		    		
		    		return;
				}
				// Joins the addresses with ";" and splits them back into an array, so two selected
				// addresses become "first;second" and then a two-element array; the order follows
				// HashSet iteration, not the list order.
				Iterator<String> contactsIterator = contactsSelected.iterator();
				
				String contacts = contactsIterator.next();
				
				while (contactsIterator.hasNext()) {
					contacts = contacts + ";" + contactsIterator.next();
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);		
				// The message/rfc822 type narrows the chooser to apps that handle e-mail.
				sendIntent.setType("message/rfc822");
				sendIntent.putExtra(Intent.EXTRA_EMAIL, contacts.split(";"));
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.INVITATION_SUBJECT));
				
				sendIntent.putExtra(Intent.EXTRA_TEXT, 
					getResources().getString(R.string.INVITATION_MAIL));
				startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.CHOOSER_EMAIL)));
				
				finish();
			}
		
		};
	}
	
	private void loadContacts() {
		// Columns handed to the adapter: the contact id, the raw contact id and the e-mail
		// address.
		String[] PROJECTION = new String[] { ContactsContract.Contacts._ID,
				ContactsContract.Data.RAW_CONTACT_ID,
				ContactsContract.CommonDataKinds.Email.ADDRESS };
	
		// The first pass asks only for e-mail rows marked as the contact's super-primary address
		// with a non-null address.
		String EMAILFILTER_PRIMARY = ContactsContract.CommonDataKinds.Email.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + 
			"' AND " + ContactsContract.CommonDataKinds.Email.IS_SUPER_PRIMARY + "=1 AND " + ContactsContract.CommonDataKinds.Email.ADDRESS + " IS NOT NULL";
		// The fallback filter drops the super-primary condition and accepts any e-mail row with a
		// non-null address.
		String EMAILFILTER_OTHER = ContactsContract.CommonDataKinds.Email.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + 
			"' AND " + ContactsContract.CommonDataKinds.Email.ADDRESS + " IS NOT NULL";
		Uri uri = ContactsContract.Data.CONTENT_URI;
		
		Cursor cursor = getContentResolver().query(uri, PROJECTION, EMAILFILTER_PRIMARY, null, null);
		
		// When no row is super-primary the count is 0, so the first cursor is closed and the
		// broader query replaces it. When at least one row is super-primary, only those rows are
		// listed, even if other addresses exist.
		int size = cursor.getCount();
		if (size == 0) {
			cursor.close();
			cursor = getContentResolver().query(uri, PROJECTION, EMAILFILTER_OTHER, null, null);
			size = cursor.getCount();
		}
		for (int counter=0;counter<size;counter++)
			cursor.moveToNext();
		// The cursor is handed to the adapter positioned on its first row.
		cursor.moveToFirst();		
		selectionAdapter = new ContactCheckAdapter(this, R.layout.phonebooklist, cursor);
	
		listView.setAdapter(selectionAdapter);
		
		// A tap anywhere on a row clicks that row's checkbox, so the whole row toggles the
		// selection just as a tap on the box does.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				parent.getItemAtPosition(position);
				CheckBox checkbox = (CheckBox)view.findViewById(R.id.ListCheckBox);
				checkbox.performClick();
			}
		});
		
		// Because the list is attached here and not in onCreate, the screen shows only the title
		// until contacts have been loaded.
		container.addView(listView);
	}


	
	@Override
	public boolean onSupportNavigateUp() {
		// Up navigation in the action bar goes through onBackPressed, which only finishes the
		// activity.
		onBackPressed();
		return true;
	}


	@Override
	public void onBackPressed() {
		finish();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this activity is in front.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		container = new LinearLayout(this);
		container.setBackgroundColor(Color.BLACK);
		container.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT));
		container.setOrientation(LinearLayout.VERTICAL);
		setContentView(container);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.title_layout2));
		actionBar.setHomeButtonEnabled(true);
		
		TextView listtext = new TextView(this);
		listtext.setText(getResources().getString(R.string.SELECT_CONTACTS));
		listtext.setTextSize(16);
		listtext.setTypeface(null, Typeface.BOLD);
		container.addView(listtext);
		
		
		listView = new ListView(AppUtils.withThemeContext(this));
		listView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT));
		
		
		// Before Android M, permissions are granted at install time, so contacts load at once.
		// From M on, the permission is checked at runtime, and a missing grant defers loading to
		// onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
					== PackageManager.PERMISSION_GRANTED) {
				loadContacts();		
			} else {
				requestPermissions(new String[] { Manifest.permission.READ_CONTACTS },1);
			}
		}
		else {
			loadContacts();		
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The request code is not checked; READ_CONTACTS with code 1 is the only request this
            // activity makes.
            loadContacts();
        }
    }


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.send_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// An empty selection is not rejected here; the intent then carries an empty
		// recipient list. The activity finishes once the chooser starts, and super's result is
		// returned even when the item was handled.
		if (item.getItemId() == R.id.action_send && selectionAdapter != null) {
			HashSet<String> contactsSelected = selectionAdapter.getSelectedEmails();
			Intent sendIntent = new Intent(Intent.ACTION_SEND);		
			sendIntent.setType("message/rfc822");
			// Each selected address becomes one recipient in the array.
			sendIntent.putExtra(Intent.EXTRA_EMAIL, contactsSelected.toArray(new String[0]));
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.INVITATION_SUBJECT));
			sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.INVITATION_MAIL));
			startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.CHOOSER_EMAIL)));
			
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause: false when the activity resumes, true once it pauses.
		myservice.updateBackgroundCount(false);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		myservice.updateBackgroundCount(true);
	}


}
