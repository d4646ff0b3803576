/*
 * Handles the Yandex OAuth token flow for one drive. getAuthorizeUrl builds the authorize address
 * with response_type=token. handleCallback takes a redirect URL and reads the access token, expiry
 * and state from its fragment. It stores the token both in this object and in the target Drive,
 * whose hash value the sync code later copies back before it calls buildHeaders to turn the token
 * into request headers.
 */
package com.privilia.mobile.android.zerodrive.sync.yandex;

import android.text.TextUtils;

import com.privilia.mobile.android.util21.NumberParser;
import com.privilia.mobile.android.zerodrive.auth.OAuth20Data;
import com.privilia.mobile.android.zerodrive.data.Drive;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class YandexDiskAuthData extends OAuth20Data {
	private static final String CLIENT_ID = "YOUR_YANDEX_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_YANDEX_CLIENT_SECRET";
	private static final String AUTHORIZE_URL = "https://oauth.yandex.com/authorize";
	private static final String CALLBACK_URL = "http://localhost/";
	private String state = null;

	public YandexDiskAuthData() {
		super.setConsumerKey(CLIENT_ID);
		super.setConsumerSecret(CLIENT_SECRET);
		super.setAuthorizeCallbackUrl(CALLBACK_URL);
		super.setAuthenticated(true);
		super.setDebug(true);
	}

	/**
	 * Builds a new list on each call. With hasToken set, the Authorization header uses the OAuth
	 * scheme, so a token abc gives "OAuth abc". With fileInfo set, an Accept header asks for JSON.
	 */
	public ArrayList<Header> buildHeaders(boolean hasToken, boolean fileInfo) {
		ArrayList<Header> headers = new ArrayList<Header>();
		if (hasToken) {
			headers.add(new BasicHeader("Authorization", String.format(
					Locale.US, "%s %s", "OAuth", token)));
		}
		if (fileInfo) {
			headers.add(new BasicHeader("Accept", "application/json"));
		}
		return headers;
	}

	@Override
	public boolean handleCallback(String callback, Drive target) {
		boolean success = false;
		// Cleared first, so the drive only gets a token if this callback carries one.
		target.setHashValue(null);
		// Only a redirect to the callback address followed by a fragment is parsed; any other URL
		// returns false.
		if (callback.startsWith(CALLBACK_URL + "#")) {
			String fragment = callback.replace(CALLBACK_URL + "#", "");
			String[] parts = fragment.split("\\&");
			if (parts != null && parts.length != 0) {
				for (String item : parts) {
					// Because split drops trailing empty strings, "expires_in=" becomes one
					// element and is skipped. A value that holds '=' keeps only the text before
					// its second '=', so "a=b=c" yields key a and value b.
					String[] pair = item.split("\\=");
					if (pair != null && pair.length >= 2) {
						String key = pair[0];
						String value = pair[1];
						if ("access_token".equals(key)) {
							super.setToken(value);
							target.setHashValue(value);
						} else if ("expires_in".equals(key)) {
							// Stored as an absolute time: the seconds given, in milliseconds, plus
							// the current clock.
							long expiry = NumberParser.parseLong(value) * 1000L
									+ System.currentTimeMillis();
							super.setExpiry(expiry);
							target.setExpiryTime(expiry);
						} else if ("state".equals(key)) {
							state = value;
						}
					}
				}
				// Success is judged by the token held by this object once the pairs have been
				// read.
				if (!TextUtils.isEmpty(super.getToken())) {
					success = true;
				}
			}
		}
		return success;
	}

	@Override
	public String getAuthorizeUrl() {
		// The request carries the client id, response_type=token and force_confirm=yes; it sends
		// no redirect address or state.
		return String.format("%s?client_id=%s&response_type=token&force_confirm=yes", AUTHORIZE_URL, CLIENT_ID);
	}

}
