package com.privilia.mobile.android.zerodrive.listeners;

import com.privilia.mobile.android.zerodrive.data.Drive;

/**
 * Receives the Drive to edit or sign in again through onDriveEditRequested, one per call.
 */
public interface DriveListener {
    void onDriveEditRequested(Drive d);
}
