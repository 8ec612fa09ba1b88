/*
 * Keeps a messaging session alive from a background service and turns session events into
 * notifications. onStartCommand forwards to onStart, which posts a foreground notification, reads
 * settings, registers the backend-event, probe and reconnect receivers, and arms a probe alarm
 * plus a 33 s timer that both lead to mProbeReceiver. Each probe holds a wake lock while a worker
 * thread either logs in through loginHandler and connectAccount, or checks an idle link and sends
 * keep-alives. A lost link reaches connectionHandler as message 333 and goes to scheduleReconnect,
 * which uses isReconnecting under RECONNECT_LOCK so that one ReconnectTask runs at a time; failed
 * attempts schedule another. The session and account state sit in static fields of actv5 that
 * other classes share, and tearDown undoes the registrations and alarms and clears that session.
 */
package cynotor.sn.immnavigatorexlite;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Static fields here belong to the whole process and are read by other classes, so they outlive
 * any one service instance. Instance fields hold the receivers, timer and wake locks that onStart
 * sets up and tearDown releases.
 */
public class myservice extends Service 
{
	/**
	 * onBind returns this to every client; a client casts it to LocalBinder and calls getService
	 * to reach this instance directly.
	 */
	private final IBinder binder = new LocalBinder();
	/**
	 * Built when the service is constructed, so it runs on that thread's Looper; tearDown removes
	 * startReconnectRunnable from it.
	 */
	private Handler handler = new Handler();
    /**
     * Listens for messageEventReceiver.backendEvent and hands events to connectionHandler. onStart
     * unregisters any previous instance before it builds a new one, and tearDown unregisters it
     * and sets it to null.
     */
    public messageEventReceiver messageReceiver; 
    /**
     * Action names built from the package name, so they match only this app's broadcasts.
     * ReconnectTask sends PROGRESS_ACTION with progress 0 when an attempt starts and 1 when it
     * succeeds.
     */
    public static final String PROGRESS_ACTION = myservice.class.getPackage().getName() + ".IMMProgress";
    /**
     * Alarm broadcasts with this action reach mProbeReceiver; the extra isalarm marks the ones
     * that must arm the next alarm.
     */
    public static final String PROBE_ACTION = myservice.class.getPackage().getName() + ".IMMProbe";    
    /**
     * Broadcast by the reconnect alarms and received by mReconnectReceiver, which starts a
     * ReconnectTask.
     */
    public static final String RECONNECT_ACTION = myservice.class.getPackage().getName() + ".IMMReconnect";
    /**
     * True from the moment scheduleReconnect or startReconnectRunnable claims a reconnect until
     * ReconnectTask finishes or tearDown runs. While it is true, further schedule calls do nothing
     * and probes skip checkConnection.
     */
    public static boolean isReconnecting = false;   
    /**
     * Guards the check-and-set of isReconnecting in scheduleReconnect and startReconnectRunnable,
     * and the whole of tearDown.
     */
    public static String RECONNECT_LOCK = "reconnect";
    public static String TALK_LOCK = "talklock";  
    /**
     * Count of app screens in the foreground, changed only through updateBackgroundCount under
     * BACKGROUND_LOCK.
     */
    private static int foregroundCount = 0;
    public static String BACKGROUND_LOCK = "backgroundlock";
    /**
     * Last time a probe made its keep-alive decision; connectAccount resets it when a session
     * starts, so the first keep-alive waits at least 3 minutes.
     */
    public static long lastPingTime = 0; 
    /**
     * Read from the gpsalwayson setting in onStart or set by setGpsAlwaysOn; while true, probes
     * send no keep-alive at all.
     */
    public static boolean gpsAlwaysOn = false;
    public static long lastKeepAliveTime = 0;
    /**
     * When true a keep-alive goes out on every 3-minute check; when false, only once 29 minutes
     * have passed since lastKeepAliveTime.
     */
    public static boolean keepAliveMode = false;
    public static long lastSyncTime = 0; 
    /**
     * PROBE_LOCK guards the 30 s probe throttle on lastProbeTime; RECONNECT_SYNC_LOCK guards the 5
     * s throttle on lastReconnectCheck.
     */
    static String PROBE_LOCK = "synclock1";
    static String RECONNECT_SYNC_LOCK = "synclock2";
    
    /**
     * true means a screen went to the background, false that one came forward, so callers must
     * pair the calls. Example: two screens in front give 2; one leaves and the count is 1, still
     * not idle.
     */
    public static void updateBackgroundCount(boolean toBackground) {
  	  synchronized(BACKGROUND_LOCK) {
  		  if (toBackground)
  		    foregroundCount--;
  		  else
  			foregroundCount++;
  	  }
    }
    
    /**
     * Idle when the count is zero or below; connectionHandler case 5 uses this to choose a system
     * notification over an in-app toast.
     */
    public static boolean isBackgroundIdle() {
  	  
  	  synchronized(BACKGROUND_LOCK) {
  		  if (foregroundCount > 0)
  		    return false;
  		  else
  			return true; 
  	  }
    } 

    /**
     * Local-only binding: clients in the same process get the service object itself, with no IPC.
     */
    public class LocalBinder extends Binder {
    
        myservice getService() {
            // Return this instance so clients can call public methods
           return myservice.this;
        }
    }
    
    /**
     * Runs one probe. It is reached from the PROBE_ACTION alarm and also called directly by
     * eventHandler case 0 with an empty Intent, which carries no isalarm extra and so never arms
     * an alarm.
     */
    public class mProbeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
          
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      	    
      	    try {
      	      // On API 19 and up, a probe that comes within 30 s of the last accepted one is
      	      // dropped. If that probe came from an alarm it still arms the next alarm, or the
      	      // alarm chain would stop. Example: probe accepted at t=0, the alarm at t=20 s is
      	      // dropped but arms one for t=50 s.
      	      if (Build.VERSION.SDK_INT >= 19) {
      	          synchronized(myservice.PROBE_LOCK) {
      	    	     long current = System.currentTimeMillis();
      	    	     if ((current - lastProbeTime) < 30000) {
	   	             try {
	   	               if (intent.getBooleanExtra("isalarm", false)) {
	       	    		  Intent i = new Intent(myservice.PROBE_ACTION);
	       	           	  i.putExtra("isalarm", true);
	       	        	  
	     	                  int flags = 0;
	     	                  if (Build.VERSION.SDK_INT >= 26) {
    	                         flags = PendingIntent.FLAG_IMMUTABLE; 
    	                      }
	     	                  // Same action and request code 0 each time, so this PendingIntent
	     	                  // matches any earlier one (extras are not compared) and the new
	     	                  // alarm replaces a pending one instead of adding a second.
	     	                  PendingIntent pi = PendingIntent.getBroadcast(myservice.this, 0, i, flags);
	     	                  AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	     	                  // On API 31 and up the inexact idle alarm is used, so the 30 s can
	     	                  // stretch; 23 to 30 get an exact alarm that also fires in idle mode;
	     	                  // 19 to 22 get a plain exact alarm.
	     	                  if (Build.VERSION.SDK_INT >= 31) {
	     	                	alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30000, pi);
	     	                  } else if (Build.VERSION.SDK_INT >= 23) {
	                       		alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30000, pi);
	                       	  } else if (Build.VERSION.SDK_INT >= 19) {
	                       		alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30000, pi);
	                          }
	   	    		     }
      	    		   } catch (Exception e) {
      		               
      		           }
   	                   // A throttled probe stops here, so it takes no wake lock and starts no
   	                   // worker.
   	                   return;
      	    	     } else {
      	    		    // Only accepted probes move the window; below API 19 there is no throttle
      	    		    // at all.
      	    		    lastProbeTime = current;
      	    	     }
      	          }
      	       }
      	    } catch(Exception e) {
      	    	
      	    }
      	    
      	    try {
      		   PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE); 
      		   // Each probe replaces the field; its worker below keeps the lock this probe took and
      		   // releases that one, so overlapping probes each free their own.
      		   probeWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
      				                          | PowerManager.ACQUIRE_CAUSES_WAKEUP
      				                          | PowerManager.ON_AFTER_RELEASE, "IMMPowerLock");
      		   probeWakeLock.acquire();
      	    } catch(Exception e) {
      	    	
      	    }

       	   // Read on the calling thread; loggedOn is fixed before the worker starts, so a change
       	   // during the probe affects only the next one.
       	   SharedPreferences settings = getSharedPreferences("im_navigator", 0);
    	   final boolean loggedOn = settings.getBoolean("islogon", false);
    	   final PowerManager.WakeLock wakeLock = probeWakeLock;
    	    
  	       // Session calls can block, so they run on a fresh thread rather than the receiver's
  	       // main thread.
  	       new Thread(new Runnable() {
  	           public void run() {
  	   	         try {
  	   	        	// Nothing happens unless islogon is set. With no session, message 0 goes to
  	   	        	// loginHandler, which starts connectAccount on its own thread.
  	   	        	if (loggedOn) {
  	   	        	  if (actv5.imSession == null) {
  	  	            	Message localMessage = new Message();
  	  	            	localMessage.what = 0;
  	  	            	loginHandler.sendMessage(localMessage);
  	   	        	  } else {
  	   	        		 if (actv5.imSession != null) {
  	  	   	                 if (isReconnecting == false) {
  	  	   	                   try {
  	  	  	                     // Example: last activity 90 s ago gives idleTime 90000, which is
  	  	  	                     // over 60000, so the link is checked unless the offline setting
  	  	  	                     // is on.
  	  	  	                     long idleTime = System.currentTimeMillis() - actv5.imSession.lastActivityTime;
  	  	  	 	                 if (idleTime > 60000) {
  	  	  	 	            	    if (!settings.getBoolean("offline", false))
  	  	   	      		              actv5.imSession.checkConnection();  
  	  	  	 	                 }
  	  	   	                   } catch (Throwable th) {
  	  	   	                	 th.printStackTrace();
  	  	   	                   }
  	  	   	      		     }
  	   	        		 }
  	  	   	      		 long current = System.currentTimeMillis();
  	   	        		 if (actv5.imSession != null) {
  	   	        		  // Checked at most every 3 minutes. Example with keepAliveMode false and
  	   	        		  // the last keep-alive 30 minutes ago: 30 > 29, so keepAlive runs and
  	   	        		  // both times move. Had it been 10 minutes ago, only lastPingTime moves
  	   	        		  // and the next check waits another 3 minutes.
  	   	        		  if (!gpsAlwaysOn && ((current - lastPingTime) > 3 * 60 * 1000)) {   //Keep alive every 3 minutes
  	   	        			if (keepAliveMode) {
  	    	    	            actv5.imSession.keepAlive();
  	    	    	            lastPingTime = current;
  	   	        			} else {
  	   	        			   if (current - lastKeepAliveTime > 29  * 60 * 1000) {
  	   	        				   actv5.imSession.keepAlive();
    	    	    	           lastPingTime = current;
    	    	    	           lastKeepAliveTime = current;
  	   	        			   } else
  	   	        				   lastPingTime = current;
  	   	        			}
  	  	    	        }
  	  	            } 
  	               }
  	    	   	   
  	   	        	}
  	       		 } catch (Exception e) {
		            e.printStackTrace();
		         } finally {
		        	 try {
		        	   // In finally so the lock is freed even when a session call throws; failures
		        	   // are swallowed because the lock may be null or no longer held if acquiring
		        	   // it failed.
		        	   wakeLock.release();
		        	 } catch (Throwable th) {
		        	   
		        	 }
		         }
  	           }
  	      }).start();
  	      
  	      try {
  	    	// An accepted alarm probe arms the next one 30 s ahead, using the same API-level
  	    	// choice as the throttled path.
  	    	if (intent.getBooleanExtra("isalarm", false)) {
   	    		 Intent i = new Intent(myservice.PROBE_ACTION);
   	           	 i.putExtra("isalarm", true);
   	        	  
   	  	         int flags = 0;
   	  	         if (Build.VERSION.SDK_INT >= 26) {
                    flags = PendingIntent.FLAG_IMMUTABLE; 
                }
   	 	         PendingIntent pi = PendingIntent.getBroadcast(myservice.this, 0, i, flags);
   	             AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
   	             if (Build.VERSION.SDK_INT >= 31) {
	     	           alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30000, pi);
	     	    } else if (Build.VERSION.SDK_INT >= 23) {
	                   alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30000, pi);
	              } else if (Build.VERSION.SDK_INT >= 19) {
	                   alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30000, pi);
	              } 
   	    	}
	 	} catch (Exception e) {
		     
		}
      	    
      }
    }
    
    /**
     * Time of the last accepted probe, read and written only under PROBE_LOCK.
     */
    long lastProbeTime = 0;
    /**
     * One object for the life of the service: onStart registers it, eventHandler calls it
     * directly, and tearDown unregisters it.
     */
    mProbeReceiver probeReceiver = new mProbeReceiver();
    
    /**
     * Starts a reconnect attempt when the RECONNECT_ACTION alarm fires or eventHandler case 1
     * calls it with an empty Intent.
     */
    public class mReconnectReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

      	  try {
      	      // On API 19 and up, calls within 5 s of the last accepted one return.
      	      // scheduleReconnect fires both a 1 s alarm and a 3 s handler post, so usually the
      	      // alarm starts the task at about t=1 s and the post at t=3 s falls inside the window
      	      // and is dropped.
      	      if (Build.VERSION.SDK_INT >= 19) {
      	          synchronized(myservice.RECONNECT_SYNC_LOCK) {
      	             long current = System.currentTimeMillis();
      	             if ((current - lastReconnectCheck) < 5000) 
   	               	  return;
      	    	     else
   	    		        lastReconnectCheck = current;   	      
      	          }
      	      }
      	    } catch(Exception e) {
      	    	
      	    }
		
      	    try {
			   PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE); 
			   // Replaced on each accepted call; ReconnectTask.onPostExecute or tearDown releases
			   // it.
			   reconnectWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
					                          | PowerManager.ACQUIRE_CAUSES_WAKEUP
					                          | PowerManager.ON_AFTER_RELEASE, "IMMReconnectLock");
			   reconnectWakeLock.acquire();
      	    } catch(Exception e) {
      	    	
      	    }
      	    
      	  // A new task starts here without checking isReconnecting; the field then points at the
      	  // newest task, which is the one tearDown cancels.
      	  reconnectTask = new ReconnectTask();
     	  reconnectTask.execute();
        }
    }
    
    /**
     * Time of the last accepted reconnect call, guarded by RECONNECT_SYNC_LOCK.
     */
    long lastReconnectCheck = 0;

    PowerManager.WakeLock probeWakeLock;
    PowerManager.WakeLock reconnectWakeLock;
    mReconnectReceiver reconnectReceiver = new mReconnectReceiver();
    /**
     * Guards replacing the timer in onStart, so two starts cannot each leave a running timer.
     */
    String TIMER_LOCK = "timerlock";
    public Timer timer = null;    
    String START_LOCK = "startlock";
    /**
     * The first onStart always runs the full setup; later starts that carry isCheckEvent return
     * after the lock.
     */
    boolean firstStart = true;    
    /**
     * While true, connectionHandler case 5 drops incoming chat messages with no notice.
     */
    public boolean paused = false;
    String userId = "";
    String password = "";
    
    /**
     * Created with the service, so both probes and reconnect checks run on this handler's thread,
     * in order, with empty Intents.
     */
    Handler eventHandler = new Handler() {
        public void handleMessage(Message message) {
            
      	  int whatvalue = message.what;
      	  switch (whatvalue) {
      	    // Message 0 comes from the timer task and runs a probe with no alarm rearm.
      	    case 0:
      		  try {
      		    if (probeReceiver != null) {
      		      probeReceiver.onReceive(myservice.this, new Intent());
      		    }
      		  } catch(Exception e) {
      			
      		  }
      	    	break;
      	    // Message 1 comes from reconnectRunnable and passes through the reconnect receiver's 5
      	    // s throttle.
      	    case 1:
		      	  try {
		      		if (reconnectReceiver != null) {
		      		  reconnectReceiver.onReceive(myservice.this, new Intent());
		      		}
		      	  } catch(Exception e) {
		      			
		      	  }
		        	break;
      	  }
        };
    };        
    
    /**
     * Posted by scheduleReconnect after 3 s and by a failed ReconnectTask after 7 s; tearDown
     * removes any post still waiting.
     */
    Runnable reconnectRunnable = new Runnable() {
        public void run() {
         
      		Message message = new Message();
      	    message.what = 1;
      	    eventHandler.sendMessage(message);
      	 
        }
    };

    
    /**
     * The most recently started task, kept so tearDown can cancel it.
     */
    private AsyncTask<Void, Void, Object[]> reconnectTask = null;  
      
    /**
     * Stops all background work under RECONNECT_LOCK: timer, receivers, both alarms, pending
     * reconnect posts and the running task, then disconnects. The finally block always clears
     * isReconnecting and the session and removes every notification, even when disconnect throws
     * on a session that is already null.
     */
    public void tearDown() {

    	try {
		  synchronized(myservice.RECONNECT_LOCK) {
    		try {
	            timer.cancel();
	            if(messageReceiver != null)
	      	    {
	      	       unregisterReceiver(messageReceiver);
	      	       messageReceiver = null;
	      	    }
    		} catch (Exception e) {
          	   
    		}
            
    		 try {
      	        eventHandler.removeCallbacks(reconnectRunnable);
    		 } catch (Exception e) {
               e.printStackTrace();
    		 }
            
            try {
    	      if(probeReceiver != null)
    	      {
    	         unregisterReceiver(probeReceiver);
    	      }
    		} catch (Exception e) {
            
    		}
    	    
    		try {
    	      if(reconnectReceiver != null)
    	      {
    	        unregisterReceiver(reconnectReceiver);
    	      }
    		} catch (Exception e) {
               
    		}
    	    
    		try {
      	      int flags = 0;
    	      if (android.os.Build.VERSION.SDK_INT >= 26) {
	 	          flags = PendingIntent.FLAG_IMMUTABLE; 
	 	      }
        	  // Cancelling needs a PendingIntent that matches the one set: same action and request
        	  // code 0. The isalarm extra is not compared, so this matches the probe alarm.
        	  PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(PROBE_ACTION), flags);
        	  AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	          alarmManager.cancel(pi);
      	    } catch(Exception e) {
      	  	
      	    }
      	    
      	    try {
          	  int flags = 0;
          	  if (android.os.Build.VERSION.SDK_INT >= 26) {
	                flags = PendingIntent.FLAG_IMMUTABLE; 
	              }
          	  PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(myservice.RECONNECT_ACTION), flags);
              AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
              alarmManager.cancel(pi);
           } catch(Exception e) {
	  	
	       }
    		
    		handler.removeCallbacks(startReconnectRunnable);
    		// cancel(true) interrupts the worker thread if the task is still running.
    		if (reconnectTask != null)
      		  reconnectTask.cancel(true);
    		// A cancelled task never reaches onPostExecute, so the wake lock it ran under is
    		// released here.
    		try { reconnectWakeLock.release(); } catch (Throwable t) {}
    		
    		 handler.removeCallbacks(startReconnectRunnable);
    		       
    		// Disconnect comes last, after no timer, alarm or receiver can start a new probe or
    		// reconnect.
    		actv5.imSession.disconnect();
		  }
       } catch (Throwable th) {
    	   th.printStackTrace();
    	} finally {
	   	   isReconnecting = false;
	       actv5.imSession = null;
	   	   NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
           nm.cancelAll();
    	}
    }    
    
    /**
     * Same guarded start as scheduleReconnect, but it runs the task at once instead of going
     * through an alarm and the receiver throttle.
     */
    private Runnable startReconnectRunnable = new Runnable() {
	      public void run() {
	    	 synchronized(RECONNECT_LOCK) {
	    	    if (!isReconnecting) {
	    		  isReconnecting = true;
	    		  reconnectTask = new ReconnectTask();
	    		  reconnectTask.execute();
	    	    }
	    	 }
	      }
	 };

    /**
     * Writes the static field, so it affects probes of every instance until onStart reloads the
     * setting.
     */
    public void setGpsAlwaysOn(boolean value) {
    	gpsAlwaysOn = value;
    }
     
  	/**
  	 * Called on a loginHandler worker thread. It loads the stored credentials, reads or creates
  	 * the Account row, loads grantlist into actv5.grants, builds and connects the session, then
  	 * starts delayed avatar or refresh threads and sets islogon. Returns false and leaves
  	 * actv5.imSession null when anything before the connect fails.
  	 */
  	protected boolean connectAccount(Void... params) {

  	   boolean success = true;
  	      
		try {
  	    
	      SharedPreferences settings = getSharedPreferences("im_navigator", 0);
		  userId = settings.getString("lastuserid", "");
		  password = settings.getString("lastpassword", "");
		  
		  actv5.loginJid = userId;
          actv5.loginPassword = password;       
		  // Cleared before reloading, so grants removed from the table do not survive a new login.
		  actv5.grants.clear();
				  
		  SQLiteOpenHelper schemaHelper = new UserDbHelper(this); 
		  SQLiteDatabase db = schemaHelper.getWritableDatabase();
		   
		  Cursor accountCursor = db.query("Account",
                  new String[] {"userid", "nickname", "avatar", "frequence", "statusmessage"}, 
                  "jid=?",
                  new String[] {userId}, 
                  null, 
                  null, 
                  null);	 
		  
		  // First login for this jid: the row is inserted with update interval 3000 and read back
		  // to get its generated userid.
		  if (accountCursor.getCount() == 0) { //Account doesn't exists create one
			ContentValues values = new ContentValues();
			values.put("jid", userId);
			values.put("frequence", 3000);
			db.insert("Account", null, values);
			actv5.accountInfo = new ServerSettings(); //need to create account.
			actv5.accountInfo.setJid(userId);
			actv5.accountInfo.setUpdateInterval(3000);
			Cursor idCursor = db.query("Account",
	                new String[] {"userid"}, 
	                "jid=?",
	                new String[] {userId}, 
	                null, 
	                null, 
	                null);	
			// A cursor starts before its first row, so it must be moved before getInt.
			idCursor.moveToNext();
			int userid = idCursor.getInt(0);
			actv5.accountInfo.setUserId(userid);
			idCursor.close();
		  } else {
			 actv5.accountInfo = new ServerSettings(); 
		     // When several rows share the jid, only the first row is used.
		     accountCursor.moveToNext();
		     int userid = accountCursor.getInt(0);
		     String nickname = accountCursor.getString(1);
		     byte[] avatar = accountCursor.getBlob(2);
		     int frequence = accountCursor.getInt(3);
		     String statusMessage = accountCursor.getString(4);
		     actv5.accountInfo.setUserId(userid);
		     actv5.accountInfo.setJid(userId);
		     actv5.accountInfo.setNickname(nickname);
		     actv5.accountInfo.setAvatar(avatar);
		     actv5.accountInfo.setUpdateInterval(frequence);
		     // A null or empty stored status message leaves the default in ServerSettings.
		     if ((statusMessage != null) && (statusMessage.length() > 0))
		         actv5.accountInfo.setStatusMessage(statusMessage);
		  }
		   
		  accountCursor.close();
		   
		  // Grant value 0 maps to false and any other value to true; for example 2 gives true.
		  accountCursor = db.query("grantlist",
                new String[] {"jid", "nickname", "grant" }, 
                "userid='" + actv5.accountInfo.getUserId() + "'",
                null, 
                null, 
                null, 
                null);
		  
		  while (accountCursor.moveToNext()) {
		    if (accountCursor.getInt(2) == 0)	
		       actv5.grants.put(accountCursor.getString(0), new Boolean(false));
		    else
			   actv5.grants.put(accountCursor.getString(0), new Boolean(true));    
		  }

		  accountCursor.close();		   
	      db.close();
  		  
		  // The session reports its events to connectionHandler, which is why message codes 5, 7,
		  // 8, 20 and 333 are handled there.
		  actv5.imSession = new AppConfig(userId, password, connectionHandler); 	
		  actv5.imSession.setContext(getApplicationContext());
		  
	      // Creating a Handler on a thread with no Looper throws, so this thread gets one before
	      // the session connects.
	      if(Looper.myLooper() == null)
	      {
	         Looper.prepare();
	      }
	        
	      boolean offline = settings.getBoolean("offline", false);
	      boolean autologon = settings.getBoolean("autologon", true);

		  // With the offline setting on, the session is built but never connected.
		  if (!offline)  
		    actv5.imSession.connect();   

		} catch(Throwable th) {
		   th.printStackTrace();
		   success = false;
		}
  		  
		if (success) {
		  try {
	        // Runs only after a successful connect; lastPingTime starts the 3-minute keep-alive
	        // window from now.
	        actv5.imSession.attachService(this);	
	        lastPingTime = System.currentTimeMillis(); 
		      
		    Thread aThread;
		    // With a stored avatar, the thread waits 10 s and sends it as Base64 with a SHA-1 hash
		    // string; without one it waits 10 s and refreshes.
		    if ((actv5.accountInfo != null) && (actv5.accountInfo.getAvatar() != null)) {
		       aThread = new Thread(new Runnable() {
		    	    public void run() {
		    		  try {
		    			 String avatarBase64 = new String(Base64Codec.encode(actv5.accountInfo.getAvatar()));
		    			 String avatarHash = AppConfig.digestToString(MessageDigest.getInstance("SHA-1").digest(actv5.accountInfo.getAvatar()));
		    			 Thread.sleep(10000);
		       	         actv5.imSession.sendAvatar(avatarBase64, avatarHash);
		    		  } catch (Exception e) {
		    			  e.printStackTrace();	
		    		  }
		    	    }
		       });
		    } else {
		       aThread = new Thread(new Runnable() {
	    	      public void run() {
	    		    try {
	    		      Thread.sleep(10000);
	       	          actv5.imSession.refresh();
	    		    } catch (Exception e) {
	    			   e.printStackTrace();	
	    		    }
	    	      }  
		       });	
		    }
       	  
       	    aThread.start(); 
       	  
            try {
              // islogon lets later probes log in again after the session is lost. lastpassword is
              // then replaced with the second value from AuthPrefs.load, using the same editor
              // after its first commit.
              SharedPreferences.Editor editor = getSharedPreferences("im_navigator", 0).edit();
              editor.putBoolean("islogon", true);
              editor.commit();
              SharedPreferences authSetting = getSharedPreferences("im_auth", 0);
              AuthPrefs authPrefs = new AuthPrefs(authSetting);
              String last_password = authPrefs.load()[1];           
	          editor.putString("lastpassword", last_password);
	          editor.commit();
            } catch (Exception e) {
       	      e.printStackTrace();  	  
            }
		  } catch(Throwable th) {
	          // Failure after connecting drops the session and the roster, but taThread, start and
	          // navService below still run.
	          actv5.imSession = null;
	          try {
	              RosterList.clearRoster();
		          RosterList.nicknames = null;
	          } catch(Exception e) {
	        	  
	          }
		  }
		   
		  // A second refresh 20 s after login, whatever the avatar thread did.
		  Thread taThread = new Thread(new Runnable() {
	    	 public void run() {
	    		try {
	    		  Thread.sleep(20000);
	       	      actv5.imSession.refresh();
	    		} catch (Exception e) {
	    		  e.printStackTrace();	
	    		}
	    	 }   
		  });		   
	   
		  taThread.start();
		  
		  try {
			actv5.imSession.start();
		  } catch(Exception e) {
		   
		  }
	      
          actv5.navService = this;
		} else
		  actv5.imSession = null;
				      
        return success;
	}
  	
  	/**
  	 * Only a call made while isReconnecting is false acts. It posts reconnectRunnable after 3 s
  	 * (API 19 and up) and sets a RECONNECT_ACTION alarm 1 s ahead, and the receiver's 5 s throttle
  	 * lets only one of them start a task. Below API 19 only the plain alarm fires.
  	 */
  	public void scheduleReconnect() {
  		
  	  try {
  		synchronized(RECONNECT_LOCK) {
  	      if (!isReconnecting) {
	        isReconnecting = true;
	        
	        try {
		      if (android.os.Build.VERSION.SDK_INT >= 19) {	
	    	    eventHandler.postDelayed(reconnectRunnable, 3000);
		      }
	        } catch (Exception e) {
	    	  
	        }

            int flags = 0;
            if (android.os.Build.VERSION.SDK_INT >= 26) {
 	          flags = PendingIntent.FLAG_IMMUTABLE; 
 	       } 
  	        
            PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(myservice.RECONNECT_ACTION), flags);     
            AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= 31) {
      	      alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pi);
      	    } else if (Build.VERSION.SDK_INT >= 23) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pi);
            } else if (Build.VERSION.SDK_INT >= 19) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pi);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pi);
            }
	      }
  		}
  	  } catch(Throwable th) {
  		
  	  }
  	  
  	}    
  	
  	/**
  	 * Writes under TALK_LOCK; connectionHandler reads the field without that lock.
  	 */
  	public void setPaused(boolean paused) {
  	  synchronized(TALK_LOCK) {
  		this.paused = paused;
  	  }
  	}
        
  	/**
  	 * Disconnects and connects again in the background. doInBackground returns null when there is
  	 * no session, {true} on success, or {false, error} on failure. onPostExecute then either
  	 * restores the status message or retries about 5 to 7 s later. It always clears isReconnecting and
  	 * releases the reconnect wake lock.
  	 */
  	class ReconnectTask extends AsyncTask<Void, Void, Object[]> {

        /**
         * Runs on the main thread before the worker starts; the progress 0 broadcast marks an
         * attempt starting.
         */
        @Override
        protected void onPreExecute()
        {
      	  
           try {
               Intent i = new Intent(PROGRESS_ACTION);
               i.putExtra("progress", 0);
               sendBroadcast(i);
           } catch (Throwable th) {
        	   th.printStackTrace();
           }
    	  
        }

        /**
         * Runs on the main thread with the array returned by doInBackground.
         */
        @Override
        protected void onPostExecute(Object[] result) {
		
        // null means there was no session to reconnect, so there is nothing to retry. The wake
        // lock is released here as well.
        if (result == null) {
           isReconnecting = false;
     	   try { reconnectWakeLock.release(); } catch (Throwable t) {} return;        	     	  
        }

        try {	
     	     		
     	// result[0] is true only when connect and the optional avatar send both finished without
     	// throwing.
     	if ((Boolean)result[0])
     	{
     	    isReconnecting = false;     
     	    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(333);
     	    
    	    Intent i = new Intent(PROGRESS_ACTION);
    	    i.putExtra("progress", 1);
    	    sendBroadcast(i); 
       	    
     	   	// Refresh and the first status send run on the main thread here, before the delayed
     	   	// second send.
     	   	actv5.imSession.refresh();
     	   	actv5.imSession.sendStatusMessage(actv5.accountInfo.getStatusMessage());
     		 
       	    // Sends the status message a second time after 10 s, probably because the first send can be
       	    // lost while the new link settles. A null one is sent when accountInfo has been
       	    // cleared meanwhile.
       	    Thread aThread = new Thread(new Runnable() {
      	  	       public void run() {
      		        try {
      		          Thread.sleep(10000);
      		          if (actv5.accountInfo != null) {
      		             actv5.imSession.sendStatusMessage(actv5.accountInfo.getStatusMessage());
      		          } else {
      		        	  actv5.imSession.sendStatusMessage(null);
      		          }
      		        } catch (Exception e) {
      		        	e.printStackTrace();	
      		        }
      	  	      }
      	    });
         
        	aThread.start();
       	  
		} else
     	{
    		// Failure path: a notice that opens MainTabActv, then a RECONNECT_ACTION alarm at 5 s
    		// and a reconnectRunnable post at 7 s. The 7 s post falls inside the receiver's 5 s
    		// window after the alarm, so usually one retry runs.
    		Intent nfIntent = new Intent();
  
    	    nfIntent.setClassName("cynotor.sn.immnavigatorexlite", MainTabActv.class.getName());
    	    int flags = 0;
    	    if (Build.VERSION.SDK_INT >= 26) {
	          flags = PendingIntent.FLAG_IMMUTABLE; 
	        }
    	    PendingIntent contentIntent = PendingIntent.getActivity(myservice.this, 0, nfIntent, flags);
    	    
            NotificationCompat.Builder notification; 	 
      	    notification = new NotificationCompat.Builder(myservice.this); 
            notification.setSmallIcon(R.drawable.icon); 
           	notification.setWhen(System.currentTimeMillis());
           	notification.setContentTitle("Reconnect notification");
           	notification.setContentText("try after 4 seconds..."); 
           	notification.setTicker("reconnect..."); 
           	notification.setNumber(1); 
           	notification.setAutoCancel(true); 
           	notification.setContentIntent(contentIntent); 
           	notification.setChannelId("default");
           	// Id 333, the code of a lost link: each failed attempt replaces the last notice, and a
           	// reconnect that succeeds removes it.
           	((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(333, notification.build());    
    	  
    	  try {
    		// Reuses the flags computed for the activity intent; on API 26 and up both are
    		// FLAG_IMMUTABLE.
    		PendingIntent pi = PendingIntent.getBroadcast(myservice.this, 0, new Intent(myservice.RECONNECT_ACTION), flags);     
            AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= 31) {
          	      alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000, pi);
          	} else if (Build.VERSION.SDK_INT >= 23) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000, pi);
            } else if (Build.VERSION.SDK_INT >= 19) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000, pi);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000, pi);
            } 
    	  } catch(Throwable tth) {
    		
    	  } 	  
          
          try {
	        if (Build.VERSION.SDK_INT >= 19) {
	    	  eventHandler.postDelayed(reconnectRunnable, 7000);
	       }
          } catch (Exception e) {
          	   
          }
     	}
        } catch (Throwable th) {
     	   th.printStackTrace();
     	} finally {
     		// Also runs after the success branch, so isReconnecting is cleared and the wake lock
     		// freed whichever branch ran.
     		isReconnecting = false;
     		try {
     		  reconnectWakeLock.release();
     		} catch (Throwable th) {
         		
     		}
     	}
        }

        /**
         * Runs on a worker thread. With no session it returns null; otherwise it disconnects,
         * connects again and resends any avatar. Any throwable, including one from a missing
         * accountInfo, becomes {false, th}.
         */
        @Override
        protected Object[] doInBackground(Void... arg0) {
            
     	  try {
	        if (actv5.imSession == null) {
	   	      isReconnecting = false;
	          return null;
	        }
		  
		    actv5.imSession.disconnect();
		   	  
            Intent nfIntent = new Intent();
      
            nfIntent.setClassName("cynotor.sn.immnavigatorexlite", MainTabActv.class.getName());
		    int flags = 0;
		    if (Build.VERSION.SDK_INT >= 26) {
	           flags = PendingIntent.FLAG_IMMUTABLE; 
	        } 
		    
		    PendingIntent contentIntent = PendingIntent.getActivity(myservice.this, 0, nfIntent, flags);
		    
     	    NotificationCompat.Builder notification; 	 
     	    notification = new NotificationCompat.Builder(
     		   myservice.this); 
            notification.setSmallIcon(R.drawable.icon); 
        	notification.setWhen(System.currentTimeMillis());
        	notification.setContentTitle("Reconnect notification");
        	notification.setContentText("try..."); 
        	notification.setTicker("reconnect..."); 
        	notification.setNumber(1); 
        	notification.setAutoCancel(true); 
        	notification.setContentIntent(contentIntent); 
        	notification.build();     
         
       	  
       	    actv5.imSession.connect();
        	
   	        if (actv5.accountInfo.getAvatar() != null) {
		   	   String avatarBase64 = new String(Base64Codec.encode(actv5.accountInfo.getAvatar()));
		   	   String avatarHash = AppConfig.digestToString(MessageDigest.getInstance("SHA-1").digest(actv5.accountInfo.getAvatar()));
		   	   actv5.imSession.sendAvatar(avatarBase64, avatarHash);
  	        } 
           } catch (Throwable th) {
        	  return new Object[]{false, th};
           }
     	
     	   return new Object[]{true};     		  
       }
  	}
    
  	@Override
    public IBinder onBind(Intent intent)
    {
        // Every bind gets the same LocalBinder.
        return binder;
    }
  	
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    /**
     * Called by onStartCommand for each start. After the START_LOCK check it posts the foreground
     * notification, reloads settings, re-registers the three receivers, arms the first probe alarm
     * and replaces the timer.
     */
    @Override
    public void onStart(Intent intent, int startId) {
         
  	    super.onStart(intent, startId);
  		
  	    synchronized(START_LOCK) {
		  if (firstStart) {
			
			firstStart = false;
		  } else {
			
			boolean isCheckEvent = false;
			  
			try {	
			  // A sticky restart passes a null intent; the throw is caught, isCheckEvent stays
			  // false, and the full setup runs.
			  isCheckEvent = intent.getBooleanExtra("isCheckEvent", false);		
			} catch (Exception e) {
		        	  
			}
			
			if (isCheckEvent)
				
			  return;	
		  }
  	    }
     	  
  	    try {
  		   // Channels are created first so the notification can use the default channel.
  		   if (Build.VERSION.SDK_INT >= 16) {
  	  			  AppUtils.createChannel(this, "default", "default channel", NotificationManager.IMPORTANCE_LOW, false);
  	  		      AppUtils.createChannel(this, "message", "message channel", NotificationManager.IMPORTANCE_DEFAULT, true);
  		    	  
  	  			  Notification.BigTextStyle noStyle = new Notification.BigTextStyle()
        	            .bigText(getResources().getString(R.string.LOCATOR_NOTIFICATION))
        	            .setBigContentTitle("IM Map Navigator Lite");
  			   
  	  			  Notification.Builder notification = 
       	                   new Notification.Builder(this)
       	                   .setSmallIcon(R.drawable.icon)
       	                   .setContentTitle("IM Map Navigator")
       	                   .setContentText(getResources().getString(R.string.LOCATOR_NOTIFICATION))
       	                   .setStyle(noStyle);
             		   
  	  			  if (android.os.Build.VERSION.SDK_INT >= 26) {
  	  			    try {
  					      // setChannelId is looked up by reflection; if the lookup fails the
  					      // notification is posted without a channel.
  					      final Method method = Notification.Builder.class.getMethod("setChannelId", new Class[] { String.class });
  		                  method.invoke(notification, "default");
  					} catch (Exception e) {
  						
  	  			    } 
  	  			  }
      			 
                  Intent nfIntent=new Intent(this, MainTabActv.class);
                  int flags = 0;
                  if (Build.VERSION.SDK_INT >= 26) {
 		            flags = PendingIntent.FLAG_IMMUTABLE; 
                  } 
                  notification.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, flags));
                     
                  
                  // On API 31 and up this shows the foreground notification at once instead of
                  // after the platform's usual delay.
                  if (android.os.Build.VERSION.SDK_INT >= 31) {
                     notification.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
                  }
                     
                  // Id 1 is the foreground notification; tearDown's cancelAll also removes it.
                  startForeground(1, notification.build()); 
  		   } else {
  	  			 int flags = 0;
  	  			 if (Build.VERSION.SDK_INT >= 26) {
  	  			   flags = PendingIntent.FLAG_IMMUTABLE; 
  	  			 }
  	  			 PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
  	  	                 new Intent(this, MainTabActv.class), flags); 
  	  		   
  		  		 NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
  	  			 NotificationCompat.BigTextStyle bstyle = new NotificationCompat.BigTextStyle();

  	  		     bstyle.bigText(getResources().getString(R.string.LOCATOR_NOTIFICATION));
  	  			 bstyle.setBigContentTitle("IM Map Navigator Lite");
       
  	  			 builder.setSmallIcon(R.drawable.icon);
                 builder.setWhen(System.currentTimeMillis());
                 builder.setContentTitle("IM Map Navigator");
                 builder.setContentText((CharSequence) getResources().getString(R.string.LOCATOR_NOTIFICATION));
                 builder.setStyle(bstyle);
                 builder.setContentIntent(contentIntent); 
                     
       	         Notification notification = builder.build();
       	         startForeground(1, notification);  
  		   } 
  	    } catch (Exception e) {
  		   e.printStackTrace();
  	    }   
  	    
	    SharedPreferences settings = 
             getSharedPreferences("im_navigator", 0);
	    gpsAlwaysOn = settings.getBoolean("gpsalwayson", false);
	    // Only -1 and 2 are kept. Any other stored value, for example 1, is reset to -1 and
	    // written back.
	    AppConfig.locationMode = settings.getInt("locationmode", -1);
	    if ((AppConfig.locationMode != -1) && (AppConfig.locationMode != 2)) {
	       AppConfig.locationMode = -1;
		   SharedPreferences.Editor editor = settings.edit();
		   editor.putInt("locationmode", -1);
		   editor.commit();
	    }	    
	    final boolean loggedOn = settings.getBoolean("islogon", false);
	    
         // The timer thread only posts message 0, so each probe runs on eventHandler's thread.
         TimerTask task = new TimerTask()
         {
            public void run()
            {
           	
           	  try {
           		Message message = new Message();
           	    message.what = 0;
           	    eventHandler.sendMessage(message);
           	  } catch (Exception e) {
           		  
           	  }
           	 
            }
         };
         
         
         IntentFilter filter = new IntentFilter(messageEventReceiver.backendEvent);
      
    	 // The old receiver is unregistered first, so repeated starts never leave two registered.
    	 if (messageReceiver != null) { try { unregisterReceiver(messageReceiver); } catch (Exception e) {} } messageReceiver = new messageEventReceiver(connectionHandler);
      
         this.registerReceiver(messageReceiver, filter);
         // Links a session that survived from an earlier start to this service instance.
         if (actv5.imSession != null) actv5.imSession.attachService(this);
         
	     IntentFilter probeIntentFilter = new IntentFilter(myservice.PROBE_ACTION);
	      
		 // On the first start the receiver is not registered yet; unregisterReceiver then throws
		 // and the exception is ignored.
		 if(probeReceiver != null)
		 {
			 try {
	           unregisterReceiver(probeReceiver);
			 } catch (Exception e) {
			
			 }
		 }
			
		 try {
	       registerReceiver(probeReceiver, probeIntentFilter);
	     } catch (Exception e) {
		   e.printStackTrace();
	     }
		
	     IntentFilter reconnectIntentFilter = new IntentFilter(myservice.RECONNECT_ACTION);
	      
		 if(reconnectReceiver != null)
		 {
			 try {
	            unregisterReceiver(reconnectReceiver);
			 } catch (Exception e) {
			
			 }
		 }
			
		 try {
	       registerReceiver(reconnectReceiver, reconnectIntentFilter);
	       
	       // The first probe alarm fires after 5 s and later alarm probes arm the next one. Below
	       // API 19 probes do not rearm, so a repeating 30 s alarm is used instead.
	       Intent i = new Intent(myservice.PROBE_ACTION);
    	   i.putExtra("isalarm", true);
    	       
  	       int flags = 0;
  	       if (Build.VERSION.SDK_INT >= 26) {
  	    	   flags = PendingIntent.FLAG_IMMUTABLE;
  	       }
	       PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, flags);
	       AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	       if (Build.VERSION.SDK_INT >= 31) {
	    	     alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000, pi);
	       } else if (Build.VERSION.SDK_INT >= 23) {
                 alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000, pi);
           } else if (Build.VERSION.SDK_INT >= 19) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000, pi);
           } else {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000, 30*1000, pi);  
           }
	       
         } catch (Exception e) {
	       e.printStackTrace();
         }               

         // A TimerTask can be scheduled only once, so each start cancels the old timer and
         // schedules a fresh task: first run after 5 s, then every 33 s, on API 19 and up only.
         synchronized (TIMER_LOCK) {
           try {
             if (timer != null)
               timer.cancel();
   
             timer = new Timer();
           } catch (Exception e) {
   	  
           }
        
           try {
  	         if (Build.VERSION.SDK_INT >= 19) {
	            timer.schedule(task, 5000, 33000);
	         }
          } catch (Exception e) {
  	   
          }
        }
    }
    
    @Override    
    public int onStartCommand(Intent intent, int flags, int startId) {
         
    	super.onStartCommand(intent, flags, startId);
    	
    	// All start handling happens in onStart; START_STICKY asks the system to restart the
    	// service with a null intent after it is killed.
    	onStart(intent, startId);
        return START_STICKY;
    }
    
    @Override
    public boolean onUnbind(Intent intent)
    {
      // false means the system will not call onRebind when a client binds again.
      return false;
    }
    
    // Logs in on a worker thread when the probe finds no active session
    public Handler loginHandler = new Handler() {
        public void handleMessage(Message message) {
          try {
            if (message.what == 0) {
              // connectAccount does database and network work, so it gets its own thread rather
              // than this handler's.
              new Thread(new Runnable() {
                public void run() {
                  try {
                    connectAccount();
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                }
              }).start();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
    };
    
    /**
     * Receives session events. 20 is a shared place, 333 a lost link, 8 a location request, 7 an
     * invitation, 5 a chat message. An exception in any case is printed and dropped.
     */
    public Handler connectionHandler = new Handler() {
        public void handleMessage(Message message) {
      	  
      	  try {
      	    int whatvalue = message.what;
      	  
      	    switch (whatvalue) {
    		  case 20:
    		  {
	      	    // message.obj is an Object[] holding the sender jid at index 0 and the PlaceInfo
	      	    // at index 1.
	      	    PlaceInfo pi = (PlaceInfo)((Object[])message.obj)[1];
	            String fromJid = (String)((Object[])message.obj)[0];
	            SQLiteOpenHelper schemaHelper = new UserDbHelper(myservice.this);
	            // A place whose title is already saved is skipped. Single quotes are doubled for
	            // the SQL literal, so a title with one quote ends up with two in the query. The
	            // early return also skips super.handleMessage.
	            SQLiteDatabase db = schemaHelper.getWritableDatabase();	 
	            //check the existence of place information
	            Cursor cursor = db.query("MyPlace",
	                                    new String[] {"name"},
	                                    "name='" + pi.getTitle().replaceAll("'", "''") + "'", 
	                                    null, 
	                                    null, 
	                                    null, 
	                                    null);
	            	 
	            if (cursor.getCount() > 0) {
	               cursor.close();
                   db.close();  	               
	               return;
	            }
	            
	            ContentValues values = new ContentValues();
	            values.put("name", pi.getTitle());
	            values.put("longitude", pi.getLongitude());
	            values.put("latitude", pi.getLatitude());
	            values.put("address", pi.getAddress());
	            values.put("phone", pi.getPhone());
	            
	            if (pi.getPhoto() != null) {
	              try {
	                // The photo is stored as decoded bytes; if decoding fails, the row is saved
	                // without a photo.
	                values.put("photo", Base64Codec.decode(pi.getPhoto().toCharArray()));
	              } catch(Exception e) {
	                e.printStackTrace();
	              }
	            }
	            
	            long pid = db.insert("MyPlace", null, values);
	            cursor.close();
                db.close();
                
                Map<String, Object> itemMap = new HashMap<String, Object>();
             	
            	itemMap.put("icon", (pi.getPhoto() != null) ? pi.getPhoto() : R.drawable.pnglogo);
            	itemMap.put("name", pi.getTitle());
            	itemMap.put("pid", pid);
            	itemMap.put("longitude", pi.getLongitude());
                itemMap.put("latitude", pi.getLatitude());
                itemMap.put("address", pi.getAddress());
                itemMap.put("phone", pi.getPhone());
                
	            Intent cintent = new Intent();
	      	    cintent.setClassName("cynotor.sn.immnavigatorexlite", PlaceMap.class.getName());
	      	    cintent.putExtra("place", (PlaceInfo)pi);
	      	    cintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	      	    // The time-stamped action makes each intent distinct, so getActivity does not
	      	    // return an earlier PendingIntent that still carries an older place.
	      	    String from = "from" + System.currentTimeMillis();
	      	    cintent.setAction(from + pid);
	      	    int flags = 0;
	            if (Build.VERSION.SDK_INT >= 26) {
	                flags = PendingIntent.FLAG_IMMUTABLE; 
	            }
	            PendingIntent contentIntent = PendingIntent.getActivity(myservice.this, 0, cintent, flags);
	            
                // A sender missing from actv5.contacts throws here, after the insert, and no
                // notification or broadcast follows.
                Contact contact = actv5.contacts.get(fromJid);
                String nickname = contact.getName();
                String artPrefix = "";
                // For a Portuguese locale, the article "O " goes before the sender's name.
                if (Locale.getDefault().getLanguage().equals("pt"))
                  artPrefix = "O ";
                
                AppUtils.showNotification(myservice.this, "PLACE", (int) pid, "message", getResources().getString(R.string.NOTIFICATION_PLACERECEIVE) + "-" + pi.getTitle(), getResources().getString(R.string.NOTIFICATION_PLACERECEIVE), artPrefix + nickname + " " + getResources().getString(R.string.NOTIFICATION_SENDPROMPT), contentIntent);
            	 
            	// Tells open screens that a place arrived; the data value justnotify travels in
            	// the Message's bundle.
            	Intent jintent = new Intent(messageEventReceiver.placeEvent);
            	Message msg = new Message();
            	msg.what = 20;
            	Bundle b = new Bundle();
            	b.putCharSequence("data", "justnotify");
            	msg.setData(b);
            	jintent.putExtra("MessageEvent", msg);
            	sendBroadcast(jintent);
				break;    		
    		  }
	          case 333:
	          {		 
	        	SharedPreferences settings = getSharedPreferences("im_navigator", 0);
	        	final boolean offline = settings.getBoolean("offline", false);
	        	 
	        	// In offline mode a lost link is not retried.
	        	if (!offline)
	        	   scheduleReconnect(); 
			    
	        	break;    		
	          }
	          case 8:
	          {
	             // message.obj is the requesting jid, passed on both in the broadcast and as the
	             // LocationRequest extra of the notice.
	             final String from = (String)message.obj;
	             
			     Bundle b = new Bundle();
			     b.putString("data", from);
			    
			     Message msg = new Message();
			     msg.what = 8;
			     msg.setData(b);

			     Intent intent = new Intent(messageEventReceiver.inviteEvent);
			     intent.putExtra("MessageEvent", msg);
			     sendBroadcast(intent);	             
	             
	             int flags = 0;
	             Intent nfIntent = new Intent();
		    	 nfIntent.setClassName("cynotor.sn.immnavigatorexlite", MainTabActv.class.getName());
		    	 nfIntent.putExtra("LocationRequest", from);
		    	 nfIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		         String action = "from" + System.currentTimeMillis();
		    	 nfIntent.setAction(action + "@location");
		    	 if (Build.VERSION.SDK_INT >= 26) {
			        flags = PendingIntent.FLAG_IMMUTABLE; 
			     } 
		    	 PendingIntent contentIntent = PendingIntent.getActivity(myservice.this, 0, nfIntent, flags);
		    	 
		    	 String artPrefix = "";
		    	 if (Locale.getDefault().getLanguage().equals("pt"))
		    	   artPrefix = "O ";
		    	 
		    	 // A fixed id of 777 is used for location-request notices.
		    	 AppUtils.showNotification(myservice.this, from, 777, "message", getResources().getString(R.string.NOTIFICATION_LOCATIONREQ), artPrefix + from + " " + getResources().getString(R.string.NOTIFICATION_SEELOCATION), artPrefix + from + " " + getResources().getString(R.string.NOTIFICATION_SEELOCATION), contentIntent);
	
	             break;
	          }
	
	          case 7:
	          {
  		          int invite_id = 7;
		          // Same shape as case 8, but with the InviteRequest extra, an @invite action and
		          // notification id 888.
		          final String from = (String)message.obj;   
		          
			      Bundle b = new Bundle();
			      b.putString("data", from);
			    
			      Message msg = new Message();
			      msg.what = invite_id;
			      msg.setData(b);

			      Intent intent = new Intent(messageEventReceiver.inviteEvent);
			      intent.putExtra("MessageEvent", msg);
			      sendBroadcast(intent);	
		    	  
  		          int flags = 0;
		    	  Intent nfIntent = new Intent();
		    	  nfIntent.setClassName("cynotor.sn.immnavigatorexlite", MainTabActv.class.getName());
		    	  nfIntent.putExtra("InviteRequest", from);
		    	  nfIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        
		    	  String startfrom = "from" + System.currentTimeMillis();
		    	  nfIntent.setAction(startfrom + "@invite");
		    	  if (Build.VERSION.SDK_INT >= 26) {
 		            flags = PendingIntent.FLAG_IMMUTABLE; 
 		          } 
		    	  PendingIntent contentIntent = PendingIntent.getActivity(myservice.this, 0, nfIntent, flags);
		    	 
		    	  String artPrefix = "";
		    	  if (Locale.getDefault().getLanguage().equals("pt"))
		    	    artPrefix = "O ";
		    	 
		    	  AppUtils.showNotification(myservice.this, from, 888, "message", getResources().getString(R.string.NOTIFICATION_INVITATION), artPrefix + from + " " + getResources().getString(R.string.NOTIFICATION_JOIN), artPrefix + from + " " + getResources().getString(R.string.NOTIFICATION_JOIN), contentIntent);

		          break;
	          }
	
		      case 5:
		      {
		    	// A paused service drops the message and skips super.handleMessage.
		    	if (paused) return;
		    	
		    	// message.obj is a String[] with the sender jid at 0 and the text at 2. With no
		    	// screen in front a system notification opens PhotoTalkActv for that sender;
		    	// otherwise a toast with the sender's avatar is shown.
		    	if (isBackgroundIdle()) {
		    	  final String[] messages = (String[]) message.obj;
		
		          String fromJid = messages[0];
		          Contact contact = actv5.contacts.get(fromJid);
		
		          final String nickname = contact.getName();
		
		          String data = messages[2];
		          	    
		          Intent nfIntent = new Intent();
		    	  nfIntent.setClassName("cynotor.sn.immnavigatorexlite", PhotoTalkActv.class.getName());
		    	  // The jid goes in as the intent's data, so the chat screen knows which
		    	  // conversation to open.
		    	  nfIntent.setData(Uri.parse(fromJid));
		    	  nfIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    	  String from = "id" + System.currentTimeMillis();
		          nfIntent.setAction(from + "@talk");
		          int flags = 0;
		          if (Build.VERSION.SDK_INT >= 26) {
 		             flags = PendingIntent.FLAG_IMMUTABLE; 
 		          } 
		          PendingIntent contentIntent = PendingIntent.getActivity(myservice.this, 0, nfIntent, flags);
		          
		          String artPrefix = "";
		          if (Locale.getDefault().getLanguage().equals("pt"))
		            artPrefix = "O ";
		    	  
		    	  NotificationCompat.Builder notification; 	 
		    	  notification = new NotificationCompat.Builder(
		    		   myservice.this); 
		          notification.setSmallIcon(R.drawable.icon); 
		          notification.setWhen(System.currentTimeMillis());
		          notification.setContentTitle(artPrefix + nickname + " " + getResources().getString(R.string.NOTIFICATION_SENDMESSAGEPROMPT));
		          notification.setContentText(data); 
		          notification.setTicker(nickname + " " + getResources().getString(R.string.NOTIFICATION_SAY) +data); 
		          notification.setNumber(1); 
		          notification.setAutoCancel(true); 
		          notification.setContentIntent(contentIntent); 
		          notification.build();
		          
		          NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		          // Notification id 666 is used for chat messages.
		          AppUtils.showNotification(myservice.this, fromJid, 666, "message", artPrefix +nickname + " " + getResources().getString(R.string.NOTIFICATION_SENDMESSAGEPROMPT), nickname + " " + getResources().getString(R.string.NOTIFICATION_SAY) + data, data, contentIntent);
		    	} else {
			    	final String[] messages = (String[]) message.obj;
				            
					String fromJid = messages[0];
				    Contact contact = actv5.contacts.get(fromJid);
				    String avatar = contact.getAvatar();    
				    String nickname = contact.getName();	
				    String data = messages[2];
				    AppUtils.showMessageToast(myservice.this, nickname, avatar, data); 
		    	}
				          
		      }
	  	      break;
		     
		      default:
			  break;
		    }
      	    // Reached by every case except those that return early.
      	    super.handleMessage(message); 
            
      	  } catch (Throwable e) {
      		  e.printStackTrace();
      	  }
        }
    };

}
