/*
 * Drives a destination picker for two flows: downloading a shared file given as a path or Uri
 * (download mode), and changing where a loaded OperationData is saved (loadOperation). The mode
 * field switches the destination side between a drive list (0) and a folder listing (1). Picking a
 * drive enters 1, and isClosable or refresh return to 0 when the listing's own isClosable reports
 * false. For shared files a SyncTask2 from TaskFactory fetches the name, and a failed fetch or a
 * file flagged visible prompts for a key, which MegaCrypto turns into the file's remote path. The
 * save button builds or completes an OperationData and hands it to the PathChoiceListener.
 */
package com.privilia.mobile.android.zerodrive.view;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.privilia.mobile.android.util21.d.AnimationType;
import com.privilia.mobile.android.util21.d.SimplePanel;
import com.privilia.mobile.android.util21.dialog.ConfirmDialog;
import com.privilia.mobile.android.util21.dialog.InputDialog;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.data.OperationData;
import com.privilia.mobile.android.zerodrive.listeners.DriveFileCheckListener;
import com.privilia.mobile.android.zerodrive.listeners.FileProgressListener;
import com.privilia.mobile.android.zerodrive.listeners.FileRemoveListener;
import com.privilia.mobile.android.zerodrive.sync.SyncTask;
import com.privilia.mobile.android.zerodrive.sync.SyncTask2;
import com.privilia.mobile.android.zerodrive.sync.mega.MegaCrypto;
import com.privilia.mobile.android.zerodrive.sync.mega.MegaSyncProvider;
import com.privilia.mobile.android.zerodrive.util.FileFilter2;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;
import com.privilia.mobile.android.zerodrive.util.TaskFactory;

import java.util.ArrayList;

public class PathChoicePanel extends BaseStatusView implements 
	View.OnClickListener, 
	InputDialog.CancelListener,
	InputDialog.SubmitListener,
	DriveFileCheckListener,
	FileProgressListener,
	FileRemoveListener,
	SyncTask.SyncTaskListener,
	DriveListView.DriveClickListener,
	FileListTitleView.ViewTypeListener,
	FileListView.RefreshListener {
	/**
	 * Owner callbacks; onSelectionChanged fires both when the panel is shown and when it is
	 * hidden.
	 */
	public static interface PathChoiceListener {
		public void onDownloadRequested(OperationData operationData);
		public void onSaveRequested(OperationData operationData);
		public void onSelectionChanged();
	}
	
	private TextView titleTextView;
	private SimplePanel downloadUrlPanel;
	private TextView fileInfoTextView;
	
	private FileListTitleView srcTitleBar;
	private FileListTitleView dstTitleBar;
	private DriveListView dstDriveList;
	private FileListView dstFileList;
	
	private Button saveButton;
	
	private InputDialog pathChooser;
	/**
	 * 0 shows the destination drive list and 1 the chosen drive's folder listing; updateMode
	 * applies it to the views.
	 */
	private int mode;
	private DriveFile selectedFile;
	private OperationData operationData;
	private PathChoiceListener listener;
	/**
	 * Non-null while a name fetch runs; onTaskCompleted compares tasks against it to ignore others
	 * and clears it when its own task completes.
	 */
	private SyncTask2 fetchTask;
	/**
	 * True for the shared-file download flow and false after loadOperation; it picks the title,
	 * the save rule, the abandon question and what the save button emits.
	 */
	private boolean isDownloadMode;
	/**
	 * Receives folder load requests from this panel; updateFileList is the path by which the
	 * loaded files come back.
	 */
	private FileProgressListener folderListener;
	
	public PathChoicePanel(Context context, View view) {
		super(context, view);
		this.mode = 0;
		this.isDownloadMode = true;
		this.setupDefaults();
		this.bindViews();
		this.bindListeners();
		// Runs after bindViews because updateMode touches the title bar, both lists and the save
		// button; mode 0 starts on the drive list.
		this.updateMode();
	}
	
	/**
	 * Rebuilds the shared InputDialog each time, so rows from an earlier prompt don't pile up; the
	 * code set here is what onSubmit and onInputCancelled switch on.
	 */
	private void showPasswordDialog(int code, String title, String message, String password) {
		this.pathChooser.clearItems();
		this.pathChooser.setCode(code);
		this.pathChooser.setTitle(title);
		this.pathChooser.setMessage(message);
		this.pathChooser.addItem(0, null, password, null, 1);
		this.pathChooser.show();
	}
	
	private void notifyFileChosen(DriveFile file, int isSearch) {
		if (this.folderListener != null) {
			this.folderListener.onFileProgress(file, isSearch);
		}
	}
	
	private void notifyDownload(OperationData operationData) {
		if (this.listener != null) {
			this.listener.onDownloadRequested(operationData);
		}
	}
	
	/**
	 * Dialog code 1 routes the result into onSubmit and onInputCancelled. A null message leaves the
	 * dialog title null.
	 */
	private void promptPassword(String errorMessage) {
		this.showPasswordDialog(1, errorMessage, this.context.getResources().getString(R.string.PleaseEnterKeyOrPassword), "");
	}
	
	private void notifySave(OperationData operationData) {
		if (this.listener != null) {
			this.listener.onSaveRequested(operationData);
		}
	}
	
	private void notifySelectionChanged() {
		if (this.listener != null) {
			this.listener.onSelectionChanged();
		}
	}
	
	private void notifyDestinationChanged() {
		if (this.listener != null) {
			this.listener.onSelectionChanged();
		}
	}
	
	private void setupDefaults() {
		
	}
	

	private void bindViews() {
		this.titleTextView = (TextView)this.view.findViewById(R.id.PathChoiceTitleTextView);
		
		this.downloadUrlPanel = new SimplePanel(this.context, this.view.findViewById(R.id.PathChoiceDownloadUrlLinearLayout));
		
		this.fileInfoTextView = (TextView)this.view.findViewById(R.id.PathChoiceSrcFileInfoTextView);
		
		this.srcTitleBar = new FileListTitleView(
				this.context, 
				this.view.findViewById(R.id.PathChoiceSrcTitleLinearLayout),
				true,
				true);
		this.srcTitleBar.setTitleColor(this.context.getResources().getColor(R.color.PathChoiceDriveFileTitleBackground));
		
		this.dstTitleBar = new FileListTitleView(
				this.context, 
				this.view.findViewById(R.id.PathChoiceDstTitleLinearLayout),
				true, 
				false);
		this.dstTitleBar.setCloudViewEnabled(false);
		this.dstTitleBar.setTitleColor(this.context.getResources().getColor(R.color.PathChoiceDriveFileTitleBackground));
		
		this.dstDriveList = new DriveListView(
				this.context, 
				this.view.findViewById(R.id.PathChoiceDstDriveListLinearLayout),
				true);
		
		// Destination folders are browsed rather than picked file by file: selection is off and
		// auto refresh is on.
		this.dstFileList = new FileListView(this.context, this.view.findViewById(R.id.PathChoiceDstFileListLinearLayout), true, false);
		this.dstFileList.setSelectable(false);
		this.dstFileList.setAutoRefresh(true);
		
		this.saveButton = (Button)this.view.findViewById(R.id.PathChoiceSaveButton);
		
		this.pathChooser = new InputDialog(this.context);
        this.pathChooser.setSubmitListener(this);
        this.pathChooser.setCancelListener(this);
	}
    
    private void bindListeners() {
    	this.dstTitleBar.setViewTypeListener(this);
    	this.dstTitleBar.setFileListener(this);
    	this.dstDriveList.setClickListener(this);
    	this.dstFileList.setRefreshListener(this);
    	this.dstFileList.setCheckListener(this);
    	this.dstFileList.setFileProgressListener(this);
    	
    	this.saveButton.setOnClickListener(this);
    }
    
    private void fetchFileName() {
    	// 获取文件名称
        if (this.selectedFile != null) {
            if (this.selectedFile.getDrive() != null) {
            	if (TextUtils.isEmpty(this.selectedFile.getTitle())) {
                    this.fetchTask = TaskFactory.syncTaskFor(this.selectedFile.getDrive(), 31, this);
                    this.fetchTask.setFile(this.selectedFile);
                    this.fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }
    
    private void updateFileInfo() {
    	// 显示源文件
    	this.srcTitleBar.setFile(this.selectedFile);
    	this.srcTitleBar.updateTitle();
    }
	
	private void refreshFileInfoText() {
		
		// Requires selectedFile to be non-null. The key panel shows only for an encrypted file
		// while fetchTask is set; e.g. after a successful fetch onTaskCompleted clears fetchTask
		// first, so this call hides it.
		if (this.selectedFile.isEncrypted()) {
			if (this.fetchTask == null) {
				this.downloadUrlPanel.hidePanel();
			}
			else {
				this.downloadUrlPanel.showPanel();
			}
		}
		else {
			this.downloadUrlPanel.hidePanel();
		}
		
		// Without a title there is nothing to show, so the info line stays hidden until a fetch
		// fills the title in.
		if (TextUtils.isEmpty(this.selectedFile.getTitle())) {
			this.fileInfoTextView.setVisibility(View.GONE);
		}
		else {
			String infoText = this.buildFileInfoText();
			this.fileInfoTextView.setText(infoText);
			this.fileInfoTextView.setVisibility(View.VISIBLE);
		}
	}
	
	private String buildFileInfoText() {
		StringBuffer sb = new StringBuffer();
    	sb.append(this.context.getString(R.string.NameColon)).append(this.selectedFile.getTitle());
    	if (this.selectedFile.getModifiedTime() > 0L) {
    		sb.append("\n").append(this.context.getString(R.string.SizeColon)).append(this.selectedFile.getModifiedTime());
			sb.append(" ").append(this.context.getString(R.string.Bytes));
    	}
    	return sb.toString();
	}
	
	private boolean canSave() {
        boolean enabled = false;
        // Mode 0 never allows saving since no folder is open. In mode 1 download mode also needs a
        // titled source file, e.g. a shared file whose name fetch failed keeps the button off even
        // in a writable folder.
        switch (this.mode) {
        case 0:
            break;
        default:
            if (this.isDownloadMode) {
                enabled = this.selectedFile != null && !TextUtils.isEmpty(this.selectedFile.getTitle()) && this.dstFileList.canModify();
                break;
            }
			enabled = this.dstFileList.canModify();
            break;
        }
        return enabled;
    }
	
	private void updateMode() {
		switch (this.mode) {
		case 0:
			
			this.dstTitleBar.setFlatMode(true);
			this.dstDriveList.showPanel();
			this.dstFileList.hidePanel();
			break;
		case 1:
			
			this.dstTitleBar.setFlatMode(false);
			this.dstDriveList.hidePanel();
			this.dstFileList.showPanel();
			break;
		}
		// The title bar and the save button both depend on mode, so both are refreshed after each
		// switch.
		this.dstTitleBar.updateTitle();
		this.updateSaveButton();
	}
	
	private void updateSaveButton()
    {
        if (this.canSave()) {
            this.saveButton.setEnabled(true);
            return;
        }
		this.saveButton.setEnabled(false);
    }
	
	private void updateTitle()
    {
        if (this.isDownloadMode) {
            this.titleTextView.setText(R.string.DownloadShareFile);
            return;
        }
		this.titleTextView.setText(R.string.ChangeDestination);
    }

	@Override
	public void onCountChanged(int count) 
	{
		// do nothing
	}
	
	public void setFileFromUri(Uri cloudUri) {
		if (cloudUri == null) {
			// A null Uri becomes a null path, which clears selectedFile.
			this.setFileFromPath((String)null);
		}
		else {
			this.setFileFromPath(cloudUri.toString());
		}
	}

	@Override
	public void onPositive(ConfirmDialog dialog, int code) 
	{
		// Codes 1 and 2 are the abandon questions from onInputCancelled and isClosable. Confirming
		// either one drops the file and closes the panel.
		switch (code) {
		case 1:
		case 2:
			this.selectedFile = null;
			this.hidePanel();
			break;
		}
	}

	@Override
	public void onInputCancelled(InputDialog dialog) {
		switch (dialog.getCode())
        {
            case 1:
                // Cancelling the key prompt asks whether to abandon the download: onPositive with
                // code 1 drops the file, and onNegative with code 1 reopens the prompt.
                super.showDialogById(1, R.string.OK, 0, R.string.AbandonDownloadShareFileQuestion);
                return;
            default:
                return;
        }
	}

	@Override
	public void onSubmit(InputDialog dialog, ArrayList<InputDialog.InputResult> results) {
		switch (dialog.getCode())
        {
            case 1:
                // An empty result list or a null value returns before dismiss, so the dialog stays
                // open.
                if (results.size() == 0)
                    return;
                InputDialog.InputResult result = results.get(0);
                String password = result.getValue();
                if (password == null)
                    return;
                // Derives a key from the password, stores it as the file's remote path, then
                // fetches the name again; a wrong key comes back to onTaskCompleted with a nonzero
                // code and prompts once more.
                MegaCrypto crypto = new MegaCrypto();
                String key = MegaSyncProvider.joinLongs(crypto.passwordToKey(password));
                this.selectedFile.setRemotePath(key);
                this.fetchFileName();
                break;
            default:
            	break;
        }
		dialog.dismiss();
	}
	
	@Override
	public void show(AnimationType animationType) {
		super.show(animationType);
		
		// Tells the owner the selection may have changed each time the panel is shown; hide and
		// hidePanel report through the same callback.
		this.notifySelectionChanged();
	}
	
	public void setFolderListener(FileProgressListener listener) {
        this.folderListener = listener;
    }
	
	@Override
	public void onFileProgress(DriveFile folder, int isSearch) {
        // A folder request from the listing marks the title bar busy, then forwards to
        // folderListener; updateFileList clears the busy mark.
        this.dstTitleBar.setRefreshing(true);
        this.notifyFileChosen(folder, isSearch);
    }
	
	public void updateFileList(DriveFile file, ArrayList<DriveFile> files) {
        this.dstFileList.showFolderFiles(file, files);
        // The refresh indicator stops only when the files belong to the folder now open, compared
        // by reference; replies for other folders leave it running.
        if (file == this.dstFileList.getCurrentFile()) {
            this.dstTitleBar.setRefreshing(false);
        }
    }

	public void loadOperation(OperationData operationData) {
		this.operationData = operationData;
		this.selectedFile = this.operationData.getSourceFile();
		// Switches to change-destination mode and keeps the operation so onClick can complete it
		// rather than build a new one. No name fetch starts here, and the source file must be
		// non-null for refreshFileInfoText.
		this.isDownloadMode = false;
		this.updateTitle();
		this.updateFileInfo();
		this.refreshFileInfoText();
	}
	
	public void setFileProvider(FileFilter2 fileProvider) {
		this.dstFileList.setFileFilter(fileProvider);
	}

	@Override
	public void onTaskStarted(SyncTask task) 
	{
		// do nothing
	}

	@Override
	public void onTaskCompleted(SyncTask task, int code) 
	{
		// Only the fetch started by fetchFileName matters. Clearing fetchTask before
		// refreshFileInfoText hides the key panel. Code 0 means success; any other code asks for
		// the key again with the incorrect-key message.
		if (task == this.fetchTask) {
            this.fetchTask = null;
            switch (code)
            {
                case 0:
                    this.refreshFileInfoText();
                    this.updateSaveButton();
                    return;
            }
            this.promptPassword(this.context.getResources().getString(R.string.IncorrectKeyOrPassword));
		}
	}
	
	@Override
	public void onTaskProgress(SyncTask task, int code, int progress) 
	{
		// do nothing
	}
	
	@Override
	public void onTaskFinished(SyncTask task) 
	{
		// do nothing
	}

	public void setListener(PathChoiceListener listener) {
		this.listener = listener;
	}

	public void setFileFromPath(String sharedPath) {
		// Null or empty clears the file without touching mode or views; otherwise download mode is
		// set even if no file can be built from the path.
		if (TextUtils.isEmpty(sharedPath)) {
			this.selectedFile = null;
		}
		else {
			this.isDownloadMode = true;
			this.selectedFile = TaskFactory.fileFromUrl(this.context, sharedPath);
			if (this.selectedFile != null) {
				this.updateTitle();
				this.updateFileInfo();
				// A file flagged visible goes straight to the key prompt. Others start a name
				// fetch before refreshing, so an encrypted file shows the key panel while
				// fetchTask is set.
				if (this.selectedFile.isVisible()) {
					this.refreshFileInfoText();
					this.promptPassword(null);
				}
				else {
					this.fetchFileName();
					this.refreshFileInfoText();
				}
			}
		}
	}

	public void setDrives(ArrayList<Drive> drives) {
		this.dstDriveList.setDrives(drives);
	}

	@Override
	public void onFileCheckChanged(boolean isChecked, DriveFile file, boolean isSearch) {
		// The drive's sync flag becomes the read-only flag on the destination title, and a null
		// file counts as not synced. The refresh indicator is cleared unless the change came from
		// a search.
		boolean isSynced = file != null && file.getDrive().isSynced();
		this.dstTitleBar.setSearching(this.dstFileList.isRoot());
        this.dstTitleBar.setFile(file);
        this.dstTitleBar.setReadonlyFlag(isSynced);
        if (!isSearch) {
            this.dstTitleBar.setRefreshing(false);
        }
		
        this.updateSaveButton();
	}
	
	public boolean hasFile() {
		return this.selectedFile != null;
	}

	@Override
	public void onDriveClick(Drive drive) {
		// Local drives open without a network check; other drives open only when checkConnection
		// passes, and the panel then switches to the folder listing.
		if (drive.isLocal() || super.checkConnection()) {
			this.dstFileList.setDrive(drive);
			this.mode = 1;
			this.updateMode();
		}
	}

	public void refreshDriveList() {
		this.dstDriveList.refreshAll();
	}

	@Override
	public void onNegative(ConfirmDialog dialog, int code) {
		switch (code) {
		case 1:
			this.promptPassword(null);
			break;
		}
	}

	@Override
	public void hide(AnimationType animationType) {
		super.hide(animationType);
		
		this.notifyDestinationChanged();
	}

	@Override
	public void onTaskCancelled(SyncTask task) 
	{
		// do nothing
	}

	public void addDrives(ArrayList<Drive> drives) {
		this.dstDriveList.addDrives(drives);
	}
	
	@Override
	public void refresh() {
		// When the listing can't step back any further, the panel returns to the drive list.
		if (!this.dstFileList.isClosable()) {
            this.mode = 0;
            this.updateMode();
		}
	}

	@Override
	public boolean isClosable() {
		// Returns true for modes 0 and 1, the only values mode takes here, so the caller does not
		// close the panel itself. Mode 0 asks the abandon question (code 2, handled in
		// onPositive); mode 1 steps back.
		boolean handled = false;
		switch (this.mode) {
		case 0:
			handled = true;
			if (this.isDownloadMode) {
                super.showDialogById(2, R.string.OK, 0, R.string.AbandonDownloadShareFileQuestion);
			}
			else {
                super.showDialogById(2, R.string.OK, 0, R.string.AbandonChangeSaveDestinationQuestion);
			}
			break;
		case 1:
			
			this.dstTitleBar.setRefreshing(false);
			if (!this.dstFileList.isClosable()) {
                this.mode = 0;
                this.updateMode();
			}
			handled = true;
			break;
		}
		return handled;
	}

	@Override
	public void destroy() 
	{
		// do nothing
	}

	@Override
	public void onFileRemoved(DriveFile file) {
		this.dstFileList.openFile(file);
	}

	@Override
	public void onFileViewTypeChanged(int typeIndex) {
		this.dstFileList.setViewMode(typeIndex);
	}

	@Override
	public void onCloudViewTypeChanged(int typeIndex) {
		this.dstDriveList.setViewType(typeIndex);
	}

	@Override
	public void onSearchViewTypeChanged(int typeIndex) {
		
	}

	@Override
	public void onRefresh() {
		// Refresh asks folderListener again for the folder now open and marks the title bar busy
		// until updateFileList answers.
		this.notifyFileChosen(this.dstFileList.getCurrentFile(), 1);
        this.dstTitleBar.setRefreshing(true);
	}
	
	@Override
	public void showPanel() {
		super.showPanel();
		this.notifySelectionChanged();
	}

	@Override
	public void hidePanel() {
		super.hidePanel();
		this.notifyDestinationChanged();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == this.saveButton.getId()) {
			// The target is the folder open in the listing; canSave keeps the button disabled in
			// mode 0, where no folder is open.
			DriveFile folderFile = this.dstFileList.getCurrentFile();
			String folderPath = StorageUtils.buildPath(folderFile, true);
			
			if (this.isDownloadMode) {
				// Download mode builds a new OperationData that uses the current time in
				// milliseconds as its id and copies the source details and target folder.
				long operationId = System.currentTimeMillis();
				OperationData operationData = new OperationData();
				operationData.setOperationId(operationId++);
				operationData.setResultCode(4);
				operationData.setSourceDrive(this.selectedFile.getDrive());
				operationData.setSourceFile(this.selectedFile);
                operationData.setTitle(this.selectedFile.getName());
                operationData.setNote(this.selectedFile.getShareUrl());
                operationData.setMessage(this.selectedFile.getTitle());
                operationData.setLastUpdate(this.selectedFile.getModifiedTime());
                operationData.setTargetDrive(folderFile.getDrive());
                operationData.setTargetFile(folderFile);
                operationData.setSourceName(folderFile.getName());
				operationData.setFolder(folderPath);
				this.notifyDownload(operationData);
			}
			else {
				// Change-destination mode fills only the target fields of the loaded operation and
				// hands back the same object.
				this.operationData.setTargetDrive(folderFile.getDrive());
				this.operationData.setTargetFile(folderFile);
				this.operationData.setSourceName(folderFile.getName());
				this.operationData.setFolder(folderPath);
				
				this.notifySave(this.operationData);
			}
		}
	}

}
