/*
 * Builds the account settings screen as a list of rows and reacts to taps on them. onCreateView
 * fills type/value maps for ConfigListAdapter in a fixed order, and the click listener switches on
 * row position, so row order and case numbers must change together. Rows edit shared state on
 * actv5.accountInfo and actv5.imSession and write changed values to the Account table through
 * UserDbHelper, keyed by the account jid. Presence and status-message changes are announced by
 * broadcasting a Message on messageEventReceiver.rosterEvent, and other rows open the access list,
 * avatar and QR code activities.
 */
package cynotor.sn.immnavigatorexlite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigFragment extends Fragment
{
    /**
     * Kept as a field so the presence dialog can rewrite the status row's text and refresh the
     * list after onCreateView has built it.
     */
    ConfigListAdapter configAdapter;
    List<HashMap<String,Integer>> list = new ArrayList<HashMap<String,Integer>>();
    messageEventReceiver eventReceiver = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        // Registers for options-menu callbacks so that onOptionsItemSelected receives the home
        // (up) button.
        setHasOptionsMenu(true);
    }
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    {
    	super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
    	super.onActivityCreated(savedInstanceState);
    	setMenuVisibility(true);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Only the home button is handled, by delegating to the activity's back navigation; true
        // is returned for every item, so each selection counts as consumed here.
        switch (item.getItemId()) 
        {
        	case android.R.id.home:
        		getActivity().onBackPressed();
        		break;
        }
        
        return true;
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
    	View view = inflater.inflate(R.layout.configlist, null);
    	ListView lists = (ListView)(view.findViewById(R.id.configlistview01));

    	// Each row is a map with a type under typeKey and, for normal rows, its text under
    	// valueKey; the order of the adds fixes positions 0 to 6, which onItemClick switches on.
    	ArrayList<HashMap> listItem = new  ArrayList<HashMap>();
    	
    	HashMap<String,Object> map = new HashMap<String,Object>();
    	map.put(ConfigListAdapter.typeKey, ConfigListAdapter.NORMAL_TYPE);
    	map.put(ConfigListAdapter.valueKey, getResources().getString(R.string.TAB_FREQUENCE));
    	listItem.add(map);

    	map = new HashMap<String,Object>();
    	map.put(ConfigListAdapter.typeKey, ConfigListAdapter.NORMAL_TYPE);
    	map.put(ConfigListAdapter.valueKey, getResources().getString(R.string.TAB_ACCLIST));
    	listItem.add(map);
    	
    	
    	// Position 2 is a spacer row with no value, and its click case does nothing.
    	map = new HashMap<String,Object>();
    	map.put(ConfigListAdapter.typeKey, ConfigListAdapter.EMPTY_TYPE);
    	listItem.add(map);
    	
    	String[] status = {
    			getResources().getString(R.string.ST_ONLINE), 
    			getResources().getString(R.string.ST_AWAY),
    			getResources().getString(R.string.ST_BUSY)
    			};
    	
    	// The status row keeps the first status string unless accountInfo exists and its icon is
    	// im_away or im_dnd; an unknown icon also keeps the first string.
    	String statusstr = status[0];
    	if(actv5.accountInfo!=null)
    	{
			switch(actv5.accountInfo.getIcon())
			{
				case R.drawable.im_available:
					statusstr = status[0];
					break;
				case R.drawable.im_away:
					statusstr = status[1];
					break;
				case R.drawable.im_dnd:
					statusstr = status[2];
					break;
				default:
					break;
			}
    	}
    	
    	map = new HashMap<String,Object>();
    	map.put(ConfigListAdapter.typeKey, ConfigListAdapter.NORMAL_TYPE);
    	// The label is the TAB_STATUS text joined directly to the status string with no separator;
    	// case 3 rebuilds the same text after a change.
    	map.put(ConfigListAdapter.valueKey, getResources().getString(R.string.TAB_STATUS) + statusstr);
    	listItem.add(map);
    	
    	map = new HashMap<String,Object>();
    	map.put(ConfigListAdapter.typeKey, ConfigListAdapter.NORMAL_TYPE);
    	map.put(ConfigListAdapter.valueKey, getResources().getString(R.string.IMT_STATUS));
    	listItem.add(map);
    	
    	map = new HashMap<String,Object>();
    	map.put(ConfigListAdapter.typeKey, ConfigListAdapter.NORMAL_TYPE);
    	map.put(ConfigListAdapter.valueKey, getResources().getString(R.string.TAB_AVATAR));
    	listItem.add(map);
    	
    	map = new HashMap<String,Object>();
    	map.put(ConfigListAdapter.typeKey, ConfigListAdapter.NORMAL_TYPE);
    	map.put(ConfigListAdapter.valueKey, getResources().getString(R.string.TAB_QRCODE));
    	listItem.add(map);
    	
    	configAdapter = new ConfigListAdapter(getActivity(), listItem);
    	lists.setAdapter(configAdapter);
		
    	lists.setOnItemClickListener(new AdapterView.OnItemClickListener()
    	{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) 
			{
				// Positions match the rows added above: 0 update interval, 1 access list, 2
				// spacer, 3 presence, 4 status message, 5 avatar, 6 QR code.
				switch(position)
				{
					case 0:{
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getActivity());
						String second = getResources().getString(R.string.CONFIG_SECOND);
						// Thirteen choices: 3 seconds first, then 5 to 60 seconds in steps of 5,
						// so any index i above 0 stands for i × 5 seconds.
						CharSequence items[] = new String[] { 
								"3 " + second, "5 " + second, "10 " + second,"15 " + second, "20 " + second, 
								"25 " + second, "30 " + second,"35 " + second, "40 " + second, "45 " + second,
								"50 " + second, "55 " + second,"60 " + second, 
								};
						ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
								getActivity(),
								android.R.layout.simple_spinner_dropdown_item, items);
						DialogInterface.OnClickListener dialogInterface = new DialogInterface.OnClickListener() 
						{
							public void onClick(
									final DialogInterface dialog,
									final int which) 
							{
								// A helper is opened for each choice and the database is closed
								// after the update; the interval goes both to the Account row for
								// this jid and to the in-memory accountInfo so the two agree.
								SQLiteDatabase db = new UserDbHelper(getActivity()).getWritableDatabase();
								// first entry is 3 seconds, the others are steps of 5 seconds
								if (which == 0) 
								{
									ContentValues values = new ContentValues();
									values.put("frequence", 3000);
									db.update("Account", values, "jid=?", new String[]{String.valueOf(actv5.accountInfo.getJid())});
									actv5.accountInfo.setUpdateInterval(3000);
								} 
								else 
								{
									ContentValues values = new ContentValues();
									// Example: index 2, the 10-second item, gives 2 × 5 × 1000 =
									// 10000 ms.
									int value = which * 5 * 1000;
									values.put("frequence", value);
									db.update("Account", values, "jid=?", new String[]{String.valueOf(actv5.accountInfo.getJid())});
									actv5.accountInfo.setUpdateInterval(value);
								}
								db.close();
								dialog.dismiss();
							}
						};
						// The checked item is derived from the stored interval in ms: 3000/1000/5
						// = 0 selects 3 seconds, 10000 gives 2 and 60000 gives 12.
						builder.setSingleChoiceItems(items, (actv5.accountInfo.getUpdateInterval()/1000/5), dialogInterface);
						Dialog dialog = builder.create();
						dialog.show();
						}break;
					case 1:{
						Intent intent = new Intent();
						Class<?> cl = AclActivity.class;
						// The component is named with an explicit package string, which has to
						// match the application package for the activity to be found.
						intent.setClassName("cynotor.sn.immnavigatorexlite", cl.getName());
						startActivity(intent);
						} break;
					case 2:
						break;
					case 3:{
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						// Each entry pairs a status drawable with its label, in the same order as
						// the key, status and drawable arrays used once a choice is made.
						List<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("statusimage", R.drawable.im_available);
						map.put("statusmessage", getResources().getString(R.string.ST_ONLINE));
						listItems.add(map);

						map = new HashMap<String, Object>();
						map.put("statusimage", R.drawable.im_away);
						map.put("statusmessage", getResources().getString(R.string.ST_AWAY));
						listItems.add(map);

						map = new HashMap<String, Object>();
						map.put("statusimage", R.drawable.im_dnd);
						map.put("statusmessage", getResources().getString(R.string.ST_BUSY));
						listItems.add(map);
						
						SimpleAdapter adapter = new SimpleAdapter(getActivity(), listItems, R.layout.statuslistitem, new String[]{"statusimage","statusmessage"}, new int[]{R.id.statusimage, R.id.statusText});
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// All three arrays are indexed by the tapped item: which 1 sends
								// presence key away, sets the row to the away label and stores
								// im_away, which onCreateView later maps back to the same label.
								String[] key = { "chat", "away", "dnd" };
	        			    	String[] status = {
	        			    			getResources().getString(R.string.ST_ONLINE), 
	        			    			getResources().getString(R.string.ST_AWAY),
	        			    			getResources().getString(R.string.ST_BUSY)
	        			    			};
	        	                int[] drawable = {R.drawable.im_available,R.drawable.im_away,R.drawable.im_dnd};
								// Keeps the array indexes in range; a which outside 0 to 2 changes
								// nothing.
								if((which<0)||(which>2))return;
	    		        		try
	    		        		{
	    		        				// The presence change goes out first; if anything in this
	    		        				// block throws, the remaining steps are skipped silently.
	    		        				actv5.imSession.setPresenceMode(key[which]);
	    		        				// position is the status row (3) captured from the outer
	    		        				// click, so the row text changes without rebuilding the
	    		        				// adapter.
	    		        				configAdapter.setItemValue(position, getResources().getString(R.string.TAB_STATUS) + status[which]);
	        		        			configAdapter.notifyDataSetChanged();
	        		        			actv5.accountInfo.setIcon(drawable[which]);
	    	    		        		// Code 61 travels as the MessageEvent extra of a broadcast
	    	    		        		// on the roster event action, for receivers registered for
	    	    		        		// that action.
	    	    		        		Message msg = new Message();
	    	    		        		msg.what=61;
	    	    		        		Intent intent = new Intent(messageEventReceiver.rosterEvent);
	    	    		        		intent.putExtra("MessageEvent", msg);
	    	    		        		getActivity().sendBroadcast(intent);
	    		        			}
	    		        			catch(Exception e)
	    		        			{
	    		        				
	    		        			}
							}
						};
						
						builder.setAdapter(adapter, listener);
						AlertDialog dialog = builder.create();
						dialog.show();
						try
						{
							// The dialog list is styled after show() to match the settings list's
							// divider and selector; a failure here only leaves the default look.
							ListView listview = dialog.getListView();
							listview.setDivider(new ColorDrawable(0xffdddddd));
							listview.setDividerHeight(1);
							listview.setCacheColorHint(0);
							listview.setSelector(R.drawable.select_style2);
						}
						catch(Exception e)
						{
							
						}
						
						}break;
					case 4:{
						// The editor starts from the current status message held on accountInfo.
						View dialogView = inflater.inflate(R.layout.statusmsgdlg, null);
						final EditText statusMessageField = (EditText) dialogView.findViewById(R.id.statusmsg);
						statusMessageField.setText(actv5.accountInfo.getStatusMessage());
		            	AlertDialog.Builder dialog = new AlertDialog.Builder(AppUtils.withThemeContext(getActivity()));
		            	dialog.setTitle(getResources().getString(R.string.IMT_STATUS));
		            	dialog.setView(dialogView);
						dialog.setCancelable(true).setPositiveButton(
								getResources().getString(R.string.ALERT_UPDATE),
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) 
									{
										if(statusMessageField.getText().toString() != null){
											// The text is written to the Account row for this jid,
											// stored on accountInfo, sent through imSession and
											// announced with broadcast code 63; an empty text
											// passes the check and is saved and sent too.
											String label = statusMessageField.getText().toString();
											SQLiteDatabase db = new UserDbHelper(getActivity()).getWritableDatabase();
											ContentValues values = new ContentValues();
											values.put("statusmessage", label);
											db.update("Account", values, "jid=?", new String[]{String.valueOf(actv5.accountInfo.getJid())});
											db.close();
											actv5.accountInfo.setStatusMessage(label);
											actv5.imSession.sendStatusMessage(statusMessageField.getText().toString());
											Message msg = new Message();
											msg.what=63;
						    				Intent intent = new Intent(messageEventReceiver.rosterEvent);
						    				intent.putExtra("MessageEvent", msg);
											getActivity().sendBroadcast(intent);
										}
									}
								}).setNegativeButton(
								getResources().getString(R.string.ALERT_CANCEL),
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										dialog.cancel();
									}
								});
						AlertDialog alert = dialog.create();
						try
						{
							alert.show();
							// Buttons are fetched after show(), once the dialog has created them,
							// and null-checked before their backgrounds change; BUTTON1 and
							// BUTTON2 are the positive and negative buttons.
							Button btPositive = alert.getButton(DialogInterface.BUTTON1);
							if(btPositive != null)
								btPositive.setBackgroundDrawable(getResources().getDrawable(R.drawable.color_button));
							Button btNegative = alert.getButton(DialogInterface.BUTTON2);
							if(btNegative != null)
								btNegative.setBackgroundDrawable(getResources().getDrawable(R.drawable.color_button2));
						}
						catch(Exception e)
						{
							
						}
					
						
						}break;
					case 5:
						Intent intent = new Intent();
						Class<?> avatarClass = AvatarActv.class;
						intent.setClassName("cynotor.sn.immnavigatorexlite", avatarClass.getName());
						startActivity(intent);
						break;
					case 6:
						Intent intent2 = new Intent();
						Class<?> qrCodeClass = QRCodeActivity.class;
						// Here the package name comes from the activity class's own package
						// instead of a fixed string.
						intent2.setClassName(qrCodeClass.getPackage().getName(), qrCodeClass.getName());
						startActivity(intent2);
						break;
					
				}
				
				
			}
    		
    	});
    	// The main list hides its dividers with height 0 and uses a transparent cache colour hint
    	// together with the custom selector.
    	lists.setDivider(new ColorDrawable(0x55dddddd));
    	lists.setDividerHeight(0);
    	lists.setCacheColorHint(0);
		lists.setSelector(R.drawable.select_style2);
    	
		return view;
	}
    
    Handler handler = new Handler()
    {
       @Override
       public void handleMessage(Message msg)
       {
           switch(msg.what)
           {

           }
       }
    };
    
    /**
     * Handles clicks by view id; the PowerSaveMode branch changes a label inside the clicked view
     * and a stored preference.
     */
    View.OnClickListener btnevent = new View.OnClickListener() 
    {
       @Override
       public void onClick(View v) 
       {
            switch(v.getId())
            {
                case R.id.FreqBtn:
                {
                	Intent intent = new Intent();
                	Class<?> cl = AvatarActv.class;
                	intent.setClassName("cynotor.sn.immnavigatorexlite", cl.getName());
                	startActivity(intent);
				}
                    break;
	            case R.id.PowerSaveMode:
	            {
	            	AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
	                dialog.setTitle(getResources().getString(R.string.PS_MODE_TITLE));
	                
	                List<Map<String, Object>> listItem = new ArrayList<Map<String, Object>>();
	                
		            Map<String, Object> map = new HashMap<String, Object>();

		            map.put("statusmessage", getResources().getString(R.string.PS_ON));
		            listItem.add(map);

		            map = new HashMap<String, Object>();
		            map.put("statusmessage", getResources().getString(R.string.PS_OFF));
		            listItem.add(map);
		            
		            
		            SimpleAdapter listItemAdapter = new SimpleAdapter(getActivity(),
	                        listItem, R.layout.textmenuitem, new String[]{"statusmessage"},
	                        new int[] { R.id.statusText});
	                

	                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
	                {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) 
	                    {
	                        // The first choice (PS_ON) turns myservice.gpsAlwaysOn off and the
	                        // second (PS_OFF) turns it on; the label shows the chosen text after
	                        // the PS_TITLE text and a space.
	                        switch(which)
	                        {
	                            case 0:
	                            {
	                            	String[] strItem = {getResources().getString(R.string.PS_ON),getResources().getString(R.string.PS_OFF)};
	                     			// The label is looked up inside v, the view clicked in the
	                     			// outer onClick, not in the fragment layout.
	                     			TextView tv = (TextView)v.findViewById(R.id.ConfigName01);
	                    		    tv.setText(getResources().getString(R.string.PS_TITLE) + " " + strItem[0]);
	                    		    myservice.gpsAlwaysOn = false;
	                            }
	                                    break; 
	                            case 1:
	                            {
	                            	String[] strItem = {getResources().getString(R.string.PS_ON),getResources().getString(R.string.PS_OFF)};
	                     			TextView tv = (TextView)v.findViewById(R.id.ConfigName01);
	                    		    tv.setText(getResources().getString(R.string.PS_TITLE) + " " + strItem[1]);
	                    		    myservice.gpsAlwaysOn = true;
	                            }
	                            	break;
	                        }
	                        
	                        // The choice is persisted as gpsalwayson in the private im_navigator
	                        // preferences, false for which 0 and true otherwise, matching the flag
	                        // set above; commit writes synchronously.
	                        SharedPreferences sp= getActivity().getSharedPreferences(
									"im_navigator",Context.MODE_PRIVATE);
							SharedPreferences.Editor prefsPrivateEditor = sp.edit();
							if(which == 0)
								prefsPrivateEditor.putBoolean("gpsalwayson", false);
							else 
								prefsPrivateEditor.putBoolean("gpsalwayson", true);
							prefsPrivateEditor.commit();
	                    }
	                };
	                
	                dialog.setAdapter(listItemAdapter, listener);
	                Dialog alert = dialog.create();
	                alert.show();
	            }
	            	break;
	            default:
	                break;
           }
       }
    };
    
    /**
     * Opens PlaceActivity with the clicked button's text as the place extra; the clicked view has
     * to be a Button, or the cast throws ClassCastException.
     */
    View.OnClickListener btn2click = new View.OnClickListener()
    {
    	@Override
		public void onClick(View v) 
		{
			Intent intent = new Intent();
            intent.setClassName("cynotor.sn.immnavigatorexlite", PlaceActivity.class.getName());
            intent.putExtra("place", ((Button) v).getText());
            startActivity(intent);
		}
    };
    
}
