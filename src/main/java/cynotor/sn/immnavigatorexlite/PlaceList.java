/*
 * Shows contacts in a full-screen list, one row per entry from the ContactList passed in the place
 * extra. A tap sends the chosen position to the static handler and closes the screen. The caller
 * receives the choice only if it set the handler beforehand.
 */
package cynotor.sn.immnavigatorexlite;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class PlaceList extends Activity
{
	ListView listView;
	ArrayAdapter adapter;
	ContactList placeData;
	/**
	 * Static so the opening screen can assign it before starting this activity; when null, a tap
	 * just closes the list.
	 */
	static Handler handler = null; 

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);		
		Window window = this.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		final ArrayList<StatusEntry> plist;
		final ArrayList<String> rows;

		placeData = (ContactList) this.getIntent().getSerializableExtra("place");
		LinearLayout viewPlace = new LinearLayout(this);
		viewPlace.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		viewPlace.setOrientation(LinearLayout.VERTICAL);
		this.setContentView(viewPlace);

		listView = new ListView(AppUtils.withThemeContext(this));
		listView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		plist = placeData.getEntries();
		rows = new ArrayList<String>();

		for (int i = 0; i < plist.size(); i++)
		{
			// Entries without a status show only the name; otherwise the status goes on a second
			// line of the same row.
			if (plist.get(i).getStatus() == null)
				rows.add(plist.get(i).getName());
			else
				rows.add(plist.get(i).getName() + "\n" + plist.get(i).getStatus());
		}

		adapter = new ArrayAdapter<String>(this, R.layout.normal_listitem,
							R.id.textname, rows);
		
		TextView txt4 = new TextView(this);
		txt4.setText("To accept the contact to access your Location");
		txt4.setTextSize(16);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Message code 22 with the tapped row index as obj tells the handler's owner which
				// entry was chosen.
				Message msg = new Message();
				msg.what = 22;
				msg.obj = new Integer(position);
				
				if (handler != null)
					handler.sendMessage(msg);
				
				PlaceList.this.finish();
			}
		});
		listView.setBackgroundDrawable(null);
		// Scrolls to the row given in the select extra, or to the first row when none is given.
		int n = this.getIntent().getIntExtra("select",0); 
		listView.setSelection(n);		
		viewPlace.addView(listView);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports foreground to the service; onPause reverses it.
		myservice.updateBackgroundCount(false);
	};

	@Override
	public void onPause()
	{
		super.onPause();
		myservice.updateBackgroundCount(true);
	}
}
