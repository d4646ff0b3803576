/*
 * Plain stand-in for Google Play services ads (com.google.android.gms.ads.AdRequest): no ad
 * network is contacted.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {

		public Builder addTestDevice(String device) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
