/*
 * Plain stand-in for the app's banner ad wrapper used by the main screen: the same banner
 * stand-in as ads.banner.AdController.
 */
package com.privilia.mobile.android.ads.view;

import android.app.Activity;
import android.widget.LinearLayout;

import com.privilia.mobile.android.ads.banner.AdController;

public class AdViewController extends AdController {
	public AdViewController(Activity activity, LinearLayout container) {
		super(activity, container);
	}
}
