package com.privilia.mobile.android.zerodrive.sync.mediafire;

import com.privilia.mobile.android.zerodrive.auth.OAuthData;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.sync.AbstractDriveSync;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * MediaFire provider: the password sign-in (1) and account (7) steps of the drive's ids. The file
 * operations are not offered and leave the failure result. A refused sign-in leaves the server's
 * error code in concurrency and its message in the base URL.
 */
public class MediaFireSync extends AbstractDriveSync {

    /**
     * Returns the "response" object when its result is Success; otherwise stores the error.
     */
    private JSONObject readResponse() {
        if (getHttpStatus() != 200 && getHttpStatus() != 400 && getHttpStatus() != 403) {
            return null;
        }
        JSONObject rsp = getObjectField(parseJson(getResponseBody()), "response");
        if (rsp == null) {
            return null;
        }
        if (!"Success".equals(getStringField(rsp, "result"))) {
            setConcurrency(getIntField(rsp, "error"));
            setBaseUrl(getStringField(rsp, "message"));
            return null;
        }
        return rsp;
    }

    /**
     * Session token from the email (remoteId) and password (parentId) typed into the drive.
     */
    @Override
    public void onResume() {
        MediaFireDrive drive = (MediaFireDrive) getDrive();
        if (drive == null) {
            return;
        }
        MediaFireAuthData authData = (MediaFireAuthData) drive.getTag();
        String email = drive.getRemoteId();
        String password = drive.getParentId();
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("application_id", authData.getConsumerKey()));
        params.add(new BasicNameValuePair("signature", OAuthData.hash(email + password
                + authData.getConsumerKey() + authData.getConsumerSecret(), "SHA-1")));
        params.add(new BasicNameValuePair("response_format", "json"));
        sendPostForm(buildThumbnailKey(drive.getType(), 0x01), params, null);
        JSONObject rsp = readResponse();
        if (rsp == null) {
            return;
        }
        drive.setSessionToken(getStringField(rsp, "session_token"));
        drive.setHashValue(drive.getSessionToken());
        setResultCode(0);
    }

    @Override
    public void onPrepare() {
    }

    /**
     * Account name and space of the session's user.
     */
    @Override
    public void onStart() {
        MediaFireDrive drive = (MediaFireDrive) getDrive();
        if (drive == null) {
            return;
        }
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("session_token", drive.getSessionToken()));
        params.add(new BasicNameValuePair("response_format", "json"));
        sendPostForm(buildThumbnailKey(drive.getType(), 0x07), params, null);
        JSONObject info = getObjectField(readResponse(), "user_info");
        if (info == null) {
            return;
        }
        drive.setUserId(getStringField(info, "ekey"));
        drive.setName(getStringField(info, "display_name"));
        drive.setTotalSize(getLongField(info, "storage_limit"));
        drive.setDownloadedSize(getLongField(info, "used_storage_size"));
        setResultCode(0);
    }

    @Override
    public void onFinish() {
    }

    @Override
    public ArrayList<DriveFile> listChildren(DriveFile folder) {
        return new ArrayList<DriveFile>();
    }

    @Override
    public void linkFile(DriveFile file, DriveFile destFolder) {
    }

    @Override
    public void moveFile(DriveFile file, DriveFile newParent) {
    }

    @Override
    public void copyFile(DriveFile file, DriveFile destFolder) {
    }

    @Override
    public void updateFile(DriveFile driveFile) {
    }

    @Override
    public DriveFile createFolder(DriveFile parent, String name) {
        return null;
    }

    @Override
    public boolean removeFile(DriveFile file) {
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
