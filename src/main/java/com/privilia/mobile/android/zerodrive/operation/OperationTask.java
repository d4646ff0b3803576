/*
 * Runs one queued operation as a background sync task and reports its outcome to an
 * OperationListener. start() picks the task type and the drive from the operation's result code
 * and its source and target drives. It registers this object as the task's listener, passes on the
 * FileListCache and runs the task on AsyncTask's thread pool. The task's callbacks come back here:
 * completion maps the result code to success, silence or failure; progress is forwarded; and
 * completion or cancellation clears the held task. setOperation must be called before start,
 * because start dereferences the operation, and setMegaListener must also come first for its cache
 * to reach the task.
 */
package com.privilia.mobile.android.zerodrive.operation;

import android.os.AsyncTask;

import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.data.OperationData;
import com.privilia.mobile.android.zerodrive.sync.SyncTask;
import com.privilia.mobile.android.zerodrive.sync.SyncTask2;
import com.privilia.mobile.android.zerodrive.sync.mega.FileListCache;
import com.privilia.mobile.android.zerodrive.util.TaskFactory;

public class OperationTask implements SyncTask.SyncTaskListener {
    private OperationData operation;
    private OperationListener listener;
    private FileListCache megaListener;
    /**
     * The task currently running, or null; cleared on completion, on the cancellation callback and
     * by cancel().
     */
    private SyncTask2 task;

    /**
     * Returns null when the file or its drive is null. That null is then passed to setNextTask
     * unchanged.
     */
    private SyncTask2 createFileTask(DriveFile file) {
        if (file != null) {
            Drive drive = file.getDrive();
            if (drive != null) {
                // No listener argument is passed here, unlike the tasks start() builds with this
                // as listener.
                SyncTask2 task = TaskFactory.syncTaskFor(drive, 22);
                task.setFile(file);
                return task;
            }
        }
        return null;
    }

    private void notifyProgress(OperationData operation, int progress) {
        if (listener != null)
            listener.onProgress(operation, progress);
    }

    private void notifySuccess(OperationData operation) {
        if (listener != null)
            listener.onSuccess(operation);
    }

    private void notifyFailure(OperationData operation) {
        if (listener != null)
            listener.onFailure(operation);
    }

    public OperationData getOperation() {
        return operation;
    }

    public void setOperation(OperationData operation) {
        this.operation = operation;
    }

    public void setListener(OperationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTaskStarted(SyncTask task) {
    }

    @Override
    public void onTaskCompleted(SyncTask task, int resultCode) {
        switch (resultCode) {
            case 0:
                notifySuccess(operation);
                break;
            case 5:
                // Result 5 reports neither success nor failure to the listener.
                break;
            default:
                notifyFailure(operation);
                break;
        }
        this.task = null;
    }

    @Override
    public void onTaskProgress(SyncTask task, int progress, int maxProgress) {
        // Progress is forwarded only for operations whose status is 3 (running).
        if (operation.getStatus() == 3) {
            notifyProgress(operation, progress);
        }
    }

    public void setMegaListener(FileListCache listener) {
        this.megaListener = listener;
    }

    public void start() {
        // Result codes other than 1, 4 and 5 build no task here, so nothing new is started for
        // them.
        switch (operation.getResultCode()) {
            case 1:
                task = TaskFactory.syncTaskFor(operation.getSourceDrive(), 13, this);
                task.setFile(operation.getSourceFile());
                break;
            case 4: {
                Drive sourceDrive = operation.getSourceDrive();
                Drive targetDrive = operation.getTargetDrive();
                // Drives that differ, judged with the file's pinned flag, get task type 21;
                // otherwise type 23 is used.
                boolean isCopy = !sourceDrive.isSameAs(targetDrive, operation.getSourceFile().isPinned());
                task = TaskFactory.syncTaskFor(targetDrive, isCopy ? 21 : 23, this);
                task.setOperation(operation);
                break;
            }
            case 5: {
                int taskType = 21;
                boolean isCopy = true;
                Drive sourceDrive = operation.getSourceDrive();
                Drive targetDrive = operation.getTargetDrive();
                if (sourceDrive.isSameItemAs(targetDrive, operation.getSourceFile().isPinned())) {
                    // On a type 17 drive with a different remote id the file still has to be copied
                    if ((sourceDrive.getType() != 17) || (sourceDrive.getRemoteId().equals(targetDrive.getRemoteId()))) {
                        taskType = 24;
                        isCopy = false;
                    }
                    else {
                        taskType = 23;
                    }
                }
                // Types 21 and 23 both leave isCopy true, so the file task is chained after them;
                // only type 24 skips it.
                task = TaskFactory.syncTaskFor(targetDrive, taskType, this);
                task.setOperation(operation);
                if (isCopy) {
                    task.setNextTask(createFileTask(operation.getSourceFile()));
                }
                break;
            }
        }
        if (task != null) {
            task.setMegaHelper(megaListener);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onTaskFinished(SyncTask task) {
    }

    public void cancel() {
        if (task != null && !task.isCancelled()) {
            // The task's own cancel() runs first, then AsyncTask.cancel(true), which may interrupt
            // the worker thread.
            task.cancel();
            task.cancel(true);
        }
        // Cleared even when the task was already cancelled.
        task = null;
    }

    @Override
    public void onTaskCancelled(SyncTask task) {
        this.task = null;
    }

    public interface OperationListener {
        void onSuccess(OperationData operation);

        void onProgress(OperationData operation, int progress);

        void onFailure(OperationData operation);
    }
}
