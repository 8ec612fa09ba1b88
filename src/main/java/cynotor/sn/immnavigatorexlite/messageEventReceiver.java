/*
 * Relays broadcasts that carry a wrapped Handler Message to a handler on the receiving side, under
 * the action names declared below.
 */
package cynotor.sn.immnavigatorexlite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

public class messageEventReceiver extends BroadcastReceiver
{
  /**
   * Every action name is the package name plus a suffix, for example
   * "cynotor.sn.immnavigatorexlite.IMMRosterEvent".
   */
  static String backendEvent = messageEventReceiver.class.getPackage().getName() + ".IMMBackendEvent";
  static String messageEvent = messageEventReceiver.class.getPackage().getName() + ".IMMMessageEvent";
  static String rosterEvent = messageEventReceiver.class.getPackage().getName() + ".IMMRosterEvent";
  static String placeEvent = messageEventReceiver.class.getPackage().getName() + ".IMMPlaceEvent";
  static String GPSResumeEvent =  messageEventReceiver.class.getPackage().getName() + ".GPSResumeEvent";
  static String inviteEvent =  messageEventReceiver.class.getPackage().getName() + ".InviteEvent";
  static String aclUpdateEvent =  messageEventReceiver.class.getPackage().getName() + ".AclUpdateEvent";
  Handler handler = null;
      
  /**
   * Every broadcast this receiver gets is posted to this handler, so it must not be null.
   */
  public messageEventReceiver(Handler paramHandler)
  {
    this.handler = paramHandler;
  }

  @Override

  public void onReceive(Context paramContext, Intent paramIntent)
  {
	  
    // forward the wrapped message, passing its "data" bundle entry as obj
    Message msg = (Message)paramIntent.getParcelableExtra("MessageEvent");
    // Only what and the bundle's "data" value are copied; arg1, arg2 and the rest of the bundle
    // are dropped, and obj is null when there is no "data" entry.
    Message newMsg = new Message();
    newMsg.what = msg.what;
    newMsg.obj = msg.getData().get("data");
    // Delivery runs later on the handler's looper thread, after onReceive returns.
    this.handler.sendMessage(newMsg);
  }
}
