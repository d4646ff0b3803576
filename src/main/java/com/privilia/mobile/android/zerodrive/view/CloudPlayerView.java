/*
 * Ties the player page together: actions from the control bar, the playlist and the overlay panels
 * arrive as listener callbacks and become calls on the PlayerPresenter and updates to the control
 * bar. The playlist owns the tracks; playbackOrder asks it for the tracks to play, and step walks
 * that order from currentTrack. The end of a track arrives through onViewClicked, which replays
 * the track, advances or stops. Panels opened through showOnly close any others first, and
 * handleBack closes them in the order panels gives. Exports copy the playback order into an album
 * in LibraryDatabase.
 */
package com.privilia.mobile.android.zerodrive.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.privilia.mobile.android.mediaplayer.listener.ViewEventListener;
import com.privilia.mobile.android.mediaplayer.view.MediaPlayerView;
import com.privilia.mobile.android.util21.c.ToggleListener;
import com.privilia.mobile.android.util21.d.AnimatedPanel;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.data.Playlist;
import com.privilia.mobile.android.zerodrive.data.Track;
import com.privilia.mobile.android.zerodrive.data.database.LibraryDatabase;
import com.privilia.mobile.android.zerodrive.data.database.Settings2;
import com.privilia.mobile.android.zerodrive.listeners.DriveListener;
import com.privilia.mobile.android.zerodrive.listeners.DriveRefreshListener;
import com.privilia.mobile.android.zerodrive.listeners.FileActionListener;
import com.privilia.mobile.android.zerodrive.listeners.FileProgressListener;
import com.privilia.mobile.android.zerodrive.listeners.ItemActionListener;
import com.privilia.mobile.android.zerodrive.listeners.MarkerListener;
import com.privilia.mobile.android.zerodrive.listeners.OperationListener;
import com.privilia.mobile.android.zerodrive.listeners.TrackListener;
import com.privilia.mobile.android.zerodrive.listeners.queue.OperationCallback;
import com.privilia.mobile.android.zerodrive.listeners.queue.TrackListCallback;
import com.privilia.mobile.android.zerodrive.player.PlayerPresenter;
import com.privilia.mobile.android.zerodrive.util.AppConfig;
import com.privilia.mobile.android.zerodrive.util.FileFilter2;
import com.privilia.mobile.android.zerodrive.util.TrackLists;
import com.privilia.mobile.android.zerodrive.view.album.AlbumListView;
import com.privilia.mobile.android.zerodrive.view.album.AlbumView;
import com.privilia.mobile.android.zerodrive.view.album.AudioEqualizerPanel;
import com.privilia.mobile.android.zerodrive.view.album.FileChoicePanel;
import com.privilia.mobile.android.zerodrive.view.album.FileSource;
import com.privilia.mobile.android.zerodrive.view.album.PlayListExportPanel;
import com.privilia.mobile.android.zerodrive.view.album.PlayListView;
import com.privilia.mobile.android.zerodrive.view.album.SubtitleSettingPanel;

import java.io.File;
import java.util.ArrayList;

/**
 * The player page of ActivityMediaPlayer: a PlayerPresenter with its control bar, and the playlist,
 * album, export, file choice, equalizer and subtitle panels laid over it. It keeps the current
 * track and the repeat and shuffle modes, and moves through the playlist's playback order.
 */
public class CloudPlayerView implements PlayListView.PlayListListener, MediaPlayerControlView.PlayerControlListener,
        com.privilia.mobile.android.zerodrive.player.PlayerListener, PlayerPresenter.ArtworkTarget, ViewEventListener,
        OperationCallback, TrackListCallback, AlbumView.AlbumCallback, ItemActionListener,
        PlayListExportPanel.ExportListener, FileChoicePanel.FileChoiceListener,
        SubtitleSettingPanel.SubtitleSettingListener {

    /**
     * Callbacks to the hosting activity.
     */
    public interface PlayerListener {
        /**
         * Called when playTracks has started a new playlist.
         */
        void onStartPolling();

        /**
         * Called when the playlist is cleared.
         */
        void onStopPolling();

        /**
         * Called when the playlist asks to open a track.
         */
        void onTrackChanged(Track track);

        /**
         * Called with the title of every track handed to play.
         */
        void onTitleChanged(String title);

        /**
         * Called with the new state whenever rotation lock is toggled.
         */
        void onControlsChanged(boolean locked);
    }

    private Activity activity;
    private ViewGroup view;
    private LibraryDatabase database;
    private PlayerPresenter presenter;
    private MediaPlayerControlView controlView;
    private ImageView artworkView;
    private PlayListView playList;
    private AlbumListView albumList;
    private AlbumView album;
    private PlayListExportPanel exportPanel;
    private FileChoicePanel fileChoice;
    private AudioEqualizerPanel equalizer;
    private SubtitleSettingPanel subtitleSetting;
    private PlayerListener playerListener;
    private MarkerListener markerListener;
    private OperationListener operationListener;

    /**
     * The two drive lists are merged, local drives first, whenever either list is replaced.
     */
    private ArrayList<Drive> localDrives = new ArrayList<Drive>();
    private ArrayList<Drive> remoteDrives = new ArrayList<Drive>();
    /**
     * The track last handed to play. While it is null, or not in the order, step begins at one end
     * of the order.
     */
    private Track currentTrack;
    /**
     * On completion repeatOne wins over repeatAll; repeatAll also lets step wrap at both ends of
     * the order.
     */
    private boolean repeatOne = false;
    private boolean repeatAll = false;
    private boolean shuffle = false;
    /**
     * Set only when pauseForCall really paused something, so resumeAfterCall never starts playback
     * the user had paused.
     */
    private boolean pausedByCall = false;
    private boolean closing = false;
    private boolean suspended = false;
    /**
     * False from each play until onData. While false, charset changes are not sent to the
     * presenter.
     */
    private boolean subtitleRead = false;
    /**
     * Bottom padding in pixels, applied by applyAdSpace.
     */
    private float adHeight = 0;

    public CloudPlayerView(Activity activity, ViewGroup view, FileFilter2 fileFilter, LibraryDatabase database) {
        this.activity = activity;
        this.view = view;
        this.database = database;

        // Each part is built on its own child of view, so the layout must hold all ten of these
        // ids.
        artworkView = (ImageView) view.findViewById(R.id.CloudPlayerArtworkImageView);
        presenter = new PlayerPresenter(activity, view.findViewById(R.id.CloudPlayerMediaPlayerFrameLayout));
        controlView = new MediaPlayerControlView(activity, view.findViewById(R.id.CloudPlayerControlRelativeLayout));
        playList = new PlayListView(activity, view.findViewById(R.id.CloudPlayerPlayListFrameLayout), database);
        albumList = new AlbumListView(activity, view.findViewById(R.id.CloudPlayerAlbumListLinearLayout), database);
        album = new AlbumView(activity, view.findViewById(R.id.CloudPlayerAlbumFrameLayout), database);
        exportPanel = new PlayListExportPanel(activity, view.findViewById(R.id.CloudPlayerExportLinearLayout));
        fileChoice = new FileChoicePanel(activity, view.findViewById(R.id.CloudPlayerFileChoiceLinearLayout), fileFilter);
        equalizer = new AudioEqualizerPanel(activity, view.findViewById(R.id.CloudPlayerEqualizerScrollView));
        subtitleSetting = new SubtitleSettingPanel(activity, view.findViewById(R.id.CloudPlayerSubtitleScrollView));

        // The cast registers this object in its ArtworkTarget role.
        presenter.addListener((PlayerPresenter.ArtworkTarget) this);
        presenter.setPlayerListener(this);
        presenter.setViewListener(this);
        controlView.setListener(this);
        playList.setPlayListListener(this);
        albumList.setSelectionListener(this);
        albumList.setListener(this);
        album.setCallback(this);
        album.setPlaybackListener(this);
        album.setFileListener(this);
        exportPanel.setExportListener(this);
        exportPanel.setPanelListener(this);
        fileChoice.setFileChoiceListener(this);
        fileChoice.setPanelListener(this);
        subtitleSetting.setListener(this);
        // The panel's stored subtitle style reaches the presenter at start through the same
        // handlers the panel calls on later changes, so both start in step.
        onFontColorChanged(subtitleSetting.getFontColor());
        onBackgroundColorChanged(subtitleSetting.getBackgroundColor());
        onFontSizeChanged(subtitleSetting.getFontSize());
        onPaddingChanged(subtitleSetting.getPadding());
    }

    /**
     * Order matters: handleBack acts on the first visible panel in this list, so file choice is
     * checked first and the playlist last.
     */
    private AnimatedPanel[] panels() {
        return new AnimatedPanel[]{fileChoice, exportPanel, album, albumList, equalizer, subtitleSetting, playList};
    }

    private void showOnly(AnimatedPanel panel) {
        // Hiding the other panels first keeps one panel open at a time whenever a panel is opened
        // through here.
        for (AnimatedPanel p : panels()) {
            if (p != panel && p.isVisible()) p.hidePanel();
        }
        panel.showPanel();
    }

    private void toggle(AnimatedPanel panel) {
        if (panel.isVisible()) panel.hidePanel();
        else showOnly(panel);
    }

    /**
     * The playlist's selected tracks in order, or in a shuffle order starting with the current
     * track while shuffle is on.
     */
    private ArrayList<Track> playbackOrder() {
        return playList.selectPlayback(currentTrack, shuffle, true);
    }

    private void play(Track track) {
        // Every track change goes through here. A null track releases the player and shows the
        // stopped state, leaving currentTrack null.
        currentTrack = track;
        if (track == null) {
            presenter.release();
            controlView.setPlaying(false);
            return;
        }
        if (playerListener != null) playerListener.onTitleChanged(track.getTitle());
        // Resetting the offset and subtitleRead makes the new track start with no subtitle offset
        // and no charset pushed until its subtitle is read.
        subtitleSetting.resetTimeOffset();
        subtitleRead = false;
        presenter.play(track);
        playList.scrollToTrack(track);
        controlView.setPlaying(true);
    }

    private void playFirst() {
        ArrayList<Track> order = playbackOrder();
        // The control bar's count is refreshed here; an empty order ends in play(null).
        controlView.setPlaylistSize(order.size());
        play(order.isEmpty() ? null : order.get(0));
    }

    /**
     * Steps through the playback order from the current track. At either end it wraps only while
     * repeat-all is on; otherwise it returns null.
     */
    private Track step(int direction) {
        ArrayList<Track> order = playbackOrder();
        if (order.isEmpty()) return null;
        // With order [A, B, C]: from B, +1 gives C. From C, +1 gives index 3, so A with repeat-all
        // and null without. From A, −1 gives index −1, so C with repeat-all and null without.
        int index = order.indexOf(currentTrack) + direction;
        // With no current track, or one no longer in the order, forward starts at the first track
        // and backward at the last.
        if (currentTrack == null || !order.contains(currentTrack)) index = direction > 0 ? 0 : order.size() - 1;
        if (index >= order.size()) return repeatAll ? order.get(0) : null;
        if (index < 0) return repeatAll ? order.get(order.size() - 1) : null;
        return order.get(index);
    }

    public View getView() {
        return view;
    }

    public void setToggleListener(ToggleListener listener) {
        presenter.setHostListener(listener);
    }

    public void setMarkerListener(MarkerListener listener) {
        markerListener = listener;
    }

    public void setFileProgressListener(FileProgressListener listener) {
        fileChoice.setTrackListener(listener);
    }

    public void setTrackListener(TrackListener listener) {
        presenter.setTrackListener(listener);
        album.setTrackListener(listener);
    }

    public void setPlayerListener(PlayerListener listener) {
        playerListener = listener;
    }

    public void setDriveRefreshListener(DriveRefreshListener listener) {
        fileChoice.setDriveListener(listener);
    }

    public void setDriveListener(DriveListener listener) {
        fileChoice.setFileListener(listener);
        playList.setDriveListener(listener);
    }

    public void setFileActionListener(FileActionListener listener) {
        album.setCloudStore(listener);
    }

    public void setOperationListener(OperationListener listener) {
        operationListener = listener;
    }

    /**
     * The playlist's tracks kept for offline play.
     */
    public ArrayList<Track> getTracks() {
        return playList.getVisibleTracks();
    }

    /**
     * The playlist kept by the service replaces the shown one.
     */
    public void setTrackList(ArrayList<Track> tracks) {
        playList.replaceTracks(tracks, true);
        // The count shown is the size of playbackOrder, not of every visible track.
        controlView.setPlaylistSize(playbackOrder().size());
    }

    public void appendTracks(ArrayList<Track> tracks) {
        playList.addTracksAtEnd(tracks);
        controlView.setPlaylistSize(playbackOrder().size());
    }

    /**
     * Replaces the playlist with the tracks, all selected for playback, and plays the first one.
     */
    public void playTracks(ArrayList<Track> tracks) {
        // Selecting every track first puts all of them in playbackOrder, so playFirst starts at
        // its head and the count covers them all.
        for (Track track : tracks) track.setSelected(true);
        playList.replaceTracks(tracks, true);
        playFirst();
        // Polling starts only once a new playlist is playing; onCleared stops it.
        if (playerListener != null) playerListener.onStartPolling();
    }

    /**
     * Drops the running downloads of the playlist.
     */
    public void clearTrackList() {
        playList.cancelTasks();
    }

    public void resetPlaylist() {
        // Clearing currentTrack makes the next step start at one end of the order, and a new
        // shuffle order is drawn.
        currentTrack = null;
        playList.clearShuffle();
    }

    public void refreshTrackState() {
        playList.refreshAdapter();
    }

    public void onTrackRemoved(Track track) {
        playList.requestRefresh();
    }

    public void setDownloadProgress(int type, int percentage) {
        // Type and percentage are ignored; the whole adapter is redrawn.
        playList.refreshAdapter();
    }

    /**
     * No operation is started by this view, so none is claimed.
     */
    public boolean onOperationProgress(long operationId, int type, float percentage, int processedCount, int ignoredCount) {
        return false;
    }

    public void setLocalDrives(ArrayList<Drive> drives) {
        localDrives = drives;
        refreshDrives();
    }

    public void setRemoteDrives(ArrayList<Drive> drives) {
        remoteDrives = drives;
        refreshDrives();
    }

    public void refreshDrives() {
        ArrayList<Drive> drives = new ArrayList<Drive>();
        // The file choice selection is reset every time the drives are merged.
        drives.addAll(localDrives);
        drives.addAll(remoteDrives);
        fileChoice.setDrives(drives);
        fileChoice.resetSelection();
    }

    public void updateDrives() {
        refreshDrives();
    }

    public void showFiles(DriveFile parent, ArrayList<DriveFile> files) {
        fileChoice.addFileToList(parent, files);
    }

    public void showFileTree(DriveFile parent, ArrayList<DriveFile> files) {
        album.onFileListLoaded(parent, files);
    }

    public void updateFile(DriveFile file) {
        fileChoice.removeFile(file);
    }

    public void stopPlayback() {
        // Releases the player, unlike stopAndNotify, which only pauses it.
        presenter.release();
        controlView.setPlaying(false);
    }

    /**
     * Pauses playback (the broadcast pause and stop actions).
     */
    public void stopAndNotify() {
        presenter.pause();
        controlView.setPlaying(false);
    }

    /**
     * Resumes paused playback, and pauses playing one.
     */
    public void pauseAndNotify() {
        // After resume, the control bar shows what the presenter reports rather than assuming
        // playback began.
        if (presenter.isPlaying()) {
            stopAndNotify();
        } else {
            presenter.resume();
            controlView.setPlaying(presenter.isPlaying());
        }
    }

    /**
     * Plays: the first track when nothing was started yet, otherwise resumes the current one.
     */
    public void resetAndAdvance() {
        // With no current track, or a presenter not started, playback restarts from the head of
        // the order rather than from the current track.
        if (currentTrack == null || !presenter.isStarted()) {
            playFirst();
        } else {
            presenter.resume();
            controlView.setPlaying(true);
        }
    }

    public void playNextTrack() {
        Track next = step(1);
        // A null step, which means the end of the order without repeat-all, leaves playback
        // unchanged.
        if (next != null) play(next);
    }

    public void playPreviousTrack() {
        Track previous = step(-1);
        if (previous != null) play(previous);
    }

    public void toggleRepeat() {
        // Flips the same flag that onRepeatAllChanged sets.
        repeatAll = !repeatAll;
    }

    public boolean isPlaying() {
        return presenter.isPlaying();
    }

    /**
     * Back closes the top open panel (after the panel's own back handling), then leaves full
     * screen.
     */
    public boolean handleBack() {
        // Returns true whenever a panel was visible, consuming Back even when isClosable kept that
        // panel open. With no panel open, the presenter decides.
        for (AnimatedPanel panel : panels()) {
            if (panel.isVisible()) {
                if (!panel.isClosable()) panel.hidePanel();
                return true;
            }
        }
        return presenter.isClosable();
    }

    public void setClosing(boolean closing) {
        this.closing = closing;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public void reloadSettings() {
        presenter.applyVisualizerMode();
        playList.refreshAll();
    }

    /**
     * A ringing phone: playback is paused and remembered for resumeAfterCall.
     */
    public void pauseForCall() {
        // Only playback that is running is paused and flagged, so a call that rings while paused
        // resumes nothing later.
        if (presenter.isPlaying()) {
            presenter.pause();
            controlView.setPlaying(false);
            pausedByCall = true;
        }
    }

    /**
     * The call is over: playback paused by pauseForCall resumes.
     */
    public void resumeAfterCall() {
        if (pausedByCall) {
            // The flag is cleared before resuming, so a second call-ended signal does nothing.
            pausedByCall = false;
            presenter.resume();
            controlView.setPlaying(true);
        }
    }

    public void onHostPause() {
        presenter.notifyHostStateChanged(false);
    }

    public void onHostResume() {
        presenter.notifyHostStateChanged(true);
    }

    public void onResumeView() {
        playList.refreshAll();
        // The playlist panel opens when countVisible(false) reports zero tracks.
        if (playList.countVisible(false) == 0) showOnly(playList);
    }

    public void release() {
        // The presenter is destroyed and released before the equalizer is destroyed.
        presenter.destroy();
        presenter.release();
        equalizer.destroy();
    }

    public void setAdHeight(float height) {
        adHeight = height;
    }

    public float getAdHeight() {
        return adHeight;
    }

    public void applyAdSpace() {
        // The cast truncates, so a height of 50.7 becomes 50 pixels of bottom padding.
        view.setPadding(0, 0, 0, (int) adHeight);
    }

    public boolean onMenuItemSelected(MenuItem item) {
        // Only the player menu item is handled, by toggling the playlist; any other item returns
        // false.
        if (item.getItemId() == R.id.PlayerMenuPlayer) {
            toggle(playList);
            return true;
        }
        return false;
    }

    // PlayListView.PlayListListener

    @Override
    public void onTrackPlay(Track track) {
        play(track);
    }

    @Override
    public void onTrackOpen(Track track) {
        if (playerListener != null) playerListener.onTrackChanged(track);
    }

    @Override
    public void onTrackSelected(Track track, boolean hide) {
        // A change in selection changes the order's size. Changing the selection of the playing
        // track stops playback.
        controlView.setPlaylistSize(playbackOrder().size());
        if (track == currentTrack) stopPlayback();
    }

    @Override
    public void onCleared() {
        // currentTrack is cleared before stopping, so the next play starts from the head of the
        // order. Polling stops too.
        currentTrack = null;
        stopPlayback();
        controlView.setPlaylistSize(0);
        if (playerListener != null) playerListener.onStopPolling();
    }

    @Override
    public void onAddFiles() {
        // The file choice panel opens with replace-all turned off.
        fileChoice.setReplaceAll(false);
        showOnly(fileChoice);
    }

    @Override
    public void onSaveToAlbum() {
        // The export panel gets the album list from the database each time it opens.
        exportPanel.setAlbums(database.getAlbums());
        showOnly(exportPanel);
    }

    @Override
    public void onShowAlbumList() {
        // Albums are reloaded before the list panel is shown.
        albumList.reloadAlbums();
        showOnly(albumList);
    }

    @Override
    public void onClosed() {
    }

    // MediaPlayerControlView.PlayerControlListener

    @Override
    public void onPlayClicked() {
        resetAndAdvance();
    }

    @Override
    public void onPauseClicked() {
        // Pauses without touching pausedByCall or the control bar.
        presenter.pause();
    }

    @Override
    public void onPreviousClicked() {
        playPreviousTrack();
    }

    @Override
    public void onNextClicked() {
        playNextTrack();
    }

    @Override
    public void onPlaylistClicked() {
        toggle(playList);
    }

    @Override
    public void onRepeatOneChanged(boolean enabled) {
        // Read only on completion in onViewClicked.
        repeatOne = enabled;
    }

    @Override
    public void onRepeatAllChanged(boolean enabled) {
        repeatAll = enabled;
    }

    /**
     * Each change drops the shuffle order; while on, the next step draws a new one that starts
     * with the current track.
     */
    @Override
    public void onShuffleChanged(boolean enabled) {
        shuffle = enabled;
        playList.clearShuffle();
    }

    @Override
    public void onVolumeChanged(float leftVolume, float rightVolume) {
        presenter.setVolume(leftVolume, rightVolume);
    }

    @Override
    public void onSubtitleChanged(boolean enabled) {
        // Turning subtitles on opens the subtitle panel alone; turning them off hides only that
        // panel.
        if (enabled) showOnly(subtitleSetting);
        else subtitleSetting.hidePanel();
    }

    @Override
    public void onEqualizerChanged(boolean enabled) {
        // Same pattern as subtitles: on opens the equalizer alone, off hides it.
        if (enabled) showOnly(equalizer);
        else equalizer.hidePanel();
    }

    @Override
    public void onVisualizerModeChanged(int mode) {
        // The mode argument is not passed on; the presenter's applyVisualizerMode is called
        // without it.
        presenter.applyVisualizerMode();
    }

    @Override
    public void onMirrorHorizontalChanged(boolean enabled) {
        presenter.onMirrorHorizontal(enabled);
    }

    @Override
    public void onMirrorVerticalChanged(boolean enabled) {
        presenter.onMirrorVertical(enabled);
    }

    @Override
    public void onRotationLockChanged(boolean enabled) {
        // The new rotation lock state goes to the host through onControlsChanged.
        if (playerListener != null) playerListener.onControlsChanged(enabled);
    }

    @Override
    public void onUserInteraction() {
    }

    // player.PlayerListener

    @Override
    public void onPlayerPrepared() {
    }

    @Override
    public void onPaused() {
        // The control bar shows the stopped state on both pause and stop reports.
        controlView.setPlaying(false);
    }

    @Override
    public void onStopped() {
        controlView.setPlaying(false);
    }

    @Override
    public void onData(File file, byte[] data) {
        // subtitleRead is set before the charset call, so onCharsetChanged passes its check and
        // the saved charset reaches the presenter. The file and data arguments are not read.
        subtitleRead = true;
        onCharsetChanged(Settings2.getSubtitleCharsetName(activity));
        controlView.setSubtitleActive(true);
    }

    @Override
    public void onList(ArrayList<FileSource> tracks) {
        // The control bar offers subtitles only when the list is not empty.
        subtitleSetting.setSubtitleItems(tracks);
        controlView.setSubtitleAvailable(!tracks.isEmpty());
    }

    // PlayerPresenter.ArtworkTarget

    @Override
    public void showResource(int resourceId, ImageView.ScaleType scaleType) {
        // The artwork view is shown with each resource or bitmap; clear drops the image and hides
        // the view with GONE.
        artworkView.setScaleType(scaleType);
        artworkView.setImageResource(resourceId);
        artworkView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showBitmap(Bitmap bitmap, ImageView.ScaleType scaleType) {
        artworkView.setScaleType(scaleType);
        artworkView.setImageBitmap(bitmap);
        artworkView.setVisibility(View.VISIBLE);
    }

    @Override
    public void clear() {
        artworkView.setImageDrawable(null);
        artworkView.setVisibility(View.GONE);
    }

    // ViewEventListener: attached once the media is prepared, clicked when it completes.

    @Override
    public void onViewReady(MediaPlayerView mediaPlayerView) {
        // Once the media is ready, the equalizer is bound to the presenter's audio session and the
        // control bar is resynced with the player.
        equalizer.setAudioSession(presenter.getAudioSessionId());
        controlView.setPlaying(presenter.isPlaying());
    }

    @Override
    public void onViewSized(MediaPlayerView mediaPlayerView, int width, int height) {
    }

    @Override
    public void onViewLayout(MediaPlayerView mediaPlayerView, int width, int top, int bottom) {
    }

    @Override
    public void onViewShown(MediaPlayerView mediaPlayerView) {
    }

    @Override
    public void onViewHidden(MediaPlayerView mediaPlayerView) {
    }

    /**
     * Completion: repeat-one plays the track again, otherwise the next one plays.
     */
    @Override
    public void onViewClicked(MediaPlayerView mediaPlayerView) {
        // repeatOne is checked first, so it wins over repeat-all. At the end of the order without
        // repeat-all, the control bar shows stopped while currentTrack stays set.
        if (repeatOne && currentTrack != null) {
            play(currentTrack);
        } else {
            Track next = step(1);
            if (next == null) controlView.setPlaying(false);
            else play(next);
        }
    }

    // OperationCallback of the album list: an album was picked.

    @Override
    public void onPlaylistAdded(Playlist playlist) {
        // The picked album is handed to the album panel, which then opens alone.
        album.addListener(playlist);
        showOnly(album);
    }

    @Override
    public void onPlaylistUpdated(Playlist playlist) {
    }

    @Override
    public void onPlaylistRemoved(Playlist playlist) {
    }

    // TrackListCallback of the album: its playback order is ready.

    @Override
    public void onTracksLoaded(ArrayList<Track> tracks, boolean isPlaylist) {
        // Both album panels hide before the loaded tracks replace the playlist and start playing.
        album.hidePanel();
        albumList.hidePanel();
        playTracks(TrackLists.copyTracks(tracks));
    }

    @Override
    public void onTrackAdded(Track track) {
    }

    @Override
    public void onDone() {
        album.hidePanel();
    }

    // ItemActionListener of the panels: closing a panel hides it.

    @Override
    public void onTitleClick(AnimatedPanel panel) {
    }

    @Override
    public void onIconClick(AnimatedPanel panel, int position) {
    }

    @Override
    public void onRefreshClick(AnimatedPanel panel, boolean show) {
    }

    @Override
    public void onPanelClosed(AnimatedPanel panel) {
        // Any panel that reports being closed is hidden here.
        panel.hidePanel();
    }

    // PlayListExportPanel.ExportListener

    /**
     * The playlist's tracks are copied into the album; replace drops the album's tracks first.
     */
    @Override
    public void onAlbumExport(Playlist selectedAlbum, boolean replace) {
        if (replace) {
            // With replace, the album's stored tracks are deleted before the copies are saved.
            database.deleteTracksOfAlbum(selectedAlbum.getId());
        }
        // Each track takes its groups along, ahead of it; the copies are linked by the playlist's
        // ids, then take the album's new ones.
        ArrayList<Track> order = new ArrayList<Track>();
        for (Track track : playbackOrder()) {
            // Take a track T whose parent is G1, whose parent is G0. at is the size before T, G1
            // is inserted at at, then G0 at the same place, giving G0, G1, T. The walk stops at
            // the first group already present, so a shared group appears once.
            int at = order.size();
            for (Track group = track.getParentTrack(); group != null && !order.contains(group);
                    group = group.getParentTrack()) order.add(at, group);
            order.add(track);
        }
        ArrayList<Track> tracks = TrackLists.copyTracks(order);
        TrackLists.relinkTracks(tracks);
        for (Track track : tracks) {
            // Every copy gets id -1, as the new playlist does before saveAlbum, and the album's id
            // in its track number.
            track.setId(-1L);
            track.setTrackNumber(selectedAlbum.getId());
        }
        // Two saves are needed: updateParentIds runs on the tracks as the first save left them,
        // and the second save stores the updated links.
        database.saveTracks(tracks, false);
        TrackLists.updateParentIds(tracks);
        database.saveTracks(tracks, true);
        // The album is marked not loaded and the album list is reloaded after the export.
        selectedAlbum.setLoaded(false);
        exportPanel.hidePanel();
        albumList.reloadAlbums();
    }

    @Override
    public void onNewAlbumExport(String name) {
        Playlist playlist = new Playlist();
        // The new album starts with id -1 and is saved before the export, which runs without
        // replace because it has no tracks to drop.
        playlist.setId(-1L);
        playlist.setName(name);
        database.saveAlbum(playlist);
        onAlbumExport(playlist, false);
    }

    // FileChoicePanel.FileChoiceListener

    @Override
    public void notifyTracksChosen(ArrayList<Track> tracks, boolean play, boolean replace, boolean isList) {
        fileChoice.hidePanel();
        // Chosen tracks either replace the playlist or go at its end; with play set, playback then
        // starts from the head of the new order.
        if (replace) {
            playList.replaceTracks(tracks, true);
        } else {
            playList.addTracksAtEnd(tracks);
        }
        if (play) playFirst();
        controlView.setPlaylistSize(playbackOrder().size());
    }

    @Override
    public void notifyFileAdded(DriveFile file) {
        ArrayList<DriveFile> files = new ArrayList<DriveFile>();
        // A single file goes through the same path as a list of files.
        files.add(file);
        notifyFilesAdded(files);
    }

    @Override
    public void notifyFilesAdded(ArrayList<DriveFile> files) {
        // The new tracks go in after the current selection and do not start playing.
        playList.insertAfterSelection(TrackLists.toTracks(files), false);
        controlView.setPlaylistSize(playbackOrder().size());
    }

    // SubtitleSettingPanel.SubtitleSettingListener

    @Override
    public void onCharsetChanged(String name) {
        // The parser reparses its subtitle, so a charset goes to it once the playing track's is read.
        if (subtitleRead) presenter.setSubtitleCharset(name);
    }

    @Override
    public void onFontColorChanged(int color) {
        // The style handlers forward each change straight to the presenter.
        presenter.setSubtitleTextColor(color);
    }

    @Override
    public void onBackgroundColorChanged(int color) {
        presenter.setSubtitleBackgroundColor(color);
    }

    @Override
    public void onFontSizeChanged(int size) {
        presenter.setSubtitleSize(size);
    }

    @Override
    public void onPaddingChanged(int padding) {
        presenter.setSubtitlePadding(padding);
    }

    @Override
    public void onTimeOffsetChanged(long offset) {
        // The new subtitle time offset is sent to the presenter through seekSubtitles.
        presenter.seekSubtitles(offset);
    }

    @Override
    public void onFileSelected(DriveFile file) {
        // A file picked in the subtitle panel is queued on the presenter.
        presenter.enqueue(file);
    }

    @Override
    public void onSubtitleSelected(FileSource file) {
        // A listed subtitle source is added to the presenter's playlist items.
        presenter.addPlaylistItem(file);
    }
}
