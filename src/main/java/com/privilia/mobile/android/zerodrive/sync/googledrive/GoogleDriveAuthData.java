package com.privilia.mobile.android.zerodrive.sync.googledrive;

/**
 * Tag of a Google Drive drive. The sign-in goes through the Google account picker and
 * GoogleAccountCredential, which take these scopes.
 */
public class GoogleDriveAuthData {

    public static String[] SCOPES = { "https://www.googleapis.com/auth/drive" };

    public GoogleDriveAuthData() {
    }
}
