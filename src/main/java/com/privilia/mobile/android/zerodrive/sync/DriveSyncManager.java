/*
 * Runs a drive's setup as a chain of steps, where each step is picked by an action id from the
 * Drive and started as a background task, a Google flow or a web authorization. The next id is
 * resolved from the drive's flags and the operation type that just finished. beginSync and
 * resumeSync start the chain with flags 0 or 1. Task results come back through onTaskCompleted,
 * and activity results come through handleActivityResult, which the hosting activity has to
 * forward. Outcomes go to one optional SyncListener, and started SyncTask2 instances are tracked
 * so that cancelTasks can stop them.
 */
package com.privilia.mobile.android.zerodrive.sync;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.privilia.mobile.android.zerodrive.auth.OAuthData;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.sync.googledrive.GoogleDriveAuthData;
import com.privilia.mobile.android.zerodrive.sync.googledrive.GoogleDriveAuthTask;
import com.privilia.mobile.android.zerodrive.util.DriveAuthHelper;
import com.privilia.mobile.android.zerodrive.util.IntentLauncher;
import com.privilia.mobile.android.zerodrive.util.TaskFactory;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Coordinates the sync tasks and the authorization steps of a drive.
 */
public class DriveSyncManager implements SyncTask.SyncTaskListener {

    /**
     * Stays null when the Context constructor is used, yet the Play Services checks, the dialogs,
     * the account picker and web authorization all pass it, so those steps need the Activity
     * constructor.
     */
    private Activity activity;
    /**
     * Used only to build the Google credential; both constructors set it.
     */
    private Context context;
    /**
     * Holds each started SyncTask2 until its completion or cancel callback removes it; cancelTasks
     * walks this list.
     */
    private ArrayList<SyncTask2> runningTasks;
    /**
     * Set only by beginSync, and read by the account picker and by the activity-result handlers.
     */
    private Drive drive;
    /**
     * Created once on first use and then shared, so every Google task and account picker works
     * with the same instance.
     */
    private GoogleAccountCredential credential;

    private SyncListener listener;

    public DriveSyncManager(Activity activity) {
        runningTasks = new ArrayList<SyncTask2>();
        this.activity = activity;
        this.context = activity;
        initState();
        initCallbacks();
    }

    /**
     * Leaves activity null, so only steps that need no activity can run from this instance.
     */
    public DriveSyncManager(Context context) {
        runningTasks = new ArrayList<SyncTask2>();
        this.context = context;
        initState();
        initCallbacks();
    }

    /**
     * Starts a fresh chain in mode 0: it remembers the drive, takes its first mode-0 action id,
     * prepares the auth data and then runs that step.
     */
    public void beginSync(Drive dr) {
        drive = dr;
        dr.setFlags(0);
        int actionId = dr.getFirstId(0);
        DriveAuthHelper.initAuthData(dr);
        iterateState(dr, actionId);
    }

    /**
     * Resumes in mode 1; a drive of type 13 goes straight to the Google auth task, and any other
     * type runs the step for its first mode-1 action id.
     */
    public void resumeSync(Drive dr) {
        dr.setFlags(1);
        int actionId = dr.getFirstId(1);
        DriveAuthHelper.initAuthData(dr);
        if (dr.getType() == 13) {
            startGoogleTask(dr);
        } else {
            iterateState(dr, actionId);
        }
    }

    /**
     * Cancels each tracked task with interruption allowed; entries are removed later by
     * onTaskCancelled, not inside this loop.
     */
    public void cancelTasks() {
        for(SyncTask2 t : runningTasks) {
            t.cancel(true);
        }
    }

    private void initState() {

    }

    private void initCallbacks() {
    }

    // runs the step belonging to the given action id
    private void iterateState(Drive drive, int actionId) {
        // Ids 0, 1, 5, 7, 8 and 10 start a background SyncTask2 whose operation type equals the
        // id, 4 starts the Google flow, 3 opens web authorization and -1 reports a drive error;
        // any other id does nothing, which ends the chain without a callback.
        switch (actionId) {
            case 0:
                startRequestTokenTask(drive);
                break;
            case 1:
                startAccessTokenTask(drive);
                break;
            case -1:
                notifyDriveError(drive);
                break;
            case 3: // oauth authreq
                // The cast throws ClassCastException unless the drive's tag is OAuthData.
                OAuthData data = (OAuthData) drive.getTag();
                data.setAuthorizeUrl(data.getAuthorizeUrl());
                data.setClientName(data.getAuthorizeCallbackUrl());
                data.addParams(data.createParams());
                // The browser result has to come back through handleActivityResult, where
                // handleAuthResult reads the callback URL.
                IntentLauncher.startWebAuth(activity, drive.getType(), data);
                break;
            case 4:
                startGoogleSync(drive);
                break;
            case 5:
                startSignInTask(drive);
                break;
            case 7:
                startAccountTask(drive);
                break;
            case 8:
                startQuotaTask(drive);
                break;
            case 10:
                startListRootTask(drive);
                break;
            default:
                break;
        }
    }

    // google drive sync
    private void startGoogleSync(Drive drive) {
        // When Play Services is missing, a dialog is shown only if the error is user-resolvable,
        // and its OK result (request 10001) re-enters this method; otherwise the chain stops here
        // with no callback.
        if(!isPlayServicesAvailable()) {
            checkPlayServices();
        } else {
            // Mode 1 reuses the account already stored as the drive's remote id, so the picker
            // only appears in mode 0.
            if(drive.getFlags() == 1) {
                startGoogleTask(drive);
                return;
            }
            startAccountPicker();
        }
    }

    private void startGoogleTask(Drive drive) {
        GoogleDriveAuthTask task;
        // Started with execute() rather than the thread pool and never added to runningTasks, so
        // cancelTasks does not reach it; its outcome arrives in onTaskCompleted.
        task = new GoogleDriveAuthTask(drive, getCredential(drive), this);
        task.execute();
    }

    private void notifyFilesLoaded(ArrayList<DriveFile> files) {
        if(listener != null)
            listener.onFilesLoaded(files);
    }

    private void notifyDriveReady(Drive dr) {
        if(listener != null)
            listener.onDriveReady(dr);
    }

    private void notifyDriveError(Drive dr) {
        if(listener != null)
            listener.onDriveError(dr);
    }

    /**
     * Used for cancelled or failed flows, which carry no parent id or intent.
     */
    private void notifySimpleResult(boolean useDrive) {
        notifyListenerResult(useDrive, null, null);
    }

    private void notifyListenerResult(boolean useDrive, String parentFileRId, Intent content) {
        if(listener != null) {
            listener.onResult(useDrive, parentFileRId, content);
        }
    }

    /**
     * Each start method builds a SyncTask2 for one operation type, runs it on the shared thread
     * pool so that tasks can overlap, and tracks it for cancelTasks; its result returns through
     * onTaskCompleted.
     */
    private void startAccessTokenTask(Drive dr) {
        SyncTask2 pusher = TaskFactory.syncTaskFor(dr, 1, this);
        pusher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        runningTasks.add(pusher);
    }

    private void startRequestTokenTask(Drive dr) {
        SyncTask2 pusher = TaskFactory.syncTaskFor(dr, 0, this);
        pusher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        runningTasks.add(pusher);
    }

    private void startListRootTask(Drive dr) {
        // The type-10 task lists the drive's parent file, and its files reach the listener through
        // notifyFilesLoaded once it completes.
        SyncTask2 pusher = TaskFactory.syncTaskFor(dr, 10, this);
        // create the parent file if missing
        if(dr.getParent() == null) {
            // The new root is starred and linked to this drive before it becomes the parent, so
            // later list steps reuse it instead of loading it again.
            DriveFile df = dr.loadFile(true);
            df.setStarred(true);
            df.setDrive(dr);
            dr.setParent(df);
        }
        pusher.setFile(dr.getParent());
        pusher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        runningTasks.add(pusher);
    }

    private void startSignInTask(Drive dr) {
        SyncTask2 pusher = TaskFactory.syncTaskFor(dr, 5, this);
        pusher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        runningTasks.add(pusher);
    }

    private void startAccountTask(Drive dr) {
        SyncTask2 pusher = TaskFactory.syncTaskFor(dr, 7, this);
        pusher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        runningTasks.add(pusher);
    }

    private void startQuotaTask(Drive dr) {
        SyncTask2 pusher = TaskFactory.syncTaskFor(dr, 8, this);
        pusher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        runningTasks.add(pusher);
    }

    private void retryAction(Drive dr) {
        // Continues the chain as if the Google step (type 4) had just completed in the current
        // mode.
        iterateState(dr, dr.resolveId(dr.getFlags(), 4));
    }

    private void showPlayServicesError(int code) {
        // Request code 10001 routes the dialog's result back to handleActivityResult.
        Dialog d = GoogleApiAvailability.getInstance().getErrorDialog(activity, code, 10001);
        d.show();
    }

    private void startActivityForIntent(Intent it) {
        // Request code 10003 marks a resolution intent coming from the Google auth task.
        activity.startActivityForResult(it, 10003);
    }

    private boolean isPlayServicesAvailable() {
        GoogleApiAvailability g = GoogleApiAvailability.getInstance();
        int code = g.isGooglePlayServicesAvailable(activity);
        if(code != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }

    private void startAccountPicker() {
        // Request code 10002 marks the picker; the chosen account name then becomes the drive's
        // remote id.
        activity.startActivityForResult(getCredential(drive).newChooseAccountIntent(), 10002);
    }

    private GoogleAccountCredential getCredential(Drive dr) {
        // Built with the Drive scopes and exponential backoff on first use; every call then sets
        // the account from the given drive's remote id, so the single credential follows whichever
        // drive was passed last.
        if (credential == null) {
            credential = GoogleAccountCredential.usingOAuth2(
                    context, Arrays.asList(GoogleDriveAuthData.SCOPES))
                    .setBackOff(new ExponentialBackOff());
        }
        credential.setSelectedAccountName(dr.getRemoteId());
        return credential;
    }

    private void checkPlayServices() {
        GoogleApiAvailability g = GoogleApiAvailability.getInstance();
        int code = g.isGooglePlayServicesAvailable(activity);
        if(g.isUserResolvableError(code)) {
            showPlayServicesError(code);
        }
    }

    public void checkDriveStatus(Drive dr) {
        dr.getType();
    }

    public void setListener(SyncListener listener) {
        this.listener = listener;
    }

    /**
     * A missing drive, missing extras, missing "Url" extra, non-OAuth tag or rejected callback
     * each end with a simple result; an accepted callback continues with the id resolved for mode
     * 0 after step 3.
     */
    private void handleAuthResult(Intent intent) {
        if(drive == null) {
            notifySimpleResult(true);
            return;
        }
        Bundle b = intent.getExtras();
        if(b == null) {
            notifySimpleResult(true);
            return;
        }
        String callbackUrl = b.getString("Url");
        if(callbackUrl == null) {
            notifySimpleResult(true);
            return;
        }
        Object tag = drive.getTag();
        if(tag instanceof OAuthData) {
            OAuthData oauthData = (OAuthData) tag;
            if(oauthData.handleCallback(callbackUrl, drive)) {
                iterateState(drive, drive.resolveId(0, 3));
                return;
            }
        }
        notifySimpleResult(true);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns true only for the four request codes handled here, so the caller knows the
        // result was consumed; every non-OK result ends with a simple result instead of
        // continuing.
        switch(requestCode) {
            case 10001:
                // result of play services attempt
                if(resultCode == Activity.RESULT_OK) {
                    startGoogleSync(drive);
                } else {
                    notifySimpleResult(true);
                }
                return true;
            case 10002:
                // result of account picker
                if(resultCode == Activity.RESULT_OK) {
                    // The picker returns the account under AccountManager.KEY_ACCOUNT_NAME, and
                    // storing it as the remote id makes getCredential use that account.
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    drive.setRemoteId(accountName);
                    startGoogleTask(drive);
                } else {
                    // cancel
                    notifySimpleResult(true);
                }
                return true;
            case 10003:
                // result of the resolution intent
                if(resultCode == Activity.RESULT_OK) {
                    startGoogleTask(drive);
                } else {
                    // cancel
                    notifySimpleResult(true);
                }
                return true;
            // No startActivityForResult in this class uses 1004; it carries the web OAuth
            // callback.
            case 1004:
                if (resultCode == Activity.RESULT_OK) {
                    // callback from oauth
                    handleAuthResult(data);
                } else {
                    notifySimpleResult(true);
                }
                return true;
            default:
                break;
        }
        return false;
    }

    /* Task callback */
    private void handleTaskResult(SyncTask2 task, int result) {
        // The provider's last hash is copied to the drive before branching, so it is kept on both
        // success and failure.
        AbstractDriveSync pro = task.getProvider();
        Drive d = pro.getDrive();
        d.setHashValue(pro.getLastHash());
        switch(result) {
            case 0:
                // task completed
                if(task.getOperationType() == 10) {
                    notifyFilesLoaded(task.getFiles());
                }
                // The next action comes from the drive flags and the mode that just finished; -1
                // means the chain is done and the drive is ready.
                int nextId = d.resolveId(d.getFlags(), task.getOperationType());
                switch(nextId) {
                    case -1:
                        notifyDriveReady(d);
                        break;
                    default:
                        iterateState(d, nextId);
                        break;
                }
                break;

            // Any non-zero result ends the chain. The drive error is reported, then the base URL
            // and intent go to the listener.
            default:
                // on error, tasks are not retried.
                notifyDriveError(d);
                String pt = pro.getBaseUrl();
                Intent ct = pro.getIntent();
                notifyListenerResult(true, pt, ct);
                break;
        }

    }

    @Override
    public void onTaskStarted(SyncTask task) {

    }

    @Override
    public void onTaskProgress(SyncTask task, int value, int max) {

    }

    @Override
    public void onTaskCompleted(SyncTask task, int result) {
        if(task instanceof SyncTask2) {
            // Removed before handling, because handling may start and track the next task.
            runningTasks.remove((SyncTask2)task);
            handleTaskResult((SyncTask2)task, result);
        } else if(task instanceof GoogleDriveAuthTask) {
            GoogleDriveAuthTask at = (GoogleDriveAuthTask) task;
            // A resolution is launched only on a first sync and is otherwise treated as a ready
            // drive; an auth task that needs no resolution continues the chain through
            // retryAction.
            if(at.needsResolution()) {
                if(at.isFirstSync()) {
                    startActivityForIntent(at.getResolutionIntent());
                } else {
                    notifyDriveReady(at.getDrive());
                }
            } else {
                retryAction(at.getDrive());
            }
        }
    }

    @Override
    public void onTaskFinished(SyncTask task) {

    }

    @Override
    public void onTaskCancelled(SyncTask task) {
        // Only tracked SyncTask2 cancels reach the listener; a cancelled Google auth task is
        // ignored.
        if(task instanceof SyncTask2) {
            runningTasks.remove((SyncTask2)task);
            notifySimpleResult(true);
        }
    }

    /**
     * Receives the chain's outcomes: files from a list step, a ready or failed drive, and results
     * that may carry a parent id and an intent.
     */
    public interface SyncListener {
        public void onFilesLoaded(ArrayList<DriveFile> files);
        public void onResult(boolean useDrive, String parentFileRId, Intent content);
        public void onDriveError(Drive drive);
        public void onDriveReady(Drive drive);
    }

}
