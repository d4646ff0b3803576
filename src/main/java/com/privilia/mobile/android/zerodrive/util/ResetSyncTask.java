/*
 * A SyncTask whose doWork performs no syncing and only sets the inherited result field to 0.
 */
package com.privilia.mobile.android.zerodrive.util;

import com.privilia.mobile.android.zerodrive.sync.SyncTask;

public class ResetSyncTask extends SyncTask
{
    public ResetSyncTask( SyncTask.SyncTaskListener listener )
    {
        super( listener );
    }
    
    @Override
    protected void doWork()
    {
        super.result = 0;
    }
    
}
