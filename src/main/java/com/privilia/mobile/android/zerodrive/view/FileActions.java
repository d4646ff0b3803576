/*
 * Turns clicks on drive files into open, view, rename, delete and print-code actions, and reports
 * the results to listeners registered through setters. handleFileClick decides whether a file can
 * be opened at once or first needs a background task. onFileShare then picks internal opening,
 * external viewing or a choice dialog from the file state and the viewer mode settings, and
 * onChoiceSelected carries out the choice. Background work runs as SyncTask2 instances held in
 * five fields; the task callbacks tell them apart by reference, and destroy cancels and clears all
 * of them. Dialog answers come back through onSubmit and onPositive, keyed by the CONFIRM codes,
 * and updateMenu rebuilds an ArcMenu from the selection state.
 */
package com.privilia.mobile.android.zerodrive.view;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.privilia.mobile.android.util21.PathFile;
import com.privilia.mobile.android.util21.dialog.ChoiceDialog;
import com.privilia.mobile.android.util21.dialog.ConfirmDialog;
import com.privilia.mobile.android.util21.dialog.InputDialog;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.adapter.ExpiringItem;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.listeners.DriveFileCheckListener;
import com.privilia.mobile.android.zerodrive.listeners.DriveFileListener;
import com.privilia.mobile.android.zerodrive.listeners.FileAddListener;
import com.privilia.mobile.android.zerodrive.listeners.FileListListener;
import com.privilia.mobile.android.zerodrive.listeners.FileTransferListener;
import com.privilia.mobile.android.zerodrive.sync.SyncTask;
import com.privilia.mobile.android.zerodrive.sync.SyncTask2;
import com.privilia.mobile.android.zerodrive.util.AppConfig;
import com.privilia.mobile.android.zerodrive.util.MediaFileHelper;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;
import com.privilia.mobile.android.zerodrive.util.TaskFactory;
import com.privilia.mobile.android.zerodrive.view.arcmenu.ArcMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Holds no file list of its own. Subclasses load the files and call the protected helpers below,
 * and each outcome goes to the matching listener, with the call skipped while that listener is
 * null.
 */
public abstract class FileActions extends BaseStatusView implements
        InputDialog.SubmitListener, SyncTask.SyncTaskListener {
    // confirmations
    private static final int CONFIRM_RENAME = 12;
    /**
     * CONFIRM_DOWNLOAD, CONFIRM_DELETE and CONFIRM_FILE come back through onPositive.
     * CONFIRM_RENAME is the code of the input dialog and comes back through onSubmit.
     */
    private static final int CONFIRM_DOWNLOAD = 21;
    private static final int CONFIRM_DELETE = 22;
    private static final int CONFIRM_FILE = 24;

    // selection choices
    private static final int CHOICE_VIDEO_STREAM = 201;
    /**
     * Each pair has a stream entry, handled by openInternal, and a download entry, handled by
     * viewFile. The choice dialogs offer them and onChoiceSelected dispatches them.
     */
    private static final int CHOICE_VIDEO_DOWNLOAD = 202;
    private static final int CHOICE_AUDIO_STREAM = 203;
    private static final int CHOICE_AUDIO_DOWNLOAD = 204;
    private static final int CHOICE_PHOTO_STREAM = 205;
    private static final int CHOICE_PHOTO_DOWNLOAD =206;

    /**
     * All five listeners are optional. Every forwarding method checks for null, so events are
     * dropped until the matching setter is called.
     */
    private DriveFileListener fileSelectionListener;
    private FileTransferListener transferListener;
    private DriveFileCheckListener checkListener;
    private FileListListener listListener;
    private FileAddListener fileAddListener;
    /**
     * Created once in the constructor and reused for every rename prompt; showOptionDialog clears
     * its items before each use.
     */
    private InputDialog actionDialog;
    /**
     * Passed unchanged as the first argument to the list and check listeners and to the DriveFile
     * access and flag calls.
     */
    private boolean multiSelect;

    /**
     * When true, no copy, move, delete or create-folder menu item is built, and applyFileFlags
     * never sets flags 4 and 8.
     */
    private boolean readOnly;

    /**
     * In filterFile, bit 1 admits state-3 files and bit 2 admits state-4 files; zero turns
     * filtering off.
     */
    private int filterMask;

    /**
     * Callbacks identify a task by comparing it with these fields, so a field must be set before
     * its task executes. The start methods other than loadThumbnails overwrite the field, so
     * callbacks from a replaced task match no field.
     */
    private SyncTask2 thumbnailTask;
    private SyncTask2 printCodeTask;
    private SyncTask2 downloadTask;
    private SyncTask2 fileInfoTask;
    private SyncTask2 renameTask;

    /**
     * Set by handleFileClick when it starts a download task; read and cleared when that task
     * completes.
     */
    private DriveFile pendingFile;

    /**
     * Item ids are distinct powers of two from 1 to 4096. buildMenuItems picks a subset of these
     * items for each selection state.
     */
    private ArcMenu.ArcMenuItem createFolderItem =
            new ArcMenu.ArcMenuItem(1, R.drawable.ic_create_new_folder_white_48dp);
    private ArcMenu.ArcMenuItem addPhotoItem =
            new ArcMenu.ArcMenuItem(2, R.drawable.ic_add_a_photo_white_48dp);
    private ArcMenu.ArcMenuItem newPhotoItem =
            new ArcMenu.ArcMenuItem(4, R.drawable.new_photo_48dp);
    private ArcMenu.ArcMenuItem newAudioItem =
            new ArcMenu.ArcMenuItem(8, R.drawable.new_track_48dp);
    private ArcMenu.ArcMenuItem newVideoItem =
            new ArcMenu.ArcMenuItem(16, R.drawable.new_video_48dp);
    private ArcMenu.ArcMenuItem newFileItem =
            new ArcMenu.ArcMenuItem(32, R.drawable.new_file_48dp);
    private ArcMenu.ArcMenuItem copyItem =
            new ArcMenu.ArcMenuItem(256, R.drawable.ic_action_copy_96);
    private ArcMenu.ArcMenuItem moveItem =
            new ArcMenu.ArcMenuItem(512, R.drawable.ic_action_move_96);
    private ArcMenu.ArcMenuItem trackItem =
            new ArcMenu.ArcMenuItem(1024, R.drawable.new_track_48dp);
    private ArcMenu.ArcMenuItem deleteItem =
            new ArcMenu.ArcMenuItem(4096, R.drawable.ic_delete_white_192);

    /**
     * The dialog's submit listener is this object, so rename input arrives in onSubmit.
     */
    public FileActions(Context context, View root, boolean multiSelect, boolean readOnly) {
        super(context, root);
        this.multiSelect = multiSelect;
        this.readOnly = readOnly;

        actionDialog = new InputDialog(context);
        actionDialog.setSubmitListener(this);
    }

    /**
     * With a selection, copy needs at least one selected file, a writable view and readOnlyFile
     * set, and move also needs ownedFolder. Track depends only on showTracks, and delete needs a
     * writable view, ownedFolder and a selection. Without a selection the list is still empty when
     * the else branch runs, so create folder depends only on a writable view and sharedRoot, and
     * isPhotoVideoFolder adds five more items. Example: selected, count 2, writable view,
     * readOnlyFile and ownedFolder true, showTracks false gives copy, move and delete.
     */
    private ArrayList<ArcMenu.ArcMenuItem> buildMenuItems(boolean fileSelected,
                                                     int selectionCount,
                                                     boolean readOnlyFile,
                                                     boolean sharedRoot,
                                                     boolean ownedFolder,
                                                     boolean showTracks,
                                                     boolean isPhotoVideoFolder) {
        ArrayList<ArcMenu.ArcMenuItem> menuItems = new ArrayList<ArcMenu.ArcMenuItem>();

        if (fileSelected) {
            if (selectionCount > 0 && !readOnly && readOnlyFile) {
                menuItems.add(copyItem);
                if (ownedFolder)
                    menuItems.add(moveItem);
            }
            if (showTracks)
                menuItems.add(trackItem);
            if (!readOnly && ownedFolder && selectionCount > 0)
                menuItems.add(deleteItem);
        } else {
            if (!readOnly && menuItems.size() == 0 && sharedRoot) {
                menuItems.add(createFolderItem);

                if (isPhotoVideoFolder) {
                    menuItems.add(addPhotoItem);
                    menuItems.add(newPhotoItem);
                    menuItems.add(newAudioItem);
                    menuItems.add(newVideoItem);
                    menuItems.add(newFileItem);
                }
            }
        }
        return menuItems;
    }

    /**
     * Reuses the shared input dialog with a single item built from option. The file is stored as
     * the tag so onSubmit can find it together with the code.
     */
    private void showOptionDialog(int code, String title, String option,
                                  DriveFile file) {
        actionDialog.clearItems();
        actionDialog.setCode(code);
        actionDialog.setTitle(title);
        actionDialog.addItem(0, null, option, null, 1);
        actionDialog.setTag(file);
        actionDialog.show();
    }

    // Asks for confirmation before previewing files above the configured size limit.
    private void onFileOpen(DriveFile file) {
        // A limit of -1 turns the check off. Otherwise a getModifiedTime value above the limit
        // needs confirmation: with a limit of 1000 and a value of 1500, the CONFIRM_DOWNLOAD
        // dialog appears and a positive answer goes to onFileShare. A value of 1000 or less goes
        // straight there.
        if (AppConfig.settings.previewSizeLimit != -1
                && file.getModifiedTime() > AppConfig.settings.previewSizeLimit) {
            String message = String.format(
                    context.getResources().getString(R.string.FileSizeIsFormat),
                    file.getTitle(),
                    StorageUtils.formatSize(file.getModifiedTime()));
            showConfirmDialog(
                    FileActions.CONFIRM_DOWNLOAD,
                    context.getResources().getString(R.string.Preview),
                    context.getResources().getString(
                            R.string.PreviewThisFileQuestion), message, file);
        } else {
            onFileShare(file);
        }
    }

    private void onFileShare(DriveFile file) {
        // States 2, 3 and 4 each have their own mode setting; any other state is handed to
        // viewFile.
        switch (file.getState()) {
            case 2:
                // Mode 0 offers the photo choice sheet, 1 opens the file internally, and any other
                // value views it.
                switch (AppConfig.settings.photoViewerMode) {
                    case 0:
                        onFileRename(file);
                        break;
                    case 1:
                        openInternal(file);
                        break;
                    default:
                        viewFile(file);
                        break;
                }
                break;
            case 3:
                // A file that is neither trashed, remotely available nor pinned on the drive skips
                // the mode setting and opens internally. The audio sheet would offer only its
                // internal entry for such a file.
                if (!file.isTrashed() && !file.isRemoteAvailable() && !file.isPinnedOnDrive()) {
                    openInternal(file);
                    break;
                }
                // Mode 0 shows the audio choice sheet, 1 opens the file internally, and anything
                // else views it.
                switch (AppConfig.settings.audioPlayerMode) {
                    case 0:
                        onFileDelete(file);
                        break;
                    case 1:
                        openInternal(file);
                        break;
                    default:
                        viewFile(file);
                        break;
                }
                break;
            case 4:
                // Uses the same shortcut and mode layout as state 3, with the video player setting
                // and the video choice sheet.
                if (!file.isTrashed() && !file.isRemoteAvailable() && !file.isPinnedOnDrive()) {
                    openInternal(file);
                    break;
                }
                switch (AppConfig.settings.videoPlayerMode) {
                    case 0:
                        onFileInfo(file);
                        break;
                    case 1:
                        openInternal(file);
                        break;
                    default:
                        viewFile(file);
                        break;
                }
                break;
            default:
                viewFile(file);
                break;
        }
    }

    /**
     * Builds an action sheet whose internal-player entry is always present. The external-player
     * entry appears only for files that are trashed, remotely available, or both syncable and
     * pinned on the drive. The file rides along as the tag for onChoiceSelected.
     */
    private void onFileDelete(DriveFile file) {
        ChoiceDialog dialog = createActionSheet(context);
        StorageUtils.styleChoiceDialog(dialog, context);
        dialog.setMessage(context.getResources().getString(R.string.PleaseChoice));
        dialog.addItem(FileActions.CHOICE_AUDIO_STREAM, context.getResources().getString(
                R.string.InternalAudioPlayer));
        if (file.isTrashed()
                || (file.isSyncable() && file.isPinnedOnDrive())
                || file.isRemoteAvailable())
            dialog.addItem(FileActions.CHOICE_AUDIO_DOWNLOAD, context.getResources().getString(
                    R.string.ExternalAudioPlayer));

        dialog.setTag(file);
        dialog.show();
    }

    /**
     * Video counterpart of onFileDelete, with the same condition for adding the external entry.
     */
    private void onFileInfo(DriveFile file) {
        ChoiceDialog dialog = createActionSheet(context);
        StorageUtils.styleChoiceDialog(dialog, context);
        dialog.setMessage(context.getResources().getString(R.string.PleaseChoice));
        dialog.addItem(FileActions.CHOICE_VIDEO_STREAM, context.getResources().getString(
                R.string.InternalVideoPlayer));
        if (file.isTrashed()
                || (file.isSyncable() && file.isPinnedOnDrive())
                || file.isRemoteAvailable())
            dialog.addItem(FileActions.CHOICE_VIDEO_DOWNLOAD, context.getResources()
                    .getString(R.string.ExternalVideoPlayer));

        dialog.setTag(file);
        dialog.show();
    }

    /**
     * Photo choice sheet. Unlike the audio and video sheets, its external viewer entry depends
     * only on isTrashed.
     */
    private void onFileRename(DriveFile file) {
        ChoiceDialog dialog = createActionSheet(context);
        StorageUtils.styleChoiceDialog(dialog, context);
        dialog.setMessage(context.getResources().getString(R.string.PleaseChoice));
        dialog.addItem(FileActions.CHOICE_PHOTO_STREAM, context.getResources().getString(
                R.string.InternalPhotoViewer));
        if (file.isTrashed())
            dialog.addItem(FileActions.CHOICE_PHOTO_DOWNLOAD, context.getResources()
                    .getString(R.string.ExternalPhotoViewer));

        dialog.setTag(file);
        dialog.show();
    }

    @Override
    public void onChoiceSelected(ChoiceDialog dialog, int code, String value) {
        // The tag is read before dismiss. Each stream code leads to openInternal and each download
        // code to viewFile; any other code only closes the dialog.
        DriveFile file = (DriveFile) dialog.getTag();
        dialog.dismiss();
        switch (code) {
            case FileActions.CHOICE_PHOTO_STREAM:
                openInternal(file);
                break;
            case FileActions.CHOICE_PHOTO_DOWNLOAD:
                viewFile(file);
                break;
            case FileActions.CHOICE_AUDIO_STREAM:
                openInternal(file);
                break;
            case FileActions.CHOICE_AUDIO_DOWNLOAD:
                viewFile(file);
                break;
            case FileActions.CHOICE_VIDEO_STREAM:
                openInternal(file);
                break;
            case FileActions.CHOICE_VIDEO_DOWNLOAD:
                viewFile(file);
                break;
        }
    }

    /**
     * Requests task code 14 for the file's drive. When the factory returns null, nothing starts
     * and no waiting indicator is shown. The result arrives in onTaskCompleted, which reads the
     * file and the new name back from the task.
     */
    private void startRename(DriveFile file, String name) {
        SyncTask2 task = TaskFactory.syncTaskFor(file.getDrive(),
                14, this);
        if (task != null) {
            showWaiting(false);
            task.setFile(file);
            task.setNewName(name);
            renameTask = task;
            renameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onSubmit(InputDialog dialog, ArrayList<InputDialog.InputResult> data) {
        // Only CONFIRM_RENAME is handled. The dialog stays open when the input list is empty, the
        // value is null or it equals the current title, so submitting an unchanged name does
        // nothing. Otherwise the rename starts and the dialog closes.
        DriveFile file = (DriveFile) dialog.getTag();
        switch (dialog.getCode()) {
            case FileActions.CONFIRM_RENAME:
                if (data.size() != 0) {
                    String title = data.get(0).getValue();
                    if (title != null && !title.equals(file.getTitle())) {
                        startRename(file, title);
                        dialog.dismiss();
                    }
                }
                break;
        }
    }

    @Override
    public void onPositive(ConfirmDialog dialog, int code) {
        // CONFIRM_DOWNLOAD continues the preview path from onFileOpen, and CONFIRM_DELETE comes
        // from showDeleteDialog. CONFIRM_FILE comes from confirmDelete and leaves the actual work
        // to the subclass through onDeleteDone.
        switch (code) {
            case FileActions.CONFIRM_DOWNLOAD:
                onFileShare((DriveFile) dialog.getTag());
                break;
            case FileActions.CONFIRM_DELETE:
                DriveFile file = (DriveFile) dialog.getTag();
                ArrayList<DriveFile> files = new ArrayList<DriveFile>();
                files.add(file);
                // The single file is wrapped in a list and reported through onFilesDeleted before
                // its access is switched off.
                addFiles(files);
                file.setAccess(multiSelect, false);
                break;
            case FileActions.CONFIRM_FILE:
                onDeleteDone();
                break;
        }
    }

    /**
     * Called after the user confirms deleting the selection through confirmDelete.
     */
    protected abstract void onDeleteDone();

    /**
     * Takes effect on later filterFile calls; files already in a list are not checked again here.
     */
    public void setFilter(int value) {
        this.filterMask = value;
    }

    // Adds the file to the list unless the active filter mask excludes its type.
    protected boolean filterFile(final DriveFile file,
                             ArrayList<DriveFile> list) {
        // Pinned files and a zero mask always pass. Otherwise state 3 needs bit 1, state 4 needs
        // bit 2, and every other state is rejected. With mask 1 a state-3 file is added and a
        // state-4 file is not; with mask 3 both are added. The return value tells the caller
        // whether the file went in.
        boolean result = true;
        if (filterMask != 0 && !file.isPinned()) {
            switch (file.getState()) {
            case 3:
                result = (filterMask & 1) == 1;
                break;
            case 4:
                result = (filterMask & 2) == 2;
                break;
            default:
                result = false;
                break;
            }
        }

        if (result)
            list.add(file);
        return result;
    }

    public void setFileSelectionListener(DriveFileListener value) {
        this.fileSelectionListener = value;
    }

    public void setCheckListener(DriveFileCheckListener value) {
        this.checkListener = value;
    }

    public void setListListener(FileListListener value) {
        this.listListener = value;
    }

    public void setFileAddListener(FileAddListener value) {
        this.fileAddListener = value;
    }

    public void setTransferListener(FileTransferListener value) {
        this.transferListener = value;
    }

    /**
     * Reported as a selection of the file; onTaskCompleted uses it with the parent of a renamed
     * file.
     */
    protected void refreshFile(DriveFile file) {
        if (fileSelectionListener != null) {
            fileSelectionListener.onFileSelected(file);
        }
    }

    /**
     * The list helpers map to FileListListener events as follows: listChanged to onFilesLoaded,
     * removeFiles to onFilesMoved and addFiles to onFilesDeleted.
     */
    protected void listChanged(ArrayList<DriveFile> files) {
        if (listListener != null) {
            listListener.onFilesLoaded(multiSelect, files);
        }
    }

    protected void removeFiles(ArrayList<DriveFile> files) {
        if (listListener != null) {
            listListener.onFilesMoved(multiSelect, files);
        }
    }

    protected void addFiles(ArrayList<DriveFile> files) {
        if (listListener != null) {
            listListener.onFilesDeleted(multiSelect, files);
        }
    }

    /**
     * Null and empty lists are not forwarded, so the listener never receives an empty batch.
     */
    protected void transferFiles(ArrayList<DriveFile> files) {
        if (fileAddListener != null && files != null && !files.isEmpty()) {
            fileAddListener.onFilesAdded(files);
        }
    }

    /**
     * A null file is dropped before it reaches the listener.
     */
    protected void syncFile(DriveFile file) {
        if (fileAddListener != null && file != null) {
            fileAddListener.onFileAdded(file);
        }
    }

    /**
     * The transfer helpers map to FileTransferListener events as follows: openInternal to
     * onFileUploaded, openLocalFile to onFileSaved, openRemote to onUploadStarted and viewFile to
     * onFileDownloaded.
     */
    protected void openInternal(DriveFile file) {
        if (this.transferListener != null) {
            transferListener.onFileUploaded(file);
        }
    }

    protected void openLocalFile(File file, String type) {
        if (this.transferListener != null && file != null) {
            transferListener.onFileSaved(file, type);
        }
    }

    /**
     * A null path, such as a missing share URL after the file info task, is not forwarded.
     */
    protected void openRemote(String title, String path, String type) {
        if (this.transferListener != null && path != null) {
            this.transferListener.onUploadStarted(title, path, type);
        }
    }

    protected void viewFile(DriveFile file) {
        if (this.transferListener != null)
            transferListener.onFileDownloaded(file);
    }

    protected void reportProgress(int value) {
        if (checkListener != null)
            checkListener.onCountChanged(value);
    }

    protected void notifyFileChanged(DriveFile file, boolean checked) {
        if (checkListener != null)
            checkListener.onFileCheckChanged(multiSelect, file, checked);
    }

    /**
     * Nothing to do here; the code that starts a task shows the waiting indicator itself.
     */
    @Override
    public void onTaskStarted(SyncTask task) {

    }

    /**
     * Tasks are matched by reference against their field. Each branch clears its field afterwards,
     * so a task that was cancelled and cleared (see destroy) matches no field and its completion
     * is ignored.
     */
    @Override
    public void onTaskCompleted(SyncTask task, int result) {
        // The field is cleared before onThumbnailsLoaded, so the subclass can start a new load
        // from inside that callback, because loadThumbnails only starts when the field is null.
        if (task == thumbnailTask) {
            thumbnailTask = null;
            onThumbnailsLoaded();
        } else if (task == downloadTask) {
            // Result 0 goes to onFileShare. Any other result unhides the pending file and falls
            // back to onFileOpen, which may still ask for confirmation.
            super.dismissProgress();
            switch (result) {
                case 0:
                    onFileShare(pendingFile);
                    break;
                default:
                    pendingFile.setHidden(false);
                    onFileOpen(pendingFile);
                    break;
            }
            pendingFile = null;
        } else if (task == fileInfoTask) {
            super.dismissProgress();
            switch (result) {
                case 0:
                    // On success, openRemote gets the share URL as the path and the thumbnail URL
                    // as the type; a failure only closes the progress.
                    DriveFile file = fileInfoTask.getFile();
                    openRemote(file.getTitle(), file.getShareUrl(), file.getThumbnailUrl());
                    break;
                default:
                    break;
            }
            fileInfoTask = null;
        } else if (task == renameTask) {
            super.dismissProgress();
            switch (result) {
                case 0:
                    // The parent is refreshed before the subclass learns the new title.
                    DriveFile file = renameTask.getFile();
                    String title = renameTask.getNewName();
                    refreshFile(file.getParent());
                    onFileRenamed(file, title);
                    break;
            }
            renameTask = null;
        } else if (task == printCodeTask) {
            // Result 0 tries to show the codes, and any other result uses the task's result path
            // as the error text. If neither produces output, the generic failure string is shown,
            // so an empty code list after a successful task also ends with the failure message.
            String result2 = null;
            super.dismissProgress();
            boolean success = false;
            switch (result) {
                case 0:
                    success = buildPrintCodeText(printCodeTask.getFile());
                    break;
                default:
                    result2 = printCodeTask.getResultPath();
                    break;
            }
            if (!success) {
                if (TextUtils.isEmpty(result2))
                    showMessage(null, context.getResources().getString(R.string.GetPrintCodeFailure));
                else
                    showMessage(null, result2);
            }
            printCodeTask = null;
        }
    }

    @Override
    public void onTaskProgress(SyncTask task, int result, int progress) {
        // For the thumbnail task, progress 0 marks one finished thumbnail, and result is the index
        // passed to getFile. Other progress values and other tasks are ignored.
        if (task == thumbnailTask) {
            switch (progress) {
                case 0:
                    this.onThumbnailReady(thumbnailTask.getFile(result));
                    break;
            }
        }
    }

    @Override
    public void onTaskCancelled(SyncTask task) {
        // Only the thumbnail and rename tasks are handled here; the rename branch also closes the
        // progress that startRename opened.
        if (task == thumbnailTask) {
            thumbnailTask = null;
        } else if (task == renameTask) {
            super.dismissProgress();
            renameTask = null;
        }
    }

    @Override
    public void onTaskFinished(SyncTask task) {

    }

    /**
     * Called once for each thumbnail the thumbnail task reports as ready.
     */
    protected abstract void onThumbnailReady(DriveFile file);

    protected abstract void onThumbnailsLoaded();

    /**
     * Receives the file held by the rename task and the name that was requested.
     */
    protected abstract void onFileRenamed(DriveFile file, String newfileName);

    @Override
    public void destroy() {
        // Each task is cancelled unless it is already cancelled, and its field is cleared, so any
        // callback still arriving matches no field.
        if (downloadTask != null && !downloadTask.isCancelled())
            downloadTask.cancel(true);
        downloadTask = null;
        cancelThumbnailTask();
        cancelFileInfoTask();
        cancelRenameTask();
        cancelPrintCodeTask();
    }

    // Starts loading icons for files whose thumbnail is not cached yet.
    protected void loadThumbnails(ArrayList<DriveFile> files) {
        // Does nothing while a thumbnail task is tracked, so a call during a running load never
        // starts a second one. A file qualifies when it is not selected, not pinned and marked
        // favorite, and its thumbnail file is known but missing. When no file qualifies, no task
        // is created.
        if (thumbnailTask == null) {
            ArrayList<DriveFile> thumbnailPending = new ArrayList<DriveFile>();
            PathFile file;
            for (DriveFile f : files) {
                if (!f.isSelected() && !f.isPinned() && f.isFavorite()) {
                    file = StorageUtils
                            .getThumbnailFile(f, false);
                    if (file != null && !file.exists())
                        thumbnailPending.add(f);
                }
            }

            if (!thumbnailPending.isEmpty()) {
                // Task code 12 is created without a drive. Its target size comes from the list
                // item icon dimensions, truncated to int.
                SyncTask2 task = TaskFactory.newSyncTask(12, this);
                task.setThumbWidth((int) context.getResources().getDimension(
                        R.dimen.FileItemIconWidth));
                task.setThumbHeight((int) context.getResources().getDimension(
                        R.dimen.FileItemIconHeight));
                task.setFiles(thumbnailPending);
                thumbnailTask = task;
                thumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    protected void confirmDelete() {
        showDialogById(CONFIRM_FILE, R.string.Delete,
                0, R.string.DeleteSelectedFileQuestion);
    }

    /**
     * Calls cancel(true) and clears the field in every case, even when the task had already been
     * cancelled.
     */
    private void cancelPrintCodeTask() {
        if (printCodeTask != null && !printCodeTask.isCancelled())
            printCodeTask.cancel(true);
        printCodeTask = null;
    }

    private void cancelRenameTask() {
        if (renameTask != null && !renameTask.isCancelled())
            renameTask.cancel(true);
        renameTask = null;
    }

    protected void cancelFileInfoTask() {
        if (fileInfoTask != null && !fileInfoTask.isCancelled())
            fileInfoTask.cancel(true);
        fileInfoTask = null;
    }

    /**
     * Uses the task's no-argument cancel, unlike the cancel(true) of the other helpers.
     */
    protected void cancelThumbnailTask() {
        if (thumbnailTask != null && !thumbnailTask.isCancelled())
            thumbnailTask.cancel();
        thumbnailTask = null;
    }

    /**
     * Uses task code 32 like the download path in handleFileClick, but its result goes to
     * openRemote in onTaskCompleted. A null task from the factory starts nothing.
     */
    protected void startFileInfo(DriveFile file) {
        SyncTask2 task = TaskFactory.syncTaskFor(file.getDrive(),
                32, this);
        if (task != null) {
            showWaiting(false);
            task.setFile(file);
            fileInfoTask = task;
            fileInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    protected void handleFileClick(DriveFile file) {
        // The pending-sync mark is cleared and the cached copy is checked before routing.
        file.setPendingSync(false);
        MediaFileHelper.validateCache(file, StorageUtils.getCacheFile(file));

        // Owned files go straight to onFileShare. For other files in states 3 and 4, a remotely
        // available file, or a syncable one with a valid URL, is shared at once. A syncable file
        // with an invalid URL first runs task 32 and continues in onTaskCompleted, and every
        // remaining case goes through onFileOpen.
        if (file.isOwned()) {
            onFileShare(file);
        } else {
            switch (file.getState()) {
                case 3:
                case 4:
                    if (file.isRemoteAvailable()){
                        onFileShare(file);
                    } else if (file.isSyncable()) {
                        if (file.isUrlValid()) {
                            onFileShare(file);
                        } else {
                            // pendingFile is set before the task starts so onTaskCompleted can
                            // find it. If the factory returns no task, the file goes to onFileOpen
                            // instead.
                            pendingFile = file;
                            downloadTask = TaskFactory.syncTaskFor(
                                    file.getDrive(), 32, this);
                            if (downloadTask != null) {
                                showWaiting(false);
                                downloadTask.setFile(file);
                                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else
                                onFileOpen(file);
                        }
                    } else
                        onFileOpen(file);
                    break;
                default:
                    onFileOpen(file);
                    break;
            }
        }
    }

    /**
     * Pinned files get the folder question and other files the file question; both use
     * CONFIRM_DELETE and carry the file as the tag.
     */
    protected void showDeleteDialog(DriveFile file) {
        if (file.isPinned())
            showConfirmDialog(
                    FileActions.CONFIRM_DELETE,
                    context.getResources().getString(R.string.Delete),
                    file.getTitle(),
                    context.getResources().getString(
                            R.string.DeleteThisFolderQuestion), file);
        else
            showConfirmDialog(
                    FileActions.CONFIRM_DELETE,
                    context.getResources().getString(R.string.Delete),
                    file.getTitle(),
                    context.getResources().getString(
                            R.string.DeleteThisFileQuestion), file);
    }

    /**
     * The input is built from the current title, and onSubmit ignores a title left unchanged.
     */
    protected void showRenameDialog(DriveFile file) {
        showOptionDialog(FileActions.CONFIRM_RENAME,
                context.getResources().getString(R.string.Rename), file.getTitle(),
                file);
    }

    /**
     * Uses task code 34; onTaskCompleted shows the outcome through buildPrintCodeText or as a
     * plain message.
     */
    protected void startPrintCode(DriveFile file) {
        SyncTask2 task = TaskFactory.syncTaskFor(file.getDrive(),
                34, this);
        if (task != null) {
            showWaiting(false);
            task.setFile(file);
            printCodeTask = task;
            printCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // Drops expired or empty print codes from the file.
    protected void filterPrintCodes(DriveFile file) {
        // Drive type 20 drops every entry. For other drives, entries that are expired at the
        // current time or have an empty name are gathered first and removed in one call after the
        // loop, so the list is not changed while it is being iterated.
        if (file.getDrive().getType() == 20) {
            file.clearListeners();
        } else {
            ArrayList<ExpiringItem> listeners = file.getListeners();
            ArrayList<ExpiringItem> remove = new ArrayList<>();
            long now = System.currentTimeMillis();
            for (ExpiringItem item : listeners) {
                if (item.isExpired(now) || TextUtils.isEmpty(item.getName()))
                    remove.add(item);
            }
            file.removeListeners(remove);
        }
    }

    protected boolean buildPrintCodeText(DriveFile file) {
        // Each entry of type 1, 2 or 3 becomes a localized prefix, its name and a newline; other
        // types are skipped. Returns true only when at least one line was built and shown, so a
        // list holding only other types returns false and the caller shows its failure message.
        // Example: one type 1 entry and one type 5 entry give one line and true.
        boolean success = false;
        ArrayList<ExpiringItem> listeners = file.getListeners();
        if (!listeners.isEmpty()) {
            StringBuilder codes = new StringBuilder();
            for (ExpiringItem item : listeners) {
                switch (item.getType()) {
                    case 1:
                        codes.append(context.getResources().getString(R.string.PrintCodeTypeIbonColon))
                                .append(item.getName()).append("\n");
                        break;
                    case 2:
                        codes.append(context.getResources().getString(R.string.PrintCodeTypeFamiPortColon))
                                .append(item.getName()).append("\n");
                        break;
                    case 3:
                        codes.append(context.getResources().getString(R.string.PrintCodeTypeLikodaColon))
                                .append(item.getName()).append("\n");
                        break;
                }
            }
            if (codes.length() != 0) {
                success = true;
                showMessage(context.getResources().getString(R.string.PrintCode),
                        codes.toString());
            }
        }
        return success;
    }

    protected void applyFileFlags(DriveFile d, boolean ignoreAll,
                                  boolean showThumbnail, boolean showOwner, boolean isRoot) {
        // Access is enabled and all flags are cleared first, so with ignoreAll the file ends with
        // no flags. Pinned files can get flags 16, 32, 4 and 8. Other files can also get 2 when
        // trashed or on a shareable drive, 64 in states 3 and 4, and 256 when the drive reports
        // the file as localized for the default locale.
        if (d != null) {
            d.setAccess(multiSelect, true);
            d.clearFlags(multiSelect);
            if (!ignoreAll) {
                if (d.isPinned()) {
                    if (showOwner)
                        d.setFlag(multiSelect, 16, true);
                    if (showThumbnail)
                        d.setFlag(multiSelect, 32, true);
                    // Flags 4 and 8 need a writable view at the root, and flag 8 also needs
                    // showOwner.
                    if (!readOnly && isRoot) {
                        d.setFlag(multiSelect, 4, true);
                        if (showOwner)
                            d.setFlag(multiSelect, 8,
                                    true);
                    }
                } else {

                    if (d.isTrashed() || d.getDrive().canShare()) {
                        d.setFlag(multiSelect, 2, true);
                    }
                    if (showOwner)
                        d.setFlag(multiSelect, 16, true);
                    if (showThumbnail)
                        d.setFlag(multiSelect, 32, true);

                    if (d.getState() == 4
                            || d.getState() == 3)
                        d.setFlag(multiSelect, 64, true);

                    if (!readOnly && isRoot) {
                        d.setFlag(multiSelect, 4, true);
                        if (showOwner)
                            d.setFlag(multiSelect, 8,
                                    true);
                    }

                    if (d.getDrive().isLocalized(d,
                            Locale.getDefault()))
                        d.setFlag(multiSelect, 256, true);
                }
            }
        }
    }

    public void hideMenu(ArcMenu menu) {
        menu.setVisibility(View.GONE);
    }

    /**
     * The hint icon shows overflow when files are selected and add otherwise.
     */
    public void updateMenu(ArcMenu menu, boolean fileSelected,
                           int selectionCount, boolean readOnlyFile, boolean sharedRoot,
                           boolean ownedFolder, boolean showTracks, boolean isPhotoVideoFolder) {
        if (fileSelected) {
            menu.setHintViewImageResource(R.drawable.ic_action_overflow_32);
        } else {
            menu.setHintViewImageResource(R.drawable.ic_add_white_48dp);
        }
        ArrayList<ArcMenu.ArcMenuItem> menuItems = buildMenuItems(fileSelected, selectionCount,
                readOnlyFile, sharedRoot, ownedFolder, showTracks, isPhotoVideoFolder);
        boolean expanded = menu.isExpanded();

        int count = menuItems.size();

        // With items, the menu is reset with its current expanded state and made visible. A single
        // item is shown collapsed as the default item instead of being added; two or more clear
        // the default and are added in build order. With no items, the menu is collapsed and
        // hidden.
        if (count > 0) {
            menu.resetMenu(expanded);
            menu.setVisibility(View.VISIBLE);
            if (count == 1) {
                menu.setExpanded(false);
                menu.setDefaultItem(menuItems.get(0));

            } else {
                menu.setDefaultItem(null);
                for (ArcMenu.ArcMenuItem item : menuItems) {
                    menu.addItem(item);
                }
            }

        } else {
            menu.setExpanded(false);
            menu.setVisibility(View.GONE);
        }
    }
}
