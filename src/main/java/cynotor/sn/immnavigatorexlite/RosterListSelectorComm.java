/*
 * Lets the user pick a roster contact and sends the PlaceInfo from the intent's placeinfo extra to
 * that contact in a background task. The screen is built in code as a header above a list. The
 * rows use the list1 layout and, unlike RosterListSelector, keep the default selector. Sending
 * shows a progress dialog, then dismisses it and closes the screen.
 */
package cynotor.sn.immnavigatorexlite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

/**
 * Same as RosterListSelector, but it uses the list1 row layout and the communication send path for
 * a PlaceInfo extra.
 */
public class RosterListSelectorComm extends Activity {

	ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		LinearLayout ll = new LinearLayout(this);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		ll.setOrientation(LinearLayout.VERTICAL);
		setContentView(ll);
		
		listView = new ListView(AppUtils.withThemeContext(this));
		listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		// Fills the list from a copy of RosterList.rosterEntries, so the rows stay fixed while the
		// screen is open. The nick, key, statemessage, personalmessage and status keys map to the
		// five row views in order.
		ContactListAdapter aAdpt = new ContactListAdapter(this, new ArrayList<>(RosterList.rosterEntries), R.layout.list1, new String[] { "nick", "key", "statemessage", "personalmessage", "status" }, new int[] { R.id.contact, R.id.ImageView01, R.id.imstate, R.id.PersonalMessage, R.id.IMStatus });
		TextView query = new TextView(this);
        query.setText(getResources().getString(R.string.SELECT_RECIPIENT));
        query.setTextSize(16);
        query.setTypeface(null, Typeface.BOLD);
        ll.addView(query);		
		listView.setAdapter(aAdpt);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				Map<String, String> map = (Map<String, String>) parent.getItemAtPosition(position);
				// The row's name value is the send target; it is not among the displayed keys.
				String ID = map.get("name");
				// The "placeinfo" extra is cast to PlaceInfo here. If another type is passed under
				// that key, the cast throws.
				PlaceInfo info = (PlaceInfo)getIntent().getSerializableExtra("placeinfo");
				
				new SendTask(RosterListSelectorComm.this, ID, info).execute();
				
			}

		});
		
		listView.setBackgroundDrawable(null);
		
		ll.addView(listView);
	}
	
	/**
	 * onPreExecute and onPostExecute run on the main thread around the background send.
	 * doInBackground always returns null, so onPostExecute ignores its argument.
	 */
	class SendTask extends AsyncTask<Void, Void, Object[]>
	{
		String name;
		PlaceInfo placeInfo;
		Context context;
		ProgressDialog progressDialog;

		@Override
		protected void onPostExecute(Object[] result) 
		{
			try 
			{
				// A failed dismiss is only logged, and the screen still finishes.
				progressDialog.dismiss();
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			RosterListSelectorComm.this.finish();
		}

		@Override
		protected Object[] doInBackground(Void... params) 
		{
			actv5.imSession.sendPlaceInfo(name, placeInfo);
			return null;
		}

		public SendTask(Context context, String name, PlaceInfo placeInfo) 
		{
			this.name = name;
			this.placeInfo = placeInfo;
			this.context = context;
		}
		@Override
		protected void onPreExecute() 
		{
			// Opens an indeterminate progress dialog on the themed context before the send starts.
			progressDialog = progressDialog.show(AppUtils.withThemeContext(context), null, context.getResources().getString(R.string.PGOGRESS_SENDING), true);
		}
	}	
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.backmenu, menu);

        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        int id = item.getItemId();
        if(id == R.id.menuBack)
        {
            finish();
        }
        // Returns true for every item, so none falls through to default handling; only menuBack
        // closes the screen.
        return true;
    }
    
	@Override
	public void onResume()
	{
		super.onResume();
		// Paired with onPause so the service's background count stays balanced.
		myservice.updateBackgroundCount(false);
		
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Marks the screen as background again, balancing the onResume call.
		myservice.updateBackgroundCount(true);
		
	}    
}
