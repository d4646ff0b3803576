/*
 * Base for background sync work built on AsyncTask. doInBackground calls runTask, which records
 * the start time, reports the start, calls the subclass's doWork and then prepare, reports the
 * finish and returns the result field. On the main thread that result goes to onTaskCompleted
 * unless the task was cancelled, in which case onTaskCancelled fires instead. Every callback is
 * skipped when no listener is set.
 */
package com.privilia.mobile.android.zerodrive.sync;

import android.os.AsyncTask;

public abstract class SyncTask extends AsyncTask<Void, Integer, Integer> {

    // last result;
    protected int result = 1;
    protected long startTime;

    protected int totalSteps = 1; // for children

    private SyncTaskListener listener;

    public SyncTask() {

    }

    public SyncTask(SyncTaskListener l) {
        setListener(l);
    }

    // runs after doWork, before the finished callback
    protected void prepare() {
        // to be implemented by children
    }

    public Integer runTask(Void... params) {
        // The start and finish callbacks run on the background thread, unlike the completion,
        // progress and cancel callbacks.
        startTime = System.currentTimeMillis();
        notifyStarted();
        // to be implemented by children.
        doWork();
        prepare();
        notifyFinished();
        return result;
    }

    protected abstract void doWork();

    protected void notifyStarted() {
        if(listener != null) {
            listener.onTaskStarted(this);
        }
    }

    protected void notifyFinished() {
        if(listener != null) {
            listener.onTaskFinished(this);
        }
    }

    protected void notifyCompleted(int result) {
        if(listener != null) {
            listener.onTaskCompleted(this, result);
        }
    }

    protected void notifyCancelled() {
        if(listener != null) {
            listener.onTaskCancelled(this);
        }
    }

    protected void notifyProgress(int value, int max) {
        if(listener != null) {
            listener.onTaskProgress(this, value, max);
        }
    }

    @Override
    protected void onCancelled() {
        notifyCancelled();
    }

    public void setListener(SyncTaskListener l) {
        listener = l;
    }

    protected void handleProgress(Integer... values) {
        // Only the first published value is used, reported as the current step out of totalSteps.
        notifyProgress(values[0], totalSteps);
    }

    protected void handleResult(Integer result) {
        if(!super.isCancelled()) {
            notifyCompleted(result);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        handleProgress(values);
    }

    @Override
    protected void onPostExecute(Integer result) {
        handleResult(result);
    }

    @Override
    public Integer doInBackground(Void... params) {
        return runTask(params);
    }

    public interface SyncTaskListener {
        void onTaskStarted(SyncTask childTask);
        void onTaskProgress(SyncTask childTask, int value, int max);
        void onTaskCompleted(SyncTask childTask, int result);
        void onTaskFinished(SyncTask childTask);
        void onTaskCancelled(SyncTask childTask);
    }
}
