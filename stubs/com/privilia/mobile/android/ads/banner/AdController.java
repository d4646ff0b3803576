/*
 * Plain stand-in for the app's banner ad wrapper (com.privilia.mobile.android.ads, not served by
 * any registry): the banner placeholder stays empty and no ad network is contacted. It keeps the
 * placeholder's visibility for show()/hide() and tells its listener when that changes.
 */
package com.privilia.mobile.android.ads.banner;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.privilia.mobile.android.ads.listener.AdListener;

public class AdController {
	private final LinearLayout container;
	private AdListener listener;

	public AdController(Activity activity, LinearLayout container) {
		this.container = container;
	}

	public void setTimeout(int seconds) {
	}

	public void setAdUnit(String adUnitId, String[] testHashes) {
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	public void build() {
	}

	public void load() {
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}

	public void show() {
		container.setVisibility(View.VISIBLE);
		if (listener != null) {
			listener.onAdShown();
		}
	}

	public void hide() {
		container.setVisibility(View.GONE);
		if (listener != null) {
			listener.onAdClosed();
		}
	}

	public View getView() {
		return container;
	}
}
