package com.privilia.mobile.android.zerodrive.sync.copy;

import com.privilia.mobile.android.zerodrive.auth.HttpMethod;
import com.privilia.mobile.android.zerodrive.auth.OAuth10aData;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class CopyAuthData extends OAuth10aData {

	public CopyAuthData() {
		super();
		setConsumerKey("YOUR_COPY_CONSUMER_KEY");
		setConsumerSecret("YOUR_COPY_CONSUMER_SECRET");
		// The scope JSON is joined to the URL after "?" as it stands, so its braces and quotes are
		// still unencoded at this point.
		setRequestUrl(String.format("%s?%s", 
				"https://api.copy.com/oauth/request",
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
		setRequestCallbackUrl("http://developers.copy.com/console/get_access_token");
		setResourceUrl("https://www.copy.com/applications/authorize");
		setAuthorizeCallbackUrl("http://developers.copy.com/console/get_access_token");
		setAccessTokenUrl("https://api.copy.com/oauth/access");
		setAccessCallbackUrl("http://developers.copy.com/console/get_access_token");
		setAuthenticated(false);
		setDebug(true);
	}

	/**
	 * Appends version, client-type and JSON Accept headers to the list the superclass returns,
	 * then returns that same list.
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
	 * Only the version and client-type headers, with no OAuth headers; the public-link calls in
	 * CopyApiClient use these.
	 */
	public ArrayList<Header> getApiHeaders() {
		ArrayList<Header> l = new ArrayList<Header>();
		l.add(new BasicHeader("X-Api-Version", "1.0"));
		l.add(new BasicHeader("X-Client-Type", "api"));
		return l;
	}
}
