package com.privilia.mobile.android.util21;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * NumberParser's helpers plus opening a link and closing the activity behind a context.
 */
public class AndroidUtils extends NumberParser {

	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public static void finishActivity(Context context) {
		if (context instanceof Activity) {
			((Activity) context).finish();
		}
	}
}
