/*
 * Drives the web sign-in activity the way the app launches it. A helper builds OAuthData and lets
 * IntentLauncher produce the start intent from a plain host activity with request code 11. It then
 * starts ActivityWebAuth from that intent. Format 0 ends when the WebView navigates to the
 * callback URL; format 1 ends when page HTML arrives through the bridge.
 */
package com.privilia.mobile.android.zerodrive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.auth.OAuthData;
import com.privilia.mobile.android.zerodrive.util.IntentLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ActivityWebAuthTest {

	private ActivityWebAuth open(int format) {
		OAuthData data = new OAuthData();
		data.setFormat(format);
		data.setAuthorizeUrl("http://127.0.0.1:8/authorize?client_id=zd");
		data.setClientName(data.getAuthorizeCallbackUrl());
		// Params added here are expected to reach the first page load as extra HTTP headers.
		data.addParam("X-Test", "1");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		IntentLauncher.startWebAuth(host, 11, data);
		Intent started = shadowOf(host).getNextStartedActivity();
		return Robolectric.buildActivity(ActivityWebAuth.class, started).setup().get();
	}

	@Test
	public void endsOnTheCallbackUrlAndReturnsIt() {
		ActivityWebAuth activity = open(0);
		WebView web = (WebView) activity.findViewById(R.id.WebAuthWebView);
		ShadowWebView shadow = shadowOf(web);
		assertEquals("http://127.0.0.1:8/authorize?client_id=zd", shadow.getLastLoadedUrl());
		assertEquals("1", shadow.getLastAdditionalHttpHeaders().get("X-Test"));

		// A URL other than the callback keeps the activity open. A localhost URL ends it and
		// returns the full URL and the request code as extras.
		shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:8/login");
		assertTrue(!activity.isFinishing());
		shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost/?code=abc");
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("http://localhost/?code=abc", result.getStringExtra("Url"));
		assertEquals(11, result.getIntExtra("AuthSource", 0));
	}

	@Test
	public void pageContentFromTheScriptThreadEndsOnTheUiThread() throws Exception {
		final ActivityWebAuth activity = open(1);
		final ActivityWebAuth.HtmlBridge bridge = activity.new HtmlBridge();
		Thread script = new Thread(new Runnable() {
			public void run() {
				bridge.processHTML("<html>token</html>");
			}
		});
		script.start();
		// processHTML runs on a separate thread, as a script callback would. The result is only
		// set after the posted work runs, so the main looper must be idled before checking.
		script.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals("<html>token</html>", shadowOf(activity).getResultIntent().getStringExtra("Content"));
	}
}
