/*
 * Bound service exposing an IDriveFileOperation binder. Each performFileOperation call builds a
 * Drive from the type through TaskFactory, applies the hash value, names a DriveFile for it, and
 * appends a TimedState set to 4 to the service's list. onBind hands every client the same binder.
 */
package com.privilia.mobile.android.zerodrive.data;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.privilia.mobile.android.zerodrive.operation.TimedState;
import com.privilia.mobile.android.zerodrive.util.TaskFactory;

import java.util.ArrayList;

public class DriveFileOperationService extends Service {

    /**
     * Held only in memory by this service instance, so its entries go away with the instance.
     */
    private ArrayList<TimedState> pendingOperations = new ArrayList<TimedState>();

    private final IDriveFileOperation.DriveFileOperationStub binder = new IDriveFileOperation.DriveFileOperationStub() {

        @Override
        public void performFileOperation(int type, String hashValue, String fileName, String destPath) {
            Drive drive = TaskFactory.createDrive(type);
            drive.setHashValue(hashValue);
            new DriveFile(drive).setName(fileName);
            TimedState tempState = new TimedState();
            tempState.setState(4);
            pendingOperations.add(tempState);
        }
    };

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
