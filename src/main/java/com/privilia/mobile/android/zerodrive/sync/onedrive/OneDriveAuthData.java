/*
 * Holds the OAuth 2.0 settings for OneDrive sign-in against the login.live.com endpoints. It
 * builds the authorize URL the user visits, parses the redirect back to the localhost callback,
 * and makes request headers for later API calls. handleCallback takes the "code" parameter from
 * the redirect and stores it both as this object's scope and as the drive's MIME type. It returns
 * true when the stored scope is non-empty.
 */
package com.privilia.mobile.android.zerodrive.sync.onedrive;

import android.text.TextUtils;

import com.privilia.mobile.android.zerodrive.auth.OAuth20Data;
import com.privilia.mobile.android.zerodrive.auth.PercentEncoder;
import com.privilia.mobile.android.zerodrive.data.Drive;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class OneDriveAuthData extends OAuth20Data {

    public OneDriveAuthData() {
        super.setConsumerKey("YOUR_CLIENT_ID");
        super.setConsumerSecret("YOUR_CLIENT_SECRET");

        super.setRequestUrl("https://login.live.com/oauth20_authorize.srf");
        super.setAuthorizeCallbackUrl("http://localhost/");

        super.setAccessTokenUrl("https://login.live.com/oauth20_token.srf");
        super.setAccessCallbackUrl("http://localhost/");
        super.setAuthenticated(true);
    }

    public ArrayList<Header> buildHeaders(boolean auth, boolean accept) {
        ArrayList<Header> headers = new ArrayList<>();
        if (auth) {
            // Token type and token are joined by one space; for example, tokenType "bearer" and
            // token "abc" give "bearer abc". Locale.US keeps the formatting independent of the
            // device locale.
            headers.add(new BasicHeader("Authorization", String.format(Locale.US, "%s %s", tokenType, token)));
        }
        if (accept) {
            headers.add(new BasicHeader("Accept", "application/json"));
        }
        return headers;
    }

    @Override
    public boolean handleCallback(String uri, Drive drive) {
        boolean result = false;
        // Only redirects to the localhost callback that carry a query string are parsed; any other
        // uri returns false and leaves the drive unchanged.
        if (uri.startsWith("http://localhost/?")) {
            uri = uri.replace("http://localhost/?", "");
            String[] params = uri.split("&");
            if (params==null || params.length==0) return false;

            for (String param: params) {
                String[] keyValue = param.split("=");
                // Pairs with no value, such as "state" or "code=", are skipped, because split
                // drops trailing empty strings and leaves one element.
                if (keyValue==null || keyValue.length < 2) {
                    continue;
                }

                String key = keyValue[0];
                String value = keyValue[1];
                if ("code".equals(key)) {
                    super.setScope(value);
                    drive.setMimeType(value);
                }
            }

            // The result reads back the stored scope rather than a local flag, so it reflects any
            // value already set on this object.
            result = !TextUtils.isEmpty(super.getScope());
        }
        return result;
    }

    @Override
    public String getAuthorizeUrl() {
        // The scope list and the callback are percent-encoded, so their spaces, colons and slashes
        // do not break the query string.
        return String.format("%s?client_id=%s&scope=%s&response_type=code&redirect_uri=%s",
                "https://login.live.com/oauth20_authorize.srf",
                "YOUR_CLIENT_ID",                     // Client id
                PercentEncoder.percentEncode("wl.signin wl.offline_access onedrive.readonly onedrive.readwrite onedrive.appfolder"),   // Scope
                PercentEncoder.percentEncode("http://localhost/"));         // Callback url
    }
}
