/*
 * Installs MultiDex when the application attaches its base context, before other app code runs.
 */
package com.privilia.mobile.android.zerodrive;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

public class ZeroDriveApplication extends Application {

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

}
