/*
 * Shows the signed-in user's own row and the contact roster in two list views, and keeps both
 * current from Handler messages. messageHandler is the hub: it is handed to two
 * messageEventReceiver instances and to actv5.imSession, and its what-codes rebuild, add or drop rows
 * in the shared static rosterEntries, refresh the single row in selfEntries, raise notifications
 * or dialogs, or store received places. onCreateView must run before any
 * roster or self code arrives, because those branches use rosterListView and selfEntries.get(0).
 * The context menu, options menu and dialogs act on the contact picked in onCreateContextMenu and
 * post the same codes back. The invite dialog's address can be typed or filled from a scanned or
 * picked image through onActivityResult.
 */
package cynotor.sn.immnavigatorexlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Patterns;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

public class RosterList extends Fragment {
	/**
	 * Static, so every instance and clearRoster() share one list, and rosterAdapter is bound to
	 * it. Each row is a map with "name" (the contact address used as the lookup key) plus the keys
	 * bound by the adapter: "nick", "key", "statemessage", "personalmessage" and "status".
	 */
	public static List<Map<String, ?>> rosterEntries = new ArrayList<Map<String, ?>>();
	/**
	 * Holds exactly one map once onCreateView has run; handler codes 61, 62 and 63 read
	 * and edit element 0 in place.
	 */
	public List<Map<String, ?>> selfEntries = new ArrayList<Map<String, ?>>();
	/**
	 * Filled from client.getNicknames() in onCreateView and read by codes 3 and 4 to
	 * find a contact's alias; it stays null until a client exists.
	 */
	public static HashMap nicknames = null;
	ListView rosterListView =null;
	/**
	 * messageReceiver is registered in onResume and removed in onPause; rosterReceiver is registered in
	 * onCreateView and removed in onDestroy. Both forward to messageHandler.
	 */
	messageEventReceiver messageReceiver=null, rosterReceiver=null;
	static SimpleAdapter rosterAdapter = null;
    SimpleAdapter selfAdapter = null;
    /**
     * Set by onCreateContextMenu from the long-pressed row's "name" and read by onContextItemSelected and
     * both alert dialogs, so those dialogs always work on the row the menu was opened for.
     */
    String selectedContact = null;
    /**
     * Assigned only in invite(). onActivityResult writes a scanned address into it, so that
     * dialog must have been opened before a scan result comes back.
     */
    EditText inviteEditText;
    QrActionReceiver qrActionReceiver=null;
    /**
     * Built from the package name, so the action reads "cynotor.sn.immnavigatorexlite.PICK_QRCODE".
     * QrActionReceiver compares incoming actions against this string and the one below.
     */
    public static String pickQrCodeAction = RosterList.class.getPackage().getName() + ".PICK_QRCODE";
    public static String showQrCodeAction = RosterList.class.getPackage().getName() + ".SHOW_QRCODE";
    static java.util.regex.Pattern jidAddress = java.util.regex.Pattern.compile("[^@\\s/]+@[^@\\s/]+");

	/**
	 * Empties the shared roster and tells the adapter, if one exists, to redraw. Any exception
	 * from the notify call is ignored, so the call works even when no view has been built yet.
	 */
	public static void clearRoster() {
		rosterEntries.clear();
		try {
			if(rosterAdapter!=null)
			   rosterAdapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}
	
	
	/**
	 * One-button alert used when a scanned or picked image does not yield an email address.
	 * Closing the dialog only cancels it.
	 */
	private void showErrorDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.withThemeContext(getActivity()));
	 	builder.setTitle(getResources().getString(R.string.PROMPT_PROMPTTITLE)).setMessage(
				           getResources().getString(R.string.PROMPT_ERROR)).setPositiveButton(getResources().getString(R.string.ALERT_CLOSE),
					       new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int id) {
				                      dialog.cancel();
				                    }
				               });
	 	AlertDialog alert = builder.create();
	    alert.show();
	}

	// 監聽收到的訊息(Listen to the Message received)
	public Handler messageHandler = new Handler() {
		// Every branch runs inside one try/catch on Throwable. A missing Contact, a bad cast or an
		// index error in any branch is printed and dropped, so the handler keeps serving later
		// messages and the rest of that branch is skipped.
		public void handleMessage(Message msg) {
			try {
				SimpleAdapter adapter;

				switch (msg.what) {
				// Finishes the host activity first, then runs AppUtils.reconnect on the same
				// object. A failure in reconnect is printed and the switch goes on.
				case 12:
					getActivity().finish();
					try {
						AppUtils.reconnect(getActivity());
					} catch (Throwable ex) {
						ex.printStackTrace();
					}
					break;
				case 8:
					// msg.obj is the asker's jid, handed unchanged to AppUtils.showGrantPrompt.
					try {
						AppUtils.showGrantPrompt((String) msg.obj, getActivity());
					} catch (Throwable ex) {
						ex.printStackTrace();
					}
					break;
				case 5: {
					// msg.obj is a String array: element 0 is the sender address used to look up
					// the Contact for nick and avatar, and element 2 is the message text. Element
					// 1 is not read here.
					String[] msgArr = (String[]) msg.obj;
					String sender = msgArr[0];
					Contact sc = actv5.contacts.get(sender);
					String senderAvatar = sc.getAvatar();
					String senderNick = sc.getName();
					String text = msgArr[2];
					AppUtils.showMessageToast(getActivity(), senderNick, senderAvatar, text);
					break;
				}
				case 13:
					// 使用者的狀態改變
					Map<String, Object> statusRow = new HashMap<String, Object>();
					// msg.obj is {address, status code}. A null address ends the branch before
					// anything changes.
					String[] usersArr = (String[]) msg.obj;
					
					if(usersArr[0] == null) break;
					statusRow.put("name", usersArr[0]);

					// Maps the status code to a drawable: "0" or any unrecognised value stays
					// im_available, "1" becomes im_away and "2" becomes im_dnd. For example
					// {"user@host", "1"} shows the away icon and the ST_AWAY text.
					int status = R.drawable.im_available;

					if (!usersArr[1].equals("0")) {
						if (usersArr[1].equals("1"))
							status = R.drawable.im_away;
						else if (usersArr[1].equals("2"))
							status = R.drawable.im_dnd;
					}

					statusRow.put("status", status);

					// Finds the row whose "name" equals the address. indexOf then returns the
					// first row equal to it, which is that same row unless two rows are identical
					// maps.
					for (int ix = 0; ix < rosterEntries.size(); ix++) {
						if (rosterEntries.get(ix).get("name")
								.equals(usersArr[0])) {
							int index = rosterEntries.indexOf(rosterEntries
									.get(ix));

							if (index >= 0) {
								// The Contact in actv5.contacts is updated first, so the rebuilt
								// row and later lookups agree. The row is a fresh map, so every
								// adapter key (nick, key, statemessage, personalmessage, status)
								// has to be copied into it here, or the field would vanish from
								// the list.
								Contact c = actv5.contacts.get(usersArr[0]);
								
								c.setJid(usersArr[0]);
								c.setIconRes(status);
								statusRow.put("nick", c.getName());
								
								statusRow.put("key", c.getAvatar());

								
								String stateText = "";
								// Status text is derived from the stored drawable id. A status
								// other than the three known ids leaves "statemessage" unset, so
								// that row shows no state text.
								if(c.getIconRes()==R.drawable.im_available)
								{
									stateText = getResources().getString(R.string.ST_ONLINE);
									statusRow.put("statemessage", stateText);								
								}
								else if(c.getIconRes()==R.drawable.im_away)
								{
									stateText = getResources().getString(R.string.ST_AWAY);
									statusRow.put("statemessage", stateText);
								}
								else if(c.getIconRes()==R.drawable.im_dnd)
								{
									stateText = getResources().getString(R.string.ST_BUSY);
									statusRow.put("statemessage", stateText);
								}
								
								if(c.getPersonalMessage()!=null)
								  statusRow.put("personalmessage", c.getPersonalMessage());

								// Replaces the whole row, then notifies the list view's adapter,
								// the same SimpleAdapter as rosterAdapter, so it redraws.
								rosterEntries.set(index, statusRow);
								adapter = (SimpleAdapter) rosterListView.getAdapter();

								adapter.notifyDataSetChanged();
								break;
							}
						}
					}
					break;
				case 6:
					// 使用者的avatar更新
					Map<String, Object> avatarRow = new HashMap<String, Object>();
					// msg.obj is {address, avatar}. The avatar string goes both into the Contact
					// and straight into the row's "key".
					String[] avatarUpdate = (String[]) msg.obj;
					if(avatarUpdate[0] == null) break;
					avatarRow.put("name", avatarUpdate[0]);
					avatarRow.put("key", avatarUpdate[1]);

					for (int ix = 0; ix < rosterEntries.size(); ix++) {
						if (rosterEntries.get(ix).get("name")
								.equals(avatarUpdate[0])) {
							int index = rosterEntries.indexOf(rosterEntries
									.get(ix));

							if (index >= 0) {
								Contact c = actv5.contacts.get(avatarUpdate[0]);
								
								c.setJid(avatarUpdate[0]);
								c.setAvatar(avatarUpdate[1]);
								avatarRow.put("status", c.getIconRes());
								avatarRow.put("nick", c.getName());
								
								String stateText = "";
								if(c.getIconRes()==R.drawable.im_available)
								{
									stateText = getResources().getString(R.string.ST_ONLINE);
									avatarRow.put("statemessage", stateText);								
								}
								else if(c.getIconRes()==R.drawable.im_away)
								{
									stateText = getResources().getString(R.string.ST_AWAY);
									avatarRow.put("statemessage", stateText);
								}
								else if(c.getIconRes()==R.drawable.im_dnd)
								{
									stateText = getResources().getString(R.string.ST_BUSY);
									avatarRow.put("statemessage", stateText);
								}
							   if(c.getPersonalMessage()!=null)
							     avatarRow.put("personalmessage", c.getPersonalMessage());
							   

								rosterEntries.set(index, avatarRow);
								adapter = (SimpleAdapter) rosterListView.getAdapter();

								adapter.notifyDataSetChanged();
								break;
							}
						}
					}
					break;
				// Personal-message update. The text is stored with a " -" prefix in both the
				// Contact and the row, so "hi" is shown as " -hi". The rebuilt row takes nick,
				// avatar and status from the Contact.
				case 14:
					// 使用者的個人訊息更新
					Map<String, Object> tempEntry = new HashMap<String, Object>();
					String[] users = (String[]) msg.obj;
					if(users[0] == null) break;
					tempEntry.put("name", users[0]);
					tempEntry.put("personalmessage", " -" + users[1]);

					for (int ix = 0; ix < rosterEntries.size(); ix++) {
						if (rosterEntries.get(ix).get("name")
								.equals(users[0])) {
							int index = rosterEntries.indexOf(rosterEntries
									.get(ix));

							if (index >= 0) {
								Contact c = actv5.contacts.get(users[0]);
								
								c.setJid(users[0]);
								c.setPersonalMessage(" -" + users[1]);
								tempEntry.put("nick", c.getName());
								tempEntry.put("key", c.getAvatar());
								tempEntry.put("status", c.getIconRes());
								
								String stateText = "";
								if(c.getIconRes()==R.drawable.im_available)
								{
									stateText = getResources().getString(R.string.ST_ONLINE);
									tempEntry.put("statemessage", stateText);								
								}
								else if(c.getIconRes()==R.drawable.im_away)
								{
									stateText = getResources().getString(R.string.ST_AWAY);
									tempEntry.put("statemessage", stateText);
								}
								else if(c.getIconRes()==R.drawable.im_dnd)
								{
									stateText = getResources().getString(R.string.ST_BUSY);
									tempEntry.put("statemessage", stateText);
								}

								rosterEntries.set(index, tempEntry);
								adapter = (SimpleAdapter) rosterListView.getAdapter();

								adapter.notifyDataSetChanged();
								break;
							}
						}
					}
					break;
				// Nickname update, also posted by alertNnickModify with {address, nick}. The new
				// nick goes into the Contact, and the rebuilt row copies the other fields from it.
				case 15:
					// 使用者的暱稱更新
					Map<String, Object> nickRow = new HashMap<String, Object>();
					String[] nickUpdate = (String[]) msg.obj;
					if(nickUpdate[0] == null) break;
					nickRow.put("name", nickUpdate[0]);
					nickRow.put("nick", nickUpdate[1]);

					for (int ix = 0; ix < rosterEntries.size(); ix++) {
						if (rosterEntries.get(ix).get("name")
								.equals(nickUpdate[0])) {
							int index = rosterEntries.indexOf(rosterEntries
									.get(ix));

							if (index >= 0) {
								Contact c = actv5.contacts.get(nickUpdate[0]);
								
								c.setJid(nickUpdate[0]);
								c.setName(nickUpdate[1]);
								nickRow.put("personalmessage", c.getPersonalMessage());
								nickRow.put("key", c.getAvatar());
								nickRow.put("status", c.getIconRes());
								
								String stateText = "";
								if(c.getIconRes()==R.drawable.im_available)
								{
									stateText = getResources().getString(R.string.ST_ONLINE);
									nickRow.put("statemessage", stateText);								
								}
								else if(c.getIconRes()==R.drawable.im_away)
								{
									stateText = getResources().getString(R.string.ST_AWAY);
									nickRow.put("statemessage", stateText);
								}
								else if(c.getIconRes()==R.drawable.im_dnd)
								{
									stateText = getResources().getString(R.string.ST_BUSY);
									nickRow.put("statemessage", stateText);
								}

								rosterEntries.set(index, nickRow);
								adapter = (SimpleAdapter) rosterListView.getAdapter();

								adapter.notifyDataSetChanged();
								break;
							}
						}
					}
					break;
				case 7:
					// msg.obj is the requesting address. The dialog cannot be dismissed by back or
					// outside touch, only by its two buttons.
					final String invitefrom = (String) msg.obj;
					AlertDialog.Builder inviteBuilder=new AlertDialog.Builder(AppUtils.withThemeContext(getActivity()));
					inviteBuilder.setTitle(getResources().getString(R.string.ALERT_JOINT_TITLE));
					String prompt = invitefrom +" " +getResources().getString(R.string.ALERT_JOINT_PROMPT);
					
					// For Portuguese locales "O " is put in front of the prompt, so it reads "O
					// <address> <prompt>".
					if(Locale.getDefault().getLanguage().equals("pt"))
					   prompt = "O " + prompt;					
					
					inviteBuilder.setMessage(prompt).setCancelable(false).setPositiveButton(getResources().getString(R.string.ALERT_ACCEPT), new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
				                    try
				                    {
				                      // Accepting runs three client calls in order: approve the
				                      // incoming request, request the reverse subscription, then
				                      // add the roster entry. An exception at any step stops the
				                      // remaining ones and is only printed.
				                      actv5.imSession.approveSubscription(invitefrom);
				                      actv5.imSession.requestSubscription(invitefrom);
				                      actv5.imSession.addToRoster(invitefrom);
								    } catch(Exception ex) {ex.printStackTrace();}
				                }
				     })
				     .setNegativeButton(getResources().getString(R.string.ALERT_CANCEL), new DialogInterface.OnClickListener() {
						          public void onClick(DialogInterface dialog, int id) {
							               dialog.cancel();
							           }
				     });
			  	
					   AlertDialog alertd=inviteBuilder.create();
					   try{
					        alertd.show();
					        // Buttons exist only after show(), so their backgrounds are set after
					        // it. A failure here is ignored and the dialog stays up with default
					        // buttons.
					        Button bp=alertd.getButton(AlertDialog.BUTTON_POSITIVE);
					       if(bp!=null)
					         bp.setBackgroundDrawable(getResources().getDrawable(R.drawable.color_button));
					       Button bn=alertd.getButton(AlertDialog.BUTTON_NEGATIVE);
					      if(bn!=null)
					        bn.setBackgroundDrawable(getResources().getDrawable(R.drawable.color_button2));
					
					   }catch (Exception e1){}
					break;
				// Adds a contact. msg.obj is the address. The alias comes from nicknames, else the
				// part before '@' (for "user@host" that is "user"). The fixed assistant account
				// gets the R.string.Traveler text instead.
				case 3:
					// 加入新的聯絡人
					Map<String, Object> tempEntry2 = new HashMap<String, Object>();
					String user2 = (String) msg.obj;
					tempEntry2.put("name", (String) msg.obj);
					tempEntry2.put("key", R.drawable.avatar);

					String alias = (nicknames != null) ? (String) nicknames.get(msg.obj) : null;
					
					if (alias == null || alias.equals("")) {
						StringTokenizer stk = new StringTokenizer(user2, "@");
					
						alias = stk.nextToken();
					}

					if(((String)msg.obj).equals("assistant@service.example")){
						alias = getResources().getString(R.string.Traveler);
					}

					tempEntry2.put("nick", alias);
					tempEntry2.put("status", R.drawable.im_available);
					tempEntry2.put("statemessage", getResources().getString(R.string.ST_ONLINE));
				  
				  // Scans for an existing row with the same address so that a repeated code 3 does
				  // not add a duplicate row.
				  boolean find = false;
				  int findIndex = -1;
				  
				  for(int ui=0;ui<rosterEntries.size();ui++){
				    if(rosterEntries.get(ui).get("name").equals((String) msg.obj)){
				     int epsz = rosterEntries.indexOf(rosterEntries.get(ui));
				     if(epsz>=0)
				     {
				      find = true;
				      findIndex = epsz;
				      break;
				     }
				    }
				  }
				  
				  if(!find) {
					// nc is built with address and nick, but only its address is read back, to
					// give the assistant account the app icon as avatar.
					Contact nc = new Contact();
					nc.setJid((String)msg.obj);
					nc.setName(alias);
					
					if(nc.getJid().equals("assistant@service.example"))
                      tempEntry2.put("key", R.drawable.icon);
					
					rosterEntries.add(tempEntry2);
					adapter = (SimpleAdapter) rosterListView.getAdapter();
					
				} else {
				
					Contact ct = actv5.contacts.get((String)msg.obj);
					tempEntry2.put("status", ct.getIconRes());
					tempEntry2.put("key", ct.getAvatar());
					tempEntry2.put("nick", ct.getName());
				
					String stateText = "";
					if(ct.getIconRes()==R.drawable.im_available)
					{
						stateText = getResources().getString(R.string.ST_ONLINE);
						tempEntry2.put("statemessage", stateText);								
					}
					else if(ct.getIconRes()==R.drawable.im_away)
					{
						stateText = getResources().getString(R.string.ST_AWAY);
						tempEntry2.put("statemessage", stateText);
					}
					else if(ct.getIconRes()==R.drawable.im_dnd)
					{
						stateText = getResources().getString(R.string.ST_BUSY);
						tempEntry2.put("statemessage", stateText);
					}
					
					if(ct.getPersonalMessage()!=null)
					  tempEntry2.put("personalmessage", ct.getPersonalMessage());
					
					rosterEntries.set(findIndex, tempEntry2);
					adapter = (SimpleAdapter) rosterListView.getAdapter();
				}
				  
				  // Both paths end here with a notify on the list view's adapter. adapter is
				  // assigned on both paths, so it is never unassigned at this point.
				  adapter.notifyDataSetChanged();

					break;
				// Removes the first row whose "name" equals msg.obj and notifies the adapter. An
				// address with no row leaves the list unchanged. Code 4 is also what
				// alertRomoveContact posts after a delete.
				case 4:
					// 移除聯絡人
					Map<String, Object> tempEntry3 = new HashMap<String, Object>();
					String user = (String) msg.obj;
					tempEntry3.put("name", (String) msg.obj);
					String removedNick = (nicknames != null) ? (String)nicknames.get(msg.obj) : null;
					tempEntry3.put("nick", removedNick == null ? "" : removedNick);
					tempEntry3.put("key", R.drawable.avatar);
					tempEntry3.put("status", R.drawable.im_available);

					for (int ix = 0; ix < rosterEntries.size(); ix++) {
						if (rosterEntries.get(ix).get("name")
								.equals((String) msg.obj)) {
							int index = rosterEntries.indexOf(rosterEntries
									.get(ix));

							if (index >= 0) {
								rosterEntries.remove(index);
								adapter = (SimpleAdapter) rosterListView.getAdapter();
								adapter.notifyDataSetChanged();
								break;
							}

						}
					}

					break;
				case 20: 
				    // msg.obj is Object[]{sender address, PlaceInfo}.
				    final PlaceInfo placeinfo = (PlaceInfo) ((Object[])msg.obj)[1];
				    String from = (String) ((Object[])msg.obj)[0];
				    
					  UserDbHelper dHelper = new UserDbHelper(getActivity());
					  SQLiteDatabase db=dHelper.getWritableDatabase();
					  String[] colums = {"name"};
					  // A place whose name is already in MyPlace is not stored again and raises no
					  // notification. The cursor and database are closed before the early return,
					  // which also skips super.handleMessage.
					  Cursor cur = db.query("MyPlace", colums, "name=?", new String[]{String.valueOf(placeinfo.getTitle())}, null, null, null);
					  if(cur.getCount()>0){
					  	cur.close();
						db.close();
						return;
					  }
					  
					  ContentValues cv = new ContentValues();
					  cv.put("name", placeinfo.getTitle());
					  cv.put("longitude", placeinfo.getLongitude());
					  cv.put("latitude", placeinfo.getLatitude());
					  cv.put("address", placeinfo.getAddress());
					  cv.put("phone", placeinfo.getPhone());
					  
					  // The photo text is run through Base64Codec.decode before storing. If decoding
					  // throws, the row is still inserted without a photo.
					  if(placeinfo.getPhoto()!=null) {
				 		try{
				 			cv.put("photo",  Base64Codec.decode(placeinfo.getPhoto().toCharArray()));
				 		}catch (Exception e){e.printStackTrace();}
					  }
					  
					  // rid is the new row id from insert. It is reused below as the "pid" value,
					  // as part of the intent action and as the notification id.
					  long rid = db.insert("MyPlace", null, cv);
					  cur.close();
					  db.close();
					  
					   // entryh is filled with the place fields and the photo or logo icon, and is
					   // not read after this.
					   Object icon = placeinfo.getPhoto()!=null ? placeinfo.getPhoto() : R.drawable.pnglogo;
					   Map<String,Object> entryh = new HashMap<String,Object>();
					   entryh.put("icon",icon);
					   entryh.put("name", placeinfo.getTitle());
					   entryh.put("pid", rid);
					   entryh.put("longitude", placeinfo.getLongitude());
					   entryh.put("latitude", placeinfo.getLatitude());
					   entryh.put("address", placeinfo.getAddress());
					   entryh.put("phone", placeinfo.getPhone());
					   
					   Intent intent = new Intent();
			    		intent.setClassName("cynotor.sn.immnavigatorexlite", PlaceMap.class.getName());
			    		intent.putExtra("place", placeinfo);
			    		
			    		// The action is "from" + current millis + rid. A distinct action keeps
			    		// PendingIntent from matching and reusing an earlier notification's
			    		// intent, because action is part of intent equality, so each notification
			    		// opens its own place.
			    		StringBuilder sbi = new StringBuilder();
				 		sbi.append("from");
				 		sbi.append(System.currentTimeMillis());
				 		sbi.append(rid);
					    intent.setAction(sbi.toString());
					    
					   int pintflag = 0;
   					   // On SDK 26 and above the PendingIntent is made immutable; below that no
   					   // flag is passed.
   					   if (Build.VERSION.SDK_INT >= 26)
                         pintflag = PendingIntent.FLAG_IMMUTABLE;
					   
			    		PendingIntent pendLaunch = PendingIntent.getActivity(getActivity(), 0, intent, pintflag);
			    		
                       // The sender's Contact supplies the nick shown in the notification text.
                       Contact cr = actv5.contacts.get(from);
                       String senderNick = cr.getName();
                       String people = Locale.getDefault().getLanguage().equals("pt") ? "O " : "";
			    				 
			    				
			    		// 新增啟動項與其Tip文字
				    	AppUtils.showNotification(getActivity(), "PLACE", (int)rid, "message", getResources().getString(R.string.NOTIFICATION_PLACERECEIVE) + "-" + placeinfo.getTitle(), 
				    			getResources().getString(R.string.NOTIFICATION_PLACERECEIVE), people + senderNick + " " + getResources().getString(R.string.NOTIFICATION_SENDPROMPT),
				    			pendLaunch);
				    
							
				break;
				// Refreshes the state text of the self row from actv5.accountInfo's status. With
				// no accountInfo, or an unknown status, it falls back to ST_ONLINE. The map is
				// edited in place, so only a notify is needed.
				case 61: {
					HashMap selfMap = (HashMap) selfEntries.get(0);
					String[] sst = {getResources().getString(R.string.ST_ONLINE), getResources().getString(R.string.ST_AWAY), getResources().getString(R.string.ST_BUSY)};
					String selfState = sst[0];
					if(actv5.accountInfo!=null) {
						switch (actv5.accountInfo.getIcon()) {
						case R.drawable.im_available:
							selfState = sst[0];
							break;
						case R.drawable.im_away:
							selfState = sst[1];
							break;
						case R.drawable.im_dnd:
							selfState = sst[2];
							break;
						default:
							break;
						}
					}
					selfMap.put("statemessage", selfState);
					adapter = selfAdapter;
					adapter.notifyDataSetChanged();
					break;
				}
				// Puts the Base64-encoded avatar into the self row's "key". With no accountInfo or
				// avatar the old value stays.
				case 62: {
					HashMap selfMap = (HashMap) selfEntries.get(0);
					if(actv5.accountInfo!=null && actv5.accountInfo.getAvatar()!=null)
						selfMap.put("key", new String(Base64Codec.encode(actv5.accountInfo.getAvatar())));
					adapter = selfAdapter;
					adapter.notifyDataSetChanged();
					break;
				}
				// Sets the self row's personal message with the same " -" prefix used for
				// contacts, or an empty string when the message is empty. A null message leaves
				// the row as it was.
				case 63: {
					HashMap selfMap = (HashMap) selfEntries.get(0);
					if(actv5.accountInfo!=null && actv5.accountInfo.getStatusMessage()!=null) {
						if(actv5.accountInfo.getStatusMessage().length()>0)
							selfMap.put("personalmessage", " -" + actv5.accountInfo.getStatusMessage());
						else
							selfMap.put("personalmessage", "");
					}
					adapter = selfAdapter;
					adapter.notifyDataSetChanged();
					break;
				}
			    default: 		
				      
		        }
				// Reached after every branch that breaks. The early return in code 20 skips it.
				super.handleMessage(msg);
			} catch (Throwable ex) {
				ex.printStackTrace();
			}

		}

	};


	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			if (rosterReceiver != null) {
				getActivity().unregisterReceiver(rosterReceiver);
			}
		} catch (Exception e) {
		}
		try {
			if (qrActionReceiver != null) {
				getActivity().unregisterReceiver(qrActionReceiver);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		try {
			if (messageReceiver != null) {
				getActivity().unregisterReceiver(messageReceiver);
				messageReceiver = null;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onResume() {

		super.onResume();

		
		try{
			setHasOptionsMenu(true);
		} catch (Exception e1){}
		
		 // 註冊接收Handler
		   IntentFilter filter = new IntentFilter(messageEventReceiver.messageEvent);
	        
		   messageReceiver=new messageEventReceiver(messageHandler);
       
		   getActivity().registerReceiver(messageReceiver, filter);
		   
		   AppConfig client = actv5.imSession;
		   if(client==null) return;
	       try {
		         client.setHandler(this.messageHandler);
		   } catch (Exception e1){}		
		  
      ((SimpleAdapter)rosterListView.getAdapter()).notifyDataSetChanged();
	  
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
	  	super.onStop();	  	
	}

    public RosterList() {
    	super();
    	// listener is created but never attached to a view
    	new View.OnClickListener() {
    		@Override
    		public void onClick(View view) {
    			if (view.getId() == R.id.InviteBot) {
    				try {
    					actv5.imSession.inviteContact("assistant@service.example");
    				} catch (Exception e1) {
    					e1.printStackTrace();
    				}
    			}
    		}
    	};
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bnd) {
        LinearLayout mainlayout = (LinearLayout)inflater.inflate(R.layout.mainlist, null);
 		  ListView configlist =(ListView)mainlayout.findViewById(R.id.configlistview01);
 		  
 		  // Cleared first so a rebuilt view still holds exactly one self row for codes 61 to 63.
 		  selfEntries.clear();
 		  Map<String, Object> m = new HashMap<String, Object>();
        try {
           m.put("nick", getResources().getString(R.string.ALIAS_ME));
           // The avatar is Base64-encoded from accountInfo when present, else the default drawable. The
           // catch also falls back to the default, for example when encoding throws.
           m.put("key", (actv5.accountInfo!=null && actv5.accountInfo.getAvatar()!=null)?new String(Base64Codec.encode(actv5.accountInfo.getAvatar())) : R.drawable.avatar);
        } catch (Exception e){
     	     m.put("key", R.drawable.avatar);
        } 
        try {
        	   String[] sst = {getResources().getString(R.string.ST_ONLINE), getResources().getString(R.string.ST_AWAY), getResources().getString(R.string.ST_BUSY)};
           String ss1 = sst[0]; 	   
           if(actv5.accountInfo!=null) {	
	            switch (actv5.accountInfo.getIcon()) {
	            case R.drawable.im_available:
	    			ss1 = sst[0];
	    			break;
	            case R.drawable.im_away:
	            	ss1 = sst[1];
	    			break;
	            case R.drawable.im_dnd:
	            	ss1 = sst[2];
	    			break;
	            default:
	    			break;
	    		}
            }
           m.put("statemessage", ss1);
        } catch (Exception e){
        	try {
     	         m.put("statemessage", getResources().getString(R.string.ST_ONLINE));
        	} catch (Exception e1){}
        }  
        
        try {
		        // The personal message is shown only when it is non-empty, again prefixed with "
		        // -".
		        if(actv5.accountInfo==null||actv5.accountInfo.getStatusMessage()==null||actv5.accountInfo.getStatusMessage().length()<=0)
		          {}
	          else{
		     	   m.put("personalmessage", " -" + actv5.accountInfo.getStatusMessage());
		       }
        } catch (Exception e) {}
        selfEntries.add(m);       
        // Binds nick, key, statemessage and personalmessage to the four views in R.layout.mylist.
        // Tapping the row opens MyInfoActivity.
        selfAdapter = new ContactListAdapter(getActivity(), selfEntries, R.layout.mylist,new String[]{"nick", "key", "statemessage", "personalmessage"}, new int[]{R.id.contact, R.id.ImageView01, R.id.imstate, R.id.PersonalMessage}) ;	
        configlist.setAdapter(selfAdapter);
        
        configlist.setOnItemClickListener(new AdapterView.OnItemClickListener(){
              public void onItemClick(AdapterView<?> av, View v, int position, long arg3) {
                 Intent i = new Intent();
      	         i.setClassName("cynotor.sn.immnavigatorexlite", MyInfoActivity.class.getName());
      	         RosterList.this.startActivity(i);      	         
              }        	
        });
        
        configlist.setDivider(new ColorDrawable(0xFFDDDDDD));
        configlist.setDividerHeight(1);
        configlist.setCacheColorHint(0);  
        configlist.setSelector(R.drawable.select_style2);
 		
		  rosterListView =(ListView)mainlayout.findViewById(R.id.configlistview02);
		  rosterListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){		  
              public void onItemClick(AdapterView<?> av, View v, int position, long arg3) {
                  try {
                	  Intent i = new Intent();
            	      i.setClassName("cynotor.sn.immnavigatorexlite", MapTabActv.class.getName());
            	      // The tapped row's "name" (the contact address) is parsed as a Uri and
            	      // passed as the data of the MapTabActv intent. Any failure is shown in a
            	      // plain dialog with the exception message.
            	      Object ox = rosterListView.getAdapter().getItem(position);
            	      String objValue = (String)((Map)ox).get("name");    	   
            	      i.setData(Uri.parse(objValue));
                      getActivity().startActivity(i);    	   
	                  } catch (Exception e) {
  	                  System.out.println(e);
  	                  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
  	                  builder.setMessage(e.getMessage())
  	                         .setCancelable(false)
  	                         .setPositiveButton(getResources().getString(R.string.ALERT_CLOSE),
  	                         new DialogInterface.OnClickListener() {
  	                              public void onClick(DialogInterface dialog, int id) {
  	                                  dialog.cancel();
  	                                  }
             	                 });
                      AlertDialog alert = builder.create();
                      alert.show();
                	  }
               }
          });
		  
		  rosterListView.setDivider(new ColorDrawable(0xFFDDDDDD));
		  rosterListView.setDividerHeight(1);
		  rosterListView.setCacheColorHint(0);  
		  rosterListView.setSelector(R.drawable.select_style2);
 	      registerForContextMenu(rosterListView);
 	      AppConfig client = actv5.imSession;
 	      // nicknames stays null when no client exists yet; codes 3 and 4 then work without an
 	      // alias.
 	      if(client!=null)
		    nicknames = client.getNicknames(); 
		  // The shared static list is refilled in place rather than replaced, because
		  // rosterAdapter and clearRoster() hold this same list object.
		  rosterEntries.clear();
		  rosterEntries.addAll(actv5.mapItems);
		  rosterAdapter = new ContactListAdapter(getActivity(), rosterEntries, R.layout.list1,new String[]{"nick", "key", "statemessage", "personalmessage", "status"}, new int[]{R.id.contact, R.id.ImageView01, R.id.imstate, R.id.PersonalMessage, R.id.IMStatus}) ;
		  
		  try{
	     	  actv5.imSession.registerRosterHandler(messageHandler);
		  } catch (Exception e){}
		  
		  rosterListView.setAdapter(rosterAdapter);
	  
		  IntentFilter rosterFilter = new IntentFilter(messageEventReceiver.rosterEvent);
		  // 註冊接收roster的Handler(Register the Handler that getting the roster)
		  rosterReceiver=new messageEventReceiver(messageHandler);
		  getActivity().registerReceiver(rosterReceiver, rosterFilter);
		  
		  // One second after the view is built, the options menu is invalidated through getActivity() so it
		  // is rebuilt; a failure is only printed.
		  new Handler().postDelayed(new Runnable(){
		        public void run() {
		       	   try {
		                getActivity().invalidateOptionsMenu();       	   
		           } catch (Exception e)  {
			      	   e.printStackTrace();
		           }  
		        }	  
		  }, 1000);
	  
    return mainlayout;    
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == Activity.RESULT_OK) {
		   if(requestCode==666)
		     {
		    	 String contents = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(resultCode, data).getContents();
		    	  // A 666 result with no text returns quietly. Non-address text falls through to the
		    	  // showErrorDialog call at the end.
		    	  if(contents==null) return;
		    	  
		    	   if (jidAddress.matcher(contents).matches()) {
		    		   inviteEditText.setText(contents);
		    		   return;
		    	   }	     
		    }else if(requestCode==777){		    	
		    	Uri uri = data.getData(); 
		    	
		        try {
		        	
		        	InputStream is = getActivity().getContentResolver().openInputStream(uri);		        	
		        	BitmapFactory.Options ops = new BitmapFactory.Options();
		        	// This first decode reads only the image size into outWidth and outHeight; no
		        	// pixels are loaded.
		        	ops.inJustDecodeBounds = true;
		        	Bitmap btm = BitmapFactory.decodeStream(is, null, ops);
		        	is.close();
		        	int maxqr = 640;
		        	float scale = 1;
									
			        // The longer side is scaled to 640 and the scale is capped at 1, so small
			        // images are not enlarged. For example 1280x960 gives 640/1280 = 0.5, and
			        // 480x300 stays at 1.
			        if(ops.outWidth>ops.outHeight) {
				       scale = (float)maxqr / ops.outWidth;
					    if(scale>1){
						   scale = 1;
					    }
			        } else {
					     scale = (float)maxqr / ops.outHeight;
					 if(scale>1)
						    scale = 1;
				    }
			         try {	
			        	ops.inJustDecodeBounds = false;
			        	btm = BitmapFactory.decodeStream(is = getActivity().getContentResolver().openInputStream(uri), null, ops);
			        	is.close();
			
					    Matrix mx = new Matrix(); 
					   
					    mx.postScale(scale, scale);				    	
					    // The full-size decode is scaled by the matrix, then its pixels are read
					    // row by row into an int array of width*height for the zxing classes.
					    btm = Bitmap.createBitmap(btm, 0, 0, btm.getWidth(), btm.getHeight(), mx, false);
		
					    int[] pixels = new int[btm.getWidth() * btm.getHeight()];
		    
					    btm.getPixels(pixels, 0, btm.getWidth(), 0, 0, btm.getWidth(), btm.getHeight());
		 			    
		 			    com.google.zxing.RGBLuminanceSource source =  new com.google.zxing.RGBLuminanceSource(btm.getWidth(), btm.getHeight(), pixels);
		 			 
		                com.google.zxing.BinaryBitmap bmp = new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(source));
				                com.google.zxing.Result decodeResult = new com.google.zxing.MultiFormatReader().decode(bmp);		    
			
				                // A null text from the result returns without any dialog. A text
				                // that matches the address pattern fills the invite field; anything
				                // else shows the error dialog.
				                if(decodeResult.getText()==null)
				      	            return;
		    
				                if(jidAddress.matcher(decodeResult.getText()).matches()){
					      	       inviteEditText.setText(decodeResult.getText());
						   	       return;
				                } else  {
		                        	  showErrorDialog();
		                        	  return;
				                }
		  
		  
		            } catch (OutOfMemoryError e) {
		            	// If the full-size decode runs out of memory, the image is decoded again
		            	// with a power-of-two inSampleSize. For a 3000-pixel long edge:
		            	// 3000/2=1500 > 640, 3000/4=750 > 640, 3000/8=375 stops, so ss is 8.
		            	ops.inJustDecodeBounds = false;
		            	int edgesz = ops.outWidth<ops.outHeight ? ops.outHeight : ops.outWidth;
		            	int ss = 2;
		            	
		            	while((edgesz/ss)>maxqr){
		            		ss = ss * 2;
		            	}
		            	
		            	ops.inSampleSize = ss;
			            									            
		            	is.close();
						btm = BitmapFactory.decodeStream(is = getActivity().getContentResolver().openInputStream(uri), null, ops);
						is.close();
			
					    Matrix mx = new Matrix(); 
					   
					    // The sampled bitmap's longer side is then scaled to 640. Here the scale
					    // is not capped, so the 375-pixel example is enlarged by about 1.71.
					    float sc = btm.getWidth()>btm.getHeight() ? (float)maxqr / btm.getWidth()
					    		                                        : (float)maxqr / btm.getHeight();
					    		                                       
					    mx.postScale(sc, sc);				    	
					    btm = Bitmap.createBitmap(btm, 0, 0, btm.getWidth(), btm.getHeight(), mx, false);
		
					    int[] pixels = new int[btm.getWidth() * btm.getHeight()];
		    
					    btm.getPixels(pixels, 0, btm.getWidth(), 0, 0, btm.getWidth(), btm.getHeight());
		 			    
		 			    com.google.zxing.RGBLuminanceSource source =  new com.google.zxing.RGBLuminanceSource(btm.getWidth(), btm.getHeight(), pixels);
		 			 
		                com.google.zxing.BinaryBitmap bmp = new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(source));
				                com.google.zxing.Result decodeResult = new com.google.zxing.MultiFormatReader().decode(bmp);		    
			
				                if(decodeResult.getText()==null)
				      	            return;
		    
				                if(jidAddress.matcher(decodeResult.getText()).matches()){
					      	       inviteEditText.setText(decodeResult.getText());
						   	       return;
				                } else  {
		                        	  showErrorDialog();
		                        	  return;
				                }
			            }		        
		
		        
		        } catch (com.google.zxing.NotFoundException e) {
		              e.printStackTrace();
		        } catch (Exception e) {
		      	   e.printStackTrace();
		        }		       
		    } else {
		    	return;
		    }
		   
		   showErrorDialog();
		}		

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		// Adds three actions that are always shown in the app bar; onOptionsItemSelected handles them by the
		// same ids.
		MenuItem mnit = menu.add(Menu.NONE, R.id.action_invite, Menu.NONE, getResources().getString(R.string.AM_INVITE));
    	mnit.setIcon(R.drawable.action_plus);
    	mnit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	
    	MenuItem mng = menu.add(Menu.NONE, R.id.action_grouptrack, Menu.NONE, getResources().getString(R.string.AM_GROUPTRACK));
    	mng.setIcon(R.drawable.action_group);
    	mng.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	
    	MenuItem miv = menu.add(Menu.NONE, R.id.action_recentmsg, Menu.NONE, getResources().getString(R.string.AM_PREVIEW));
    	miv.setIcon(R.drawable.action_chat);
    	miv.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	     

    	super.onCreateOptionsMenu(menu, inflater);
    	
	}
  

  @Override
  public boolean onContextItemSelected(MenuItem item) {
		try {
			int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		        
	        if(selectedContact == null) return true;
			  switch (item.getItemId()) {
		      case 0:
				   Intent i = new Intent();
		           i.setClassName("cynotor.sn.immnavigatorexlite", MapTabActv.class.getName());
		           i.setData(Uri.parse(selectedContact));
		           getActivity().startActivity(i);
			    return true;
		      case 1: // 幫朋友取暱稱(Give a nick name to friends)
		    	  alertNnickModify();
		    	  return true;
		      case 2: // 詢問是否刪除聯絡人(Ask if will delete the contact)
		    	  alertRomoveContact();
		    	  return true;
		      default:
		        break;
			  }
		  } catch (Exception e) {
			 e.printStackTrace();
		  }
		  return true;
    }
  
  /**
   * Resolves a display name from the Contact's nick, else client.rosterNames, else the part before
   * '@'. It then asks before deleting.
   */
  private void alertRomoveContact(){
	  String alias = selectedContact;
	      
	  Contact cr = actv5.contacts.get(selectedContact);
      if(cr!=null)
        alias = cr.getName();
      else {
    	alias = actv5.imSession.rosterNames.get(selectedContact);  
      }
      
      if(alias == null || alias.equals("")){
			StringTokenizer stk = new StringTokenizer(selectedContact, "@");
            alias = stk.nextToken();
      }
	     
      final String contactJid = selectedContact;
	  final String nick = alias;
	  AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.withThemeContext(getActivity()));
      builder.setTitle(getResources().getString(R.string.ALERT_ALERT));
      builder.setMessage(getResources().getString(R.string.ALERT_REMOVECONTACTMSG) + " " + "(" + nick +")");
      builder.setCancelable(true).setNegativeButton(getResources().getString(R.string.ALERT_CANCEL),
                                                        new DialogInterface.OnClickListener(){
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                dialog.cancel();
                                                             }
                                                          }).setPositiveButton(getResources().getString(R.string.BTN_DELETE), new DialogInterface.OnClickListener(){
                                                        	  // On delete the client removes the contact and
                                                        	  // rosterNames keeps the nick. Code 4 is posted with
                                                        	  // the address, the same code messageHandler uses to
                                                        	  // drop the roster row.
                                                        	  public void onClick(DialogInterface dialog, int id) {
                                                              	   actv5.imSession.removeContact(contactJid);
                                                              	   actv5.imSession.rosterNames.put(contactJid, nick);
                                                              	   actv5.imSession.postMessage(4, contactJid);
                                                              }
                                                           });
      AlertDialog alert = builder.create();
      alert.show();
  }
  
  /**
   * Finds the alias in the same order as alertRomoveContact and opens an edit dialog. On confirm,
   * a trimmed, non-empty name is sent to the client, stored in rosterNames and posted as code 15
   * {address, name}.
   */
  private void alertNnickModify(){
    // 取得名稱與狀態文字
	  
	  String alias = selectedContact;
      Contact cr = actv5.contacts.get(selectedContact);
      if(cr!=null)
        alias = cr.getName();
      else {
    	alias = actv5.imSession.rosterNames.get(selectedContact);  
      }
      
      if(alias == null || alias.equals("")){
			StringTokenizer stk = new StringTokenizer(selectedContact, "@");
            alias = stk.nextToken();
        }
	     
      LayoutInflater inflater = getActivity().getLayoutInflater();
      final View dialogView = inflater.inflate(R.layout.nicknamedlg, null);
		  final EditText  nickEdit = (EditText)dialogView.findViewById(R.id.statusmsg);
		  final TextView jidText = (TextView)dialogView.findViewById(R.id.emailtextview);
		  
		  // The edit field briefly holds accountInfo's personal message, then is overwritten with
		  // the contact's alias after show(). A failure in that later block leaves the personal
		  // message in the field.
		  if(actv5.accountInfo!=null)
		     nickEdit.setText(actv5.accountInfo.getStatusMessage());

		  AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.withThemeContext(getActivity()));
          builder.setTitle(getResources().getString(R.string.MENU_NICKNAME));
          final String contactJid = selectedContact;
          builder.setView(dialogView);
		  builder.setCancelable(true).setPositiveButton(getResources().getString(R.string.ALERT_CHANGE), new DialogInterface.OnClickListener(){
                                                         public void onClick(DialogInterface dialog, int id) {
                                                            if(nickEdit.getText().toString()!=null) {
                                                        	  String newNick = nickEdit.getText().toString().trim();	
                                                        	  if(newNick!=null && newNick.length()>0){
			                                                    actv5.imSession.setNickname(contactJid, newNick);
			                                                    actv5.imSession.rosterNames.put(contactJid, newNick);
			                                                    actv5.imSession.postMessage(15, new String[]{contactJid, newNick});
                                                        	  }
                                                            }
                                                         }
                                                       })
                  .setNegativeButton(getResources().getString(R.string.ALERT_CANCEL), new DialogInterface.OnClickListener(){
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                dialog.cancel();
                                                             }
                                                         });
          AlertDialog alert = builder.create();
          
           try{
  	         alert.show();
  	         
  	         Button bp=alert.getButton(AlertDialog.BUTTON_POSITIVE);
  	         if(bp!=null)
  	        	bp.setBackgroundDrawable(getResources().getDrawable(R.drawable.color_button));
  	       
  	         Button bn=alert.getButton(AlertDialog.BUTTON_NEGATIVE);
  	         if(bn!=null)
  	        	bn.setBackgroundDrawable(getResources().getDrawable(R.drawable.color_button2));
	        
  	         nickEdit.setText(alias);
  	         // The label shows the contact address, except for the assistant account, which is
  	         // shown as "traveler@".
  	         jidText.setText(contactJid.equals("assistant@service.example")? "traveler@" : contactJid);

           }catch (Exception e) {
           }   
 }
  
  /**
   * The dialog cannot be cancelled from outside; only its own Cancel or a successful Send closes
   * it. Select starts the integrator with request number 666, whose result onActivityResult
   * writes back into inviteEditText.
   */
  private void invite(){
	    View view = LayoutInflater.from(getActivity()).inflate(R.layout.invitedlg, null);
		inviteEditText = (EditText)view.findViewById(R.id.ivdlgedit);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.withThemeContext(getActivity()));
		builder.setTitle(getResources().getString(R.string.ALERT_INVITE_TITLE));
		builder.setView(view);
			  
		builder.setCancelable(false);
		 
		final AlertDialog inviteDialog = builder.create();
		
		View.OnClickListener cil = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int id = v.getId();
				
				switch(id){
				case R.id.send:
					// An empty address is ignored and the dialog stays open.
					if(inviteEditText.getText().toString()==null || inviteEditText.getText().toString().length()==0) 
					    return;
					actv5.imSession.inviteContact(inviteEditText.getText().toString());
					inviteDialog.dismiss();
					break;
				case R.id.select:
					com.google.zxing.integration.android.IntentIntegrator integrator = com.google.zxing.integration.android.IntentIntegrator.forSupportFragment(RosterList.this);
		            integrator.setCaptureActivity(AnyOrientationCaptureActivity.class);			
   			        integrator.setDesiredBarcodeFormats(com.google.zxing.integration.android.IntentIntegrator.QR_CODE);
   			        integrator.setPrompt(""); 
   			        integrator.setCameraId(0);
   			        integrator.setBeepEnabled(false); 
   			        integrator.setBarcodeImageEnabled(true);
   			        integrator.setOrientationLocked(false);
   			        integrator.setRequestCode(666);
   			        integrator.initiateScan();
					break;
				case R.id.cancel:
					inviteDialog.dismiss();
                    break;			
				}
			}
		};
		
		ImageButton imb = (ImageButton)view.findViewById(R.id.select);
		imb.setOnClickListener(cil);
		
		Button bn = (Button)view.findViewById(R.id.send);
		bn.setOnClickListener(cil);
		
		Button bc = (Button)view.findViewById(R.id.cancel);
		bc.setOnClickListener(cil);
		
		inviteDialog.show();
  }
  
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	  // 處理功能表項目點選
	  switch(item.getItemId()) {
      case R.id.action_invite:
    	  invite();
      return true;
          
      case R.id.action_grouptrack:
    	  Intent i4 = new Intent();
    	  i4.setClassName("cynotor.sn.immnavigatorexlite", GroupCheckSelector.class.getName());
    	  startActivity(i4);
      return true;
          
      case R.id.action_recentmsg:
          Intent i3 = new Intent();
          i3.setClassName("cynotor.sn.immnavigatorexlite", TalkPreviewActv.class.getName());
          startActivity(i3);
          return true;       
      
      }
      return true;
    }
    
    @Override 
    public void onCreate(Bundle savedInstanceState) { 
     	super.onCreate(savedInstanceState);
    	
    	setHasOptionsMenu(true);  
    	
    	try{
    		 IntentFilter ftf = new IntentFilter(pickQrCodeAction);
    		 IntentFilter fts = new IntentFilter(showQrCodeAction);
    		 
    		 qrActionReceiver = new QrActionReceiver();
    		 getActivity().registerReceiver(qrActionReceiver, ftf);
    		 getActivity().registerReceiver(qrActionReceiver, fts);
    	} catch (Exception e){}
     }    
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
    	super.onActivityCreated(savedInstanceState);
    	this.setMenuVisibility(true);       
    }

    
    @Override
    public void onCreateContextMenu(ContextMenu menu, android.view.View v, ContextMenu.ContextMenuInfo menuInfo){
    	 try {
    	 
    		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
    	 
    		ListAdapter adps = ((ListView)this.rosterListView).getAdapter();
    	    Map mp = (Map)(adps).getItem(position);
    		selectedContact = (String)mp.get("name");
    		
	 	    menu.setHeaderTitle((String)mp.get("nick"));	
	 	    
	 	   menu.add(0, 0, 0, getResources().getString(R.string.MENU_STARTTRACK));
	 	   menu.add(0, 1, 1, getResources().getString(R.string.MENU_NICKNAME));
	 	   menu.add(0, 2, 2, getResources().getString(R.string.MENU_REMOVECONTACT));	    	 	   
    	 } catch (Exception e) {	
	 	    e.printStackTrace();
		}
	}
    
	/**
	 * The pick action opens an image picker for any image type with request 777, whose result
	 * onActivityResult scans. The show action starts QRCodeActivity. Any other action is
	 * ignored.
	 */
	class QrActionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {		
		    if(intent.getAction().equals(pickQrCodeAction)){
		    	Intent getAlbum = new Intent(Intent.ACTION_PICK);
	            getAlbum.setType("image/*"); 
	  
	            final String[] mimetypes= new String[]{"image/jpeg", "image/png"};	            
                RosterList.this.startActivityForResult(getAlbum, 777);
		    } else if(intent.getAction().equals(showQrCodeAction)){
		       Intent intqr = new Intent();
		       intqr.setClassName(QRCodeActivity.class.getPackage().getName(), QRCodeActivity.class.getName());
		       RosterList.this.startActivity(intqr);	    	
		    }

		}
		
	}
    

}
