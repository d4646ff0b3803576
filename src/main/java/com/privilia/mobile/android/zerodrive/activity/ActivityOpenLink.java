/*
 * Receives a link as the launching intent's data URI and passes it on without showing any UI. If
 * OperationService is running, the URL goes out as an "OpenShareUrl" broadcast under the "Url"
 * extra. Otherwise the main screen is started with the URI through IntentLauncher. In both cases
 * the activity finishes at once.
 */
package com.privilia.mobile.android.zerodrive.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.privilia.mobile.android.util21.NumberParser;
import com.privilia.mobile.android.zerodrive.service.OperationService;
import com.privilia.mobile.android.zerodrive.util.IntentLauncher;
import com.privilia.mobile.android.zerodrive.util.RunningServices;

public class ActivityOpenLink extends Activity
{
	private Uri uri;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		NumberParser.debug = false;
		NumberParser.verbose = true;
		NumberParser.appName = "ZeroDrive";
		uri = getIntent().getData();
		if (RunningServices.isServiceRunning(this, OperationService.class))
		{
			Intent intent = new Intent("com.privilia.mobile.android.zerodrive.OpenShareUrl");
			Bundle bundle = new Bundle();
			bundle.putString("Url", uri.toString());
			intent.putExtras(bundle);
			sendBroadcast(intent);
			finish();
		} else
		{
			IntentLauncher.startMain(this, uri);
			finish();
		}	
	}
}
