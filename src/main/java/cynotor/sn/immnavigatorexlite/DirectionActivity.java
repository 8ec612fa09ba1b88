/*
 * Shows a Maps v2 map of the user's position and, once a contact's location arrives, marks that
 * contact and starts turn-by-turn navigation to it. One Handler drives the screen. It is handed to
 * DirectionList and MapTabActv so they can post to it. Message 2 supplies a ContactInfo and, the
 * first time only, builds origin and destination and runs DirectionTask. That task posts 60 from
 * its background thread to place the marker and move the camera, then 61 from onPostExecute to
 * launch navigation. The MapView is detached in onCreate and onPause, reattached in onResume, and
 * is sent every lifecycle call. A banner ad is also loaded, non-personalised when the stored
 * consent flag asks for it.
 */
package cynotor.sn.immnavigatorexlite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;

public class DirectionActivity extends Activity implements OnMapReadyCallback
{
	/**
	 * Only checked for null in onMapReady; positions themselves come from
	 * AppUtils.getBestLocation.
	 */
	private LocationManager locationManager;

	private MapOverlay overlay;
	private MapController mapController;
	private LatLng origin = null;
	private LatLng destination = null;
	/**
	 * Index of the selected route step: sent to DirectionList as "select", replaced by message 22
	 * and reset to 0 by error code 4.
	 */
	private int stepIndex = 0;
	private Button prevButton;
	private Button nextButton;
	private Button locateButton;
	private GeoPlaceList placeList = null;
	private Button listButton = null;
	/**
	 * Set by message 2 and read by the locate button, which alerts while it is still null.
	 */
	private ContactInfo contact = null;
	ProgressDialog progressDialog;
	/**
	 * Cleared on the first message 2, so only that message computes a route; later ones just
	 * replace the contact.
	 */
	boolean needsLocation = true;
	AdView adView;
	
	//Google Map v2
	private com.google.android.gms.maps.GoogleMap googleMap = null;
	private MapView mapView = null;

	/**
	 * Formats as "lat,lon" with %f's six decimals in the default locale, e.g. 25.033, 121.5654
	 * gives "25.033000,121.565400"; null gives an empty string.
	 */
	private String formatLatLng(LatLng latlng)
	{
		String string = "";
		try
		{
			if(latlng != null)
			{
				string = String.format("%f,%f", latlng.latitude, latlng.longitude);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return(string);
	}
	
	@Override
	public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap)
	{
		this.googleMap = googleMap;
		
		googleMap.getUiSettings().setMapToolbarEnabled(false);
		
		float sf = this.getResources().getDisplayMetrics().density;
		Bitmap bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.people);		
		Matrix matrix = new Matrix();       
        // The ratio makes the icon's height equal to AppUtils.roundScale(32, density); e.g. a
        // target of 96 on a 64-pixel-high drawable scales both sides by 1.5.
        float ratio = (float)AppUtils.roundScale(32, sf) / bmp.getHeight();
        matrix.postScale(ratio, ratio);
        Bitmap peopleIcon = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        
		Location location = null;
		// Device location is read only in location modes below 2.
		if(this.locationManager != null && AppConfig.locationMode < 2)
		{
			location = AppUtils.getBestLocation(this);
		}
		
		// The user is marked only if a contact is already known and a fix exists; otherwise the
		// camera shows the whole world at zoom 2 around 0,0. Anchor 0.5,1 puts the icon's bottom
		// centre on the point.
		if(this.contact != null && location != null)
		{	
			//MARK YOU			
			googleMap.addMarker(
				new MarkerOptions()
					.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(peopleIcon))
					.anchor(0.5f, 1.0f)
					.position(new LatLng(location.getLatitude(), location.getLongitude()))
					);
			googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 17), new com.google.android.gms.maps.GoogleMap.CancelableCallback()
			{
				@Override
				public void onFinish()
				{
				}
				@Override
				public void onCancel()
				{
				}				
			});			
		}
		else
		{
			googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 2), new com.google.android.gms.maps.GoogleMap.CancelableCallback()
			{
				@Override
				public void onFinish()
				{
				}
				@Override
				public void onCancel()
				{
				}				
			});			
		}
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.direction);

		// Registered first so the list screen and the tab activity can post to this handler before
		// any user action.
		DirectionList.setHandler(this.handler);
		MapTabActv.setHandler(this.handler);

		this.locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

		this.listButton = new Button(this);
		// The custom background is applied only on API 11 and above.
		if(android.os.Build.VERSION.SDK_INT >= 11)
		{
			this.listButton.setBackgroundResource(R.drawable.color_button3);
		}
		this.listButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClassName("cynotor.sn.immnavigatorexlite", DirectionList.class.getName());
				// The list screen gets the route places and the current step so it can preselect
				// it.
				intent.putExtra("direction", placeList);
				intent.putExtra("select", stepIndex);
				startActivity(intent);
			}
		});

		this.locateButton = (Button)findViewById(R.id.myButton1);
		this.locateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A failed reconnect is only logged; the route is attempted anyway.
				try {actv5.imSession.ensureConnected();}
				catch(Exception e) {e.printStackTrace();}
					
				Location location = null;
				if(AppConfig.locationMode < 2)
				{
					location = AppUtils.getBestLocation(DirectionActivity.this);
				}
				if(location == null)
				{
					AppUtils.showAlert(DirectionActivity.this, getResources().getString(R.string.ALERT_ALERT), getResources().getString(R.string.PROMPT_LOCERROR_YOU));											
					return;
				}
				// origin is updated even when the contact check below then stops the click.
				origin = new LatLng(location.getLatitude(), location.getLongitude());
				if(contact == null)
				{
					AppUtils.showAlert(DirectionActivity.this, getResources().getString(R.string.ALERT_ALERT), getResources().getString(R.string.PROMPT_LOCERROR_CONTACT));											
					return;
				}
				// The contact's coordinates come from its latitude and longitude.
				// parseDouble throws if either one is not numeric.
				destination = new LatLng(Double.parseDouble(contact.getLatitude()), Double.parseDouble(contact.getLongitude()));
				if(origin!=null && destination != null)
				{
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setData(android.net.Uri.parse("http://maps.google.com/maps?f=d&saddr="+formatLatLng(origin)+"&daddr="+formatLatLng(destination)+"&hl=tw"));
					// Needs this activity to be embedded in a parent; the loop climbs to the
					// outermost activity, whose context shows the task's progress dialog.
					Activity activity = getParent();
					while(activity.getParent() != null)
					{
						activity = activity.getParent();
					}
					DirectionTask directionTask = new DirectionTask(activity, DirectionActivity.this.origin, DirectionActivity.this.destination, Color.BLUE);
					directionTask.execute();
				}
			}
		});
		// The shared dialog is built on the outermost parent's themed context, for the same reason
		// as in the locate button.
		Activity parent = this.getParent();
		while(parent.getParent() != null)
		{
			parent = parent.getParent();
		}
		Context context = AppUtils.withThemeContext(parent); 
		this.progressDialog = new ProgressDialog(context);
		this.progressDialog.setMessage(getResources().getString(R.string.PGOGRESS_WAIT));
		this.progressDialog.setIndeterminate(true);
		this.progressDialog.setCancelable(false);
		
		try
		{
			this.adView = (AdView) findViewById(R.id.adView);
			// The ad starts hidden; all ad setup errors are swallowed so the map still loads.
			this.adView.setVisibility(View.GONE);
			this.adView.setAdListener(new AdLoadListener(this));
			// When the stored consent flag isNPA is true, the request carries npa=1 to ask AdMob
			// for non-personalised ads.
			if(this.getSharedPreferences("myads_consent",Context.MODE_PRIVATE).getBoolean("isNPA", false)) {
				Bundle extras = new Bundle();
				extras.putString("npa", "1");
				AdRequest request = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
				this.adView.loadAd(request);
			}
			else {
				AdRequest request = new AdRequest.Builder().build();
				this.adView.loadAd(request);
			}
		}
		catch(Exception e)
		{
		}
		
		// Removed right away so that the first onResume finds no map2 view and attaches it,
		// calling mapView.onResume exactly then.
		this.mapView = (MapView) findViewById(R.id.map2);
		((RelativeLayout) findViewById(R.id.containerview)).removeView(mapView);
		
		this.mapView.onCreate(savedInstanceState);
		// Calls back onMapReady, which stores googleMap for the marker work of message 60.
		this.mapView.getMapAsync(this);
	}

	@Override
	protected void onDestroy()
	{
		// A missing or failing ad view must not block the rest of teardown.
		try { this.adView.destroy(); } catch(Exception e) {}
		super.onDestroy();
		this.mapView.onDestroy();
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first back press, not auto-repeat, closes this screen and reopens the main tabs
		// flagged to show an interstitial; the event is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			finish();
			Intent intent = new Intent();
			intent.setClassName("cynotor.sn.immnavigatorexlite", MainTabActv.class.getName());
			intent.putExtra("IMMShowInterstitial", true);
			startActivity(intent);
			return true;
		}
		return super.onKeyDown(keyCode, event);		
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		this.mapView.onLowMemory();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		this.mapView.onPause();
		RelativeLayout vg = (RelativeLayout) this.findViewById(R.id.containerview);
		// Detaching here pairs with onResume, which re-adds the view only while it is absent.
		vg.removeView(this.mapView);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		RelativeLayout vg = (RelativeLayout) this.findViewById(R.id.containerview);
		View mv = vg.findViewById(R.id.map2);
		// map2 is missing only after onCreate or onPause removed it, so mapView.onResume runs once
		// per pause.
		if(mv == null)
		{
			vg.addView(this.mapView);
			LinearLayout diractionbar = (LinearLayout) this.findViewById(R.id.diractionbar);
			// The map is added last and would cover the direction bar, so the bar is raised.
			diractionbar.bringToFront();
			this.mapView.onResume();
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		this.mapView.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		this.mapView.onStop();
	}	

	public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			// Error report; arg1 values outside 1 to 4 are ignored.
			case 90:
				switch(msg.arg1)
				{
				// Code 4 also resets the step controls, then falls through to the shared error
				// dialog. nextButton and prevButton are never assigned here, so they are skipped
				// while null.
				case 4:
					if(nextButton != null) nextButton.setEnabled(false);
					if(prevButton != null) prevButton.setEnabled(false);
					stepIndex = 0;
				case 1:
				case 2:
				case 3:
					AppUtils.showAlert(DirectionActivity.this, getResources().getString(R.string.PROMPT_DIRECTIONSFAIL_TITLE), getResources().getString(R.string.PROMPT_DIRECTIONERROR));
					break;
				}
				break;
			case 8:
				// The jid string is passed to the grant prompt; any Throwable is logged and
				// dropped.
				String jid = (String)msg.obj;
				try {AppUtils.showGrantPrompt(jid, DirectionActivity.this);}
				catch(Throwable e) {e.printStackTrace();}
				break;
			case 5:
				// Expects a String array: index 0 is a key that must exist in actv5.contacts,
				// index 2 is the text. key is then reused for the avatar.
				String[] moreInfo = (String[])msg.obj;
				String key = moreInfo[0];
				Contact contact = actv5.contacts.get(key);
				key =contact.getAvatar();
				String from = contact.getName();
				String info = moreInfo[2];
				AppUtils.showMessageToast(DirectionActivity.this, from, key, info);
				break;
			case 2:
				// The contact is replaced on every message 2, even after the route was already
				// started.
				DirectionActivity.this.contact = (ContactInfo)msg.obj;
				if(DirectionActivity.this.needsLocation)
				{
					// Cleared before the location check, so if no fix is found the route is not
					// retried here; the locate button does that.
					DirectionActivity.this.needsLocation = false;
					try {actv5.imSession.ensureConnected();}
					catch(Exception e) {e.printStackTrace();}

					Location location = null;
					
					int locationMode = AppConfig.locationMode;
			        if(locationMode < 2)
					{
						location = AppUtils.getBestLocation(DirectionActivity.this);
					}
					if(location == null)
					{
						AppUtils.showAlert(DirectionActivity.this, getResources().getString(R.string.ALERT_ALERT), getResources().getString(R.string.PROMPT_LOCERROR_YOU));											
						break;
					}
					DirectionActivity.this.origin = new LatLng(location.getLatitude(), location.getLongitude());
					if(DirectionActivity.this.contact != null)
					{
						// Same parse as the locate button; non-numeric coordinates throw here as
						// well.
						DirectionActivity.this.destination = new LatLng(Double.parseDouble(DirectionActivity.this.contact.getLatitude()), Double.parseDouble(DirectionActivity.this.contact.getLongitude()));
						if(origin!=null && destination != null)
						{
							Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW);
							intent.setData(android.net.Uri.parse("http://maps.google.com/maps?f=d&saddr="+formatLatLng(origin)+"&daddr="+formatLatLng(destination)+"&hl=tw"));
							Activity activity = getParent();
							while(activity.getParent() != null)
							{
								activity = activity.getParent();
							}
							DirectionTask directionTask = new DirectionTask(activity, DirectionActivity.this.origin, DirectionActivity.this.destination, Color.BLUE);
							directionTask.execute();
						}
					}
					else
					{
						AppUtils.showAlert(DirectionActivity.this, getResources().getString(R.string.ALERT_ALERT), getResources().getString(R.string.PROMPT_LOCERROR_CONTACT));											
					}
				}
				break;
			case 21:
				break;
			case 22:
				// Selection from DirectionList. With 5 places, index 4 enables both buttons and
				// then disables next, index 2 enables both, and index 0 disables prev and enables
				// next.
				stepIndex = ((Integer)msg.obj).intValue();
				if(stepIndex >= 1)
				{
					prevButton.setEnabled(true);
					nextButton.setEnabled(true);
				}
				if(stepIndex == (placeList.getPlaces().size()-1))
				{
					nextButton.setEnabled(false);
				}
				if(stepIndex == 0)
				{
					prevButton.setEnabled(false);
					nextButton.setEnabled(true);
				}
				// Converts degrees to the integer microdegrees GeoPoint needs, e.g. 25.033 becomes
				// 25033000.
				GeoPoint center = new GeoPoint((int)(placeList.getPlaces().get(stepIndex).getLatitude() * 1E6), (int)(placeList.getPlaces().get(stepIndex).getLongitude() * 1E6));
				mapController.animateTo(center);
				overlay.removeItem(stepIndex);
				break;
			case 60:
				try
				{
					LatLng destination = (LatLng)msg.obj;
					// Any failure, including googleMap still being null before onMapReady, is
					// caught and only logged.
					float sf = DirectionActivity.this.getResources().getDisplayMetrics().density;
					Bitmap bmp = BitmapFactory.decodeResource(DirectionActivity.this.getResources(), R.drawable.people);
					Matrix matrix = new Matrix();
			        float ratio = (float)AppUtils.roundScale(32, sf) / bmp.getHeight();
			        matrix.postScale(ratio, ratio);
			        Bitmap peopleIcon = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
					// MARK DESTINATION
					googleMap.addMarker(
						new MarkerOptions()
							.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(peopleIcon))
							.anchor(0.5f, 1.0f)
							.position(destination)
						);			
					// Zoom 17 centres closely on the destination.
					googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(destination, 17), new com.google.android.gms.maps.GoogleMap.CancelableCallback()
					{
						@Override
						public void onFinish()
						{
						}
						@Override
						public void onCancel()
						{
						}				
					});					
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}				
				break;
			case 61:
				// messageId always holds the map-not-installed message, so any failure shows that same
				// text.
				int messageId = R.string.ALERT_MAPNOTINSTALLED;
				try
				{
					LatLng destination = (LatLng)msg.obj;
					// Locale.US keeps a dot as the decimal separator in the navigation URI, e.g.
					// 25.033, 121.5654 gives "google.navigation:q=25.033000,121.565400".
					Uri uri = Uri.parse(String.format(java.util.Locale.US, "google.navigation:q=%.6f,%.6f", destination.latitude, destination.longitude));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					// Tries the Google Maps app first, then any app that handles the URI, and
					// shows an alert only if neither exists.
					intent.setPackage("com.google.android.apps.maps");
					if(getPackageManager().queryIntentActivities(intent , 0).size() > 0)
					{
						startActivity(intent);
					}
					else
					{
						intent = new Intent(Intent.ACTION_VIEW, uri);
						if(getPackageManager().queryIntentActivities(intent , 0).size() > 0)
						{
							startActivity(intent);
						}
						else
						{
							AppUtils.showAlert(DirectionActivity.this, getResources().getString(R.string.ALERT_ALERT), getResources().getString(R.string.ALERT_MAPNOTINSTALLED));
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					AppUtils.showAlert(DirectionActivity.this, getResources().getString(R.string.ALERT_ALERT), getResources().getString(messageId));
				}				
				break;
			case 31:
				// 31 shows and 32 dismisses the single shared wait dialog built in onCreate.
				progressDialog.show();
				break;
			case 32:
				progressDialog.dismiss();
				break;				
			}
		}
	};

	/**
	 * Places the destination on the map and then launches navigation to it, by posting messages 60
	 * and 61 to the activity's handler.
	 */
	class DirectionTask extends AsyncTask<Void, Void, Object[]>
	{
		Context context;
		LatLng destination;
		ProgressDialog dialog;
		
		/**
		 * Keeps only the context, used for its dialog, and the destination that both messages
		 * carry.
		 */
		public DirectionTask(Context context, LatLng origin, LatLng destination, int color)
		{
			this.destination = destination;
  			this.context = context;
		}

		@Override
        protected void onPreExecute()
		{
	        // The indeterminate wait dialog stays up until onPostExecute.
	        this.dialog = ProgressDialog.show(AppUtils.withThemeContext(this.context), null, this.context.getResources().getString(R.string.PGOGRESS_WAIT), true);
        }
		
		@Override
		protected Object[] doInBackground(Void... params)
		{
			Message message = new Message();
			message.what = 60;
			message.obj = this.destination;
			// Posts to the handler instead of touching the map from this worker thread; the
			// handler runs the marker work on the thread it was created on.
			DirectionActivity.this.handler.sendMessage(message);
			
			return(new Object[] {new Boolean(true)});
		}

		@Override
		protected void onPostExecute(Object[] params)
		{
			try
			{
				Message message = new Message();
				// Sent after message 60, so both sit in the same queue and the marker is placed
				// before navigation launches.
				message.what = 61;
				message.obj = this.destination;
				DirectionActivity.this.handler.sendMessage(message);
			}
			catch(Exception e) {e.printStackTrace();}                        
			finally
			{
				// In finally, so the dialog closes even if posting message 61 failed.
				try {this.dialog.dismiss();}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
