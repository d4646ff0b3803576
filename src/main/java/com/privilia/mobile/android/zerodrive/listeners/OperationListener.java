/*
 * Reports that a DriveFile was updated, and the start and the finish of operations, each described
 * by an OperationData.
 */
package com.privilia.mobile.android.zerodrive.listeners;

import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.data.OperationData;

public interface OperationListener {
    void onFileUpdated(DriveFile f);

    void onOperationStarted(OperationData data);

    void onOperationFinished(OperationData data);
}
