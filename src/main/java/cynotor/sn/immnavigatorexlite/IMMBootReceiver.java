/*
 * Reacts to app-replaced, user-present and connectivity broadcasts by starting the background
 * service for a user who is logged on. An app-replaced broadcast for this package first checks the
 * stored credentials and, when they are missing, posts a notification carrying a pending intent
 * for actv5 so the user can log in again, and starts nothing. Otherwise, whenever the "islogon"
 * flag is set and the stored token has two non-empty parts, myservice is started, marked with
 * "isCheckEvent" for user-present and connectivity events.
 */
package cynotor.sn.immnavigatorexlite;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.lang.reflect.Method;

public class IMMBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean isCheckEvent = false;
        if ("android.intent.action.PACKAGE_REPLACED".equals(intent.getAction()) || "android.intent.action.MY_PACKAGE_REPLACED".equals(intent.getAction())) {
            // Before API 12 only PACKAGE_REPLACED exists and it fires for every package, so the
            // package name in the data URI is compared with this app's own.
            if (android.os.Build.VERSION.SDK_INT < 12) {
                String packageName = intent.getData().getSchemeSpecificPart();
                if (!packageName.equals(context.getPackageName())) {
                    return;
                }
            } else {
                // from API 12 on only MY_PACKAGE_REPLACED is handled
                if ("android.intent.action.PACKAGE_REPLACED".equals(intent.getAction())) {
                    return;
                }
            }

            try {
                SharedPreferences prefs = context.getSharedPreferences(
                        "im_navigator", Context.MODE_PRIVATE);

                if (prefs.getBoolean("islogon", false)) {
                    SharedPreferences authprefs = context.getSharedPreferences(
                            "im_auth", Context.MODE_PRIVATE);

                    AuthPrefs pf = new AuthPrefs(authprefs);

                    String[] token = pf.load();

                    // Credentials count as present only when load returns an array whose first two
                    // strings are both non-empty.
                    if (token == null
                            || token[0].length() <= 0 || token[1].length() <= 0) {
                        Intent i1 = new Intent();
                        i1.setClassName(actv5.class.getPackage()
                                .getName(), actv5.class
                                .getName());

                        // A receiver has no activity task of its own, so NEW_TASK is needed, and
                        // CLEAR_TASK clears any existing task before the login screen starts.
                        i1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        PendingIntent pendingIntent = PendingIntent.getActivity(
                                context, 0, i1,
                                (Build.VERSION.SDK_INT >= 26) ?
                                        PendingIntent.FLAG_IMMUTABLE : 0);

                        AppUtils.showNotification(context, "IMM",
                                888, "message", context.getResources()
                                        .getString(R.string.ALERT_NOTIFICATION), context.getResources()
                                        .getString(R.string.PROMPT_LGNAGAIN), context.getResources()
                                        .getString(R.string.PROMPT_LGNAGAIN), pendingIntent);
                        return;
                    }
                }
            } catch (Throwable e) {
            }
        }

		if("android.intent.action.USER_PRESENT".equals(intent.getAction()) || "android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction()))
		{
			isCheckEvent = true;
		}
		
		SharedPreferences prefs = context.getSharedPreferences("im_navigator", Context.MODE_PRIVATE);
		
		if(prefs.getBoolean("islogon", false))
		{
			try {
				SharedPreferences authprefs = context.getSharedPreferences(
						"im_auth", Context.MODE_PRIVATE);

				AuthPrefs pf = new AuthPrefs(authprefs);

				String[] token = pf.load();
				
				// Unlike the app-replaced path, this case ends silently, with no notification and
				// no service start.
				if(token==null
						|| token[0].length()<=0 || token[1].length()<=0)
				{
					return;
				}

			}
			catch(Throwable e)
			{}
			
			
			{   
			    Intent i = new Intent();
			    i.setClassName("cynotor.sn.immnavigatorexlite", myservice.class.getName());
			    
		        if(isCheckEvent)
		        {
		        	i.putExtra("isCheckEvent", true);
		        }
		        
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    
                // From API 26 the service is started as a foreground service, with the method
                // looked up by reflection; any failure is only printed, and the service is then
                // not started.
                if(android.os.Build.VERSION.SDK_INT >= 26)
                {
                    try {
                        Method serviceMethod = Context.class.getMethod(
                                "startForegroundService",
                                new Class[]{Intent.class});

                        serviceMethod.invoke(context, new Object[]{i});
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                    context.startService(i);
			}
		}
	}

}
