/*
 * Holds the OAuth 1.0a settings for the Copy service on top of OAuth10aData: consumer credentials,
 * the request, authorize and access-token URLs, and the requested scope. CopyApiClient keeps an
 * instance as the drive's tag. getResourceHeaders adds Copy's version and client-type headers to
 * every signed request, and getApiHeaders gives the same two without signing.
 */
package com.privilia.mobile.android.zerodrive.sync.copy;

import com.privilia.mobile.android.zerodrive.auth.HttpMethod;
import com.privilia.mobile.android.zerodrive.auth.OAuth10aData;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class CopyAuthData extends OAuth10aData {

	/**
	 * Where the Copy API and its web pages are. Runs and tests point both at the replacement
	 * server with -Dzerodrive.copy.host=http://127.0.0.1:PORT, or by setting these fields.
	 */
	public static String apiHost = System.getProperty("zerodrive.copy.host", "https://api.copy.com");
	public static String webHost = System.getProperty("zerodrive.copy.host", "https://www.copy.com");

	/**
	 * URLs are built from apiHost and webHost when an instance is made, so changing those fields
	 * afterwards affects only later instances. The request URL carries the scope JSON unescaped in
	 * its query, asking for profile, email, inbox, links and filesystem access, plus a company
	 * section.
	 */
	public CopyAuthData() {
		super();
		setConsumerKey("YOUR_COPY_CONSUMER_KEY");
		setConsumerSecret("YOUR_COPY_CONSUMER_SECRET");
		setRequestUrl(String.format("%s?%s", 
				apiHost + "/oauth/request",
				"scope={\"profile\":{\"read\":true,\"write\":true,"
				+ "\"email\":{\"read\":true}},"
				+ "\"inbox\":{\"read\":true},"
				+ "\"company\":{\"multi\":true,"
				+ "\"filesystem\":{\"read\":true,\"write\":true},"
				+ "\"inbox\":{\"read\":true},"
				+ "\"email\":{\"read\":true}},"
				+ "\"links\":{\"read\":true,\"write\":true},"
				+ "\"filesystem\":{\"read\":true,\"write\":true}}"
				));
		// The same callback URL serves the request, authorize and access-token steps.
		setRequestCallbackUrl("http://developers.copy.com/console/get_access_token");
		setResourceUrl(webHost + "/applications/authorize");
		setAuthorizeCallbackUrl("http://developers.copy.com/console/get_access_token");
		setAccessTokenUrl(apiHost + "/oauth/access");
		setAccessCallbackUrl("http://developers.copy.com/console/get_access_token");
		setAuthenticated(false);
		setDebug(true);
	}

	/**
	 * The sign-in page for the request token that fetchRequestToken obtained.
	 */
	@Override
	public String getAuthorizeUrl() {
		return String.format("%s?oauth_token=%s", resourceUrl, token);
	}

	/**
	 * Adds the API version, the client type and a JSON Accept header to the signed headers from
	 * OAuth10aData.
	 */
	@Override
	public ArrayList<Header> getResourceHeaders(
			HttpMethod httpMethod, String url) {
		ArrayList<Header> l = super.getResourceHeaders(httpMethod, url);
		l.add(new BasicHeader("X-Api-Version", "1.0"));
		l.add(new BasicHeader("X-Client-Type", "api"));
		l.add(new BasicHeader("Accept", "application/json"));
		return l;
	}
	
	/**
	 * Unsigned headers with only the version and client type, used by CopyApiClient for public
	 * link lookups and direct download URLs.
	 */
	public ArrayList<Header> getApiHeaders() {
		ArrayList<Header> l = new ArrayList<Header>();
		l.add(new BasicHeader("X-Api-Version", "1.0"));
		l.add(new BasicHeader("X-Client-Type", "api"));
		return l;
	}
}
