// Stand-in for the Google Consent SDK (not available here): a consent form that never loads or shows.
package com.google.ads.consent;

import android.content.Context;

import java.net.URL;

public class ConsentForm {
	private final Context context;
	private final URL privacyUrl;
	private final ConsentFormListener listener;
	private final boolean personalizedAdsOption;
	private final boolean nonPersonalizedAdsOption;

	private ConsentForm(Builder builder) {
		context = builder.context;
		privacyUrl = builder.privacyUrl;
		listener = builder.listener;
		personalizedAdsOption = builder.personalizedAdsOption;
		nonPersonalizedAdsOption = builder.nonPersonalizedAdsOption;
	}

	/**
	 * Empty in this stub, like show(): no form loads and no listener call comes, unlike the
	 * Consent SDK.
	 */
	public void load() {
	}

	public void show() {
	}

	public static class Builder {
		private final Context context;
		private final URL privacyUrl;
		private ConsentFormListener listener;
		private boolean personalizedAdsOption = false;
		private boolean nonPersonalizedAdsOption = false;

		public Builder(Context context, URL privacyUrl) {
			this.context = context;
			this.privacyUrl = privacyUrl;
		}

		public Builder withListener(ConsentFormListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder withPersonalizedAdsOption() {
			personalizedAdsOption = true;
			return this;
		}

		public Builder withNonPersonalizedAdsOption() {
			nonPersonalizedAdsOption = true;
			return this;
		}

		public ConsentForm build() {
			return new ConsentForm(this);
		}
	}
}
