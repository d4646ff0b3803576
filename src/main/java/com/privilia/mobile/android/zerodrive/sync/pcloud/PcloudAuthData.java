/*
 * Holds the pCloud OAuth 2.0 settings and the access token, turns them into request headers for
 * PcloudApi, and completes sign-in from the redirect URL. The authorize URL asks for
 * response_type=token, so the token arrives in the redirect fragment. handleCallback parses it and
 * stores it both here and in the drive's hash value, and PcloudApi copies that hash value back
 * into the token before requests.
 */
package com.privilia.mobile.android.zerodrive.sync.pcloud;

import android.text.TextUtils;

import com.privilia.mobile.android.zerodrive.auth.OAuth20Data;
import com.privilia.mobile.android.zerodrive.data.Drive;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class PcloudAuthData extends OAuth20Data
{
    public PcloudAuthData()
    {
        super();
        
        super.setConsumerKey("YOUR_PCLOUD_CLIENT_ID");
        super.setConsumerSecret("YOUR_PCLOUD_CLIENT_SECRET");
        super.setRequestUrl(String.format("%s?%s", "https://api.copy.com/oauth/request", "scope={\"profile\":{\"read\":true,\"write\":true,\"email\":{\"read\":true}},\"inbox\":{\"read\":true},\"company\":{\"multi\":true,\"filesystem\":{\"read\":true,\"write\":true},\"inbox\":{\"read\":true},\"email\":{\"read\":true}},\"links\":{\"read\":true,\"write\":true},\"filesystem\":{\"read\":true,\"write\":true}}"));
        super.setRequestCallbackUrl("http://developers.copy.com/console/get_access_token");
        super.setResourceUrl("https://my.pcloud.com/oauth2/authorize");
        super.setAuthorizeCallbackUrl("http://localhost/");
        super.setAccessCallbackUrl("http://localhost/");
        super.setAuthenticated(false);
        super.setDebug(true);
    }
    
    /**
     * Builds a new list on every call, so callers can append Range or keep-alive headers without
     * affecting other requests. Authorization is sent as "<tokenType> <token>".
     */
    public ArrayList<Header> buildHeaders(boolean needAuth, boolean needAccept)
    {
        ArrayList<Header> headers = new ArrayList<Header>();
        
        if (needAuth)
            headers.add(new BasicHeader("Authorization", String.format(Locale.US, "%s %s", tokenType, token)));
        
        if (needAccept)
            headers.add(new BasicHeader("Accept", "application/json"));
        
        return headers;
    }
    
    @Override
    public boolean handleCallback(String url, Drive drive)
    {
        boolean result = false;
        
        if (url.startsWith("http://localhost/#")) {
            url = url.replace("http://localhost/#", "");
            String[] parms = url.split("&");
            
            if (parms != null && parms.length != 0) {
                for (String item : parms) {
                    String[] splits = item.split("=");
                    
                    if (splits != null && splits.length >= 2) {
                        String key = splits[0];
                        String value = splits[1];
                        
                        if ("access_token".equals(key)) {
                            super.setToken(value);
                            drive.setHashValue(value);
                        }
                    }
                }
                
                // True whenever a token is set, which may be one stored before this call if the
                // fragment held no access_token.
                if (!TextUtils.isEmpty(super.getToken()))
                    result = true;
            }
        }
        
        return result;
    }
    
    public ArrayList<Header> getAuthHeaders()
    {
        return getHeaders(true);
    }
    
    /**
     * The Accept: application/json header is always added; only Authorization depends on needAuth.
     */
    public ArrayList<Header> getHeaders(boolean needAuth)
    {
        return buildHeaders(needAuth, true);
    }

    @Override
    public String getAuthorizeUrl()
    {
        return String.format("%s?client_id=%s&response_type=token&redirect_uri=%s", "https://my.pcloud.com/oauth2/authorize", "YOUR_PCLOUD_CLIENT_ID", "http://localhost/");
    }
}
