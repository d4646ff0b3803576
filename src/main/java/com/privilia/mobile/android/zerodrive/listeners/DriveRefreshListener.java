package com.privilia.mobile.android.zerodrive.listeners;

import com.privilia.mobile.android.zerodrive.data.Drive;

/**
 * An add-drive request carries no data; a delete request passes the Drive.
 */
public interface DriveRefreshListener {
    void onAddDriveRequested();

    void onDriveDeleteRequested(Drive d);
}
