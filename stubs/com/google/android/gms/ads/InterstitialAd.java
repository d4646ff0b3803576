package com.google.android.gms.ads;

import android.content.Context;

/**
 * Plain stand-in for Google Play services ads (com.google.android.gms.ads.InterstitialAd): it
 * loads nothing and so never calls its listener; show() does nothing.
 */
public class InterstitialAd {
	private String adUnitId;
	private AdListener listener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
