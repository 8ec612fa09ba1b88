// Stand-in for Google Mobile Ads (not available here): full-screen ad events (never fired, no ad loads).
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

	public FullScreenContentCallback() {
	}

	public void onAdDismissedFullScreenContent() {
	}

	public void onAdFailedToShowFullScreenContent(AdError adError) {
	}

	public void onAdShowedFullScreenContent() {
	}

	public void onAdImpression() {
	}

	public void onAdClicked() {
	}
}
