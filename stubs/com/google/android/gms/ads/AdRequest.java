// Stand-in for Google Mobile Ads (not available here): an ad request with its network extras.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
	private final Map<Class<?>, Bundle> networkExtras;

	private AdRequest(Builder builder) {
		networkExtras = new HashMap<Class<?>, Bundle>(builder.networkExtras);
	}

	public static class Builder {
		private final Map<Class<?>, Bundle> networkExtras = new HashMap<Class<?>, Bundle>();

		public Builder() {
		}

		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
			networkExtras.put(adapterClass, extras);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(this);
		}
	}
}
