package com.privilia.mobile.android.zerodrive.listeners;

import com.privilia.mobile.android.zerodrive.data.Drive;

/**
 * Receives the chosen Drive through onDriveSelected2, one per call.
 */
public interface DriveListener {
    void onDriveSelected2(Drive d);
}
