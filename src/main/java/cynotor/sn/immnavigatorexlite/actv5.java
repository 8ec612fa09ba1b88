/*
 * A login and logout screen for a messaging and location app. With no session, it shows a login
 * form. A LoginTask reads or creates the account row in a local SQLite database, loads grants,
 * builds an AppConfig session and connects unless offline mode is on. It then starts and binds
 * myservice and moves to MainTabActv. Static fields hold the session, account data, contacts and
 * grants shared with other screens. A Handler, fed by the session and by a broadcast receiver
 * registered in onResume, shows locations, stores and announces received places, prompts for
 * grants, toasts messages and reconnects. The "im_navigator" preferences hold mode flags, and the
 * "im_auth" preferences, read through AuthPrefs, hold saved credentials.
 */
package cynotor.sn.immnavigatorexlite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class actv5 extends Activity {
	/**
	 * Session created in doInBackground. A null value means nobody is logged in; onResume branches
	 * on it, and both Logout and the failure path of onPostExecute reset it to null.
	 */
	static AppConfig imSession;
	/**
	 * Filled from the Account table in doInBackground, or created for a new row there; onResume
	 * reads its avatar bytes.
	 */
	static ServerSettings accountInfo;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected of the connection made after
	 * a successful login; Logout calls tearDown on it.
	 */
	public static myservice navService;
	public static List<Map<String,?>> mapItems=new ArrayList<Map<String,?>>();
	/**
	 * Keyed by sender id; handler types 20 and 5 look up the sender's name here, and Logout clears
	 * it.
	 */
	static HashMap<String,Contact> contacts=new HashMap<String,Contact>();
	/**
	 * Rebuilt on each login from the grantlist table: a jid maps to false when its grant column is
	 * 0 and to true otherwise.
	 */
	static HashMap<String,Boolean> grants=new HashMap<String,Boolean>();
	static HashMap<String,ArrayList<MessageRecord>> pendingByJid=new HashMap<String,ArrayList<MessageRecord>>();
	static ArrayList<MessageRecord> pendingMessages=new ArrayList<MessageRecord>();
	protected static Activity activity=null;
	/**
	 * Credentials actually used for the session: copied from userId and password, or taken from
	 * the lastuserid and lastpassword preferences when either of those is null or empty.
	 */
	static String loginJid="";
	static String loginPassword="";
	/**
	 * Set back to true at the end of every onPostExecute.
	 */
	static boolean ready=true;
	EditText userIdField;
	CheckBox autoLogonBox;
	CheckBox offlineBox;
	/**
	 * While true, doInBackground writes autologon, userid and passwd to the "im_navigator"
	 * preferences after building the session.
	 */
	boolean autoLogon=true;
	/**
	 * Read from the "offline" preference in onCreate and onResume; when true, doInBackground skips
	 * connect() and stores the offline flag.
	 */
	boolean offline=false;
	ProgressDialog loginDialog=null;
	/**
	 * True from onPreExecute until the end of onPostExecute; onResume returns right after
	 * registering the receiver while it is set, so the layout is not rebuilt during a login.
	 */
	private boolean loggingIn=false;
	/**
	 * Created only after a successful login; onDestroy unbinds it when it is non-null.
	 */
	private ServiceConnection serviceConnection=null;
	/**
	 * Registered in onResume with the handler below; onPause unregisters it and sets the field to
	 * null.
	 */
	messageEventReceiver receiver=null;
	/**
	 * Credentials handed to LoginTask; set from AuthPrefs or from the login activity's result, and
	 * set to null by clearAuth and by deleteAccount.
	 */
	private String userId="";
	private String password="";
	ProgressDialog waitDialog=null;
	/**
	 * Set when credentials come fresh from the login activity, so that a failed login clears them
	 * from storage; reset after every login result.
	 */
	boolean newAccountLogin=false;
	
	/**
	 * Runs on the thread that created the activity and dispatches on msg.what: 1 is a location, 20
	 * a received place, 8 a grant request, 5 a message and 12 a reconnect. The outer catch prints
	 * any error, so a malformed message is only logged.
	 */
	Handler handler= new Handler()
	{ @Override public void handleMessage(Message msg)
	  { try{
		int type=msg.what;
		if(type==1)
		{ Location l= (Location)msg.obj;
		  TextView t= (TextView)findViewById(R.id.Latitude);
		  TextView t2= (TextView)findViewById(R.id.Longitude);
		  t.setText(""+l.getLatitude());
		  t2.setText(""+l.getLongitude());
		}
		else if(type==20)
		{ 
		  // msg.obj is an Object[] holding the sender id at index 0 and the PlaceInfo at index 1.
		  PlaceInfo p=(PlaceInfo)((Object[])msg.obj)[1];
		  String fromId=(String)((Object[])msg.obj)[0];
		  
		  UserDbHelper mDbHelper = new UserDbHelper(actv5.this);
		  SQLiteDatabase db = mDbHelper.getWritableDatabase();
		  long newRowId= -1;
		  
		  String[] projection = {
		     "name"
		  };
		  
		  // Looks for a MyPlace row with the same name. If one exists, the method returns early,
		  // so a place whose title is already saved is neither inserted again nor announced, and
		  // super.handleMessage is skipped too.
		  Cursor c = db.query(
					   "MyPlace",  // The table to query
				    projection,               // The array of columns to return
				    "name=?",       // The columns for the WHERE clause
				    new String[]{String.valueOf(p.getTitle())},            // The values for the WHERE clause
				    null,                     // don't group the rows
				    null,                     // don't filter by row groups
				    null                 // The sort order
				  );
			if(c.getCount()>0){c.close();db.close();return;}
			// Create a new map of values, where column names are the keys
			 ContentValues values = new ContentValues();
			 values.put("name", p.getTitle());
			 values.put("longitude", p.getLongitude());
			 values.put("latitude",p.getLatitude());
			 values.put("address",p.getAddress());
			 values.put("phone",p.getPhone());
			 // The photo arrives as a Base64 string and is decoded into bytes for the blob column;
			 // if decoding throws, the row is still inserted without a photo.
			 if(p.getPhoto()!=null)
			   {
				 byte[]photo;
				try {
					photo = Base64Codec.decode(p.getPhoto().toCharArray());
					values.put("photo", photo);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			   }
			 // Insert the new row, returning the primary key value of the new row
			     newRowId = db.insert("MyPlace", null, values);
			
		  c.close();
		  db.close();
		  
		  Map<String,Object> amap=new HashMap<String,Object>();
		  amap.put("icon", p.getPhoto()!=null?p.getPhoto():(R.drawable.pnglogo));
		  amap.put("name", p.getTitle());
		  amap.put("pid", newRowId);
		  amap.put("longitude", p.getLongitude());
		  amap.put("latitude",p.getLatitude());
		  amap.put("address",p.getAddress());
		  amap.put("phone",p.getPhone());
		  
		Intent targetIntent = new Intent();
		String pkg = "cynotor.sn.immnavigatorexlite";
		String cls = PlaceMap.class.getName();
		targetIntent.setClassName(pkg, cls);
		targetIntent.putExtra("place", p);
		 // The action is made unique by combining the current millis with the row id, for example
		 // 1000 and 42 give "from100042". PendingIntent matching ignores extras, so with request
		 // code 0 a fixed action would reuse an earlier intent and its old place.
		 String inst = "from"+System.currentTimeMillis();
		 targetIntent.setAction(inst+newRowId);
		// FLAG_IMMUTABLE is passed only on API 26 and above; older versions get flags 0.
		PendingIntent pintent = PendingIntent.getActivity(actv5.this,0, targetIntent, Build.VERSION.SDK_INT >= 26 ? PendingIntent.FLAG_IMMUTABLE : 0);
		
		Contact sender=actv5.contacts.get(fromId);
		String name=sender.getName();
		// For a Portuguese locale, "O " is put in front of the sender's name in the notification
		// text; other locales get no prefix.
		String artPrefix=Locale.getDefault().getLanguage().equals("pt")?"O ":"";
		// The notification id is the new row id cast to int, so each saved place gets its own
		// notification.
		AppUtils.showNotification(actv5.this, "PLACE", (int) newRowId, "message", getResources().getString(R.string.NOTIFICATION_PLACERECEIVE)+
				"-"+p.getTitle(),getResources().getString(R.string.NOTIFICATION_PLACERECEIVE), artPrefix+
	    		 name +" "+getResources().getString(R.string.NOTIFICATION_SENDPROMPT),pintent);
		}
		else if(type==8)
		{ final String info=(String)msg.obj;
		  // Errors from the grant prompt are caught here, so the shared catch below is not
		  // reached.
		  try
		  { AppUtils.showGrantPrompt(info, actv5.this);
		  }catch(Throwable e){e.printStackTrace();}
		  
		}
		else if(type==5)
		{ final String[] info=(String[])msg.obj;
		  final String fromId=info[0];
		  final String content=info[2];
		  String avatar=null;
		  Contact sender=actv5.contacts.get(fromId);
		  avatar=sender.getAvatar();
		  String name=sender.getName();
		  AppUtils.showMessageToast(actv5.this, name, avatar, content);
		}
		else if(type==12)
		{ try
		  { AppUtils.reconnect(actv5.this);
		  }catch(Throwable e){e.printStackTrace();}
		}
		}catch(Throwable t)
		 { 
			t.printStackTrace();
		 }
		// Reached after every branch except the early return for an already saved place.
		super.handleMessage(msg);
	}
	};

	
	/**
	 * One listener serves every button and checkbox in the login and logout layouts, dispatching
	 * on the view id; layouts rebuilt later wire their views back to it.
	 */
	private View.OnClickListener clickListener=new View.OnClickListener(){
		@SuppressLint("InlinedApi")
		@Override
		public void onClick(View view) {
			
			switch(view.getId())
			{
			// Logout stops location updates and tears down the service. Only when tearDown throws
			// does it disconnect the session directly and set imSession to null.
			case R.id.Logout:
			{ imSession.stopLocationUpdates();
             try{
                 navService.tearDown();
			    }
			 catch(Throwable e)
			    {
			  try{ imSession.disconnect();
			       imSession=null;
			     }catch(Throwable innere)
			     {}
			}
			
			  // Clearing islogon stops onResume from logging in again automatically.
			  SharedPreferences.Editor settings2= actv5.this.getSharedPreferences("im_navigator", MODE_PRIVATE).edit();
			  settings2.putBoolean("islogon", false);
			  settings2.commit();
			  RosterList.clearRoster();
			  RosterList.nicknames=null;
			  contacts.clear();
			 
			  // Swaps in the login layout, then shows the saved-account block only if both the
			  // stored user and the stored password are non-empty.
			  actv5.this.setContentView(R.layout.login);
			 ((Button) findViewById(R.id.Login)).setOnClickListener(this);
			
			     SharedPreferences settings=actv5.this.getSharedPreferences("im_auth", MODE_PRIVATE);
			     String p[]=(new AuthPrefs(settings)).load();
			     if(p!=null&&p[0].length()>0&&p[1].length()>0)
			      { userIdField.setText(p[0]);
			        ((View)findViewById(R.id.showblock)).setVisibility(View.VISIBLE);
                    View checklayout=findViewById(R.id.checklayout);
                    checklayout.setVisibility(View.VISIBLE);
			      }
			     else
			      { ((View)findViewById(R.id.showblock)).setVisibility(View.INVISIBLE); 
			    	View checklayout=findViewById(R.id.checklayout);
	                checklayout.setVisibility(View.GONE);
			      }
			    
			  offlineBox=(CheckBox)(actv5.this.findViewById(R.id.OfflineCheckBox));
			  offlineBox.setOnClickListener(this);
			  if(offline)offlineBox.setChecked(true);
			  else offlineBox.setChecked(false);
			    
			  TextView t2=(TextView)findViewById(R.id.HelpText2);
              t2.setText("");
              t2.append(Html.fromHtml("<a href='http://manual.example/im-map-navigator-user-manual.html'>"+getResources().getString(R.string.LGN_HELP)+"</a>"));
              t2.setMovementMethod(LinkMovementMethod.getInstance());
			  
			  TextView t=(TextView)findViewById(R.id.textView1);
			  
			  t2=(TextView)findViewById(R.id.newaccount);
	              t2.setText("");
	              t2.append(Html.fromHtml("<a href='https://mail.google.com/mail/signup'>"+getResources().getString(R.string.HELP_NEWACCOUNT)+"</a>"));
	              
	              t2.setMovementMethod(LinkMovementMethod.getInstance());
			  
			  // Deletes every entry directly in the app's files directory; File.delete leaves
			  // non-empty subdirectories in place, and a null listing throws into the catch.
			  try{
				  File dir=actv5.this.getFilesDir();
                   String[] entries=dir.list();
                   for(int i=0;i<entries.length;i++)
                    { File f=new File(dir,entries[i]);
			          f.delete();
                    }
			     }catch(Exception e)
			     {e.printStackTrace();}
			 
			    // Finishes this instance and starts a fresh one with CLEAR_TOP, NEW_TASK and
			    // SINGLE_TOP, so the user lands on a new login screen.
			    actv5.this.finish();
			    
			Intent targetIntent = new Intent();
			targetIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			String pkg = "cynotor.sn.immnavigatorexlite";
			String cls = actv5.class.getName();
			targetIntent.setClassName(pkg, cls);
			actv5.this.startActivity(targetIntent);
			
			  break;
			}
			  
			// With stored credentials, runs LoginTask, first through a confirmation dialog when
			// offline is set. Without them, it opens the login activity, whose result arrives in
			// onActivityResult.
			case R.id.Login:
			{
				mapItems.clear();
				
				SharedPreferences settings2=actv5.this.getSharedPreferences("im_auth", MODE_PRIVATE);
			     String p2[]=(new AuthPrefs(settings2)).load();
			     if(p2!=null&&p2[0].length()>0&&p2[1].length()>0)
			     {    userId=p2[0];
				      password=p2[1];
				      if (offline) {
						// Continue logs in offline. Change removes the offline preference,
						// unchecks the box, and logs in online.
						AlertDialog.Builder builder1 = new AlertDialog.Builder(AppUtils.withThemeContext((Context) actv5.activity));
						builder1.setTitle(getResources().getString(R.string.ALERT_OFFLINE_TITLE));
						builder1.setMessage(getResources().getString(R.string.ALERT_OFFLINE));
						builder1.setCancelable(false)
								.setPositiveButton(getResources().getString(R.string.ALERT_CONTINUE),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										new LoginTask().execute();
										return;
									}

								}).setNegativeButton(getResources().getString(R.string.ALERT_CHANGE),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
												offline = false;
												SharedPreferences.Editor settings2 = actv5.this
														.getSharedPreferences(
																"im_navigator",
																MODE_PRIVATE)
														.edit();
												settings2.remove("offline");
												settings2.commit();
												offlineBox.setChecked(false);
												new LoginTask().execute();
										return;
									}
								});
						AlertDialog alert1 = builder1.create();
						try {
							alert1.show();

							// Buttons -1 and -2 are BUTTON_POSITIVE and BUTTON_NEGATIVE; they
							// exist only after show(), so they are restyled afterwards.
							Button button = alert1.getButton(-1);
							if (button != null) {
								button.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.color_button2));
							}

							Button button2 = alert1.getButton(-2);
							if (button2 != null) {
								button2.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.color_button));
							}
						} catch (Exception e) {
						}
							} else
							{ new LoginTask().execute();
							}
				 return;
			     }
			 
			 openLoginActivity();
			     
			 return;
			}
			     
			// Clears the stored credentials and hides the saved-account block; the next Login
			// click then opens the login activity.
			case R.id.deleteAccount:
			{
				SharedPreferences settings=actv5.this.getSharedPreferences("im_auth", MODE_PRIVATE);
				(new AuthPrefs(settings)).clear();
				userId=null; password=null;
              ((View)findViewById(R.id.showblock)).setVisibility(View.INVISIBLE);
              View checklayout=findViewById(R.id.checklayout);
              checklayout.setVisibility(View.GONE);
			    
			    break;
			}
			    
			// Opens MainTabActv on a cleared task and finishes this screen.
			case R.id.Roster:
			{
				actv5.this.finish();
				Intent targetIntent2 = new Intent();
				targetIntent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				String pkg2 = "cynotor.sn.immnavigatorexlite";
				String cls2 = MainTabActv.class.getName();
				targetIntent2.setClassName(pkg2, cls2);
				actv5.this.startActivity(targetIntent2);
			    actv5.this.finish();
			break;
			}
			
			// Shows a three-item menu of GPS, Wi-Fi and Off, bound to placemenuitem rows through
			// the statusimage and statusmessage keys.
			case R.id.LocationModeBtn:
			{
			    AlertDialog.Builder builder0=new AlertDialog.Builder(actv5.this);
			    builder0.setTitle(getResources().getString(R.string.LOCMODE_MENU_TITLE));
			    List<Map<String,Object>> mitems0=new ArrayList<Map<String,Object>>();
			  
				   Map<String,Object> item;
			   			   
				    item = new HashMap<String,Object>();
				    item.put("statusimage",R.drawable.stat_sys_gps_on);
					item.put("statusmessage", getResources().getString(R.string.LOCMODE_GPS));
					mitems0.add(item);
					
					item = new HashMap<String,Object>();
					item.put("statusimage",R.drawable.stat_sys_wifi_signal_4);
					item.put("statusmessage", getResources().getString(R.string.LOCMODE_WIFI));
					mitems0.add(item);
					
					item = new HashMap<String,Object>();
					item.put("statusimage",R.drawable.ic_menu_block);
					item.put("statusmessage", getResources().getString(R.string.LOCMODE_OFF));
					mitems0.add(item);
				
				 SimpleAdapter adapter0=new SimpleAdapter(
				   		actv5.this,mitems0,R.layout.placemenuitem,
				   		new String[]{"statusimage","statusmessage"},new int[]{R.id.statusimage,R.id.statusText});
				 DialogInterface.OnClickListener listener0=
				   		new DialogInterface.OnClickListener()
				   {
					   public void onClick(DialogInterface dialog,int which)
					   { 
						// Only item 2 (Off) maps to mode 2; GPS and Wi-Fi both map to -1, which is
						// labelled auto. For example, tapping Wi-Fi (which=1) stores -1 and shows
						// MODE_AUTO.
						AppConfig.locationMode=(which==2)?2:-1;
						// Stopping and restarting updates makes the session pick up the new mode.
						imSession.stopLocationUpdates();
                        imSession.startLocationUpdates();
						String[] s={getResources().getString(R.string.MODE_AUTO),getResources().getString(R.string.LOCMODE_OFF)};
					     TextView t=(TextView)findViewById(R.id.LocationMode);
					     t.setText(s[AppConfig.locationMode==-1?0:1]);
                         
					     SharedPreferences.Editor settings2=actv5.this.getSharedPreferences("im_navigator", MODE_PRIVATE).edit();
			             
					     settings2.putInt("locationmode", AppConfig.locationMode);
			  			  settings2.commit();
			  			  LocationManager lm=(LocationManager) getSystemService(Context.LOCATION_SERVICE);
						// In Off mode no provider needs to be checked, so no dialog appears.
						if(AppConfig.locationMode==2)
						  { 
							 return;
						  }
					       boolean enable=false;
					       try{
					         // Here which is 0 or 1 and indexes AppConfig.locationProviders; if
					         // that provider is enabled, or the check throws, the method returns
					         // without showing the warning.
					         enable=lm.isProviderEnabled(AppConfig.locationProviders[which]);
					        }catch(Exception e)
					        {}
					       if(enable)
						 {  
							 return;
						 }
						 
						   AlertDialog.Builder builder0;
						   // Both arrays are indexed by the same which, 0 for GPS and 1 for Wi-Fi.
						   int[] alerttitles={R.string.GPS_ALERTTITLE,R.string.WIFILOC_ALERTTITLE};
						   int[] alerts={R.string.GPS_ALERT,R.string.WIFILOC_ALERT};
						   builder0 = new AlertDialog.Builder(actv5.this);
						   builder0.setTitle(getResources().getString(alerttitles[which]));
					       builder0.setMessage(getResources().getString(alerts[which]))
					       .setCancelable(false)
					       .setPositiveButton(getResources().getString(R.string.ALERT_CONTINUE), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        } 
				         })
					       .setNegativeButton(getResources().getString(R.string.GPS_Enable), new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				                 try{
				            	    Intent intent= new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    // The negative button opens the system location settings; the
                                    // positive button only closes the dialog.
                                    startActivityForResult(intent, 0);
				                    }catch(Exception e){}
				             }
					            });	
					   AlertDialog alert0 = builder0.create();
					   try {
							alert0.show();

							Button button = alert0.getButton(-1);
							if (button != null) {
								button.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.color_button2));
							}

							Button button2 = alert0.getButton(-2);
							if (button2 != null) {
								button2.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.color_button));
							}
						} catch (Exception e) {
						}

					  }
			     };
			     builder0.setAdapter(adapter0, listener0);
			     AlertDialog alert0 = builder0.create();
				 alert0.show();
				
				break;
			}
			
			// Item 0 (PS_ON) sets gpsAlwaysOn to false and item 1 (PS_OFF) sets it to true. The
			// choice goes to both the static field and the gpsalwayson preference, and
			// onPostExecute and onResume read that preference back.
			case R.id.PowerSaveBtn:
			{
				AlertDialog.Builder builder0_1=new AlertDialog.Builder(actv5.this);
			    builder0_1.setTitle(getResources().getString(R.string.PS_MODE_TITLE));
			    List<Map<String,Object>> mitems0_1=new ArrayList<Map<String,Object>>();
			  
				   Map<String,Object> item0;
					
					item0= new HashMap<String,Object>();
					item0.put("statusmessage", getResources().getString(R.string.PS_ON));
					mitems0_1.add(item0);
					
					item0 = new HashMap<String,Object>();
					item0.put("statusmessage", getResources().getString(R.string.PS_OFF));
					mitems0_1.add(item0);
				
				 SimpleAdapter adapter0_1=new SimpleAdapter(
				   		actv5.this,mitems0_1,R.layout.textmenuitem,
				   		new String[]{"statusmessage"},new int[]{R.id.statusText});
				 DialogInterface.OnClickListener listener0_1=
				   		new DialogInterface.OnClickListener()
				   {
					   public void onClick(DialogInterface dialog,int which)
					   
					   { String[] s={getResources().getString(R.string.PS_ON),getResources().getString(R.string.PS_OFF)};
                         TextView t=(TextView)findViewById(R.id.PowerSaveMode);
                         
                         if(which==0)
                         {t.setText(s[0]);
                          myservice.gpsAlwaysOn=false;
                         }
                          else
                          {t.setText(s[1]);
                           myservice.gpsAlwaysOn=true;
                          }
					     SharedPreferences.Editor settings2=actv5.this.getSharedPreferences("im_navigator", MODE_PRIVATE).edit();
			             
					     if(which==0)
					      { 
					         settings2.putBoolean("gpsalwayson", false);
					      }
					     else
					      { 
					         settings2.putBoolean("gpsalwayson", true);
					      }
			  			 settings2.commit();
					     }
			     };
			     builder0_1.setAdapter(adapter0_1, listener0_1);
			     AlertDialog alert0_1= builder0_1.create();
				 alert0_1.show();
				
				break;
			}
			
			  // Unchecking removes autologon, userid and passwd from the "im_navigator"
			  // preferences. Checking writes nothing here; doInBackground stores them at the next
			  // login.
			  case R.id.AutoLogonCheckBox:
			  {
				 autoLogon=autoLogonBox.isChecked();
				 if(!autoLogon)
				  { 
					SharedPreferences.Editor settings=actv5.this.getSharedPreferences("im_navigator", MODE_PRIVATE).edit();
				    settings.putBoolean("autologon", false);
				    settings.commit();
				    settings.remove("userid");
				    settings.commit();
				    settings.remove("passwd");
				    settings.commit();
				  }
				  break;
			  }
				  
			  // Unchecking removes the offline preference at once. Checking only sets the field,
			  // and the preference is written when a login runs offline.
			  case R.id.OfflineCheckBox:
			  {
					 offline=offlineBox.isChecked();
					 if(!offline)
					  { 
						 SharedPreferences.Editor settings2=actv5.this.getSharedPreferences("im_navigator", MODE_PRIVATE).edit();
						
						 settings2.remove("offline");
						  settings2.commit();
					  }
					  break;
			  }
					  
              // A location is looked up only in auto mode (below 2); in Off mode, or when none is
              // found, a toast appears instead of the map.
              case R.id.mymapbtn:
              {
            	  Location l=null;
            	  try{
            	      LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                      if (AppConfig.locationMode < 2)
				      { 
                        l= AppUtils.getBestLocation(actv5.this);
                      }
            	    }catch(Exception e){}
            	  if(l==null)
            	  {
            		  Toast.makeText(actv5.this,getResources().getString(R.string.ALERT_MYLOCNOTFOUND), Toast.LENGTH_SHORT).show();
            		  return;
            	  }
            	  Intent targetIntent = new Intent();
      			String pkg = "cynotor.sn.immnavigatorexlite";
      			String cls = PlaceMap.class.getName();
      			targetIntent.setClassName(pkg, cls);
      			// Wraps the current position in a PlaceInfo titled with TALK_ME and hands it to
      			// PlaceMap as the "place" extra.
      			PlaceInfo p=new PlaceInfo();
      			p.setTitle(getResources().getString(R.string.TALK_ME));
      			p.setLatitude(new Double(l.getLatitude()));
      			p.setLongitude(new Double(l.getLongitude()));
      			
      			targetIntent.putExtra("place", p);
      			actv5.this.startActivity(targetIntent);
            	  break;
              }
			}
		}
		
	};
	
	/**
	 * Request code 12345 routes the result to the second branch of onActivityResult.
	 */
	private void openLoginActivity() {
		Intent targetIntent = new Intent();
		String pkg = JabberLoginActivity.class.getPackage().getName();
		String cls = JabberLoginActivity.class.getName();
		targetIntent.setClassName(pkg, cls);
		startActivityForResult(targetIntent, 12345);
	}
	
	/**
	 * Code 7654321 carries an "Auth" flag, and the credentials are then read again from AuthPrefs.
	 * Code 12345 carries JID and JPASSWORD extras. Both paths end in a LoginTask, and a null
	 * intent is ignored.
	 */
	protected void onActivityResult(int activityResponded, int responseResult,
			Intent parameterIntent) {

		super.onActivityResult(activityResponded, responseResult,
				parameterIntent);
		if (activityResponded == 7654321) {
			if (parameterIntent == null)
				return;
			SharedPreferences settings = actv5.this.getSharedPreferences(
					"im_auth", MODE_PRIVATE);
			AuthStore authStore = new AuthPrefs(settings);
			boolean authComplete = parameterIntent.getBooleanExtra("Auth",
					false);
			// Logs in only when Auth is true and stored credentials exist; an empty user or
			// password reopens the login activity.
			if (authComplete && authStore.load() != null)
			{
			String p[] = authStore.load();
			if (p == null || p[0].length() <= 0 || p[1].length() <= 0) {
					openLoginActivity();
					return;
			}
				userId = p[0];
				password = p[1];

				userIdField.setText(p[0]);

				((View) actv5.this.findViewById(R.id.showblock))
						.setVisibility(View.VISIBLE);
				View checklayout = actv5.this.findViewById(R.id.checklayout);
				checklayout.setVisibility(View.VISIBLE);

				if (offline) {
					AlertDialog.Builder builder1 = new AlertDialog.Builder(AppUtils.withThemeContext((Context) actv5.activity));
					builder1.setTitle(getResources().getString(R.string.ALERT_OFFLINE_TITLE));
					builder1.setMessage(getResources().getString(R.string.ALERT_OFFLINE));
					builder1.setCancelable(false)
							.setPositiveButton(getResources().getString(R.string.ALERT_CONTINUE),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									new LoginTask().execute();
									return;
								}

							}).setNegativeButton(getResources().getString(R.string.ALERT_CHANGE),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
											offline = false;
											SharedPreferences.Editor settings2 = actv5.this
													.getSharedPreferences(
															"im_navigator",
															MODE_PRIVATE)
													.edit();
											settings2.remove("offline");
											settings2.commit();
											offlineBox.setChecked(false);
											new LoginTask().execute();
									return;
								}
							});
					AlertDialog alert1 = builder1.create();
					try {
						alert1.show();

						Button button = alert1.getButton(-1);
						if (button != null) {
							button.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.color_button2));
						}

						Button button2 = alert1.getButton(-2);
						if (button2 != null) {
							button2.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.color_button));
						}
					} catch (Exception e) {
					}
						} else
						{ new LoginTask().execute();
						}
			}
		} else if (activityResponded == 12345) {
			if (parameterIntent == null)
				return;
			// Saves the new credentials and turns offline mode off so the new account connects. It
			// also sets newAccountLogin, so a failed login removes these credentials again.
			Bundle bundle = parameterIntent.getExtras();
			if (bundle != null) {
				userId = bundle.getString("JID");
				password = bundle.getString("JPASSWORD");

				SharedPreferences settings = actv5.this.getSharedPreferences(
						"im_auth", MODE_PRIVATE);

				AuthPrefs authManager = new AuthPrefs(settings);
				authManager.save(new String[] { userId, password });
				userIdField.setText(userId);

				((View) actv5.this.findViewById(R.id.showblock))
						.setVisibility(View.VISIBLE);
				View checklayout = actv5.this.findViewById(R.id.checklayout);
				checklayout.setVisibility(View.VISIBLE);
				offline = false;
				SharedPreferences.Editor settings2 = actv5.this
						.getSharedPreferences("im_navigator", MODE_PRIVATE)
						.edit();

				settings2.remove("offline");
				settings2.commit();
				offlineBox.setChecked(false);

				newAccountLogin = true;
				new LoginTask().execute();
			}
		}
	}

	/**
	 * Builds the login screen, normalises the stored location mode, and shows the saved account
	 * and offline state; onResume then decides whether to log in automatically.
	 */
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) { 
			   
		super.onCreate(savedInstanceState);
		// requestFeature has to come before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.login2);
		 ((Button) findViewById(R.id.Login)).setOnClickListener(clickListener);
		 ((ImageButton) findViewById(R.id.deleteAccount)).setOnClickListener(clickListener);
		 userIdField=(EditText) findViewById(R.id.UserId);
         activity=actv5.this;
		  Button b=(Button)findViewById(R.id.Login);
		
		  SharedPreferences settings=actv5.this.getSharedPreferences("im_navigator", MODE_PRIVATE);
	      AppConfig.locationMode=settings.getInt("locationmode",-1);
	      // Only -1 (auto) and 2 (off) are valid; any other stored value, such as 0, is rewritten
	      // as -1 and saved.
	      if(!(AppConfig.locationMode==-1||AppConfig.locationMode==2))
	       {AppConfig.locationMode=-1;
	        SharedPreferences.Editor settings2=settings.edit();
			  settings2.putInt("locationmode", AppConfig.locationMode);
			  settings2.commit();
	       }
	     SharedPreferences settings2=actv5.this.getSharedPreferences("im_auth", MODE_PRIVATE);
	     String p[]=(new AuthPrefs(settings2)).load();
	     if(p!=null&&p[0].length()>0&&p[1].length()>0)
	      { 
	        userIdField.setText(p[0]);
	    	
	    	 ((View)findViewById(R.id.showblock)).setVisibility(View.VISIBLE); 
        	View checklayout=findViewById(R.id.checklayout);
            checklayout.setVisibility(View.VISIBLE);
	      }
	     else
	        {
	    	  ((View)findViewById(R.id.showblock)).setVisibility(View.INVISIBLE); 
	    	View checklayout=findViewById(R.id.checklayout);
            checklayout.setVisibility(View.GONE);
	        }
	    // The offline checkbox mirrors the stored preference, which defaults to false.
	    offline=settings.getBoolean("offline",false);
	    
	    offlineBox=(CheckBox)(actv5.this.findViewById(R.id.OfflineCheckBox));
	    offlineBox.setOnClickListener(clickListener);
	    if(offline)offlineBox.setChecked(true);
		  else offlineBox.setChecked(false);
		  }
	
	
	/**
	 * Returns true without adding any menu items.
	 */
	public boolean onCreateOptionsMenu(Menu menu){
		return true;
		
	} 
	
	protected void onDestroy()
	{super.onDestroy();
	
	try{
	if(serviceConnection!=null)
	   unbindService(serviceConnection);
	}catch(Throwable e)
	{e.printStackTrace();}
	
	}
	
	public void onNewIntent(Intent intent)
	{ setIntent(intent);
	}
	
	/**
	 * Tells the service the app has gone to the background and unregisters the receiver; any
	 * exception is ignored.
	 */
	public void onPause() {
		super.onPause();
		try{
			myservice.updateBackgroundCount(true);
		if(receiver!=null)
		 {unregisterReceiver(receiver);
		  receiver=null;
		 }
		Intent myIntent=getIntent();
		myIntent.getBooleanExtra("stay",false);
		}catch(Exception e)
		{}
	}
 
	
	/**
	 * Registers the broadcast receiver and returns early during a login. With a session it shows
	 * the logout screen; without one it rebuilds the login form. It then decides whether to log in
	 * automatically.
	 */
	public void onResume() {
		super.onResume();
		try{
			myservice.updateBackgroundCount(false);
		IntentFilter intentToReceiveFilter=new IntentFilter(messageEventReceiver.messageEvent);
		
				 receiver= 
		       new messageEventReceiver(handler);
		               registerReceiver(receiver, intentToReceiveFilter);
		               
		}catch(Exception e)
		{e.printStackTrace();}
		
		if(loggingIn)return;

		if (imSession != null) {
			try{
			
			// Re-attaches the session to this instance's handler, so session messages update this
			// screen.
			imSession.setHandler(handler);
			actv5.this.setContentView(R.layout.logout);
			// The stored avatar bytes are decoded into a bitmap for the logout screen.
			if(accountInfo.getAvatar()!=null)
	          { Bitmap bitmap= BitmapFactory.decodeByteArray(accountInfo.getAvatar(),0,accountInfo.getAvatar().length);
		        ImageView image=(ImageView)findViewById(R.id.ImageAvatar);
		        image.setBackgroundColor(Color.BLACK);
		   image.invalidate();
		   image.setImageBitmap(bitmap);
	          }
			
			}catch(Exception e){e.printStackTrace();}
			((Button) findViewById(R.id.Logout)).setOnClickListener(clickListener);
			((Button) findViewById(R.id.Roster)).setOnClickListener(clickListener);
			((Button) findViewById(R.id.mymapbtn)).setOnClickListener(clickListener);
			
			((TextView) findViewById(R.id.User)).setText(loginJid);

			((Button) findViewById(R.id.LocationModeBtn))
					.setOnClickListener(clickListener);
			TextView t = (TextView) findViewById(R.id.LocationMode);
			String[] s = {
					getResources().getString(R.string.MODE_AUTO),
					getResources().getString(R.string.LOCMODE_OFF) };
			t.setText(AppConfig.locationMode == -1 ? s[0] : s[1]);

			((Button) findViewById(R.id.PowerSaveBtn))
					.setOnClickListener(clickListener);
			t = (TextView) findViewById(R.id.PowerSaveMode);
			s = new String[] { getResources().getString(R.string.PS_ON),
					getResources().getString(R.string.PS_OFF) };
			t.setText(myservice.gpsAlwaysOn ? s[1] : s[0]);

			try {
				// Coordinates are refreshed only when the session has a last location and the mode
				// is auto.
				if (imSession.lastLocation != null) {
					Location l = null;

					if (AppConfig.locationMode < 2) {
						l = AppUtils.getBestLocation(actv5.this);
					}
					if (l != null) {
						TextView t2 = (TextView) findViewById(R.id.Latitude);
						TextView t3 = (TextView) findViewById(R.id.Longitude);
						t2.setText("" + l.getLatitude());
						t3.setText("" + l.getLongitude());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			
			// Unless the intent carries stay=true, this screen forwards to MainTabActv and
			// finishes. With stay=true it remains on the logout screen and restarts location
			// updates.
			if(!getIntent().getBooleanExtra("stay", false))
			  {	actv5.this.finish();
				
				Intent targetIntent2 = new Intent();
				targetIntent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				String pkg2 = "cynotor.sn.immnavigatorexlite";
				String cls2 = MainTabActv.class.getName();
				targetIntent2.setClassName(pkg2, cls2);
				actv5.this.startActivity(targetIntent2);
			  }
			  else
			    {try{
			    	imSession.startLocationUpdates();
			      }catch(Exception e){e.printStackTrace();}
			    }
			 
		} else {
			// Without a session, it rebuilds the login screen's links, saved-account block and
			// offline box; a NullPointerException here finishes the activity.
			try {
				TextView t2 = (TextView) findViewById(R.id.HelpText2);
				t2.setText("");
	
				t2.append(Html
						.fromHtml("<a href='http://manual.example/im-map-navigator-user-manual.html'>"
								+ getResources().getString(
										R.string.LGN_HELP) + "</a>"));
				t2.setMovementMethod(LinkMovementMethod.getInstance());
	
				t2 = (TextView) findViewById(R.id.newaccount);
				t2.setText("");
				t2.append(Html
						.fromHtml("<a href='https://mail.google.com/mail/signup'>"
								+ getResources().getString(
										R.string.HELP_NEWACCOUNT) + "</a>"));
	
				t2.setMovementMethod(LinkMovementMethod.getInstance());
	
				((Button) findViewById(R.id.Login))
						.setOnClickListener(clickListener);
				userIdField = (EditText) findViewById(R.id.UserId);
				activity = actv5.this;
				Button b = (Button) findViewById(R.id.Login);
	
				SharedPreferences settings = actv5.this.getSharedPreferences(
						"im_navigator", MODE_PRIVATE);
				SharedPreferences settings2 = actv5.this.getSharedPreferences(
						"im_auth", MODE_PRIVATE);
				String p[] = (new AuthPrefs(settings2)).load();
				if (p != null && p[0].length() > 0 && p[1].length() > 0) {
					userIdField.setText(p[0]);
	
					((View) findViewById(R.id.showblock))
							.setVisibility(View.VISIBLE);
					View checklayout = findViewById(R.id.checklayout);
					checklayout.setVisibility(View.VISIBLE);
				} else {
					((View) findViewById(R.id.showblock))
							.setVisibility(View.INVISIBLE);
					View checklayout = findViewById(R.id.checklayout);
					checklayout.setVisibility(View.GONE);
				}
	
				offline = settings.getBoolean("offline", false);
	
				offlineBox = (CheckBox) (actv5.this
						.findViewById(R.id.OfflineCheckBox));
				offlineBox.setOnClickListener(clickListener);
				if (offline)
					offlineBox.setChecked(true);
				else
					offlineBox.setChecked(false);
			}catch(NullPointerException e){e.printStackTrace();finish();}
		}

		// Auto-login runs only with no session and with islogon left true by an earlier login or a
		// "reconnect" extra set. Stored credentials then start LoginTask; without them, islogon is
		// cleared and the login activity opens. For example, islogon true plus stored credentials
		// gives a LoginTask.
		try {
			SharedPreferences settings = actv5.this.getSharedPreferences(
					"im_navigator", MODE_PRIVATE);
			boolean islogon = settings.getBoolean("islogon", false);
			boolean forceoffline=getIntent().getBooleanExtra("reconnect", false);
			if ((imSession != null)
					|| ((!islogon)&&(!forceoffline))) {
			if (imSession==null && getIntent().getData()!=null) 
				{
					SharedPreferences settings2 = actv5.this
							.getSharedPreferences("im_auth", MODE_PRIVATE);
						String[] p2 = (new AuthPrefs(settings2)).load();
						if (p2 != null && p2[0].length() > 0) {
							p2[1].length();
						}
				}
			return;
			}
		   
			SharedPreferences settings2 = actv5.this.getSharedPreferences(
					"im_auth", MODE_PRIVATE);
	
			String p[] = (new AuthPrefs(settings2)).load();
			if (p != null && p[0].length() > 0 && p[1].length() > 0) {
				userId = p[0];
				password = p[1];

				new LoginTask().execute();
				return;
			}

			else {
				SharedPreferences.Editor settings0 = settings.edit();
				
				settings0.putBoolean("islogon", false);
				settings0.commit();
				openLoginActivity();
                   }
               }
		catch(Exception e)
		{e.printStackTrace();
		 return;
		}
		
		// Only the branch that opens the login activity reaches this point, since every other path
		// above returns; it cancels the notification with tag "IMM" and id 888.
		try{
		      NotificationManager nm=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		      nm.cancel("IMM",888);
		     }catch(Throwable ee){}
				  }
	
	
	public void onStart() {
		super.onStart();
		
	}
	
	
	public void onStop() {
		super.onStop();
		   // Unregister errors are swallowed, since onPause may already have unregistered the
		   // receiver.
		   try{
		if(receiver!=null) 
		unregisterReceiver(receiver);
		   }catch(Exception e)
	         {}
	}
	
	/**
	 * onPreExecute runs on the UI thread and locks orientation behind a progress dialog.
	 * doInBackground runs on a worker thread, loads account data and connects. onPostExecute gets
	 * {true} on success or {false, throwable} on failure and updates the UI.
	 */
	class LoginTask extends AsyncTask<Void, Void, Object[]>{
		
		/**
		 * Removes the stored credentials, sets userId and password to null and hides the
		 * saved-account block, so the next Login click opens the login activity.
		 */
		private void clearAuth() {
			SharedPreferences settings = actv5.this.getSharedPreferences(
					"im_auth", MODE_PRIVATE);

			AuthPrefs authManager = new AuthPrefs(settings);
			authManager.clear();
			userId = null;
			password = null;
			((View) actv5.this.findViewById(R.id.showblock))
					.setVisibility(View.INVISIBLE);
			View checklayout = actv5.this.findViewById(R.id.checklayout);
			checklayout.setVisibility(View.GONE);
		}
		
		/**
		 * On success, wires the logout screen, starts and binds the service, opens MainTabActv and
		 * stores islogon. On failure, it rethrows the returned throwable to pick an error dialog.
		 * Both paths then reset the login flags and unlock orientation.
		 */
		protected void onPostExecute(Object[] r){
			try{
			try{
			  loginDialog.dismiss();
			}catch(Exception e){e.printStackTrace();}
			try{
			  if(waitDialog!=null)waitDialog.dismiss();
			}catch(Exception e){}
			
		 // Stays false if r is null or r[0] is not a Boolean, since the cast exception is caught.
		 Boolean result=false; 
		 try{
		 result=(Boolean)r[0];
		 } catch(Exception e){e.printStackTrace();}
		if(result)
		{  try
		   {imSession.setHandler(handler);
		    
		    // Restarts the service's ping clock from this successful login.
		    myservice.lastPingTime=System.currentTimeMillis();
		    actv5.this.setContentView(R.layout.logout);
	    
		    try{
		    ((Button) findViewById(R.id.Logout)).setOnClickListener(clickListener);
		    ((Button) findViewById(R.id.Roster)).setOnClickListener(clickListener);
		    ((Button) findViewById(R.id.mymapbtn)).setOnClickListener(clickListener);
        
		    ((TextView) findViewById(R.id.User)).setText(loginJid);

		    ((Button) findViewById(R.id.LocationModeBtn)).setOnClickListener(clickListener);
	        TextView t=(TextView)findViewById(R.id.LocationMode);
	        String[] s={getResources().getString(R.string.MODE_AUTO),getResources().getString(R.string.LOCMODE_OFF)};
	        t.setText(AppConfig.locationMode==-1?s[0]:s[1]);
	    
	        ((Button) findViewById(R.id.PowerSaveBtn)).setOnClickListener(clickListener);
            t=(TextView)findViewById(R.id.PowerSaveMode);
            s=new String[]{getResources().getString(R.string.PS_ON),getResources().getString(R.string.PS_OFF)};
            t.setText(myservice.gpsAlwaysOn?s[1]:s[0]);
		    }catch(Exception e){}
		
		    Intent targetIntent = new Intent();
			targetIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			String pkg = "cynotor.sn.immnavigatorexlite";
			String cls = MainTabActv.class.getName();
			targetIntent.setClassName(pkg, cls);
			actv5.this.startActivity(targetIntent);
			Intent serviceIntent = new Intent();
			serviceIntent.setClassName("cynotor.sn.immnavigatorexlite", myservice.class.getName());
			serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// On API 26 and above, the service is started with startForegroundService, called
			// through reflection; older versions use startService.
			if (Build.VERSION.SDK_INT >= 26) {
				// startForegroundService is looked up by reflection
				try{
				 Class<?>[] paramTypes = new Class<?>[]{Intent.class};
			     Context.class.getMethod("startForegroundService",paramTypes)
			       .invoke(actv5.activity,serviceIntent);
				  }catch(Exception e){e.printStackTrace();}	
	        } else {
			    actv5.activity.startService(serviceIntent);
	        }
			// Captures the service instance from its LocalBinder into navService, which Logout
			// uses later.
			serviceConnection=new ServiceConnection(){

				@Override
				public void onServiceConnected(ComponentName cname,
						IBinder binder) {
					
					myservice.LocalBinder lbinder=(myservice.LocalBinder)binder;
					actv5.navService=lbinder.getService();
					
				}

				@Override
				public void onServiceDisconnected(ComponentName cname) {
					actv5.navService=null;
					
				}
				
			};
			// BIND_AUTO_CREATE also creates the service if it is not yet running.
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			
			actv5.this.finish();
			
            // Setting islogon to true lets a later onResume log in automatically. lastuserid and
            // lastpassword become the fallback doInBackground uses when no credentials are passed
            // in.
            try{
            	SharedPreferences settings=actv5.this.getSharedPreferences("im_navigator", MODE_PRIVATE);
                SharedPreferences.Editor settings0=settings.edit();
                settings0.putBoolean("islogon", true);
                settings0.commit();
                settings0.putString("lastuserid",loginJid);
                settings0.commit();
                SharedPreferences settings2=actv5.this.getSharedPreferences("im_auth", MODE_PRIVATE);
   				    String p2[]=(new AuthPrefs(settings2)).load();
   				settings0.putString("lastpassword",p2[1]);
                settings0.commit();
                myservice.gpsAlwaysOn=settings.getBoolean("gpsalwayson",false);
                navService.setGpsAlwaysOn(settings.getBoolean("gpsalwayson",false));
                }catch(Exception e)
                {e.printStackTrace();}
		   }
		    catch(Throwable e)
			 { try{
			   actv5.imSession=null;
			   RosterList.clearRoster();
			   RosterList.nicknames=null;
			   }catch(Exception e1){}
			   AppUtils.showAlert(actv5.this, getResources().getString(R.string.ALERT_ALERT), getResources().getString(R.string.PROMPT_NETWORKERROR));
			 }
		 }
         else{
        	 // The session's lastError text is kept for the dialogs below before the session is
        	 // discarded; ex comes from r[1], or is the caught exception if reading it fails.
        	 String errorInfo="";
        	 Throwable ex;
        	 try{errorInfo=(imSession!=null)?imSession.lastError:"";
        	     imSession=null;
        	     RosterList.clearRoster();
				 RosterList.nicknames=null;
				 ex=(Throwable)r[1];
        	    }catch(Exception e){ex=e;}

             // Rethrowing ex lets the catch blocks below choose the dialog by exception type;
             // credentials from a fresh account are cleared first.
             try{
             if(newAccountLogin) clearAuth();
             throw ex;
                }
             catch(FileNotFoundException fe)
             {  
            	 try{
                	 
            	 // Both branches clear the credentials and show the session-expired dialog, and a
            	 // null message lands in the inner catch with the same result.
            	 if(fe.getMessage().endsWith("www.googleapis.com/oauth2/v4/token")){
            		 clearAuth();
                	 AppUtils.showErrorReportDialog(actv5.this, getResources().getString(R.string.PROMPT_LOGINFAILTITLE),getResources().getString(R.string.PROMPT_SESSIONEXPIRE),errorInfo);
                	 
                	 }
            	 else {
            		 
            		 clearAuth();
                     AppUtils.showErrorReportDialog(actv5.this,
                           getResources().getString(R.string.PROMPT_LOGINFAILTITLE),
                             getResources().getString(R.string.PROMPT_SESSIONEXPIRE),errorInfo);
                 }
            	 }
            	 catch(Exception e)
            	 {
            		 
            		 clearAuth();
                  AppUtils.showErrorReportDialog(actv5.this,
                        getResources().getString(R.string.PROMPT_LOGINFAILTITLE),
                          getResources().getString(R.string.PROMPT_SESSIONEXPIRE),errorInfo);
            	 }
             }
             catch(SQLiteException se)
        {
        	// A database error shows an alert with the exception text and keeps the stored
        	// credentials.
        	AppUtils.showAlert(actv5.this,getResources().getString(R.string.PROMPT_DATABASEERROR),ex.toString());
         }
        catch(Throwable th)
           {if(errorInfo!=null&&(errorInfo.indexOf("disconnect14")!=-1))
        	   {clearAuth();
        	   AppUtils.showErrorReportDialog(actv5.this,
                       getResources().getString(R.string.PROMPT_LOGINFAILTITLE),
                         getResources().getString(R.string.PROMPT_SESSIONEXPIRE),errorInfo);
        	   }
        	   else
        	    if(errorInfo!=null&&errorInfo.indexOf("disconnect8")!=-1)
           {clearAuth();
        	   AppUtils.showErrorReportDialog(actv5.this,
                       getResources().getString(R.string.PROMPT_LOGINFAILTITLE),
                         getResources().getString(R.string.LGN_AUTHFAIL),errorInfo);
        	   }
        	   
               else 
            	   
            	   if(errorInfo!=null&&(errorInfo.indexOf("passr")!=-1))
        	   AppUtils.showErrorReportDialog(actv5.this,
                    getResources().getString(R.string.PROMPT_LOGINFAILTITLE),
                      Html.fromHtml(getResources().getString(R.string.PROMPT_NETWORKERROR)+"<BR/><a href=\"https://accounts.google.com\">https://accounts.google.com</a>"),errorInfo);
               else 
            	   AppUtils.showErrorReportDialog(actv5.this,
                            getResources().getString(R.string.PROMPT_LOGINFAILTITLE),
                              getResources().getString(R.string.PROMPT_NETWORKERROR),errorInfo);
              
           }
          finally{
        	     // Every failure clears islogon, so the next onResume does not try to log in
        	     // automatically.
        	     SharedPreferences.Editor settings0=actv5.this.getSharedPreferences("im_navigator", MODE_PRIVATE).edit();
                 settings0.putBoolean("islogon", false);
                 settings0.commit();
         }} 
		 
		// These resets run after both outcomes, releasing onResume and unlocking the orientation
		// locked in onPreExecute.
		newAccountLogin=false;
		
		loggingIn=false;
		actv5.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		actv5.ready=true;
		}catch(Throwable t){throw t;}
			
		}

		
		@SuppressLint("NewApi")
		protected void onPreExecute(){
			// Fixes the orientation for the length of the task; onPostExecute restores sensor
			// orientation.
			AppUtils.lockOrientation(actv5.this);
			
			try{
				loginDialog = ProgressDialog
						.show(AppUtils.withThemeContext((Context) activity),
								getResources().getString(
										R.string.PROGRESS_LOGINTITLE),
								getResources().getString(
										R.string.PROGRESS_LOGINPROMPT), true);
		}catch (Exception e)
		{e.printStackTrace();}
			// Set last, so onResume skips rebuilding the layout while the task runs.
			loggingIn=true;
		}
		
		
	   protected Object[] doInBackground(Void... o)
			    { try{
			    	// Grants are cleared before being reloaded from grantlist for the account.
			    	grants.clear();
					 
					 loginJid=userId;
					 loginPassword=password;
					    
					    try{
					    // Empty or null credentials fall back to the last ones saved by a
					    // successful login, which default to "".
					    if(loginJid==null||loginPassword==null||loginJid.length()==0||loginPassword.length()==0)
					     {
					      SharedPreferences settings=actv5.this.getSharedPreferences("im_navigator", MODE_PRIVATE);
					      loginJid=settings.getString("lastuserid","");
					      loginPassword=settings.getString("lastpassword","");
					     }
					    }catch(Exception e)
					      {e.printStackTrace();}
					 
					  UserDbHelper mDbHelper = new UserDbHelper(actv5.this);
					 SQLiteDatabase db = mDbHelper.getWritableDatabase();
					
					 String[] projection = {
					     "userid",
					     "nickname",
					     "avatar",
					     "frequence",
					     "statusmessage"
					 };
					 
					 Cursor c = db.query(
					   "Account",  // The table to query
				       projection,               // The array of columns to return
				        "jid=?",       // The columns for the WHERE clause
				        new String[]{String.valueOf(loginJid)},            // The values for the WHERE clause
				        null,                     // don't group the rows
				        null,                     // don't filter by row groups
				        null                 // The sort order
				       );
					
				    // A new jid gets an Account row with frequence 3000. The table is then queried
				    // again to read the userid the database assigned, which grantlist rows are
				    // keyed on.
				    if(c.getCount()==0)
				       { ContentValues values = new ContentValues();
				         values.put("jid", loginJid);
				         int freq=3000;
				         values.put("frequence", freq);
			             db.insert(
			                    "Account",
			                    null,
			                  values);
				         accountInfo=new ServerSettings();
				         accountInfo.setJid(loginJid);
				         accountInfo.setUpdateInterval(freq);
				         String[] projection2 = {
						     "userid"
						 };
				         Cursor c2=db.query(
							   "Account",  // The table to query
						       projection2,               // The array of columns to return
						        "jid=?",       // The columns for the WHERE clause
						        new String[]{String.valueOf(loginJid)},            // The values for the WHERE clause
						        null,                     // don't group the rows
						        null,                     // don't filter by row groups
						        null                 // The sort order
						       );
				         c2.moveToNext();
				         int userid=c2.getInt(0);
				         
				         accountInfo.setUserId(userid);
				         c2.close();
				       }
				    else{   accountInfo=new ServerSettings();
		                     // Columns are read in projection order: 0 userid, 1 nickname, 2
		                     // avatar, 3 frequence, 4 statusmessage. An empty status message is
		                     // not copied.
		                     c.moveToNext();
		                     int userid=c.getInt(0);
		                      String nickName=c.getString(1);
		                      byte[] avatar=c.getBlob(2);
				              int freq=c.getInt(3);
				              String status=c.getString(4);
			                  
				              accountInfo.setUserId(userid);
				              accountInfo.setJid(loginJid);
				              accountInfo.setNickname(nickName);
				              accountInfo.setAvatar(avatar);
				              accountInfo.setUpdateInterval(freq);
				              if(status!=null&&status.length()>0)accountInfo.setStatusMessage(status);
				        }
				    c.close();

				    String[] projection0={"jid",
				    		              "nickname",
				                          "grant"};
				     // Loads this account's grants: a grant column of 0 gives false, and any other
				     // value gives true.
				     c=db.query("grantlist",projection0,"userid='"+accountInfo.getUserId()+"'",null,null,null,null);
				    while(c.moveToNext())
				     { if(c.getInt(2)==0)grants.put(c.getString(0),new Boolean(false));
				       else
				       grants.put(c.getString(0),new Boolean(true));
				     }
				        c.close();
				       
				    db.close();
				    
				    // The session reports back through this activity's handler.
				    imSession=new AppConfig(loginJid,loginPassword,handler);
		             imSession.setContext(actv5.this.getApplicationContext());
		             
		              // Android requires a Looper before a Handler can be created on a thread, and
		              // prepare throws if called twice, hence the check on this worker thread.
		              if(Looper.myLooper()==null)
		             Looper.prepare();
		             
		             // Any throwable from the database, the session or connect returns {false, e},
		             // which onPostExecute rethrows to choose an error dialog.
		             if(!offline) imSession.connect();
		             if(autoLogon)
		              { SharedPreferences settings=actv5.this.getSharedPreferences("im_navigator", MODE_PRIVATE);
		                SharedPreferences.Editor settings2=settings.edit();
		                settings2.putBoolean("autologon", true);
		                settings2.commit();
		                settings2.putString("userid", loginJid);
		                settings2.commit();
		                settings2.putString("passwd", loginPassword);
		                settings2.commit();
		              }
		             
		             // Records offline mode, so onCreate and onResume tick the box on the next
		             // start.
		             if(offline)
		               {
		            	 SharedPreferences settings=actv5.this.getSharedPreferences("im_navigator", MODE_PRIVATE);
		                  SharedPreferences.Editor settings0=settings.edit();
		                  settings0.putBoolean("offline", true);
		                  settings0.commit();
		                 }
		             
		    	    }catch(Throwable e){ return new Object[]{false,e};
		    	    }
		    	    // Success is signalled by a one-element array; onPostExecute reads only index
		    	    // 0 on this path.
		    	    return new Object[]{true};
			    }
		   
	}

}
