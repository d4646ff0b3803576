/*
 * Two callbacks, one for a Drive being added and one for a Drive being removed.
 */
package com.privilia.mobile.android.zerodrive.listeners;

import com.privilia.mobile.android.zerodrive.data.Drive;

public interface DriveChangeListener {
    void onDriveAdded(Drive drive);

    void onDriveRemoved(Drive drive);
}
