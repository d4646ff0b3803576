/*
 * Builds a list of sources related to one opened DriveFile and loads their bytes through a chain
 * of asynchronous tasks, all reporting to onTaskCompleted, which tells them apart by comparing the
 * task with each field. openFile cancels every task, clears the lists and starts a listing or a
 * download. Matching plain files become FileSource entries, while zips are either read from cache
 * at once or queued in zipFiles. Queued zips are fetched one by one by processZipQueue, their
 * entries wait in pendingEntries until the queue drains, and openEntry loads one source for the
 * view.
 */
package com.privilia.mobile.android.zerodrive.view.album;

import android.os.AsyncTask;

import com.privilia.mobile.android.util21.PathFile;
import com.privilia.mobile.android.zerodrive.comparator.FileComparator;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.data.OperationData;
import com.privilia.mobile.android.zerodrive.listeners.TrackListener;
import com.privilia.mobile.android.zerodrive.sync.SyncTask2;
import com.privilia.mobile.android.zerodrive.sync.SyncTask;
import com.privilia.mobile.android.zerodrive.player.PlayerListener;
import com.privilia.mobile.android.zerodrive.util.AppConfig;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;
import com.privilia.mobile.android.zerodrive.util.TaskFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SyncPresenter implements SyncTask.SyncTaskListener {
    private PlayerListener view;
    private FileComparator comparator;

    private ArrayList<FileSource> entries;
    private ArrayList<FileSource> pendingEntries;
    /**
     * Compared by reference in openFile, so opening the same object twice does nothing until
     * resetState nulls it.
     */
    private DriveFile currentFile;
    /**
     * Set once bytes reach the view and cleared when a listing completes; while true, a finished
     * zip fetch does not auto-open its first entry.
     */
    private boolean hasData;

    private TrackListener listener;
    /**
     * Queue of zips still to fetch; its head is the zip the running entryTask works on, and it is
     * removed only when that task completes.
     */
    private ArrayList<DriveFile> zipFiles;
    /**
     * The plain entry whose bytes readTask is fetching; its cache path is read again when that
     * task completes.
     */
    private FileSource pendingEntry;

    /**
     * Each task field is nulled when its task completes or is cancelled, so a late callback from a
     * replaced task matches no field and is ignored.
     */
    private SyncTask2 listTask;
    private SyncTask2 downloadTask;
    private SyncTask2 readTask;
    private PlayListBytesTask extractTask;
    private SyncTask2 entryTask;

    public SyncPresenter() {
        entries = new ArrayList<FileSource>();
        pendingEntries = new ArrayList<FileSource>();
        zipFiles = new ArrayList<DriveFile>();
        comparator = new FileComparator();
        comparator.setSortMode(7);
    }

    /**
     * Lists the non-directory entries of the archive at targetFile whose last path segment passes
     * StorageUtils.matchesMediaPrefix against the base name of inputFile's title. For example,
     * entry "subs/movie.en.srt" is tested as "movie.en.srt", and a name with no slash is used
     * whole because lastIndexOf gives -1. An exception is printed and the entries collected so far
     * are returned, so a failure to open the archive gives an empty list.
     */
    private ArrayList<FileSource> listZipEntries(DriveFile inputFile,
            PathFile targetFile) {
        ArrayList<FileSource> entriesList = new ArrayList<FileSource>();

        String title = StorageUtils.getBaseName(inputFile.getTitle());
        PathFile zipFile = targetFile;
        ZipFile zip = null;
        try {
            zip = new ZipFile(zipFile);
            Enumeration<? extends ZipEntry> zipFileEntries = zip.entries();
            ZipEntry entry;
            while (zipFileEntries.hasMoreElements()) {
                entry = (ZipEntry) zipFileEntries.nextElement();
                if (!entry.isDirectory()) {
                    String entryName = entry.getName();
                    String newTitle = entryName.substring(
                            entryName.lastIndexOf("/") + 1, entryName.length());
                    if (StorageUtils.matchesMediaPrefix(newTitle, title)) {
                        entriesList.add(new FileSource(zipFile, newTitle,
                                entryName));

                    }
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                }
            }
        }
        return entriesList;
    }

    /**
     * The archive read is the cached copy of targetFile for the opened file's state, while
     * sourceFile supplies the title that entries must match.
     */
    private ArrayList<FileSource> listZipEntriesFor(DriveFile sourceFile,
            DriveFile targetFile) {
        PathFile cacheFile = StorageUtils.getCacheFile(targetFile,
                sourceFile.getState());
        return listZipEntries(sourceFile, cacheFile);
    }

    /**
     * Keeps unpinned files whose full title passes matchesMediaPrefix against the base name of
     * inputFile's title; an empty input gives an empty list.
     */
    private ArrayList<DriveFile> findMatchingFiles(DriveFile inputFile,
            ArrayList<DriveFile> inputFiles) {
        ArrayList<DriveFile> outputFiles = new ArrayList<DriveFile>();
        if (inputFiles.size() != 0) {
            String edMediaBaseName = StorageUtils.getBaseName(inputFile
                    .getTitle());
            for (DriveFile file : inputFiles) {
                if (!file.isPinned()) {
                    String mediaBaseName = file.getTitle();
                    boolean compare = StorageUtils.matchesMediaPrefix(
                            mediaBaseName, edMediaBaseName);
                    if (compare)
                        outputFiles.add(file);
                }
            }
        }
        return outputFiles;
    }

    /**
     * Reads the whole file into an array sized to its length and hands it to storeFile. A read
     * error passes null, which storeFile ignores, and a missing file sends nothing to the view.
     */
    private void loadFile(File inputFileLocal) {
        File file = inputFileLocal;
        if (file != null && file.exists()) {

            byte[] bytes = new byte[(int) file.length()];
            BufferedInputStream bufferedInputStream = null;
            try {
                bufferedInputStream = new BufferedInputStream(
                        new FileInputStream(file));

                int read, pos = 0;
                byte[] temp = new byte[512];
                while ((read = bufferedInputStream.read(temp)) != -1) {
                    System.arraycopy(temp, 0, bytes, pos, read);
                    pos += read;
                }
            } catch (FileNotFoundException e) {
                bytes = null;
            } catch (IOException e) {
                bytes = null;
            } finally {
                if (bufferedInputStream != null) {
                    try {
                        bufferedInputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
            storeFile(inputFileLocal, bytes);
        }
    }

    public void reset() {
        resetState();
    }

    public void setListener(TrackListener listener) {
        this.listener = listener;
    }

    private void displayFile(File selectedFileInternal, byte[] newByteData) {
        if (view != null) {
            view.onData(selectedFileInternal, newByteData);
        }
    }

    private void showEntries(ArrayList<FileSource> filesList) {
        if (view != null) {
            view.onList(filesList);
        }
    }

    /**
     * Ignores a null file, one without a drive, or the object already open. Every running task is
     * cancelled and all three lists are cleared before switching, so results for the previous file
     * can no longer arrive. A local drive or an available network starts a listing; otherwise a
     * download is started.
     */
    public void openFile(DriveFile fileObj) {
        if (fileObj != null && fileObj.getDrive() != null
                && currentFile != fileObj) {
            cancelExtract();
            cancelListing();
            cancelDownload();
            cancelRead();
            cancelEntry();
            entries.clear();
            pendingEntries.clear();
            zipFiles.clear();
            currentFile = fileObj;
            Drive targetDrive = fileObj.getDrive();
            if (targetDrive.isLocal() || AppConfig.networkConnected)
                startListing(currentFile);
            else
                startDownload(currentFile);
        }
    }

    /**
     * Builds a request file on a drive made by TaskFactory.createDrive(2), names it with the
     * absolute path of the file's storage location, and runs it on the thread pool; any earlier
     * download is cancelled first.
     */
    private void startDownload(DriveFile file) {
        if (file.getDrive() != null) {
            if (downloadTask != null) {
                downloadTask.cancel(true);
            }
            PathFile storageFile = StorageUtils.getStorageFile(file);
            Drive outDrive = TaskFactory.createDrive(2);
            DriveFile remoteFile = new DriveFile();
            remoteFile.setDrive(outDrive);
            remoteFile.setName(storageFile.getAbsolutePath());
            downloadTask = TaskFactory.syncTaskFor(outDrive, 10, this);
            downloadTask.setFile(remoteFile);
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * Null or empty data is dropped without notice to the view; anything else sets hasData and is
     * displayed.
     */
    private void storeFile(File selectedFileInternal, byte[] newByteData) {
        if (newByteData != null && newByteData.length != 0) {
            hasData = true;
            displayFile(selectedFileInternal, newByteData);
        }
    }

    private void showEmpty() {
        if (view != null) {
            view.onPaused();
        }
    }

    /**
     * The request file carries the file's drive and uses its MIME type as its name; entries and
     * pendingEntries are cleared so the listing result starts from empty lists.
     */
    private void startListing(DriveFile file) {
        Drive drive = file.getDrive();
        if (drive != null) {
            if (listTask != null) {
                listTask.cancel(true);
            }
            DriveFile remoteFile = new DriveFile();
            remoteFile.setDrive(drive);
            remoteFile.setName(file.getMimeType());
            entries.clear();
            pendingEntries.clear();
            listTask = TaskFactory.syncTaskFor(drive, 10, this);
            listTask.setFile(remoteFile);
            listTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    private void showFailure() {
        if (view != null) {
            view.onStopped();
        }
    }

    /**
     * Looks for a sidecar file beside the storage copy. For each extension in
     * AppConfig.subtitleExtensions, in array order, it tries "<base name>.<extension>" and returns
     * the first that exists, or null if none does.
     */
    private File findLocalFile(DriveFile sourceFile) {
        PathFile cacheFile = StorageUtils.getStorageFile(sourceFile)
                .child(sourceFile.getTitle());
        String fileName = StorageUtils.getBaseName(cacheFile.getAbsolutePath());
        String[] extensions = AppConfig.subtitleExtensions;
        for (String extension : extensions) {
            String fileName2 = String.format("%s.%s", fileName, extension);
            File inputFileLocal = new File(fileName2);
            if (inputFileLocal.exists())
                return inputFileLocal;
        }

        return null;
    }

    @Override
    public void onTaskStarted(SyncTask task) {
    }

    @Override
    public void onTaskFinished(SyncTask task) {
    }

    /**
     * All five cancel methods follow this pattern: cancel only a task not already cancelled, then
     * drop the reference.
     */
    private void cancelExtract() {
        if (extractTask != null && !extractTask.isCancelled()) {
            extractTask.cancel(true);
        }
        extractTask = null;
    }

    private void cancelListing() {
        if (listTask != null && !listTask.isCancelled()) {
            listTask.cancel(true);
        }
        listTask = null;
    }

    private void cancelDownload() {
        if (downloadTask != null && !downloadTask.isCancelled()) {
            downloadTask.cancel(true);
        }
        downloadTask = null;
    }

    private void cancelRead() {
        if (readTask != null && !readTask.isCancelled()) {
            readTask.cancel(true);
        }
        readTask = null;
    }

    private void cancelEntry() {
        if (entryTask != null && !entryTask.isCancelled()) {
            entryTask.cancel(true);
        }
        entryTask = null;
    }

    // Fetches the next queued zip; once the queue is empty, publishes the entries found in the zips.
    private void processZipQueue() {
        if (zipFiles.isEmpty()) {
            if (!pendingEntries.isEmpty()) {
                entries.addAll(pendingEntries);
                pendingEntries.clear();
                showEntries(entries);
            }
        } else {
            // The head stays in the queue while entryTask runs; onTaskCompleted removes it and
            // calls back here, so zips are fetched strictly one after another.
            DriveFile zipFile = zipFiles.get(0);
            zipFile.setIconUrl(currentFile.getIconUrl());
            OperationData operation = TaskFactory.buildOperation(zipFile,
                    currentFile.getState());
            entryTask = TaskFactory.syncTaskFor(operation.getTargetDrive(),
                    21, this);
            entryTask.setOperation(operation);
            entryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * Dispatches by identity against the task fields. A state of 0 takes the branch that uses the
     * task's results, and any other state takes the fallback branch.
     */
    @Override
    public void onTaskCompleted(SyncTask task, int state) {
        if (task == listTask) {
            // A new listing result starts with nothing displayed, so a later zip fetch may open
            // its first entry.
            hasData = false;
            switch (state) {
            case 0:
                ArrayList<DriveFile> fileList = listTask.getFiles();
                ArrayList<DriveFile> filteredFiles = findMatchingFiles(
                        currentFile, fileList);
                Collections.sort(filteredFiles, comparator);

                for (DriveFile file : filteredFiles) {
                    String fileName = file.getTitle().toLowerCase();
                    // A title ending in "zip" (case-insensitive) is queued; every filtered file,
                    // zips included, gets the opened file's icon URL.
                    if (fileName.endsWith("zip")) {
                        zipFiles.add(file);
                    }
                    file.setIconUrl(currentFile.getIconUrl());
                }
                // Removes the zips so that only plain files become direct entries.
                filteredFiles.removeAll(zipFiles);

                for (DriveFile file : filteredFiles) {
                    PathFile targetLocalFile = StorageUtils.getCacheFile(file,
                            currentFile.getState());
                    entries.add(new FileSource(file, targetLocalFile));
                }
                if (!zipFiles.isEmpty()) {
                    // For a trashed opened file, every zip is read from cache at once and the
                    // queue is emptied. Otherwise only zips whose cache copy exists are read now,
                    // and the rest stay queued for processZipQueue.
                    if (currentFile.isTrashed()) {
                        for (DriveFile zipFile : zipFiles) {
                            ArrayList<FileSource> source = listZipEntriesFor(
                                    currentFile, zipFile);
                            entries.addAll(source);
                        }
                        zipFiles.clear();
                    } else {
                        ArrayList<DriveFile> processedFiles = new ArrayList<DriveFile>();
                        for (DriveFile zipFile : zipFiles) {
                            PathFile targetLocalFile = StorageUtils
                                    .getCacheFile(zipFile,
                                            currentFile.getState());
                            if (targetLocalFile.exists()) {
                                ArrayList<FileSource> source = listZipEntriesFor(
                                        currentFile, zipFile);
                                entries.addAll(source);
                                processedFiles.add(zipFile);
                            }
                        }
                        zipFiles.removeAll(processedFiles);
                    }
                }
                // The list is shown and its first entry opened before queued zips are fetched;
                // entries from those zips arrive later through pendingEntries.
                showEntries(entries);
                if (!entries.isEmpty()) {
                    openEntry(entries.get(0));
                }
                if (!zipFiles.isEmpty()) {
                    processZipQueue();
                }
                break;
            default:
                showEmpty();

                // Only a remote drive falls back to a download after a failed listing.
                if (!currentFile.getDrive().isLocal()) {
                    startDownload(currentFile);
                }
                break;
            }
            listTask = null;
        } else if (task == downloadTask) {
            entries.clear();
            switch (state) {
            case 0:
                ArrayList<DriveFile> fileList = downloadTask.getFiles();
                ArrayList<DriveFile> filteredFiles = findMatchingFiles(
                        currentFile, fileList);
                Collections.sort(filteredFiles, comparator);
                ArrayList<DriveFile> zipList = new ArrayList<DriveFile>();
                for (DriveFile file : filteredFiles) {
                    String fileName = file.getTitle().toLowerCase();
                    if (fileName.endsWith("zip")) {
                        zipList.add(file);
                    }
                }
                filteredFiles.removeAll(zipList);

                for (DriveFile file : filteredFiles) {
                    PathFile targetLocalFile = StorageUtils.getCacheFile(file,
                            currentFile.getState());
                    entries.add(new FileSource(file, targetLocalFile));
                }

                // Unlike the listing branch, zips are not queued here: each one is listed from its
                // cache copy at once.
                for (DriveFile zipFile : zipList) {
                    ArrayList<FileSource> source = listZipEntriesFor(
                            currentFile, zipFile);
                    // Zip entries wait in pendingEntries and are published after the list below.
                    pendingEntries.addAll(source);
                }
                showEntries(entries);
                // Called before the emptiness check, so that when no zip is queued the zip entries
                // are already appended to entries and a zip-only result still opens its first
                // entry.
                processZipQueue();
                if (!entries.isEmpty()) {
                    openEntry(entries.get(0));
                }
                break;
            default:
                showEmpty();
                break;
            }
            downloadTask = null;
        } else if (task == readTask) {
            switch (state) {
            case 0:
                // Success reads the cached copy of the entry recorded in openEntry; a failure
                // tries a local sidecar file and otherwise reports a stop to the view.
                loadFile(StorageUtils.getCacheFile(pendingEntry.getDriveFile(),
                        currentFile.getState()));
                break;
            default:
                File localFile = findLocalFile(pendingEntry.getDriveFile());
                if (localFile != null) {
                    loadFile(localFile);
                } else {
                    showFailure();
                }
                break;
            }
            readTask = null;
        } else if (task == entryTask) {
            switch (state) {
            case 0:
                DriveFile zipFile = entryTask.getOperation().getSourceFile();
                // Entries of the fetched zip wait in pendingEntries; the first is opened only if
                // nothing has reached the view yet.
                pendingEntries.addAll(listZipEntriesFor(currentFile, zipFile));
                if (!pendingEntries.isEmpty() && !hasData)
                    openEntry(pendingEntries.get(0));
                break;
            default:
                break;
            }
            // The head is removed whether or not the fetch succeeded, so one failed zip does not
            // stall the queue.
            if (!zipFiles.isEmpty())
                zipFiles.remove(0);
            processZipQueue();
        } else if (task == extractTask) {
            switch (state) {
            case 0:
                byte[] bytes = extractTask.getBytes();
                // Extracted bytes have no local file, so the view receives null as the file.
                storeFile(null, bytes);
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void onTaskProgress(SyncTask task, int progress, int total) {

    }

    public void setView(PlayerListener view) {
        this.view = view;
    }

    /**
     * Zip entries and trashed plain files are read directly by a PlayListBytesTask that replaces
     * any running extraction. Other plain files are first fetched to cache by a readTask, with
     * pendingEntry recording which entry the result belongs to.
     */
    public void openEntry(FileSource entry) {
        if (entry.isFromZip()) {
            cancelExtract();
            extractTask = new PlayListBytesTask(entry, this);
            extractTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            DriveFile sourceFile = entry.getDriveFile();
            if (sourceFile.isTrashed()) {
                cancelExtract();
                extractTask = new PlayListBytesTask(entry, this);
                extractTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                cancelRead();
                sourceFile.setIconUrl(currentFile.getIconUrl());
                pendingEntry = entry;
                OperationData operation = TaskFactory.buildOperation(
                        sourceFile, currentFile.getState());
                readTask = TaskFactory.syncTaskFor(
                        operation.getTargetDrive(), 21, this);
                readTask.setOperation(operation);
                readTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        }
    }

    /**
     * currentFile is nulled first so that a following openFile with the same object is not ignored
     * by its identity check.
     */
    public void resetState() {
        currentFile = null;
        cancelExtract();
        cancelListing();
        cancelDownload();
        cancelRead();
        cancelEntry();
        entries.clear();
        pendingEntries.clear();
        zipFiles.clear();
    }

    @Override
    public void onTaskCancelled(SyncTask task) {

    }
}
