/*
 * Shows the device's latest latitude and longitude and lets the user switch the location mode, the
 * power-saving setting and, on API 23 and above, the battery-optimization prompt. onCreateView
 * builds the screen from the static AppConfig.locationMode and myservice.gpsAlwaysOn.
 * rowClickListener opens choice dialogs that change those same fields, restart updates through
 * actv5.imSession and save the choice in the "im_navigator" preferences. onResume starts updates
 * and registers a messageEventReceiver built with locationHandler, which writes new fixes into the
 * two coordinate views; onPause and onStop unregister it.
 */
package cynotor.sn.immnavigatorexlite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationInfoFragment extends Fragment {
	/**
	 * Bound in onCreateView and written later by locationHandler, so the view must be created
	 * before any fix message is handled.
	 */
	TextView latitudeText;
	TextView longitudeText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// With a null parent the root layout's own layout parameters are not applied from the
		// container.
		View locationInfoView = inflater.inflate(R.layout.locationinfo, null);
		// Both the LocMode and PowerSaveMode rows share rowClickListener, which tells them apart
		// by view id.
		LinearLayout locmodeButton = (LinearLayout)locationInfoView.findViewById(R.id.LocMode);
		locmodeButton.setOnClickListener(rowClickListener);
		LinearLayout powerSaveButton = (LinearLayout)locationInfoView.findViewById(R.id.PowerSaveMode);
		powerSaveButton.setOnClickListener(rowClickListener);
		latitudeText = (TextView)locationInfoView.findViewById(R.id.Latitude);
		longitudeText = (TextView)locationInfoView.findViewById(R.id.Longitude);
		LinearLayout backgroundSettingButton = (LinearLayout)locationInfoView.findViewById(R.id.BackgroundModeSet);
		// The battery-optimization row only works on Android M (API 23) and above; on older
		// versions it is hidden with GONE.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			backgroundSettingButton.setOnClickListener(rowClickListener);
		} else {
			backgroundSettingButton.setVisibility(View.GONE);
		}
	
			
			LocationManager locationManager=null;
			Location location = null;
			// Any exception, from the service lookup or from getBestLocation, is swallowed, so
			// location stays null and the coordinate views keep their layout text.
			try {
				locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
		 		// Values below 2 include -1 (auto); 2 is what the mode dialog stores for "off",
		 		// and in that mode no position is read.
		 		if (AppConfig.locationMode < 2) {
		 			location = AppUtils.getBestLocation(getActivity());
		 			}
				} catch (Exception e) {
					}
	 		if (location != null) {
	 			latitudeText.setText(""+location.getLatitude());
	 			longitudeText.setText(""+location.getLongitude());
	 		}
	 		TextView powerSaving = (TextView)powerSaveButton.findViewById(R.id.ConfigName01);
	 		TextView locmodeItem = (TextView)locmodeButton.findViewById(R.id.ConfigName01);
	 		String[] modeListString = {getResources().getString(R.string.MODE_AUTO),
	 				getResources().getString(R.string.LOCMODE_OFF)};
	 		// Only -1 is shown as auto; every other value, including 2, is labelled off.
	 		if (AppConfig.locationMode == -1) {
	 			locmodeItem.setText(getResources().getString(R.string.LOCMODE_LABEL_TITLE)+" "+modeListString[0]);
	 		} else {
	 			locmodeItem.setText(getResources().getString(R.string.LOCMODE_LABEL_TITLE)+" "+modeListString[1]);
	 		}
	 		String[] psMenuStrings ={getResources().getString(R.string.PS_ON),getResources().getString(R.string.PS_OFF)};
	    	// The flag is inverted against the label. gpsAlwaysOn true means power saving is off,
	    	// so PS_OFF (index 1) is shown; the dialog below keeps the same mapping.
	    	if (myservice.gpsAlwaysOn ) {
	    		powerSaving.setText(getResources().getString(R.string.PS_TITLE)+" "+psMenuStrings[1]);
	    	} else {
	    		powerSaving.setText(getResources().getString(R.string.PS_TITLE)+" "+psMenuStrings[0]);
	    	}

		
		return locationInfoView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		MenuItem appinfoItem;
		
		// The item is added in code under R.id.action_mymap so that onOptionsItemSelected can
		// match it.
		appinfoItem = menu.add(0, R.id.action_mymap,0,getResources().getString(R.string.AM_MAP));
		appinfoItem.setIcon(R.drawable.mymap_style);
		appinfoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		super.onCreateOptionsMenu(menu,inflater);

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item id, including ids not handled in the switch.
		switch (item.getItemId()) {

		case android.R.id.home:
			getActivity().onBackPressed();
			break;
		case R.id.action_mymap:
			/// 現在地のピンを表示
			Location location = null;
			try {
				LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
		 		if (AppConfig.locationMode < 2) {
		 			location = AppUtils.getBestLocation(getActivity());
				}
			} catch (Exception e) {
					
					}
			if (location == null) {
				Toast.makeText(getActivity(), getResources().getString(R.string.ALERT_MYLOCNOTFOUND), Toast.LENGTH_SHORT).show();
			} else {
				Intent showMapIntent = new Intent();
				// PlaceMap is started by explicit class name. It receives the current position as a
				// PlaceInfo under the "place" extra.
				showMapIntent.setClassName("cynotor.sn.immnavigatorexlite", PlaceMap.class.getName());
				PlaceInfo pInfo = new PlaceInfo();
				pInfo.setTitle(getResources().getString(R.string.TALK_ME));
				// The coordinates are boxed into Double objects for PlaceInfo's setters.
				pInfo.setLatitude(new Double(location.getLatitude()));
				pInfo.setLongitude(new Double(location.getLongitude()));
				showMapIntent.putExtra("place", pInfo);
				startActivity(showMapIntent);
				}
			break;
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the fragment's onCreateOptionsMenu is never invoked, and the map item
		// would not appear.
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle saveInstanceState) {
		super.onActivityCreated(saveInstanceState);
		setMenuVisibility(true);
		
	}

	
	/**
	 * The clicked row is final so the dialog callbacks below can update its ConfigName01 label
	 * once a choice is made.
	 */
	private View.OnClickListener rowClickListener = new Button.OnClickListener() {
	    public void onClick(final View clicked) {
	    	int viewId;
	    	viewId = clicked.getId();
	    	switch (viewId) {
	    	case R.id.LocMode:
	    		/// 位置情報モード

		    	final AlertDialog.Builder alertDialogBuilderLMSet = new AlertDialog.Builder(AppUtils.withThemeContext(getActivity()));
		    	alertDialogBuilderLMSet.setTitle(getResources().getString(R.string.LOCMODE_MENU_TITLE));
		    	
				// The list order defines the indexes passed to onClick: 0 is auto and 1 is off.
				List<Map<String, Object>> menuList = new ArrayList<Map<String, Object>>();
				Map<String, Object> alertItem ;
				
				alertItem = new HashMap<String, Object>();
				alertItem.put("statusimage", R.drawable.gear2);
				alertItem.put("statusmessage",getResources().getString(R.string.MODE_AUTO));
				menuList.add(alertItem);
				
				alertItem = new HashMap<String, Object>();
				alertItem.put("statusimage", R.drawable.ic_menu_block);
				alertItem.put("statusmessage",getResources().getString(R.string.LOCMODE_OFF));
				menuList.add(alertItem);

				SimpleAdapter menuAdapter = new SimpleAdapter(
						getActivity()
						, menuList
						, R.layout.placemenuitem
						, new String[] { "statusimage", "statusmessage" }
						, new int[] { R.id.statusimage, R.id.statusText });

		        alertDialogBuilderLMSet.setAdapter(menuAdapter, new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int index) {
		        		
		        		// Kept so the mode can be rolled back if restarting updates throws
		        		// IllegalArgumentException.
		        		int previousMode = AppConfig.locationMode;
		        		
		        		// Picking "off" (index 1) sets mode 2, restarts updates, labels the row
		        		// LOCMODE_OFF, saves 2 and then returns before the provider checks.
		        		if (index == 0) {
		        			AppConfig.locationMode = -1;
		        		} else {
		        			AppConfig.locationMode = 2;
		        		}
	        			try {
		        			// Stopping before starting makes the session pick up the new mode.
		        			actv5.imSession.stopLocationUpdates();
	        				actv5.imSession.startLocationUpdates();
		        			} 
		        			catch(IllegalArgumentException e) {
		        				// The rollback is followed by a return, so neither the label nor
		        				// the stored preference changes.
		        				AppConfig.locationMode = previousMode;
		        				AppUtils.showAlert(getActivity(), getResources().getString(R.string.ALERT_ALERT), getResources().getString(R.string.ALERT_MODENOTSUPPORT));
		        				// A NullPointerException, for example when there is no session
		        				// yet, or a SecurityException, when location is not yet permitted,
		        				// is ignored. The new mode is still shown and saved.
		        				return;
		        			} catch(NullPointerException | SecurityException e) {
		        				
		        			}
		        		
		        		
			    		/// 場所情報モード
	        			String[] modeListString = {getResources().getString(R.string.MODE_AUTO),
	        					getResources().getString(R.string.LOCMODE_OFF)};
	        			// clicked is the LocMode row, so this finds that row's own label, not the
	        			// power-save one.
	        			TextView locmodeItem = (TextView)clicked.findViewById(R.id.ConfigName01);
	        			if (AppConfig.locationMode == -1) {
	        				locmodeItem.setText(getResources().getString(R.string.LOCMODE_LABEL_TITLE)+" "+modeListString[0]);
	        			} else {
	        				locmodeItem.setText(getResources().getString(R.string.LOCMODE_LABEL_TITLE)+" "+modeListString[1]);
	        			}
	        			SharedPreferences.Editor prefEditLoc = getActivity().getSharedPreferences("im_navigator", Context.MODE_PRIVATE).edit();
	        			// The mode is saved under "locationmode" only after the restart succeeded
	        			// or hit a NullPointerException or SecurityException.
	        			prefEditLoc.putInt("locationmode",AppConfig.locationMode);
    		    		// commit writes synchronously, so the value is on disk before the provider
    		    		// checks run.
    		    		prefEditLoc.commit();	      
	    
	        			/// 取得モードをオフ以外に変えた場合はGPS/ネットワークのチェックを行う
	        			LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
	        			// In off mode the provider checks are skipped.
	        			if (AppConfig.locationMode == 2) {
	        				return;
	        			}
	        			
	        			boolean locGPSService = false;
	        			boolean locNetService = false;
	        		
	        			// Each provider has its own try, so a failure on one leaves only that flag
	        			// false.
	        			try {
	        				locGPSService = locationManager.isProviderEnabled(AppConfig.locationProviders[0]);		
	        			} catch (Exception e) {
	        			}
	        			try {
	        				locNetService = locationManager.isProviderEnabled(AppConfig.locationProviders[1]);			
	        			} catch (Exception e) {
	        			}
	        			// 両方オンの場合は、リターン
	                	if (locGPSService == true && locNetService == true) {
	                		return;
	                	}
	                	
	                	/// ナイーブだがオフならアラートを出す
	           		 	try {
	           		       	LocationProvider locGPS =  locationManager.getProvider(AppConfig.locationProviders[0]);
	           		       	LocationProvider locNet = locationManager.getProvider(AppConfig.locationProviders[1]);
	           		       	int alertText;
	           		       	int alertTitle;
	           		 		// Both are disabled, but the GPS alert is shown only if at least one
	           		 		// provider exists on the device.
	           		 		if (locGPSService == false && locNetService == false) {
	           		 			if (locGPS == null && locNet == null) {
	           		      			return;	
	           		 			}
	           		 			alertTitle = R.string.GPS_ALERTTITLE;
	           		 			alertText = R.string.GPS_ALERT;	
	           		 		} else {
	           		 			// One is enabled. Return when every disabled provider is missing.
	           		 			// Example: GPS enabled and network disabled but present gives
	           		 			// (true) && (false || false) = false, so the NETWORKLOC alert is
	           		 			// shown.
	           		 			if ((locGPSService || locGPS == null) && (locNetService || locNet == null)) {
	           		 				return;
	           		 			}
	           		 			alertTitle = R.string.NETWORKLOC_ALERTTITLE;
	           		 			alertText = R.string.NETWORKLOC_ALERT;	
	           		 		}
	                    	
	                		final AlertDialog AlertLocProvErrorOn;
	           				AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.withThemeContext(getActivity()));
	       				  
	           				builder.setTitle(getResources().getString(alertTitle));
	           				builder.setMessage(getResources().getString(alertText));
	           			
	           				// The dialog cannot be cancelled. The positive button only closes it;
	           				// the negative one opens the system location-source settings.
	           				builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.ALERT_CONTINUE), new DialogInterface.OnClickListener() {
	       	                	   public void onClick(DialogInterface dialog, int id) {
	       	                	   }
	       	            	}).setNegativeButton(getResources().getString(R.string.GPS_Enable), new DialogInterface.OnClickListener() {
	       	                	   public void onClick(DialogInterface dialog, int id) {
	       	                		    try {
	       	                		    	startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),0);
	       	                		    } catch (Exception e) {}
	       	                	   }
	       	            	});
	           			
	           				AlertLocProvErrorOn = builder.create();
	           				AlertLocProvErrorOn.show();
	           				// The buttons are fetched after show() because AlertDialog creates
	           				// them when it is shown.
	           				Button pbutton = AlertLocProvErrorOn.getButton(AlertDialog.BUTTON_POSITIVE);
	           				if (pbutton != null) {
	           					pbutton.setBackgroundDrawable(getResources().getDrawable(R.drawable.color_button2));
	           		    	} 
	           				Button nbutton = AlertLocProvErrorOn.getButton(AlertDialog.BUTTON_NEGATIVE);
	           				if (nbutton != null) {
	           					nbutton.setBackgroundDrawable(getResources().getDrawable(R.drawable.color_button));
	           				} 
	           		 	} catch (Exception e) {
	           		 	}
		        		
		        	}
		        	});
		        // The dialog is shown first so getListView returns the built list for styling;
		        // styling failures are ignored.
		        AlertDialog alert = alertDialogBuilderLMSet.create();
		        alert.show();
		        try {
	            ListView list = alert.getListView();
		        list.setDivider(new ColorDrawable(0xFFDDDDDD));
		        list.setDividerHeight(1);
		        list.setCacheColorHint(0);
		        list.setSelector(R.drawable.select_style2);
		        } catch (Exception e) {
		        	
		        }
	    	
	    		break;
	    		
	    	case R.id.PowerSaveMode:
	    		/// パワーセーブモード
		    	final AlertDialog.Builder alertDialogBuilderPSSet
	    					= new AlertDialog.Builder(
	    							AppUtils.withThemeContext(getActivity()));

				alertDialogBuilderPSSet.setTitle(getResources().getString(R.string.PS_MODE_TITLE));
				List<Map<String, Object>> psmodeList = new ArrayList<Map<String, Object>>();
				Map<String, Object> psModeItem ;
				
				psModeItem = new HashMap<String, Object>();
				psModeItem.put("statusimage", R.drawable.poweron6);
				psModeItem.put("statusmessage",getResources().getString(R.string.PS_ON));
				psmodeList.add(psModeItem);
				
				psModeItem = new HashMap<String, Object>();
				psModeItem.put("statusimage", R.drawable.ic_menu_block);
				psModeItem.put("statusmessage",getResources().getString(R.string.PS_OFF));
				psmodeList.add(psModeItem);

				SimpleAdapter psmodeadapter = new SimpleAdapter(
						getActivity()
						, psmodeList
						, R.layout.placemenuitem
						, new String[] { "statusimage", "statusmessage" }
						, new int[] { R.id.statusimage, R.id.statusText });

		        alertDialogBuilderPSSet.setAdapter(psmodeadapter, new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int index) {
		        		String[] psMenuStrings ={getResources().getString(R.string.PS_ON),getResources().getString(R.string.PS_OFF)};
		        		
		        		// Index 0 labels PS_ON and clears gpsAlwaysOn; index 1 labels PS_OFF and
		        		// sets it. The same boolean is saved under "gpsalwayson".
		        		TextView powerSaving = (TextView)clicked.findViewById(R.id.ConfigName01);
		        		if (index == 0) {
		        			powerSaving.setText(getResources().getString(R.string.PS_TITLE)+" "+psMenuStrings[0]);
		        			myservice.gpsAlwaysOn =false;
		        		} else {
		        			powerSaving.setText(getResources().getString(R.string.PS_TITLE)+" "+psMenuStrings[1]);
		        			myservice.gpsAlwaysOn = true;
		        		}
		        		SharedPreferences.Editor prefEditPS;
		        		prefEditPS = getActivity().getSharedPreferences("im_navigator", Context.MODE_PRIVATE).edit();
		        		if (index == 0) {
		        			prefEditPS.putBoolean("gpsalwayson", false);
		        		} else {
		        			prefEditPS.putBoolean("gpsalwayson", true);
		        		}
		        		prefEditPS.commit();
		        		return;
		            	
		        		
		        	}
		        	});
		        AlertDialog psAlert = alertDialogBuilderPSSet.create();
		        psAlert.show();
		        try {
		        ListView list = psAlert.getListView();
		        list.setDivider(new ColorDrawable(0xFFDDDDDD));
		        list.setDividerHeight(1);
		        list.setCacheColorHint(0);
		        list.setSelector(R.drawable.select_style2);
		        }  catch (Exception e) {
		        	
		        }
	        	
	    		
	    		
	    		break;

	    	case R.id.BackgroundModeSet:
	    		/// バックグラウンド制限解除
	    		AppUtils.promptBatteryOptimization(getActivity(),false);
	    		break;

	    	}
	    }
	};
	
	/**
	 * Starts PlaceActivity with the tapped button's text, a CharSequence, under the "place" extra.
	 */
	private View.OnClickListener newPlaceListener = new Button.OnClickListener() {
	    public void onClick(final View clicked) {
	    	Intent intent = new Intent();
	    	intent.setClassName("cynotor.sn.immnavigatorexlite", PlaceActivity.class.getName());
	    	Button btn = (Button)clicked;
	    	intent.putExtra("place",btn.getText());
	    	startActivity(intent);
	    }
	};
	
	/**
	 * A new receiver is made on each onResume. onPause unregisters it and resets it to null.
	 */
	messageEventReceiver locationReceiver = null;
	
	@Override
	public void onPause() {
		super.onPause();
		try {
		// The null check and reset keep a later onPause or onStop from unregistering it a second
		// time; any exception is swallowed.
		if (locationReceiver != null) {
			getActivity().unregisterReceiver(locationReceiver);
			locationReceiver = null;
		}
		} catch (Exception e) {
			
		}

		
	}
	/**
	 * Makes the provider check and its alert run only on the first resume of this fragment
	 * instance.
	 */
	boolean firstResume = true;

	@Override
	public void onResume() {
		super.onResume();
		////表示更新
		
		try {
			// Updates are started on every resume; a failure is only printed.
			actv5.imSession.startLocationUpdates();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
    		// The receiver reacts only to intents with the messageEvent action.
    		IntentFilter filter = new IntentFilter(messageEventReceiver.messageEvent);
            locationReceiver = new messageEventReceiver(locationHandler);
            getActivity().registerReceiver(locationReceiver, filter);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	if (firstResume) {
    		firstResume = false;
    		try {
    			Location location = AppUtils.getBestLocation(getActivity());
    				// Providers are checked only when no best location is available.
    				if (location == null) {
           		 // GPSとネットワークがオフでないかチェック
    		            	LocationManager locManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
    		           		 boolean locGPSService = false;
    		           		 boolean locNetService = false;
    		           		 try {
    		           		       	locGPSService = locManager.isProviderEnabled(AppConfig.locationProviders[0]);		
    		           		 	} catch (Exception e) {
    		           		 	}
    		           		 try {
    		           		 		locNetService = locManager.isProviderEnabled(AppConfig.locationProviders[1]);		
    		               	} catch (Exception e) {
    		               	}
    		               	
    		              	//// オンの場合はその時点ではアラートはださない。
    		               	if (locGPSService == true && locNetService == true) {
    		               		AppUtils.promptBatteryOptimization(getActivity(),true);	
    		              		return;
    		               	}
                       	/// ナイーブだがオフならアラートを出す
                   		       	LocationProvider locGPS =  locManager.getProvider(AppConfig.locationProviders[0]);
                   		       	LocationProvider locNet = locManager.getProvider(AppConfig.locationProviders[1]);
                       	// Alert when any provider that exists on the device is disabled. Example:
                       	// GPS present but off gives true on the first clause, so the alert appears
                       	// even if network is on.
                       	if ((locGPSService == false && locGPS != null) || (locNetService == false && locNet != null)) {
                       		final AlertDialog AlertLocProvErrorOn;
                       		AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.withThemeContext(getActivity()));
            				  
                			builder.setTitle(getResources().getString(R.string.NETWORKLOC_ALERTTITLE));
                			
                			builder.setMessage(getResources().getString(R.string.NETWORKLOC_ALERT));
                			
                			builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.ALERT_CONTINUE), new DialogInterface.OnClickListener() {
                		               public void onClick(DialogInterface dialog, int id) {
                		               }
                		        }).setNegativeButton(getResources().getString(R.string.GPS_Enable), new DialogInterface.OnClickListener() {
                		               public void onClick(DialogInterface dialog, int id) {
                		            	    try {
                		            	    	startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),0);
                		            	    } catch (Exception e) {}
                		               }
                		        });
                			
                			AlertLocProvErrorOn = builder.create();
                			AlertLocProvErrorOn.show();
                			Button pbutton = AlertLocProvErrorOn.getButton(AlertDialog.BUTTON_POSITIVE);
                			if (pbutton != null) {
                				pbutton.setBackgroundDrawable(getResources().getDrawable(R.drawable.color_button2));
                       	    } 
                			Button nbutton = AlertLocProvErrorOn.getButton(AlertDialog.BUTTON_NEGATIVE);
                			if (nbutton != null) {
                				nbutton.setBackgroundDrawable(getResources().getDrawable(R.drawable.color_button));
                			} 
                      	   
                      		
                      		// This return skips the battery prompt, so on this path the user sees
                      		// the provider alert instead.
                      		return;
                       		
                       	}
    		               } 
    			// Reached when a location was found, or when no existing provider is disabled.
    			AppUtils.promptBatteryOptimization(getActivity(),true);
    		} catch (Exception e) {
    		}
       	} else {
       		// Every resume after the first prompts for battery optimization again.
       		AppUtils.promptBatteryOptimization(getActivity(),true);
       	}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
		// Unlike onPause, the field is not reset here; after onPause it is already null, so this
		// is skipped.
		if (locationReceiver != null) {
			getActivity().unregisterReceiver(locationReceiver);
		}
		} catch (Exception e) {
			
		}
	}

    /**
     * Created without a Looper, it binds to the looper of the thread that builds the fragment, so
     * the view updates run on that thread.
     */
    public Handler locationHandler = new Handler() {
    public void handleMessage(Message msg) {
    	
    	switch (msg.what) {
    	// Message 1 carries a Location in obj. Each one refreshes lastPingTime, even if the fix is
    	// then ignored.
    	case 1:
    		myservice.lastPingTime = System.currentTimeMillis();
    		Location loc = (Location)msg.obj;
    		String provName = loc.getProvider();
    		// A network fix is dropped if lastSyncTime is within 60000 ms (one minute). Example: a
    		// sync 30 s ago hides a network fix, but a GPS fix is still displayed.
    		if (provName != null && provName.equals("network")) {
    			if (System.currentTimeMillis() - myservice.lastSyncTime <= 60000L) {
    				return;
    			}
    		} 
    		
	 		latitudeText.setText(""+loc.getLatitude());
	 		longitudeText.setText(""+loc.getLongitude());
    		
    		break;

    	}
    }
};
	
    List<String> ResultText = new ArrayList<String>();
	
}
