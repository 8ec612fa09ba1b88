// Stand-in for the Google Maps SDK (not available here): a fragment with an empty view that hands out its GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean destroyed = false;

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returns an empty layout, unlike the Maps SDK, whose fragment shows a drawn map here.
		return new FrameLayout(inflater.getContext());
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

	@Override
	public void onDestroy() {
		destroyed = true;
		mainHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
