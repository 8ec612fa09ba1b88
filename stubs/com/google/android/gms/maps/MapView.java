// Stand-in for the Google Maps SDK (not available here): an empty view that hands out its GoogleMap, draws nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final GoogleMap map = new GoogleMap();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean destroyed = false;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void getMapAsync(final OnMapReadyCallback callback) {
		if (destroyed) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed) {
					callback.onMapReady(map);
				}
			}
		});
	}

	/**
	 * Every lifecycle call here but onDestroy does nothing; in the Maps SDK each must be forwarded
	 * for the map to work.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onStart() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
		destroyed = true;
		mainHandler.removeCallbacksAndMessages(null);
	}

	public void onLowMemory() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}
}
