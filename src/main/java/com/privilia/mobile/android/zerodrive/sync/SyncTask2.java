/*
 * Runs one cloud-drive operation, chosen by an integer operation type, as a background task.
 * doWork dispatches each type to the provider (an AbstractDriveSync) and leaves results in fields
 * such as files, thumbnail and resultPath for callers to read afterwards. The setters, configure
 * and the thumb size setters must be called before the task runs, because doWork reads their
 * values. For type 21 a pinned source is copied as a whole tree by runSync and syncFolder. They
 * keep their state in the shared OperationData, so a later run can resume from the stored children
 * map and rename map. Progress flows from provider listeners through setProgress into the
 * OperationData and publishProgress.
 */
package com.privilia.mobile.android.zerodrive.sync;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Process;

import com.privilia.mobile.android.zerodrive.listeners.ProgressListener;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.data.OperationData;
import com.privilia.mobile.android.zerodrive.streaming.HttpServer;
import com.privilia.mobile.android.zerodrive.util.AppConfig;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;
import com.privilia.mobile.android.zerodrive.sync.mega.FileListCache;
import com.privilia.mobile.android.zerodrive.sync.mega.MegaSyncProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class SyncTask2 extends SyncTask {
    protected int operationType = -1;
    protected DriveFile file;
    protected ArrayList<DriveFile> files = new ArrayList<>();
    protected OperationData operation;
    protected String newName;
    protected int thumbWidth = 36;
    protected int thumbHeight = 36;
    protected SyncTask2 nextTask;
    protected String resultPath = null;
    /**
     * Operation types that threadPriority runs at background priority.
     */
    private int[] lowPriorityTypes = new int[]{ 21, 23, 24, 30, 31 };
    /**
     * Operation types that threadPriority runs at foreground priority; any type in neither array
     * gets the default priority.
     */
    private int[] foregroundTypes = new int[]{ 0, 1, 5, 7, 8, 10, 11, 12, 13, 14, 15, 22, 25, 32, 33, 34, 16 };
    /**
     * Set only by cancel; doWork checks it on entry, and syncFolder and the type 12 loop check it
     * between items.
     */
    private boolean cancelled = false;
    private String label;
    /**
     * Page bounds and overwrite flag that type 16 passes to listPage, after configure has
     * normalised them.
     */
    private int progressMin;
    private int progressMax;
    private boolean overwrite = false;
    private Bitmap thumbnail;
    private AbstractDriveSync provider;
    private FileListCache megaHelper;

    public SyncTask2(AbstractDriveSync cloudSync, int op){
        this(cloudSync, op, null);
    }

    public SyncTask2(AbstractDriveSync cloudSync, int op, SyncTaskListener listener) {
        super(listener);
        provider = cloudSync;
        setOperationType(op);
    }

	/**
	 * Returns filename unchanged when no pinned child of parent has that title, compared
	 * case-insensitively; otherwise it returns the first free "name(n)" counting from 1. For
	 * example, with "Photos" and "Photos(1)" present it returns "Photos(2)". For a drive of type
	 * 17 the listing is loaded into a fresh FileListCache, and the children are read back from
	 * that cache.
	 */
	private String makeUniqueName(DriveFile parent, String filename) {
		String folderName = filename;
		int count = 1;
        ArrayList<DriveFile> children = new ArrayList<>();

        ArrayList<DriveFile> files = provider.listChildren(parent);
        Drive drive = parent.getDrive();
        if (drive.getType() == 17){
            FileListCache cache = new FileListCache();
            cache.setFiles(drive, files);
            children.addAll(cache.getChildren(drive, parent));
        } else {
            children.addAll(files);
        }

        if (containsFileNamed(children, folderName)) {
        	while (true){
            	// Locale.US keeps the number in ASCII digits whatever the device locale.
            	folderName = String.format(Locale.US, "%s(%d)", filename, count);
            	if (containsFileNamed(children, folderName))
            		count = count + 1;
            	else
            		break;
        	}
		}
		return folderName;
	}

    /**
     * A nonzero quota code for size is stored through setSkippedCount and nothing is uploaded.
     * Otherwise a listener is installed that maps provider callbacks onto this task's progress;
     * onStart reports 100 at once.
     */
    private void transferFile(DriveFile source, DriveFile target, long size) {
	    final int quotaError = provider.quotaErrorCode(size);

		if (quotaError != 0)
			operation.setSkippedCount(quotaError);
		else {
            ProgressListener listener = new ProgressListener() {
                @Override
                public void onStart(){
                    reportComplete();
                }

                @Override
                public void onProgress(float percent){
                    setProgress(percent);
                }

                @Override
                public void onBytesTransferred(long bytes, long length) {
                    // Float arithmetic, so 250 of 1000 bytes gives 25.0 with no integer
                    // truncation; a length of 0 yields Infinity or NaN instead of throwing.
                    float percent = 100.0F * bytes / length;

                    setProgress(percent);
                }
            };

            // The listener is set before uploadFile so that progress callbacks raised during the
            // link reach this task.
            provider.setListener(listener);
            provider.uploadFile(source, target);
        }
    }

    /**
     * Once an entry is removed from its parent's list in the shared map, a resumed syncFolder run
     * no longer sees it.
     */
    private void removeChild(HashMap<DriveFile, ArrayList<DriveFile>> data, DriveFile parent, DriveFile child) {
        ArrayList<DriveFile> children = data.get(parent);

        if (children.remove(child))
            data.put(parent, children);
    }

    /**
     * Only pinned entries count, so an unpinned item with the same title does not force a new
     * name.
     */
    private boolean containsFileNamed(ArrayList<DriveFile> children, String filename) {
        for (DriveFile file : children)
        	if (file.isPinned() && filename.equalsIgnoreCase(file.getTitle()))
    			return true;

        return false;
    }
    
    /**
     * Recursively copies the entries listed under dir in data into the existing destination folder
     * source. target is only passed down and used to build the display path. Pinned entries are
     * handled first: each gets a destination folder, reused from renameMap or newly created, and
     * the method recurses into it. Unpinned entries are copied afterwards. Each finished entry is
     * removed from data. Returns false on cancel, on a failed folder creation or on a nonzero
     * provider result code.
     */
    private boolean syncFolder(HashMap<DriveFile, ArrayList<DriveFile>> data, HashMap<DriveFile, DriveFile> renameMap, AbstractDriveSync dataSource, DriveFile dir, DriveFile source, DriveFile target) {
        if (cancelled) return false;

        /*
         * Create all sub-folders before copying files
         */
        ArrayList<DriveFile> children = new ArrayList<>();
        // Iterates a copy because removeChild edits the list held in data; looping over that list
        // directly would throw ConcurrentModificationException.
        children.addAll(data.get(dir));

        // Computed once per folder and stored in the operation's error message for each item
        // processed here.
        String folderPath = StorageUtils.buildPath(source, target, true);
        for (DriveFile folder : children){
            if (folder.isPinned()){
                DriveFile child = renameMap.get(folder);
                
                // An existing mapping means an earlier run already created this folder, so it is
                // reused instead of being created twice.
                if (child == null) {
                    operation.setErrorMessage(folderPath);
                    operation.setResultMessage(folder.getTitle());

                    setStage(2);
                    child = provider.createFolder(source, folder.getTitle());
                    if (child == null)
                    	return false;

                    child.setParent(source);
                    renameMap.put(folder, child);
                }
				
                if (!syncFolder(data, renameMap, dataSource, folder, child, target))
                    return false;

                removeChild(data, dir, folder);

                // Counts finished folders, to be set against the folder total that runSync stores
                // with setCompletedCount.
                operation.setErrorCount(operation.getErrorCount() + 1);
                reportProgress();

                if (cancelled) return false;
            }
        }

        /*
         * Copy the files once the folders exist
         */
        for (DriveFile file : children){
            if (!file.isPinned()) {
                long time;
                
                // Preset to 1 so that the check below fails unless the copy sets the result to 0.
                provider.setResultCode(1);
                operation.setErrorMessage(folderPath);
                operation.setResultMessage(file.getTitle());
                operation.setStartTime(file.getModifiedTime());
                operation.setProgress(0.0F);

                setStage(3);
               	// Within the same drive the provider copies directly; across drives the file goes
               	// through transferFile, with its getModifiedTime value as the size.
               	if (source.getDrive().isSameAs(file.getDrive(), false))
                    provider.copyFile(file, source);
                else
                    transferFile(file, source, file.getModifiedTime());
                
                if (provider.getResultCode() != 0)
                	return false;
                else
                    removeChild(data, dir, file);

                // Running total built from the same getModifiedTime values that runSync summed
                // into setElapsedMillis. Example: 300 done out of a total of 1200 gives a percent
                // of 25.
                time = operation.getBytesCopied() + file.getModifiedTime();

                provider.reportBytesDownloaded(provider.getUsedBytes() + file.getModifiedTime());

                operation.setResultMessage(null);
                operation.setStartTime(0L);
                operation.setBytesCopied(time);
                operation.setWarningCount(operation.getWarningCount() + 1);
                // The guard avoids dividing by zero when every file's value is 0.
                if (operation.getElapsedMillis() > 0)
                    operation.setPercent((float)(time * 100L / operation.getElapsedMillis()));
                reportProgress();

                if (cancelled) return false;
            }
        }

        // Clears only the local copy; the lists in data keep whatever entries were not finished.
        children.clear();
        
    	return true;
    }

    public void setFile(DriveFile f){
        file = f;
    }

    public void setOperation(OperationData opNote) {
        operation = opNote;
    }

    public void setNextTask(SyncTask2 task){
        nextTask = task;
    }

    public void setMegaHelper(FileListCache helper){
        megaHelper = helper;
    }

    public void setNewName(String name){
        newName = name;
    }

    /**
     * Stores the label, page bounds and overwrite flag for type 16. A negative min becomes 0 and a
     * max of 0 or less becomes 100, so configure("x", -5, 0, false) yields 0 and 100.
     */
    public void configure(String newName, int min, int max, boolean force){
        label = newName;
        progressMin = min;
        progressMax = max;
        overwrite = force;

        if (progressMin < 0) progressMin = 0;
        if (progressMax <= 0) progressMax = 100;
    }

    public void setFiles(ArrayList<DriveFile> items){
        files.clear();
        files.addAll(items);
    }

    /**
     * With execute true the next task is started on the thread pool; with false it only calls
     * hasPendingWork on it and ignores the answer. doWork only ever passes false.
     */
    protected void runNext(boolean execute){
        if (nextTask != null){
            if (execute)
                nextTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                nextTask.hasPendingWork();
        }
    }

    public void setThumbWidth(int thumbWidth) {
        this.thumbWidth = thumbWidth;
    }

    public void setThumbHeight(int thumbHeight) {
        this.thumbHeight = thumbHeight;
    }

	private void setOperationType(int op){
        operationType = op;
    }

    /**
     * Stores the exact float, then publishes it truncated to int, so 99.9 is published as 99.
     */
    protected void setProgress(float percent){
        operation.setProgress(percent);
        super.publishProgress((int)percent);
    }

    /**
     * Indexes outside 0..size-1 return null instead of throwing.
     */
    public DriveFile getFile(int fileId){
        if (fileId >= 0 && fileId < files.size())
            return files.get(fileId);

        return null;
    }

	/**
	 * Re-publishes the current progress so that listeners see the stage change without any
	 * progress change.
	 */
	private void setStage(int stage){
        operation.setStatus(stage);

        publishProgress((int)operation.getProgress());
    }

    /**
     * foregroundTypes is checked first, so it would win for a type listed in both arrays.
     */
    private int threadPriority(){
        for (int type : foregroundTypes)
            if (type == operationType)
                return Process.THREAD_PRIORITY_FOREGROUND;

        for (int type : lowPriorityTypes)
            if (type == operationType)
                return Process.THREAD_PRIORITY_BACKGROUND;

        return Process.THREAD_PRIORITY_DEFAULT;
    }

    private void reportComplete() {
        setProgress(100.0F);
    }

    private void reportProgress() {
        publishProgress((int)operation.getProgress());
    }

    /**
     * Copies the whole tree under the operation's source folder into a new folder inside the
     * target. The source drive's sync state lists the tree, while provider creates folders and
     * writes files.
     */
    private void runSync(){
		DriveFile source = operation.getSourceFile();
		Drive drive = source.getDrive();
        AbstractDriveSync dataSource = drive.getSyncState();
        if (dataSource instanceof MegaSyncProvider)
            ((MegaSyncProvider)dataSource).setFileTree(megaHelper);
        dataSource.setDrive(drive);
        DriveFile dir = operation.getTargetFile();

        operation.setPercent(0.0F);
        operation.setProgress(0.0F);
        // The run's start, read back below when its time is added to endTime.
        operation.setTotalBytes(System.currentTimeMillis());

        HashMap<DriveFile, ArrayList<DriveFile>> data = operation.getChildrenMap();
        // A stored map means an earlier run was interrupted, so the tree is not rebuilt and its
        // counts are kept. Otherwise pinned entries are counted as folders, and the other entries
        // are counted and their getModifiedTime values summed.
        if (data == null){
            setStage(1);
            data = dataSource.buildFileTree(source);
            if (dataSource.getResultCode() != 0){
                provider.setResultCode(dataSource.getResultCode());
                return;
            }

            operation.setChildrenMap(data);

            int count = 0;
            long total = 0;
            int fileCount = 0;
            for (ArrayList<DriveFile> children : data.values())
                for (DriveFile file : children)
                    if (file.isPinned())
                        count++;
                    else {
                        fileCount++;
                        total = total + file.getModifiedTime();
                    }

            operation.setCompletedCount(count);
            operation.setTotalCount(fileCount);
            operation.setElapsedMillis(total);
        }
        
        // The quota check uses the summed total. On an error the stored map is dropped, so the
        // next run rebuilds it.
        int quotaError = provider.quotaErrorCode(operation.getElapsedMillis());
        if (quotaError != 0){
            operation.setChildrenMap((HashMap<DriveFile, ArrayList<DriveFile>>)null);
            operation.setSkippedCount(quotaError);
            return;
        }

        HashMap<DriveFile, DriveFile> renameMap = operation.getRenameMap();
        if (renameMap == null) {
            renameMap = new HashMap<>();
            operation.setRenameMap(renameMap);
        }

        // Worked out on every run, but used only when the top folder has not been created yet.
        String newName = makeUniqueName(dir, source.getTitle());
		DriveFile target = renameMap.get(source);
        
        if (target == null) {
            operation.setErrorMessage("/");
            operation.setResultMessage(newName);

            setStage(2);
            target = provider.createFolder(dir, newName);
            if (target == null)
                return;
            
            target.setParent(dir);
            renameMap.put(source, target);
        }
        
        operation.setCancelled(true);
        reportProgress();

        boolean ok = syncFolder(data, renameMap, dataSource, source, target, target);

        // Adds this run's duration to endTime, which accumulates across resumed runs; runs of 4000
        // ms and 6000 ms give 10000.
        long time = (System.currentTimeMillis() - operation.getTotalBytes()) + operation.getEndTime();
        operation.setEndTime(time);

        // Success clears both maps so the next sync starts fresh; failure keeps them for a resume.
        if (ok) {
            data.clear();
            renameMap.clear();

            provider.setResultCode(0);
        } else
            provider.setResultCode(1);
    }

    /**
     * Sets the thread priority for the type, then dispatches on operationType. Afterwards it
     * copies the provider's concurrency and result code. In type 12 the provider field is replaced
     * per file, so those values come from the last provider assigned there.
     */
    @Override
    protected void doWork(){
        if (cancelled) return;

        android.os.Process.setThreadPriority(threadPriority());
        if (operation != null) operation.setSuccessCount(1);
        
		switch (operationType){
            case 0:
                provider.fetchRequestToken();
                break;
            case 1:
                provider.fetchAccessToken();
                break;
            case 5:
                provider.signIn();
                break;
            case 7:
                provider.loadAccount();
                break;
            case 8:
                provider.loadQuota();
                break;
            case 10:
                setFiles(provider.listChildren(file));
                break;
            case 11:
                setFiles(provider.collectFileTree(file));
                break;
            // The local HTTP server starts only if a file's drive has type 101. Its actual port,
            // from getPort, is published in AppConfig.thumbnailServerPort, and the server is
            // stopped after the loop.
            case 12: {
                    HttpServer server = null;
                    boolean running = false;
                    int result = 0;

                    // An HTTP drive needs the local server while its files are processed
                    for (DriveFile f : files){
                        Drive drive = f.getDrive();
                        if (drive != null && drive.getType() == 101){
                            running = true;
                            break;
                        }
                    }

                    if (running){
                        server = new HttpServer();
                        server.setPort(997);
                        server.start();

    					Thread serverThread = new Thread(server);
    					serverThread.start();

                        AppConfig.thumbnailServerPort = server.getPort();
                    }
    				
                    // Files with no drive, an unpinned drive or no sync state are skipped. After
                    // each successful fetch, publishProgress gets the count of earlier successes,
                    // so the first success publishes 0.
                    for (DriveFile f : files){
                        if (cancelled) break;
                        
                        Drive drive = f.getDrive();
                        if (drive == null || !drive.isPinned()) continue;

                        provider = drive.getSyncState();
                        if (provider == null) continue;
                        provider.setDrive(drive);

                        if (drive.getType() == 101 && server != null)
                            server.setCurrentFile(f);

                        provider.setThumbWidth(thumbWidth);
                        provider.setThumbHeight(thumbHeight);

                        provider.onFileSkipped(f);

                        if (provider.fetchThumbnail(f)){
                            totalSteps = 0;
                            publishProgress(result);

                            result = result + 1;
                        } else
                            f.setFavorite(false);

                        // Every processed file is marked deleted, whether or not fetchThumbnail
                        // succeeded. A failure also clears its favorite flag.
                        f.setDeleted(true);
                    }

                    if (server != null)
                        server.stop();
                
    				break;
                }
            case 13:
                provider.deleteFile(file);
                break;
    		case 14:
    		provider.renameFile(file, newName);
                // The local title changes only when the provider reports success.
                if (provider.getResultCode() == 0)
                    file.setTitle(newName);

                break;
			case 15:
    			provider.createFolder(file, newName);
    			break;
            case 16:
                setFiles(provider.listPage(label, progressMin, progressMax, file, overwrite));
    			break;
    	    // A pinned source is synced as a tree; otherwise a single transfer runs with
    	    // getLastUpdate as its size. A result of 5 is handed to onStop and the code is read
    	    // again, and only a final 0 lets runNext proceed.
    	    case 21:
                if (operation.getSourceFile().isPinned())
                    runSync();
                else
                    transferFile(operation.getSourceFile(), operation.getTargetFile(), operation.getLastUpdate());

                if (cancelled) return;

                int resultCode = provider.getResultCode();
                if (resultCode == 5){
                    provider.onStop();
                    resultCode = provider.getResultCode();
                }

                if (resultCode == 0)
                    runNext(false);

    			break;
            case 22:
                provider.deleteFile(file);
                break;
			// As in type 21, runNext is reached only when the provider reports success.
			case 23:
    			provider.copyFile(operation.getSourceFile(), operation.getTargetFile());

                if (provider.getResultCode() == 0)
                    runNext(false);

    			break;
    	    case 24:
    			provider.moveFile(operation.getSourceFile(), operation.getTargetFile());
    			break;
            case 30:
                provider.loadDownloadLink(file);
                break;
            case 31:
                provider.loadPublicFile(file);
                break;
            case 32:
                provider.shareFile(file);
    			break;
            case 33:
                provider.setThumbWidth(thumbWidth);
                provider.setThumbHeight(thumbHeight);

                thumbnail = provider.loadThumbnail(file);
                break;
            // resultPath is read from the provider after the print-code request, with no check of
            // the result code.
            case 34:
                provider.requestPrintCode(file);
                resultPath = provider.getBaseUrl();
                break;
            default:
                break;
    	}

    	// provider can be null here when the last file in type 12 had no sync state.
    	if (provider != null){
            if (operation != null)
                operation.setSuccessCount(provider.getConcurrency());

            result = provider.getResultCode();
        }
    }

    public AbstractDriveSync getProvider() {
        return provider;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public String getResultPath() {
        return resultPath;
    }

    public String getNewName(){
        return newName;
    }

    public int getOperationType() {
        return operationType;
    }

    public OperationData getOperation() {
        return operation;
    }

    public DriveFile getFile() {
        return file;
    }

    public ArrayList<DriveFile> getFiles(){
        return files;
    }

    /**
     * Always false once cancelled; otherwise the answer comes from the provider's deleteFileOk for
     * file.
     */
    public boolean hasPendingWork(){
        if (cancelled)
            return false;

        return provider.deleteFileOk(file);
    }

	/**
	 * The flag is seen only at the checks in doWork and the loops, so a call already inside the
	 * provider can only be stopped by provider.cancel.
	 */
	public void cancel() {
        cancelled = true;

        if (provider != null)
            provider.cancel();
	}
}
