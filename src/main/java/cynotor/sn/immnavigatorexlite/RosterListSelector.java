/*
 * Lists the roster as a pick list and sends the PlaceInfo from the starting intent to the chosen
 * contact. The layout is built in code: a bold header, then a list filled from a copy of
 * RosterList.rosterEntries. A tap starts SendTask, which shows a progress dialog and calls
 * actv5.imSession.sendPlaceInfo off the main thread. It then dismisses the dialog and closes the
 * screen.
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

public class RosterListSelector extends Activity {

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
		listView.setSelector(R.drawable.select_style2);
		
		// The roster is copied, so later changes to RosterList.rosterEntries do not reach this
		// list. Each row map fills five views from the nick, key, statemessage, personalmessage
		// and status keys, in that order.
		ContactListAdapter aAdpt = new ContactListAdapter(this, new ArrayList<>(RosterList.rosterEntries), R.layout.list3, new String[] { "nick", "key", "statemessage", "personalmessage", "status" }, new int[] { R.id.contact, R.id.ImageView01, R.id.imstate, R.id.PersonalMessage, R.id.IMStatus });
		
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
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) parent.getItemAtPosition(position);
				// The send target is the row's name value, which is not one of the displayed keys.
				String ID = map.get("name");
				// If the intent has no placeinfo extra, info is null and is passed on as it is.
				PlaceInfo info = (PlaceInfo)getIntent().getSerializableExtra("placeinfo");
				
				new SendTask(RosterListSelector.this, ID, info).execute();
			}

		});
		
		listView.setBackgroundDrawable(null);
		ll.addView(listView);
	}
	
	/**
	 * Each tap creates one task. onPreExecute and onPostExecute run on the main thread, and the
	 * send runs between them on a background thread. The result is always null.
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
				progressDialog.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			// The screen closes once the send call returns, whatever it did.
			RosterListSelector.this.finish();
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
        // Every menu item is reported as handled; only menuBack closes the screen.
        return true;
    }
    
	@Override
	public void onResume()
	{
		super.onResume();
		// Counts this screen as foreground in the service's background tally. onPause undoes this,
		// so the calls must stay paired.
		myservice.updateBackgroundCount(false);
		
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Undoes the onResume call and counts the screen as background again.
		myservice.updateBackgroundCount(true);
		
	}    
}
