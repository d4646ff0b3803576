/*
 * A bound Android service that keeps the app's drive list, a queue of file operations and the
 * running folder syncs, and talks to client screens only through Messenger messages whose `what`
 * codes select each action. MessageHandler routes incoming codes to private handlers that change
 * the shared lists (drives, operations, activeTasks, messengers) and start OperationTask or
 * SyncTask2 work. Those tasks report back through the listener methods, which update statuses and
 * broadcast results to every registered messenger, dropping any whose send throws RemoteException.
 * Priority-0 operations run one at a time on secondaryQueue, where startNext picks the next entry
 * with status 2, while priority-2 ones run at once on tertiaryQueue. Two StepAnimator timers drive
 * drive refreshes and auto-sync, a connectivity receiver feeds AppConfig, and onDestroy prunes the
 * database and trims the caches on disk before closing it.
 */
package com.privilia.mobile.android.zerodrive.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.privilia.mobile.android.util21.StepAnimator;
import com.privilia.mobile.android.util21.PathFile;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.activity.ActivityMain;
import com.privilia.mobile.android.zerodrive.comparator.DriveComparator;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.data.OperationData;
import com.privilia.mobile.android.zerodrive.data.Track;
import com.privilia.mobile.android.zerodrive.data.database.LibraryDatabase;
import com.privilia.mobile.android.zerodrive.data.database.Settings2;
import com.privilia.mobile.android.zerodrive.operation.OperationTask;
import com.privilia.mobile.android.zerodrive.service.OperationClient.ActivityType;
import com.privilia.mobile.android.zerodrive.streaming.HttpServer;
import com.privilia.mobile.android.zerodrive.sync.DriveSyncManager;
import com.privilia.mobile.android.zerodrive.sync.SyncTask;
import com.privilia.mobile.android.zerodrive.sync.SyncTask2;
import com.privilia.mobile.android.zerodrive.sync.AbstractDriveSync;
import com.privilia.mobile.android.zerodrive.sync.mega.FileListCache;
import com.privilia.mobile.android.zerodrive.sync.mega.MegaSyncProvider;
import com.privilia.mobile.android.zerodrive.util.AppConfig;
import com.privilia.mobile.android.zerodrive.util.DriveAuthHelper;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;
import com.privilia.mobile.android.zerodrive.util.TaskFactory;
import com.privilia.mobile.android.zerodrive.util.TrackLists;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import net.sqlcipher.database.SQLiteDatabase;

public class OperationService extends Service
implements StepAnimator.Listener, OperationTask.OperationListener, DriveSyncManager.SyncListener, SyncTask.SyncTaskListener {
	
	/**
	 * Channel id that postNotification creates on Android 8 and later and attaches to every
	 * notification it posts.
	 */
	private static final String CHANNEL_ID = "OperationService";
			
	/**
	 * Set in onDestroy; notifyDrive checks it so that drive callbacks arriving afterwards neither
	 * save nor broadcast anything.
	 */
	private boolean destroyed; 
	/**
	 * Time of the last broadcast made by sendOperation, used to throttle running-status updates to
	 * one per second.
	 */
	private long lastNotifyTime;
	/**
	 * Time of the last posted notification; notifyProgress and notifyProgressWithCount post at
	 * most once per 1000 ms, and notifyCompleted also stamps it.
	 */
	private long lastNotifyMillis;
	/**
	 * Guards registerNetworkReceiver and unregisterNetworkReceiver so that each of them acts only
	 * once per registration.
	 */
	private boolean receiverRegistered = false;
	private boolean playerConnected;
	/**
	 * Obtained at the start of onCreate; every notification method depends on it being set.
	 */
	private NotificationManager notificationManager;
	private IntentFilter networkFilter;
	/**
	 * Built lazily by buildContentIntent and then reused for every notification.
	 */
	private PendingIntent contentIntent;
	private BroadcastReceiver networkReceiver;			
	/**
	 * Turned on by message 3 and off by message 4 or resetOperations; every notify method returns
	 * early while it is false.
	 */
	private boolean notificationActive = false;
	private DriveSyncManager syncManager;
	/**
	 * SyncTask2 instances started by startSync that have not yet finished; isDuplicateTask scans
	 * them and onSyncFinished removes them. Downloads from startDownload are never added.
	 */
	private ArrayList<SyncTask2> activeTasks = new ArrayList<SyncTask2>();
	/**
	 * In-memory drive list loaded in onCreate and changed by the add, update and remove drive
	 * messages; every lookup here matches on getDriveId.
	 */
	private ArrayList<Drive> drives = new ArrayList<Drive>();
	private ArrayList<PathFile> pendingFiles = new ArrayList<PathFile>();
	private ArrayList<PathFile> queuedFiles = new ArrayList<PathFile>();
	/**
	 * Reply messengers of connected clients; every broadcast loop removes the one whose send
	 * throws RemoteException.
	 */
	private ArrayList<Messenger> messengers = new ArrayList<Messenger>();
	/**
	 * Binder returned from onBind; the no-argument Handler binds to the looper of the thread that
	 * constructs the service, so all client messages are handled there in arrival order.
	 */
	private Messenger messenger = new Messenger(new MessageHandler());		
	/**
	 * One FileListCache shared by the three OperationTasks and by every MegaSyncProvider given to
	 * a sync or download task.
	 */
	private FileListCache megaHelper = new FileListCache();
	/**
	 * The priority-0 entry chosen by startNext and running on secondaryQueue, or null when nothing
	 * runs; nextOperation continues from its index.
	 */
	private OperationData currentOperation = null;
	/**
	 * Priority-0 entries in arrival order. Status 1 is set by cancel and pause, 2 means waiting
	 * (the only status startNext starts), 3 running, 4 set by onSuccess and 5 by onFailure.
	 */
	private ArrayList<OperationData> operations = new ArrayList<OperationData>();
	/**
	 * Started by startPeriodicCheck when the network is up; each progress tick calls runNextDrive,
	 * which stops it once no idle drive is left.
	 */
	private StepAnimator shortTimer = new StepAnimator(300);
	/**
	 * Started in onCreate with a period a thousand times the short timer's argument; each progress
	 * tick calls syncDrivesIfEnabled.
	 */
	private StepAnimator longTimer = new StepAnimator(300 * 1000);
	/**
	 * Runs operations sent with message 41 outside the operations list; message 42 cancels it.
	 */
	private OperationTask primaryQueue;
	/**
	 * Runs the current priority-0 entry; startOperation replaces it with a fresh OperationTask for
	 * every entry.
	 */
	private OperationTask secondaryQueue;
	/**
	 * Runs priority-2 operations from handleAddOperation; message 55 or a matching remove cancels
	 * it.
	 */
	private OperationTask tertiaryQueue;
	/**
	 * Opened in onCreate, closed and set to null in onDestroy; sendPlayList and updatePlayList
	 * check it for null.
	 */
	private LibraryDatabase database;
	/**
	 * Streaming server started in onCreate on port 999; its port is sent to every client that
	 * registers.
	 */
	private HttpServer mediaServer;	
	/**
	 * Number of entries with status 1, 2 or 3, recounted only when message 3 arrives; the progress
	 * notifications stay silent while it is zero.
	 */
	private int activeCount; 
	/**
	 * 1-based position of the running entry in operations, shown as "index/total" in the
	 * notification.
	 */
	private int currentIndex;
	
	/**
	 * Called when the last client unregisters: the running task is cancelled, every queued entry
	 * is dropped and the notification is removed, so a client that connects later sees an empty
	 * queue.
	 */
	private void resetOperations() {
		secondaryQueue.cancel();
		currentOperation = null;
		operations.clear();					
		notificationActive = false;
		cancelNotification();
	}
	
	/**
	 * Sends the whole operation list as one message (code 32, key "Operation") to each client;
	 * when the list is empty nothing is sent at all.
	 */
	private void sendOperations() {
		//Send All Operations to the clients
		if(operations.size() != 0) {
			// The explicit iterator lets a client whose send fails be removed inside the loop
			// without a ConcurrentModificationException; the other broadcast loops rely on the
			// same pattern.
			for(Iterator<Messenger> iterator = messengers.iterator(); iterator.hasNext();) {
				Messenger m = iterator.next();
				Bundle data = new Bundle();
				data.putParcelableArrayList("Operation", operations);						
				Message message = Message.obtain(null, 32);
				message.setData(data);
				try {
					m.send(message);
				} catch (RemoteException e) {
					iterator.remove();
				}
			}
		}
	}
	
	/**
	 * Reads the playlist from the database, attaches each track's Drive from the in-memory list
	 * (null when no drive has that id) and sends it to every client as code 51; with no database
	 * nothing happens.
	 */
	private void sendPlayList() {
		if(database != null) {
			ArrayList<Track> list = database.getPlaylistTracks();
			for(Track track: list) {
				track.setDrive(findDrive(track.getDriveId()));
			}
			//Serialize Play List	
			for(Iterator<Messenger> iterator = messengers.iterator(); iterator.hasNext();) {
				Messenger m = iterator.next();
				Bundle data = new Bundle();
				data.putParcelableArrayList("PlayList", list);
				Message message = Message.obtain(null, 51);
				message.setData(data);
				try {
					m.send(message);
				} catch (RemoteException e) {
					iterator.remove();
				}
			}
		}		
	}
	
	/**
	 * Fills the custom notification layout with an "index/total" counter, a percentage, the file
	 * title, and the source and target rows chosen by result code: 5 shows the move icon, 4 the
	 * copy icon, and 1 the delete icon with the target row hidden.
	 */
	private Notification buildOperationNotification(Context context, OperationData operation) {
		RemoteViews content = new RemoteViews(getPackageName(),
    			R.layout.notification_view);
		float percentage;		
		Drive src = operation.getSourceDrive();
		Drive dst = operation.getTargetDrive();				
		DriveFile file = operation.getSourceFile();
		// For pinned source files the percentage is derived from several fields. Example:
		// getStartTime() 2000, getProgress() 50, getBytesCopied() 500 and getElapsedMillis() 5000
		// give current = 1000 + 500 = 1500 and a percentage of 30; other files use getProgress()
		// as it is.
		if(operation.getSourceFile().isPinned()) {
			long fileSize = operation.getStartTime();
			long current = (long) (operation.getProgress() * fileSize) / 100;
			current += operation.getBytesCopied();
			percentage = current * 100.0f/ operation.getElapsedMillis();
		}
		else {
			percentage = operation.getProgress();
		}
		// Clamping keeps the "%d%%" text and the progress bar from going below zero.
		if(percentage < 0) {
			percentage = 0;
		}	
		// currentIndex comes from startOperation, so the third of five queued entries reads "3/5".
		content.setTextViewText(R.id.NotificationViewCountTextView, String.format("%d/%d", currentIndex, operations.size()));
    	content.setTextViewText(R.id.NotificationViewPercentageTextView, String.format("%d%%", (int)percentage));    	
		content.setTextViewText(R.id.NotificationViewNameTextView, file.getTitle());
		if(operation.getSourceFile().isPinned()) {
			content.setViewVisibility(R.id.NotificationViewFolderImageView, View.VISIBLE);
		}
		else {
			content.setViewVisibility(R.id.NotificationViewFolderImageView, View.GONE);
		}
		// Result codes other than 5, 4 and 1 leave the path rows as the layout defines them.
		switch(operation.getResultCode()) {
		case 5: {			
			content.setViewVisibility(R.id.NotificationViewDstLinearLayout, View.VISIBLE);
			content.setImageViewResource(R.id.NotificationViewDstOperationImageView, R.drawable.ic_action_move_96);
			content.setImageViewResource(R.id.NotificationViewDstDriveImageView, dst.getIconResId());
			String fullPath = String.format("[%s]%s", dst.getDisplayName(context), operation.getFolder());
			content.setTextViewText(R.id.NotificationViewDstPathTextView, fullPath);
			content.setViewVisibility(R.id.NotificationViewSrcOperationImageView, View.GONE);
			content.setImageViewResource(R.id.NotificationViewSrcDriveImageView, src.getIconResId());
			fullPath = String.format("[%s]%s", src.getDisplayName(context), operation.getNote());
			content.setTextViewText(R.id.NotificationViewSrcPathTextView, fullPath);
		}
		break;
		case 4: {
			content.setViewVisibility(R.id.NotificationViewDstLinearLayout, View.VISIBLE);
			content.setImageViewResource(R.id.NotificationViewDstOperationImageView, R.drawable.ic_action_copy_96);
			content.setImageViewResource(R.id.NotificationViewDstDriveImageView, dst.getIconResId());
			String fullPath = String.format("[%s]%s", dst.getDisplayName(context), operation.getFolder());
			content.setTextViewText(R.id.NotificationViewDstPathTextView, fullPath);
			content.setViewVisibility(R.id.NotificationViewSrcOperationImageView, View.GONE);
			content.setImageViewResource(R.id.NotificationViewSrcDriveImageView, src.getIconResId());
			fullPath = String.format("[%s]%s", src.getDisplayName(context), operation.getNote());
			content.setTextViewText(R.id.NotificationViewSrcPathTextView, fullPath);
		}
		break;
		case 1: {
			content.setViewVisibility(R.id.NotificationViewSrcOperationImageView, View.VISIBLE);
			content.setImageViewResource(R.id.NotificationViewSrcOperationImageView, R.drawable.ic_delete_white_192);
			content.setImageViewResource(R.id.NotificationViewSrcDriveImageView, src.getIconResId());
			String fullPath = String.format("[%s]%s", src.getDisplayName(context), operation.getNote());
			content.setTextViewText(R.id.NotificationViewSrcPathTextView, fullPath);
			content.setViewVisibility(R.id.NotificationViewDstLinearLayout, View.GONE);
		}
		break;
		}
	    Notification not = new NotificationCompat.Builder(context)
        .setSmallIcon(R.drawable.zero_drive)
        .setContentIntent(buildContentIntent(context))
        .setWhen(0)
        .setAutoCancel(true)
        .setContent(content)   
        .setProgress(100,  (int)percentage, false)
        .build();
	    // Replaces the builder's flags with exactly these two; FLAG_NO_CLEAR keeps the
	    // notification from being removed by the user's clear-all action.
	    not.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_AUTO_CANCEL;
	    return not;
	}

	/**
	 * Built once and cached; FLAG_ACTIVITY_SINGLE_TOP makes a tap reuse ActivityMain when it is
	 * already on top instead of stacking another instance.
	 */
	private PendingIntent buildContentIntent(Context context) {
		if (contentIntent != null)
			return contentIntent;

		Intent intent = new Intent(this, ActivityMain.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		contentIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		return contentIntent;
	}	
	
	/**
	 * Sends the port (code 16) together with the ActivityType code the caller passes, so the
	 * receiver gets both the port and the screen type it was registered for.
	 */
	private void sendMediaServerPort(int port, int type) {
		for(Iterator<Messenger> iterator = messengers.iterator(); iterator.hasNext();) {
			Messenger m = iterator.next();
			Bundle data = new Bundle();
			data.putInt("ActivityType", type);
			data.putInt("MediaServerPort", port);
			Message message = Message.obtain(null, 16);
			message.setData(data);
			try {
				m.send(message);
			} catch (RemoteException e) {
				iterator.remove();
			}
		}
	}
	
	/**
	 * Starts a folder sync (task type 10) unless isDuplicateTask finds a matching running task.
	 * For MegaSyncProvider drives the shared cache is attached first, and for sync types 1 and 2
	 * that drive's entries are dropped from megaHelper before the task starts.
	 */
	private void startSync(int type, DriveFile file) {
		if(!isDuplicateTask(file)) {
			SyncTask2 task = TaskFactory.syncTaskFor(file.getDrive(), 10, this);
			AbstractDriveSync sync = task.getProvider();
			if(sync instanceof MegaSyncProvider) {
				if(type == 2 || type == 1) {
					megaHelper.removeFiles(file.getDrive());
				}
				MegaSyncProvider helper = (MegaSyncProvider)sync;
				helper.setFileTree(megaHelper);
			}
			task.setFile(file);
			// Recorded before the task starts, so a second request for the same folder arriving
			// meanwhile is skipped; onSyncFinished removes it again.
			activeTasks.add(task);				
			// THREAD_POOL_EXECUTOR lets several syncs run in parallel instead of queuing on
			// AsyncTask's default serial executor.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}	
	
	/**
	 * Puts a paused (1) or failed (5) entry back to waiting (2) and leaves other statuses alone.
	 * When nothing is running startNext is called even for an unknown id, so any entry already
	 * waiting starts.
	 */
	private void retryOperation(long id) {
		OperationData operation = findOperation(id);			
		if(operation != null && (operation.getStatus() == 1 || operation.getStatus() == 5)) {
			operation.setStatus(2);
		}
		if(currentOperation == null) {
			startNext();
		}
	}		
	
	/**
	 * Marking the drive offline first also takes it out of findIdleDrive's candidates, so each
	 * short-timer tick moves on to a different drive.
	 */
	private void refreshDrive(Drive drive) {	
		drive.setOffline(true);
		sendDrive(drive);
		syncManager.resumeSync(drive);
	}
	
	/**
	 * Adds size to the drive's downloaded total and broadcasts the drive; onSuccess passes the
	 * source file's getModifiedTime() as the amount.
	 */
	private void addDriveSize(Drive drive, long size) {
		long fileSize = drive.getDownloadedSize();
		fileSize += size; 
		drive.setDownloadedSize(fileSize);
		sendDrive(drive);
	}
	
	/**
	 * Sends one file alone as code 23; onSyncFinished uses it when the sync result is not 0.
	 */
	private void sendFile(DriveFile file) {
		for(Iterator<Messenger> iterator = messengers.iterator(); iterator.hasNext();) {
			Messenger m = iterator.next();
			Bundle data = new Bundle();
			data.putParcelable("File", file);
			Message message = Message.obtain(null, 23);
			message.setData(data);
			try {
				m.send(message);
			} catch (RemoteException e) {
				iterator.remove();
			}
		}
	}
	
	/**
	 * Sends a folder together with its child list as code 22, the successful outcome of a folder
	 * sync.
	 */
	private void sendFileList(DriveFile file, ArrayList<DriveFile> files) {
		for(Iterator<Messenger> iterator = messengers.iterator(); iterator.hasNext();) {
			Messenger m = iterator.next();
			Bundle data = new Bundle();
			data.putParcelable("File", file);
			data.putParcelableArrayList("FileList", files);
			Message message = Message.obtain(null, 22);
			message.setData(data);
			try {
				m.send(message);
			} catch (RemoteException e) {
				iterator.remove();
			}
		}
	}
	
	/**
	 * Removing the task first allows the same folder to be synced again. On result 0 each child
	 * gets the folder's last sync time and the list is sent as code 22; any other result sends
	 * only the folder as code 23.
	 */
	private void onSyncFinished(SyncTask2 task, int result) {
		activeTasks.remove(task);
		DriveFile file = task.getFile();
		ArrayList<DriveFile> files = task.getFiles();			
		switch(result) {
		case 0:
			for(DriveFile f: files) {
				f.setLastSyncTime(file.getLastSyncTime());
			}
			sendFileList(file, files);
			break;
		default:
			sendFile(file);
		}
	}	
	
	/**
	 * The filesystem root is the one path refused here; every other folder is passed to
	 * StorageUtils.deleteFolder.
	 */
	private void removeFolder(File folder) {
		if(!folder.getAbsolutePath().equals("/")) {
			StorageUtils.deleteFolder(folder);
		}
	}	
	
	/**
	 * With a limit of 0 and no tracks to keep, the whole directory is removed. Otherwise
	 * unprotected files are gathered, sorted oldest first and deleted until the rest fit under
	 * size; trimTrackCache passes 0 with tracks, so there every unprotected file goes, because
	 * total never drops below 0.
	 */
	private void trimCache(File dir, long size, ArrayList<Track> tracks, boolean isMedia) {
		if(size == 0 && (tracks == null || tracks.size() == 0)) {
			removeFolder(dir);
		}
		else {
			ArrayList<File> files = new ArrayList<File>();
			collectUnusedFiles(dir, files, tracks, isMedia);
			Collections.sort(files, new FileModifiedComparator());		
			evictOldest(dir, files, size);
		}
	}	
	
	/**
	 * Deletes from the front of the oldest-first list until the remaining total is below size;
	 * nothing is deleted when the total is already under it. Example: files of 40, 30 and 50 with
	 * size 60: total 120, then 80, then 50, and the 50 stays.
	 */
	private void evictOldest(File dir, ArrayList<File> files, long size) {
		long total = totalSize(files);
		if(total >= size) {
			for(File file: files) {
				// The length is read before deleting, because File.length() reports 0 for a file
				// that no longer exists.
				total -= file.length();
				file.delete();
				if(total < size) {
					break;
				}
			}
		}		
	}	
	
	/**
	 * Walks the tree recursively and adds each regular file other than ".nomedia" that isTrackFile
	 * does not claim for a kept track; folders are never added, and a folder whose listFiles()
	 * returns null contributes nothing.
	 */
	private void collectUnusedFiles(File folder, ArrayList<File> files, ArrayList<Track> tracks, boolean isMedia) {
		File[] list = folder.listFiles();
		if(list != null && list.length != 0) {
			for(File file: list) {
				if(file.isDirectory()) {
					collectUnusedFiles(file, files, tracks, isMedia);
				}
				else if(!".nomedia".equals(file.getName())) {
					if(!isTrackFile(tracks, file, isMedia)) {
						files.add(file);
					}
				}
			}
		}
	}	
	
	/**
	 * With clear the playlist is emptied and only the new tracks are saved; otherwise the stored
	 * tracks are read first, so they come before the new ones in the merged list. The combined
	 * list is renumbered by TrackLists.reindexTracks and written back; null or empty input changes
	 * nothing.
	 */
	private void updatePlayList(ArrayList<Track> tracks, boolean clear) {
		if(database != null && tracks != null && !tracks.isEmpty()) {
			ArrayList<Track> list = new ArrayList<Track>();
			//Clear the Play list
			if(clear) {
				database.clearPlaylist();
				database.savePlaylistTracks(tracks, false);
			}
			//Merge the Play list
			else {
				list.addAll(database.getPlaylistTracks());
				database.savePlaylistTracks(tracks, false);
			}
			list.addAll(tracks);
			TrackLists.reindexTracks(list);
			database.updatePlaylistTracks(list);
		}
	}
	
	/**
	 * True when file is the thumbnail or cache file of some track or, for media folders, when its
	 * name matches the prefix built from the track title's base name. A track whose thumbnail path
	 * is null is passed over, cache and media checks included; null or empty tracks give false.
	 */
	private boolean isTrackFile(ArrayList<Track> tracks, File file, boolean isMedia) {
		boolean result = false;
		if(tracks != null && tracks.size() != 0) {	
			ArrayList<File> list = new ArrayList<File>();
			for(Track track: tracks) {
				String fullPath = file.getAbsolutePath();
				PathFile thumbnail = StorageUtils.getThumbnailPath(track, false);
				if(thumbnail != null) {
					//Thumbnail
					if(thumbnail.getAbsolutePath().equals(fullPath)) {
						result = true;
						break;
					}
					PathFile cacheFile = StorageUtils.getCacheFile(track);
					if(cacheFile != null) {
						//Cached File
						if(cacheFile.getAbsolutePath().equals(fullPath)) {
							result = true;
							break;
						}
						//Media File
						if(isMedia) {
							String keyName = StorageUtils.getBaseName(track.getTitle());
							if(StorageUtils.matchesMediaPrefix(file.getName(), keyName)) {
								result = true;
								break;
							}
						}																												
					}
				}
			}
		}
		return result;
	}	
	
	/**
	 * The count is the size of operations, so it includes entries in every status.
	 */
	private Notification buildProgressNotification(Context context) {
		int count = operations.size();
		return new NotificationCompat.Builder(context)
        .setContentTitle(context.getResources().getString(R.string.ZeroDrive))
        .setContentText(String.format(getResources().getString(R.string.OperationWithCount), count))
        .setSmallIcon(R.drawable.zero_drive)
	    .setContentIntent(buildContentIntent(context))
        .setWhen(0)
        .setAutoCancel(true)
        .build();
	}
	
	/**
	 * Starts a download task (type 11). Unlike startSync there is no duplicate check and the task
	 * is not tracked in activeTasks, so its end only reaches onDownloadFinished.
	 */
	private void startDownload(int type, DriveFile file) {
		SyncTask2 task = TaskFactory.syncTaskFor(file.getDrive(), 11, this);
		AbstractDriveSync sync = task.getProvider();
		if(sync instanceof MegaSyncProvider) {
			MegaSyncProvider helper = (MegaSyncProvider)sync;
			helper.setFileTree(megaHelper);
		}
		task.setFile(file);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Unknown ids are ignored. Waiting or running entries go back to status 1 with zero progress,
	 * so retryOperation can queue them again; the task is cancelled when secondaryQueue holds this
	 * entry.
	 */
	private void cancelOperation(long id) {					
		OperationData operation = findOperation(id);
		if(operation == null) return;
		//Mark as Pending (a running entry too, so that it can be retried)
		if(operation.getStatus() == 2 || operation.getStatus() == 3) {
			operation.setProgress(0.0f);
			operation.setStatus(1);		
		}
		if(secondaryQueue != null && secondaryQueue.getOperation() == operation) {			
			secondaryQueue.cancel();
		}
		// startNext then scans from the entry after this one, because currentOperation still
		// points at it when nextOperation looks up its index.
		if(currentOperation == operation) {	
			secondaryQueue.cancel(); 
			startNext();
		}
	}	
	
	/**
	 * The drive is appended, saved and given auth data without checking for an existing id;
	 * updateDrive is the path that replaces one. A null drive is ignored.
	 */
	private void addDrive(Drive drive) {
		if(drive != null) {
			drives.add(drive);
			database.saveDrive(drive);
			DriveAuthHelper.initAuthData(drive);
		}
	}
	
	/**
	 * Subtracts size from the downloaded total and broadcasts the drive; it is the counterpart of
	 * addDriveSize for moves and deletes.
	 */
	private void subtractDriveSize(Drive drive, long size) {
		long fileSize = drive.getDownloadedSize();
		fileSize -= size;
		drive.setDownloadedSize(fileSize);
		sendDrive(drive);
	}
	
	/**
	 * Sends one file alone as code 26, the failed outcome of a download task.
	 */
	private void sendFileDeleted(DriveFile file) {
		for(Iterator<Messenger> iterator = messengers.iterator(); iterator.hasNext();) {
			Messenger m = iterator.next();
			Bundle data = new Bundle();
			data.putParcelable("File", file);				
			Message message = Message.obtain(null, 26);
			message.setData(data);
			try {
				m.send(message);
			} catch (RemoteException e) {
				iterator.remove();
			}
		}			
	}
	
	/**
	 * Sends a file with its child list as code 25, the successful outcome of a download task.
	 */
	private void sendFileListDeleted(DriveFile file, ArrayList<DriveFile> files) {
		for(Iterator<Messenger> iterator = messengers.iterator(); iterator.hasNext();) {
			Messenger m = iterator.next();
			Bundle data = new Bundle();
			data.putParcelable("File", file);
			data.putParcelableArrayList("FileList", files);
			Message message = Message.obtain(null, 25);
			message.setData(data);
			try {
				m.send(message);
			} catch (RemoteException e) {
				iterator.remove();
			}
		}		
	}
	
	/**
	 * Same shape as onSyncFinished, but with codes 25 and 26; nothing is removed from activeTasks
	 * because downloads are never added there.
	 */
	private void onDownloadFinished(SyncTask2 task, int result) {
		DriveFile file = task.getFile();
		ArrayList<DriveFile> files = task.getFiles();			
		switch(result) {
		case 0:
			for(DriveFile f: files) {
				f.setLastSyncTime(file.getLastSyncTime());
			}
			sendFileListDeleted(file, files);
			break;
		default:
			sendFileDeleted(file);
		}		
	}
	
	/**
	 * Passes a limit of 0 with the playlist tracks, so every file in the file folder not tied to a
	 * playlist track is deleted; with an empty playlist trimCache removes the whole folder.
	 */
	private void trimTrackCache(ArrayList<Track> tracks) {
		trimCache(StorageUtils.getFileDir(), 0, tracks, false);
	}
	
	/**
	 * Returns true when the folder holds nothing but empty subfolders and at most a ".nomedia"
	 * file, removing those bottom-up. Any other file or non-empty subfolder counts against the
	 * folder and so against its parent. A missing or empty folder returns true without being
	 * removed here; its parent then removes it along with itself.
	 */
	private boolean deleteEmptyFolders(File folder) {
		boolean result = false;
		File[] files = folder.listFiles();
		if(files == null || files.length == 0) {
			result = true;
		}
		else {
			File dotFile = null;
			int total = 0;
			for(File file: files) {
				if(file.isDirectory()) {
					if(!deleteEmptyFolders(file)) {
						total++;
					}
				}
				else if(".nomedia".equals(file.getName())) {
					dotFile = file;
				}
				else {
					total++;
				}
			}
			if(total == 0) {
				// The marker does not count as content, and it is deleted before the folder.
				if(dotFile != null) {
					dotFile.delete();
				}
				removeFolder(folder);
			}
			result = total == 0;
		}
		return result;
	}			
	
	/**
	 * The count covers only entries with status 4.
	 */
	private Notification buildCompletedNotification(Context context) {
		int count = countCompletedOperations();
		return new NotificationCompat.Builder(context)
        .setContentTitle(context.getResources().getString(R.string.ZeroDrive))
        .setContentText(String.format(getResources().getString(R.string.OperationCompletedWithCount), count))
        .setSmallIcon(R.drawable.zero_drive)
	    .setContentIntent(buildContentIntent(context))
        .setWhen(0)
        .setAutoCancel(true)
        .build();
	}
	
	/**
	 * Linear search by operation id; returns the first match or null.
	 */
	private OperationData findOperation(long id) {
		OperationData result = null;
		for(OperationData operation: operations) {
			if(operation.getOperationId() == id) {
				result = operation;
				break;
			}
		}
		return result;
	}	
	
	/**
	 * Posts only while notifications are on, for entries other than priority 2, with activeCount
	 * non-zero and at least 1000 ms since the last post. Example: updates at 0, 400 and 1100 ms
	 * post at 0 and 1100 only.
	 */
	private void notifyProgress(OperationData operation) {
		if(!notificationActive) return;
		if(operation.getPriority() == 2) return;
		if(activeCount == 0) return;
		long now = System.currentTimeMillis();
		if(now - lastNotifyMillis < 1000) return;
		lastNotifyMillis = now;
		final Notification notification = buildOperationNotification(getApplicationContext(), operation);
		postNotification(notification);
	}
	
	/**
	 * The long constant makes the megabytes-to-bytes product long arithmetic, so large settings
	 * cannot overflow int; 200 MB gives 209,715,200 bytes.
	 */
	private void trimMusicCache(ArrayList<Track> tracks) {
		long maxMusicSize = AppConfig.settings.audioCacheSizeMb * 1048576L;
		trimCache(StorageUtils.getAudioDir(), maxMusicSize, tracks, true);
	}	
	
	/**
	 * A running sync counts as a duplicate when its drive is equivalent and either the drive is
	 * type 17 with the same remote id, or the file names match. So two syncs on one type-17
	 * account collide even for different folders.
	 */
	private boolean isDuplicateTask(DriveFile file) {
		boolean result = false;
		Drive srcDrive = file.getDrive();
		for(SyncTask2 task: activeTasks) {
			DriveFile driveFile = task.getFile();
			Drive dstDrive = driveFile.getDrive();
			if(!dstDrive.isEquivalentTo(srcDrive)) {
				continue;
			}
			//Same Account
			if(dstDrive.getType() == 17 && dstDrive.getRemoteId().equals(srcDrive.getRemoteId())) {
				result = true;
				break;
			}
			if(driveFile.getName().equals(file.getName())) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * A missing id yields null, so tracks of removed drives end up with a null Drive.
	 */
	private Drive findDrive(long id) {
		Drive drive = null;
		for(Drive d: drives) {
			if(id == d.getDriveId()) {
				drive = d;
				break;
			}
		}
		return drive;
	}
	
	/**
	 * Swapping in the service's own drive instances means size changes made in onSuccess land on
	 * the objects that sendDrive broadcasts and that the drive list holds.
	 */
	private void resolveDrives(OperationData operation) {
		Drive src = operation.getSourceDrive();
		src = findMatchingDrive(src);
		operation.setSourceDrive(src);
		DriveFile srcFile = operation.getSourceFile();
		if(srcFile != null) {
			srcFile.setDrive(src);
		}
		
		Drive dst = operation.getTargetDrive();
		dst = findMatchingDrive(dst);
		operation.setTargetDrive(dst);
		DriveFile dstFile = operation.getTargetFile();
		if(dstFile != null) {
			dstFile.setDrive(dst);
		}
	}	

	/**
	 * Same as trimMusicCache but for the video folder and its setting.
	 */
	private void trimOtherCache(ArrayList<Track> tracks) {
		long maxVideoSize = AppConfig.settings.videoCacheSizeMb * 1048576L;
		trimCache(StorageUtils.getVideoDir(), maxVideoSize, tracks, true);
	}	
	
	/**
	 * Sum of the current lengths of the given files, in bytes.
	 */
	private long totalSize(ArrayList<File> files) {
		long total = 0;
		for(File file: files) {
			total += file.length();
		}
		return total;
	}	
	
	/**
	 * Replaces the drive that has the same id. A favorite drive is removed and neither re-added
	 * nor saved, so marking one favorite takes it off the service's list.
	 */
	private void updateDrive(Drive drive) {
		if(drive != null) {
			for(Drive d: drives) {
				if(d.getDriveId() == drive.getDriveId()) {
					// Removing inside the for-each works only because the loop breaks straight
					// after; continuing would throw ConcurrentModificationException.
					drives.remove(d);
					break;
				}
			}
			if(!drive.isFavorite()) {		
				drives.add(drive);
				database.saveDrive(drive);
				DriveAuthHelper.initAuthData(drive);
			}
		}
	}

	/**
	 * Priority 0 appends the entry and starts it when nothing runs. Priority 2 runs at once on
	 * tertiaryQueue with status 3 and is broadcast; any other priority is ignored after the drives
	 * are resolved.
	 */
	private void handleAddOperation(OperationData operation) {
		resolveDrives(operation);
		switch(operation.getPriority()) {
		case 0:
			operations.add(operation);
			if(currentOperation == null) {
				startNext();
			}
			break;
		case 2:
			//Runs at once on its own queue, outside the operation list
			operation.setStatus(3);
			tertiaryQueue.setOperation(operation);
			tertiaryQueue.start();
			sendOperation(operation);
			break;
		}
	}	
	
	/**
	 * onCreate calls registerTimers right after this, which sets the listener on the syncManager
	 * created here, so the two must stay in that order.
	 */
	private void initSync() {
		AppConfig.appName = StorageUtils.getSignatureHash(this);
		syncManager = new DriveSyncManager(this);
	}	
	
	/**
	 * Checks the drive's status with syncManager before dropping it from the list by id; type-17
	 * drives also lose their cached file entries, and the record is deleted from the database.
	 */
	private void removeDrive(Drive drive) {
		if(drive != null) {
			syncManager.checkDriveStatus(drive);
			for(Drive d: drives) {
				if(d.getDriveId() == drive.getDriveId()) {
					drives.remove(d);
					break;
				}
			}
			if(drive.getType() == 17) {
				megaHelper.removeFiles(drive);
			}
			database.deleteDrive(drive);
		}
	}	
	
	/**
	 * Copies target drive, target file, folder and path into the queued entry only while its
	 * status is 1, 2 or 5; a running (3) or finished (4) entry, or an unknown id, stays unchanged.
	 */
	private void updateOperation(OperationData operation) {
		if(operation != null) {
			OperationData current = findOperation(operation.getOperationId());
			if(current != null) {
				switch(current.getStatus()) {
				case 1:
				case 2:
				case 5:
					current.setTargetDrive(operation.getTargetDrive());
					current.setTargetFile(operation.getTargetFile());
					current.setFolder(operation.getFolder());
					current.setPath(operation.getPath());
					break;
				}
			}
		}
	}	
	
	/**
	 * Sends the full drive list as code 15; clients get it on registration.
	 */
	private void sendDrives(ArrayList<Drive> drives) {
		for(Iterator<Messenger> iterator = messengers.iterator(); iterator.hasNext();) {
			Messenger m = iterator.next();
			Bundle data = new Bundle();
			data.putParcelableArrayList("Drive", drives);					
			Message message = Message.obtain(null, 15);
			message.setData(data);
			try {
				m.send(message);
			} catch (RemoteException e) {
				iterator.remove();
			}
		}		
	}
	
	/**
	 * The service's own instance of the same id is returned when there is one. Otherwise the
	 * incoming drive is kept.
	 */
	private Drive findMatchingDrive(Drive drive) {
		// A null drive skips every match and is returned as null.
		Drive result = drive;
		for(Drive d: drives) {
			if(drive != null && d.getDriveId() == drive.getDriveId()) {
				result = d;
				break;
			}
		}
		return result;
	}
	
	/**
	 * One listener serves the sync manager and both timers; onProgress tells the timers apart by
	 * identity.
	 */
	private void registerTimers() {
		syncManager.setListener(this);
		shortTimer.setListener(this);
		longTimer.setListener(this);
	}	
	
	/**
	 * For priority 0 the entry is dropped by id and, when it was running, the next one starts. For
	 * priority 2 tertiaryQueue is cancelled only when it holds an entry with the same id.
	 */
	private void handleRemoveOperation(OperationData operation) {
		resolveDrives(operation);
		switch(operation.getPriority()) {
		case 0: {	
			OperationData exist = findOperation(operation.getOperationId());
			if(exist != null) {		
				operations.remove(exist);
			}			
			// If the removed entry was current, its task is cancelled and the next waiting entry
			// is started, scanning from index 0.
			if(exist != null && currentOperation == exist) {
				secondaryQueue.cancel();
				currentOperation = null;
				startNext();
			}
		}
		break;
		case 2: {
			OperationData exist = tertiaryQueue.getOperation();
			if(exist != null && exist.getOperationId() == operation.getOperationId()) {
				tertiaryQueue.cancel();
			}
		}
		break;
		}		
	}
	
	/**
	 * Sends one drive as code 14 after every change to its state or size.
	 */
	private void sendDrive(Drive drive) {
		for(Iterator<Messenger> iterator = messengers.iterator(); iterator.hasNext();) {
			Messenger m = iterator.next();
			Bundle data = new Bundle();
			data.putParcelable("Drive", drive);
			Message message = Message.obtain(null, 14);
			message.setData(data);
			try {
				m.send(message);
			} catch (RemoteException e) {
				iterator.remove();
			}
		}
	}
	
	/**
	 * Routes each client request by msg.what to a group handler; codes not listed in handleMessage
	 * are ignored.
	 */
	@SuppressLint("HandlerLeak")
	class MessageHandler extends Handler {
		//Search Drive from current account list
		private Drive findDriveById(long id) {
			Drive result = null;
			for(Drive d: drives) {
				if(d.getDriveId() == id) {
					result = d;
					break;
				}
			}
			return result;
		}				
		
		/**
		 * Code 1 stores msg.replyTo and sends the current state: operations, drives, the playlist
		 * for Player clients, then the media port tagged with arg1. Code 2 removes the client, and
		 * when none is left every queued entry is dropped.
		 */
		private void handleClientConnection(Message msg) {
			switch(msg.what) {
			case 1:
				messengers.add(msg.replyTo);
				//Send Operation
				boolean connectPlayList = false;
				if(msg.arg1 == ActivityType.Player.getCode()) {
					playerConnected = true;
					connectPlayList = true;
				}
				sendOperations();
				//Send Drives
				sendDrives(drives);
				//Send Play List
				if(connectPlayList) {
					sendPlayList();
				}
				//Send Media Server Port to the screen that registered (Main or Player)
				sendMediaServerPort(mediaServer.getPort(), msg.arg1);
				break;
			case 2:
				messengers.remove(msg.replyTo);
				if(msg.arg1 == ActivityType.Player.getCode()) {
					playerConnected = false;
				}
				if(messengers.size() == 0) { 
					resetOperations();
				}
				break;				
			}
		}
				
		/**
		 * Code 3 turns notifications on, counts active entries and posts the summary; code 4 turns
		 * them off and removes it. activeCount is refreshed only here.
		 */
		private void handleServiceState(Message msg) {
			switch(msg.what) {
			case 3: {
				notificationActive = true;	
				activeCount = countActiveOperations();
				notifyProgressWithCount();
			}
			break;
			case 4: {
				notificationActive = false;					
				cancelNotification();
			}
			break;
			}
		}
		
		/**
		 * Codes 11, 13 and 14 add, remove and update the drive in the "Drive" parcel; code 12 is
		 * routed here but matches no case, so it has no effect.
		 */
		private void handleDriveMessage(Message msg) {
			Bundle data = msg.getData();
			if (data != null) {
				Drive drive = data.getParcelable("Drive");
				if (drive != null) {
					switch (msg.what) {
					case 11: {
						addDrive(drive);
					}
					break;
					case 13: {
						removeDrive(drive);
					}
					break;
					case 14:
						updateDrive(drive);
						break;
					}
				}
			}
		}
		
		/**
		 * The file's drive is replaced by the service's own instance with the same id before any
		 * work starts; a file whose drive id is not in the list is ignored. SyncType defaults to 0
		 * when absent.
		 */
		private void handleFileSyncMessage(Message msg) {
			Bundle data = msg.getData();
			if(data != null) {					
				DriveFile file = data.getParcelable("File");
				int type = data.getInt("SyncType");
				if(file != null) {
					Drive srcDrive = file.getDrive();
					if(srcDrive != null) {
						Drive dstDrive = findDriveById(srcDrive.getDriveId());
						if(dstDrive != null) {
							file.setDrive(dstDrive);
							switch(msg.what) {
							case 21: {								
								startSync(type, file);
							}
							break;
							case 24: {
								startDownload(type, file);
							}
							break;
							}
						}
					}
				}
			}
		}
		
		/**
		 * Codes 33, 34 and 39 add, remove and update the entry in the "Operation" parcel.
		 */
		private void handleOperationMessage(Message msg) {
			Bundle data = msg.getData();						
			if(data != null) {
				OperationData operation = data.getParcelable("Operation");
				if(operation != null) {
					switch(msg.what) {
					case 33: {
						handleAddOperation(operation);
					} 
					break;
					case 34: {
						handleRemoveOperation(operation);
					}
					break;
					case 39: {
						updateOperation(operation);
					}
					break;
					}
				}
			}
		}			
		
		/**
		 * The bundle must be non-null even for codes 35 and 36, which read nothing from it.
		 * "OperationSn" reads as 0 when missing.
		 */
		private void handleOperationControl(Message msg) {
			Bundle data = msg.getData();
			if(data != null) {
				switch(msg.what) {
				case 35:
					markPendingAsWaiting();
					break;
				case 36:
					pauseOperations();
					break;
				case 37: {
					long id = data.getLong("OperationSn");
					retryOperation(id);							
				}
				break;
				case 38: {
					long id = data.getLong("OperationSn");
					cancelOperation(id);
				}
				break;					
				}
			}
		}
		
		/**
		 * Code 41 runs the parcel's operation at once on primaryQueue with status 3, apart from
		 * the operations list. Code 42 cancels that queue but still needs a non-null "Operation"
		 * parcel to get there.
		 */
		private void handleQueueMessage(Message msg) {
			Bundle data = msg.getData();
			if(data != null) {
				OperationData  operation = data.getParcelable("Operation");
				if(operation != null) {
					switch(msg.what) {
					case 41: {		
						operation.setStatus(3);
						primaryQueue.setOperation(operation);
						primaryQueue.start();
					}
					break;
					case 42:
						primaryQueue.cancel();
						break;
					}
				}
			}
		}
		
		/**
		 * Code 43 points the media server at a file and code 44 clears it.
		 */
		private void handleSyncControl(Message msg) {
			Bundle data = msg.getData();
			if(data != null) {
				switch(msg.what) {
				case 43: {
					DriveFile file = data.getParcelable("File");
					if(file != null) {
						mediaServer.updateFile(file);
					}
				}
				break;
				case 44:
					mediaServer.clearFile();
					break;
				}
			}
		}		
		
		/**
		 * Code 53 replaces the playlist, code 54 appends the file list converted to tracks, and
		 * code 55 cancels tertiaryQueue.
		 */
		private void handlePlaylistMessage(Message msg) {
			Bundle data = msg.getData();
			if(data != null) {
				switch(msg.what) {
				case 53: {
					ArrayList<Track> tracks = data.getParcelableArrayList("PlayList");
					updatePlayList(tracks, true);
				}
				break;
				case 54: {
					ArrayList<DriveFile> fileList = data.getParcelableArrayList("FileList");
					ArrayList<Track> tracks = TrackLists.toTracks(fileList);
					updatePlayList(tracks, false);
				}
				break;
				case 55: {
					clearDownloadQueue();
				}
				break;					
				}
			}
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Groups related codes and hands each group to one handler; within a group the handler
			// switches on msg.what again.
			switch(msg.what) {
			//Client Connection
			case 1:
			case 2:
				handleClientConnection(msg);
				break;
			//Service State
			case 3:
			case 4:
				handleServiceState(msg);
				break;
			//Drive Message
			case 11:
			case 12:
			case 13:
			case 14:
				handleDriveMessage(msg);
				break;
			//File Sync Message
			case 21:
			case 24:
				handleFileSyncMessage(msg);			
				break;
			//Operation Message
			case 33:
			case 34:
			case 39: {
				handleOperationMessage(msg);	
			}
			break;	
			case 35:
			case 36:
			case 37:
			case 38: {
				handleOperationControl(msg);
			}
			break;			
			case 41:
			case 42: {
				handleQueueMessage(msg);
			}
			break;			
			case 43:
			case 44:
				handleSyncControl(msg);
				break;
			case 53: 
			case 54:
			case 55:
				handlePlaylistMessage(msg);
				break;
			}
		} 
	}	
	
	private void startOperation(OperationData operation) {
		// indexOf returns -1 for an entry outside the list, which makes currentIndex 0.
		currentIndex = operations.indexOf(operation) + 1;
		operation.setProgress(0.0f);
		operation.setStatus(3);
		operation.setStartTime(System.currentTimeMillis());
		// Each entry runs on a queue of its own, so a finished or cancelled task that reports late
		// can't clear the task of the entry that runs now, which cancel() stops.
		secondaryQueue = new OperationTask();
		secondaryQueue.setMegaListener(megaHelper);
		secondaryQueue.setListener(this);
		secondaryQueue.setOperation(operation);
		secondaryQueue.start();
		// A status-3 update within a second of the previous broadcast is dropped by
		// sendOperation's throttle.
		sendOperation(operation);
	}		
	
	/**
	 * Runs once at startup and refreshes each offline drive that is not favorite, locked, busy or
	 * disabled.
	 */
	private void resumeDrives() {
		for(Drive drive: drives) {
			if(drive.isFavorite()) continue;
			if(drive.isLocked()) continue;
			if(drive.isBusy()) continue;
			if(drive.isDisabled()) continue;
			if(drive.isOffline()) {
				refreshDrive(drive);
			}
		}
	}	
	
	/**
	 * Saves the drive only while it is online and not favorite, but always broadcasts it;
	 * onDriveError sets offline first, so from there it is only broadcast.
	 */
	private void notifyDrive(Drive drive) {
		if(destroyed) return;
		if(!drive.isOffline() && 
			!drive.isFavorite()) {
			database.saveDrive(drive);
		}
		sendDrive(drive);
	}		
	
	/**
	 * Broadcasts one entry as code 40. Running updates (status 3) go out at most once per 1000 ms,
	 * while any other status is always sent and restarts the window. Example: running at 0, 300
	 * and 1200 ms sends 0 and 1200; status 4 at 1300 ms goes out at once.
	 */
	private void sendOperation(OperationData operation) {
		long now = System.currentTimeMillis();		
		if(operation.getStatus() == 3 && now - lastNotifyTime < 1000) {
			return;
		}
		lastNotifyTime = now;
		// One Bundle is shared by all messages because every client receives the same payload.
		Bundle data = new Bundle();
		data.putParcelable("Operation", operation);
		for(Iterator<Messenger> iterator = messengers.iterator(); iterator.hasNext();) {
			Messenger m = iterator.next();
			Message message = Message.obtain(null, 40);
			message.setData(data);
			try {
				m.send(message);
			} catch (RemoteException e) {
				iterator.remove();
			}
		}
	}	
	
	/**
	 * Starting only when finished keeps repeated connectivity broadcasts from restarting a sweep
	 * already under way.
	 */
	private void startPeriodicCheck() {
		if(shortTimer.isFinished()) {
			// Integer.MAX_VALUE steps keep the timer running until runNextDrive stops it.
			shortTimer.start(0, Integer.MAX_VALUE, 1);
		}		
	}
	
	/**
	 * Each tick refreshes the first idle drive; because refreshDrive marks it offline, the next
	 * tick picks another, and once none is left the timer stops.
	 */
	private void runNextDrive() {
		Drive drive = findIdleDrive();
		if(drive == null) {
			//Kill Timer
			shortTimer.stop();
		}
		else {
			refreshDrive(drive);
		}
	}
	
	/**
	 * First drive that is online and neither busy, disabled, locked nor favorite, or null when
	 * there is none.
	 */
	private Drive findIdleDrive() {
		Drive result = null;
		for(Drive d: drives) {
			if(!d.isOffline() && 
				!d.isBusy() &&
				!d.isDisabled() &&
				!d.isLocked() &&  
				!d.isFavorite()) {				
				result = d;
				break;
			}
		}
		return result;
	}
	
	private void syncDrivesIfEnabled() {
		// On each long-timer tick, auto-sync drives resume only while networkConnected is true.
		if(AppConfig.networkConnected) {
			for(Drive drive: drives) {
				if(drive.isAutoSync()) {
					syncManager.resumeSync(drive);
				}
			}
		}
	}	
	
	/**
	 * Settings are reloaded first because the cache limits and keep options read below come from
	 * AppConfig.settings.
	 */
	private void cleanUp() {
		AppConfig.settings.load(this);
		scanCaches();
		cleanTempFiles();
		cleanDownloads();		
	}	
	
	/**
	 * Collects the tracks to keep: playlist audio or video when an offline-play or keep-playlist
	 * option is on, plus library tracks when a keep-library option is on. Each kept track gets its
	 * Drive before the path checks, then the caches are trimmed and empty download folders
	 * removed.
	 */
	private void scanCaches() {
		ArrayList<Track> audioTracks = new ArrayList<Track>();
		ArrayList<Track> videoTracks = new ArrayList<Track>();
		ArrayList<Track> playlistTracks = database.getPlaylistTracks();
		if(AppConfig.settings.offlinePlayAudio || 
				AppConfig.settings.keepPlaylistAudio ||
				AppConfig.settings.offlinePlayVideo ||
				AppConfig.settings.keepPlaylistVideo) {
			if(AppConfig.settings.offlinePlayAudio ||
					AppConfig.settings.keepPlaylistAudio) {
				audioTracks.addAll(TrackLists.audioTracks(playlistTracks));
			}			
			if(AppConfig.settings.offlinePlayVideo ||
					AppConfig.settings.keepPlaylistVideo) {
				videoTracks.addAll(TrackLists.videoTracks(playlistTracks));
			}
		}
		if(AppConfig.settings.keepLibraryAudio ||
				AppConfig.settings.keepLibraryVideo) {
			ArrayList<Track> tracks = database.getAllTracks();
			if(AppConfig.settings.keepLibraryAudio) {
				audioTracks.addAll(TrackLists.audioTracks(tracks));
			}
			if(AppConfig.settings.keepLibraryVideo) {
				videoTracks.addAll(TrackLists.videoTracks(tracks));					
			}
		}
		for(Track track: audioTracks) {
			track.setDrive(findDrive(track.getDriveId()));
		}
		for(Track track: videoTracks) {
			track.setDrive(findDrive(track.getDriveId()));
		}
		trimTrackCache(playlistTracks);
		trimImageCache();
		trimMusicCache(audioTracks);
		trimOtherCache(videoTracks);
		deleteEmptyFolders(StorageUtils.getDownloadDir());
	}	
	
	/**
	 * Caps the thumbnail folder at 10 * 1024 * 1024 = 10,485,760 bytes, deleting oldest first;
	 * with null tracks only ".nomedia" files are protected.
	 */
	private void cleanTempFiles() {
		PathFile dir = StorageUtils.getThumbnailDir();
		ArrayList<File> files = new ArrayList<File>();
		long maxSize = 10 * 1024 * 1024;
		collectUnusedFiles(dir, files, null, false);
		Collections.sort(files, new FileModifiedComparator());		
		evictOldest(dir, files, maxSize);
	}	
	
	/**
	 * Deletes the media photo folder outright, whatever its size.
	 */
	private void cleanDownloads() {
		removeFolder(StorageUtils.getMediaPhotoDir());
	}	
	
	/**
	 * Photos have no kept tracks, so only the size limit applies; a limit of 0 makes trimCache
	 * remove the whole photo folder.
	 */
	private void trimImageCache() {				
		long maxPhotoSize = AppConfig.settings.photoCacheSizeMb * 1048576L;
		trimCache(StorageUtils.getPhotoDir(), maxPhotoSize, null, false);
	}		

	/**
	 * Same gates as notifyProgress except the priority check, but posts the summary with the entry
	 * count.
	 */
	private void notifyProgressWithCount() {	
		if(!notificationActive) return;
		if(activeCount == 0) return;
		long now = System.currentTimeMillis();
		if(now - lastNotifyMillis < 1000) return;
		lastNotifyMillis = now;
		final Notification notification = buildProgressNotification(getApplicationContext());
		postNotification(notification);
	}	
	
	/**
	 * Not throttled; stamping lastNotifyMillis keeps a progress notification in the next second
	 * from replacing the completed one.
	 */
	private void notifyCompleted() {
		if(!notificationActive) return;
		lastNotifyMillis = System.currentTimeMillis();
		final Notification notification = buildCompletedNotification(getApplicationContext());
		postNotification(notification);
	}
	
	/**
	 * From Android 8 a notification needs a channel; the support library's builder (25.3.1) has no
	 * setter for it, so the built notification is given one here.
	 */
	private void postNotification(Notification notification) {
		// The channel is created once, with low importance, and reused on later posts.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if(notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
				notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
						getResources().getString(R.string.ZeroDrive), NotificationManager.IMPORTANCE_LOW));
			}
			// The flags set directly on the notification are saved and put back on the rebuilt
			// one, so it keeps them.
			int flags = notification.flags;
			notification = Notification.Builder.recoverBuilder(this, notification).setChannelId(CHANNEL_ID).build();
			notification.flags = flags;
		}
		// Every notification uses id 0, so each post replaces the previous one and
		// cancelNotification removes whichever is shown.
		notificationManager.notify(0, notification);
	}
	
	private void cancelNotification() {
		notificationManager.cancel(0);
	}	
	
	/**
	 * Turns every paused entry (1) into waiting (2) and starts the queue when nothing is running.
	 */
	private void markPendingAsWaiting() {
		for(OperationData operation: operations) {
			if(operation.getStatus() == 1) {
				operation.setStatus(2);
			}
		}
		if(currentOperation == null) {
			startNext();
		}
	}
	
	/**
	 * Waiting and running entries go back to 1 without resetting progress, unlike cancelOperation.
	 * Clearing currentOperation makes the next startNext scan from index 0.
	 */
	private void pauseOperations() {
		for(OperationData operation: operations) {
			if(operation.getStatus() == 2 ||
				operation.getStatus() == 3) {
				operation.setStatus(1);
			}
		}
		if(secondaryQueue != null) {
			secondaryQueue.cancel();
			currentOperation = null;
		}
	}	
	
	private void clearDownloadQueue() {
		tertiaryQueue.cancel();
	}
	
	/**
	 * When some entry waits, steps through the list from the entry after currentOperation,
	 * wrapping to the start, until status 2 is found, and starts it. Example: statuses [4, 2, 5]
	 * with current at index 2 wrap to index 0, then index 1 starts. With none waiting, current is
	 * cleared and the completed notice posted.
	 */
	private void startNext() {		
		if(hasPendingOperation()) {
			do {
				currentOperation = nextOperation();
				// nextOperation returns null only for an empty list, which hasPendingOperation
				// already rules out, so the loop always ends at a waiting entry.
				if(currentOperation == null) {	
					notifyCompleted();
					return;
				}
			}
			while(currentOperation.getStatus() != 2);
			startOperation(currentOperation);
		}
		else {
			currentOperation = null;					
			notifyCompleted();
		}
	}
	
	/**
	 * True when at least one entry has status 2.
	 */
	public boolean hasPendingOperation() {
		boolean result = false;
		for(OperationData operation: operations) {
			if(operation.getStatus() == 2) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Counts entries with status 1, 2 or 3, leaving out succeeded and failed ones.
	 */
	public int countActiveOperations() {
		int count = 0;
		for(OperationData operation: operations) {
			if(operation.getStatus() == 2 ||
				operation.getStatus() == 1 ||
				operation.getStatus() == 3) {
				count++;
			}
		}
		return count;
	}	
	
	/**
	 * Counts entries with status 4 for the completed notification.
	 */
	public int countCompletedOperations() {
		int count = 0;
		for(OperationData operation: operations) {
			if(operation.getStatus() == 4) {
				count++;
			}
		}	
		return count;		
	}	

	/**
	 * With no current entry it returns index 0; from the last index it wraps to 0, otherwise it
	 * returns the next one. Example: three entries with current at index 2 give index 0.
	 */
	private OperationData nextOperation() {
		OperationData result = null;
		if(operations.size() != 0) {								
			if(currentOperation == null) {
				result = operations.get(0);
			}
			else {
				// A current entry no longer in the list gives -1 here, so the scan restarts at
				// index 0.
				int index = operations.indexOf(currentOperation);
				if(index >= operations.size() -1) {
					if(operations.size() > 0) {
						result = operations.get(0);
					}
				}
				else {
					result = operations.get(index + 1);
				}				
			}
		}
		return result;
	}	
	
	@Override
	public IBinder onBind(Intent intent) {
		// Every client gets the same Messenger binder, so all requests reach one MessageHandler.
		return messenger.getBinder();
	}

	@Override
	public void onCreate() {
		// The notification manager and the three queues are set up before anything can post or
		// run.
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		StorageUtils.initDirectories(this);		
		primaryQueue = new OperationTask();
		primaryQueue.setMegaListener(megaHelper);
		primaryQueue.setListener(this);
		secondaryQueue = new OperationTask();
		secondaryQueue.setMegaListener(megaHelper);
		secondaryQueue.setListener(this);
		tertiaryQueue = new OperationTask();			
		tertiaryQueue.setMegaListener(megaHelper);		
		tertiaryQueue.setListener(this);
		// The native libraries must be loaded before LibraryDatabase opens the encrypted database
		// file.
		SQLiteDatabase.loadLibs(this);		
		database = new LibraryDatabase(this, "ZeroDrive.sql");		
		// Copies the value stored under "SubtitleAutoLoad" into the video subtitle setting and
		// deletes the key, so the copy happens only once.
		if(Settings2.containsKey(this, "SubtitleAutoLoad")) {
			Settings2.setVideoSubtitleAutoLoad(this, Settings2.isSubtitleAutoLoad(this));
			Settings2.removeKey(this, "SubtitleAutoLoad");
		}
		StorageUtils.resetTrackDuration(this, database);
		StorageUtils.checkDataVersion(this);
		drives.addAll(TaskFactory.listVolumes(this));				
		drives.addAll(database.getDrives());	
		// Sorting after both additions gives volumes and stored drives one combined order.
		Collections.sort(drives, new DriveComparator(this));
		registerNetworkReceiver();
		initSync();
		registerTimers();
		//Start Timer
		longTimer.start(0, Integer.MAX_VALUE, 1);
		resumeDrives();
		// Set here and cleared at the start of onDestroy.
		AppConfig.appContext = this;
		mediaServer = new HttpServer();
		mediaServer.setPort(999);
		mediaServer.start();
		new Thread(mediaServer).start();
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, without
		// redelivering the intent.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		AppConfig.appContext = null;
		// Set before anything else is torn down, so drive callbacks that still arrive skip
		// notifyDrive.
		destroyed = true;
		longTimer.stop();
		shortTimer.stop();	
		unregisterNetworkReceiver();
		//Clean
		database.pruneOrphanPlaylistTracks();
		database.pruneOrphanTracks();
		cleanUp();
		if(database != null) {
			database.close();
		}
		database = null ;
		if(mediaServer != null) {
			mediaServer.stop();
		}
		mediaServer = null;
		super.onDestroy();
	}
	
	/**
	 * Does nothing unless the receiver is registered, so a second call has no effect.
	 */
	protected void unregisterNetworkReceiver() {
		if (receiverRegistered) {
			unregisterReceiver(networkReceiver);
			receiverRegistered = false;
		}
	}	
	
	@Override
	public void onStart(StepAnimator animator) {
		
	}

	@Override
	public void onStep(StepAnimator animator, int step) {
		
	}

	@Override
	public void onProgress(StepAnimator animator, int progress, int total) {		
		// Both timers share this listener; the short one sweeps idle drives, the long one resumes
		// auto-sync.
		if(animator == shortTimer) {
			runNextDrive();
		}
		else if(animator == longTimer) {
			syncDrivesIfEnabled();
		}
	}
	
	@Override
	public void onFinish(StepAnimator animator) {
		
	}
	
	/**
	 * Marks the entry succeeded and adjusts drive sizes by the source file's getModifiedTime(): a
	 * copy (4) adds it to the target, a move (5) moves it from source to target, and a delete (1)
	 * subtracts it from the source. Only priority-0 entries advance the queue.
	 */
	@Override
	public void onSuccess(OperationData operation) {
		operation.setStatus(4);
		sendOperation(operation);
		switch(operation.getResultCode()) {
		case 4:
			DriveFile srcCopy = operation.getSourceFile();
			addDriveSize(operation.getTargetDrive(), srcCopy.getModifiedTime());
			break;
		case 5: {
			DriveFile srcMove = operation.getSourceFile();
			subtractDriveSize(operation.getSourceDrive(), srcMove.getModifiedTime());
			addDriveSize(operation.getTargetDrive(), srcMove.getModifiedTime());					
		}
		break;
		case 1:
			DriveFile srcDelete = operation.getSourceFile();
			subtractDriveSize(operation.getSourceDrive(), srcDelete.getModifiedTime());
			break;
		}
		if(operation.getPriority() == 0) {
			startNext();
		}
	}


	@Override
	public void onProgress(OperationData operation, int progress) {
		// Every progress report is offered to the client throttle, but only priority-0 entries
		// reach the notification.
		sendOperation(operation);
		//Update Notification
		if(operation.getPriority() == 0) {
			notifyProgress(operation);
		}
	}
	
	@Override
	public void onFailure(OperationData operation) {
		// A failed entry stays in the list with status 5, so retryOperation can set it back to
		// waiting.
		operation.setStatus(5);
		sendOperation(operation);
		if(operation.getPriority() == 0) {
			startNext();
		}
	}
	
	@Override
	public void onResult(boolean succeed, String message, Intent data) {
		
	}	

	@Override
	public void onTaskStarted(SyncTask task) {
		
	}

	@Override
	public void onTaskProgress(SyncTask task, int progress, int count) {
		
	}

	@Override
	public void onTaskCompleted(SyncTask task, int result) {
		// Only SyncTask2 results are handled; types 10 and 32 go to onSyncFinished and type 11 to
		// onDownloadFinished.
		if(task instanceof SyncTask2) {
			SyncTask2 task2 = (SyncTask2)task;
			switch(task2.getOperationType()) {
			case 10: 
				onSyncFinished(task2, result);
				break;
			case 11:
				onDownloadFinished(task2, result);
				break;
			case 32:
				onSyncFinished(task2, result);
				break;
			}
		}
	}

	@Override
	public void onTaskFinished(SyncTask task) {
				
	}

	@Override
	public void onTaskCancelled(SyncTask task) {
		
	}

	@Override
	public void onFilesLoaded(ArrayList<DriveFile> files) {
		// Sends the loaded list as code 52 to every client.
		for(Iterator<Messenger> iterator = messengers.iterator(); iterator.hasNext();) {
			Messenger m = iterator.next();
			Bundle data = new Bundle();
			data.putParcelableArrayList("FileList", files);
			Message message = Message.obtain(null, 52);
			message.setData(data);
			try {
				m.send(message);
			} catch (RemoteException e) {
				iterator.remove();
			}
		}
	}

	@Override
	public void onDriveReady(Drive drive) {
		// The drive is only broadcast, not saved; being online again makes it a candidate for
		// findIdleDrive.
		drive.setOffline(false);
		drive.setShared(false);
		drive.setPinned(true);
		drive.setOffline(false);
		sendDrive(drive);
	}

	@Override
	public void onDriveError(Drive drive) {
		// Ends with the drive offline, shared and unpinned; notifyDrive then broadcasts it but
		// does not save it, because it is offline.
		drive.setOffline(false);
		drive.setShared(true);
		drive.setPinned(false);
		drive.setOffline(true);
		notifyDrive(drive);
	}
	
	protected void registerNetworkReceiver() {
		// The filter and receiver are created on first use and reused on later registrations.
		if (!receiverRegistered) {
			receiverRegistered = true;
			if (networkFilter == null) {
				networkFilter = new IntentFilter(
						ConnectivityManager.CONNECTIVITY_ACTION);
			}
			if (networkReceiver == null) {
				networkReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// Every connectivity broadcast re-reads the network state from scratch.
						checkNetwork();
					}
				};
			}
			registerReceiver(networkReceiver, networkFilter);
		}
	}	
	
	private void checkNetwork() {
		// Without a ConnectivityManager the previous network state is kept unchanged.
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if(manager == null) return;			
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();		
		if(networkInfo == null) {
			updateNetworkState(false, false, false, -1, "", -1, "");
		}
		else {
			updateNetworkState(networkInfo.isAvailable(), networkInfo.isConnected(), networkInfo.isConnectedOrConnecting(), networkInfo.getType(), networkInfo.getTypeName(),
				networkInfo.getSubtype(), networkInfo.getSubtypeName());
		}
	}
	
	protected void updateNetworkState(boolean isAvailable, boolean isConnected, boolean isConnectedOrConnecting, int type, String typeName,
			int subtype, String subtypeName) {
		// networkConnected is true while connected or connecting. With no network, type and subtype become -1 and
		// names empty.
		AppConfig.networkConnected = isConnected || isConnectedOrConnecting;
		AppConfig.networkType = type;
		AppConfig.networkSubtype = subtype;
		// Each change to connected or connecting starts a drive sweep unless one is already
		// running.
		if(AppConfig.networkConnected) {
			startPeriodicCheck();
		}
	}	

	/**
	 * Orders files oldest first by lastModified for evictOldest; it is a raw Comparator, so a
	 * non-File element throws ClassCastException.
	 */
	class FileModifiedComparator implements Comparator {

		public int compareByModified(File f1, File f2) {
			// Only the sign of the long difference is used, so -1, 0 or 1 is returned and no cast
			// to int is needed.
			if (f1.lastModified() - f2.lastModified() > 0L) {
				return 1;
			}
			if (f1.lastModified() - f2.lastModified() < 0L) {
				return -1;
			} else {
				return 0;
			}
		}

		@Override
		public int compare(Object f1, Object f2) {
			return compareByModified((File) f1, (File) f2);
		}
	}			
}
