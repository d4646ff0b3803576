/*
 * Sets up the OAuth 1.0a login for a remote file-sharing API and supplies the HTTP headers for its
 * calls. The constructor stores the consumer credentials and the initiate, authorize and token
 * endpoints. getAuthorizeUrl builds the browser URL from the current token and secret, with a
 * local callback address. handleCallback reads that same callback prefix back, storing the
 * returned token and recording it as the drive's owner id. Each header method takes the base class
 * headers for the method and URL, then appends a fixed set of Accept, User-Agent and Content-Type
 * headers.
 */
package com.privilia.mobile.android.zerodrive.sync.forshared;

import android.text.TextUtils;

import com.privilia.mobile.android.zerodrive.auth.HttpMethod;
import com.privilia.mobile.android.zerodrive.auth.OAuth10aData;
import com.privilia.mobile.android.zerodrive.data.Drive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class ForSharedAuthData extends OAuth10aData {
    private TreeSet<String> headerNames;
    private HashMap<String, String> extraParams2;

    public ForSharedAuthData() {
        // The case-insensitive comparator makes names that differ only in letter case count as one
        // entry.
        headerNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        extraParams2 = new HashMap<String, String>();

        setConsumerKey("YOUR_CONSUMER_KEY");
        setConsumerSecret("YOUR_CONSUMER_SECRET");
        setRequestUrl("https://api.4shared.com/v1_2/oauth/initiate");
        setResourceUrl("https://api.4shared.com/v1_2/oauth/authorize");
        setAccessTokenUrl("https://api.4shared.com/v1_2/oauth/token");
        setAuthenticated(true);
        setDebug(false);
    }

    @Override
    public ArrayList<Header> getResourceHeaders(HttpMethod method, String url) {
        ArrayList<Header> resourceHeaders;
        // Base class headers come first and the form-style defaults are appended after them, so
        // both sets go out on the request.
        resourceHeaders = super.getResourceHeaders(method, url);
        resourceHeaders.addAll(getDefaultHeaders());
        return resourceHeaders;
    }

    @Override
    public boolean handleCallback(String uri, Drive drive) {
        boolean res = false;
        // Clearing the owner id first means a callback that yields no token leaves the drive with
        // no owner.
        drive.setOwnerId(null);
        // Any URI that does not start with the local callback prefix is rejected here and the
        // method returns false.
        if (uri.startsWith("http://localhost/?")) {
            String oauthParams = uri.replace("http://localhost/?", "");
            String[] parts = oauthParams.split("&");
            if (parts == null || parts.length == 0) {
                return false;
            }
            for (String part : parts) {
                // Only the text before the first "=" and the text up to the next "=" are used, so
                // a value containing "=" is cut short. A pair with no "=" or an empty value is
                // skipped. For "oauth_token=abc&oauth_verifier=x" the token becomes "abc". If
                // oauth_token appears twice, the last one wins.
                String[] keyValues = part.split("=");
                if (keyValues != null && keyValues.length >= 2) {
                    String key = keyValues[0];
                    String value = keyValues[1];
                    if ("oauth_token".equals(key)) {
                        setToken(value);
                        drive.setOwnerId(value);
                        res = true;
                    }
                }
            }
            // This gives true only when this URI carried an oauth_token and the stored token is
            // not empty.
            res = res && !TextUtils.isEmpty(getToken());
        }
        return res;
    }

    public ArrayList<Header> getJsonRequestHeaders(HttpMethod method, String url) {
        ArrayList<Header> resourceHeaders;
        // Same as getResourceHeaders but without Content-Type, leaving only Accept and User-Agent.
        resourceHeaders = super.getResourceHeaders(method, url);
        resourceHeaders.addAll(getJsonHeaders());
        return resourceHeaders;
    }

    public ArrayList<Header> getUserAgentRequestHeaders(HttpMethod method, String url) {
        ArrayList<Header> resourceHeaders;
        // Adds only User-Agent on top of the base class headers.
        resourceHeaders = super.getResourceHeaders(method, url);
        resourceHeaders.addAll(getUserAgentHeaders());
        return resourceHeaders;
    }

    @Override
    public String getAuthorizeUrl() {
        // Token and secret are inserted without URL encoding; a null token becomes the text
        // "null". The callback matches the prefix handleCallback checks.
        return String.format("%s?oauth_token=%s&oauth_token_secret=%s&oauth_callback=%s", "https://api.4shared.com/v1_2/oauth/authorize", this.token, this.tokenSecret, "http://localhost/");
    }

    public ArrayList<Header> getDefaultHeaders() {
        ArrayList<Header> headers = new ArrayList<Header>();
        headers.add(new BasicHeader("Accept", "application/json"));
        headers.add(new BasicHeader("User-Agent", "Android"));
        headers.add(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));
        return headers;
    }

    public ArrayList<Header> getJsonHeaders() {
        ArrayList<Header> headers = new ArrayList<Header>();
        headers.add(new BasicHeader("Accept", "application/json"));
        headers.add(new BasicHeader("User-Agent", "Android"));
        return headers;
    }

    public ArrayList<Header> getUserAgentHeaders() {
        ArrayList<Header> headers = new ArrayList<Header>();
        headers.add(new BasicHeader("User-Agent", "Android"));
        return headers;
    }
}
