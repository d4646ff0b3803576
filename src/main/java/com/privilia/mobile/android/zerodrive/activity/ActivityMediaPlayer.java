/*
 * Runs a cloud media player screen: a pager holding one player page, a navigation drawer and an ad
 * banner, with events passed between the CloudPlayerView, an OperationClient bound as the Player
 * activity type, a broadcast receiver for playback actions and the phone call state. onCreate runs
 * initSettings, initViews and attachListeners in that order, then binds the client; if the Play
 * Services check fails it sets notLoggedIn, returns early, and most lifecycle methods then skip
 * their work. Drives reported by the client are split into localDrives (id at or below
 * Drive.TEMP_ID) and remoteDrives. A polling timer picks the first unowned track on a pinned drive
 * and starts one operation for it, held in currentTrack and pendingOperation until the client
 * reports status 4 or 5, the track changes or polling stops. Client callbacks act only when their
 * activity type is Player.
 */
package com.privilia.mobile.android.zerodrive.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.privilia.mobile.android.ads.banner.AdController;
import com.privilia.mobile.android.ads.listener.AdListener;
import com.privilia.mobile.android.util21.StepAnimator;
import com.privilia.mobile.android.util21.dialog.ConfirmDialog;
import com.privilia.mobile.android.util21.c.ToggleListener;
import com.privilia.mobile.android.util21v7.activity.BaseDialogNetworkDetectActionBarActivity;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.comparator.DriveComparator;
import com.privilia.mobile.android.zerodrive.data.database.LibraryDatabase;
import com.privilia.mobile.android.zerodrive.tour.TourDialog;
import com.privilia.mobile.android.zerodrive.listeners.DriveFileListener;
import com.privilia.mobile.android.zerodrive.listeners.DriveListener;
import com.privilia.mobile.android.zerodrive.listeners.DriveRefreshListener;
import com.privilia.mobile.android.zerodrive.listeners.FileActionListener;
import com.privilia.mobile.android.zerodrive.listeners.FileProgressListener;
import com.privilia.mobile.android.zerodrive.listeners.MarkerListener;
import com.privilia.mobile.android.zerodrive.listeners.OperationListener;
import com.privilia.mobile.android.zerodrive.listeners.TrackListener;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.data.OperationData;
import com.privilia.mobile.android.zerodrive.data.Track;
import com.privilia.mobile.android.zerodrive.data.VersionInfo;
import com.privilia.mobile.android.zerodrive.service.OperationClient;
import com.privilia.mobile.android.zerodrive.service.OperationClient.ActivityType;
import com.privilia.mobile.android.zerodrive.util.IntentLauncher;
import com.privilia.mobile.android.zerodrive.util.AdHelper;
import com.privilia.mobile.android.zerodrive.util.AppConfig;
import com.privilia.mobile.android.zerodrive.util.FileFilter2;
import com.privilia.mobile.android.zerodrive.util.MediaFileHelper;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;
import com.privilia.mobile.android.zerodrive.util.TaskFactory;
import com.privilia.mobile.android.zerodrive.util.TrackLists;
import com.privilia.mobile.android.zerodrive.receiver.PlayerBroadcastReceiver;
import com.privilia.mobile.android.zerodrive.view.CloudPlayerView;
import com.privilia.mobile.android.zerodrive.view.NavigationListPanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Implements each listener interface itself, so attachListeners can hand this one object to the
 * view, the client, the receiver and both timers, and every event lands in a method below.
 */
public class ActivityMediaPlayer extends BaseDialogNetworkDetectActionBarActivity implements AdListener, StepAnimator.Listener, ToggleListener, DriveListener, DriveFileListener, TrackListener, DriveRefreshListener, MarkerListener, OperationListener, FileActionListener, FileProgressListener, PlayerBroadcastReceiver.Controller, com.privilia.mobile.android.zerodrive.service.OperationClient.OperationListener, com.privilia.mobile.android.zerodrive.view.NavigationListPanel.NavigationItemListener, CloudPlayerView.PlayerListener {
    /**
     * Both delays are passed to setDelays as the last step of onCreate.
     */
    private static final long startDelay = 100L;
    private static final long intervalTime = 100L;
    private DrawerLayout drawerLayout;
    private NavigationListPanel navigationMenu;
    private LibraryDatabase database;
    /**
     * Drive being edited in the drive editor; onActivityResult reads it for request 11, where null
     * means a new drive is being added, and then clears it.
     */
    private Drive selectedDrive;
    private PlayerBroadcastReceiver playerReceiver;
    private CloudPlayerView mediaPlayerView;
    private com.privilia.mobile.android.zerodrive.service.OperationClient playerService;
    private ArrayList<Drive> remoteDrives;
    private ArrayList<Drive> localDrives;
    private ArrayList<VersionInfo> navigationItems;
    /**
     * Non-null while an operation is in flight for this track; startPlaybackIfNeeded does nothing
     * while it is set, so at most one track is handled at a time.
     */
    private Track currentTrack;
    /**
     * Operation sent for currentTrack; its id is matched against incoming updates in
     * onOperationReceived, and stopPlayback asks the client to delete it.
     */
    private OperationData pendingOperation;
    private int startMode;
    /**
     * Set only when the Play Services check fails in onCreate; then no views, client or receivers
     * exist, so lifecycle methods test it before touching them.
     */
    private boolean notLoggedIn;
    private DriveComparator driveComparator;
    private AdHelper playbackSession;
    private FileFilter2 fileLinker;
    /**
     * Set when the user leaves through back or the exit dialog; onResume then skips resuming the
     * player, ads and network receiver.
     */
    private boolean finishRequested;
    /**
     * Runs 10 steps after an ad is shown or changed; each step checks whether the banner height
     * differs from the space reserved in the player view.
     */
    private StepAnimator progressTimer;
    /**
     * Polls for a track to start; it runs with Integer.MAX_VALUE steps, so it keeps going until
     * stopPlayback stops it.
     */
    private StepAnimator playlistTimer;
    private AdController adController;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;

    /**
     * Only collections, timers and helpers are made here; the database, views, client and
     * receivers stay null until onCreate, and stay null for good when the Play Services check
     * fails.
     */
    public ActivityMediaPlayer() {
        playlistTimer = new StepAnimator();
        fileLinker = new FileFilter2();
        localDrives = new ArrayList();
        remoteDrives = new ArrayList();
        // Page id 1 is the player page added in initViews; onFirstTick selects it.
        startMode = 1;
        finishRequested = false;
        navigationItems = new ArrayList();
        progressTimer = new StepAnimator();
        playbackSession = new AdHelper();
        notLoggedIn = false;
    }

    /**
     * Copies the banner's measured height into the player view when an ad controller exists;
     * otherwise the view keeps its previous ad height and applyAdSpace still runs with it.
     */
    private void updateAdSpace() {
        if (adController != null) mediaPlayerView.setAdHeight((float) adController.getView().getHeight());
        mediaPlayerView.applyAdSpace();
    }

    /**
     * playerReceiver must exist before the calls below, because registerAction registers this one
     * instance once per action, seven times in all.
     */
    private void registerPlayerActions() {
        playerReceiver = new PlayerBroadcastReceiver();
        registerAction("com.example.mobile.android.zerodrive.receiver.ACTION_PLAY");
        registerAction("com.example.mobile.android.zerodrive.receiver.ACTION_PAUSE");
        registerAction("com.example.mobile.android.zerodrive.receiver.ACTION_RESUME");
        registerAction("com.example.mobile.android.zerodrive.receiver.ACTION_NEXT");
        registerAction("com.example.mobile.android.zerodrive.receiver.ACTION_PREV");
        registerAction("com.example.mobile.android.zerodrive.receiver.ACTION_REPEAT");
        registerAction(Intent.ACTION_MEDIA_BUTTON);
    }

    private void unregisterPlayerReceiver() {
        // Removes the single receiver from every filter added through registerAction in one call.
        unregisterReceiver(playerReceiver);
    }

    /**
     * Must run before initViews and attachListeners. It creates playerService, playerReceiver and
     * navigationItems, which those methods use.
     */
    private void initSettings() {
        StorageUtils.debug = false;
        StorageUtils.verbose = true;
        StorageUtils.appName = "ZeroDrive";
        // Settings are loaded here and again for request code 12 in onActivityResult, after the
        // settings screen returns.
        AppConfig.settings.load(this);
        AppConfig.displayMetrics = metrics;
        driveComparator = new DriveComparator(this);
        registerPlayerActions();
        // Created here but bound only at the end of onCreate's setup, after attachListeners has
        // set this activity as its listener.
        playerService = new com.privilia.mobile.android.zerodrive.service.OperationClient(ActivityType.Player);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing phone and a call in progress pause the player. Idle resumes it.
        telephonyManager.listen(phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        resumePlayback();
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        pausePlayback();
                        break;
                }
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);

        // Item ids 2 to 6 are the cases handled in onNavigationItemSelected; id 1 is used by the
        // player tab, not by the drawer.
        navigationItems.add(new VersionInfo(2, R.string.Setting, R.drawable.ic_action_settings));
        navigationItems.add(new VersionInfo(3, R.string.Share, R.drawable.ic_action_share));
        navigationItems.add(new VersionInfo(4, R.string.Rate, R.drawable.google_play_store_96));
        navigationItems.add(new VersionInfo(5, R.string.Tour, R.drawable.ic_help_outline_white));
        navigationItems.add(new VersionInfo(6, R.string.About, R.drawable.ic_info_outline_white));

        StorageUtils.initStorageIfNeeded(this);
    }

    private void initViews() {
        // The same AdLinearLayout view is later handed to playbackSession.init in onFirstTick.
        adController = new AdController(this, (LinearLayout) findViewById(R.id.AdLinearLayout));
        adController.setTimeout(AppConfig.timeoutSeconds);
        adController.setAdUnit("ca-app-pub-0000000000000000/0000000000", AppConfig.hashes);
        adController.load();
        adController.show();

        drawerLayout = (DrawerLayout) findViewById(R.id.MediaPlayerNavigationDrawerLayout);
        navigationMenu = new NavigationListPanel(this, (ListView) findViewById(R.id.MediaPlayerNavigationListView));
        navigationMenu.setItems(navigationItems);
        navigationMenu.refresh();

        // The view is given fileLinker and database, so onCreate must open the database before
        // calling this method.
        mediaPlayerView = new CloudPlayerView(this, (ViewGroup) StorageUtils.inflate(this, R.layout.zero_drive_media_player_view), fileLinker, database);

        super.setupPager((ViewPager) findViewById(R.id.ActivityViewPager));
        // Tab id 1 is the page id tested in onCreateOptionsMenu, onOptionsItemSelected and
        // shouldInterceptBack, and the default startMode.
        super.addTab(1, R.string.MediaPlayer, mediaPlayerView.getView());
        super.setHomeButtonEnabled(true);
        if (AppConfig.hasFullAccess)
            super.setNavigationMode(2);
        else
            super.setNavigationMode(0);

        // Opening or closing the drawer invalidates the options menu, so onCreateOptionsMenu runs
        // again and rebuilds it.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.DrawerOpen, R.string.DrawerClose) {
            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
            }
        };
        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.ZeroDriveCloudPlayer);
    }

    /**
     * Each setter call below names the interface it means by casting this, since the activity
     * implements many of them at once.
     */
    private void attachListeners() {
        navigationMenu.setListener(this);
        adController.setListener(this);
        mediaPlayerView.setToggleListener((ToggleListener) this);
        mediaPlayerView.setMarkerListener((MarkerListener) this);
        mediaPlayerView.setFileProgressListener((FileProgressListener) this);
        mediaPlayerView.setTrackListener((TrackListener) this);
        mediaPlayerView.setPlayerListener((CloudPlayerView.PlayerListener) this);
        mediaPlayerView.setDriveRefreshListener((DriveRefreshListener) this);
        mediaPlayerView.setDriveListener((DriveListener) this);
        mediaPlayerView.setFileActionListener((FileActionListener) this);
        mediaPlayerView.setOperationListener((OperationListener) this);
        playerService.setListener(this);
        playerReceiver.setController(this);
        playlistTimer.setListener(this);
        progressTimer.setListener(this);
    }

    /**
     * Only remoteDrives is sorted; localDrives keeps the order in which onSubmit added its drives.
     */
    private void sortAndRefresh() {
        Collections.sort(remoteDrives, driveComparator);
        mediaPlayerView.refreshDrives();
    }

    /**
     * The call state listener may report the current state before initViews has made the view.
     */
    private void pausePlayback() {
        if (mediaPlayerView != null) mediaPlayerView.pauseForCall();
    }

    private void resumePlayback() {
        if (mediaPlayerView != null) mediaPlayerView.resumeAfterCall();
    }

    /**
     * Runs on every playlistTimer tick. It acts only when AppConfig.networkConnected is set and no
     * download is in flight. An empty track list stops polling. If no track has a known pinned
     * drive, polling simply continues.
     */
    private void startPlaybackIfNeeded() {
        if (AppConfig.networkConnected && currentTrack == null) {
            ArrayList<Track> itemList = mediaPlayerView.getTracks();
            if (!itemList.isEmpty()) {
                Drive driveBuffer;
                Track trackBuffer = null;

                // first track not yet downloaded whose drive is known and usable
                for (Track track : itemList) {
                    driveBuffer = findDriveById(track.getDriveId());
                    if (driveBuffer != null && driveBuffer.isPinned()) {
                        track.setDrive(driveBuffer);
                        MediaFileHelper.validateCache(track, StorageUtils.getCacheFile(track));
                        if (track.isOwned()) continue;
                        trackBuffer = track;
                        break;
                    }
                }

                if (trackBuffer != null) {
                    // The cache is checked once more; if the track is owned by now, no operation
                    // starts and the next tick searches again.
                    MediaFileHelper.validateCache(trackBuffer, StorageUtils.getCacheFile(trackBuffer));

                    if (!trackBuffer.isOwned()) {
                        currentTrack = trackBuffer;
                        // Disc number 4 is set back to 0 in onOperationReceived when status 5
                        // arrives for this operation.
                        currentTrack.setDiscNumber(4);
                        TrackLists.applyProgress(currentTrack, 3, -1.0F);
                        // Operation built with mode 2; it is kept so later updates can be matched
                        // by id and so stopPlayback can delete it.
                        pendingOperation = TaskFactory.buildOperationWithMode(currentTrack, 2);
                        playerService.sendOperationStart(pendingOperation);
                        mediaPlayerView.refreshTrackState();
                    }
                }
            } else {
                stopPlayback();
            }
        }
    }

    private void startPlaylistPolling() {
        // Starts at step 0 and advances one step per tick; each tick calls onProgress, which calls
        // startPlaybackIfNeeded.
        playlistTimer.start(0, Integer.MAX_VALUE, 1);
    }

    /**
     * Also reached from onStopPolling, an empty track list, a lost network and onDestroy; clearing
     * both fields lets the next poll pick a new track.
     */
    private void stopPlayback() {
        playlistTimer.stop();

        if (pendingOperation != null) {
            playerService.sendOperationDelete(pendingOperation);

        }

        pendingOperation = null;
        currentTrack = null;
    }

    /**
     * Compares the banner's int height with the view's float ad height; when they differ the timer
     * stops and the space is reapplied, otherwise checks continue for up to 10 steps.
     */
    private void checkAdHeightChanged() {
        if (adController.getView().getHeight() != mediaPlayerView.getAdHeight()) {
            progressTimer.stop();
            updateAdSpace();
        }
    }

    /**
     * Linear search, local drives first and then remote ones; the first id match wins, and null is
     * returned when neither list has the id.
     */
    private Drive findDriveById(long driveId) {
        for (Drive drive : localDrives) {
            if (drive.getDriveId() == driveId)
                return drive;
        }

        for (Drive drive : remoteDrives) {
            if (drive.getDriveId() == driveId)
                return drive;
        }

        return null;
    }

    /**
     * Recursively links a tree: files whose parent matches are moved out of files into result,
     * registered under parent, then searched for their own children if pinned. Example: files [a
     * under P, b under a, c under Q] with a pinned gives [a] for P and [b] for a, and c stays in
     * files. Removing matched entries keeps any file from being assigned to two parents.
     */
    private ArrayList<DriveFile> collectChildFiles(DriveFile parent, ArrayList<DriveFile> files) {
        ArrayList<DriveFile> result = new ArrayList<>();
        for (DriveFile file : files) {
            if (com.privilia.mobile.android.zerodrive.util.TaskFactory.isSameFile(parent, file.getParent()))
                result.add(file);
        }

        fileLinker.putForFile(parent, result);
        files.removeAll(result);

        for (DriveFile file : result) {
            if (file.isPinned())
                collectChildFiles(file, files);
        }

        return result;
    }

    /**
     * Used for a newly added drive; a null drive sends nothing.
     */
    private void requestDriveLoad(Drive drive) {
        if (drive != null) {
            playerService.sendDrive(drive);
        }
    }

    /**
     * Used after an existing drive was edited; a null drive sends nothing.
     */
    private void requestDriveUnload(Drive drive) {
        if (drive != null) {
            playerService.updateDrive(drive);
        }
    }

    /**
     * Matches by drive id across both lists, not by object identity, so a fresh copy of a known
     * drive still counts as present.
     */
    private boolean containsDrive(Drive drive) {
        for (Drive inst : localDrives) {
            if (drive.getDriveId() == inst.getDriveId())
                return true;
        }

        for (Drive inst : remoteDrives) {
            if (drive.getDriveId() == inst.getDriveId())
                return true;
        }

        return false;
    }

    /**
     * Each action gets its own filter with CATEGORY_DEFAULT, and all filters point at the same
     * playerReceiver.
     */
    private void registerAction(String action) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        intentFilter.addAction(action);
        // Android 14 needs an export flag; the player's own actions come from this app.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(playerReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(playerReceiver, intentFilter);
    }

    /**
     * The next six methods serve PlayerBroadcastReceiver.Controller and turn received actions into
     * calls on the player view.
     */
    @Override
    public void repeat() {
        mediaPlayerView.toggleRepeat();
    }

    @Override
    public void onStartPolling() {
        startPlaylistPolling();
    }

    @Override
    public void onStopPolling() {
        stopPlayback();
    }

    /**
     * Action 2 is the exit confirmation raised in shouldInterceptBack. finishRequested is set before
     * finish so a later onResume does nothing.
     */
    @Override
    public void onPositive(ConfirmDialog dialog, int action) {
        dialog.dismiss();

        switch (action) {
            case 2:
                mediaPlayerView.stopPlayback();
                mediaPlayerView.setClosing(true);
                finishRequested = true;
                finish();
                break;
        }
    }

    @Override
    public void onStart(StepAnimator timer) {
    }

    @Override
    public void onStep(StepAnimator timer, int cycle) {
    }

    @Override
    public void onProgress(StepAnimator timer, int duration, int elapsedTime) {
        if (timer == playlistTimer) {
            startPlaybackIfNeeded();
        } else if (timer == progressTimer) {
            checkAdHeightChanged();
        }
    }

    @Override
    public void onDriveEditRequested(Drive drive) {
        selectedDrive = drive;
        mediaPlayerView.setSuspended(true);
        IntentLauncher.startDriveEdit(this, drive);
    }

    @Override
    public void onFileUpdated(DriveFile file) {
    }

    @Override
    public void onFileProgress(DriveFile file, int downloadProgress) {
        playerService.syncFile(file, downloadProgress);
    }

    @Override
    public void onTrackSelected(Track track) {
        track.setDrive(findDriveById(track.getDriveId()));
    }

    @Override
    public void onNavigationItemSelected(VersionInfo item) {
        navigationMenu.clearSelection();

        switch (item.getId()) {
            case 2:
                // Items 2 and 6 open another screen and suspend the view; only onActivityResult
                // sets it back to unsuspended.
                mediaPlayerView.setSuspended(true);
                IntentLauncher.startSettings(this);
                drawerLayout.closeDrawers();
                break;
            case 3:
                StorageUtils.shareApp(this, StorageUtils.getStoreUrl(getApplicationInfo().packageName), getResources().getString(R.string.ShareAndroidAppTitle), getResources().getString(R.string.Choice), getResources().getString(R.string.ZeroDriveAbout));
                drawerLayout.closeDrawers();
                break;
            case 4:
                StorageUtils.openStorePage(this, getApplicationInfo().packageName);
                drawerLayout.closeDrawers();
                break;
            case 5:
                TourDialog tour = new TourDialog(this);
                // Starts the tour at 1, while onFirstTick starts it at 0.
                tour.show(1, true);
                drawerLayout.closeDrawers();
                break;
            case 6:
                mediaPlayerView.setSuspended(true);
                IntentLauncher.startAbout(this);
                drawerLayout.closeDrawers();
                break;
        }
    }

    @Override
    public void onConnected(ActivityType activityType) {
        if (activityType != ActivityType.Player) {
        }
    }

    @Override
    public void onPortAssigned(ActivityType activityType, int port) {
        if (activityType == ActivityType.Player) {
            AppConfig.mediaServerPort = port;
        }
    }

    /**
     * Updates an existing drive in place with copyFrom, so tracks that already hold that Drive
     * object see the change; a drive with an unknown id is ignored here, because only onSubmit
     * adds drives.
     */
    @Override
    public void onDriveReceived(ActivityType activityType, Drive drive) {
        if (activityType == ActivityType.Player && drive != null) {
            // Ids at or below Drive.TEMP_ID belong to local drives, the same split that onSubmit
            // uses.
            if (drive.getDriveId() <= Drive.TEMP_ID) {
                for (Drive inst : localDrives) {
                    if (inst.getDriveId() == drive.getDriveId()) {
                        inst.copyFrom(drive);
                        break;
                    }
                }
            } else {
                for (Drive inst : remoteDrives) {
                    if (inst.getDriveId() == drive.getDriveId()) {
                        inst.copyFrom(drive);
                        break;
                    }
                }
            }

            Collections.sort(remoteDrives, driveComparator);

            mediaPlayerView.updateDrives();
        }
    }

    @Override
    public void onFileSelected(ActivityType activityType, DriveFile file) {
        if (activityType == ActivityType.Player) {
            mediaPlayerView.updateFile(file);
        }
    }

    @Override
    public void onFilesSelected(ActivityType activityType, DriveFile parentFile, ArrayList<DriveFile> itemList) {
        if (activityType == ActivityType.Player) {
            for (DriveFile file : itemList) {
                file.setIconUrl(StorageUtils.buildPath(file, false));
            }

            fileLinker.putForFile(parentFile, itemList);
            mediaPlayerView.showFiles(parentFile, itemList);
        }
    }

    /**
     * The view gets the update first and returns true when it handled it; otherwise only the
     * pending operation matches, and every other id is ignored.
     */
    @Override
    public void onOperationReceived(ActivityType activityType, OperationData operation) {
        if (activityType == ActivityType.Player) {
            long operationId = operation.getOperationId();
            int type = operation.getStatus();
            float percentage = operation.getProgress();
            int processedCount = operation.getSuccessCount();
            int ignoredCount = operation.getSkippedCount();

            if (!mediaPlayerView.onOperationProgress(operationId, type, percentage, processedCount, ignoredCount)) {
                if (pendingOperation != null && pendingOperation.getOperationId() == operationId) {
                    Track objectInst = (Track) pendingOperation.getSourceFile();
                    TrackLists.applyProgress(objectInst, type, percentage);

                    // Status 4 removes the track from the view and status 5 hides it. Both clear
                    // pendingOperation and currentTrack so the next poll can move on; any other
                    // status keeps waiting on the same operation.
                    switch (type) {
                        case 4:
                            mediaPlayerView.onTrackRemoved(objectInst);
                            pendingOperation = null;

                            if (currentTrack != null) {
                                TrackLists.resetTrackState(currentTrack);
                                MediaFileHelper.releaseTrack(currentTrack);
                                MediaFileHelper.classifyTrack(currentTrack);
                            }

                            currentTrack = null;
                            break;
                        case 5:
                            objectInst.setHidden(true);
                            pendingOperation = null;

                            if (currentTrack != null) {
                                currentTrack.setDiscNumber(0);
                                TrackLists.resetTrackState(currentTrack);
                                MediaFileHelper.releaseTrack(currentTrack);
                                MediaFileHelper.classifyTrack(currentTrack);
                            }

                            currentTrack = null;
                            break;
                    }

                    // The float progress is truncated, so for example 57.9 is shown as 57.
                    mediaPlayerView.setDownloadProgress(type, (int) (percentage));
                    mediaPlayerView.refreshTrackState();
                }
            }
        }
    }

    /**
     * Adds only drives whose id is not yet known; each new drive goes to a list by its id, and the
     * view gets the lists only when something was added. The lists are not sorted here.
     */
    @Override
    public void onSubmit(ActivityType activityType, ArrayList<Drive> itemList) {
        if (activityType == ActivityType.Player) {
            boolean dataAdded = false;

            for (Drive drive : itemList) {
                if (!containsDrive(drive)) {
                    if (drive.getDriveId() <= Drive.TEMP_ID)
                        localDrives.add(drive);
                    else
                        remoteDrives.add(drive);

                    dataAdded = true;
                }
            }
            if (dataAdded) {
                mediaPlayerView.setLocalDrives(localDrives);
                mediaPlayerView.setRemoteDrives(remoteDrives);
            }
        }
    }

    @Override
    protected void onNetworkStateChanged(boolean available, boolean connected, boolean connecting, int type, String typeName, int subtype, String subtypeName) {
        // A connection still being set up already counts as connected, so polling starts at once.
        AppConfig.networkConnected = connected || connecting;
        AppConfig.networkType = type;
        AppConfig.networkSubtype = subtype;

        if (AppConfig.networkConnected) {
            startPlaylistPolling();

            if (adController != null)
                adController.resume();
        } else {
            stopPlayback();

            if (adController != null)
                adController.pause();
        }

        // The track list is cleared on every change, whether the network came up or went down.
        mediaPlayerView.clearTrackList();
    }

    @Override
    public void onNegative(ConfirmDialog dialog, int action) {
        dialog.dismiss();

        switch (action) {
            // Declining the exit keeps the activity alive and moves the task to the background
            // instead of finishing.
            case 2:
                super.moveTaskToBack(true);
                break;
        }
    }

    @Override
    public void onFinish(StepAnimator timer) {
    }

    @Override
    public void onDriveDeleteRequested(Drive drive) {
        drive.setFavorite(true);
        playerService.removeDrive(drive);
        remoteDrives.remove(drive);
        sortAndRefresh();
    }

    @Override
    public void onFileSelected(DriveFile file) {
        playerService.syncFile(file, 1);
    }

    @Override
    public void onTrackChanged(Track track) {
        if (currentTrack == track) {
            playerService.sendOperationDelete(pendingOperation);
            pendingOperation = null;
            MediaFileHelper.classifyTrack(currentTrack);
            TrackLists.resetTrackState(currentTrack);
            currentTrack = null;
            mediaPlayerView.refreshTrackState();
        }

        startPlaylistPolling();
    }

    @Override
    public void onDisconnected(ActivityType activityType) {
        if (activityType != ActivityType.Player) {
        }
    }

    @Override
    public void onFileDeleted(ActivityType activityType, DriveFile file) {
        if (activityType == ActivityType.Player) {
            mediaPlayerView.updateFile(file);
        }
    }

    @Override
    public void onFileListChanged(ActivityType activityType, DriveFile parentFile, ArrayList<DriveFile> itemList) {
        if (activityType == ActivityType.Player) {
            for (DriveFile file : itemList) {
                file.setIconUrl(StorageUtils.buildPath(file, false));
            }

            // A copy is passed so collectChildFiles can remove entries while linking children, and
            // showFileTree still receives the full itemList.
            ArrayList<DriveFile> remaining = new ArrayList<>();
            remaining.addAll(itemList);
            collectChildFiles(parentFile, remaining);
            mediaPlayerView.showFileTree(parentFile, itemList);
        }
    }

    @Override
    public void onOperationsReceived(ActivityType activityType, ArrayList<OperationData> itemList) {
        if (activityType != ActivityType.Player) {
        }
    }

    @Override
    public void onAdShown() {
        progressTimer.start(0, 10, 1);
    }

    @Override
    public void onFileCopied(DriveFile file) {
        playerService.sendFile(file);
    }

    @Override
    public void onTracksReceived(ActivityType activityType, ArrayList<Track> tracks) {
        if (activityType == ActivityType.Player) {
            mediaPlayerView.setTrackList(tracks);

            // assess files
            boolean isPlayable = false;

            for (Track track : tracks) {
                if (!track.isOwned()) {
                    isPlayable = true;
                    break;
                }
            }

            if (isPlayable)
                startPlaylistPolling();
        }
    }

    @Override
    public void onFileMoved(DriveFile file) {
    }

    @Override
    public void onOperationStarted(OperationData data) {
        playerService.sendOperation(data);
    }

    @Override
    public void onFilesLoaded(ActivityType activityType, ArrayList<DriveFile> itemList) {
        if (activityType == ActivityType.Player) {
            // Loaded files are turned into tracks and added to the existing list, then judged the
            // same way as in onTracksReceived.
            ArrayList<Track> allItemsInst = TrackLists.toTracks(itemList);
            mediaPlayerView.appendTracks(allItemsInst);

            // assess files
            boolean isPlayable = false;

            for (Track track : allItemsInst) {
                if (!track.isOwned()) {
                    isPlayable = true;
                    break;
                }
            }

            if (isPlayable)
                startPlaylistPolling();
        }
    }

    @Override
    public void onControlsChanged(boolean locked) {
        if (locked) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
            }
        } else {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    @Override
    protected boolean shouldShowMenuItem(int action) {
        boolean result = false;

        return result;
    }

    @Override
    protected void onPageChanged(int selection) {
        super.invalidateOptionsMenu();
    }

    @Override
    protected void initContent() {
    }

    @Override
    public void onOperationFinished(OperationData data) {
        playerService.removeOperation(data);
    }

    @Override
    public void onTitleChanged(String title) {
        super.setTitle(title);
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void onAdClosed() {
    }

    @Override
    public void onAdChanged() {
        progressTimer.start(0, 10, 1);
    }

    @Override
    public void finish() {
        if (notLoggedIn) {
            super.finish();
        } else {
            playerService.hideProgressNotification();
            super.finish();
        }
    }

    protected void onNetworkUnavailable() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (notLoggedIn) {
            finish();
        } else {
            switch (requestCode) {
                // Request 11 is the drive editor. A returned drive is set pinned, online, starred
                // and not shared, then either added as new with a time-based id or copied into
                // selectedDrive. selectedDrive is cleared whatever the result code.
                case 11:
                    if (resultCode == Activity.RESULT_OK) {
                        Drive module = data.getExtras().getParcelable("Drive");
                        if (module == null) return;

                        module.setPinned(true);
                        module.setOffline(false);
                        module.setStarred(true);
                        module.setShared(false);

                        if (selectedDrive == null) {
                            module.setDriveId(System.currentTimeMillis());
                            remoteDrives.add(module);
                            requestDriveLoad(module);
                        } else {
                            selectedDrive.copyFrom(module);
                            // The editor's copy, not selectedDrive, is sent to the client, after
                            // its values were copied into the stored instance.
                            requestDriveUnload(module);
                        }

                        sortAndRefresh();
                    }

                    selectedDrive = null;
                    break;
                // Request 12 reloads settings, restarts polling and lets the view apply the new
                // settings.
                case 12:
                    AppConfig.settings.load(this);
                    startPlaylistPolling();
                    mediaPlayerView.reloadSettings();
                    break;
            }

            // Runs for every request code, ending the suspension set before the other screen was
            // opened.
            mediaPlayerView.setSuspended(false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation can change the banner height, so the space reserved in the player view is
        // recomputed.
        updateAdSpace();
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_media_player_view);

        // Without Play Services only the layout is set; no database, client or receiver is
        // created.
        if (!StorageUtils.checkPlayServices(this)) {
            notLoggedIn = true;
            return;
        }

        // The SQLCipher native libraries must be loaded before LibraryDatabase opens its file.
        SQLiteDatabase.loadLibs(this);
        database = new LibraryDatabase(this, "ZeroDrive.sql");
        StorageUtils.resetTrackDuration(this, database);
        StorageUtils.checkDataVersion(this);

        initSettings();
        initViews();
        attachListeners();
        playerService.bind(this, false);

        // Files passed in the launching intent, a list and a single file, are merged and played at
        // once, and the task is moved to the background.
        Bundle savedData = getIntent().getExtras();
        if (savedData != null) {
            ArrayList<DriveFile> items = new ArrayList<>();
            ArrayList<DriveFile> itemList = savedData.getParcelableArrayList("DriveFileList");
            if (itemList != null) items.addAll(itemList);
            DriveFile item = savedData.getParcelable("DriveFile");
            if (item != null) items.add(item);

            if (items.size() > 0) {
                ArrayList<Track> aitem = TrackLists.toTracks(items);
                mediaPlayerView.resetPlaylist();
                mediaPlayerView.playTracks(aitem);
                startMode = 1;
                super.moveTaskToBack(true);
            }
        }

        super.setDelays(startDelay, intervalTime);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true even when notLoggedIn, which then shows an empty menu.
        if (notLoggedIn) {

        } else {
            getMenuInflater().inflate(R.menu.player, menu);
            MenuItem obj = menu.findItem(R.id.PlayerMenuPlayer);

            switch (super.getCurrentPageId()) {
                // On the player page the item that opens the player is hidden.
                case 1:
                    obj.setVisible(false);
                    break;
            }
        }


        return true;
    }

    @Override
    protected void onDestroy() {
        if (notLoggedIn) {
            super.onDestroy();
        } else {
            if (database != null) database.close();
            database = null;

            unregisterPlayerReceiver();
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

            playerService.clearDownloadQueue();
            playerService.unbind(this);
            stopPlayback();
            playbackSession.stop();

            if (mediaPlayerView != null) mediaPlayerView.stopPlayback();
            mediaPlayerView.release();
            adController.destroy();
            progressTimer.stop();

            super.onDestroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the item first, so the home button opens or closes the drawer
        // before any page handling.
        if (actionBarDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        } else {
            switch (super.getCurrentPageId()) {
                case 1:
                    return mediaPlayerView.onMenuItemSelected(item);
                default:
                    return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (notLoggedIn) {
        } else {
            // The network receiver is dropped while paused and registered again in onResume, so no
            // network changes are handled in between.
            super.unregisterNetworkReceiver();
            playbackSession.pause();
            adController.pause();
            mediaPlayerView.onHostPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (notLoggedIn) {
        } else {
            // After a finish has been requested the player, ads and network receiver are not
            // resumed.
            if (!finishRequested) {
                playbackSession.resume();
                mediaPlayerView.onHostResume();
                adController.resume();
                super.registerNetworkReceiver();
            }
        }
    }

    /**
     * Runs after the delays set at the end of onCreate; it selects the startMode page, starts
     * polling, sets up playbackSession on the ad layout and shows the tour from step 0.
     */
    @Override
    protected void onFirstTick() {
        mediaPlayerView.onResumeView();
        super.selectPageById(startMode);
        startPlaylistPolling();
        playbackSession.init(this, findViewById(R.id.AdLinearLayout));

        TourDialog tour = new TourDialog(this);
        tour.show(0, true);
    }

    @Override
    public void onToggle(boolean locked) {
        // Locking hides the action bar and banner and makes the window fullscreen; unlocking
        // undoes all three.
        if (locked) {
            super.setActionBarShown(false);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            adController.hide();
        } else {
            super.setActionBarShown(true);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            adController.show();
        }
    }

    @Override
    protected boolean shouldInterceptBack() {
        if (notLoggedIn) return false;
        if (drawerLayout.isDrawerOpen(navigationMenu.getView())) {
            drawerLayout.closeDrawers();
            return true;
        } else {
            switch (super.getCurrentPageId()) {
                case 1:
                    if (mediaPlayerView.handleBack()) return true;
                    break;
            }

            if (mediaPlayerView.isPlaying()) {
                super.showDialog(2, R.string.Exit, R.string.ExitMediaPlayerQuestion);
                return true;
            } else {
                finishRequested = true;
                mediaPlayerView.setClosing(true);
                return false;
            }
        }
    }

    @Override
    public void pause() {
        mediaPlayerView.stopAndNotify();
    }

    @Override
    public void resume() {
        mediaPlayerView.resetAndAdvance();
    }

    @Override
    public void play() {
        mediaPlayerView.resetAndAdvance();
    }

    @Override
    public void next() {
        mediaPlayerView.playNextTrack();
    }

    @Override
    public void onAddDriveRequested() {
        mediaPlayerView.setSuspended(true);
        IntentLauncher.startDriveEdit(this, (Drive) null);
    }

    @Override
    public void previous() {
        mediaPlayerView.playPreviousTrack();
    }
}
