/*
 * Extends the shared OAuth fields with a token type that starts as Bearer.
 */
package com.privilia.mobile.android.zerodrive.auth;

public class OAuth20Data extends OAuthData {

    protected String tokenType = "Bearer";

    public OAuth20Data() {
        super();
    }

    public String getTokenType() {
        return tokenType;
    }
}
