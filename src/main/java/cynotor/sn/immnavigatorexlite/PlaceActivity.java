/*
 * Shows a map page in a WebView for the place search passed in the "place" extra, and handles chat
 * and place events while the activity is visible. onCreate reads a page, puts the current
 * coordinates and the escaped search term into it, loads it, then requests a banner ad. onResume
 * registers a broadcast receiver and gives the IM session the same messageHandler, so both routes
 * post to one handler. onPause undoes the registration. Place messages are saved to the MyPlace
 * table and raised as notifications that open PlaceMap.
 */
package cynotor.sn.immnavigatorexlite;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PlaceActivity extends Activity{
	
	WebView  webView;
	String pageHtml;
	/**
	 * Set only by message 2; nothing else in this activity reads it.
	 */
	private ContactInfo contactInfo;
	AdView adView;

	/**
	 * Non-null only between onResume and the next onPause, which unregisters it and clears the
	 * field.
	 */
	messageEventReceiver receiver = null;
	
	/**
	 * Runs on the main thread. msg.what selects the event: 2 stores the contact info, 5 shows a chat
	 * notification, 8 shows a message, 20 saves a received place, 90 shows an error picked by
	 * arg1. Any exception is only printed.
	 */
	public Handler messageHandler=new Handler()
    {

		public void handleMessage(Message msg)
		{
				try{
				switch (msg.what)
				{
				
				case 2:
				{
				
					// Message 2 only replaces the reference; nothing is shown.
					contactInfo = (ContactInfo)msg.obj;
					break;
				}
				case 5:
				{
					// Element 0 is the contact id and element 2 the text; element 1 is not read.
					// An id missing from actv5.contacts gives a null Contact, and the outer catch
					// absorbs the resulting exception.
					String[] notificationInfo = (String[])msg.obj;
					String contactID = notificationInfo[0];
					Contact contactSelected = actv5.contacts.get(contactID);
					String contactPhoto = contactSelected.getAvatar();
					String contactName = contactSelected.getName();
					String message = notificationInfo[2];
					AppUtils.showMessageToast(PlaceActivity.this, contactName,contactPhoto,message);
					break;
				}
				case 8:
				{
					String jid = (String)msg.obj;
					try {
						AppUtils.showGrantPrompt(jid,PlaceActivity.this);
					} catch (Throwable ex) {
						ex.printStackTrace();
					}
					break;
				}
				case 20:
				{
					// msg.obj is an Object[] holding the sender's contact id at index 0 and the
					// PlaceInfo at index 1.
					PlaceInfo pinfo = (PlaceInfo)((Object[])msg.obj)[1];
					String contactid = (String)((Object[])msg.obj)[0];
					
					UserDbHelper dbHelper = new UserDbHelper(PlaceActivity.this);
					SQLiteDatabase db = dbHelper.getWritableDatabase();
				    // Places are de-duplicated by title alone. A null title is queried as the text
				    // "null" because of String.valueOf.
				    Cursor cursor = db.query("MyPlace", new String[]{"name"}, 
				    							"name=?", new String[]{String.valueOf(pinfo.getTitle())}, null, null, null);
						
				    // A place already stored under that name is dropped without a notification.
				    if(cursor.getCount()>0)
				    {
				    	cursor.close();
						db.close();
						break;
				    }
					ContentValues contentV = new ContentValues();
					contentV.put("name", pinfo.getTitle());
					contentV.put("longitude", pinfo.getLongitude());
					contentV.put("latitude", pinfo.getLatitude());
					contentV.put("address", pinfo.getAddress());
					contentV.put("phone", pinfo.getPhone());
					
					if(pinfo.getPhoto()!=null)
					{
						try {
							// The photo arrives as Base64 text and is stored as decoded bytes. If
							// decoding fails, the row is still inserted without a photo.
							contentV.put("photo", Base64Codec.decode(pinfo.getPhoto().toCharArray()));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					long placeid = db.insert("MyPlace", null, contentV);
					cursor.close();
					db.close();
					Map<String, Object> naviPlace = new HashMap<String, Object>();
					if(pinfo.getPhoto()!=null)
						naviPlace.put("icon", pinfo.getPhoto());
					else
						naviPlace.put("icon", R.drawable.pnglogo);
					
					naviPlace.put("name", pinfo.getTitle());
					naviPlace.put("pid", placeid);
					naviPlace.put("longitude", pinfo.getLongitude());
					naviPlace.put("latitude", pinfo.getLatitude());
					naviPlace.put("address", pinfo.getAddress());
					naviPlace.put("phone", pinfo.getPhone());
					
					// The action makes each PendingIntent distinct, even though every request code
					// is 0. Intents that differ only in extras count as equal, so without it a
					// later notification would reuse an earlier one's intent. For example, millis
					// 1000 and placeid 7 give "from10007".
					String actionstr = "from"+System.currentTimeMillis();
					Intent intent = new Intent();
					intent.setClassName("cynotor.sn.immnavigatorexlite", PlaceMap.class.getName());
					intent.putExtra("place", pinfo);

					final int flags;
					 // Android 8.0 (API 26) and later get an immutable PendingIntent; older
					 // versions use no flags.
					 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						    flags = PendingIntent.FLAG_IMMUTABLE;
						} else {
						    flags = 0;
						 }
					intent.setAction(actionstr+placeid);
					PendingIntent pendingIntent = PendingIntent.getActivity(PlaceActivity.this, 0, intent,flags);
					Contact sender = actv5.contacts.get(contactid);
					String senderName = sender.getName();
					// Portuguese locales get an "O " prefix in front of the sender name.
					String value = Locale.getDefault().getLanguage().equals("pt")?"O ":"";
					
					// The notification id is the new row id, so each saved place gets its own
					// notification slot.
					AppUtils.showNotification(PlaceActivity.this, "PLACE", (int)placeid, "message", 
							PlaceActivity.this.getResources().getString(R.string.NOTIFICATION_PLACERECEIVE)+"-"+pinfo.getTitle(),
							PlaceActivity.this.getResources().getString(R.string.NOTIFICATION_PLACERECEIVE),
							value+senderName+" "+PlaceActivity.this.getResources().getString(R.string.NOTIFICATION_SENDPROMPT),pendingIntent);
					break;
				}
				case 90:
				{
					// Codes 1, 3 and 4 show the network-error text, and codes 2, 6 and 7 show the
					// not-found text. Any other code shows nothing.
					switch(msg.arg1)
					{
						case 1:
						{
							AppUtils.showAlert(PlaceActivity.this, PlaceActivity.this.getResources().getString(R.string.ALERT_ALERT), PlaceActivity.this.getResources().getString(R.string.PROMPT_NETWORKERROR));
							break;
						}
						case 2:
						{
							AppUtils.showAlert(PlaceActivity.this, PlaceActivity.this.getResources().getString(R.string.ALERT_ALERT), PlaceActivity.this.getResources().getString(R.string.Search_NOTFOUNT));
							break;
						}
						case 3:
						{
							AppUtils.showAlert(PlaceActivity.this, PlaceActivity.this.getResources().getString(R.string.ALERT_ALERT), PlaceActivity.this.getResources().getString(R.string.PROMPT_NETWORKERROR));
							break;
						}
						case 4:
						{
							AppUtils.showAlert(PlaceActivity.this, PlaceActivity.this.getResources().getString(R.string.ALERT_ALERT), PlaceActivity.this.getResources().getString(R.string.PROMPT_NETWORKERROR));
							break;
						}
						case 6:
						{
							AppUtils.showAlert(PlaceActivity.this, PlaceActivity.this.getResources().getString(R.string.ALERT_ALERT), PlaceActivity.this.getResources().getString(R.string.Search_NOTFOUNT));
							break;
						}
						case 7:
						{
							AppUtils.showAlert(PlaceActivity.this, PlaceActivity.this.getResources().getString(R.string.ALERT_ALERT), PlaceActivity.this.getResources().getString(R.string.Search_NOTFOUNT));
							break;
						}
					}
					break;
				}
				}
				}catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
    };
	private View.OnClickListener backClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	switch(v.getId())
        	{
        	case R.id.backbtn:
        	{
        		PlaceActivity.this.finish();
        		break;
        	}
        	}
        }

    };
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// A custom title must be requested before setContentView, and its layout set after it.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.searchmap);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.backnavigationbar);
		
		Button backbtn = (Button)findViewById(R.id.backbtn);
        backbtn.setOnClickListener(backClickListener);
		
		webView =(WebView) findViewById(R.id.placewebview);
		webView.setFocusable(false);
		webView .getSettings().setJavaScriptEnabled(true);
		
		// Page script can call this activity's public methods under the name "myapp".
		webView.addJavascriptInterface(this, "myapp");
		webView.setWebChromeClient(new WebChromeClient(){ 
            public void onProgressChanged(WebView view, int progress) 
            {
               
            }  
        });
        byte[]buff;
        Location gpslocation = null;
		try {
			InputStream local = null;
			buff = new byte[local.available()];
			local.read(buff);
			local.close();
			pageHtml = new String(buff, "UTF-8");
			// The last location is looked up only while locationMode is below 2. Otherwise
			// gpslocation stays null, so the error dialog shows and onCreate returns before the
			// page and ads load.
			if(AppConfig.locationMode<2)
				gpslocation = AppUtils.getBestLocation(PlaceActivity.this);
			if(gpslocation==null){
				AppUtils.showAlertThenExit(this, getResources().getString(R.string.ALERT_ALERT),getResources().getString(R.string.PROMPT_LOCERROR_YOU));
				return;}
			Double longitude=gpslocation.getLongitude();
	        Double latitude=gpslocation.getLatitude();
	        
	        String place = getIntent().getStringExtra("place");
	        
	        // The fixed coordinate in the page text is replaced with the device location, written
	        // as latitude first and then longitude.
	        pageHtml = pageHtml.replace("LatLng(37.869085,-122.254775)", "LatLng("+latitude+","+longitude+")");
	        // Every "coffee" in the page becomes the escaped search term. If there is no "place"
	        // extra, escapeForScript returns null.
	        pageHtml = pageHtml.replace("coffee", escapeForScript(place));
			 webView.loadDataWithBaseURL("file://./", pageHtml, "text/html",
	              null ,null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try
		{
			adView = (AdView)findViewById(R.id.adView);
			adView.setVisibility(View.GONE);
			adView.setAdListener(new AdLoadListener(this));
			// The stored "isNPA" choice defaults to false. When it is true, the request carries
			// npa=1 through AdMobAdapter to ask for non-personalized ads.
			SharedPreferences adsConsent = getSharedPreferences("myads_consent", MODE_PRIVATE);
		    boolean isNPA = adsConsent.getBoolean("isNPA", false);
		    if (isNPA) {
		        Bundle extras = new Bundle();
		        extras.putString("npa", "1");
		        AdRequest request = new AdRequest.Builder()
		            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
		            .build();
		        adView.loadAd(request);
		    } else {
		    	adView.loadAd(new AdRequest.Builder().build());
		    }
		}catch(Exception ex)
		{
			
		}
		
		
	}
	private static String escapeForScript(String value) {
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (Character.isLetterOrDigit(c) || c == ' ')
				sb.append(c);
			else
				sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
		}
		return sb.toString();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with updateBackgroundCount(false) in onResume.
		myservice.updateBackgroundCount(true);
		
		try
		{
			if(receiver!=null)
			{
				// Unregistering here keeps broadcasts from reaching messageHandler while the
				// activity is paused.
				this.unregisterReceiver(receiver);
				receiver = null;
			}
		}catch(Exception ex)
		{
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try
		{
			// Paired with updateBackgroundCount(true) in onPause.
			myservice.updateBackgroundCount(false);
			IntentFilter msgeventfilter = new IntentFilter(messageEventReceiver.messageEvent);
			// A new receiver is created on each resume because onPause discards the old one.
			receiver = new messageEventReceiver(messageHandler);
			this.registerReceiver(receiver, msgeventfilter);
			// Session events go to this activity's handler while it is in front.
			actv5.imSession.setHandler(messageHandler);
		}catch(Exception ex)
		{
		}
	}
	@Override
	public void onStop() {
		super.onStop();
		try
		{
			if(receiver!=null)
			{
				// onPause has normally cleared receiver by now; any exception from unregistering
				// is ignored.
				this.unregisterReceiver(receiver);
			}
		}catch(Exception ex)
		{
		}
	}
	@Override
	public void onDestroy() {
		// If onCreate returned early, adView is still null; the catch absorbs that so
		// super.onDestroy still runs.
		try{adView.destroy();}catch(Exception ex){}
		super.onDestroy();
	}
	
}
