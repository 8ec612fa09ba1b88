/*
 * Shows a grid of place-category buttons and a search box in the action bar, and opens a map app
 * with a "geo:" query centred on the device's current location. The typed text or the tapped
 * button's label becomes the query. Both click listeners follow the same path: fetch a location,
 * stop with an alert if there is none, build the URI, then launch only if some activity in the
 * target package can resolve the intent. `onCreateView` fills the grid through `addSearchButton`,
 * which shares the `layoutRows` list across calls. The instance initializer also holds message
 * handling that shows toasts, grant prompts and notifications, and stores received places.
 */
package cynotor.sn.immnavigatorexlite;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class SearchFragment extends Fragment 
{
	/**
	 * Holds one horizontal row per pair of buttons, in creation order, so the row for button index
	 * i is at position i / 2.
	 */
	private ArrayList<LinearLayout> layoutRows = new ArrayList<LinearLayout>();
	/**
	 * Set only in `onCreateOptionsMenu`; `searchClickListener` reads it, so the options menu must
	 * be built before a search click can work.
	 */
	private EditText searchEdit;
	
	// Handler for incoming service messages; it is created but never kept.
	{
	new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) 
			{
				case 5:
				{
					// The array is read at positions 0 and 2 only; position 1 is not used here.
					String[] msgpack = (String[])msg.obj;
					//0: from ID, 2: message
					String from = msgpack[0];
					// The sender id is looked up in `actv5.contacts` to get the display name and
					// avatar for the toast.
					Contact con = actv5.contacts.get(from);
					String photo = con.getAvatar();
					String fromName = con.getName();
					String message = msgpack[2];
					
					AppUtils.showMessageToast(getActivity(), fromName, photo, message);
					return;
				}
				case 8:
				{
					String jid = (String)msg.obj;
					try
					{
						// Anything thrown while showing the prompt is printed and swallowed, so a
						// failure here does not end the handler.
						AppUtils.showGrantPrompt(jid, getActivity());
					}
					catch (Throwable tt)
					{
						tt.printStackTrace();
					}
					return;
				}
				case 20:
				{
					// The payload is a two-element array: the sender id at position 0 and the
					// `PlaceInfo` at position 1.
					Object[] objs = (Object[])msg.obj;
					PlaceInfo info = (PlaceInfo)objs[1];
					String from = (String)objs[0];

					UserDbHelper helper = new UserDbHelper(getActivity());
					SQLiteDatabase db = helper.getWritableDatabase();
					// Places are matched by title only. If a row with the same name exists, the
					// database is just closed, and no insert or notification follows.
					Cursor mycursor = db.query("MyPlace", new String[] { "name" },
							"name=?", 
								new String[] { String.valueOf(info.getTitle()) }, null, null, null);
					boolean existed = false;
					if (mycursor.getCount() > 0) existed = true;
					mycursor.close();
					if (existed == true)
					{
						db.close();
					}
					else
					{
						ContentValues values2 = new ContentValues();
						values2.put("name", info.getTitle());
						values2.put("longitude", info.getLongitude());
						values2.put("latitude", info.getLatitude());
						values2.put("address", info.getAddress());
						values2.put("phone", info.getPhone());
						if (info.getPhoto() != null)
						{
							try
							{
								// The photo arrives as Base64 text and is stored as decoded bytes.
								// If decoding throws, the row is still inserted without a photo.
								values2.put("photo", Base64Codec.decode(info.getPhoto().toCharArray()));
							}
							catch (Exception cee)
							{
								cee.printStackTrace();
							}
						}						
						// insert returns -1 on failure, and placeId is then still used as the intent
						// action suffix and the notification id.
						long placeId = db.insert("MyPlace", null, values2);
						mycursor.close();
						db.close();
						
						HashMap<String, Object> item = new HashMap<String, Object>();
						if (info.getPhoto() != null)
						{
							item.put("icon", info.getPhoto());
						}
						else
						{
							item.put("icon", cynotor.sn.immnavigatorexlite.R.drawable.pnglogo);
						}
						item.put("name", info.getTitle());
						item.put("pid", placeId);
						item.put("longitude", info.getLongitude());
						item.put("latitude", info.getLatitude());
						item.put("address", info.getAddress());
						item.put("phone", info.getPhone());
						
						Intent showintent = new Intent();
						showintent.setClassName("cynotor.sn.immnavigatorexlite", PlaceMap.class.getName());
						showintent.putExtra("place", info);
						
						// Adding the current time and the row id to the action makes each intent's
						// action distinct. With request code 0 for every place,
						// `PendingIntent.getActivity` would otherwise match an earlier pending
						// intent and reuse its "place" extra.
						String actionPrefix = "from" + System.currentTimeMillis();
						showintent.setAction(actionPrefix + placeId);
						int mFlag = 0;
						// On API 26 and above the pending intent is created immutable. Below that,
						// no flags are passed.
						if (Build.VERSION.SDK_INT >= 26)
						{
							mFlag = PendingIntent.FLAG_IMMUTABLE;
						}
						PendingIntent contentIntent = PendingIntent.getActivity(getActivity(), 
								0, showintent, mFlag);
						Contact sender = actv5.contacts.get(from);
						String senderName = sender.getName();
						String messageprefix = "";
						String language = Locale.getDefault().getLanguage();
						// Only when the default language is Portuguese is "O " put before the
						// sender name, giving e.g. "O <sender> <NOTIFICATION_SENDPROMPT text>".
						if (language.equals("pt")) messageprefix = "O ";
						String message = messageprefix + senderName + " " + 
								getResources().getString(cynotor.sn.immnavigatorexlite.R.string.NOTIFICATION_SENDPROMPT);
						// The notification id is the inserted row id narrowed to int, so each
						// stored place gets its own notification.
						AppUtils.showNotification(getActivity(), "PLACE", (int)placeId, 
								"message", 
								getResources().getString(cynotor.sn.immnavigatorexlite.R.string.NOTIFICATION_PLACERECEIVE) + "-" + info.getTitle(), 
								getResources().getString(cynotor.sn.immnavigatorexlite.R.string.NOTIFICATION_PLACERECEIVE), 
								message, 
								contentIntent);						
					}
					break;
				}
			}
		}
	};
	}
	
	private View.OnClickListener searchClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	if(v.getId() == cynotor.sn.immnavigatorexlite.R.id.SearchButton)
        	{
        		// The search runs only when the box holds at least one character. An empty box
        		// does nothing and shows no alert.
        		if (searchEdit.getText().toString() != null && searchEdit.getText().toString().length() > 0)
        		{
        			Location location = null;
        	    	// A location is requested only when `AppConfig.locationMode` is below 2. For
        	    	// any other mode, `location` stays null and the alert below is shown.
        	    	if(AppConfig.locationMode < 2)
        	    	{
        	    		location = AppUtils.getBestLocation(getActivity());
        	    	}
        	    	
        	    	if(location == null)
        	    	{
       					AppUtils.showAlert(getActivity(), 
       							getResources().getString(cynotor.sn.immnavigatorexlite.R.string.ALERT_ALERT), 
       							getResources().getString(cynotor.sn.immnavigatorexlite.R.string.PROMPT_LOCERROR_YOU));
       					return;
        	    	}
        	    	else
        	    	{
        	    		// Launch the google map to show the position.
        	    		try {
        	    			Double mylon = location.getLongitude();
                           	Double mylat = location.getLatitude();
                           	// The query is URI-encoded after "?q=". Coordinates use six
                           	// decimals in Locale.US, e.g. 40.712800,-74.006000 gives
                           	// "geo:40.712800,-74.006000?q=cafe".
                           	String geoUriString = String.format(java.util.Locale.US, "geo:%.6f,%.6f?q=",mylat,mylon) + Uri.encode(searchEdit.getText().toString());
                			// `Uri.encode` keeps spaces and reserved characters in the query from
                			// breaking the URI. For example, "gas station" becomes
                			// "gas%20station".
                			Uri u = Uri.parse(geoUriString);
       				        Intent intent = new Intent(Intent.ACTION_VIEW, u);
       				        // Restricting the intent to one package means only that app can handle
       				        // it, which is why resolution is checked before `startActivity`.
       				        intent.setPackage("com.google.android.apps.maps");
       				        // Make sure the Google Maps exists on the phone
       				        boolean isIntentSafe = false;
       				        // `queryIntentActivities` returns the activities that can handle this
       				        // intent. An empty list means the package is absent or cannot handle
       				        // geo URIs, so the not-installed alert is shown instead of letting
       				        // `startActivity` throw.
       				        isIntentSafe = getActivity().getPackageManager().queryIntentActivities(intent, 0).size() > 0;
       				        if(isIntentSafe)
       				        {
       				        	startActivity(intent);
       				        }
	       			        else
	       			        {
	       				        AppUtils.showAlert(getActivity(), 
	   				        		getResources().getString(cynotor.sn.immnavigatorexlite.R.string.ALERT_ALERT), 
	   				        		getResources().getString(cynotor.sn.immnavigatorexlite.R.string.ALERT_MAPNOTINSTALLED));
	       			        }
        	    		}
        	    		catch(Exception E)
        	    		{
			    	        AppUtils.showAlert(getActivity(), 
		    			        getResources().getString(cynotor.sn.immnavigatorexlite.R.string.ALERT_ALERT), 
		    			        getResources().getString(cynotor.sn.immnavigatorexlite.R.string.ALERT_MAPNOTINSTALLED));
        	    		}
        	    	}
        		}
        	}
        }
    };	
    
    /**
     * Shared by every category button created in `addSearchButton`. It works like the search box
     * path, but takes its query from the tapped button.
     */
    private View.OnClickListener mapClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	{
        		Location location = null;
    	    	if(AppConfig.locationMode < 2)
    	    	{
    	    		location = AppUtils.getBestLocation(getActivity());
    	    	}
    	    	
    	    	if(location == null)
    	    	{ 
					AppUtils.showAlert(getActivity(), 
							getResources().getString(cynotor.sn.immnavigatorexlite.R.string.ALERT_ALERT), 
							getResources().getString(cynotor.sn.immnavigatorexlite.R.string.PROMPT_LOCERROR_YOU));
					return;
    	    	}
    	    	else
    	    	{
    	    		// Launch the google map to show the position.
    	    		try {
    	    			// The query is the button's own text, set to the category label in
    	    			// `addSearchButton`, even though that text is drawn transparent.
    	    			String query = ((Button)v).getText().toString();
    	    			Double mylon = location.getLongitude();
                       	Double mylat = location.getLatitude();
                       	String geoUriString = String.format(java.util.Locale.US, "geo:%.6f,%.6f?q=",mylat,mylon) + Uri.encode(query);
            			Uri u = Uri.parse(geoUriString);
   				        Intent intent = new Intent(Intent.ACTION_VIEW, u);
   				        intent.setPackage("com.google.android.apps.maps");
   				        // Make sure the Google Maps exists on the phone
   				        boolean isIntentSafe = false;
   				        isIntentSafe = getActivity().getPackageManager().queryIntentActivities(intent, 0).size() > 0;
   				        if(isIntentSafe)
   				        {
   				        	startActivity(intent);
   				        }
       			        else
       			        {
       				        AppUtils.showAlert(getActivity(), 
   				        		getResources().getString(cynotor.sn.immnavigatorexlite.R.string.ALERT_ALERT), 
   				        		getResources().getString(cynotor.sn.immnavigatorexlite.R.string.ALERT_MAPNOTINSTALLED));
       			        }
    	    		}
    	    		catch(Exception E)
    	    		{
		    	        AppUtils.showAlert(getActivity(), 
	    			        getResources().getString(cynotor.sn.immnavigatorexlite.R.string.ALERT_ALERT), 
	    			        getResources().getString(cynotor.sn.immnavigatorexlite.R.string.ALERT_MAPNOTINSTALLED));
    	    		}
    	    	}
        	}
        }
    };
    
    /**
     * Buttons must be added in index order starting at 0. An even index creates and registers a
     * new row, and the following odd index reuses it through `layoutRows.get(index / 2)`. An odd
     * index with no row before it would fail on the lookup.
     */
    private void addSearchButton(LinearLayout parentview, String txt, int resid, int index)
    {
    	RelativeLayout.LayoutParams paraimage = new RelativeLayout.LayoutParams(
    			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    	paraimage.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
    	paraimage.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
    	// `scaledDensity` turns the fixed sizes into pixels. At a scale of 2.0, the button is
    	// 128x128 px and each cell is 300 px wide.
    	float scale = this.getResources().getDisplayMetrics().scaledDensity;
    	
    	RelativeLayout.LayoutParams paraButton = new RelativeLayout.LayoutParams(
				(int)(64*scale), 
				(int)(64*scale));
		paraButton.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		paraButton.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		LinearLayout.LayoutParams oneLParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		
		LinearLayout aRow = null;
		if(index % 2 == 0)
		{
			aRow = new LinearLayout(getActivity());
			LinearLayout.LayoutParams mL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// The first row gets a 10-unit top margin and every later row 25 units, both scaled.
			// At a scale of 2.0, index 0 gives 20 px and index 2 gives 50 px.
			mL.topMargin = (int) (((index == 0) ? 10 : 25) * scale);
			aRow.setLayoutParams(mL);
			aRow.setOrientation(LinearLayout.HORIZONTAL);
			parentview.addView(aRow);
			layoutRows.add(aRow);
		}
		else
		{
			aRow = layoutRows.get(index / 2);
		}
		
		LinearLayout hLayout0 = new LinearLayout(getActivity());
		// Each cell has weight 1.0 with MATCH_PARENT width, so the two cells in a row share its
		// width equally.
		hLayout0.setLayoutParams(oneLParams);
		hLayout0.setOrientation(LinearLayout.VERTICAL);
		Button button = new Button(getActivity());
		button.setText(txt);
		// A fully transparent text color hides the label on the button image; the visible label is
		// the separate `TextView` below it. The text is still kept because `mapClickListener`
		// reads it as the query.
		button.setTextColor(0x00000000);
		button.setLayoutParams(paraButton);
		button.setBackgroundResource(resid);
		button.setOnClickListener(mapClickListener);
		RelativeLayout rl = new RelativeLayout(getActivity());
		LinearLayout.LayoutParams paraout = new LinearLayout.LayoutParams((int)(150 * scale), ViewGroup.LayoutParams.WRAP_CONTENT);
		paraout.gravity = Gravity.CENTER;
		rl.setLayoutParams(paraout);
		RelativeLayout btnlayout = new RelativeLayout(getActivity());
		// The same `paraout` object is set on both containers, so they share one width and
		// gravity.
		btnlayout.setLayoutParams(paraout);
		TextView txtview = new TextView(getActivity());
		txtview.setText(txt);
		txtview.setTextColor(0xffeeeeee);
		txtview.setLayoutParams(paraimage);
		rl.addView(txtview);
		btnlayout.addView(button);
		hLayout0.addView(btnlayout);
		hLayout0.addView(rl);
		aRow.addView(hLayout0);	
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, 
            ViewGroup container, Bundle savedInstanceState) 
    {
		// Clearing first stops rows from an earlier view creation from being reused, since
		// `addSearchButton` finds odd-index rows by position in this list.
		layoutRows.clear();
		LayoutInflater inflater2 = getActivity().getLayoutInflater();
        // The layout is inflated with a null parent and the activity's inflater; the `inflater`
        // and `container` arguments are not used.
        View rootview = inflater2.inflate(cynotor.sn.immnavigatorexlite.R.layout.searchplace, null);
        LinearLayout ll = (LinearLayout)rootview.findViewById(cynotor.sn.immnavigatorexlite.R.id.LinearLayout03);
        
        // Eight calls with indices 0 to 7 produce four rows of two categories each.
        addSearchButton(ll, getResources().getString(cynotor.sn.immnavigatorexlite.R.string.Search_GASSTATION), cynotor.sn.immnavigatorexlite.R.drawable.gas_style, 0);
        addSearchButton(ll, getResources().getString(cynotor.sn.immnavigatorexlite.R.string.Search_PARKING), cynotor.sn.immnavigatorexlite.R.drawable.parking_style, 1);
        addSearchButton(ll, getResources().getString(cynotor.sn.immnavigatorexlite.R.string.Search_RESTAURANT), cynotor.sn.immnavigatorexlite.R.drawable.restaurant_style, 2);
        addSearchButton(ll, getResources().getString(cynotor.sn.immnavigatorexlite.R.string.Search_CANVSTORE), cynotor.sn.immnavigatorexlite.R.drawable.cvs_style, 3);
        addSearchButton(ll, getResources().getString(cynotor.sn.immnavigatorexlite.R.string.Search_BUS), cynotor.sn.immnavigatorexlite.R.drawable.bus_style, 4);
        addSearchButton(ll, getResources().getString(cynotor.sn.immnavigatorexlite.R.string.Search_METRO), cynotor.sn.immnavigatorexlite.R.drawable.metro_style, 5);
        addSearchButton(ll, getResources().getString(cynotor.sn.immnavigatorexlite.R.string.Search_COFFEE), cynotor.sn.immnavigatorexlite.R.drawable.coffee_style, 6);
        addSearchButton(ll, getResources().getString(cynotor.sn.immnavigatorexlite.R.string.Search_HOTEL), cynotor.sn.immnavigatorexlite.R.drawable.hotel_style, 7);
        
        return rootview;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Without this call the fragment would not get `onCreateOptionsMenu`, and `searchEdit`
        // would never be set.
        this.setHasOptionsMenu(true);
    }
	
	@Override    
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)  
	{ 
        MenuItem menuItem = menu.add("Search2"); 
        menuItem.setIcon(cynotor.sn.immnavigatorexlite.R.drawable.find_style); 
        // The item always stays in the action bar, so its action view, the search bar, is shown
        // instead of an overflow entry.
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        LinearLayout searchview = (LinearLayout)getActivity().getLayoutInflater().inflate(cynotor.sn.immnavigatorexlite.R.layout.searchbar, null);
        View fext = searchview.findViewById(cynotor.sn.immnavigatorexlite.R.id.PlaceEdit);
    	LinearLayout.LayoutParams para = (LinearLayout.LayoutParams)fext.getLayoutParams();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        int w = outMetrics.widthPixels;
        
        // The bar's width is the display width in pixels minus 85 px, not scaled by density. On a
        // 1080 px wide display it is 995 px.
        para.width = w - 85;
        // The parameters read from the inner `PlaceEdit` view are applied to the whole bar, so the
        // width set above sizes the bar.
        searchview.setLayoutParams(para);
        
    	menuItem.setActionView(searchview); 
    	// The edit field and button are looked up from the action view after it is attached, which
    	// ties `searchEdit` to this menu's bar.
    	searchEdit = (EditText)menuItem.getActionView().findViewById(cynotor.sn.immnavigatorexlite.R.id.PlaceEdit);
    	Button searchbtn = (Button)menuItem.getActionView().findViewById(cynotor.sn.immnavigatorexlite.R.id.SearchButton);
    	searchbtn.setOnClickListener(searchClickListener);
 
        super.onCreateOptionsMenu(menu, inflater); 
    } 
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);
        // Marks the fragment's menu as visible, so its option item is shown in the activity's bar.
        setMenuVisibility(true);
    }
    
    /**
     * `onPause`, `onResume`, `onStart` and `onStop` only call the superclass and add no behaviour
     * of their own.
     */
    @Override
    public void onPause() 
    {
        super.onPause();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
}
