package com.google.android.gms.ads;

/**
 * Plain stand-in for Google Play services ads (com.google.android.gms.ads.AdRequest): holds the
 * test devices it was built with; no ad network is contacted.
 */
public class AdRequest {
	private final java.util.ArrayList<String> testDevices;

	private AdRequest(java.util.ArrayList<String> testDevices) {
		this.testDevices = testDevices;
	}

	public static class Builder {
		private final java.util.ArrayList<String> testDevices = new java.util.ArrayList<String>();

		public Builder addTestDevice(String device) {
			testDevices.add(device);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(testDevices);
		}
	}
}
