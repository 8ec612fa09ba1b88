/*
 * Updates the main tab activity's connection icon from broadcasts: a "progress" extra of 0 shows
 * the disconnected icon, while any other value, or a missing extra read as 1, shows the default
 * icon.
 */
package cynotor.sn.immnavigatorexlite;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

public class mServiceReceiver extends android.content.BroadcastReceiver
{
	ProgressDialog progressDialog = null;

	public void dismissProgress() {
		if (progressDialog != null)	progressDialog.dismiss();
	}
	
	@Override
	public void onReceive(Context paramContext, Intent paramIntent) {
		int progress = paramIntent.getIntExtra("progress", 1);
		try {
			if (paramContext instanceof MainTabActv)  {
				if ( progress == 0 )
					((MainTabActv) paramContext).setDisconnectedIcon();
				else ((MainTabActv) paramContext).setDefaultIcon();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
