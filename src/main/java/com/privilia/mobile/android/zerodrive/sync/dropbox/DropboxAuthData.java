/*
 * Sets up Dropbox OAuth 2.0 with a code flow. The constructor fills in the endpoint and callback
 * URLs, and getAuthorizeUrl builds the sign-in page. handleCallback reads the returned code from
 * the redirect, and getAuthHeaders turns the stored token into a request header.
 */
package com.privilia.mobile.android.zerodrive.sync.dropbox;

import android.text.TextUtils;

import com.privilia.mobile.android.zerodrive.auth.OAuth20Data;
import com.privilia.mobile.android.zerodrive.auth.PercentEncoder;
import com.privilia.mobile.android.zerodrive.data.Drive;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Handles the OAuth2 Access tokens
 * 
 */
public class DropboxAuthData extends OAuth20Data {

	public DropboxAuthData(){
		super();
		super.setConsumerKey("YOUR_DROPBOX_APP_KEY");
		super.setConsumerSecret("YOUR_DROPBOX_APP_SECRET");
		super.setRequestUrl("https://www.dropbox.com/1/oauth2/authorize");
		super.setAuthorizeCallbackUrl("http://localhost/");
		super.setAccessTokenUrl("https://api.dropboxapi.com/1/oauth2/token");
		super.setAccessCallbackUrl("http://localhost/");
		super.setAuthenticated(true);
	}
	
	/**
	 * Dropbox OAuth2 Access Token Flow
	 * 
	 * @see http://localhost/?code=XXXXXXXXXXXXXX
	 * 
	 */
	@Override
	public boolean handleCallback(String url, Drive account) {
		boolean retVal = false;
		//Dropbox redirects the user with an 'code' parameter.
		if (url.startsWith("http://localhost/?")) {
			String query = url.replace("http://localhost/?", "");
	        String[] params = query.split("&");
	        if (params != null && params.length != 0) {
		        for (String param : params) {
		        	// "code=" splits to one part and is skipped; "code=a=b" keeps only "a".
		        	String[] pair = param.split("=");
		        	if (pair == null || pair.length < 2) {
		        		continue;
		        	}
		        	
		        	String key = pair[0];
		        	String value = pair[1];
		        	if ("code".equals(key)) {
		        		// The code is kept as this object's scope and on the account; if the code
		        		// parameter appears twice, the last one wins.
		        		super.setScope(value);
		        		account.setMimeType(value);
		        	}
		        }
		        
		        // Success means a non-empty scope, so the example above returns true.
		        if (TextUtils.isEmpty(super.getScope())) {
		        	retVal = false;
		        } else {
		        	retVal = true;
		        }
	        }
		}
		return retVal;
		
	}

	/**
	 * Puts the authentication tokens
	 * 
	 */
	public ArrayList<Header> getAuthHeaders(boolean filt) {
		ArrayList<Header> headers = new ArrayList<Header>();
		// With filt false the list is empty; otherwise it holds "Authorization: <tokenType>
		// <token>", formatted with Locale.US so the device locale cannot change it.
		if(filt){
			headers.add(new BasicHeader("Authorization",
	                String.format(Locale.US, "%s %s", this.tokenType, this.token)));
		}
		return headers;
	}

	/**
	 * Returns the url in Dropbox
	 * 
	 */
	@Override
	public String getAuthorizeUrl(){
		// Uses literal values rather than the fields set in the constructor, percent-encoding only
		// the redirect URI.
		String urlString = String.format("%s?client_id=%s&response_type=code&redirect_uri=%s", 
        "https://www.dropbox.com/1/oauth2/authorize", "YOUR_DROPBOX_APP_KEY", PercentEncoder.percentEncode("http://localhost/"));
	return urlString;
	}
	
}
