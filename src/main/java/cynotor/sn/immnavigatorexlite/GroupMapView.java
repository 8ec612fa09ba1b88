/*
 * Shows a group of contacts on a Google map and keeps their markers current while the screen is in
 * the foreground. The member set arrives as the "grouplist" intent extra and fills a spinner, with
 * the user's own entry appended last. A background thread keeps asking the IM session for each
 * member's location. The answers come back as messages to messageHandler, which moves markers and
 * follows whichever member is selected. Receiver registration and the polling thread are started
 * in onMapReady for the first showing, then torn down in onPause/onStop and rebuilt in onResume.
 */
package cynotor.sn.immnavigatorexlite;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GroupMapView extends Activity implements com.google.android.gms.maps.OnMapReadyCallback {

	Button talkButton = null;
	Button sendButton = null;
	EditText messageInput;
	LinearLayout chatBox;
	Spinner memberSpinner;
	Button prevButton;
	Button nextButton;
	boolean talkOpen = false;
	LatLng selectedLatLng = null;
	LatLng myLatLng = null;
	String selectedJid = null;
	Thread refreshThread = null;
	float zoomLevel = 17f;
	/**
	 * Keys are exactly the group members, seeded with null in onCreate. The location handler uses
	 * containsKey as its membership filter, so a member with no fix yet still counts, and size()+1
	 * gives the spinner length.
	 */
	HashMap<String, LatLng> memberLatLngs = new HashMap<String, LatLng>();
	/**
	 * One marker per address, created lazily when the first valid fix arrives. The user's own
	 * marker is stored here under the account jid.
	 */
	HashMap<String, com.google.android.gms.maps.model.Marker> memberMarkers = new HashMap<String, com.google.android.gms.maps.model.Marker>();
	HashSet<String> groupJids = null;
	/**
	 * The spinner fires onItemSelected once on its own when the adapter is attached. This flag
	 * swallows that call so the map does not jump or toast before the user picks anything.
	 */
	boolean spinnerReady = false;
	float density = 1;
	/**
	 * Registered in onMapReady and on later resumes, unregistered in onPause. Nulling it there
	 * keeps onStop from unregistering it a second time.
	 */
	messageEventReceiver messageReceiver = null;

	private MapView mapView = null;
	private com.google.android.gms.maps.GoogleMap googleMap = null;
	AdView adView;
	/**
	 * True until the first onResume finishes. On that first pass onMapReady, which runs
	 * asynchronously, sets up the receiver and polling thread; later resumes set them up
	 * themselves.
	 */
	boolean firstResume = true;

	@Override
	public void onMapReady(com.google.android.gms.maps.GoogleMap gMap) {
		// Every marker and camera call in the handler and the spinner listener dereferences this
		// field. Events arriving before the map is ready are therefore not guarded here.
		googleMap = gMap;
		googleMap.getUiSettings().setMapToolbarEnabled(false);

		try{
			actv5.imSession.setHandler(messageHandler);
			actv5.imSession.setLocationHandler(messageHandler);

		}catch(Exception e){}
		
		// The receiver forwards broadcast events into the same messageHandler, so broadcast and
		// session callbacks are handled on one path.
		IntentFilter filter = new IntentFilter(messageEventReceiver.messageEvent);
		messageReceiver =  new messageEventReceiver(messageHandler);
		registerReceiver(messageReceiver,filter);		

		// Polls each group member's location, then sleeps for the account's update interval.
		// interrupt() from onPause/onStop makes sleep throw InterruptedException, which the outer
		// catch swallows, and that ends the loop.
		refreshThread = new Thread(new Runnable(){
			public void run(){
				try{
				while(true){
					Iterator<String> it = groupJids.iterator();
					while(it.hasNext()){
						actv5.imSession.requestLocation(it.next());
					}
					Thread.sleep(actv5.accountInfo.getUpdateInterval());
				}
				}catch(Exception e){}
			}
		});
		refreshThread.start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		AppUtils.lockOrientation(this);

		density = getResources().getDisplayMetrics().density;

		setContentView(R.layout.grouptrace);

		// The cast assumes the caller put a HashSet<String>. A missing extra makes the iteration
		// below throw, so this screen requires the extra.
		groupJids = (HashSet<String>) getIntent().getSerializableExtra("grouplist");
		
		Spinner spinner = new Spinner(AppUtils.withThemeContext(this));
		LinearLayout ll = (LinearLayout) findViewById(R.id.LinearLayout01);
		// Inserted at position 0 with weight 1 and a 48 dp height, so the spinner sits before the
		// layout's existing children and takes the spare width.
		ll.addView(spinner,0,new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, AppUtils.roundScale(48,density), 1 ));
		

		memberSpinner = spinner;
		List<Map<String,?>> data = new ArrayList<Map<String,?>>();
		Iterator<String> it = groupJids.iterator();
		while(it.hasNext()){
			String addr = it.next();
			memberLatLngs.put(addr, null);

			Map<String,Object> item = new HashMap<String,Object>();
			// Each group address is expected to be in the contact list. A missing contact makes
			// getAvatar throw and aborts onCreate.
			Contact c = actv5.contacts.get(addr);
			item.put("icon", c.getAvatar());
			item.put("nickname", c.getName());
			item.put("jid", addr);
			data.add(item);

		}

		// The user's own entry is added after every member, so it is always the last spinner
		// index. onItemSelected relies on this to request the own location and disable Next.
		Map<String,Object> item = new HashMap<String,Object>();
		item.put("nickname", getResources().getString(R.string.ALIAS_ME));
		item.put("jid", actv5.accountInfo.getJid());
		if(actv5.accountInfo.getAvatar() != null)
			item.put("icon", new String(Base64Codec.encode(actv5.accountInfo.getAvatar())));
		data.add(item);

		SimpleAdapter listadapter;
		int resourceId;
		// API 11 and later get the holo row layouts; older devices get the plain ones. Both use
		// the same keys and view ids.
		if(Build.VERSION.SDK_INT >= 11){
			listadapter = new ContactListAdapter(this,data,R.layout.grouplistholo,new String[] {"icon","nickname"},
					new int[] {R.id.avatar,R.id.nickname});
			resourceId = R.layout.grouplistitemholo;
		}else{
			listadapter = new ContactListAdapter(this,data,R.layout.grouplist,new String[] {"icon","nickname"},
					new int[] {R.id.avatar,R.id.nickname});
			resourceId = R.layout.grouplistitem;
		}
		listadapter.setDropDownViewResource(resourceId);
		spinner.setAdapter(listadapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			//Our map knows, that the user has selected a new item on the spinner!
			@Override
			public void onItemSelected(AdapterView<?> a,View v,int index,long id){
				if(!spinnerReady) {
					spinnerReady = true;
					selectedLatLng = null;
					return;
				}
				// Members plus the own entry. For example, with three members itemCount is 4:
				// indices 0 to 2 are members and 3 is the user.
				int itemCount = memberLatLngs.size()+1;
				@SuppressWarnings("unchecked")
				Map<String,Object> spinnerObj
					= (Map<String, Object>) a.getItemAtPosition(index);
				String addr = (String) spinnerObj.get("jid");
				
				// The previously selected marker is lowered back to z-index 1 before the new one
				// is raised to 100, so only the selected marker is drawn on top.
				com.google.android.gms.maps.model.Marker lastSelected
					= memberMarkers.get(selectedJid);
				if(lastSelected != null) lastSelected.setZIndex(1f);
				
				selectedJid = addr;
				String nickName = (String) spinnerObj.get("nickname");
				//Let's check, if we have a latitude and longitude of the contact!
				selectedLatLng = null;
				// The own entry takes its position from myLatLng, which is fed by message 1.
				// Members take theirs from memberLatLngs, which is fed by message 2.
				if(addr.equals(actv5.accountInfo.getJid()))
				{
					selectedLatLng = myLatLng;
				}else{
				selectedLatLng = memberLatLngs.get(addr);
				}
				if(selectedLatLng == null) {
					//So we don't have a location. Let's inform the user!
					if(addr.equals(actv5.accountInfo.getJid()))
						Toast.makeText(GroupMapView.this,getResources().getString(R.string.ALERT_MYLOCNOTFOUND),Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(GroupMapView.this,getResources().getString(R.string.ALERT_LOCNOTFOUND1)+
						" "+nickName+
						getResources().getString(R.string.ALERT_LOCNOTFOUND2),
						Toast.LENGTH_SHORT).show();
					// Saves the current zoom before zooming out to 2, so it can be restored when a
					// located member is chosen. A zoom of 2 is already the zoomed-out one and is not saved.
					if(googleMap.getCameraPosition().zoom != 2f) {
						zoomLevel = googleMap.getCameraPosition().zoom;
					}
					googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(2f));
				}else{
				//We have a location. Now let's move the map to the selected location!
					com.google.android.gms.maps.model.Marker marker = memberMarkers.get(addr);
					if(marker != null){
						marker.setZIndex(100f);	
					}
				
					// A camera still at zoom 2 means the last choice had no location. In that case
					// the zoom saved then is restored before centering, for example going back
					// from 2 to a saved 15.
					if(googleMap.getCameraPosition().zoom == 2f){
						googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(zoomLevel));
					}
					googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(selectedLatLng));
				}
				//Hey, are we at the end of the list? Then we have to inhibit the next button!
				if(index == itemCount-1){
					try {
						// Choosing the own entry asks the session for a fresh own fix. The result
						// comes back as message 1.
						actv5.imSession.requestMyLocation();
					} catch (Exception e) {
						e.printStackTrace();
					}
					nextButton.setEnabled(false);
					prevButton.setEnabled(true);
				}else if(index == 0) //Inhibit previous button if at list start!
				{
					prevButton.setEnabled(false);
					nextButton.setEnabled(true);
				}else{
					prevButton.setEnabled(true);
					nextButton.setEnabled(true);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// The handler is installed here as well as in onMapReady, so session callbacks can reach
		// this screen before the map finishes loading.
		try{
			actv5.imSession.setHandler(messageHandler);

		}catch(Exception e){}
		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);
		// onMapReady is called later, when the map is ready. That is where the receiver and the
		// polling thread first start.
		mapView.getMapAsync(this);

		talkButton = (Button) findViewById(R.id.talkbtn);
		talkButton.setOnClickListener(talkClickListener);
		messageInput = (EditText) findViewById(R.id.editmsg);
		sendButton = (Button) findViewById(R.id.sendbtn);
		sendButton.setOnClickListener(talkClickListener);
		chatBox = (LinearLayout) findViewById(R.id.msgbox);

		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if(locationManager != null)
		{
			// A starting own position is taken only when AppConfig.locationMode is below 2.
			// Otherwise myLatLng stays null until message 1 arrives.
			Location location = AppConfig.locationMode < 2 ? AppUtils.getBestLocation(this) : null;
			if(location != null)
			{
				 myLatLng = new LatLng(location.getLatitude(),location.getLongitude());
			}
		}

		prevButton = (Button) findViewById(R.id.PrevButton);
		nextButton = (Button) findViewById(R.id.NextButton);
		
		prevButton.setOnClickListener(navClickListener);
		nextButton.setOnClickListener(navClickListener);
		// Index 0 is the initial selection, so Previous starts disabled. Next stays enabled.
		prevButton.setEnabled(false);	
	
		try {
			adView = (AdView)this.findViewById(R.id.adView);	
			adView.setVisibility(View.GONE);
			adView.setAdListener(new AdLoadListener(this));

			// With the "isNPA" consent flag set, the request carries npa=1 through the AdMob
			// adapter extras, which asks for non-personalized ads.
			SharedPreferences settings = getSharedPreferences("myads_consent",Activity.MODE_PRIVATE);
			boolean isNPA = settings.getBoolean("isNPA",false);
			if(isNPA){
				Bundle extras = new Bundle();
				extras.putString("npa","1");
				AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class,extras).build();
				adView.loadAd(adRequest);					
			}else{
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
			}
		}
		 catch(Exception e) {}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.backmenu,menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Any failure here, including an adView that was never found, is swallowed so destruction
		// still reaches the map view.
		try{adView.destroy();}catch(Exception e){}
		super.onDestroy();

		mapView.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		mapView.onLowMemory();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int miId = item.getItemId();
		if(miId == R.id.menuBack){
			finish();
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Tells the service this screen has gone to the background. onResume reports the opposite.
		myservice.updateBackgroundCount(true);
		mapView.onPause();

		try {
			if(messageReceiver != null)	{
				unregisterReceiver(messageReceiver);
				messageReceiver = null;
			}
		} catch (Exception e) {}

		
		// Interrupting ends the polling loop through its sleep. The field is nulled so onStop does
		// not interrupt it again and onResume can start a new one.
		if(this.refreshThread != null){
			try{
			this.refreshThread.interrupt();
			this.refreshThread = null;
			}catch(Exception e){}
		}
		// Remembers the zoom across a pause; the zoomed-out 2 is not saved, as in onItemSelected.
		if (googleMap != null && googleMap.getCameraPosition().zoom != 2f) zoomLevel = googleMap.getCameraPosition().zoom;

	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();

		AppUtils.lockOrientation(this);
		myservice.updateBackgroundCount(false);

		// Until a member is selected, the chat target is the first member in set iteration order.
		// This throws if the group set is empty.
		if (selectedJid == null) selectedJid = groupJids.iterator().next();

		// Runs only after the first showing. The receiver is re-registered only once the map
		// exists, but a new polling thread is always started.
		if(!firstResume)
		{
			if(googleMap != null)
				{
			IntentFilter filter = new IntentFilter(messageEventReceiver.messageEvent);
			messageReceiver =  new messageEventReceiver(messageHandler);
			registerReceiver(messageReceiver,filter);
		}		

		refreshThread = new Thread(new Runnable(){
			public void run(){
				try{
				while(true){
					Iterator<String> it = groupJids.iterator();
					while(it.hasNext()){
						actv5.imSession.requestLocation(it.next());
					}
					Thread.sleep(actv5.accountInfo.getUpdateInterval());
				}
				}catch(Exception e){}
			}
		});
		refreshThread.start();
		
		}
		// Set after the check, so only the very first resume leaves setup to onMapReady.
		firstResume = false;

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		mapView.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();
		mapView.onStop();	

		try {
			if(messageReceiver != null)
				unregisterReceiver(messageReceiver);
		} catch (Exception e) {}
		
		if(this.refreshThread != null){
			try{
			this.refreshThread.interrupt();
			this.refreshThread = null;
			}catch(Exception e){}
		}
		// Undoes the orientation lock taken in onCreate and onResume while the screen is not
		// visible.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	View.OnClickListener talkClickListener =  new View.OnClickListener(){
		public void onClick(View v){
			// One listener serves two buttons. The talk button toggles the chat panel and swaps
			// its drawable; the send button sends the typed text.
			if(v.getId() == talkButton.getId()){
				if(!talkOpen)
				{
					talkButton.setBackgroundResource(R.drawable.talkbtn3);
					chatBox.setVisibility(View.VISIBLE);
					messageInput.requestFocus();
					talkOpen = true;
				}
				else{
					talkButton.setBackgroundResource(R.drawable.talkbtn2);
					chatBox.setVisibility(View.GONE);
					talkOpen = false;
					try {
						InputMethodManager imm =
								(InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
					} catch (Exception e) {
					}
				}
			}
			else if(v.getId() == sendButton.getId())
			{
				if(messageInput.getText().toString().length() > 0)		
				{					
					// Without a session the message is neither stored nor cleared, and the user is told.
					try{actv5.imSession.sendMessage(messageInput.getText().toString(), selectedJid);}
					catch(Exception e){Toast.makeText(GroupMapView.this,getResources().getString(R.string.PROMPT_NETWORKERROR),Toast.LENGTH_SHORT).show(); return;}
					// Stored as an outgoing message to selectedJid only after sendMessage returned
					// without an exception.
					AppUtils.storeChatMessage(GroupMapView.this,messageInput.getText().toString(), selectedJid, null, true);						
					messageInput.setText("");
					try{
						InputMethodManager imm =
								(InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);}
					catch(Exception e){}
				}
			}
		}
	};


	/**
	 * Receives IM session and broadcast events on the main thread. The codes handled are 20 (place
	 * received), 2 (member location), 5 (chat message), 8 (grant request) and 1 (own location).
	 * Cases that return early skip the super call at the end.
	 */
	public Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;	

			switch(what)
			{
			case 20:{
				// obj holds the sender address and the received place
				Object[] data = (Object[]) msg.obj;
				String addr = (String) data[0];
				PlaceInfo p = (PlaceInfo) data[1];
				SQLiteDatabase db = new UserDbHelper(GroupMapView.this).getWritableDatabase();
				// Places are de-duplicated by title. A place whose name already exists in MyPlace
				// is dropped without a notification.
				Cursor cs = db.query("MyPlace", new String[]{"name"}, "name=?", new String[]{p.getTitle()}, null, null, null);
				if(cs.getCount() > 0)
				{
					cs.close();
					db.close();
					return;
				}
				ContentValues cv = new ContentValues();
				cv.put("name",p.getTitle());
				cv.put("longitude",p.getLongitude());
				cv.put("latitude",p.getLatitude());
				cv.put("address", p.getAddress());
				cv.put("phone", p.getPhone());
				if(p.getPhoto() != null)
				{
					try{
						byte[] blob = Base64Codec.decode(p.getPhoto().toCharArray());
						cv.put("photo", blob);
					}catch(Exception e){e.printStackTrace();}
				}

				// The new row id is reused as the notification id and as part of the PendingIntent
				// action.
				long placeId = db.insert("MyPlace",null,cv);			
				cs.close();
				db.close();
				Map<String,Object> item = new HashMap<String,Object>();
				Object iconObj = p.getPhoto() != null ?
						p.getPhoto() : Integer.valueOf(R.drawable.pnglogo);				
				item.put("icon", iconObj);
				item.put("name", p.getTitle());
				item.put("pid", placeId);
				item.put("longitude",p.getLongitude());
				item.put("latitude",p.getLatitude());
				item.put("address", p.getAddress());
				item.put("phone", p.getPhone());
				Intent intent = new Intent();
				intent.setClassName("cynotor.sn.immnavigatorexlite",PlaceMap.class.getName());
				intent.putExtra("place",p);
				
				// Intents that differ only in extras compare as equal, so with request code 0 they
				// would share one PendingIntent. A time-stamped action keeps each notification
				// opening its own place.
				String actionPrefix = "from"+System.currentTimeMillis();
				intent.setAction(actionPrefix+placeId);
				int extraFlag = 0;
				// FLAG_IMMUTABLE is added only from API 26. Older versions pass 0.
				if(Build.VERSION.SDK_INT >= 26){
					extraFlag = PendingIntent.FLAG_IMMUTABLE;
				}
				PendingIntent pendingIntent = PendingIntent.getActivity(GroupMapView.this,0, intent,
						   extraFlag);
				Contact sender = actv5.contacts.get(addr);
				String verb = "";

				// For Portuguese locales the sender name is preceded by the article "O ".
				if(Locale.getDefault().getLanguage().equals("pt"))
					verb = "O ";
				AppUtils.showNotification(GroupMapView.this, "PLACE", (int)placeId, "message",
						getResources().getString(R.string.NOTIFICATION_PLACERECEIVE)+"-"+p.getTitle(),
						getResources().getString(R.string.NOTIFICATION_PLACERECEIVE),
						verb+sender.getName()+" "+getResources().getString(R.string.NOTIFICATION_SENDPROMPT),
						pendingIntent);
			}
			break;
			// Member location update. ContactInfo is reused as a carrier: getName holds the sender
			// address, getLatitude the latitude and getLongitude the longitude, each as text. Senders
			// that are not in the group are ignored.
			case 2:
			{
				ContactInfo c = (ContactInfo) msg.obj;
				if(memberLatLngs.containsKey(c.getName()))
				{
					double lat = Double.parseDouble(c.getLatitude());
					double lng = Double.parseDouble(c.getLongitude());
					LatLng loc = new LatLng(lat,lng);
					// A fix of exactly 0,0 is treated as "no location" and does not create or move
					// a marker.
					if(loc.latitude != 0 || loc.longitude != 0)
					{
					memberLatLngs.put(c.getName(), loc);

					String addr = c.getName();
					com.google.android.gms.maps.model.Marker marker = memberMarkers.get(addr);
					if(marker == null)
					{
						Bitmap markerBitmap = createMarkerBitmap(addr);
						// A marker image that could not be built falls back to the plain 32 dp people icon.
						if(markerBitmap == null) {
							Bitmap people = BitmapFactory.decodeResource(getResources(), R.drawable.people);
							// Scaled so its height is the 32 dp target with the aspect kept. For
							// example, a 40x80 icon with a 64 px target gives 64 * 40 / 80 = 32 px
							// width.
							markerBitmap = Bitmap.createScaledBitmap(people, people.getWidth() * AppUtils.roundScale(32, density) / people.getHeight(), AppUtils.roundScale(32, density), true);
						}
						// Anchor (0.5, 1) puts the bottom center of the image, the foot of the
						// person icon, on the member's coordinates, with the name label above.
						marker = 
							googleMap.addMarker(		
									new MarkerOptions()
									.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(markerBitmap))
									.anchor(0.5f, 1f)
									.position(new LatLng(loc.latitude,loc.longitude)));	
						memberMarkers.put(addr, marker);
					}
					else
					{
						marker.setPosition(loc);
					}
					if(c.getName().equals(selectedJid)){
						marker.setZIndex(100f);
					}
					}
					if(c.getName().equals(selectedJid))
					{
						// A null selectedLatLng means the selection had no fix and the camera was
						// zoomed out. The first fix zooms back in to 17 before centering.
						if(selectedLatLng == null){
							googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(17f));						
						}
						selectedLatLng = loc;
						googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(selectedLatLng));
					
					}
				}
				
			}
			break;
			case 5:
			{
				// values[0] is the sender address and values[2] the message text. The message is
				// only shown as a toast here, not stored.
				String[] values = (String[]) msg.obj;
				String addr = values[0];
				Contact c = actv5.contacts.get(addr);
				String photo = c.getAvatar();
				String nickname = c.getName();
				String messageTxt = values[2];
				AppUtils.showMessageToast(GroupMapView.this,nickname,photo,messageTxt);
			}
			break;
			case 8:
			{
				String addr = (String) msg.obj;				
				try {					
					// Throwable is caught so a failing prompt cannot break the handler loop.
					AppUtils.showGrantPrompt(addr,GroupMapView.this);
				} catch (Throwable e) {
					e.printStackTrace();
				}

			}
			break;
			case 1:
			{
				Location loc = (Location) msg.obj;
				
				if(loc != null) {
					
					String provider = loc.getProvider();
					// Network-provider fixes are ignored for 60 seconds after
					// myservice.lastSyncTime. GPS fixes, or those with no provider, are always
					// taken.
					if(provider != null && provider.equals(LocationManager.NETWORK_PROVIDER) && System.currentTimeMillis() - myservice.lastSyncTime <= 60000)
					{
						return;
					}
					
					myLatLng = new LatLng(loc.getLatitude(),loc.getLongitude());
					
					String addr = actv5.accountInfo.getJid();
					com.google.android.gms.maps.model.Marker marker = memberMarkers.get(addr);
					if(marker == null)
					{
						Resources r = getResources();
						float scale = r.getDisplayMetrics().density;
						Matrix matrix = new Matrix();
						Bitmap imageContent = BitmapFactory.decodeResource(r, R.drawable.people_me);
						// Uniform scale to a 32 dp height. For example, with a 64 px target, a 48
						// px tall icon is scaled by 64/48.
						float scaleH = (float)AppUtils.roundScale(32, scale) / imageContent.getHeight();
						matrix.postScale(scaleH, scaleH);
						Bitmap newBm = Bitmap.createBitmap(imageContent,0,0,imageContent.getWidth(),imageContent.getHeight(),matrix,true);
						marker = 
							googleMap.addMarker(		
									new MarkerOptions()
									.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(newBm))
									.anchor(0.5f, 1f)
									.position(new LatLng(myLatLng.latitude,myLatLng.longitude)));	
						memberMarkers.put(addr, marker);
					}
					else
					{
						marker.setPosition(myLatLng);
					}
					
					// The camera follows the own position only while the own entry is selected.
					// Unlike member updates, it does not change the zoom.
					if(actv5.accountInfo.getJid().equals(selectedJid))
					googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(myLatLng));
				}
			}
			break;
			}
		
			super.handleMessage(msg);
		}
	};

	private View.OnClickListener navClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v) {
			switch(v.getId())
			{
			case R.id.PrevButton:
			{
				int lastSelected = memberSpinner.getSelectedItemPosition();
				// No bounds check is needed here because onItemSelected disables Previous at index
				// 0 and Next at the last index.
				memberSpinner.setSelection(lastSelected-1);

			}
			break;
			case R.id.NextButton:
			{
				int lastSelected = memberSpinner.getSelectedItemPosition();
				memberSpinner.setSelection(lastSelected+1);


			}
			break;
			}
		}

	};

	/**
	 * Builds a marker image with the nickname on top, a 3 dp gap, and the face below. Members with
	 * a photo get the photo above the generic person icon. Any failure returns null, which the
	 * caller replaces with the plain person icon.
	 */
	private Bitmap createMarkerBitmap(String addr){
		// A null contact throws before the try block, so only failures after this line fall back
		// to null.
		Contact c = actv5.contacts.get(addr);
		String photo = c.getAvatar();

		try {
			if(photo != null)
			{
				float density = getResources().getDisplayMetrics().density;
				Bitmap markerBitmap = null;
				
				Matrix matrix = new Matrix();
				Bitmap markerFace0 = BitmapFactory.decodeResource(getResources(), R.drawable.people);				
				// Both pictures are brought to the same 32 dp target. The person icon is scaled by
				// height; the photo is scaled by its longer side, so it fits in a 32 dp square.
				float scaleHeight = ((float)AppUtils.roundScale(32, density)) / markerFace0.getHeight();
				matrix.postScale(scaleHeight, scaleHeight);
				markerFace0 = Bitmap.createBitmap(markerFace0,0,0,markerFace0.getWidth(),markerFace0.getHeight(),matrix,true);
				
				
				byte[] dec = Base64Codec.decode(photo.toCharArray());
				Bitmap userIcon = BitmapFactory.decodeByteArray(dec,0,dec.length);
				Matrix matrix1 = new Matrix();
				// For example, with a 64 px target a 100x200 photo is taller than wide, so the
				// scale is 64/200 = 0.32 and it becomes 32x64. A 200x100 photo becomes 64x32.
				float scaleHeight1 = (float)AppUtils.roundScale(32, density) / userIcon.getWidth(); 
				if(userIcon.getHeight() > userIcon.getWidth())
					scaleHeight1 = (float)AppUtils.roundScale(32, density) / userIcon.getHeight();
				matrix1.postScale(scaleHeight1, scaleHeight1);
				Bitmap markerFace1 =  Bitmap.createBitmap(userIcon,0,0,userIcon.getWidth(),userIcon.getHeight(),matrix1,true);
				// Canvas height is photo height plus person icon height plus a 3 dp gap. Its width
				// is the wider of the two.
				markerBitmap = Bitmap.createBitmap(Math.max(markerFace1.getWidth(), markerFace0.getWidth()),markerFace1.getHeight()+markerFace0.getHeight()+AppUtils.roundScale(3, density), Bitmap.Config.ARGB_8888);
				Canvas cas = new Canvas(markerBitmap);
				
				// The face is as wide as the wider of photo and person icon; the narrower one is
				// centered.
				int offsetX = (markerBitmap.getWidth() - markerFace0.getWidth()) / 2;
				int offsetY = markerFace1.getHeight() + AppUtils.roundScale(3, density);
				cas.drawBitmap(markerFace0,null,new Rect(offsetX, offsetY,offsetX+markerFace0.getWidth(),offsetY+markerFace0.getHeight()),null);
				int offsetPhoto = (markerBitmap.getWidth() - markerFace1.getWidth()) / 2;
				cas.drawBitmap(markerFace1,null,new Rect(offsetPhoto, 0,offsetPhoto+markerFace1.getWidth(),
						0+markerFace1.getHeight()),null);
				cas.save();
				cas.restore();				

				Paint pt = new Paint();
				pt.setColor(Color.WHITE);
				pt.setAntiAlias(true);
				pt.setTypeface(Typeface.DEFAULT_BOLD);
				pt.setColor(0xff237fb3);
				pt.setTextSize(AppUtils.roundScale(14, density));
				pt.setAntiAlias(true);
				pt.setTypeface(Typeface.DEFAULT_BOLD);
				String nickname = c.getName();
				// Per-character widths are each rounded up and summed, so the label bitmap is
				// never narrower than the drawn text. An empty nickname gives width 0, and
				// createBitmap rejects that, which sends this path to the catch.
				float[] stringWidth = new float[nickname.length()];
				int actualNameWidth = 0;
				pt.getTextWidths(nickname, stringWidth);
				for(int i = 0;i < stringWidth.length;++i)
				{
					actualNameWidth += Math.ceil(stringWidth[i]);

				}
				Bitmap nameBitmap = Bitmap.createBitmap(actualNameWidth,AppUtils.roundScale(16, density),Bitmap.Config.ARGB_8888);
				Canvas c1 = new Canvas(nameBitmap);
				// Drawn with its baseline at 14 dp inside a 16 dp tall bitmap, leaving 2 dp for
				// descenders.
				c1.drawText(nickname, 0, AppUtils.roundScale(14, density), pt);
				c1.save();
				c1.restore();

				int widthMax = nameBitmap.getWidth() < markerBitmap.getWidth() ? markerBitmap.getWidth() :
					nameBitmap.getWidth();
				// The final image stacks the name, a 3 dp gap and the face block. The narrower of
				// label and face is centered horizontally.
				Bitmap newBm = Bitmap.createBitmap(widthMax,markerBitmap.getHeight()+nameBitmap.getHeight()+AppUtils.roundScale(3, density),Bitmap.Config.ARGB_8888);
				Canvas newC =  new Canvas(newBm);
				if(markerBitmap.getWidth() < widthMax)
				{
					int offMHorizontal = (widthMax - markerBitmap.getWidth()) / 2;
					int offMVertical = nameBitmap.getHeight() + AppUtils.roundScale(3, density);
					newC.drawBitmap  (markerBitmap,null,new Rect(offMHorizontal,offMVertical,markerBitmap.getWidth()+offMHorizontal,markerBitmap.getHeight()+offMVertical),null);					
					newC.drawBitmap(nameBitmap,null,new Rect(0,0,nameBitmap.getWidth(),nameBitmap.getHeight()),null);
					c1.save();
					c1.restore();
				}
				else
				{
					int offYMBitmap  = nameBitmap.getHeight() + AppUtils.roundScale(3, density);
					newC.drawBitmap(markerBitmap, null,new Rect(0,offYMBitmap,0+markerBitmap.getWidth(),offYMBitmap+markerBitmap.getHeight()),null);
					int offNBitmap = (widthMax - nameBitmap.getWidth()) / 2;
					newC.drawBitmap(nameBitmap, null,new Rect(offNBitmap,0,offNBitmap+nameBitmap.getWidth(),0+nameBitmap.getHeight()),null);
					c1.save();
					c1.restore();
				}
				return newBm;

			}
			else
			{
				// Without a photo the face is just the person icon at a 32 dp height. The name
				// label is then stacked the same way as in the photo branch.
				float density = getResources().getDisplayMetrics().density;
				Resources r = getResources();                 
				Matrix matrix = new Matrix();
				Bitmap markerFace1 = BitmapFactory.decodeResource(r, R.drawable.people);				
				float scaleHeight1 = ((float)AppUtils.roundScale(32, density)) / markerFace1.getHeight();
				
				matrix.postScale(scaleHeight1, scaleHeight1);
				markerFace1 = Bitmap.createBitmap(markerFace1,0,0,markerFace1.getWidth(),markerFace1.getHeight(),matrix,true);
				
				Paint pt = new Paint();
				pt.setColor(Color.WHITE);
				pt.setAntiAlias(true);
				pt.setTypeface(Typeface.DEFAULT_BOLD);
				pt.setColor(0xff237fb3);
				pt.setTextSize(AppUtils.roundScale(14, density));
				pt.setAntiAlias(true);
				pt.setTypeface(Typeface.DEFAULT_BOLD);
				String nickname = c.getName();
				float[] stringWidth = new float[nickname.length()];
				int actualNameWidth = 0;
				pt.getTextWidths(nickname, stringWidth);
				for(int i = 0;i < stringWidth.length;++i)
				{
					actualNameWidth += Math.ceil(stringWidth[i]);

				}
				Bitmap nameBitmap = Bitmap.createBitmap(actualNameWidth,AppUtils.roundScale(16, density),Bitmap.Config.ARGB_8888);
				Canvas c1 = new Canvas(nameBitmap);
				c1.drawText(nickname, 0, AppUtils.roundScale(14, density), pt);
				c1.save();
				c1.restore();

				// For example, a 90 px label over a 40 px icon gives a 90 px wide canvas with the
				// icon offset by (90 - 40) / 2 = 25 px.
				int widthMax = nameBitmap.getWidth() < markerFace1.getWidth() ? markerFace1.getWidth() :
					nameBitmap.getWidth();
				Bitmap newBm = Bitmap.createBitmap(widthMax,markerFace1.getHeight()+nameBitmap.getHeight()+AppUtils.roundScale(3, density),Bitmap.Config.ARGB_8888);
				Canvas newC =  new Canvas(newBm);
				if(markerFace1.getWidth() < widthMax)
				{
					int offMHorizontal = (widthMax - markerFace1.getWidth()) / 2;
					int offMVertical = nameBitmap.getHeight() + AppUtils.roundScale(3, density);
					newC.drawBitmap  (markerFace1,null,new Rect(offMHorizontal,offMVertical,markerFace1.getWidth()+offMHorizontal,markerFace1.getHeight()+offMVertical),null);					
					newC.drawBitmap(nameBitmap,null,new Rect(0,0,nameBitmap.getWidth(),nameBitmap.getHeight()),null);
					c1.save();
					c1.restore();
				}
				else
				{
					int offYMBitmap  = nameBitmap.getHeight() + AppUtils.roundScale(3, density);
					newC.drawBitmap(markerFace1, null,new Rect(0,offYMBitmap,0+markerFace1.getWidth(),offYMBitmap+markerFace1.getHeight()),null);
					int offNBitmap = (widthMax - nameBitmap.getWidth()) / 2;
					newC.drawBitmap(nameBitmap, null,new Rect(offNBitmap,0,offNBitmap+nameBitmap.getWidth(),0+nameBitmap.getHeight()),null);
					c1.save();
					c1.restore();
				}
				return newBm;
			}

			}catch (Exception e) {
				e.printStackTrace();				
				return null;
		}
	}
}
