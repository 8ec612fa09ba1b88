/*
 * Lists the names of the route places passed in the "direction" extra and scrolls to the "select"
 * index. A tap posts message 22 with the position as an Integer to the Handler last stored through
 * setHandler, then closes the screen. While resumed, the screen is counted as foreground through
 * myservice.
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
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class DirectionList extends Activity
{
	/**
	 * Static and shared by every instance; it must be set before a tap, since the click sends to
	 * it without a null check.
	 */
	static Handler handler = null;
	ListView listView;
	GeoPlaceList placeList;
	ArrayAdapter adapter;

	public static void setHandler(Handler newHandler)
	{
		handler = newHandler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	// requestFeature must come before setContentView, which Android enforces.
    	getWindow().requestFeature(Window.FEATURE_NO_TITLE); 
		
		// The extra must be present; a null list fails at getPlaces below.
		this.placeList = (GeoPlaceList)this.getIntent().getSerializableExtra("direction");
		
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		layout.setOrientation(LinearLayout.VERTICAL);

		this.setContentView(layout);
		
		this.listView = new ListView(AppUtils.withThemeContext(this));
	    this.listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	    
	    ArrayList<GeoPlace> list = this.placeList.getPlaces();
	    ArrayList<String> stringlist = new ArrayList<String>(); 
	    // One entry per place in the same order, so a tapped position is the place index
	    // DirectionActivity uses as stepIndex.
	    for(int i=0;i<list.size();i++)
	    {
	    	stringlist.add(list.get(i).getName());
	    }
	    
	    this.adapter = new ArrayAdapter(this, R.layout.normal_listitem, R.id.textname, stringlist);
	    TextView emptyView = new TextView(this);
	    emptyView.setText("To accept the contact to access your Location");
	    emptyView.setTextSize(16);

	    this.listView.setAdapter(this.adapter);
	    this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Message message = new Message();
				message.what = 22;
				message.obj = new Integer(position);
				DirectionList.handler.sendMessage(message);
				DirectionList.this.finish();
			}
		}
	    );
	    
	    this.listView.setBackgroundDrawable(null);
	    
	    // Defaults to the first row when no selection was passed.
	    int select = this.getIntent().getIntExtra("select", 0);
	    this.listView.setSelection(select);

	    layout.addView(this.listView);
	}

	@Override
	public void onResume()
	{
		super.onResume();
        // Counts this screen as in the foreground while resumed. The call in onPause balances it.
        myservice.updateBackgroundCount(false);
	}

	@Override
	public void onPause()
	{
		super.onPause();
        // Balances the foreground count taken in onResume.
        myservice.updateBackgroundCount(true);
	}
}
