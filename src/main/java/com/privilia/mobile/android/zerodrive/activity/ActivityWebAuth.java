/*
 * Runs a browser-based authorization in a WebView and returns what it captured to the caller.
 * readIntent needs an "OAuthData" parcel and then sets loaded; without one the activity finishes
 * and setupWebView does nothing. Format 0 watches navigation and captures the first URL that
 * starts with the client name. Format 1 exposes an HTMLOUT JavaScript bridge that receives page
 * content. finishAuth returns Url, Content, AuthSource and the OAuthData with RESULT_OK, or
 * RESULT_CANCELED when both captured values are empty.
 */
package com.privilia.mobile.android.zerodrive.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.auth.OAuthData;

import java.util.HashMap;

@SuppressWarnings("deprecation")
public class ActivityWebAuth extends Activity
{
	private WebView webView;
	/**
	 * Set only when readIntent found OAuthData; it guards setupWebView because finish() does not
	 * stop onCreate from running on.
	 */
	private boolean loaded;
	private OAuthData authData;
	private int authType, authSource;

	private String resultUrl, resultContent;

	private void readIntent()
	{
		Bundle args = this.getIntent().getExtras();
		if (args == null)
		{
			finish();
		} else
		{
			authData = (OAuthData)args.getParcelable("OAuthData");
			if (authData == null)
			{
				finish();
			} else
			{
				authType = authData.getFormat();
				authSource = args.getInt("AuthSource");
				loaded = true;
			}
		}
	}

	private void setupWebView()
	{
		if (loaded)
		{
			webView = (WebView)super.findViewById(R.id.WebAuthWebView);
			switch(authType)
			{
				case 0:
					WebViewClient webViewClient = new WebViewClient()
					{
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url)
						{
							// With a null client name, the first navigation the client is asked
							// about becomes the result.
							if (authData.getClientName()==null || url.startsWith(authData.getClientName()))
							{
								resultUrl = url;
								finishAuth();
								return true;
							}
							// Returning false lets the WebView go on loading other URLs.
							return false;
						}
					};
					webView.setWebViewClient(webViewClient);
					break;
				case 1:
					webView.addJavascriptInterface(new HtmlBridge(), "HTMLOUT");
					break;
			}
			// JavaScript is on for both formats; in format 1 only a call to HTMLOUT.processHTML
			// ends the flow.
			webView.getSettings().setJavaScriptEnabled(true);
			HashMap<String, String> extraParams = authData.getExtraParams();
			// This local hides the resultUrl field, so loading the authorize URL does not set a
			// result.
			String resultUrl = authData.getAuthorizeUrl();
			// clear cookie?
			if (authData.isAuthenticated())
			{
				// Cookies are cleared before the page loads, and only when the data reports that
				// it is already authenticated.
				clearCookies();
			}
			webView.loadUrl(resultUrl, extraParams);
		}
	}
	
	private void bindListeners()
	{
	}
	
	private void clearCookies()
	{
		// The removals run between startSync and stopSync, and the final sync() flushes the
		// cleared state.
		CookieSyncManager mCSMinst = CookieSyncManager.createInstance(this);
		mCSMinst.startSync();
		CookieManager mCMinst = CookieManager.getInstance();
		// Deprecated in API level 21. use removeAllCookies instead
		mCMinst.removeAllCookie();
		// Deprecated in API level 21. use removeSessionCookies instead
		mCMinst.removeSessionCookie();

		mCSMinst.stopSync();
		mCSMinst.sync();
	}
	
	private void finishAuth()
	{
		// release web view
		webView.setWebViewClient(null);
		webView.stopLoading();
		// return result
		if (TextUtils.isEmpty(resultUrl) && TextUtils.isEmpty(resultContent))
		{
			setResult(RESULT_CANCELED);
		} else
		{
			Intent intent = new Intent();
			Bundle b = new Bundle();
			b.putString("Url", resultUrl);
			b.putString("Content", resultContent);
			b.putInt("AuthSource", authSource);
			b.putParcelable("OAuthData", authData);
			intent.putExtras(b);
			setResult(RESULT_OK, intent);
		}
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Required for no action bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web_auth_view);
		readIntent();
		setupWebView();
		bindListeners();
	}
    
	/**
	 * Bound under the name HTMLOUT only for format 1.
	 */
	class HtmlBridge
	{
	    @JavascriptInterface
	    public void processHTML(String content)
	    {
	    	// WebView calls this on its JavaScript bridge thread, so the WebView is released on the UI thread.
	    	resultContent = content;
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					finishAuth();
				}
			});
	    }
	}    
}
