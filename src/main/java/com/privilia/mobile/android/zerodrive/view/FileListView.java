/*
 * Keeps one folder's listing in a single list shared by a list adapter and a grid adapter, with
 * the folder itself at index 0 and its children after it. Opening a folder shows any children
 * cached in the filter and asks the progress listener for a fresh listing. That listing comes back
 * through setCurrentFiles, is cached again and gets its thumbnails loaded. Taps open files or
 * toggle selection and long presses start selection. Each change of selection, folder or rights
 * recomputes the arc menu and redraws both adapters. Folder creation runs as its own sync task,
 * and its completion triggers another listing request.
 */
package com.privilia.mobile.android.zerodrive.view;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.privilia.mobile.android.util21.PathFile;
import com.privilia.mobile.android.util21.dialog.InputDialog;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.adapter.BaseFileAdapter;
import com.privilia.mobile.android.zerodrive.adapter.GridFileAdapter;
import com.privilia.mobile.android.zerodrive.adapter.ListFileAdapter;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.listeners.DriveFileMenuListener;
import com.privilia.mobile.android.zerodrive.listeners.FileProgressListener;
import com.privilia.mobile.android.zerodrive.listeners.ToggleListener;
import com.privilia.mobile.android.zerodrive.sync.SyncTask;
import com.privilia.mobile.android.zerodrive.sync.SyncTask2;
import com.privilia.mobile.android.zerodrive.util.BitmapCache;
import com.privilia.mobile.android.zerodrive.util.FileFilter2;
import com.privilia.mobile.android.zerodrive.util.TaskFactory;
import com.privilia.mobile.android.zerodrive.view.arcmenu.ArcMenu;

import java.util.ArrayList;

/**
 * The files of one folder as a list, a grid or thumbnails. The folder itself is listed first and
 * leads back up. Folder contents are asked for through the FileProgressListener and arrive in
 * setCurrentFiles; the arc menu adds folders and content, copies, moves and deletes.
 */
public class FileListView extends FileActions implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, DriveFileMenuListener, BaseFileAdapter.OnExpandListener,
		ArcMenu.OnArcMenuListener
{
	/**
	 * Request code that marks the folder-name dialog, so onSubmit can tell it apart from dialogs
	 * handled by the superclass.
	 */
	private static final int INPUT_CREATE_FOLDER = 11;

	/**
	 * Told when the list can go no further up, so the owner can go back to the drive list.
	 */
	public interface RefreshListener
	{
		void refresh();
	}

	private ListView listView;
	private GridView gridView;
	private ArcMenu arcMenu;
	private ListFileAdapter listAdapter;
	private GridFileAdapter gridAdapter;
	/**
	 * Shared by both adapters; once a folder is shown, index 0 holds currentFile, so loops over
	 * the children begin at 1.
	 */
	private ArrayList<DriveFile> files = new ArrayList<DriveFile>();
	/**
	 * Selected files in tap order; whether it is empty decides selectMode.
	 */
	private ArrayList<DriveFile> selectedFiles = new ArrayList<DriveFile>();
	private boolean checkboxes;
	private boolean selectable = true;
	private boolean autoRefresh = false;
	private boolean selectMode = false;
	private int viewMode = 0;
	private Drive drive;
	private DriveFile currentFile;
	/**
	 * The one file whose action buttons are open, or null.
	 */
	private DriveFile expandedFile;
	private boolean targetOpen;
	private FileFilter2 fileFilter;
	private RefreshListener refreshListener;
	private FileProgressListener fileProgressListener;
	private ToggleListener toggleListener;
	private InputDialog folderDialog;
	/**
	 * Held so onTaskCompleted can recognise its own task by reference and pass other tasks to the
	 * superclass.
	 */
	private SyncTask2 folderTask;

	public FileListView(Context context, View view, boolean checkboxes, boolean search)
	{
		super(context, view, checkboxes, false);
		this.checkboxes = checkboxes;
		listAdapter = new ListFileAdapter(context, checkboxes, false, files);
		gridAdapter = new GridFileAdapter(context, checkboxes, false, files);
		listView = (ListView) view.findViewById(R.id.FileListListView);
		gridView = (GridView) view.findViewById(R.id.FileListGridView);
		arcMenu = (ArcMenu) view.findViewById(R.id.FileListExpendArcMenu);
		listView.setAdapter(listAdapter);
		gridView.setAdapter(gridAdapter);
		listView.setOnItemClickListener(this);
		gridView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		gridView.setOnItemLongClickListener(this);
		listAdapter.setActionListener(this);
		listAdapter.setOnExpandListener(this);
		gridAdapter.setOnExpandListener(this);
		arcMenu.setOnArcMenuListener(this);
		folderDialog = new InputDialog(context);
		folderDialog.setSubmitListener(this);
		// Runs last, once both adapters are attached, so the list starts visible and the grid
		// hidden.
		setViewMode(0);
	}

	public void setRefreshListener(RefreshListener listener)
	{
		refreshListener = listener;
	}

	public void setFileProgressListener(FileProgressListener listener)
	{
		fileProgressListener = listener;
	}

	public void setToggleListener(ToggleListener listener)
	{
		toggleListener = listener;
	}

	/**
	 * Copy and move are offered only while the other panel has a destination folder open.
	 */
	public void setTargetOpen(boolean open)
	{
		if (targetOpen != open) {
			targetOpen = open;
			updateMenu();
		}
	}

	/**
	 * Opens the drive at its root folder.
	 */
	public void setDrive(Drive drive)
	{
		this.drive = drive;
		// With no current folder, the menu update inside clearSelection hides the arc menu until
		// the root is shown.
		currentFile = null;
		clearSelection();
		openFile(drive.loadFile(false));
	}

	public Drive getDrive()
	{
		return drive;
	}

	public DriveFile getCurrentFile()
	{
		return currentFile;
	}

	/**
	 * A folder becomes the current one: its cached children show at once and fresh ones are asked
	 * for. Any other file is opened.
	 */
	public void openFile(DriveFile file)
	{
		if (file == null) {
			return;
		}
		// Pinned files, starred files and the drive's root (compared by reference) are entered as
		// folders; every other file goes to handleFileClick.
		if (file.isPinned() || file.isStarred() || file == drive.loadFile(false)) {
			currentFile = file;
			expandedFile = null;
			clearSelection();
			files.clear();
			// A cached listing shows at once; without one, only the folder row is shown until
			// setCurrentFiles delivers the children.
			if (fileFilter != null && fileFilter.containsFile(file)) {
				showFiles(fileFilter.getForFile(file));
			} else {
				showFiles(null);
			}
			notifyFileChanged(file, true);
			if (fileProgressListener != null) {
				// Code 0 asks for the listing of a folder just opened; the refreshes after folder
				// creation and rename send 1.
				fileProgressListener.onFileProgress(file, 0);
			}
		} else {
			handleFileClick(file);
		}
	}

	/**
	 * Takes the listing only when it is for the current folder, whose instance it then replaces.
	 */
	public void setCurrentFiles(DriveFile folder, ArrayList<DriveFile> children)
	{
		// Folders match by name and drive type, not by instance, so a listing that arrives after
		// the user moved on is dropped. Example: with "Docs" current, a listing for "Photos" is
		// ignored, and so is one for "Docs" from a drive of another type.
		if (folder == null || currentFile == null || !folder.getName().equals(currentFile.getName())
				|| folder.getDrive() == null || drive == null || folder.getDrive().getType() != drive.getType()) {
			return;
		}
		// The fresh instance may arrive without a parent; taking the old one keeps isRoot false,
		// so Back can still go up.
		if (currentFile.getParent() != null && folder.getParent() == null) {
			folder.setParent(currentFile.getParent());
		}
		currentFile = folder;
		// Each child gets this folder and its drive, so opening it later and going back up work
		// from the child alone.
		for (DriveFile child : children) {
			child.setParent(folder);
			child.setDrive(folder.getDrive());
		}
		if (fileFilter != null) {
			fileFilter.putForFile(folder, children);
		}
		showFiles(children);
		notifyFileChanged(folder, false);
		// Thumbnails are loaded only after the rows are shown.
		loadThumbnails(children);
	}

	public void showFolderFiles(DriveFile folder, ArrayList<DriveFile> children)
	{
		setCurrentFiles(folder, children);
	}

	private void showFiles(ArrayList<DriveFile> children)
	{
		// The list is rebuilt from scratch, folder row first; null children leave only the folder
		// row.
		files.clear();
		files.add(currentFile);
		if (children != null) {
			files.addAll(children);
		}
		listAdapter.setParentFolder(currentFile);
		gridAdapter.setParentFolder(currentFile);
		updateMenu();
		reloadItems();
	}

	/**
	 * An updated entry replaces the listed file of the same name.
	 */
	public void setPendingFile(DriveFile file)
	{
		if (file == null) {
			return;
		}
		// Starts at 1 so the folder row is never replaced; only the first entry with the matching
		// name is swapped.
		for (int i = 1; i < files.size(); i++) {
			if (files.get(i).getName().equals(file.getName())) {
				file.setParent(currentFile);
				files.set(i, file);
				reloadItems();
				return;
			}
		}
	}

	@Override
	public void removeFiles(ArrayList<DriveFile> removed)
	{
		for (DriveFile file : removed) {
			// Walks backwards so a removal does not shift the next unchecked entry, and stops
			// above 0 to keep the folder row. Every entry with the name is dropped, from the
			// selection as well.
			for (int i = files.size() - 1; i > 0; i--) {
				if (files.get(i).getName().equals(file.getName())) {
					selectedFiles.remove(files.get(i));
					files.remove(i);
				}
			}
		}
		reloadItems();
	}

	public ArrayList<DriveFile> getAllFiles()
	{
		ArrayList<DriveFile> all = new ArrayList<DriveFile>(files);
		// Drops the folder row, leaving only the children.
		all.remove(currentFile);
		return all;
	}

	public ArrayList<DriveFile> getSelectedFiles()
	{
		// Returns a copy, so the clearSelection that follows a menu action does not empty the list
		// just handed on.
		return new ArrayList<DriveFile>(selectedFiles);
	}

	public int getSelectedCount()
	{
		return selectedFiles.size();
	}

	public void clearSelection()
	{
		for (DriveFile file : selectedFiles) {
			file.setSelected(false);
		}
		selectedFiles.clear();
		selectMode = false;
		listAdapter.setCompactMode(false);
		// In grid mode (1) the grid stays compact even without a selection, matching setViewMode.
		gridAdapter.setCompactMode(viewMode == 1);
		reportProgress(0);
		updateMenu();
		reloadItems();
	}

	public boolean isRoot()
	{
		// True with no folder or no drive, at the root instance, or when the current folder has no
		// parent.
		return currentFile == null || drive == null || currentFile == drive.loadFile(false)
				|| currentFile.getParent() == null;
	}

	/**
	 * Back leaves select mode first, then goes up one folder. At the root it returns false.
	 */
	@Override
	public boolean isClosable()
	{
		if (selectMode) {
			clearSelection();
			return true;
		}
		if (!isRoot()) {
			openFile(currentFile.getParent());
			return true;
		}
		cancelThumbnailTask();
		return false;
	}

	public boolean isSelectMode()
	{
		return selectMode;
	}

	public boolean canModify()
	{
		return drive != null && !drive.isReadOnly() && currentFile != null;
	}

	/**
	 * 0 list, 1 grid, 2 thumbnails.
	 */
	public void setViewMode(int mode)
	{
		viewMode = mode;
		listView.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
		// Modes 1 and 2 both use the grid, as does any other value except 0.
		gridView.setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
		gridAdapter.setCompactMode(mode == 1);
		refreshColumns();
		reloadItems();
	}

	public void setLayoutMode(int mode)
	{
		setViewMode(mode);
	}

	public void setCheckboxMode(boolean checkboxes)
	{
		this.checkboxes = checkboxes;
		listAdapter.setSelectionMode(checkboxes);
		gridAdapter.setSelectionMode(checkboxes);
		reloadItems();
	}

	public void setSelectable(boolean selectable)
	{
		this.selectable = selectable;
		listAdapter.setReadOnly(!selectable);
		gridAdapter.setReadOnly(!selectable);
		if (!selectable) {
			arcMenu.setVisibility(View.GONE);
		}
	}

	public void setAutoRefresh(boolean autoRefresh)
	{
		this.autoRefresh = autoRefresh;
	}

	public void setFileFilter(FileFilter2 filter)
	{
		fileFilter = filter;
	}

	public void setBitmapCache(BitmapCache cache)
	{
		listAdapter.setThumbnailCache(cache);
		gridAdapter.setThumbnailCache(cache);
	}

	public void refreshColumns()
	{
		int width = (int) context.getResources().getDimension(R.dimen.DriveGridItemWidth);
		// Thumbnail mode doubles the column width: with a 100px item width, mode 2 gives 200px
		// columns and the other modes give 100px.
		gridView.setColumnWidth(viewMode == 2 ? width * 2 : width);
	}

	public void reloadItems()
	{
		listAdapter.notifyDataSetChanged();
		gridAdapter.notifyDataSetChanged();
	}

	public void reset()
	{
		clearSelection();
		files.clear();
		currentFile = null;
		reloadItems();
	}

	private void updateMenu()
	{
		// Hidden when selection is off or no folder is shown; otherwise one writable flag feeds
		// three of the menu's switches.
		if (!selectable || currentFile == null) {
			hideMenu(arcMenu);
			return;
		}
		boolean writable = canModify();
		updateMenu(arcMenu, selectMode, selectedFiles.size(), targetOpen, writable, writable, false, writable);
	}

	private void toggleSelection(DriveFile file)
	{
		// remove reports whether the file was selected, so one call both tests and unselects it.
		if (selectedFiles.remove(file)) {
			file.setSelected(false);
		} else {
			selectedFiles.add(file);
			file.setSelected(true);
		}
		// Select mode follows the selection: tapping the only selected file again leaves select
		// mode and restores the full-size rows.
		selectMode = !selectedFiles.isEmpty();
		listAdapter.setCompactMode(selectMode);
		gridAdapter.setCompactMode(selectMode || viewMode == 1);
		reportProgress(selectedFiles.size());
		updateMenu();
		reloadItems();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The folder row acts as "up": isClosable leaves select mode or opens the parent, and the
		// refresh listener is told only at the root.
		DriveFile file = files.get(position);
		if (file == currentFile) {
			if (!isClosable() && refreshListener != null) {
				refreshListener.refresh();
			}
		} else if (selectMode) {
			toggleSelection(file);
		} else {
			openFile(file);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		DriveFile file = files.get(position);
		// Returning false for the folder row, or when selection is off, leaves the long press
		// unconsumed.
		if (file == currentFile || !selectable) {
			return false;
		}
		toggleSelection(file);
		return true;
	}

	/**
	 * Only one file shows its action buttons at a time.
	 */
	@Override
	public void onExpand(DriveFile file, View v)
	{
		if (file == currentFile) {
			return;
		}
		// Collapsing the previous file first keeps at most one file expanded; tapping the expanded
		// file again collapses it and clears expandedFile.
		if (expandedFile != null && expandedFile != file) {
			expandedFile.setSharedOrOffline(checkboxes, false);
		}
		boolean expand = !file.isSharedOrOffline(checkboxes);
		file.setSharedOrOffline(checkboxes, expand);
		expandedFile = expand ? file : null;
		if (expand) {
			boolean writable = canModify();
			// Buttons are set only on expansion, with edit rights taken from canModify.
			applyFileFlags(file, false, writable, writable, true);
		}
		reloadItems();
	}

	/**
	 * Arc menu ids are bit values; the add-content ones are handed on as screen indexes 0-4.
	 */
	@Override
	public void onItemSelected(int id)
	{
		arcMenu.setExpanded(false);
		// Each add-content id is twice the one before, so 2, 4, 8, 16 and 32 map to screens 0 to
		// 4; any other id does nothing.
		switch (id) {
			case 1:
				folderDialog.clearItems();
				folderDialog.setCode(INPUT_CREATE_FOLDER);
				folderDialog.setTitle(context.getResources().getString(R.string.CreateFolder));
				folderDialog.addItem(0, null, "", null, 1);
				// The target folder rides on the dialog's tag, so the folder is created where the
				// dialog was opened even if the list moves on before submit.
				folderDialog.setTag(currentFile);
				folderDialog.show();
				break;
			case 2:
				notifyToggle(0);
				break;
			case 4:
				notifyToggle(1);
				break;
			case 8:
				notifyToggle(2);
				break;
			case 16:
				notifyToggle(3);
				break;
			case 32:
				notifyToggle(4);
				break;
			case 256:
				// The selection is copied before clearSelection empties it.
				listChanged(getSelectedFiles());
				clearSelection();
				break;
			case 512:
				super.removeFiles(getSelectedFiles());
				clearSelection();
				break;
			case 4096:
				confirmDelete();
				break;
		}
	}

	private void notifyToggle(int screen)
	{
		if (toggleListener != null) {
			toggleListener.onPositionToggled(screen, checkboxes);
		}
	}

	@Override
	public void onSubmit(InputDialog dialog, ArrayList<InputDialog.InputResult> data)
	{
		// Other codes go to the superclass's dialog handling.
		if (dialog.getCode() != INPUT_CREATE_FOLDER) {
			super.onSubmit(dialog, data);
			return;
		}
		DriveFile folder = (DriveFile) dialog.getTag();
		// An empty or missing name keeps the dialog open and starts nothing.
		if (data.size() != 0 && data.get(0).getValue() != null && data.get(0).getValue().length() > 0) {
			dialog.dismiss();
			// If no task is made for this drive, the dialog is already gone and nothing else
			// happens.
			folderTask = TaskFactory.syncTaskFor(folder.getDrive(), 15, this);
			if (folderTask != null) {
				// onTaskCompleted calls dismissProgress once this task finishes.
				showWaiting(false);
				folderTask.setFile(folder);
				folderTask.setNewName(data.get(0).getValue());
				// The thread pool executor lets this task run alongside other AsyncTasks instead
				// of queueing behind them on the default serial executor.
				folderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	@Override
	public void onTaskCompleted(SyncTask task, int result)
	{
		if (task == folderTask) {
			dismissProgress();
			// Whatever the result, the task reference is dropped and the current folder is
			// relisted with code 1.
			folderTask = null;
			if (fileProgressListener != null && currentFile != null) {
				fileProgressListener.onFileProgress(currentFile, 1);
			}
		} else {
			super.onTaskCompleted(task, result);
		}
	}

	@Override
	protected void onDeleteDone()
	{
		addFiles(getSelectedFiles());
		clearSelection();
	}

	@Override
	protected void onThumbnailReady(DriveFile file)
	{
		reloadItems();
	}

	@Override
	protected void onThumbnailsLoaded()
	{
		reloadItems();
	}

	@Override
	protected void onFileRenamed(DriveFile file, String newfileName)
	{
		// A rename relists the folder only when autoRefresh is on; otherwise the rows are just
		// redrawn.
		if (autoRefresh && fileProgressListener != null && currentFile != null) {
			fileProgressListener.onFileProgress(currentFile, 1);
		}
		reloadItems();
	}

	// DriveFileMenuListener: the expanded row's buttons

	@Override
	public void onFileOpen(DriveFile f)
	{
		startFileInfo(f);
	}

	@Override
	public void onFileMenuClick(View v, DriveFile f)
	{
		handleFileClick(f);
	}

	@Override
	public void onFileLongClick(View v, DriveFile f)
	{
		ArrayList<DriveFile> list = new ArrayList<DriveFile>();
		list.add(f);
		super.removeFiles(list);
	}

	@Override
	public void onFileMoreClick(View anchor, DriveFile f)
	{
		ArrayList<DriveFile> list = new ArrayList<DriveFile>();
		list.add(f);
		listChanged(list);
	}

	@Override
	public void onFileDelete(DriveFile f)
	{
		showRenameDialog(f);
	}

	@Override
	public void onFileInfo(DriveFile f)
	{
		handleFileClick(f);
	}

	@Override
	public void onFileRename(DriveFile f)
	{
		showDeleteDialog(f);
	}

	@Override
	public void onFileStar(DriveFile f)
	{
		filterPrintCodes(f);
		if (!buildPrintCodeText(f)) {
			startPrintCode(f);
		}
	}

	@Override
	public void onFileShare(DriveFile f)
	{
		// Trashed files open from a local path built from the name; cached files with a share URL
		// open remotely; any other file falls back to the info screen.
		if (f.isTrashed()) {
			openLocalFile(new PathFile(f.getName()), f.getThumbnailUrl());
		} else if (f.isCached() && !TextUtils.isEmpty(f.getShareUrl())) {
			openRemote(f.getTitle(), f.getShareUrl(), f.getThumbnailUrl());
		} else {
			startFileInfo(f);
		}
	}
}
