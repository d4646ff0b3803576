/*
 * Connects four child panels (title bar, drive list, file list, search) to the host screen. It
 * builds the panels from sub-views of the wrapped layout and registers itself as their listener.
 * It relays most of their events to listeners the host sets; any that is null is skipped. The mode
 * field picks which panel refreshLayout shows, which panel the selection getters read, and how
 * isClosable steps back. An optional parent title view receives the same flat mode, file, filter
 * and colour updates as the own title view.
 */
package com.privilia.mobile.android.zerodrive.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.listeners.DriveFileCheckListener;
import com.privilia.mobile.android.zerodrive.listeners.DriveFileListener;
import com.privilia.mobile.android.zerodrive.listeners.DriveListener;
import com.privilia.mobile.android.zerodrive.listeners.DriveRefreshListener;
import com.privilia.mobile.android.zerodrive.listeners.EditModeListener;
import com.privilia.mobile.android.zerodrive.listeners.FileAddListener;
import com.privilia.mobile.android.zerodrive.listeners.FileListListener;
import com.privilia.mobile.android.zerodrive.listeners.FileProgressListener;
import com.privilia.mobile.android.zerodrive.listeners.FileRemoveListener;
import com.privilia.mobile.android.zerodrive.listeners.FileTransferListener;
import com.privilia.mobile.android.zerodrive.listeners.FlagsListener;
import com.privilia.mobile.android.zerodrive.listeners.ToggleListener;
import com.privilia.mobile.android.zerodrive.util.BitmapCache;
import com.privilia.mobile.android.zerodrive.util.FileFilter2;
import com.privilia.mobile.android.zerodrive.util.MediaFileHelper;

import java.io.File;
import java.util.ArrayList;

public class DriveFileBrowser extends BaseStatusView implements DriveListener, 
	DriveFileListener, DriveRefreshListener, 
	ToggleListener, DriveFileCheckListener, EditModeListener, FileListListener, 
	FileAddListener, FileTransferListener, FlagsListener, FileProgressListener,
	FileRemoveListener, DriveListView.DriveClickListener, FileListTitleView.DriveSelectListener,
	FileListTitleView.ViewTypeListener, FileListView.RefreshListener
{
	private DriveListView driveListView;
	private FileListView fileListView;
	private DriveSearchView searchView;
	private FileListTitleView titleView;
	/**
	 * Optional second title view; every use checks it for null first, so a browser built with null
	 * updates only its own title.
	 */
	private FileListTitleView parentBrowser;
	
	private boolean searchEnabled;
	private boolean showCheckboxes;
	/**
	 * Starts true; when false, isClosable always returns false, and the title colours switch to
	 * the unselected background.
	 */
	private boolean selected=true;
	
	private ToggleListener fileListener;
	private DriveListener driveListener;
	private EditModeListener editModeListener;
	private FileListListener fileListListener;
	private DriveFileCheckListener checkListener;
	private FileProgressListener progressListener;
	private FlagsListener flagsListener;
	private DriveRefreshListener refreshListener;
	private DriveFileListener driveFileListener;
	private FileTransferListener transferListener;
	private FileAddListener fileAddListener;
	
	/* 0: drive list, 1: file list, 2: search */
	private int currentMode=0;
	/**
	 * Mode to return to when search ends. onFlagsChanged saves it on entering search, and
	 * onFlagsChanged or isClosable restore it on leaving.
	 */
	private int previousMode=0;
	
	/**
	 * Order matters: initPanels must create the panels before bindListeners registers on them and
	 * refreshLayout shows them. Since currentMode starts at 0, the first layout shows the drive
	 * list.
	 */
	public DriveFileBrowser(Context context, View target, FileListTitleView parent, 
			boolean showCheckboxes, boolean enableSearch)
	{
		super(context, target);
		parentBrowser=parent;
		this.showCheckboxes=showCheckboxes;
		searchEnabled=enableSearch;

		initState();
		initPanels();
		bindListeners();
		refreshLayout();
	}	
	
	private void bindListeners()
	{
		titleView.setLoadingListener(this);
		titleView.setViewTypeListener(this);
		titleView.setDriveListener(this);
		titleView.setFileListener(this);
		titleView.setDriveSelectListener(this);
		titleView.setSourceListener(this);
		driveListView.setClickListener(this);
		driveListView.setSelectionListener(this);
		driveListView.setActionListener(this);
		fileListView.setRefreshListener(this);
		fileListView.setCheckListener(this);
		fileListView.setFileSelectionListener(this);
		fileListView.setTransferListener(this);
		fileListView.setFileAddListener(this);
		fileListView.setFileProgressListener((FileProgressListener) this);
		fileListView.setListListener(this);
		fileListView.setToggleListener(this);			
		searchView.setTransferListener(this);
		searchView.setFileAddListener(this);
		searchView.setListListener(this);
		searchView.setCheckListener(this);
	}
	
	/**
	 * Returns false when either file or its drive is null, or when the drive types differ.
	 * Otherwise only the names are compared, so same-named files on two drives of the same type
	 * count as the same.
	 */
	private boolean isSameFile(DriveFile fileA, DriveFile fileB)
	{
		if(fileA == null || fileA.getDrive() == null || 
			fileB == null || fileB.getDrive() == null ||
			fileA.getDrive().getType() != fileB.getDrive().getType()){
			return false;
		}
		return fileA.getName().equals(fileB.getName());
	}

	private void forwardPositionToggled(int position, boolean isChecked)
	{
		if(fileListener != null){
			fileListener.onPositionToggled(position, isChecked);
		}
	}
	
	private void forwardFileProgress(DriveFile file, int progress) {
		if(progressListener != null){
			progressListener.onFileProgress(file, progress);
		}
	}
	
	private void forwardFileSaved(File file, String mime) {
		if(transferListener != null){
			transferListener.onFileSaved(file, mime);
		}
	}
	
	private void forwardUploadStarted(String playerID, String ticket, String filesId)
	{
		if(transferListener != null){
			transferListener.onUploadStarted(playerID, ticket, filesId);
		}		
	}
	
	private void forwardFileCheckChanged(boolean checkType, DriveFile file, boolean isChecked) {
		if(checkListener != null){
			checkListener.onFileCheckChanged(checkType, file, isChecked);
		}
	}
	
	private void forwardFlagsChanged(boolean toBeShown, boolean isChanged){
		if(flagsListener != null){
			flagsListener.onFlagsChanged(toBeShown, isChanged);
		}
	}
	
	/**
	 * Hands the drive to the refresh listener's onDriveDeleteRequested.
	 */
	private void forwardDriveChanged(Drive drive) {
		if(refreshListener != null){
			refreshListener.onDriveDeleteRequested(drive);
		}
	}
	
	/**
	 * The listener gets showCheckboxes as its flag, not the flag onFilesLoaded received; the same
	 * holds for the deleted and moved forwards below.
	 */
	private void forwardFilesLoaded(ArrayList<DriveFile> selection) {
		if(fileListListener != null){
			fileListListener.onFilesLoaded(showCheckboxes, selection);
		}
	}

	/**
	 * Local drives open at once; other drives open only when the inherited checkConnection passes,
	 * otherwise mode and layout stay unchanged. The filter is shown according to drive.canOpen().
	 */
	private void selectDrive(Drive drive) {
		if(drive.isLocal() || super.checkConnection()){
			currentMode=1;
			fileListView.setDrive(drive);
			refreshLayout();
			titleView.setFilterVisible(drive.canOpen());
		}
	}
	
	private void forwardFilesDeleted(ArrayList<DriveFile> filesDeleted) {
		if(fileListListener != null){
			fileListListener.onFilesDeleted(showCheckboxes, filesDeleted);
		}
	}
	
	private void forwardEditModeChanged(boolean isActive) {
		if(editModeListener != null){
			editModeListener.onEditModeChanged(isActive);
		}
	}
	
	private void forwardFilesMoved(ArrayList<DriveFile> selection) {
		if(fileListListener != null){
			fileListListener.onFilesMoved(showCheckboxes, selection);
		}
	}
	
	private void forwardSelectAllChanged(boolean isAllSelected){
		if(editModeListener != null){
			editModeListener.onSelectAllChanged(isAllSelected);
		}
	}
	
	private void forwardCountChanged(int nCount) {
		if(checkListener != null){
			checkListener.onCountChanged(nCount);
		}
	}
	
	/**
	 * Null or empty lists are not forwarded, so the listener only ever sees at least one file.
	 */
	private void forwardFilesAdded(ArrayList<DriveFile> list) {
		if(fileAddListener != null && list != null && !list.isEmpty()){
			fileAddListener.onFilesAdded(list);
		}
	}
	
	private void forwardFileSelected(DriveFile file) {
		if(driveFileListener != null){
			driveFileListener.onFileSelected(file);
		}
	}
	
	private void forwardFileDownloaded(DriveFile file) {
		if(transferListener != null){
			transferListener.onFileDownloaded(file);
		}
	}
	
	private void forwardFileUploaded(DriveFile copied) {
		if(transferListener != null){
			transferListener.onFileUploaded(copied);
		}
	}
	
	private void forwardFileAdded(DriveFile moved) {
		if(fileAddListener != null && moved != null){
			fileAddListener.onFileAdded(moved);
		}
	}
	
	/**
	 * Forwards as onAddDriveRequested on the refresh listener.
	 */
	private void forwardRefresh() {
		if(refreshListener != null){
			refreshListener.onAddDriveRequested();
		}		
	}
	
	private void initState()
	{
	}	
	
	private void initPanels()
	{
		// Each panel wraps its own sub-view of the layout by id. All receive showCheckboxes, and
		// the file list and search also receive searchEnabled.
		titleView=new FileListTitleView(context, view.findViewById(R.id.DriveFileTitleLinearLayout),
				showCheckboxes, false);
		driveListView=new DriveListView(context, view.findViewById(R.id.DriveListLinearLayout),
				showCheckboxes);
		fileListView=new FileListView(context, view.findViewById(R.id.FileListLinearLayout), 
				showCheckboxes, searchEnabled);
		searchView=new DriveSearchView(context, view.findViewById(R.id.SearchLinearLayou), 
				showCheckboxes ,searchEnabled);
	}
	
	/**
	 * shows the panel of the current mode and
	 * updates the title backgrounds
	 */
	public void refreshLayout()
	{
		// Modes 0 and 1 also set flat mode on the title and the parent title, while mode 2 leaves
		// it as it was. Every listed mode shows the title panel through setLoading(true). Any
		// other value changes no panel but still updates the backgrounds.
		switch(currentMode)
		{
			case 0:
				titleView.setFlatMode(true);
				if(parentBrowser != null) parentBrowser.setFlatMode(true);
				driveListView.showPanel();
				fileListView.hidePanel();
				searchView.hidePanel();
				setLoading(true);
				break;

			case 1:
				titleView.setFlatMode(false);
				if(parentBrowser != null) parentBrowser.setFlatMode(false);
				driveListView.hidePanel();
				fileListView.showPanel();
				searchView.hidePanel();
				setLoading(true);
				break;
				
			case 2:	
				driveListView.hidePanel();
				fileListView.hidePanel();
				searchView.showPanel();
				setLoading(true);
				break;
		}
		updateBackgrounds();
	}

	@Override
	public void onCountChanged(int count)
	{
		forwardCountChanged(count);		
	}

	@Override
	public void onPositionToggled(int position, boolean isChecked)
	{
		forwardPositionToggled(position, isChecked);		
	}
	
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		fileListView.onConfigurationChanged(config);
	}

	public void setDriveListener(DriveListener listener)
	{
		driveListener = listener;
	}
	
	public void setDriveFileListener(DriveFileListener listener)
	{
		driveFileListener = listener;
	}
	
	public void setRefreshListener(DriveRefreshListener listener)
	{
		refreshListener = listener;
	}
	
	public void setFileListener(ToggleListener listener)
	{
		fileListener = listener;
	}
	
	public void setFileCheckListener(DriveFileCheckListener listener)
	{
		checkListener = listener;
	}
	
	public void setEditModeListener(EditModeListener listener)
	{
		editModeListener = listener;
	}
	
	public void setFileListListener(FileListListener listener)
	{
		fileListListener = listener;
	}
	
	public void setFileAddListener(FileAddListener listener)
	{
		fileAddListener = listener;
	}
	
	public void setFileTransferListener(FileTransferListener listener)
	{
		transferListener = listener;
	}
	
	public void setFlagsListener(FlagsListener listener)
	{
		flagsListener = listener;
	}
	
	public void setProgressListener(FileProgressListener listener)
	{
		progressListener = listener;
	}
	
	@Override
	public void onDriveEditRequested(Drive drive)
	{
		notifyDriveSelected(drive);
	}

	@Override
	public void onFileDownloaded(DriveFile file)
	{
		forwardFileDownloaded(file);
	}

	/**
	 * Marks the title as refreshing before forwarding, so the indicator is on whenever progress
	 * passes through here.
	 */
	@Override
	public void onFileProgress(DriveFile file, int progress)
	{
		titleView.setRefreshing(true);
		forwardFileProgress(file, progress);
	}
	
	/**
	 * Only ACTION_DOWN while visible can count. The event X and Y are compared against the view's
	 * global visible rectangle with the edges inclusive; for example, with left 0 and right 100,
	 * an X of 100 is inside.
	 */
	public boolean isTouchInside(MotionEvent event)
	{
		if(!visible || event.getAction() != MotionEvent.ACTION_DOWN)return false;
		Rect rect = new Rect();
		view.getGlobalVisibleRect(rect);
		if(rect.left > event.getX() || rect.right < event.getX() || 
				rect.top > event.getY() || rect.bottom < event.getY()){
			return false;
		}
		return true;
	}

	@Override
	public void onFileSaved(File file, String mime)
	{
		forwardFileSaved(file, mime);
	}

	@Override
	public void onUploadStarted(String playerID, String ticket, String filesId)
	{
		forwardUploadStarted(playerID, ticket, filesId);		
	}

	/**
	 * Files that reached a folder: the shown folder is listed again.
	 */
	public void addFiles(ArrayList<DriveFile> files)
	{
		// Only in file-list mode and for a non-empty list. It forwards progress 1 for the current
		// folder, and the files themselves are not passed on.
		if(currentMode == 1 && !files.isEmpty()){
			forwardFileProgress(fileListView.getCurrentFile(), 1);
		}
	}

	public void removeFiles(ArrayList<DriveFile> moved)
	{
		fileListView.removeFiles(moved);
	}

	@Override
	public void onEditModeChanged(boolean isActive)
	{
		forwardEditModeChanged(isActive);
	}

	@Override
	public void onFileCheckChanged(boolean checkType, DriveFile file, boolean isChecked)
	{
		// A null file gives false, as does a file on a read-only drive. The result is passed to
		// setReadonlyFlag on both titles.
		boolean isEditable = file != null && !file.getDrive().isReadOnly();
		titleView.setSearching(fileListView.isRoot());
		titleView.setFile(file);
		titleView.setReadonlyFlag(isEditable);
		// Unchecking stops the refresh indicator; checking leaves it as it is.
		if(!isChecked){
			titleView.setRefreshing(false);
		}
		if(parentBrowser != null){
			parentBrowser.setSearching(fileListView.isRoot());
			parentBrowser.setFile(file);
			parentBrowser.setReadonlyFlag(isEditable);
		}
		forwardFileCheckChanged(checkType, file, isChecked);
		// Runs after the listener, so the filter visibility follows MediaFileHelper.isReady for
		// the file just checked.
		titleView.setFilterVisible(MediaFileHelper.isReady(file));
	}

	@Override
	public void onFilesLoaded(boolean isMove, ArrayList<DriveFile> selection)
	{
		forwardFilesLoaded(selection);
		refreshAll();
	}
	
	@Override
	public void onFlagsChanged(boolean toBeShown, boolean isChanged)
	{
		// Entering search fills it with every drive from the drive list when in mode 0, or starts
		// it on the open drive and folder otherwise. It then saves the mode; for example, from
		// mode 1 previousMode becomes 1 and currentMode 2, and a later false returns to 1. A
		// second true while already searching saves 2 as previousMode. The flags are forwarded
		// unchanged in both branches.
		if(isChanged){
			if(currentMode == 0){
				searchView.setDrives(driveListView.getDrives());
			} else {
				searchView.startDriveSearch(fileListView.getDrive(), fileListView.getCurrentFile());
			}
			previousMode=currentMode;
			currentMode=2;
			refreshLayout();
		} else {
			currentMode=previousMode;
			refreshLayout();
		}
		forwardFlagsChanged(toBeShown, isChanged);
	}
	
	@Override
	public void onDriveClick(Drive drive) {
		selectDrive(drive);
	}

	@Override
	public void onFileAdded(DriveFile moved) {
		forwardFileAdded(moved);
	}
	
	/**
	 * The own title gets the selected colour only when selected and search is disabled. The parent
	 * title follows selected alone.
	 */
	public void updateBackgrounds()
	{
		titleView.updateTitle();
		if(selected && !searchEnabled){
			titleView.setTitleColor(context.getResources().getColor(R.color.FileListPathSelectedBackground));
		} else {
			titleView.setTitleColor(context.getResources().getColor(R.color.FileListPathUnselectBackground));
		}
		if(parentBrowser != null){
			parentBrowser.updateTitle();
			if(selected){
				parentBrowser.setTitleColor(context.getResources().getColor(R.color.FileListPathSelectedBackground));
			} else {
				parentBrowser.setTitleColor(context.getResources().getColor(R.color.FileListPathUnselectBackground));
			}
		}
	}

	public void setLayoutMode(int nView)
	{
		fileListView.setLayoutMode(nView);
		searchView.setLayoutMode(nView);
	}
	
	@Override
	public void onDriveDeleteRequested(Drive drive) {
		forwardDriveChanged(drive);
	}
	
	@Override
	public void onFileSelected(DriveFile file) {
		forwardFileSelected(file);
	}
	
	public void setDrives(ArrayList<Drive> list) {
		driveListView.setDrives(list);
		titleView.setDrives(list);
	}

	@Override
	public void onSelectAllChanged(boolean isAllSelected) {
		forwardSelectAllChanged(isAllSelected);
	}

	@Override
	public void onFilesDeleted(boolean isMove, ArrayList<DriveFile> filesDeleted) {
		forwardFilesDeleted(filesDeleted);
		refreshAll();
	}

	/**
	 * Returns false when not selected or in mode 0. In mode 1 it stops the refresh indicator and
	 * returns true, either because the file list handles the step itself or after resetFileList
	 * returns to the drive list. In mode 2, if the search view does not handle it, the saved mode
	 * is restored. The title leaves search mode and the host gets the same flags change
	 * onFlagsChanged would forward for false, with showCheckboxes as the first flag.
	 */
	@Override
	public boolean isClosable() {
		if(!selected){
			return false;
		}
		switch(currentMode)
		{
			case 1:
			{
				titleView.setRefreshing(false);
				if(fileListView.isClosable()){
					return true;
				}
				resetFileList();
				return true;
			}
				
			case 2:
			{
				if(searchView.isClosable()){
					return true;
				}
				currentMode=previousMode;
				refreshLayout();
				titleView.setSearchMode(false);
				forwardFlagsChanged(showCheckboxes, false);
				return true;
			}
		}
		return false;
	}
	
	protected void notifyDriveSelected(Drive drive)
	{
		if(driveListener  != null){
			driveListener.onDriveEditRequested(drive);
		}
	}

	@Override
	public void onFileUploaded(DriveFile copied) {
		forwardFileUploaded(copied);
	}

	@Override
	public void onFilesAdded(ArrayList<DriveFile> selection) {
		forwardFilesAdded(selection);
	}

	@Override
	public void onFilesMoved(boolean isMove, ArrayList<DriveFile> selection) {
		forwardFilesMoved(selection);
		refreshAll();
	}

	/**
	 * Uses its own numbering, separate from currentMode. 0 shows this panel with the filter off, 1
	 * hides it, and 2 shows it with the filter on. Every call then relayouts the title and the
	 * file columns.
	 */
	public void setMode(int mode) {
		switch(mode)
		{
			case 0:
			{
				if(parentBrowser != null) parentBrowser.setFilterEnabled(false);
				titleView.setFilterEnabled(false);
				super.showPanel();
				break;
			}
				
			case 1:
			{
				titleView.setFilterEnabled(false);
				if(parentBrowser != null) parentBrowser.setFilterEnabled(false);
				super.hidePanel();
				break;
			}
				
			case 2:
			{
				titleView.setFilterEnabled(true);
				if(parentBrowser != null) parentBrowser.setFilterEnabled(true);
				super.showPanel();
				break;
			}
		}
		titleView.updateLayout();
		fileListView.refreshColumns();
	}

	@Override
	public void onDriveSelected(Drive drive) {
		selectDrive(drive);
	}

	/**
	 * A removal notice makes the file list open the given file.
	 */
	@Override
	public void onFileRemoved(DriveFile file) {
		fileListView.openFile(file);
	}
	
	public void addDrives(ArrayList<Drive> list) {
		driveListView.addDrives(list);
		titleView.setExtraDrives(list);
	}

	public void setLoading(boolean isLoading) {
		if(isLoading){
			titleView.showPanel();
		} else {
			titleView.hidePanel();
		}
	}

	@Override
	public void destroy() {
		fileListView.destroy();
		searchView.destroy();
	}

	public void reloadItems() {
		driveListView.refreshAll();
		fileListView.reloadItems();
	}

	@Override
	public void onFileViewTypeChanged(int viewtype) {
		 fileListView.setViewMode(viewtype);
	}

	@Override
	public void onCloudViewTypeChanged(int viewtype) {
		driveListView.setViewType(viewtype);
	}

	@Override
	public void onSearchViewTypeChanged(int viewtype) {
		searchView.setLayoutMode(viewtype);
	}
	
	public DriveFile getCurrentFile(){
		return fileListView.getCurrentFile();
	}
	
	/**
	 * Mode 1 returns every file in the folder, not only the checked ones. Mode 2 returns the
	 * search view's checked files, and the drive list returns a new empty list.
	 */
	public ArrayList<DriveFile> getCurrentFiles() {
		if(currentMode == 1){
			return fileListView.getAllFiles();
		} else if(currentMode == 2){
			return searchView.getCheckedFiles();
		} else {
			return new ArrayList<DriveFile>();
		}
	}
	
	public int getCurrentCount()
	{
		if(currentMode == 1){
			return fileListView.getSelectedCount();
		} else if(currentMode == 2){
			return searchView.getSelectionCount();
		}
		return 0;
	}

	public void refreshFiles() {
		fileListView.clearSelection();
	}

	public ArrayList<DriveFile> getSelectedFiles() {
		if(currentMode == 1){
			return fileListView.getSelectedFiles();
		} else if(currentMode == 2){
			return searchView.getSelectedFiles();
		} else {
			return new ArrayList<DriveFile>();
		}
	}

	/**
	 * Answers with whether the file list is at its root.
	 */
	public boolean isAllSelected() {
		return fileListView.isRoot();
	}

	/**
	 * Mode 1 asks the file list whether it is in select mode. Mode 2 returns the result of
	 * cancelling the search view's rename task. The drive list gives false.
	 */
	public boolean canGoBack() {
		if(currentMode == 1){
			return fileListView.isSelectMode();
		} else if(currentMode == 2){
			return searchView.cancelRenameTask();
		} else {
			return false;
		}
	}

	public boolean isRootMode() {
		return currentMode == 0;
	}

	public void resetDriveList() {
		driveListView.refreshAll();
		searchView.refreshAdapter();
	}
	
	/** Back to the drive list; a listing that arrives after this is for no open folder and is dropped. */
	public void resetFileList() {
		// The mode and layout switch first, then the file list is emptied. The title drops its
		// file and shows the filter again.
		currentMode=0;
		refreshLayout();
		fileListView.reset();
		titleView.setFile(null);
		titleView.setFilterVisible(true);
	}
	
	@Override
	public void refresh()
	{
		// While the file list can still step back itself, the filter follows the current folder.
		// Otherwise the browser falls back to the drive list.
		if(fileListView.isClosable()){
			DriveFile parent=fileListView.getCurrentFile();
			titleView.setFilterVisible(MediaFileHelper.isReady(parent));
		} else {
			currentMode=0;
			refreshLayout();
			titleView.setFilterVisible(true);
		}
	}
	
	
	@Override
	public void onRefresh()
	{
		titleView.setRefreshing(true);
		forwardFileProgress(fileListView.getCurrentFile(), 1);
	}
	
	@Override
	public void onAddDriveRequested()
	{
		forwardRefresh();	
	}

	public void setFileFilter(FileFilter2 filter)
	{
		fileListView.setFileFilter(filter);
	}
	
	public void setBitmapCache(BitmapCache bitmapCache)
	{
		fileListView.setBitmapCache(bitmapCache);
		searchView.setBitmapCache(bitmapCache);
	}
	
	public void openFileList(DriveFile file, ArrayList<DriveFile> files)
	{
		fileListView.setCurrentFiles(file, files);
		clearSelectionIfCurrent(file);
	}

	public void setSelected(boolean selected)
	{
		this.selected=selected;
		if(selected){
			// The background is swapped before updateBackgrounds, so the title colours always
			// match the new state.
			super.getView().setBackgroundResource(R.drawable.background_drive_file_selected);
		} else {
			super.getView().setBackgroundResource(R.drawable.background_drive_file);			
		}
		updateBackgrounds();
	}
	
	public void refreshAll()
	{
		fileListView.reloadItems();
		searchView.notifySelectionCountChanged();
	}
	
	public boolean isFileSelectable(DriveFile file)
	{
		// Only file-list mode can answer true, and then only for a file isSameFile matches with
		// the open folder.
		if(currentMode == 0 || 
				currentMode == 2){
			return false;
		}
		return isSameFile(file, fileListView.getCurrentFile());
	}

	public void updateSearchEntry(DriveFile file)
	{
		searchView.showFile(file);
	}
	
	public boolean isSelected()
	{
		return selected;
	}
	
	public void clearSelectionIfCurrent(DriveFile file)
	{
		// Compares object identity, not isSameFile, so an equal but distinct DriveFile leaves the
		// refresh indicator on.
		if(file == fileListView.getCurrentFile()){
			titleView.setRefreshing(false);
		}
	}

	public void setCheckboxMode(boolean checkBox) {
		fileListView.setCheckboxMode(checkBox);		
	}

	public void setTargetOpen(boolean open) {
		fileListView.setTargetOpen(open);
	}
	
	public void updateFileEntry(DriveFile moved)
	{
		// The same file becomes pending in the file list and located in the search view.
		fileListView.setPendingFile(moved);
		searchView.setLocatedFile(moved);
	}
}
