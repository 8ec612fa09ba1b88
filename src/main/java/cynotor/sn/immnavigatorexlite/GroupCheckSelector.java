/*
 * Shows the roster as a checkable list so the user can pick contacts to track together on a map.
 * onCreate builds the whole view in code: a bold header over a ListView backed by a
 * CheckableContactAdapter that holds a copy of RosterList.rosterEntries. Row taps are forwarded to
 * each row's checkbox, so the adapter's selection is the one piece of shared state. The track menu
 * item reads that selection and, if it is non-empty, hands it to GroupMapView and closes this
 * screen; back and up simply close it.
 */
package cynotor.sn.immnavigatorexlite;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashSet;

public class GroupCheckSelector extends AppCompatActivity {

	ListView listView;
	
	CheckableContactAdapter adapter;


    @Override
    public boolean onSupportNavigateUp() {
        // Up is routed through onBackPressed, which only finishes, so both ways out leave without
        // setting a result.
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


        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        LinearLayout rl = new LinearLayout(this);
        
		rl.setBackgroundColor(Color.BLACK);
		
		rl.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));

		rl.setOrientation(LinearLayout.VERTICAL);
		 
		this.setContentView(rl);

        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);


        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.title_layout2));
        actionBar.setHomeButtonEnabled(true);


			listView = new ListView(AppUtils.withThemeContext(this));

			listView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT));

			
			// The list is copied, so entries added to or removed from the roster later do not
			// change the rows shown here. Each key in the string array fills the view id at the
			// same index, e.g. "nick" goes into R.id.contact and "statemessage" into R.id.imstate.
			adapter = new CheckableContactAdapter(this,
					new ArrayList<>(
							RosterList.rosterEntries), R.layout.listcheck,
					new String[] { 
							"nick", "key",
							"statemessage", "personalmessage"},
					new int[] { R.id.contact,
					R.id.ImageView01, R.id.imstate, R.id.PersonalMessage });
  
			TextView tv = new TextView(this);
			tv.setText(getResources().getString(R.string.SELECT_CONTACTS));
			tv.setTextSize(16.0F);
			tv.setTypeface(null, Typeface.BOLD);
			// Added before the list, so the vertical layout puts the header above it.
			rl.addView(tv);		
			
			listView.setAdapter(adapter);
			
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					parent.getItemAtPosition(position);

					CheckBox cBox = (CheckBox) view
							.findViewById(R.id.ListCheckBox);

					// Clicking the checkbox, rather than toggling its state directly, makes a tap
					// anywhere on the row go through the same click handling as a tap on the box
					// itself.
					cBox.performClick();

				}
			});			
			
			rl.addView(listView);					


	}
	
	private OnClickListener trackListener = new OnClickListener() {
		public void onClick(View v) {
			
			HashSet<String> contacts = adapter.getSelected();
			
			if(contacts.size() <=0)
			{
		        AppUtils.showAlert(GroupCheckSelector.this, getResources().getString(R.string.ALERT_ALERT), 
		        		getResources().getString(R.string.ALERT_EMPTYSELECT));
				return;
			}
			
			Intent intent = new Intent();

            intent.setClassName("cynotor.sn.immnavigatorexlite", GroupMapView.class.getName());

            intent.putExtra("grouplist", contacts);

            GroupCheckSelector.this
                    .startActivity(intent);
			
			GroupCheckSelector.this.finish();										

		}
	};
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.grouptrack_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_track:

				HashSet<String> contacts = adapter.getSelected();

				// An empty selection shows an alert and returns without opening the map, leaving
				// the user on this screen.
				if(contacts.size() <=0)
				{
					AppUtils.showAlert(GroupCheckSelector.this, getResources().getString(R.string.ALERT_ALERT),
							getResources().getString(R.string.ALERT_EMPTYSELECT));
					return super.onOptionsItemSelected(item);
				}

				Intent intent = new Intent();

				intent.setClassName("cynotor.sn.immnavigatorexlite", GroupMapView.class.getName());

				// HashSet is Serializable, so the whole set of selected contact strings travels in
				// the intent under "grouplist".
				intent.putExtra("grouplist", contacts);

				GroupCheckSelector.this
						.startActivity(intent);

				// Finishing removes this screen from the back stack, so leaving the map does not
				// return to the selection list.
				GroupCheckSelector.this.finish();

			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume(){
		super.onResume();
		// Paired with onPause: false on resume, true on pause, so every screen must make
		// both calls for the service's count to balance.
		myservice.updateBackgroundCount(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		myservice.updateBackgroundCount(true);
	}
	
	
}
