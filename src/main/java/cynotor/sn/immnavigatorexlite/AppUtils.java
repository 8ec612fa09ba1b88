/*
 * Static helpers for a chat and location-sharing app: they store incoming message payloads as
 * rotating numbered files, pick a last-known location, build notifications and channels, show
 * dialogs and a custom toast, and restart the chat session. storeChatMessage and
 * storeRecentMessage share the monitor in lock and append to lists held in actv5 (one list per
 * jid, plus one shared recent list), each capped at 20 entries whose payload files reuse sequence
 * numbers 0 to 19. APIs that only exist on newer platform levels are reached through reflection or
 * guarded by SDK_INT checks, so older devices skip those steps. Most dialog and notification
 * helpers catch and discard their own exceptions, so callers get no failure signal beyond a null
 * return or a missing UI.
 */
package cynotor.sn.immnavigatorexlite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class AppUtils {

	/**
	 * Monitor shared by storeChatMessage and storeRecentMessage, so concurrent callers cannot
	 * interleave the remove-oldest, next-sequence and append steps on the lists in actv5.
	 */
	static String lock="conversationlock";
	/**
	 * Scales an int and rounds half away from zero instead of truncating; for example val=3,
	 * scale=1.5 gives 4.5+0.5=5.0, so 5, and val=-3 gives -4.5-0.5=-5.0, so -5.
	 */
	static int roundScale(int val,float scale)
	{
		float v=val;
		// Adding or subtracting 0.5 before the int cast makes the cast round symmetric around
		// zero, since a plain cast always truncates toward zero.
		float nv=val<0?(float)(v*scale-0.5f):(float)(v*scale+0.5f);
		return (int)nv;
	}
	/**
	 * Wraps the context so dialogs and inflated views pick up R.style.CustomTheme5 on API 11 and
	 * later; on older levels the caller's context comes back unchanged.
	 */
	public static Context withThemeContext(Context context)
	{
		if (android.os.Build.VERSION.SDK_INT >= 11)
	    {
			ContextThemeWrapper w=new ContextThemeWrapper ( context, R.style.CustomTheme5);
			return w;
	    }else
	    	return context;
	}
	/**
	 * Appends one chat entry to the per-jid list in actv5.pendingByJid and, when base64 is given,
	 * writes its decoded bytes to IMM/<hex digest of jid>/<sequence> under the app files dir.
	 * Returns the new record's photo path (the relative file path when a payload was written), or null
	 * if any step throws. Each jid keeps at most 20 records whose sequences cycle 0 to 19, so a
	 * file slot is reused once its old record has been dropped.
	 */
	static String storeChatMessage(Context context,String body,String jid,
			String base64,boolean outgoing)
	{
		try {
			synchronized(lock)
			{
			// Read and update happen under the lock, so two messages for the same jid cannot both
			// see an empty map entry and create separate lists.
			ArrayList<MessageRecord> record=actv5.pendingByJid.get(jid);
			if(record==null)
			{
				record=new ArrayList<MessageRecord>();
				Calendar cc=Calendar.getInstance();
				String fname=null;
				int seq=0;
				if(base64!=null)
				{
					MessageRecord newRecord=new MessageRecord(outgoing,body,cc);
					newRecord.setSequence(seq);
					// The directory name is the SHA-1 digest of the jid's bytes in the platform
					// default charset; because BigInteger treats the digest as signed, the hex
					// string starts with a minus sign when the top bit is set, and leading zero
					// nibbles are dropped.
					MessageDigest md = MessageDigest.getInstance("SHA1");
					byte[] dd=md.digest(jid.getBytes());
					BigInteger big=new BigInteger(dd);
					fname=big.toString(16);
					File root = new File(context.getFilesDir(), "IMM");
					if(!root.exists()) root.mkdir();
					File child=new File(root,fname);
					if(!child.exists()) child.mkdir();
					// The first record of a list always takes sequence 0, so its payload goes to
					// file "0" in the jid's directory.
					File file=new File(child,""+newRecord.getSequence());
					FileOutputStream writer;
					writer = new FileOutputStream(file);
					try {
						writer.write(Base64Codec.decode(base64.toCharArray()));
					} finally {
						writer.close();
					}
					// The photo path is set only on this path, so it is the path relative to IMM that
					// callers get back to locate the stored payload.
					newRecord.setPhotoPath(fname+"/"+newRecord.getSequence());
					fname=newRecord.getPhotoPath();
					record.add(newRecord);
				}else
				{
					MessageRecord newRecord=new MessageRecord(outgoing,body,cc);
					newRecord.setSequence(seq);
					record.add(newRecord);
					// Without a payload the photo path is never set here, so the returned value is
					// whatever MessageRecord holds by default.
					fname=newRecord.getPhotoPath();
				}
				// The list is put into the map only when it is new; on later calls the list
				// already in the map is changed in place.
				actv5.pendingByJid.put(jid,record);
				return fname;
			}else
			{
				// With 20 or more records the oldest one is dropped and its payload file deleted
				// before the new one is added, which keeps the list at 20.
				if(record.size()>19)
				{
					MessageRecord removed=record.remove(0);
					MessageDigest md = MessageDigest.getInstance("SHA1");
					byte[] dd=md.digest(jid.getBytes());
					BigInteger big=new BigInteger(dd);
					String fname=big.toString(16);
					// The same digest-derived directory name as on the write path is rebuilt here
					// so the file of the removed record can be found from its sequence alone.
					File file=new File(context.getFilesDir(),"IMM/"+fname+
							"/"+removed.getSequence());
					if(file.exists())
					{
						file.delete();
					}
				}
				Calendar cc=Calendar.getInstance();
				// The next sequence follows the newest record, wrapping after 19; for example,
				// with a full list of sequences 0..19, record 0 is removed above and the new
				// record gets (19+1)%20 = 0, reusing the file slot that was just deleted.
				int seq=record.get(record.size()-1).getSequence();
				seq=(seq+1)%20;
				String fname=null;
				if(base64!=null)
				{
					MessageRecord newRecord=new MessageRecord(outgoing,body,cc);
					newRecord.setSequence(seq);
					MessageDigest md = MessageDigest.getInstance("SHA1");
					byte[] dd=md.digest(jid.getBytes());
					BigInteger big=new BigInteger(dd);
					fname=big.toString(16);
					File root = new File(context.getFilesDir(), "IMM");
					if(!root.exists()) root.mkdir();
					File child=new File(root,fname);
					if(!child.exists()) child.mkdir();
					File file=new File(child,""+newRecord.getSequence());
					FileOutputStream writer = new FileOutputStream(file);
					try {
						writer.write(Base64Codec.decode(base64.toCharArray()));
					} finally {
						writer.close();
					}
					newRecord.setPhotoPath(fname+"/"+newRecord.getSequence());
					fname=newRecord.getPhotoPath();
					record.add(newRecord);
				}else
				{
					MessageRecord newRecord=new MessageRecord(outgoing,body,cc);
					newRecord.setSequence(seq);
					record.add(newRecord);
					fname=newRecord.getPhotoPath();
				}
				return fname;
			}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		// Reached only when an exception was caught above: a digest, file or decode failure
		// returns null, and a record may already have been removed from the list by then.
		return null;
	}
	/**
	 * Pins the activity to the orientation it currently shows by mapping the display rotation (0
	 * to 3 quarter turns) and whether the current display is taller than wide onto a fixed
	 * requested orientation. Reverse orientations exist only from API 8, so earlier levels fall
	 * back to plain portrait or landscape. Any exception is swallowed and the orientation is left
	 * as it was.
	 */
	@SuppressLint("NewApi")
	public static void lockOrientation(Activity activity)
	{
		try{
			int rotation;
			if (Build.VERSION.SDK_INT >= 8) {
				  rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
				} else {
				  rotation = activity.getWindowManager().getDefaultDisplay().getOrientation();
			}
			// On API 13+ the size comes from getSize, on older levels from the deprecated getWidth
			// and getHeight; either way a square display counts as portrait.
			boolean device_is_normal_portrait=false;
			if(Build.VERSION.SDK_INT>=13)
			{
				Point p=new Point(0,0);
				activity.getWindowManager().getDefaultDisplay().getSize(p);
				device_is_normal_portrait=p.x<=p.y;
			}
			else
				device_is_normal_portrait=
				activity.getWindowManager().getDefaultDisplay().getWidth()<=
				activity.getWindowManager().getDefaultDisplay().getHeight();
			
			//回転しない、しかし回転可能な画面の向きを設定として持ってる。
			switch(rotation)
			{
			// Rotation 0: the screen is in its natural position, so the current shape decides
			// plain portrait or landscape.
			case 0:
				if(device_is_normal_portrait)
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				else
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				return;
			// Rotation 1 (a quarter turn): a tall display is pinned to reverse portrait where
			// available, a wide one to landscape.
			case 1:
				if(device_is_normal_portrait)
					if (Build.VERSION.SDK_INT >= 8) 
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					else
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				else
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				return;
			// Rotation 2 (a half turn): both shapes map to their reversed orientation when the API
			// level allows it.
			case 2:
				if(device_is_normal_portrait)
					if (Build.VERSION.SDK_INT >= 8) 
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					else
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				else
					if (Build.VERSION.SDK_INT >= 8) 
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					else
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				return;
			// Rotation 3 (three quarter turns): a tall display is pinned to portrait, a wide one
			// to reverse landscape where available.
			case 3:
				if(device_is_normal_portrait)
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				else
				if (Build.VERSION.SDK_INT >= 8) 
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				else
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				return;
			}
		}catch(Exception e)
		{
			
		}
	}
	/**
	 * Posts a big-text notification that opens pendingIntent when tapped, cancels itself on tap
	 * and plays the default sound. The tag and nid pair identifies it, so a later notify with the
	 * same pair replaces it and cancel(tag, nid) removes it; chid is used only on API 26 and
	 * later, where the channel should already exist (see createChannel).
	 */
	@SuppressWarnings("deprecation")
	static void showNotification(Context context,String tag,int nid,String chid, String title, String body,String ticker, PendingIntent pendingIntent) {
	
		 try {
			 Notification notification;
			 NotificationManager nm;
			if(android.os.Build.VERSION.SDK_INT>=26)
			{ 
			  Notification.BigTextStyle style=new Notification.BigTextStyle()
				        .bigText(body)
				        .setBigContentTitle(title);
			  // On API 26+ the platform builder is used with the channel id applied by reflection;
			  // if the lookup or invoke throws, the catch below skips the notification entirely.
			  Notification.Builder builder =new Notification.Builder(context)
			    .setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(title)
				.setContentText(body)
				.setTicker(ticker)
				.setStyle(style)
			    .setAutoCancel(true)
			    .setContentIntent(pendingIntent)
			    .setDefaults(Notification.DEFAULT_SOUND);
			  // チャンネルIDはリフレクションで設定する
			  Notification.Builder.class.getMethod("setChannelId", new Class[] { String.class })
			    .invoke(builder, chid);
    
			  notification=builder.build();
			  nm=(NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
			}
			else
			{
				// Below API 26 the compat builder builds an equivalent notification without any
				// channel.
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
				style.bigText(body);
				style.setBigContentTitle(title);
			    builder.setSmallIcon(R.drawable.icon);
			    builder.setWhen(System.currentTimeMillis());
			    builder.setContentTitle(title);
			    builder.setContentText(body);
			    builder.setTicker(ticker);
				builder.setStyle(style);
				builder.setContentIntent(pendingIntent);
			    builder.setAutoCancel(true);
			    builder.setDefaults(Notification.DEFAULT_SOUND);
			    notification = builder.build();
				nm=(NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
			}
			nm.notify(tag,nid,notification);
		 }catch(Exception e)
		 {
			
			 e.printStackTrace();
		 }
	}
	/**
	 * Shows a cancelable message with Close and Report buttons; Report opens a mail chooser whose
	 * body is msg2 followed by the default locale, Build.PRODUCT, the network operator code and
	 * the operator name, each on its own line.
	 */
	static void showErrorReportDialog(final Context context,String title,
			final CharSequence msg,
			final String msg2)
	{
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(withThemeContext(context));
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);
        alertDialog.setCancelable(true)
			.setPositiveButton(context.getResources().getString(R.string.ALERT_CLOSE),
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
                	dialog.cancel();
            	}
		}).setNegativeButton(context.getResources().getString(R.string.ALERT_REPORT),
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// These device details are read only when Report is tapped, so the dialog
					// itself needs no telephony access.
					String lang=Locale.getDefault().toString();
					String model=android.os.Build.PRODUCT;
					String provider=((TelephonyManager)context.
							getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
					String number=((TelephonyManager)context.
						getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setData(Uri.parse("feedback@mail.example"));
					i.setType("message/rfc822");
					i.putExtra(android.content.Intent.EXTRA_EMAIL, 
						new String[]{"feedback@mail.example"});
					i.putExtra(android.content.Intent.EXTRA_SUBJECT, "IM Map Navigator login error report");
					i.putExtra(android.content.Intent.EXTRA_TEXT, msg2+"\n"+lang+"\n"+model+"\n"+number+"\n"+provider);
					context.startActivity(Intent.createChooser(i, context.getResources().getString(R.string.ALERT_REPORT)));
                	dialog.cancel();
            	}
		});
        AlertDialog alertDialog2 = alertDialog.create();
        try{
        alertDialog2.show();
        // After show(), the message view is made link-clickable, so URL or link spans in msg
        // respond to taps; if the view is missing the exception is swallowed and the dialog stays
        // up without clickable links.
        TextView textView = (TextView) alertDialog2.findViewById(android.R.id.message);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        }catch(Exception e)
        {}
	}
	/**
	 * Plain cancelable alert whose only button dismisses it; show() runs without a try block, so a
	 * failure to display reaches the caller.
	 */
	static void showAlert(final Context context,String title,String msg)
	{
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(withThemeContext(context));
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);
        alertDialog.setCancelable(true)
			.setPositiveButton(context.getResources().getString(R.string.ALERT_CLOSE),
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
                	dialog.cancel();
            	}
		});
        AlertDialog alertDialog2 = alertDialog.create();
        alertDialog2.show();
	}
	/**
	 * Creates a notification channel with id type, name descr and importance dstLvl on API 26 and
	 * later, entirely through reflection; on older levels it does nothing. showNum controls
	 * whether the channel may show a badge, and reflection errors are printed and ignored.
	 */
	static void createChannel(final Context context,
			final String type,
			final String descr,int dstLvl,
				boolean showNum) 
	{
		try {
			if(android.os.Build.VERSION.SDK_INT>=26)
	        {       
	        	Class card=Class.forName("android.app.NotificationChannel");
	        	// Arguments match the (String, CharSequence, int) constructor looked up on the
	        	// next line; the Integer is unboxed when newInstance invokes it.
	        	Object[] cPrms ={type,descr,new Integer(dstLvl)};
	                Constructor<?> cardCP = card.getConstructor(new Class[] { String.class,CharSequence.class,Integer.TYPE });
	                Object o=cardCP.newInstance(cPrms);
	                Class inst=card;
	                Method meth = inst.getMethod("setShowBadge",Boolean.TYPE);
	                meth.invoke(o,showNum);
	                NotificationManager nm=
	                		(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	                // The channel is registered only after setShowBadge, since the badge flag is
	                // set on the object before it is handed to the manager.
	                meth = NotificationManager.class.getMethod("createNotificationChannel",card);
	      	        meth.invoke(nm,o);
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Builds a custom long toast: the sender's avatar on the left, then a vertical column with the
	 * bold sender name, a one-pixel divider and the message text. The dummy toast text is replaced
	 * by the custom view before show().
	 */
	@SuppressWarnings("deprecation")
	static void showMessageToast(final Context context,final String from,
			final String from_imageBase64,final String message
	)
	{
		LinearLayout lll=new LinearLayout(context);
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams
				(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lll.setLayoutParams(lp);
		lll.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout lll3=new LinearLayout(context);
		lp=new LinearLayout.LayoutParams
				(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lll3.setLayoutParams(lp);
		lll3.setOrientation(LinearLayout.VERTICAL);
		ImageView img=new ImageView(context);
		//疑似画像
		if(from_imageBase64!=null)
		{
			byte[] b=null;
			try {
				b = Base64Codec.decode(from_imageBase64.toCharArray());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A decode failure leaves b null, and BitmapFactory returns null for undecodable
			// bytes, so both cases fall back to the bundled avatar_mini image.
			Bitmap bitmap=b==null?null:BitmapFactory.decodeByteArray(b,0,b.length);
			if(bitmap!=null)
			{
				float w=1.0f;
				float h=1.0f;
				// Both axes use the same factor so the avatar is scaled to a height of 32 pixels
				// while keeping its aspect ratio; for example a 64x48 bitmap gets factor 32/48 ≈
				// 0.667 and becomes about 43x32.
				h=32.0f/bitmap.getHeight();
				w=h;
				Matrix matrix = new Matrix();
				matrix.postScale(w, h);
				bitmap=Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				img.setImageBitmap(bitmap);
			}else
				img.setImageResource(R.drawable.avatar_mini);
		}else
			img.setImageResource(R.drawable.avatar_mini);
		ImageView imgdiv=new ImageView(context);
		// The divider is a one-pixel-tall view filled with a translucent white, laid out at full
		// width below the name.
		imgdiv.setBackgroundColor(0x5affffff);
		//名前
		TextView tvn=new TextView(context);
		tvn.setTypeface(Typeface.DEFAULT_BOLD);
		tvn.setText(from+" :");
		tvn.setTextColor(0xffcccccc);
		
		TextView tv=new TextView(context);
		tv.setTextColor(0xffffffff);
		tv.setText(message);
		lp=new LinearLayout.LayoutParams
				(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lp.topMargin=5;lp.rightMargin=5;lp.leftMargin=10;
		lp.bottomMargin=0;
		tvn.setLayoutParams(lp);
		lp=new LinearLayout.LayoutParams
				(LayoutParams.MATCH_PARENT,1);
		lp.rightMargin=5;lp.leftMargin=10;lp.bottomMargin=5;
		// The int overload takes an alpha from 0 to 255, so 90 dims the divider further on top of
		// its translucent color.
		imgdiv.setAlpha(90);
		imgdiv.setLayoutParams(lp);
		lp=new LinearLayout.LayoutParams
				(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lp.rightMargin=5;lp.leftMargin=10;lp.bottomMargin=5;
		tv.setLayoutParams(lp);
		lp=new LinearLayout.LayoutParams
				(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lp.topMargin=5;lp.rightMargin=5;
		img.setLayoutParams(lp);
		lll3.addView(tvn);
		lll3.addView(imgdiv);
		lll3.addView(tv);
		lll.addView(img);
		lll.addView(lll3);
		lll.setBackgroundResource(R.drawable.msg_toast_style);
		Toast toast=Toast.makeText(context,"xxx",Toast.LENGTH_LONG);
		toast.setView(lll);
		toast.show();
	}
	
	/**
	 * Offers to open the battery-optimization settings on API 23 and later. The
	 * "batteryunoptprompt" flag is set before any check, so with checkstatus true the dialog
	 * appears at most once, and only when the app is not already exempt; with checkstatus false it
	 * always appears. The context must be an Activity, because it is cast for orientation locking
	 * and for starting the settings screen.
	 */
	static void promptBatteryOptimization(Context context,boolean checkstatus)
	{
		if(Build.VERSION.SDK_INT<23) return;
		SharedPreferences baseSettings_=context.getSharedPreferences("im_navigator",0);
		// The flag's earlier value is read before it is overwritten below; that earlier value is
		// what decides whether the prompt was already shown.
		boolean showed=baseSettings_.getBoolean("batteryunoptprompt", false);
		SharedPreferences.Editor editor=baseSettings_.edit();
    	editor.putBoolean("batteryunoptprompt",true);
    	editor.commit();
		if(checkstatus&&showed)
			return;
		// If the reflective exemption check throws, the catch falls through and the dialog is
		// shown anyway.
		if(checkstatus)
		{
			try {
				PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
	            Class pmClass=Class.forName("android.os.PowerManager");
	            Method isIgnoringBatteryOptimization =pmClass.getDeclaredMethod(
	            		"isIgnoringBatteryOptimizations", String.class);
	            isIgnoringBatteryOptimization.setAccessible(true);
	            // The exemption is queried for the Java package name of AppUtils; a true result
	            // means no prompt is needed.
	            boolean result=(boolean)isIgnoringBatteryOptimization.invoke(powerManager,AppUtils.class.getPackage().getName());
	            if(result)
	            	return;
	        }catch(Throwable e)
	        {}
		}
		// Orientation stays fixed while the dialog is up, so a rotation cannot recreate the
		// activity under it; both buttons restore sensor-driven orientation.
		AppUtils.lockOrientation((Activity)context);
		LayoutInflater inflater_ = LayoutInflater.from(AppUtils.withThemeContext(context));
                final View textEntryView = inflater_.inflate(R.layout.batterysetdlg, null);
        AlertDialog.Builder alertDialog1 =new AlertDialog.Builder (AppUtils.withThemeContext(context));
        alertDialog1.setTitle(context.getResources().getString(R.string.PROMPT_PROMPTTITLE));
        alertDialog1.setView(textEntryView);
        alertDialog1.setCancelable(true);
        // Continue restores orientation, closes the dialog and opens the system list of
        // battery-optimization exemptions; if no activity handles that intent the exception is
        // swallowed.
        alertDialog1.setPositiveButton(context.getResources().getString(R.string.ALERT_CONTINUE), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        	((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        	dialog.cancel();
        	try{
        		Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        		((Activity)context).startActivity(intent);
            }catch(Exception e)
            {}
        }
    });
    alertDialog1.setNegativeButton(context.getResources().getString(R.string.ALERT_CANCEL), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        	((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            dialog.cancel();
        }
        });
    AlertDialog dlg=alertDialog1.create();
    	// Buttons exist only after show(), which is why their backgrounds are restyled after it;
    	// any exception leaves the default styling.
    	try{dlg.show();
    	Button btn = dlg.getButton(Dialog.BUTTON_POSITIVE);
        if(btn!=null) btn.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.color_button));
        btn = dlg.getButton(Dialog.BUTTON_NEGATIVE);
        if(btn!=null) btn.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.color_button2));
    	}catch(Exception e)
        {}
	}
	
	/**
	 * Non-cancelable prompt asking whether the sender from may be granted access. Both Grant and
	 * Block remove the notification tagged from with id 777, record the choice in actv5.grants and
	 * in the grantlist table, broadcast an ACL update, then restart MainTabActv in a fresh task.
	 */
	static void showGrantPrompt(final String from,final Context context)
	{
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(withThemeContext(context));
        alertDialog.setTitle(context.getResources().getString(R.string.ALERT_LR_TITLE));
        String lang=Locale.getDefault().getLanguage();
        // For Portuguese locales the message is prefixed with "O " before the sender, otherwise
        // the sender name starts the message.
        if(lang.equals("pt"))
        {
        	alertDialog.setMessage("O "+from+" "
        		+context.getResources().getString(R.string.ALERT_LR_PROMPT));
        }else
        	alertDialog.setMessage(from+" "
    	+context.getResources().getString(R.string.ALERT_LR_PROMPT));
        alertDialog.setCancelable(false)
			.setPositiveButton(context.getResources().getString(R.string.ALERT_GRANT),
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					NotificationManager nm=
							(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
					nm.cancel(from, 777);
					try{
						// The in-memory grant map is updated first; if the database write or
						// broadcast then throws, the map already holds the new value while the
						// table may not.
						actv5.grants.put(from, 
						new Boolean(true));
						// Each tap stores the choice in grantlist keyed by the current account's user
						// id; an earlier row for the same jid is replaced.
						SQLiteDatabase db_=(new UserDbHelper(context)).getWritableDatabase();
						ContentValues values = new ContentValues();
						values.put("jid",from);
						values.put("nickname",from);
						values.put("grant",Integer.valueOf(1));
						values.put("userid",Integer.valueOf(actv5.accountInfo.getUserId()));
						db_.insertWithOnConflict("grantlist",null,values,SQLiteDatabase.CONFLICT_REPLACE);
						db_.close();
						//ここに承認結果のアップデート処理
						Message message=new Message();
				 		// The broadcast wraps a Message with what=77 and the AclEntry under "data"
				 		// in the "MessageEvent" extra on the aclUpdateEvent action, so a receiver
				 		// must unpack those keys.
				 		message.what=77;
				 		Bundle b=new Bundle();
				 		b.putSerializable("data",new AclEntry(from,true));
				 		message.setData(b);
				 		Intent intent = new Intent(messageEventReceiver.aclUpdateEvent);
				 		intent.putExtra("MessageEvent", message);
				 		context.sendBroadcast(intent);   //通知をポスト
					}catch(Exception e)
					{
						e.printStackTrace();
					}
					
					// These flags clear the existing task and start MainTabActv on top, so it
					// reloads with the new grant state whether or not the database step succeeded.
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
                                Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.setClassName("cynotor.sn.immnavigatorexlite", MainTabActv.class.getName());
					context.startActivity(intent);
            	}
		}).setNegativeButton(context.getResources().getString(R.string.ALERT_BLOCK),
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					NotificationManager nm=
					(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
					// Block takes the same path as Grant but stores false and a grant column of 0.
					nm.cancel(from, 777);
					try{
					actv5.grants.put(from, 
					new Boolean(false));
					SQLiteDatabase db_=(new UserDbHelper(context)).getWritableDatabase();
					ContentValues values = new ContentValues();
					values.put("jid",from);
					values.put("nickname",from);
					values.put("grant",Integer.valueOf(0));
					values.put("userid",Integer.valueOf(actv5.accountInfo.getUserId()));
					db_.insertWithOnConflict("grantlist",null,values,SQLiteDatabase.CONFLICT_REPLACE);
					db_.close();
					//ここに承認結果のアップデート処理
					Message message=new Message();
			 		message.what=77;
			 		Bundle b=new Bundle();
			 		b.putSerializable("data",new AclEntry(from,false));
			 		message.setData(b);
			 		Intent intent = new Intent(messageEventReceiver.aclUpdateEvent);
			 		intent.putExtra("MessageEvent", message);
			 		context.sendBroadcast(intent);   //通知をポスト
					}catch(Exception e)
					{e.printStackTrace();}//無視
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
					Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|
					Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.setClassName("cynotor.sn.immnavigatorexlite", MainTabActv.class.getName());
					context.startActivity(intent);
										
                	dialog.cancel();
            	}
		});
        AlertDialog dlg=alertDialog.create();
    	try{dlg.show();
    	Button btn = dlg.getButton(Dialog.BUTTON_POSITIVE);
        if(btn!=null) btn.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.color_button));
        btn = dlg.getButton(Dialog.BUTTON_NEGATIVE);
        if(btn!=null) btn.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.color_button2));
    	}catch(Exception e)
        {}
	}
	/**
	 * Chooses among the last known fixes from AppConfig.locationProviders[0] (held as gpsFix) and
	 * locationProviders[1] (held as networkFix), with AppConfig.lastFix as a fallback for inaccurate
	 * second-provider fixes. Returns null when no location service exists or neither provider has
	 * a fix.
	 */
	public static Location getBestLocation(Context context)
	{
		
		LocationManager locMan = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		if(locMan==null) return null;
		Location gpsFix=null;
		try{
		// A missing permission or unknown provider throws, and the catch leaves the fix null.
		gpsFix = locMan.getLastKnownLocation(
				AppConfig.locationProviders[0]);
		}catch(Exception e){}
		Location networkFix=null;
		try{
		networkFix = locMan.getLastKnownLocation(
				AppConfig.locationProviders[1]);
		}catch(Exception e){}
		//両方取れた場合
		if(gpsFix!=null&&networkFix!=null)
		{
			// With both fixes present, a newer first-provider fix wins; for example, first at
			// t=100 s, second at t=130 s and now at 150 s, the first is older but only 50 s old,
			// so the next check returns it.
			if(gpsFix.getTime()>networkFix.getTime())
				return gpsFix;
			long current=System.currentTimeMillis();
			//1分以内に取られたロケーションは有効
			if(current-gpsFix.getTime()<=60000L)
				return gpsFix;
			// A sync within the last 60 s, as recorded in myservice.lastSyncTime, also prefers the
			// first provider's fix even when it is older.
			if(current-myservice.lastSyncTime<=60000L)
				return gpsFix;
			//精度が悪い場合は1分以内の直前の測位を使う
			if(networkFix.getAccuracy()>500.0f)
			{
				// An accuracy radius above 500 m falls back to lastFix when the second-provider
				// fix is less than 60 s newer; a lastFix newer than that fix also passes, since
				// the difference is then negative.
				if(AppConfig.lastFix!=null&&
						networkFix.getTime()-AppConfig.lastFix.getTime()<60000L)
					return AppConfig.lastFix;
			}
			return networkFix;
		}
		// Only the first provider has a fix, so it is returned without any age or accuracy check.
		if(gpsFix!=null&&networkFix==null)
		{
			return gpsFix;
		}
		if(gpsFix==null&&networkFix!=null)
		{
			// Only the second provider has a fix; the same 500 m and 60 s fallback to lastFix
			// applies as in the two-fix case.
			if(networkFix.getAccuracy()>500.0f)
			{
				if(AppConfig.lastFix!=null&&
						((networkFix.getTime()-AppConfig.lastFix.getTime())<60000L))
					return AppConfig.lastFix;
			}
			return networkFix;
		}
		return null;
	}
	
	/**
	 * Same 20-slot rotation as storeChatMessage, but on the single shared list
	 * actv5.pendingMessages, with payloads under IMM/recent/<sequence>. Each record also carries
	 * the contact's avatar and jid from actv5.contacts. Returns the record's photo path, or
	 * null on any exception, including a jid with no contact entry, which stops before the record
	 * is added.
	 */
	static String storeRecentMessage(Context context,String body,String jid,
			String base64,boolean outgoing)
	{
		try {
			synchronized(AppUtils.lock)
			{
			// The list is never replaced, only changed in place, so it must exist before the first
			// call.
			ArrayList<MessageRecord> record=actv5.pendingMessages;
			if(record.size()<=0)
			{
				record=actv5.pendingMessages;
				Calendar cc=Calendar.getInstance();
				String fname=null;
				int seq=0;
				if(base64!=null)
				{
					MessageRecord newRecord=new MessageRecord(outgoing,body,cc);
					newRecord.setAux(jid);
					Contact c=actv5.contacts.get(jid);
					newRecord.setAvatar(c.getAvatar());
					newRecord.setJid(c.getJid());
					newRecord.setSequence(seq);
					File root = new File(context.getFilesDir(), "IMM");
					if(!root.exists()) root.mkdir();
					File child=new File(root,"recent");
					if(!child.exists()) child.mkdir();
					File file=new File(child,""+newRecord.getSequence());
					FileOutputStream writer;
					writer = new FileOutputStream(file);
					try {
						writer.write(Base64Codec.decode(base64.toCharArray()));
					} finally {
						writer.close();
					}
					newRecord.setPhotoPath("recent/"+newRecord.getSequence());
					fname=newRecord.getPhotoPath();
					record.add(newRecord);
				}else
				{
					MessageRecord newRecord=new MessageRecord(outgoing,body,cc);
					newRecord.setAux(jid);
					Contact c=actv5.contacts.get(jid);
					newRecord.setAvatar(c.getAvatar());
					newRecord.setJid(c.getJid());
					newRecord.setSequence(seq);
					record.add(newRecord);
					fname=newRecord.getPhotoPath();
				}
				return fname;
			}else
			{
				// With 20 or more records the oldest is dropped and its recent/<sequence> file
				// deleted, keeping at most 20 records and 20 files.
				if(record.size()>19)	//0-19
				{
					MessageRecord removed=record.remove(0);
					MessageDigest md = MessageDigest.getInstance("SHA1");
					File file=new File(context.getFilesDir(),"IMM/recent/"+removed.getSequence());
					if(file.exists())
					{
						file.delete();
					}
				}
				Calendar cc=Calendar.getInstance();
				// The next sequence wraps after 19 as in storeChatMessage, so with a full list the
				// new record reuses the slot of the record just removed.
				int seq=record.get(record.size()-1).getSequence();
				seq=(seq+1)%20;
				String fname=null;
				if(base64!=null)
				{
					MessageRecord newRecord=new MessageRecord(outgoing,body,cc);
					newRecord.setAux(jid);
					Contact c=actv5.contacts.get(jid);
					newRecord.setAvatar(c.getAvatar());
					newRecord.setJid(c.getJid());
					newRecord.setSequence(seq);
					File root = new File(context.getFilesDir(), "IMM");
					if(!root.exists()) root.mkdir();
					File child=new File(root,"recent");
					if(!child.exists()) child.mkdir();
					File file=new File(child,""+newRecord.getSequence());
					FileOutputStream writer = new FileOutputStream(file);
					try {
						writer.write(Base64Codec.decode(base64.toCharArray()));
					} finally {
						writer.close();
					}
					newRecord.setPhotoPath("recent/"+newRecord.getSequence());
					fname=newRecord.getPhotoPath();
					record.add(newRecord);
				}else
				{
					MessageRecord newRecord=new MessageRecord(outgoing,body,cc);
					newRecord.setAux(jid);
					Contact c=actv5.contacts.get(jid);
					newRecord.setAvatar(c.getAvatar());
					newRecord.setJid(c.getJid());
					newRecord.setSequence(seq);
					record.add(newRecord);
					fname=newRecord.getPhotoPath();
				}
				return fname;
			}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Cancelable alert whose Close button dismisses it and finishes the caller, which must
	 * therefore be an Activity; backing out of the dialog closes it without finishing.
	 */
	static void showAlertThenExit(final Context context,String title,String msg)
	{
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
        		AppUtils.withThemeContext(context));
        // Setting Dialog Title
        alertDialog.setTitle(title);
        // Setting Dialog Message
        alertDialog.setMessage(msg);
        alertDialog.setCancelable(true)
			.setPositiveButton(context.getResources().getString(R.string.ALERT_CLOSE),
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
                		((Activity)context).finish();
            	}
		});
        AlertDialog alertDialog2 = alertDialog.create();
        // Showing Alert Dialog
        alertDialog2.show();
	}
	
	///////////////IMSERVICE//////////////////
	static void reconnect(Context context)
    {
    	// The current session is closed and cleared before the restart, so actv5 must not be
    	// running other work on imSession at this point.
    	actv5.imSession.disconnect();
    	actv5.imSession=null;
		// Roster contents and nicknames are reset so the new session starts from an empty roster.
		RosterList.clearRoster();
		RosterList.nicknames=null;
		// actv5 is started with the "reconnect" extra set to true so it can tell this restart
		// apart from a normal launch.
		Intent intent = new Intent();
		intent.putExtra("reconnect", true);
		intent.setClassName("cynotor.sn.immnavigatorexlite", actv5.class.getName());
		context.startActivity(intent);
    }

	static void prepareLocation(Context context)
    {
    	try { if (actv5.imSession != null) actv5.imSession.requestMyLocation(); } catch (Exception e) { }
    }
}
