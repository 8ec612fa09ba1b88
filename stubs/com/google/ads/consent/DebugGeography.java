// Stand-in for the Google Consent SDK (not available here): geography forced for testing.
package com.google.ads.consent;

public enum DebugGeography {
	DEBUG_GEOGRAPHY_DISABLED,
	DEBUG_GEOGRAPHY_EEA,
	DEBUG_GEOGRAPHY_NOT_EEA
}
