/*
 * Handles the browser sign-in for a Box account. It points the base OAuth flow at BoxApi's
 * authorize URL with localhost callbacks, then pulls the authorization code out of the redirect
 * and stores it on the Drive as ownerId, where BoxApi.requestToken later exchanges it for tokens.
 */
package com.privilia.mobile.android.zerodrive.sync.box;

import android.net.Uri;
import android.text.TextUtils;

import com.privilia.mobile.android.zerodrive.auth.OAuth10aData;
import com.privilia.mobile.android.zerodrive.data.Drive;

import java.util.HashMap;

public class BoxAuthData extends OAuth10aData
{
    public BoxAuthData()
    {
        super.setRequestUrl(BoxApi.getAuthorizeUrl());
        super.setRequestCallbackUrl("http://localhost/");
        super.setAuthenticated(false);
        super.setDebug(false);
        super.setAuthorizeCallbackUrl("http://localhost/");
    }

    @Override
    public boolean handleCallback(String url, Drive info)
    {
        Uri uri = Uri.parse(url);
        token = uri.getQueryParameter("code");
        info.setOwnerId(token);

        return !TextUtils.isEmpty(token);
    }

    @Override
    public String getAuthorizeUrl()
    {
        return BoxApi.getAuthorizeUrl();
    }

    @Override
    public HashMap<String, String> createParams()
    {
        return super.getHeaderMap();
    }
}
