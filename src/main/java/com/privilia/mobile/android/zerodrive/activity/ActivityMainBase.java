/*
 * Runs the app's main screen: a two-page pager, a navigation drawer, a path choice panel and an ad
 * strip. Page 0 shows drive files through DriveFileView and page 1 shows the operation list
 * through DriveOperationView; a subclass supplies only the drive count limits. User actions in the
 * views become OperationData or Drive messages sent to OperationClient, such as picking files,
 * taking a photo or editing drives. The client's callbacks, acted on only when tagged
 * ActivityType.Main, feed drives, files and operation progress back into the views. Drives live in
 * two lists split by id at Drive.TEMP_ID, and the ready and operationsReady flags gate when those
 * lists reach the views. When the Play Services check fails, finishing is set and the lifecycle
 * methods skip work on the views and service, which were never created.
 */
package com.privilia.mobile.android.zerodrive.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.privilia.mobile.android.ads.view.AdViewController;
import com.privilia.mobile.android.util21.c.ActionListener;
import com.privilia.mobile.android.util21v7.activity.BaseDialogNetworkDetectActionBarActivity;
import com.privilia.mobile.android.util21v7.callback.Marker;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.data.OperationData;
import com.privilia.mobile.android.zerodrive.data.Track;
import com.privilia.mobile.android.zerodrive.data.VersionInfo;
import com.privilia.mobile.android.zerodrive.tour.TourDialog;
import com.privilia.mobile.android.zerodrive.listeners.DriveListener;
import com.privilia.mobile.android.zerodrive.listeners.DriveRefreshListener;
import com.privilia.mobile.android.zerodrive.listeners.FileAddListener;
import com.privilia.mobile.android.zerodrive.listeners.FileProgressListener;
import com.privilia.mobile.android.zerodrive.listeners.OperationListener;
import com.privilia.mobile.android.zerodrive.listeners.OperationsListener;
import com.privilia.mobile.android.zerodrive.listeners.ToggleListener;
import com.privilia.mobile.android.zerodrive.service.OperationClient;
import com.privilia.mobile.android.zerodrive.service.OperationClient.ActivityType;
import com.privilia.mobile.android.zerodrive.comparator.DriveComparator;
import com.privilia.mobile.android.zerodrive.util.AdHelper;
import com.privilia.mobile.android.zerodrive.util.AppConfig;
import com.privilia.mobile.android.zerodrive.util.BitmapCache;
import com.privilia.mobile.android.zerodrive.util.FileFilter2;
import com.privilia.mobile.android.zerodrive.util.IntentLauncher;
import com.privilia.mobile.android.zerodrive.util.MediaFileHelper;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;
import com.privilia.mobile.android.zerodrive.view.DriveFileView;
import com.privilia.mobile.android.zerodrive.view.DriveOperationView;
import com.privilia.mobile.android.zerodrive.view.NavigationListPanel;
import com.privilia.mobile.android.zerodrive.view.PathChoicePanel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public abstract class ActivityMainBase
        extends BaseDialogNetworkDetectActionBarActivity
        implements ActionListener, Marker,
        OperationsListener, DriveListener, DriveRefreshListener,
        ToggleListener, FileAddListener, OperationListener, FileProgressListener,
        OperationClient.OperationListener, DriveOperationView.OperationListener,
        NavigationListPanel.NavigationItemListener, PathChoicePanel.PathChoiceListener {
    /**
     * Page 0's view; the switches on getCurrentPageId send touch, menu and back events to it while
     * that page shows.
     */
    private DriveFileView mainView;
    private DriveOperationView operationListView;
    private OperationClient driveService;
    /**
     * Set at the end of initViews. Together with operationsReady it gates loadDriveLists, and
     * shouldShowMenuItem hides every item while it is false.
     */
    private boolean ready = false;
    /**
     * True between onConnected and onDisconnected for ActivityType.Main.
     */
    private boolean operationsReady = false;
    private DriveComparator driveComparator;
    /**
     * Drawer entries built in initState; their ids are the cases of onNavigationItemSelected.
     */
    private ArrayList<VersionInfo> navigationItems = new ArrayList<>();
    /**
     * Drives with ids up to Drive.TEMP_ID. onSubmit and onDriveReceived keep this split, and
     * sortDrives leaves this list in arrival order.
     */
    private ArrayList<Drive> smallDrives = new ArrayList<>();
    /**
     * Drives with ids above Drive.TEMP_ID, plus every drive created through the edit screen;
     * sortDrives keeps it ordered by driveComparator.
     */
    private ArrayList<Drive> largeDrives = new ArrayList<>();
    private BitmapCache driveStore;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationListPanel navigationView;
    private PathChoicePanel pathChoiceView;
    private AdViewController adView;
    private FileFilter2 pathSettings;
    /**
     * Written in onPause and reapplied in onResume, so the orientation chosen in onFirstTick
     * survives a pause.
     */
    private int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    private PowerManager.WakeLock wakeLock;
    private BroadcastReceiver shareUrlReceiver;
    /**
     * Set before opening the settings, about or drive edit screens, and cleared in
     * onActivityResult. While it is set, onPause and onResume leave the progress notification
     * alone.
     */
    private boolean launchingExternal = false;
    /**
     * choiceFlag and choiceType are set in onPositionToggled and read when the picker or camera
     * returns. choiceFlag picks the target folder through mainView.getSelectedFile, and choiceType
     * is handed to MediaFileHelper.resolveFile.
     */
    private boolean choiceFlag;
    private int choiceType;
    /**
     * Non-null while the edit screen works on an existing drive; null means the edit result is a
     * new drive. Cleared in onActivityResult once an edit result is handled.
     */
    private Drive pendingDrive;
    /**
     * The file the camera writes into. It is created in onPositionToggled, and handleCameraResult
     * deletes it if capture fails.
     */
    private File cameraFile;
    private AdHelper adHelper = new AdHelper();
    /**
     * Set in onCreate when StorageUtils.checkPlayServices fails. After that the views, service
     * client and receiver are never created, so the lifecycle methods test this flag before
     * touching them.
     */
    private boolean finishing = false;

    /**
     * Implemented by subclasses; the returned array is stored in AppConfig.driveCountLimits.
     */
    protected abstract int[] getDriveCountLimits();

    /**
     * Must run before initState and initViews so the limits are published before any view reads
     * AppConfig.
     */
    private void publishDriveCountLimits() {
        AppConfig.driveCountLimits = getDriveCountLimits();
    }

    private void initPlaceholder() {

    }

    /**
     * Sets process-wide StorageUtils and AppConfig values, creates the service client, comparator
     * and caches, and fills the drawer entries. It copies the inherited metrics into AppConfig, so
     * it runs after super.onCreate.
     */
    private void initState() {
        StorageUtils.debug = false;
        StorageUtils.verbose = true;
        StorageUtils.appName = "ZeroDrive";
        // Settings are loaded again in onActivityResult when request code 12 returns.
        AppConfig.settings.load(this);
        AppConfig.isTablet = getResources().getBoolean(R.bool.tablet);
        driveComparator = new DriveComparator(this);
        // The client tags every callback with an ActivityType, and the tagged callbacks below act
        // only on those tagged Main.
        driveService = new OperationClient(ActivityType.Main);
        AppConfig.displayMetrics = metrics;
        pathSettings = new FileFilter2();
        // Shared with the file view through setCache, then cleared and dropped in onDestroy.
        driveStore = new BitmapCache();
        PowerManager pm = ((PowerManager) getSystemService(POWER_SERVICE));
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "BackLight");
        // Ids 0 to 6 are the cases handled in onNavigationItemSelected.
        navigationItems.add(new VersionInfo(0, R.string.CloudList, R.drawable.ic_cloud_white_32));
        navigationItems.add(new VersionInfo(1, R.string.OperationList, R.drawable.ic_cloud_transfer_white_32));
        navigationItems.add(new VersionInfo(2, R.string.Setting, R.drawable.ic_action_settings));
        navigationItems.add(new VersionInfo(3, R.string.Share, R.drawable.ic_action_share));
        navigationItems.add(new VersionInfo(4, R.string.Rate, R.drawable.google_play_store_96));
        navigationItems.add(new VersionInfo(5, R.string.Tour, R.drawable.ic_help_outline_white));
        navigationItems.add(new VersionInfo(6, R.string.About, R.drawable.ic_info_outline_white));
        StorageUtils.initStorageIfNeeded(this);
    }

    /**
     * Needs setContentView to have run, since every view is found by id. The page ids 0 and 1
     * registered here are the values getCurrentPageId returns throughout the class.
     */
    private void initViews() {
        adView = new AdViewController(this, (LinearLayout) findViewById(R.id.AdLinearLayout));
        adView.setTimeout(AppConfig.timeoutSeconds);
        adView.setAdUnit("YOUR_AD_UNIT_ID", AppConfig.hashes);
        adView.build();
        adView.load();
        drawerLayout = (DrawerLayout) findViewById(R.id.MainNavigationDrawerLayout);
        navigationView = new NavigationListPanel(this, (ListView) findViewById(R.id.MainNavigationListView));
        navigationView.setItems(navigationItems);
        navigationView.refresh();
        // The file view and the path choice panel share one FileFilter2 instance as their file
        // settings.
        mainView = new DriveFileView(this, StorageUtils.inflate(this, R.layout.main_view), pathSettings);
        mainView.setCache(driveStore);
        operationListView = new DriveOperationView(this, StorageUtils.inflate(this, R.layout.drive_file_operation_list_view));
        pathChoiceView = new PathChoicePanel(this, findViewById(R.id.PathChoiceLinearLayout));
        pathChoiceView.setFileProvider(pathSettings);
        // A data Uri in the launching intent preloads the path choice panel, which is shown only
        // when the Uri resolved to a file.
        Uri localUri = getIntent().getData();
        if (localUri != null) {
            pathChoiceView.setFileFromUri(localUri);
            if (pathChoiceView.hasFile()) {
                pathChoiceView.showPanel();
            } else {
                pathChoiceView.hidePanel();
            }
        }
        // The tab ids match the page cases used in dispatchTouchEvent, onPageChanged,
        // shouldShowMenuItem, onOptionsItemSelected and shouldInterceptBack.
        super.setupPager((ViewPager) findViewById(R.id.ActivityViewPager));
        super.addTab(0, R.string.CloudList, mainView.getView());
        super.addTab(1, R.string.OperationList, operationListView.getView());
        super.setHomeButtonEnabled(true);
        // Tablets show the pages as action bar tabs; phones use standard navigation mode.
        if (AppConfig.isTablet) {
            super.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        } else {
            super.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
        // Opening or closing the drawer rebuilds the options menu, so shouldShowMenuItem runs
        // again against the new state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.DrawerOpen, R.string.DrawerClose) {
            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                ActivityMainBase.this.invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                ActivityMainBase.this.invalidateOptionsMenu();
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.ZeroDriveCloudManager);
        // From here on, loadDriveLists and shouldShowMenuItem treat the views as usable.
        ready = true;
    }

    /**
     * Registers this activity on each view and on the service client; each cast names which
     * implemented interface a registration uses. Must follow initState and initViews, which create
     * the targets, and must precede the service bind so callbacks have a receiver.
     */
    private void bindListeners() {
        navigationView.setListener(this);
        mainView.setOperationsListener((OperationsListener) this);
        mainView.setDriveCallback((DriveListener) this);
        mainView.setPreviewListener((FileProgressListener) this);
        mainView.setListListener((FileAddListener) this);
        mainView.setDriveListener((DriveRefreshListener) this);
        mainView.setFileListener((OperationListener) this);
        mainView.setSelectionListener((ToggleListener) this);
        operationListView.setResultListener((Marker) this);
        operationListView.setOperationListener((DriveOperationView.OperationListener) this);
        operationListView.setListener((ActionListener) this);
        driveService.setListener((OperationClient.OperationListener) this);
        pathChoiceView.setFolderListener((FileProgressListener) this);
        pathChoiceView.setListener((PathChoicePanel.PathChoiceListener) this);
    }

    /**
     * Pushes both drive lists to the file view and the path choice panel, then sorts and
     * refreshes. It does nothing until the views exist (ready) and the Main client has connected
     * (operationsReady).
     */
    private void loadDriveLists() {
        if (ready && operationsReady) {
            mainView.setDrives(smallDrives);
            mainView.updateDrives(largeDrives);
            pathChoiceView.setDrives(smallDrives);
            pathChoiceView.addDrives(largeDrives);
            sortDrives();
        }
    }

    /**
     * Only largeDrives is sorted; afterwards both views are asked to refresh their drive display.
     */
    private void sortDrives() {
        Collections.sort(largeDrives, driveComparator);
        mainView.refreshAll();
        pathChoiceView.refreshDriveList();
    }

    /**
     * Turns a picked content Uri into a DriveFile, resolved with the choiceType recorded in
     * onPositionToggled, and queues it with mode 4. A null Uri queues nothing.
     */
    private void addUriOperation(Uri fileUri, long syncMode, DriveFile targetFolder, String file) {
        if (fileUri != null) {
            addOperation(MediaFileHelper.resolveFile(this, fileUri, choiceType), syncMode, targetFolder, file, 4);
        }
    }

    /**
     * Copies the source file's drive, path, title and time, and the target folder's drive and
     * name, into a new operation. It then hands it to updateOperation, which queues it as waiting.
     * The id is the current time in milliseconds. The mode becomes the result code: 4 for picked
     * files, 5 for camera shots. A null source file queues nothing.
     */
    private void addOperation(DriveFile sourceFile, long syncMode, DriveFile targetFolder, String file, int mode) {
        if (sourceFile != null) {
            OperationData operation = new OperationData();
            operation.setOperationId(System.currentTimeMillis());
            operation.setResultCode(mode);
            operation.setSourceDrive(sourceFile.getDrive());
            operation.setSourceFile(sourceFile);
            operation.setNote(StorageUtils.buildPath(sourceFile, false));
            operation.setMessage(sourceFile.getTitle());
            operation.setTotalBytes(sourceFile.getModifiedTime());
            operation.setTotalBytes(sourceFile.getModifiedTime());
            operation.setLastUpdate(sourceFile.getModifiedTime());
            operation.setCompleted(false);
            operation.setTargetDrive(targetFolder.getDrive());
            operation.setTargetFile(targetFolder);
            operation.setSourceName(targetFolder.getName());
            operation.setFolder(file);
            updateOperation(operation);
        }
    }

    @Override
    protected void onQuerySubmitted(String query) {

    }

    @Override
    protected void onDelayedQueryChange(String query) {

    }

    /**
     * Runs for request code 21 with RESULT_OK. The target folder and its path are read once and
     * shared by every picked item.
     */
    private void handleIntent(Intent data) {
        if (data != null) {
            DriveFile targetFile = mainView.getSelectedFile(choiceFlag);
            String file = StorageUtils.buildPath(targetFile, true);
            // Each item gets its own value. For example, three clip items starting at T get T, T+1
            // and T+2, and a lone data Uri gets T.
            long timeData = System.currentTimeMillis();
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                int count = clipData.getItemCount();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        addUriOperation(clipData.getItemAt(i).getUri(), timeData++, targetFile, file);
                    }
                }
            }
            // The single data Uri is read only when the clip data holds no items. A null Uri is
            // skipped by addUriOperation.
            if (clipData == null || clipData.getItemCount() == 0) {
                Uri uri = data.getData();
                addUriOperation(uri, timeData++, targetFile, file);
            }
            super.invalidateOptionsMenu();
        }
    }

    /**
     * New drives reach the service through sendDrive here, and edited ones through updateDrive in
     * stopDrive; both skip null.
     */
    private void startDrive(Drive drive) {
        if (drive != null) {
            driveService.sendDrive(drive);
        }
    }

    private void stopDrive(Drive drive) {
        if (drive != null) {
            driveService.updateDrive(drive);
        }
    }

    /**
     * Runs for request code 22. A failed or cancelled capture deletes the file the camera was
     * given. A successful one becomes an operation into the selected folder with mode 5. Nothing
     * happens if no capture was started.
     */
    private void handleCameraResult(boolean success) {
        if (cameraFile != null) {
            if (!success) {
                cameraFile.delete();
            } else {
                DriveFile targetFile = mainView.getSelectedFile(choiceFlag);
                String file = StorageUtils.buildPath(targetFile, true);
                long timete = System.currentTimeMillis();
                addOperation(MediaFileHelper.fromLocalFile(cameraFile), timete, targetFile, file, 5);
            }
        }
    }

    /**
     * Matches by drive id alone across both lists; onSubmit uses it to skip drives already known.
     */
    private boolean containsDrive(Drive drive) {
        for (Drive next : smallDrives) {
            if (drive.getDriveId() == next.getDriveId()) {
                return true;
            }
        }
        for (Drive next : largeDrives) {
            if (drive.getDriveId() == next.getDriveId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * File changes from the file view are forwarded to the service unchanged.
     */
    @Override
    public void onFileUpdated(DriveFile fileItem) {
        driveService.sendFile(fileItem);
    }

    /**
     * Records the chosen target and source type for the result handlers, then launches something
     * by screen value: 0 the camera, 1 a picker for images, 2 audio, 3 video, 4 any type. Any
     * other value launches nothing but still overwrites the recorded choice.
     */
    @Override
    public void onPositionToggled(int screen, boolean flag) {
        choiceFlag = flag;
        choiceType = screen;
        switch (screen) {
            case 0:
                // The capture file sits in the app's external cache and is named after the current
                // time, as "<millis>.jpg".
                cameraFile = new File(getExternalCacheDir(), String.format("%d.jpg", System.currentTimeMillis()));
                IntentLauncher.startImageCapture(this, cameraFile);
                break;
            case 1:
                IntentLauncher.startFilePicker(this, "image/*");
                break;
            case 2:
                IntentLauncher.startFilePicker(this, "audio/*");
                break;
            case 3:
                IntentLauncher.startFilePicker(this, "video/*");
                break;
            case 4:
                IntentLauncher.startFilePicker(this, "*/*");
                break;
        }
    }

    @Override
    public void onFileProgress(DriveFile driveFile, int mode) {
        driveService.syncFile(driveFile, mode);
    }

    /**
     * Remembering the drive lets the edit result in onActivityResult copy changes into it instead
     * of adding a new drive.
     */
    @Override
    public void onDriveEditRequested(Drive drive) {
        pendingDrive = drive;
        launchingExternal = true;
        IntentLauncher.startDriveEdit(this, drive);
    }

    /**
     * Status 2 (set waiting by Start) retries and status 1 (set stopped by Stop) cancels. Any other
     * status is ignored.
     */
    public void onOperationAction(OperationData operation) {
        switch (operation.getStatus()) {
            case 2:
                driveService.retryOperation(operation.getSourceDrive().getType(), operation.getOperationId());
                break;
            case 1:
                driveService.cancelOperation(operation.getSourceDrive().getType(), operation.getOperationId());
                break;
        }
    }

    /**
     * Previews and the drawer highlight are cleared first, for every item. Ids 0 and 1 switch
     * pages, and 2 and 6 open screens with launchingExternal set. 3 shares the store link, 4 opens
     * the store page and 5 shows the tour. Each of these closes the drawer; unknown ids do
     * nothing.
     */
    @Override
    public void onNavigationItemSelected(VersionInfo item) {
        mainView.clearPreviews();
        navigationView.clearSelection();
        switch (item.getId()) {
            case 0:
                super.selectPageById(0);
                drawerLayout.closeDrawers();
                break;
            case 1:
                super.selectPageById(1);
                drawerLayout.closeDrawers();
                break;
            case 2:
                launchingExternal = true;
                IntentLauncher.startSettings(this);
                drawerLayout.closeDrawers();
                break;
            case 3:
                // Shares this package's store URL with the share title, chooser text and about
                // text from resources.
                StorageUtils.shareApp(
                        this,
                        StorageUtils.getStoreUrl(getApplicationInfo().packageName),
                        getResources().getString(R.string.ShareAndroidAppTitle),
                        getResources().getString(R.string.Choice),
                        getResources().getString(R.string.ZeroDriveAbout)
                );
                drawerLayout.closeDrawers();
                break;
            case 4:
                StorageUtils.openStorePage(this, getApplicationInfo().packageName);
                drawerLayout.closeDrawers();
                break;
            case 5:
                new TourDialog(this).show(1, false);
                drawerLayout.closeDrawers();
                break;
            case 6:
                launchingExternal = true;
                IntentLauncher.startAbout(this);
                drawerLayout.closeDrawers();
                break;
            default:
                //ignore
                break;
        }
    }

    @Override
    public void onConnected(ActivityType activityType) {
        if (activityType == ActivityType.Main) {
            operationsReady = true;
        }
    }

    @Override
    public void onPortAssigned(ActivityType activityType, int port) {
        // The port the Main client reports is published in AppConfig.mediaServerPort for other
        // code to read.
        if (activityType == ActivityType.Main) {
            AppConfig.mediaServerPort = port;
        }
    }

    @Override
    public void onDriveReceived(ActivityType activityType, Drive drive) {
        if (activityType == ActivityType.Main) {
            if (drive != null) {
                // Drives with drive ids up to Drive.TEMP_ID are built in, the rest were added by the user
                if (drive.getDriveId() <= Drive.TEMP_ID) {
                    for (Drive next : smallDrives) {
                        if (next.getDriveId() == drive.getDriveId()) {
                            next.copyFrom(drive);
                            break;
                        }
                    }
                } else {
                    for (Drive next : largeDrives) {
                        if (next.getDriveId() == drive.getDriveId()) {
                            next.copyFrom(drive);
                            break;
                        }
                    }
                }
                sortDrives();
            }
        }
    }

    @Override
    public void onFileSelected(ActivityType activityType, DriveFile file) {
        if (activityType == ActivityType.Main) {
            mainView.updateFile(file);
        }
    }

    @Override
    public void onFilesSelected(ActivityType activityType, DriveFile folder, ArrayList<DriveFile> fileItems) {
        // Each file's alias is set to its path, built with buildPath(..., false), before the list
        // reaches both views.
        if (activityType == ActivityType.Main) {
            for (DriveFile data : fileItems) {
                data.setAlias(StorageUtils.buildPath(data, false));
            }
            mainView.updateFileList(folder, fileItems);
            pathChoiceView.updateFileList(folder, fileItems);
        }
    }

    @Override
    public void onTracksReceived(ActivityType activityType, ArrayList<Track> fileItems) {

    }

    @Override
    public void onFileDeleted(ActivityType activityType, DriveFile fileItem) {
        if (activityType != ActivityType.Main) {

        }
    }

    @Override
    public void onFileListChanged(ActivityType activityType, DriveFile parentFolder, ArrayList<DriveFile> fileItems) {
        if (activityType != ActivityType.Main) {

        }
    }

    @Override
    public void onFilesLoaded(ActivityType activityType, ArrayList<DriveFile> fileItems) {

    }

    @Override
    public void onOperationReceived(ActivityType activityType, OperationData data) {
        // The file view gets the progress first. Only when it returns false does the operation
        // list apply the update, and a non-null result from that is passed back to the file view
        // before the menu is rebuilt.
        if (activityType == ActivityType.Main) {
            long id = data.getOperationId();
            int action = data.getStatus();
            float progress = data.getProgress();
            int successCount = data.getSuccessCount();
            int failureCount = data.getSkippedCount();
            if (!mainView.onOperationProgress(id, action, progress, successCount, failureCount)) {
                OperationData operation = operationListView.updateOperation(data);
                if (operation != null) {
                    mainView.dispatchOperation(operation);
                    super.invalidateOptionsMenu();
                }
            }
        }
    }

    @Override
    public void onOperationsReceived(ActivityType activityType, ArrayList<OperationData> data) {
        if (activityType == ActivityType.Main) {
            operationListView.setOperations(data);
        }
    }

    @Override
    public void onOperationStarted(OperationData data) {
        driveService.sendOperation(data);
    }

    @Override
    public void onOperationFinished(OperationData data) {
        driveService.removeOperation(data);
    }

    /**
     * Drives whose id already appears in either list are ignored. New ones are split at
     * Drive.TEMP_ID just like in onDriveReceived.
     */
    @Override
    public void onSubmit(ActivityType activityType, ArrayList<Drive> drives) {
        // For example, a batch holding a new drive with id up to TEMP_ID and a drive already in
        // largeDrives adds the first to smallDrives and skips the second. Because something was
        // added, the lists are reloaded. A batch with nothing new leaves the views untouched.
        if (activityType == ActivityType.Main) {
            boolean updated = false;
            for (Drive drive : drives) {
                if (!containsDrive(drive)) {
                    if (drive.getDriveId() <= Drive.TEMP_ID) {
                        smallDrives.add(drive);
                    } else {
                        largeDrives.add(drive);
                    }
                    updated = true;
                }
            }
            if (updated) {
                loadDriveLists();
            }
        }
    }

    /**
     * Each loaded operation is queued again through updateOperation, which resets its priority to
     * 0 and its status to 2.
     */
    @Override
    public void onOperationsLoaded(ArrayList<OperationData> data) {
        for (OperationData operation : data) {
            updateOperation(operation);
        }
    }

    @Override
    public void onOperationsRemoved(ArrayList<OperationData> data) {
        // The list is refreshed before the service is told to drop each removed operation.
        operationListView.refreshList();
        for (OperationData operation : data) {
            driveService.removeOperation(operation);
        }
        super.invalidateOptionsMenu();
    }

    /**
     * Counts as connected while the network is connected or connecting.
     */
    @Override
    protected void onNetworkStateChanged(boolean available, boolean connected, boolean connecting, int type, String typeName, int subtype, String subtypeName) {
        AppConfig.networkConnected = connected || connecting;
        AppConfig.networkType = type;
        AppConfig.networkSubtype = subtype;
        // adView is null before initViews and stays null when finishing, hence the checks. Ads run
        // only while the network counts as connected.
        if (AppConfig.networkConnected) {
            if (adView != null) {
                adView.resume();
            }
        } else {
            if (adView != null) {
                adView.pause();
            }
        }
        super.invalidateOptionsMenu();
    }

    @Override
    public void onDisconnected(ActivityType activityType) {
        if (activityType == ActivityType.Main) {
            operationsReady = false;
        }
    }

    @Override
    public void onFilesAdded(ArrayList<DriveFile> fileItems) {
        driveService.sendFileList(fileItems);
    }

    @Override
    public void onFileAdded(DriveFile fileItem) {
        // A single file goes through the same list call as onFilesAdded, wrapped in a one-element
        // list.
        ArrayList<DriveFile> list = new ArrayList<DriveFile>();
        list.add(fileItem);
        driveService.sendFileList(list);
    }

    @Override
    public void onDriveDeleteRequested(Drive drive) {
        // Marks the drive favorite, asks the service to remove it, and drops it from largeDrives
        // only. The remaining drives are then re-sorted and refreshed.
        drive.setFavorite(true);
        driveService.removeDrive(drive);
        largeDrives.remove(drive);
        sortDrives();
    }

    @Override
    public void onStartAll() {
        driveService.startAllOperations();
    }

    @Override
    public void onStopAll() {
        driveService.pauseAllOperations();
    }

    @Override
    public void onSelectionChanged() {
        super.invalidateOptionsMenu();
    }

    @Override
    public void onAddDriveRequested() {
        // The edit screen gets no drive, so with pendingDrive null its result is added as a new
        // drive.
        launchingExternal = true;
        IntentLauncher.startDriveEdit((Activity) this, (Drive) null);
    }

    @Override
    public void onOperationUpdated(OperationData data) {
        // Loads the operation into the path choice panel and shows it. shouldShowMenuItem hides
        // every item while the panel is visible.
        pathChoiceView.loadOperation(data);
        pathChoiceView.showPanel();
    }

    @Override
    public void onAction() {
        super.invalidateOptionsMenu();
    }

    /**
     * The main view sees the event only on page 0 and only while drawerLayout.isDrawerOpen(START) is false.
     * The event is always passed to super afterwards.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (super.getCurrentPageId()) {
            case 0:
                if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    mainView.onTouch(ev);
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onPageChanged(int page) {
        // Auto-flush is switched off for every page and back on only for page 0, whose pending
        // files are flushed straight away.
        mainView.clearPreviews();
        mainView.setAutoFlush(false);
        switch (page) {
            case 0:
                mainView.setAutoFlush(true);
                mainView.flushPendingFiles();
                break;
        }
        super.invalidateOptionsMenu();
    }

    @Override
    public void onDownloadRequested(OperationData data) {
        // The operation with its chosen destination is queued through updateOperation and the
        // panel is closed.
        updateOperation(data);
        pathChoiceView.hidePanel();
    }

    @Override
    public void onSaveRequested(OperationData data) {
        // The new destination reaches the service's entry, which then waits its turn in the queue.
        data.setStatus(2);
        operationListView.refreshList();
        driveService.sendOperationUpdate(data);
        // Because the status was just set to 2, onOperationAction takes its retry branch. The
        // service thus receives the update and is then told to retry that operation.
        onOperationAction(data);
        pathChoiceView.hidePanel();
    }

    @Override
    protected boolean shouldShowMenuItem(int itemId) {
        // Nothing shows before initViews finishes or while the path choice panel is open. On page
        // 0, item 12 depends on the operation list's selection and other ids ask the file view. On
        // page 1 the operation list decides, and other pages show nothing.
        boolean show = false;
        if (ready && (pathChoiceView == null || !pathChoiceView.isVisible())) {
            switch (super.getCurrentPageId()) {
                case 0:
                    switch (itemId) {
                        case 12:
                            show = operationListView.hasSelection();
                            break;
                        default:
                            show = mainView.dispatchIntOption(itemId);
                    }
                    break;
                case 1:
                    show = operationListView.canHandleAction(itemId);
                    break;
            }
        }
        return show;
    }

    @Override
    protected void initContent() {
        // Of these ids, only 12 is handled directly in onOptionsItemSelected, where it switches to
        // page 1. The file view or the operation list decides on the rest.
        super.addMenuItem(0, 6, R.string.Accept, R.drawable.ic_delete_white_32, 2);
        super.addMenuItem(0, 7, R.string.Cancel, R.drawable.ic_undo_white_32, 2);
        super.addMenuItem(0, 12, R.string.OperationList, R.drawable.ic_cloud_transfer_white_32, 2);
        super.addMenuItem(0, 1003, R.string.ClearDone, R.drawable.ic_action_clear_done_32, 2);
        super.addMenuItem(0, 1002, R.string.Delete, R.drawable.ic_delete_white_32, 2);
        super.addMenuItem(0, 1000, R.string.StartAll, R.drawable.ic_action_play_32, 8);
        super.addMenuItem(0, 1001, R.string.StopAll, R.drawable.ic_action_pause_32, 8);
    }

    @Override
    protected void onFirstTick() {
        // Orientation is set first, then the file view toggles its sides.
        applyOrientation();
        mainView.toggleSides();
    }

    /**
     * The tablet resource flag decides: tablets follow the sensor, phones are locked to portrait.
     */
    private void applyOrientation() {
        if (getResources().getBoolean(R.bool.tablet)) {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onRepeatTick() {
        super.invalidateOptionsMenu();
        adHelper.init(this, findViewById(R.id.AdLinearLayout));
        new TourDialog(this).show(0, false);
    }

    @Override
    public void onOperationDispatched(OperationData data) {
        // Dispatched operations go through the same status switch as the operation list's actions.
        onOperationAction(data);
    }

    /**
     * Used by addOperation, onOperationsLoaded and onDownloadRequested. It overwrites whatever
     * priority and status the operation carried, adds it to the list and sends it to the service.
     */
    public void updateOperation(OperationData data) {
        // Operations the user starts join the service's queue, waiting.
        data.setPriority(0);
        data.setStatus(2);
        operationListView.addOperation(data);
        driveService.sendOperation(data);
        super.invalidateOptionsMenu();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When finishing, any returning result just closes the activity.
        if (finishing) {
            finish();
        } else {
            // Each request code has its own handler. launchingExternal is cleared afterwards, so
            // the next pause is treated as leaving the app.
            switch (requestCode) {
                case 21:
                    if (resultCode == RESULT_OK) {
                        handleIntent(data);
                    }
                    break;
                case 22:
                    handleCameraResult(resultCode == RESULT_OK);
                    break;
                case 11:
                    if (resultCode == RESULT_OK) {
                        Bundle localBundle = data.getExtras();
                        Drive drive = localBundle.getParcelable("Drive");
                        if (drive == null) {
                            return;
                        }
                        // The returned drive's flags are overwritten the same way for new and
                        // edited drives.
                        drive.setPinned(true);
                        drive.setOffline(false);
                        drive.setVisible(true);
                        drive.setShared(false);
                        // With no pending drive, the result is new: it takes the current time in
                        // milliseconds as its id, joins largeDrives directly and goes to the
                        // service. Otherwise its values are copied into the existing entry and the
                        // service gets an update.
                        if (pendingDrive == null) {
                            drive.setDriveId(System.currentTimeMillis());
                            largeDrives.add(drive);
                            startDrive(drive);
                        } else {
                            pendingDrive.copyFrom(drive);
                            stopDrive(drive);
                        }
                        sortDrives();
                    }
                    pendingDrive = null;
                    break;
                case 14:
                    driveService.clearStreamFile();
                    break;
                case 12:
                    AppConfig.settings.load(this);
                    break;
            }
            launchingExternal = false;
        }
    }

    @Override
    public void finish() {
        // When finishing, the service client was never created, so the notification call is
        // skipped.
        if (finishing) {
            super.finish();
        } else {
            driveService.hideProgressNotification();
            super.finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back finishes the activity only when shouldInterceptBack did not consume it;
        // super.onBackPressed is never called.
        boolean shouldPass = shouldInterceptBack();
        if (!shouldPass) {
            finish();
        }
    }

    @Override
    protected boolean shouldInterceptBack() {
        // Returns true when back was consumed. In order: an open drawer is closed, and back is
        // consumed while the path choice panel is visible. On page 0 the file view consumes it
        // when isClosable is true. Last, while any operation is listed, the task moves to the
        // background.
        if (finishing) return false;
        boolean open = false;
        if (drawerLayout.isDrawerOpen(navigationView.getView())) {
            drawerLayout.closeDrawers();
            open = true;
        } else if (pathChoiceView.isVisible()) {
            pathChoiceView.isClosable();
            open = true;
        } else {
            switch (super.getCurrentPageId()) {
                case 0:
                    // When the file view is not closable, page 0 falls through to the operation
                    // count check.
                    if (mainView.isClosable()) {
                        open = true;
                        break;
                    }
                default:
                    if (operationListView.getOperationCount() > 0) {
                        // Moving the task back keeps the activity alive instead of finishing it
                        // while operations remain listed.
                        super.moveTaskToBack(true);
                        open = true;
                    }
                    break;
            }
        }
        return open;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // drawerToggle exists only when initViews ran, hence the finishing check.
        if (!finishing) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mainView.onConfigChanged(newConfig, AppConfig.isTablet);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the Play Services check, so it exists either way; on failure
        // every init step below is skipped.
        setContentView(R.layout.activity_main);
        if (!StorageUtils.checkPlayServices(this)) {
            finishing = true;
        } else {
            // The order matters: limits before any view reads AppConfig, state before views, views
            // before listeners, and listeners before the service bind.
            publishDriveCountLimits();
            initPlaceholder();
            initState();
            initViews();
            bindListeners();
            loadDriveLists();
            driveService.bind(this, false);
            // Listens for this action with a "Url" string extra. A missing or empty Url is
            // ignored; otherwise it is loaded into the path choice panel the same way initViews
            // handles a launch Uri.
            IntentFilter filter = new IntentFilter("com.privilia.mobile.android.zerodrive.OpenShareUrl");
            shareUrlReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String url = null;
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        url = bundle.getString("Url");
                    }
                    if (!TextUtils.isEmpty(url)) {
                        pathChoiceView.setFileFromPath(url);
                        if (pathChoiceView.hasFile()) {
                            pathChoiceView.showPanel();
                        } else {
                            pathChoiceView.hidePanel();
                        }
                    }
                }
            };
            registerReceiver(shareUrlReceiver, filter);
            super.setDelays(100L, 100L);
        }
    }

    @Override
    public void onDestroy() {
        // The receiver, service binding, ads and views exist only when not finishing, so cleanup
        // is skipped then.
        if (finishing) {
            super.onDestroy();
        } else {
            unregisterReceiver(shareUrlReceiver);
            driveService.unbind(this);
            adHelper.stop();
            adView.destroy();
            mainView.destroy();
            if (driveStore != null) {
                driveStore.clear();
            }
            driveStore = null;
            super.onDestroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // The drawer toggle gets the item first, then page 0's file view, where unhandled item 12
        // switches to page 1. Page 1 returns the operation list's answer directly, with no
        // fallback to super. Anything still unhandled goes to super.
        if (drawerToggle.onOptionsItemSelected(item)) {
            result = true;
        } else {
            switch (super.getCurrentPageId()) {
                case 0:
                    if (!mainView.onMenuItemSelected(item)) {
                        switch (item.getItemId()) {
                            case 12:
                                super.selectPageById(1);
                                result = true;
                                break;
                        }
                    } else {
                        result = true;
                    }
                    break;
                case 1:
                    return operationListView.onOptionsItemSelected(item);
            }
            if (!result) {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume: the network receiver is unregistered, ads and the file view are
        // paused, and the current orientation is saved.
        if (finishing) {
            //ignore
        } else {
            super.unregisterNetworkReceiver();
            adHelper.pause();
            adView.pause();
            mainView.onPause();
            savedOrientation = super.getRequestedOrientation();
            // Launching one of this app's own screens keeps the service running. Only leaving for
            // anything else turns the service's progress notification on.
            if (!launchingExternal) {
                driveService.showProgressNotification();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (finishing) {
            //ignore
        } else {
            // Restores the orientation saved in onPause before ads, the file view and the network
            // receiver resume.
            super.setRequestedOrientation(savedOrientation);
            adHelper.resume();
            adView.resume();
            mainView.onResume();
            super.registerNetworkReceiver();
            // Mirrors onPause: the notification is turned off, except when returning from a screen
            // opened with launchingExternal set.
            if (!launchingExternal) {
                driveService.hideProgressNotification();
            }
        }
    }
}
