/*
 * Signs a 4shared drive in with OAuth 1.0a and reads its account, keeping the token state in the
 * drive's ForSharedAuthData tag and in drive fields. fetchRequestToken must run first, because
 * fetchAccessToken builds its headers from the request token that step leaves in the tag.
 * fetchAccessToken stores the access pair in hashValue and shareLink, and loadAccount copies that
 * pair back into the tag before its call. Each step sets result code 0 only on a 200 reply whose
 * body yields what it needs; any other reply leaves the result as it was.
 */
package com.privilia.mobile.android.zerodrive.sync.forshared;

import android.text.TextUtils;

import com.privilia.mobile.android.zerodrive.auth.HttpMethod;
import com.privilia.mobile.android.zerodrive.auth.OAuth10aData;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.sync.AbstractDriveSync;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * 4shared provider: the OAuth 1.0a steps of the drive's ids (0 request token, 1 access token) and
 * the account step (7). The file operations are not offered and leave the failure result.
 */
public class ForSharedSync extends AbstractDriveSync {

    /**
     * Base of the account address; loadAccount appends the path that buildThumbnailKey gives for
     * key 7.
     */
    private static final String API_URL = "https://api.4shared.com/v1_2";

    /**
     * Request token. The secret stays in the tag for the access token step.
     */
    @Override
    public void fetchRequestToken() {
        Drive drive = getDrive();
        if (drive == null) {
            return;
        }
        ForSharedAuthData authData = (ForSharedAuthData) drive.getTag();
        // The token is cleared before the headers are built, so they are made while the tag holds
        // no token; the secret is cleared only after, just before the call.
        authData.setToken(null);
        ArrayList<Header> headers = authData.getRequestTokenHeaders();
        String url = OAuth10aData.normalizeUrl(authData.getRequestUrl());
        authData.setTokenSecret(null);
        sendGetWithParams(url, headers, authData.getQueryParams());
        if (getHttpStatus() == HttpStatus.SC_OK) {
            authData.parseResponse(getResponseBody());
            // Both values must come back non-empty, and the request token also becomes the drive's
            // owner id.
            if (!TextUtils.isEmpty(authData.getToken()) && !TextUtils.isEmpty(authData.getTokenSecret())) {
                drive.setOwnerId(authData.getToken());
                setResultCode(0);
            }
        }
    }

    /**
     * Access token, kept in hashValue (token) and shareLink (secret).
     */
    @Override
    public void fetchAccessToken() {
        Drive drive = getDrive();
        if (drive == null) {
            return;
        }
        ForSharedAuthData authData = (ForSharedAuthData) drive.getTag();
        // Headers and url are taken while the tag still holds the request pair from the previous
        // step. Token and secret are cleared only afterwards, so the success check sees just what
        // parseResponse reads from this reply.
        ArrayList<Header> headers = authData.getAccessTokenHeaders();
        String url = authData.getAccessTokenUrl();
        authData.setToken(null);
        authData.setTokenSecret(null);
        sendGetWithParams(url, headers, authData.getQueryParams());
        if (getHttpStatus() == HttpStatus.SC_OK) {
            authData.parseResponse(getResponseBody());
            if (!TextUtils.isEmpty(authData.getToken()) && !TextUtils.isEmpty(authData.getTokenSecret())) {
                drive.setHashValue(authData.getToken());
                drive.setShareLink(authData.getTokenSecret());
                setResultCode(0);
            }
        }
    }

    @Override
    public void signIn() {
    }

    /**
     * Account: the signed-in user's name and space.
     */
    @Override
    public void loadAccount() {
        Drive drive = getDrive();
        if (drive == null) {
            return;
        }
        ForSharedAuthData authData = (ForSharedAuthData) drive.getTag();
        // The tag is reloaded from the drive fields that fetchAccessToken filled, so the headers
        // carry the access pair whatever the tag held before.
        authData.setToken(drive.getHashValue());
        authData.setTokenSecret(drive.getShareLink());
        String url = API_URL + buildThumbnailKey(drive.getType(), 0x07);
        sendGet(url, authData.getResourceHeaders(HttpMethod.GET, url));
        // A non-200 reply, or a body that does not parse as JSON, ends here with no drive field
        // changed.
        if (getHttpStatus() != HttpStatus.SC_OK) {
            return;
        }
        JSONObject obj = parseJson(getResponseBody());
        if (obj == null) {
            return;
        }
        drive.setRemoteId(getStringField(obj, "id"));
        drive.setName(getStringField(obj, "email"));
        drive.setTotalSize(getLongField(obj, "totalSpace"));
        drive.setDownloadedSize(getLongField(obj, "usedSpace"));
        setResultCode(0);
    }

    @Override
    public void loadQuota() {
    }

    @Override
    public ArrayList<DriveFile> listChildren(DriveFile folder) {
        // Returns an empty list, not null, so callers can loop over it; the result code stays as
        // it was.
        return new ArrayList<DriveFile>();
    }

    @Override
    public void uploadFile(DriveFile file, DriveFile destFolder) {
    }

    @Override
    public void moveFile(DriveFile file, DriveFile newParent) {
    }

    @Override
    public void copyFile(DriveFile file, DriveFile destFolder) {
    }

    @Override
    public void deleteFile(DriveFile driveFile) {
    }

    @Override
    public DriveFile createFolder(DriveFile parent, String name) {
        return null;
    }

    @Override
    public boolean fetchThumbnail(DriveFile file) {
        return false;
    }

    @Override
    public InputStream openFile(DriveFile driveFile) {
        return null;
    }

    @Override
    public void renameFile(DriveFile driveFile, String name) {
    }
}
