package com.privilia.mobile.android.zerodrive.listeners;

import com.privilia.mobile.android.zerodrive.data.Drive;

/**
 * A refresh request carries no data; a drive change passes the Drive.
 */
public interface DriveRefreshListener {
    void onRefreshRequested();

    void onDriveChanged(Drive d);
}
