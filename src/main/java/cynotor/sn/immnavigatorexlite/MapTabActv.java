package cynotor.sn.immnavigatorexlite;

import android.app.TabActivity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TabHost;

/**
 * Tracking screen of one contact (the intent data is its jid) with two tabs: MapViewIM (map and
 * chat) and DirectionActivity (route). The contact's positions (code 2 on the messageEvent
 * broadcast) are forwarded to the handler DirectionActivity sets with setHandler.
 */
public class MapTabActv extends TabActivity {

	static final String TAB_MAP = "map";
	static final String TAB_DIRECTION = "direction";

	static Handler directionHandler = null;

	String peerId;
	messageEventReceiver eventReceiver = null;

	public static void setHandler(Handler handler) {
		directionHandler = handler;
	}

	Handler forwardHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only positions of this screen's contact go on to the direction tab.
			if (msg.what == 2 && directionHandler != null) {
				ContactInfo info = (ContactInfo) msg.obj;
				if (info != null && peerId != null && peerId.equals(info.getName())) {
					Message forward = new Message();
					forward.what = 2;
					forward.obj = info;
					directionHandler.sendMessage(forward);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The direction tab of this screen sets its own handler when it is first shown.
		directionHandler = null;
		super.onCreate(savedInstanceState);

		peerId = getIntent().getDataString();

		TabHost tabHost = getTabHost();

		Intent mapIntent = new Intent();
		mapIntent.setClassName("cynotor.sn.immnavigatorexlite", MapViewIM.class.getName());
		mapIntent.setData(getIntent().getData());
		tabHost.addTab(tabHost.newTabSpec(TAB_MAP).setIndicator("Map").setContent(mapIntent));

		Intent directionIntent = new Intent();
		directionIntent.setClassName("cynotor.sn.immnavigatorexlite", DirectionActivity.class.getName());
		directionIntent.setData(getIntent().getData());
		tabHost.addTab(tabHost.newTabSpec(TAB_DIRECTION).setIndicator("Direction").setContent(directionIntent));

		// MapViewIM stops polling while its tab is paused, so the direction tab asks for the
		// contact's position itself each time it is shown.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if (TAB_DIRECTION.equals(tabId)) {
					try {
						actv5.imSession.requestLocation(peerId);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		try {
			IntentFilter filter = new IntentFilter(messageEventReceiver.messageEvent);
			eventReceiver = new messageEventReceiver(forwardHandler);
			registerReceiver(eventReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with updateBackgroundCount(true) in onPause.
		myservice.updateBackgroundCount(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		myservice.updateBackgroundCount(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		directionHandler = null;
		try {
			if (eventReceiver != null) {
				unregisterReceiver(eventReceiver);
				eventReceiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
