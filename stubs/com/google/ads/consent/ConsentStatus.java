// Stand-in for the Google Consent SDK (not available here): the user's ad consent.
package com.google.ads.consent;

public enum ConsentStatus {
	UNKNOWN,
	NON_PERSONALIZED,
	PERSONALIZED
}
