/*
 * Sets up OAuth 2.0 endpoints and client credentials for one cloud service, builds the
 * authorization URL a user opens, and reads the code from the redirect sent to the local callback
 * URL. The constructor fills every superclass setting, getAuthorizeUrl starts the flow, and
 * handleCallback finishes it by storing the code in the superclass scope and the destination
 * drive.
 */
package com.privilia.mobile.android.zerodrive.sync.hamicloud;

import android.text.TextUtils;

import com.privilia.mobile.android.zerodrive.auth.OAuth20Data;
import com.privilia.mobile.android.zerodrive.data.Drive;

public class HamiAuthData extends OAuth20Data {

  private static final String XUITE_REQUEST_URL = "http://my.xuite.net/service/account/authorize.php";
  private static final String XUITE_REQUEST_CALLBACK_URL = "http://localhost/";
  private static final String XUITE_ACCESS_URL = "https://my.xuite.net/service/account/token.php";
  private static final String XUITE_CONSUMER_KEY = "YOUR_CLIENT_ID";
  private static final String XUITE_CONSUMER_SECRET = "YOUR_CLIENT_SECRET";

  /**
   * Marks the data as authenticated and turns debug off up front, before any callback has been
   * handled.
   */
  public HamiAuthData() {
    super.setConsumerKey(XUITE_CONSUMER_KEY);
    super.setConsumerSecret(XUITE_CONSUMER_SECRET);
    super.setRequestUrl(XUITE_REQUEST_URL);
    super.setRequestCallbackUrl(XUITE_REQUEST_CALLBACK_URL);
    super.setAccessTokenUrl(XUITE_ACCESS_URL);
    super.setAccessCallbackUrl(XUITE_REQUEST_CALLBACK_URL);

    super.setAuthenticated(true);
    super.setDebug(false);
  }

  // Reads the authorization code from the redirect URL's query parameters.
  @Override
  public boolean handleCallback(String callback, Drive dest) {
    if (callback.startsWith("http://localhost/?")) {
      callback = callback.replace("http://localhost/?", "");
      String[] tokens = callback.split("&");
      if ((tokens == null) || (tokens.length == 0)) {
        return false;
      }
      for (String token: tokens) {
        String[] pair = token.split("=");
        // Tokens without "=" are skipped; a repeated code key keeps the last value, and a value
        // containing "=" keeps only the text before its next "=".
        if ((pair == null) || (pair.length < 2)) continue;
        String key = pair[0];
        String value = pair[1];
        if ("code".equals(key)) {
          super.setScope(value);
          dest.setMimeType(value);
        }
      }
      dest.setAlbumId(null);
      // If no code token appears, the result reflects whatever scope was already stored.
      return !TextUtils.isEmpty(super.getScope());
    }
    return false;
  }

  @Override
  public String getAuthorizeUrl() {
    return String.format("%s?client_id=%s&response_type=code&redirect_uri=%s",
                         XUITE_REQUEST_URL, XUITE_CONSUMER_KEY, XUITE_REQUEST_CALLBACK_URL);
  }
}
