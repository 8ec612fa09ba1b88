// Stand-in for Google Mobile Ads (not available here): banner events (never fired, no ad loads).
package com.google.android.gms.ads;

public abstract class AdListener {

	public AdListener() {
	}

	public void onAdLoaded() {
	}
}
