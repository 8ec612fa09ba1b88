// Stand-in for Google Mobile Ads (not available here): result of an interstitial load (only failures happen).
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {

	public InterstitialAdLoadCallback() {
	}

	public void onAdLoaded(InterstitialAd interstitialAd) {
	}

	public void onAdFailedToLoad(LoadAdError loadAdError) {
	}
}
