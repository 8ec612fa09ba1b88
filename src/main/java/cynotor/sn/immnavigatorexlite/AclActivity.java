/*
 * Shows a list with one row per entry in actv5.grants, each row holding a name and its Boolean
 * flag, below a fixed text header. Tapping a row passes its name to AppUtils.showGrantPrompt. A
 * broadcast receiver registered in onCreate and unregistered in onDestroy forwards update events
 * to handler, which rewrites the matching row through the adapter. onResume and onPause report
 * foreground changes to myservice.
 */
package cynotor.sn.immnavigatorexlite;

import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class AclActivity  extends AppCompatActivity
{

	ListView listview = null;
	AclAdapter adapter = null;
	/**
	 * Stays null until registration in onCreate succeeds; onDestroy unregisters only when it is
	 * set.
	 */
	messageEventReceiver receiver;

    @Override
    public boolean onSupportNavigateUp() {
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
		this.setContentView(R.layout.acclist);


        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        Drawable drawable = getResources().getDrawable(R.drawable.title_layout2);

        actionBar.setBackgroundDrawable(drawable);
        actionBar.setHomeButtonEnabled(true);

		listview = (ListView) this.findViewById(R.id.acclistview01);

		ArrayList<AclEntry> rows = new ArrayList<AclEntry>();

        // Rows follow the map's key iteration order; gname_index records each name's row position
        // and is passed to the adapter along with the rows.
        Object[] keys = actv5.grants.keySet().toArray();
        HashMap<String, Integer> gname_index = new HashMap<String, Integer>();
        for(int i=0;i<keys.length;i++)
        {
            final String name = (String)keys[i];
     	   Boolean enabled = actv5.grants.get(name);         

           	// Since i always equals the list's current size, this add appends, so row i matches
           	// the value i stored in gname_index.
           	rows.add(i, new AclEntry( name,enabled));
            gname_index.put(name,i);
        }

        adapter = new AclAdapter(this,rows, gname_index);

        TextView tvHeader=new TextView(this);
		tvHeader.setText("Location Access List");
		tvHeader.setTextSize(20);
		tvHeader.setTextColor(0xFF515151);
        
		// The header takes list position 0 and is not selectable. Because it is added before
		// setAdapter, getItemAtPosition in the click listener goes through the header-aware
		// wrapper, so each row position maps to its AclEntry.
		listview.addHeaderView(tvHeader, null, false);
		listview.setAdapter(adapter);
        
		ColorDrawable sage = new ColorDrawable(0x55DDDDDD);
		listview.setDivider( sage );
		listview.setDividerHeight( 0 );
        listview.setCacheColorHint(0);
        
        listview.setSelector( R.drawable.select_style2 );
        
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				AppUtils.showGrantPrompt(((AclEntry) parent.getItemAtPosition(position)).getName(), AclActivity.this);
			}	        	
        });

		try
	    {
	          // Broadcasts with the aclUpdateEvent action reach handler through the receiver; any
	          // failure to register is swallowed and leaves receiver null.
	          IntentFilter filter = new IntentFilter(messageEventReceiver.aclUpdateEvent);
	          receiver = new messageEventReceiver(handler);
	          registerReceiver(receiver, filter);
	    }
	    catch(Exception ex)
	    {
	      
	    }
	    
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		try 
		{
			if (receiver != null)
			{
				unregisterReceiver(receiver);
			}
		} 
		catch (Throwable e)
		{
			e.printStackTrace();
		}	
	}
	
    @Override
	public void onResume()
    {
		super.onResume();
    	// Counterpart of the call in onPause: false on resume, true on pause.
    	myservice.updateBackgroundCount(false);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    	myservice.updateBackgroundCount(true);
    }
    
	/**
	 * Created on the thread that runs onCreate, so its messages are handled there. Only what == 77
	 * is acted on: msg.obj must be an AclEntry, whose name and flag are written into the adapter
	 * before the list is redrawn. Any exception, such as a wrong obj type, is caught and printed.
	 */
	public Handler handler = new Handler()
	  {
	    public void handleMessage(Message msg)
	    {	
		  if(msg.what == 77)
		  {
			  try
			  {
				  AclEntry entry = (AclEntry)msg.obj;
                  String key = entry.getName();
                  Boolean enabled = entry.isEnabled();
				  adapter.setEnabled(key,enabled);
				  adapter.notifyDataSetChanged();
			  }
			  catch(Exception ex)
			  {
				  ex.printStackTrace();
			  }		  
		  }
	    }
	  };	
	
}
