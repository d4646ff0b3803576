/*
 * Runs a keyword search across one or more drives by starting one sync task per drive, collects
 * the returned files into the list adapter, and lets the user select, expand or act on individual
 * results. The search, stop and clear buttons go through onClick to startSearch, stopSearch and
 * resetSearch. Each started task is kept in runningSyncs until onTaskCompleted or onTaskCancelled
 * removes it, and updateViews recomputes button visibility from that list and the searching flag.
 * Selection lives both in selectedFiles and in per-file access flags keyed by selectionKey, and
 * toggleSelection, clearSelection and setSelectMode change the two together. A search only syncs
 * drives supplied through setDrives or startDriveSearch.
 */
package com.privilia.mobile.android.zerodrive.view;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.privilia.mobile.android.util21.PathFile;
import com.privilia.mobile.android.util21.d.AnimationType;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.adapter.DriveListAdapter2;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.listeners.DriveFileMenuListener;
import com.privilia.mobile.android.zerodrive.sync.SyncTask;
import com.privilia.mobile.android.zerodrive.sync.SyncTask2;
import com.privilia.mobile.android.zerodrive.util.BitmapCache;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;
import com.privilia.mobile.android.zerodrive.util.TaskFactory;
import com.privilia.mobile.android.zerodrive.util.ViewAnimator;
import com.privilia.mobile.android.zerodrive.view.arcmenu.ArcMenu;

import java.util.ArrayList;

public class DriveSearchView extends FileActions implements View.OnClickListener,
		ArcMenu.OnArcMenuListener, DriveListAdapter2.ItemActionListener, TextWatcher,
		DriveFileMenuListener, SyncTask.SyncTaskListener {

	private EditText searchInput;
	private Button searchButton;
	private Button stopButton;
	private Button clearButton;
	private RecyclerView recyclerView;
	private ArcMenu arcMenu;
	private LinearLayoutManager listLayoutManager;
	private GridLayoutManager gridLayoutManager;
	private DriveListAdapter2 adapter;
	/**
	 * Told true whenever setDrives or startDriveSearch prepares a new search target; null means
	 * nobody is notified.
	 */
	private SearchStateListener stateListener;

	// 0 shows a list, anything else a two-column grid
	private int layoutMode = 0;

	/**
	 * When non-null, a search syncs only this drive; when null in drives mode, startSearch syncs
	 * every drive in drives.
	 */
	private Drive selectedDrive;
	private DriveFile currentFile;
	/**
	 * Only read through hasLocatedFile, which feeds the menu and file flags.
	 */
	private DriveFile locatedFile;

	/**
	 * Set by startSearch and cleared only by resetSearch, so after stopSearch it stays true, the
	 * clear button shows and the search button stays hidden.
	 */
	private boolean searching = false;
	/**
	 * Holds only the visible drives from the last setDrives call.
	 */
	private ArrayList<Drive> drives = new ArrayList<Drive>();
	/**
	 * True after setDrives and false after startDriveSearch; drive clicks and the back step to the
	 * drive list only act while it is true.
	 */
	private boolean drivesMode = false;

	/**
	 * Every task here is a SyncTask2, which is what lets the task callbacks cast back to
	 * SyncTask2.
	 */
	private ArrayList<SyncTask2> runningSyncs = new ArrayList<SyncTask2>();

	private boolean selectMode = false;
	private boolean selectionKey;
	private boolean readOnly;
	/**
	 * The single expanded file; while it is set, notifySelectionCountChanged hides the arc menu.
	 */
	private DriveFile focusedFile = null;

	/**
	 * Kept in step with each file's access flag for selectionKey.
	 */
	private ArrayList<DriveFile> selectedFiles = new ArrayList<DriveFile>();

	/**
	 * The order matters: initAdapter must run before bindViews, which attaches the adapter to the
	 * RecyclerView, and bindViews must run before updateLayoutManager, which needs that view. The
	 * final call just refreshes the button states through updateViews.
	 */
	public DriveSearchView(Context context, View view, boolean selectionKey,
			boolean readOnly) {
		super(context, view, selectionKey, false);

		this.selectionKey = selectionKey;
		this.readOnly = readOnly;

		initAdapter();
		bindViews();
		bindListeners();
		updateLayoutManager();
		cancelPrintCodeTask();
	}

	private void updateStopButton() {
		// Visible only while at least one sync task is still tracked.
		if (runningSyncs.size() > 0) {
			stopButton.setVisibility(View.VISIBLE);
		} else {
			stopButton.setVisibility(View.GONE);
		}
	}

	private void updateClearButton() {
		// Shown only once a search has started and all of its tasks have finished or been stopped.
		// For example, searching with two tasks running hides it, and after both complete it
		// appears.
		if (runningSyncs.size() > 0 || !searching) {
			clearButton.setVisibility(View.GONE);
		} else {
			clearButton.setVisibility(View.VISIBLE);
		}
	}

	private void startSearch() {
		// The guard stops a second tap from starting a duplicate set of tasks for the same drives.
		if (!searching) {
			searching = true;
			adapter.setSearchMode(searching);
			adapter.clearAll();
			// Passing true makes syncDrive reset each drive and drop its old rows, so results
			// start from a clean state.
			if (null != selectedDrive) {
				syncDrive(selectedDrive, true);
			} else {
				for (final Drive drive : drives) {
					syncDrive(drive, true);
				}
			}
			adapter.notifyDataSetChanged();
			updateViews();
			// Locks the keyword input until resetSearch, so the displayed results always match the
			// text.
			updateSearchEnabled();
		}
	}

	private void stopSearch() {
		// The cancellation callbacks arrive after the list is cleared below, so onTaskCancelled
		// finds these tasks untracked and skips its own cleanup; the loop after the clear releases
		// each drive's selected flag instead.
		for (final SyncTask2 syncTask : runningSyncs) {
			syncTask.cancel(true);
		}
		runningSyncs.clear();
		for (final Drive drive : drives) {
			drive.setSelected(false);
		}
		adapter.notifyDataSetChanged();
		updateViews();
	}

	/**
	 * Returns to the idle state: it stops all tasks, cancels thumbnail loading, resets each drive,
	 * empties the adapter, leaves select mode (which also clears the selection) and refocuses the
	 * keyword input with its text selected.
	 */
	private void resetSearch() {
		stopSearch();
		super.cancelThumbnailTask();
		searching = false;
		adapter.setSearchMode(searching);
		if (null != selectedDrive) {
			selectedDrive.reset();
		}
		for (final Drive drive : drives) {
			drive.reset();
		}
		adapter.clearAll();
		adapter.notifyDataSetChanged();
		setSelectMode(false);
		updateViews();
		updateSearchEnabled();
		searchInput.requestFocus();
		searchInput.selectAll();
		cancelPrintCodeTask();
	}

	private void updateTitle() {
		// Hands every file now in the adapter to thumbnail loading; onThumbnailsLoaded calls back
		// into this method.
		super.loadThumbnails(adapter.getAllFiles());
	}

	private boolean hasFolderFiles() {
		for (final DriveFile file : selectedFiles) {
			// States 3 and 4 are the same ones that menu item 1024 picks out of the selection.
			if (file.getState() == 3 || file.getState() == 4) {
				return true;
			}
		}
		return false;
	}

	private boolean hasLocatedFile() {
		if (null != locatedFile) {
			final Drive drive = locatedFile.getDrive();
			if (null != drive) {
				// True when the located file's drive type is not 1, or when it is type 1 and the
				// file is not starred; no located file or no drive gives false.
				return (drive.getType() != 1) || !locatedFile.isStarred();
			}
		}
		return false;
	}

	private void clearFocusedFile() {
		if (null != focusedFile) {
			focusedFile.setSharedOrOffline(selectionKey, false);
		}
		focusedFile = null;
	}

	private void clearSelection() {
		// Unlike clearSelectedFiles, this also reports the now-zero count.
		for (final DriveFile f : selectedFiles) {
			f.setAccess(selectionKey, false);
		}
		selectedFiles.clear();
		super.reportProgress(selectedFiles.size());
	}

	private void hideIfEmpty() {
		if (selectedFiles.isEmpty()) {
			setSelectMode(false);
		}
	}

	private void syncDrive(final Drive drive, final boolean selected) {
		// Invisible drives are skipped, and a busy drive is not given a second task. A null result
		// from TaskFactory leaves nothing tracked and the drive unselected.
		if (drive.isVisible()) {
			if (selected) {
				drive.reset();
				adapter.removeDriveFiles(drive);
			}
			if (!drive.isBusy()) {
				final SyncTask2 syncTask = TaskFactory.syncTaskFor(drive, 16, this);
				if (null != syncTask) {
					drive.setSelected(true);
					// The drive's position is the starting offset. onTaskCompleted adds the number
					// of returned files to it, so a later call with selected false continues from
					// there; for example, position 0 with 100 files returned becomes 100.
					syncTask.configure(searchInput.getText().toString(),
							drive.getPosition(), 100, readOnly);
					syncTask.setFile(currentFile);
					// The thread pool executor lets several drives sync in parallel rather than
					// one after another.
					syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new Void[0]);
					runningSyncs.add(syncTask);
				}
			}
		}
	}

	private void notifyStateListener(final boolean state) {
		if (null != stateListener) {
			stateListener.onStateChanged(state);
		}
	}

	private ArrayList<DriveFile> filterVisible(final ArrayList<DriveFile> list) {
		final ArrayList<DriveFile> result = new ArrayList<DriveFile>();
		for (final DriveFile file : list) {
			// Hidden files are dropped here; filterFile decides whether each remaining file goes
			// into result.
			if (!file.isHidden()) {
				filterFile(file, result);
			}
		}
		return result;
	}

	private void initAdapter() {
		adapter = new DriveListAdapter2(context, selectionKey);
		adapter.setShowCounts(readOnly);
		// Both managers are built once, so switching layout modes reuses them instead of
		// recreating them.
		listLayoutManager = new LinearLayoutManager(context);
		gridLayoutManager = new GridLayoutManager(context, 2);
		gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

			// Drive rows and more rows span both grid columns
			@Override
			public int getSpanSize(int position) {
				if (adapter.isDriveAt(position) || adapter.isMoreAt(position)) {
					return 2;
				}
				return 1;
			}
		});
	}

	/**
	 * Requires initAdapter to have run, since the adapter is attached here.
	 */
	private void bindViews() {
		searchInput = (EditText) view.findViewById(R.id.SearchKeywordEditText);
		searchButton = (Button) view.findViewById(R.id.SearchSearchButton);
		stopButton = (Button) view.findViewById(R.id.SearchStopButton);
		clearButton = (Button) view.findViewById(R.id.SearchClearButton);
		recyclerView = (RecyclerView) view.findViewById(R.id.SearchRecyclerView);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(adapter);
		recyclerView.setVisibility(View.VISIBLE);
		arcMenu = (ArcMenu) view.findViewById(R.id.SearchExpendArcMenu);
		arcMenu.setHintViewImageResource(R.drawable.ic_action_overflow_32);
	}

	private boolean isDriveWritable(final DriveFile file) {
		// A null file, or a file without a drive, counts as not writable.
		if (null != file) {
			final Drive drive = file.getDrive();
			if (null != drive) {
				return !drive.isReadOnly();
			}
		}
		return false;
	}

	private void bindListeners() {
		searchInput.addTextChangedListener(this);
		searchButton.setOnClickListener(this);
		stopButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		adapter.setListener((DriveListAdapter2.ItemActionListener) this);
		adapter.setFileListener((DriveFileMenuListener) this);
		arcMenu.setOnArcMenuListener(this);
	}

	private void toggleSelection(final DriveFile file) {
		// The access flag and list membership are flipped together, then the new count is reported
		// and the menu refreshed.
		if (file.canAccess(selectionKey)) {
			file.setAccess(selectionKey, false);
			selectedFiles.remove(file);
		} else {
			file.setAccess(selectionKey, true);
			selectedFiles.add(file);
		}
		super.reportProgress(selectedFiles.size());
		notifySelectionCountChanged();
	}

	private void updateViews() {
		updateSearchButton();
		updateStopButton();
		updateClearButton();
	}

	private void updateLayoutManager() {
		if (layoutMode == 0) {
			recyclerView.setLayoutManager(listLayoutManager);
		} else {
			recyclerView.setLayoutManager(gridLayoutManager);
		}
	}

	private void updateSearchEnabled() {
		searchInput.setEnabled(!searching);
	}

	private void updateSearchButton() {
		// While tasks run or results are shown the button is hidden; otherwise it is enabled only
		// for a non-empty keyword.
		if (runningSyncs.size() > 0 || searching) {
			searchButton.setVisibility(View.GONE);
		} else {
			searchButton.setEnabled(searchInput.getText().length() > 0);
			searchButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onThumbnailsLoaded() {
		adapter.notifyDataSetChanged();
		updateTitle();
	}

	@Override
	public void onDriveClicked(final View v, final Drive drive) {
		// Acts only in drives mode and only on a drive with no sync in progress.
		if (!drive.isBusy()) {
			if (drivesMode) {
				// During a multi-drive search a click flips the drive's trashed flag and rebuilds
				// the rows; before a search it picks the drive as the single search target.
				if (searching) {
					if (null == selectedDrive) {
						drive.setTrashed(!drive.isTrashed());
						adapter.rebuildItems();
						adapter.notifyDataSetChanged();
					}
				} else {
					selectedDrive = drive;
					adapter.setDrive(selectedDrive);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onFileClicked(final View v, final DriveFile file) {
		// In select mode a click toggles selection instead of performing the normal file action.
		if (selectMode) {
			toggleSelection(file);
			adapter.notifyDataSetChanged();
		} else {
			super.handleFileClick(file);
		}
	}

	@Override
	public void onFileOpen(final DriveFile file) {
	}

	@Override
	public void onFileStar(final DriveFile file) {
		super.filterPrintCodes(file);
		// The print code is started only when buildPrintCodeText returns false.
		if (!super.buildPrintCodeText(file)) {
			super.startPrintCode(file);
		}
	}

	@Override
	public void onFileInfo(final DriveFile file) {
		super.handleFileClick(file);
	}

	@Override
	public void onFileShare(DriveFile file) {
		// Trashed files open from a local path built from the name. Cached files with a share URL
		// open remotely. Anything else falls back to the file info screen.
		if (file.isTrashed()) {
			openLocalFile(new PathFile(file.getName()), file.getThumbnailUrl());
		} else if (file.isCached() && !TextUtils.isEmpty(file.getShareUrl())) {
			openRemote(file.getTitle(), file.getShareUrl(), file.getThumbnailUrl());
		} else {
			super.startFileInfo(file);
		}
	}

	@Override
	public void onFileDelete(final DriveFile file) {
		super.showDeleteDialog(file);
	}

	@Override
	public void onFileExpandToggled(final View v, final DriveFile file) {
		// Only one file is expanded at a time. The previous one is collapsed first, and tapping
		// the already expanded file collapses it and leaves none expanded.
		if (null != focusedFile) {
			focusedFile.setSharedOrOffline(selectionKey, false);
		}
		if (focusedFile == file) {
			file.setSharedOrOffline(selectionKey, false);
			focusedFile = null;
			adapter.notifyDataSetChanged();
		} else {
			file.setSharedOrOffline(selectionKey, true);
			focusedFile = file;
			// The drive's writability is passed for both permission arguments.
			final boolean writable = isDriveWritable(focusedFile);
			super.applyFileFlags(focusedFile, selectMode, writable, writable,
					hasLocatedFile());
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onFileRename(final DriveFile file) {
		super.showRenameDialog(file);
	}

	@Override
	public void onFileMoreClick(final View v, final DriveFile file) {
		final ArrayList<DriveFile> files = new ArrayList<DriveFile>();
		files.add(file);
		// The click is passed on as a one-element list, then any expanded file is collapsed.
		listChanged(files);
		clearFocusedFile();
		adapter.notifyDataSetChanged();
		ViewAnimator.animateView(context, v, true, false);
	}

	@Override
	public void onFileMenuClick(View v, DriveFile file) {
		final ArrayList<DriveFile> files = new ArrayList<DriveFile>();
		files.add(file);
		super.transferFiles(files);
	}

	@Override
	public void onFileLongClick(final View v, final DriveFile file) {
		final ArrayList<DriveFile> files = new ArrayList<DriveFile>();
		files.add(file);
		// Works on a one-element list like onFileMoreClick but removes the file instead.
		removeFiles(files);
		clearFocusedFile();
		adapter.notifyDataSetChanged();
		ViewAnimator.animateView(context, v, true, false);
	}

	@Override
	public void onFileLongClicked(final View v, final DriveFile file) {
		// The file is toggled before select mode turns on. Entering select mode only collapses the
		// expanded file, so this file stays selected and the menu shows a count of 1.
		toggleSelection(file);
		setSelectMode(true);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onFileRenamed(DriveFile file, final String title) {
		file.setTitle(title);
		adapter.notifyDataSetChanged();
		updateTitle();
	}

	@Override
	protected void onThumbnailReady(final DriveFile file) {
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDeleteDone() {
		// After the delete, the selection is handed to addFiles and then cleared, so hideIfEmpty
		// always leaves select mode here.
		addFiles(selectedFiles);
		clearSelectedFiles();
		hideIfEmpty();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onTaskStarted(SyncTask task) {
		super.onTaskStarted(task);
	}

	@Override
	public void onTaskFinished(SyncTask task) {
		super.onTaskFinished(task);
	}

	@Override
	public void onTaskCancelled(SyncTask task) {
		super.onTaskCancelled(task);
		// Only tracked tasks are handled; tasks already dropped by stopSearch are ignored.
		if (runningSyncs.contains(task)) {
			final SyncTask2 syncTask = (SyncTask2) task;
			syncTask.getProvider().getDrive().setSelected(false);
			adapter.notifyDataSetChanged();
			runningSyncs.remove(syncTask);
			updateViews();
		}
	}

	@Override
	public void onTaskProgress(SyncTask task, int count, int max) {
		super.onTaskProgress(task, count, max);
	}

	@Override
	public void onTaskCompleted(SyncTask task, int type) {
		super.onTaskCompleted(task, type);
		if (runningSyncs.contains(task)) {
			final SyncTask2 syncTask = (SyncTask2) task;
			final Drive drive = syncTask.getProvider().getDrive();
			drive.setSelected(false);
			// Only type 0 adds results; any other type just releases the drive and untracks the
			// task.
			switch (type) {
			case 0: {
				final ArrayList<DriveFile> files = syncTask
						.getFiles();
				for (DriveFile file : files) {
					file.setDrive(drive);
					// For unpinned files, the deleted flag records whether a thumbnail file
					// already exists on storage.
					if (!file.isPinned()) {
						file.setDeleted(StorageUtils.getThumbnailFile(file,
								false).exists());
					}
				}
				final ArrayList<DriveFile> list = filterVisible(files);
				adapter.addFiles(drive, list);
				// The position advances by every returned file, including hidden ones that
				// filterVisible dropped. For example, 100 returned with 3 hidden shows 97 rows but
				// moves the offset by 100.
				drive.setPosition(drive.getPosition() + files.size());
				updateTitle();
				super.reportProgress(selectedFiles.size());
			}
				break;
			default:
			}
			adapter.notifyDataSetChanged();
			runningSyncs.remove(syncTask);
			updateViews();
		}
	}

	@Override
	public void onDriveLongClicked(final View v, final Drive drive) {
		// With selected false, the drive is not reset, so the next page is appended after the rows
		// already shown.
		syncDrive(drive, false);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(final View button) {
		final int id = button.getId();
		if (id == searchButton.getId()) {
			startSearch();
		} else if (id == stopButton.getId()) {
			stopSearch();
		} else if (id == clearButton.getId()) {
			resetSearch();
		}
	}

	@Override
	public void onItemSelected(int id) {
		// The menu collapses before any action runs.
		arcMenu.setExpanded(false);
		switch (id) {
		// 256 and 512 act on the whole selection and then leave select mode.
		case 256:
			listChanged(selectedFiles);
			clearSelectedFiles();
			setSelectMode(false);
			adapter.notifyDataSetChanged();
			break;
		case 512:
			removeFiles(selectedFiles);
			clearSelectedFiles();
			setSelectMode(false);
			adapter.notifyDataSetChanged();
			break;
		case 4096:
			// The selection is kept until onDeleteDone clears it.
			super.confirmDelete();
			break;
		case 1024:
			// Only files of type 3 or 4 are handed on
			final ArrayList<DriveFile> folders = new ArrayList<DriveFile>();
			for (DriveFile file : selectedFiles) {
				if (file.getState() == 4
						|| file.getState() == 3) {
					file.setAccess(selectionKey, false);
					folders.add(file);
				}
			}
			// Files not matching stay selected, and select mode remains on if any are left.
			selectedFiles.removeAll(folders);
			super.reportProgress(selectedFiles.size());
			notifySelectionCountChanged();
			super.transferFiles(folders);
			hideIfEmpty();
			adapter.notifyDataSetChanged();
			break;
		}
	}

	@Override
	public boolean isClosable() {
		// Each call undoes one level in this order: select mode, then an active search, then a
		// single drive chosen in drives mode. Returning true means the step was handled here;
		// false means nothing was left to undo and the view may close.
		if (selectMode) {
			setSelectMode(false);
			adapter.notifyDataSetChanged();
		} else if (searching) {
			resetSearch();
			adapter.notifyDataSetChanged();
		} else if (null != selectedDrive && drivesMode) {
			resetSearch();
			selectedDrive = null;
			adapter.setDrives(drives);
			adapter.notifyDataSetChanged();
		} else {
			clearFocusedFile();
			super.cancelThumbnailTask();
			return false;
		}
		return true;
	}

	@Override
	public void showPanel() {
		super.showPanel();
		searchInput.requestFocus();
		searchInput.selectAll();
	}

	@Override
	public void show(AnimationType type) {
		super.show(type);
		searchInput.requestFocus();
		searchInput.selectAll();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Keeps the search button enabled only while the keyword is non-empty.
		updateSearchButton();
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	public void startDriveSearch(final Drive drive, final DriveFile current) {
		// Clears the previous search before switching to a single drive. Setting drivesMode false
		// makes drive clicks do nothing and keeps the back step from returning to a drive list.
		resetSearch();
		selectedDrive = drive;
		currentFile = current;
		drivesMode = false;
		adapter.setDrive(selectedDrive);
		adapter.notifyDataSetChanged();
		cancelPrintCodeTask();
		notifyStateListener(true);
	}

	public void setDrives(final ArrayList<Drive> items) {
		resetSearch();
		drives.clear();
		// Invisible drives are left out, so startSearch never syncs them.
		for (Drive drive : items) {
			if (drive.isVisible()) {
				drives.add(drive);
			}
		}
		selectedDrive = null;
		currentFile = null;
		drivesMode = true;
		adapter.setDrives(drives);
		adapter.notifyDataSetChanged();
		cancelPrintCodeTask();
		notifyStateListener(true);
	}

	public int getSelectionCount() {
		return selectedFiles.size();
	}

	public ArrayList<DriveFile> getSelectedFiles() {
		// Returns the internal list itself, not a copy.
		return selectedFiles;
	}

	public void cancelPrintCodeTask() {
		// Only refreshes the button states.
		updateViews();
	}

	public boolean cancelRenameTask() {
		// Reports whether select mode is on.
		return selectMode;
	}

	public interface SearchStateListener {
		public void onStateChanged(boolean enabled);
	}

	/**
	 * Entering select mode collapses the expanded file; leaving it clears the selection. The count
	 * and menu are refreshed either way, even when the mode does not change.
	 */
	public void setSelectMode(boolean selectMode) {
		this.selectMode = selectMode;
		if (this.selectMode) {
			clearFocusedFile();
		} else {
			clearSelection();
		}
		adapter.setEditMode(this.selectMode);
		super.reportProgress(selectedFiles.size());
		notifySelectionCountChanged();
	}

	public void setLayoutMode(int layoutMode) {
		this.layoutMode = layoutMode;
		updateLayoutManager();
	}

	public ArrayList<DriveFile> getCheckedFiles() {
		// Comes from the adapter rather than from selectedFiles.
		return adapter.getSelectedFiles();
	}

	public void notifySelectionCountChanged() {
		// The arc menu shows only when readOnly is false and no file is expanded. Otherwise it is
		// hidden.
		if (!readOnly && null == focusedFile) {
			super.updateMenu(arcMenu, selectMode, selectedFiles.size(),
					hasLocatedFile(), false, !readOnly, hasFolderFiles(),
					false);
		} else {
			super.hideMenu(arcMenu);
		}
	}

	public void setBitmapCache(final BitmapCache cache) {
		adapter.setBitmapCache(cache);
	}

	public void refreshAdapter() {
		adapter.notifyDataSetChanged();
	}

	public void clearSelectedFiles() {
		// Unlike clearSelection, this neither reports the count nor refreshes the menu; callers
		// follow it with setSelectMode or hideIfEmpty.
		for (final DriveFile f : selectedFiles) {
			f.setAccess(selectionKey, false);
		}
		selectedFiles.clear();
	}

	public void showFile(DriveFile file) {
		final ArrayList<DriveFile> files = new ArrayList<DriveFile>();
		files.add(file);
		// Adds the file under its own drive as a one-element list.
		adapter.addFiles(file.getDrive(), files);
		adapter.notifyDataSetChanged();
	}

	public void setLocatedFile(DriveFile file) {
		locatedFile = file;
		// Re-applies flags to the expanded file, because hasLocatedFile now depends on the new
		// value.
		final boolean writable = isDriveWritable(focusedFile);
		super.applyFileFlags(focusedFile, selectMode, writable, writable,
				hasLocatedFile());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void destroy() {
		super.destroy();
	}

	public void applyFilter(BitmapCache cache) {
		// Same effect as setBitmapCache.
		adapter.setBitmapCache(cache);
	}
}
