// Stand-in for the Google Consent SDK (not available here): consent form events (never fired).
package com.google.ads.consent;

public abstract class ConsentFormListener {

	public ConsentFormListener() {
	}

	public void onConsentFormLoaded() {
	}

	public void onConsentFormOpened() {
	}

	public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
	}

	public void onConsentFormError(String reason) {
	}
}
