/*
 * Plain stand-in for the app's ad wrapper listener (com.privilia.mobile.android.ads).
 */
package com.privilia.mobile.android.ads.listener;

public interface AdListener {
	void onAdShown();

	void onAdClosed();

	void onAdChanged();
}
