package com.google.android.gms.ads;

/**
 * Plain stand-in for Google Play services ads (com.google.android.gms.ads.AdListener).
 */
public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}
}
