/*
 * Configures OAuth 2.0 sign-in for MediaFire in the constructor, setting keys, login and token
 * URLs and callbacks on OAuth20Data, and builds the authorization URL from the login page with
 * app_id and origin query parameters.
 */
package com.privilia.mobile.android.zerodrive.sync.mediafire;

import com.privilia.mobile.android.zerodrive.auth.OAuth20Data;

public class MediaFireAuthData extends OAuth20Data {

    public MediaFireAuthData() {
        super();

        super.setConsumerKey("YOUR_MEDIAFIRE_APP_ID");
        super.setConsumerSecret("YOUR_MEDIAFIRE_API_KEY");

        super.setRequestUrl("https://mediafire.com/auth/mediafire_login.php");
        super.setRequestCallbackUrl("https://127.0.0.1/");
        super.setAccessTokenUrl("https://my.xuite.net/service/account/token.php");
        super.setAccessCallbackUrl("http://localhost/");
        super.setAuthenticated(true);

        super.setDebug(false);
    }

    @Override
    public String getAuthorizeUrl() {
        // Built from literal values, not the configured fields, so any change to the request URL,
        // key or callback in the constructor must be repeated here.
        return String.format("%s?app_id=%s&origin=%s", "https://mediafire.com/auth/mediafire_login.php",
                "YOUR_MEDIAFIRE_APP_ID", "https://127.0.0.1/");
    }

}
