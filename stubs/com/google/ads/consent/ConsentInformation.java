// Stand-in for the Google Consent SDK (not available here): answers as outside the EEA; updates report a failure.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
	private static ConsentInformation instance;

	private DebugGeography debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;

	private ConsentInformation() {
	}

	public static synchronized ConsentInformation getInstance(Context context) {
		if (instance == null) {
			instance = new ConsentInformation();
		}
		return instance;
	}

	public void setDebugGeography(DebugGeography debugGeography) {
		this.debugGeography = debugGeography;
	}

	public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Always fails here, unlike the SDK, which fetches the status and reports it.
				listener.onFailedToUpdateConsentInfo("Consent information is not available.");
			}
		});
	}

	public boolean isRequestLocationInEeaOrUnknown() {
		return false;
	}
}
