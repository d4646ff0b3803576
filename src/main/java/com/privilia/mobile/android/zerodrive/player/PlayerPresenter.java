/*
 * Plays one DriveFile at a time in a media player view, along with its artwork and subtitles. play
 * resets the view, then either starts a download task to refresh the file's URL or calls
 * playCurrentFile directly. playCurrentFile chooses the source: the local cache file for owned
 * files, the download URL with an Authorization header for syncable ones, or a loopback HttpServer
 * stream otherwise. For state 3 files, artwork comes from embedded ID3 art, saved photos or
 * thumbnails, and an artwork task whose result arrives in onTaskCompleted; that method matches
 * tasks by identity against downloadTask and artworkTask. Results from subtitleFinder arrive in
 * onData and onList and are passed on to playerListener.
 */
package com.privilia.mobile.android.zerodrive.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;
import com.privilia.mobile.android.bitmap.BitmapScaler;
import com.privilia.mobile.android.mediaplayer.view.MediaPlayerView;
import com.privilia.mobile.android.util21.PathFile;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.data.Track;
import com.privilia.mobile.android.zerodrive.listeners.TrackListener;
import com.privilia.mobile.android.zerodrive.streaming.HttpServer;
import com.privilia.mobile.android.zerodrive.sync.SyncTask;
import com.privilia.mobile.android.zerodrive.sync.SyncTask2;
import com.privilia.mobile.android.zerodrive.util.AppConfig;
import com.privilia.mobile.android.zerodrive.util.DriveAuthHelper;
import com.privilia.mobile.android.zerodrive.util.MediaFileHelper;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;
import com.privilia.mobile.android.zerodrive.util.TaskFactory;
import com.privilia.mobile.android.zerodrive.view.album.FileSource;
import com.privilia.mobile.android.zerodrive.view.album.SyncPresenter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class PlayerPresenter extends MediaPlayerView implements TrackListener, PlayerListener, SyncTask.SyncTaskListener {

    /**
     * Track list from the last onList call; play empties it.
     */
    private ArrayList<FileSource> tracks = new ArrayList<>();
    private boolean autoPlay2 = true;
    /**
     * File being played. play sets it, release clears it, and pending task results are checked
     * against it.
     */
    private DriveFile currentFile;
    private boolean artworkPending = false;
    private int index = 0;
    /**
     * Artwork fetch in flight. onTaskCompleted only handles a completion from the task still held
     * here, then clears it.
     */
    private SyncTask2 artworkTask;
    /**
     * Loopback servers created lazily. server streams files played neither from cache nor by URL;
     * secondaryServer is started in loadArtwork for drive type 101, and its port is published in
     * AppConfig.artworkServerPort.
     */
    private HttpServer server;
    private HttpServer secondaryServer;

    private Random random = new Random();
    private ArtworkTarget artworkTarget;
    /**
     * True once a bitmap is on screen for the current audio file; applyVisualizerMode reads it in
     * mode 1.
     */
    private boolean artworkShown = false;
    /**
     * Task started by play for a syncable file whose URL is not valid; playback waits for its
     * completion.
     */
    private SyncTask2 downloadTask;
    private TrackListener trackListener;
    private PlayerListener playerListener;
    private SyncPresenter subtitleFinder;

    /**
     * Receiver for artwork output; every show and clear call is skipped while none has been set
     * through addListener.
     */
    public interface ArtworkTarget {
        void showResource(int resourceId, ImageView.ScaleType scaleType);
        void showBitmap(Bitmap bitmap, ImageView.ScaleType scaleType);
        void clear();
    }

    public void notifyHostStateChanged(boolean resumed) {

    }

    /**
     * These two calls must run in this order: the first creates subtitleFinder and the second
     * wires it to this presenter, so swapping them would dereference null.
     */
    public PlayerPresenter(Context context, View view) {
        super(context, view);
        createSubtitleFinder();
        bindSubtitleFinder();
    }

    /**
     * Creates subtitleFinder; bindSubtitleFinder depends on this having run first.
     */
    private void createSubtitleFinder() {
        subtitleFinder = new SyncPresenter();
    }


    public void setAutoPlay2(boolean enabled) {
        autoPlay2 = enabled;
    }

    /**
     * Registers this presenter as listener and view on subtitleFinder, which createSubtitleFinder
     * must already have created.
     */
    private void bindSubtitleFinder() {
        subtitleFinder.setListener(this);
        subtitleFinder.setView(this);
    }


    /**
     * Acts only on a file whose drive is pinned and whose state is 3. It tries, in order: embedded
     * ID3 art for owned files, the saved photo for syncable or type 101 files, then a cached
     * thumbnail or the default drawable while an asynchronous artwork task fetches a screen-sized
     * image. For any other file the previous artwork is only cleared.
     */
    private void loadArtwork(DriveFile file) {
        // Clear first so a file without artwork never keeps the previous file's image.
        clearArtwork();
        artworkPending = false;

        if (file != null) {
            Drive drive = file.getDrive();
            if(drive != null && drive.isPinned()) {
                // The visualizer is switched off here, and applyVisualizerMode re-enables it according to
                // the setting once artwork has been shown.
                if(file.getState() == 3) {
                    // Reset so applyVisualizerMode treats the file as having no artwork until one
                    // is shown below.
                    artworkShown = false;
                    super.setVisualizerEnabled(false);
                    Bitmap bitmap = null;

                    if(file.isOwned()) {// local file: read the embedded album art
                        PathFile cacheFile = StorageUtils.getCacheFile(file);
                        bitmap = decodeArtwork(cacheFile);
                    }
                    else if(file.isSyncable()) {
                        bitmap = StorageUtils.loadMediaPhoto(file);
                    }
                    else if(drive.getType() == 101) {
                        bitmap = StorageUtils.loadMediaPhoto(file);
                    }

                    if (bitmap != null) {
                        artworkShown = true;
                        showArtwork(bitmap, ImageView.ScaleType.FIT_CENTER);
                        applyVisualizerMode();
                    }
                    else {
                        // An owned file without embedded art gets no thumbnail and no task, so the
                        // artwork stays blank.
                        if (file.isOwned()) {
                            clearArtwork();
                        }
                        else {
                            if(file.isSyncable()) {
                                // Show the cached thumbnail, stretched with FIT_XY, while the full
                                // artwork is fetched.
                                bitmap = StorageUtils.loadThumbnail(file);
                                if(bitmap == null) {// fall back to the default artwork
                                    showArtworkResource(R.drawable.zero_drive_player_512, ImageView.ScaleType.FIT_CENTER);
                                }
                                else {
                                    artworkShown = true;
                                    showArtwork(bitmap, ImageView.ScaleType.FIT_XY);
                                    applyVisualizerMode();
                                }

                                // Task 33 is sized to the display; onTaskCompleted shows its
                                // bitmap FIT_CENTER only if this file is still current. If no task
                                // is created, the thumbnail or default drawable stays.
                                artworkTask = TaskFactory.syncTaskFor(file.getDrive(), 33, this);
                                if(artworkTask != null) {
                                    artworkTask.setThumbWidth(AppConfig.displayMetrics.widthPixels);
                                    artworkTask.setThumbHeight(AppConfig.displayMetrics.heightPixels);
                                    artworkTask.setFile(file);
                                    artworkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }
                            else {
                                if(drive.getType() == 101) {
                                    bitmap = StorageUtils.loadThumbnail(file);
                                    if(bitmap == null) {// fall back to the default artwork
                                        showArtworkResource(R.drawable.zero_drive_player_512, ImageView.ScaleType.FIT_CENTER);
                                    }
                                    else {
                                        artworkShown = true;
                                        showArtwork(bitmap, ImageView.ScaleType.FIT_XY);
                                        applyVisualizerMode();
                                    }

                                    // Created once and reused. Port 998 is only what getPort
                                    // reports before a socket is bound, because start binds to a
                                    // system-chosen port.
                                    if(secondaryServer == null) {
                                        secondaryServer = new HttpServer();
                                        secondaryServer.setPort(998);
                                    }

                                    // clearFile stops any earlier dispatch before the new file is
                                    // set; start does nothing once a socket is already bound.
                                    secondaryServer.clearFile();
                                    secondaryServer.start();

                                    secondaryServer.setCurrentFile(file);

                                    // The accept thread is started only when none is running; run
                                    // sets stopped to false when it begins.
                                    if (secondaryServer.isStopped()) {
                                        new Thread(secondaryServer).start();
                                    }

                                    // Publishes the bound port, or 998 if binding failed.
                                    AppConfig.artworkServerPort = secondaryServer.getPort();

                                    artworkTask = TaskFactory.syncTaskFor(file.getDrive(), 33, this);
                                    if(artworkTask != null) {
                                        artworkTask.setThumbWidth(AppConfig.displayMetrics.widthPixels);
                                        artworkTask.setThumbHeight(AppConfig.displayMetrics.heightPixels);
                                        artworkTask.setFile(file);
                                        artworkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the visualizer from the visualizerMode setting: 0 always on, 1 on only while no artwork
     * is shown, 2 always off. Any other value leaves it unchanged.
     */
    public void applyVisualizerMode() {
        switch (AppConfig.settings.visualizerMode) {
            case 0:
                super.setVisualizerEnabled(true);
                break;
            case 1:
                if(artworkShown) {
                    super.setVisualizerEnabled(false);
                }
                else {
                    super.setVisualizerEnabled(true);
                }
                break;
            case 2:
                super.setVisualizerEnabled(false);
                break;
        }
    }

    @Override
    public void onPlayerPrepared() {
        notifyPrepared();
    }

    @Override
    public void onPaused() {
        notifyPaused();
    }

    @Override
    public void onStopped() {
        notifyStopped();
    }

    /**
     * Returns the ID3v2 album image of the cached MP3, decoded by BitmapScaler. Returns null when
     * the file is null, has no ID3v2 tag, or cannot be read or parsed, since those exceptions are
     * swallowed.
     */
    private Bitmap decodeArtwork(PathFile file) {
        Bitmap bitmap = null;

        if(file != null) {
            try {
                Mp3File audioFile = new Mp3File(file.getAbsolutePath());
                if(audioFile.hasId3v2Tag()) {
                    bitmap = BitmapScaler.decodeBitmap(audioFile.getId3v2Tag().getAlbumImage());
                }
            }
            catch (IOException | UnsupportedTagException | InvalidDataException e) {
            }
        }

        return bitmap;
    }

    private void clearArtwork() {
        if(artworkTarget != null) {
            artworkTarget.clear();
        }
    }

    /**
     * Shows the placeholder again until the next file starts playing.
     */
    private void showPlaceholder() {
        setPlaceholderVisible(true);
    }

    /**
     * Starts playback of currentFile with autoplay on. Does nothing when currentFile is null, as
     * after release, so a late download completion then plays nothing.
     */
    private void playCurrentFile() {

        if (currentFile != null) {
            loadArtwork(currentFile);
            // Only state 3 passes true to setAudioOnly.
            boolean audioOnly = currentFile.getState() == 3;

            setAutoPlay(true);
            setAudioOnly(audioOnly);

            PathFile cacheFile = StorageUtils.getCacheFile(currentFile);
            if(currentFile.isOwned()) {
                // Touch the cache file's modification time each time an owned file is played.
                cacheFile.setLastModified(System.currentTimeMillis());
                loadMedia(cacheFile.getAbsolutePath());
            }
            else if(currentFile.isSyncable()) {
                HashMap<String, String> urlHeaders = new HashMap<>();

                Drive drive = currentFile.getDrive();
                if(drive != null && !TextUtils.isEmpty(drive.getHashValue())) {
                    // For auth scheme S and hash value H the header is "S H"; no header is sent
                    // when the hash is empty.
                    urlHeaders.put("Authorization", String.format("%s %s", DriveAuthHelper.getAuthScheme(drive), drive.getHashValue()));
                }

                loadMedia(currentFile.getDownloadUrl(), urlHeaders);
            }
            else {
                // Fallback path streams through the loopback server with the same reuse and start
                // rules as secondaryServer in loadArtwork; the URL ends with a timestamp segment
                // and the file title.
                if (server == null) {
                    server = new HttpServer();
                    server.setPort(999);
                }

                server.clearFile();
                server.start();
                server.setCurrentFile(currentFile);

                if (server.isStopped()) {
                    new Thread(server).start();
                }
                loadMedia(server.buildUrl(currentFile.getTitle()));
            }

            // Runs after the source is chosen so the visualizer follows the setting for this file.
            applyVisualizerMode();
        }
    }

    private void showArtworkResource(int resourceId, ImageView.ScaleType scaleType) {
        if(artworkTarget != null) {
            artworkTarget.showResource(resourceId, scaleType);
        }
    }

    private void showArtwork(Bitmap bitmap, ImageView.ScaleType scaleType) {
        if(artworkTarget != null) {
            artworkTarget.showBitmap(bitmap, scaleType);
        }
    }

    private void notifyTrack(Track track) {
        if(trackListener != null) {
            trackListener.onTrackSelected(track);
        }
    }

    private void notifyData(File file, byte[] data) {
        if(playerListener != null) {
            playerListener.onData(file, data);
        }
    }

    private void notifyList(ArrayList<FileSource> tracks) {
        if(playerListener != null) {
            playerListener.onList(tracks);
        }
    }

    private void notifyPrepared() {
        if(playerListener != null) {
            playerListener.onPlayerPrepared();
        }
    }

    private void notifyPaused() {
        if(playerListener != null) {
            playerListener.onPaused();
        }
    }

    private void notifyStopped() {
        if(playerListener != null) {
            playerListener.onStopped();
        }
    }

    public void setTrackListener(TrackListener trackListener) {
        this.trackListener = trackListener;
    }

    /**
     * Null is ignored. Otherwise it resets the view and subtitle state, plays at once or after a
     * URL refresh task, and finally asks subtitleFinder for subtitles where the settings allow.
     */
    public void play(DriveFile file) {
        if(file != null) {
            currentFile = file;
            // Tracks from the previous file are dropped; onList refills them.
            tracks.clear();
            notifyPrepared();

            clearSavedState();
            resetControls();
            showPlaceholder();
            clearSubtitles();
            // super.release rather than this.release, so currentFile set above survives and the
            // file is not marked unsynced.
            super.release();

            currentFile = file;
            // The cache is checked against the file before the source is chosen below.
            MediaFileHelper.validateCache(file, StorageUtils.getCacheFile(file));
            downloadTask = null;
            // Only a non-owned, syncable file whose URL is not valid waits for task 32. If
            // TaskFactory returns no task, nothing is played here.
            if(!file.isOwned() && file.isSyncable() && !file.isUrlValid()) {
                downloadTask = TaskFactory.syncTaskFor(file.getDrive(), 32, this);
                if(downloadTask != null) {
                    downloadTask.setFile(file);
                    downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
            else {
                playCurrentFile();
            }

            // The file is opened in subtitleFinder only when subtitle auto-load is enabled for its state:
            // 3 (audio) uses the audio setting, 4 (video) the video setting. Otherwise
            // subtitleFinder's state is reset.
            if ((file.getState() == 3 && AppConfig.settings.autoLoadSubtitleAudio)
                    || (file.getState() == 4 && AppConfig.settings.autoLoadSubtitleVideo)) {
                subtitleFinder.resetState();
                subtitleFinder.openFile(file);
            }
            else {
                subtitleFinder.resetState();
            }
        }
    }

    @Override
    public void onTrackSelected(Track track) {
        notifyTrack(track);
    }

    public void addListener(ArtworkTarget artworkTarget) {
        this.artworkTarget = artworkTarget;
    }

    public void setPlayerListener(PlayerListener playerListener) {
        this.playerListener = playerListener;
    }

    @Override
    public void onTaskStarted(SyncTask task) {

    }

    @Override
    public void onTaskProgress(SyncTask task, int result, int max) {

    }

    /**
     * Matches the finished task by identity; completions from tasks no longer held in downloadTask
     * or artworkTask are ignored.
     */
    @Override
    public void onTaskCompleted(SyncTask task, int result) {
        if(task == downloadTask) {
            switch(result) {
                // Result 0 plays with the refreshed URL. Any other result hides the file and
                // raises view event 0 with extras 0 and 0.
                case 0:
                    playCurrentFile();
                    break;
                default:
                    if (currentFile != null) {
                        currentFile.setHidden(true);
                    }
                    notifyViewEventWithExtra(0, 0, 0);
                    break;
            }
            downloadTask = null;
        }
        else
        if(task == artworkTask) {
            Bitmap bitmap = null;

            switch (result) {
                case 0:
                    // Only result 0 yields a thumbnail; any other result leaves bitmap null.
                    bitmap = artworkTask.getThumbnail();
                    break;
            }

            // Identity check against currentFile: if playback has moved on, the bitmap is only
            // cached for the file the task was started for.
            if (artworkTask.getFile() == currentFile) {
                if (bitmap == null) {
                    clearArtwork();
                }
                else {
                    // Cache the fetched image for the file, then show it centered and update the
                    // visualizer.
                    StorageUtils.saveMediaThumbnail(currentFile, bitmap);
                    artworkShown = true;
                    showArtwork(bitmap, ImageView.ScaleType.FIT_CENTER);
                    applyVisualizerMode();
                }
            }
            else
            if(bitmap != null) {
                // the artwork belongs to the file the task was started for
                StorageUtils.saveMediaThumbnail(artworkTask.getFile(), bitmap);
            }

            artworkTask = null;
        }
    }

    @Override
    public void onTaskFinished(SyncTask task) {

    }

    @Override
    public void onTaskCancelled(SyncTask task) {

    }


    /**
     * Both this method and enqueue hand work to subtitleFinder, which has this presenter as its
     * listener and view.
     */
    public void addPlaylistItem(FileSource file) {
        subtitleFinder.openEntry(file);
    }

    public void enqueue(DriveFile file) {
        subtitleFinder.openFile(file);
    }

    /**
     * Applies the subtitle data to the view, then forwards the file and data to playerListener.
     */
    @Override
    public void onData(File file, byte[] data) {
        super.setSubtitleData(data);
        notifyData(file, data);
    }

    /**
     * Copies the elements into this presenter's own list before forwarding the given list.
     */
    @Override
    public void onList(ArrayList<FileSource> tracks) {
        this.tracks.clear();
        this.tracks.addAll(tracks);
        notifyList(tracks);
    }

    /**
     * Clears both servers' files, which stops their dispatchers, and drops the servers. It then
     * resets subtitleFinder, cancels pending tasks with interruption and calls super.destroy last.
     * With the task fields null, late completions no longer match in onTaskCompleted.
     */
    @Override
    public void destroy() {
        if (server != null) {
            server.clearFile();
            server = null;
        }

        if (secondaryServer != null) {
            secondaryServer.clearFile();
            secondaryServer = null;
        }

        subtitleFinder.reset();

        if(downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }

        if(artworkTask != null) {
            artworkTask.cancel(true);
            artworkTask = null;
        }
        super.destroy();
    }

    /**
     * Unlike the super.release inside play, this also resets subtitle state, marks the file not
     * synced and forgets currentFile; downloadTask is left running.
     */
    @Override
    public void release() {
        super.release();

        subtitleFinder.resetState();

        if(currentFile != null) {
            currentFile.setSynced(false);
        }

        currentFile = null;
    }
}
