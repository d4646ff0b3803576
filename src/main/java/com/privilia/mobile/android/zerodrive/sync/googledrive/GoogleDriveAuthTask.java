package com.privilia.mobile.android.zerodrive.sync.googledrive;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.sync.SyncTask;

import java.io.IOException;

/**
 * Binds a Google Drive drive to the account chosen for its credential and keeps the credential's
 * token in the drive's hash value. Without an account the task asks for a resolution: the account
 * picker of the credential.
 */
public class GoogleDriveAuthTask extends SyncTask {

    private Drive drive;
    private GoogleAccountCredential credential;
    private Intent resolutionIntent;

    public GoogleDriveAuthTask(Drive drive, GoogleAccountCredential credential, SyncTaskListener listener) {
        super(listener);
        this.drive = drive;
        this.credential = credential;
    }

    @Override
    protected void doWork() {
        String account = credential.getSelectedAccountName();
        if (TextUtils.isEmpty(account)) {
            resolutionIntent = credential.newChooseAccountIntent();
            return;
        }
        drive.setRemoteId(account);
        drive.setName(account);
        try {
            drive.setHashValue(credential.getToken());
            result = 0;
        } catch (UserRecoverableAuthException e) {
            resolutionIntent = e.getIntent();
        } catch (IOException | GoogleAuthException e) {
            Log.w("GoogleDriveAuthTask", "Token fetch failed", e);
        }
    }

    public boolean needsResolution() {
        return resolutionIntent != null;
    }

    /**
     * Flags 0 are set by beginSync, the first sync of a drive being added.
     */
    public boolean isFirstSync() {
        return drive.getFlags() == 0;
    }

    public Intent getResolutionIntent() {
        return resolutionIntent;
    }

    public Drive getDrive() {
        return drive;
    }
}
