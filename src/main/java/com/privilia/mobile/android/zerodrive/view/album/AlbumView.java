/*
 * Shows one album as a tree of tracks and keeps it in step with the drives its folders come from.
 * The owner passes in a Playlist through addListener and wires listeners through the setters.
 * Events from the list, title bar, folder panel and arc menu come back into this class, which
 * edits the album and saves it through LibraryDatabase. Folder listings are requested through the
 * cloud store and answered in onFileListLoaded, whose branch depends on the mode field set just
 * before each request. Play starts a ResetSyncTask with this view as its listener; when a task
 * completes, pinned folders missing from the album are fetched one at a time before the playback
 * order goes to the playback listener.
 */
package com.privilia.mobile.android.zerodrive.view.album;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.privilia.mobile.android.util21.d.AnimatedPanel;
import com.privilia.mobile.android.util21.d.SimplePanel;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.comparator.FileComparator;
import com.privilia.mobile.android.zerodrive.comparator.TrackComparator;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.data.Playlist;
import com.privilia.mobile.android.zerodrive.data.Track;
import com.privilia.mobile.android.zerodrive.data.database.LibraryDatabase;
import com.privilia.mobile.android.zerodrive.listeners.FileActionListener;
import com.privilia.mobile.android.zerodrive.listeners.ItemActionListener;
import com.privilia.mobile.android.zerodrive.listeners.Refreshable;
import com.privilia.mobile.android.zerodrive.listeners.TrackListener;
import com.privilia.mobile.android.zerodrive.listeners.TrackRemoveListener;
import com.privilia.mobile.android.zerodrive.listeners.queue.TrackListCallback;
import com.privilia.mobile.android.zerodrive.sync.SyncTask;
import com.privilia.mobile.android.zerodrive.util.BitmapCache;
import com.privilia.mobile.android.zerodrive.util.ResetSyncTask;
import com.privilia.mobile.android.zerodrive.util.TrackLists;
import com.privilia.mobile.android.zerodrive.view.BackTitleView;
import com.privilia.mobile.android.zerodrive.view.arcmenu.ArcMenu;
import com.privilia.mobile.android.zerodrive.view.arcmenu.PromptView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class AlbumView extends GroupMenuBase implements TrackListCallback,
        Refreshable, ItemActionListener, TrackRemoveListener, SyncTask.SyncTaskListener,
        TrackListView.TrackListener, ArcMenu.OnArcMenuListener {

    private LibraryDatabase dataSource;
    private BackTitleView backTitleView;
    private Playlist album;
    private SimplePanel waitingView;
    private TrackListView trackListView;

    private AlbumCallback callback;
    private TrackListCallback playbackListener;
    private ItemActionListener fileListener;
    private TrackListener trackListener;
    private FileActionListener cloudStore;
    private TrackRemoveListener trackUpdater;
    private ResetSyncTask loadTask;
    private boolean loading = false;
    private FileComparator fileComparator = new FileComparator();
    private TrackComparator trackComparator = new TrackComparator();

    /**
     * Values of mode. Each request for a folder listing sets one of these first, so that
     * onFileListLoaded and onFileLoadFailed know what to do with the answer.
     */
    private final static int MODE_NONE = 0;
    private final static int MODE_ADD_TRACK = 1;
    private final static int MODE_EXPAND_TRACK = 2;
    private final static int MODE_OPEN_FILE = 3;

    private TrackFolderPanel folderView;
    /**
     * Folder whose listing is being fetched in the play chain; findNextTrack uses it as a cursor
     * into tracks.
     */
    private Track currentTrack;
    /**
     * Folder that onTrackAdded asked to expand; it is read when the listing arrives in
     * MODE_EXPAND_TRACK.
     */
    private Track pendingTrack;
    /**
     * Folder whose listing is being opened; while it is set, updateViewState may show the waiting
     * panel instead of an empty list.
     */
    private Track focusedTrack;

    private int mode = MODE_NONE;
    private ArcMenu arcMenu;

    private PromptView arcPrompt;

    /**
     * Ids handed to onItemSelected by the arc menu.
     */
    private static final int ITEM_ADD_TRACK = 1;
    private static final int ITEM_CREATE_GROUP = 2;

    /**
     * Icon ids passed to addIcon; onIconClick gets the same numbers back as its position.
     */
    private static final int BUTTON_PLAY = 0;
    private static final int BUTTON_EDIT = 1;
    private static final int BUTTON_DONE = 2;

    private boolean selectionMode = false;
    /**
     * Folders left to fetch in the current play chain, filled by refreshTracks after duplicates
     * are removed.
     */
    private ArrayList<Track> tracks = new ArrayList<Track>();

    /**
     * The order matters: initViews creates the wrappers that bindListeners and setSelectionMode
     * use. setSelectionMode(false) draws the first set of icons, and refreshAll runs with no album
     * yet, so the add prompt is shown.
     */
    public AlbumView(Context context, View view, LibraryDatabase dataSource) {
        super(context, view);
        this.dataSource = dataSource;
        initState();
        initViews();
        bindListeners();
        setSelectionMode(false);
        refreshAll();
    }

    /**
     * Returns the first entry in pool with the same name, or null. Only names are compared, not
     * drives, and lookingFor must have a non-null name.
     */
    private Track findMatchingTrack(ArrayList<Track> pool, Track lookingFor) {
        for (Track child : pool) {
            if (lookingFor.getName().equals(child.getName())) {
                return child;
            }
        }
        return null;
    }

    // Moves the tracks of source1 that have a same-named counterpart in source2 into the result,
    // drops those counterparts from source2 and maps each new folder to the existing one.
    private ArrayList<Track> mergeTracks(ArrayList<Track> source1, ArrayList<Track> source2, HashMap<Track, Track> trackMap) {
        // Each old track leaves pool once it is matched, so two new tracks with the same name pair
        // with different old tracks. Example: source1 [A, B], source2 [B2, C], where B2 has B's
        // name: the result is [B], source2 becomes [C], and if B is a folder trackMap maps B2 to
        // B. If either list is null, the result is empty and nothing is changed.
        ArrayList<Track> found;
        if (source1 != null && source2 != null) {
            ArrayList<Track> pool = new ArrayList<Track>();
            pool.addAll(source1);
            found = new ArrayList<Track>();
            ArrayList<Track> matched = new ArrayList<Track>();
            for (Track lookingFor : source2) {
                Track tr = findMatchingTrack(pool, lookingFor);
                if (tr != null) {
                    pool.remove(tr);
                    found.add(tr);
                    matched.add(lookingFor);
                    if (tr.isDirectory()) {
                        trackMap.put(lookingFor, tr);
                    }
                }
            }
            source2.removeAll(matched);
        } else {
            found = new ArrayList<Track>();
        }
        return found;
    }

    /**
     * While selection mode is on the list can be reordered, and the title bar shows only the Done
     * icon.
     */
    private void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        trackListView.setSortable(selectionMode);
        updateActionButtons();
    }

    /**
     * Matches on an equivalent drive plus an equal name. Every track in trackList needs a non-null
     * drive, which refreshTracks makes sure of by filtering.
     */
    private Track findEquivalentTrack(ArrayList<Track> trackList, Track track) {
        for (Track t : trackList) {
            if (t.getDrive().isEquivalentTo(track.getDrive()) && t.getName().equals(track.getName())) {
                return t;
            }
        }
        return null;
    }

    /**
     * Fired when the user picks add track on the arc menu.
     */
    private void notifyDone() {
        if (callback != null) {
            callback.onDone();
        }
    }

    /**
     * Asks the cloud store for a listing through onFileCopied. Callers set mode first, because
     * that decides how onFileListLoaded handles the answer. Like the other notify helpers, this
     * does nothing when no listener is set.
     */
    private void requestFileLoad(DriveFile track) {
        if (cloudStore != null) {
            cloudStore.onFileCopied(track);
        }
    }

    /**
     * Runs when a sync task completes. It announces every pinned track, then keeps only the drive
     * folders that are neither group headers nor already in the album. If none are left, the
     * playback order is published at once. Otherwise the folders are fetched one at a time through
     * loadNextTrack.
     */
    private void refreshTracks(ArrayList<Track> tracks) {

        for (Track track : tracks) {
            notifyTrackChanged(track);
        }

        ArrayList<Track> sourceList = new ArrayList<Track>();
        for (Track track : tracks) {
            if (track.getDrive() != null && !track.isGroupHeader() && track.isDirectory()) {
                if (!album.containsTrack(track)) {
                    sourceList.add(track);
                }
            }
        }

        if (sourceList.size() == 0) {
            showTracks(album.getPlaybackOrder(), true);
        } else {

            // Keep one folder per drive and name, preferring the one marked as preferred.
            ArrayList<Track> equivalentTracks = new ArrayList<Track>();

            // Example: two folders on equivalent drives named Music, the first not played and the
            // second played. The first is kept at first, then swapped for the second. If both are
            // played, or neither is, the first one found stays.
            for (Track t : sourceList) {
                Track equivalentTrack = findEquivalentTrack(equivalentTracks, t);
                if (equivalentTrack == null) {
                    equivalentTracks.add(t);
                } else {
                    if (t.getDrive().isEquivalentTo(equivalentTrack.getDrive()) && t.getName().equals(equivalentTrack.getName())) {
                        if (!equivalentTrack.isPlayed() && t.isPlayed()) {
                            equivalentTracks.remove(equivalentTrack);
                            equivalentTracks.add(t);
                        }
                    } else {
                        equivalentTracks.add(t);
                    }
                }
            }

            // Replaces any leftover list from an earlier run before the chain starts.
            this.tracks.clear();
            this.tracks.addAll(equivalentTracks);
            loadNextTrack();
        }

    }

    /**
     * The progress dialog is dismissed together with the hand-off, so with no playback listener
     * set both steps are skipped.
     */
    private void showTracks(ArrayList<Track> playbackOrder, boolean stopRefresh) {
        if (playbackListener != null) {
            playbackListener.onTracksLoaded(playbackOrder, stopRefresh);
            super.dismissProgress();
        }
    }

    /**
     * Sends the track to the cloud store through onFileMoved.
     */
    private void requestFileDelete(DriveFile track) {
        if (cloudStore != null) {
            cloudStore.onFileMoved(track);
        }
    }

    /**
     * Collects the pinned folders on a drive equivalent to the file's drive and with the same
     * name. More than one can match, and onFileListLoaded merges the listing into each of them.
     */
    private ArrayList<Track> findTracksForFile(DriveFile file) {
        ArrayList<Track> fileTracks = new ArrayList<Track>();
        for (Track t : album.getPinnedTracks()) {
            if (t.isDirectory()) {
                if (t.getDrive() != null) {
                    if (t.getDrive().isEquivalentTo(file.getDrive())) {
                        if (t.getName().equals(file.getName())) {
                            fileTracks.add(t);
                        }
                    }
                }
            }
        }
        return fileTracks;
    }

    private void notifyPageClosed() {
        if (fileListener != null) {
            fileListener.onPanelClosed(this);
        }
    }

    /**
     * Runs before the views are built; fileComparator sorts every listing that arrives in
     * onFileListLoaded.
     */
    private void initState() {
        fileComparator.setSortMode(1);
    }

    /**
     * Forwards the track to the track listener's onTrackSelected, once for each track loaded or
     * refreshed.
     */
    private void notifyTrackChanged(Track track) {
        if (trackListener != null) {
            trackListener.onTrackSelected(track);
        }
    }

    private void notifyTrackSelected(Track track) {
        if (trackUpdater != null) {
            trackUpdater.onTrackPicked(track);
        }
    }

    /**
     * The track must have a drive. The progress text is the AlbumGetFileListWithAccountName format
     * filled with account name, drive display name and path, in that order. The listing request
     * follows the progress dialog.
     */
    private void promptTrackLoad(Track track) {
        Drive drive = track.getDrive();
        String account = drive.getDefaultName(context);
        String driveName = drive.getDisplayName(context);
        String msg = context.getResources().getString(R.string.AlbumGetFileListWithAccountName);
        String header = String.format(msg, account, driveName, track.getPath());
        super.showProgress(header);
        requestFileLoad(track);
    }

    /**
     * Builds a display list from the album's own data and sends it to the playback listener
     * without ending the refresh. Example: folder F with ordered children [a, b] gives [F', a',
     * b'], where each entry is a copy and F' has duration -1. A folder with no children shows
     * nothing. A plain track shows only its own copy.
     */
    private void expandTrack(Track track) {

        ArrayList<Track> newTracks = new ArrayList<Track>();

        if (track.isDirectory()) {
            ArrayList<Track> children = album.getOrderedTracks(track);
            if (children == null || children.size() == 0) {
                return;
            }
            // Copies are used so that setting the duration and relinking leave the album's own
            // tracks unchanged.
            newTracks.addAll(TrackLists.copyTracks(children));
            Track pseudo = TrackLists.copyTrack(track);
            pseudo.setDuration(-1);
            newTracks.add(0, pseudo);
            TrackLists.relinkTracks(newTracks);
        } else {
            Track pseudo = TrackLists.copyTrack(track);
            pseudo.setDuration(-1);
            newTracks.add(pseudo);
        }

        showTracks(newTracks, false);

    }

    /**
     * The folder panel starts hidden and is shown only once a non-header track is selected. The
     * prompt lists four actions under its header.
     */
    private void initViews() {
        backTitleView = new BackTitleView(context, view.findViewById(R.id.AlbumBackTitleView));
        backTitleView.setIcon(R.drawable.ic_album_white_36dp);
        backTitleView.setTitleRes(R.string.AlbumDetail);
        backTitleView.setRefreshVisible(false);

        waitingView = new SimplePanel(context, view.findViewById(R.id.AblumWaitingLinearLayout));
        folderView = new TrackFolderPanel(context, view.findViewById(R.id.AlbumTrackFolderView));
        folderView.hidePanel();

        trackListView = new TrackListView(context, view.findViewById(R.id.AlbumTrackListLinearLayout));

        arcMenu = (ArcMenu) view.findViewById(R.id.AlbumExpendArcMenu);
        arcMenu.setHintViewImageResource(R.drawable.ic_add_white_48dp);

        arcPrompt = new PromptView(context, view.findViewById(R.id.AlbumPrompLinearLayout));
        arcPrompt.setPrompt(R.string.AlbumPromptClick, R.drawable.new_track_48dp, R.string.AlbumPromptAddMediaFile);
        arcPrompt.addItem(R.drawable.ic_play_arrow_white_48dp, R.string.AlbumPromptPlay);
        arcPrompt.addItem(R.drawable.new_track_48dp, R.string.AlbumPromptAddMediaFile);
        arcPrompt.addItem(R.drawable.ic_library_add_white_48dp, R.string.CreateGroup);
        arcPrompt.addItem(R.drawable.ic_edit_white_48dp, R.string.AlbumPromptEdit);

    }

    /**
     * This view registers itself for every event from its child views, which is why it implements
     * so many listener interfaces.
     */
    private void bindListeners() {
        backTitleView.setListener(this);
        trackListView.setCallback(this);
        trackListView.setTrackListener(this);
        trackListView.setItemCallback(this);
        trackListView.setPickListener(this);
        folderView.setTrackFolderListener(this);
        arcMenu.setOnArcMenuListener(this);
    }

    private void refreshAll() {
        updateViewState();
        updatePromptVisibility();
    }

    /**
     * The prompt is shown only while there is no album or the album has no tracks.
     */
    private void updatePromptVisibility() {
        if (album == null || album.getTracks().size() <= 0) {
            arcPrompt.showPanel();
        } else {
            arcPrompt.hidePanel();
        }
    }

    /**
     * Clears the icons and rebuilds them from the current state each time, so it can be called
     * after any change.
     */
    private void updateActionButtons() {

        backTitleView.clearIcons();

        if (selectionMode) {
            backTitleView.addIcon(BUTTON_DONE, R.drawable.ic_done_white_48dp);
            super.hideMenu(arcMenu);
        } else {

            if (trackListView.isRoot()) {
                if (album != null && album.getTracks().size() > 0) {
                    backTitleView.addIcon(BUTTON_PLAY, R.drawable.ic_play_arrow_white_48dp);
                }
            }

            // Below the root the first row is the folder itself and is not counted.
            int size = trackListView.getTrackCount();
            // Example: inside a folder with three children the list holds four rows, so size is 3
            // and Edit is shown; an empty folder gives 0 and no Edit.
            if (!trackListView.isRoot()) {
                size--;
            }
            if (size > 0) {
                backTitleView.addIcon(BUTTON_EDIT, R.drawable.ic_edit_white_48dp);
            }

            // The arc menu for adding tracks or groups appears only where the list reports that
            // its boundary has been reached.
            if (trackListView.isBoundaryReached()) {
                super.updateMenu(arcMenu, true, true);
            } else {
                super.hideMenu(arcMenu);
            }

        }

    }

    @Override
    public void onRefresh() {
        updateActionButtons();
    }

    @Override
    public void onTitleClick(AnimatedPanel panel) {

    }

    /**
     * Play shows the waiting state and starts a new ResetSyncTask; its completion leads to
     * refreshTracks.
     */
    @Override
    public void onIconClick(AnimatedPanel panel, int position) {
        switch (position) {
            case BUTTON_PLAY:
                super.showWaiting(false);
                startLoad();
                break;
            case BUTTON_EDIT:
                setSelectionMode(true);
                break;
            case BUTTON_DONE:
                setSelectionMode(false);
                break;
        }
    }

    /**
     * Switching the toggle on focuses the current track and asks for its listing in
     * MODE_OPEN_FILE; updateViewState runs first, so the waiting panel can appear while the list
     * is empty. Switching it off sends the track to the cloud store's onFileMoved and clears the
     * focus.
     */
    @Override
    public void onRefreshClick(AnimatedPanel panel, boolean toggled) {
        Track current = trackListView.getCurrentTrack();
        if (toggled) {
            focusedTrack = current;
            updateViewState();
            mode = MODE_OPEN_FILE;
            requestFileLoad(current);
        } else {
            requestFileDelete(current);
            focusedTrack = null;
            updateViewState();
        }
        backTitleView.setRefreshing(toggled);
    }

    /**
     * Each listener below is optional, and every notify helper checks for null before calling it.
     */
    public void setCallback(AlbumCallback callback) {
        this.callback = callback;
    }

    public void setPlaybackListener(TrackListCallback callback) {
        this.playbackListener = callback;
    }

    public void setFileListener(ItemActionListener callback) {
        this.fileListener = callback;
    }

    public void setTrackListener(TrackListener trackListener) {
        this.trackListener = trackListener;
    }

    public void setCloudStore(FileActionListener cloudStore) {
        this.cloudStore = cloudStore;
    }

    public void setTrackUpdater(TrackRemoveListener trackUpdater) {
        this.trackUpdater = trackUpdater;
    }

    /**
     * Every failure shows the failure dialog. Only in MODE_OPEN_FILE is the focus cleared; mode
     * and any progress dialog stay as they are.
     */
    public void onFileLoadFailed(DriveFile file) {
        super.configureDialog(0, 0, R.string.AlbumGetFileListFailure);
        switch (mode) {
            case MODE_OPEN_FILE:
                focusedTrack = null;
                updateViewState();
                break;

        }
    }

    /**
     * The listing is first cut down to playable files and sorted, so tracks are built in
     * comparator order. In every branch, a listed folder counts as the same as a track when
     * lastAccess and name both match.
     */
    public void onFileListLoaded(DriveFile parent, ArrayList<DriveFile> children) {

        children = TrackLists.filterPlayableFiles(children);
        Collections.sort(children, fileComparator);

        switch (mode) {
            case MODE_ADD_TRACK:

                Track oldFocused = trackListView.getCurrentTrack();

                // The new tracks are saved, their parent ids are updated, and they are saved again
                // with the other flag, so the stored rows hold the updated parent ids.
                ArrayList<Track> newTracks = TrackLists.buildTracks(album.getId(), currentTrack, parent, children);
                dataSource.saveTracks(newTracks, false);
                TrackLists.updateParentIds(newTracks);
                dataSource.saveTracks(newTracks, true);
                album.addAllTracks(newTracks);

                super.dismissProgress();
                // Moves the play chain on. This either asks for the next folder or publishes the
                // playback order and sets mode back to MODE_NONE.
                loadNextTrack();

                if (oldFocused != null) {
                    if (oldFocused.isDirectory() && oldFocused.getLastAccess() == parent.getLastAccess()) {
                        if (oldFocused.getName().equals(parent.getName())) {
                            album.getTracksByParent(oldFocused.getId());
                            trackListView.refreshList();
                        }
                    }
                }

                // A focused folder is released as soon as its own listing has been merged.
                if (focusedTrack != null) {
                    if (focusedTrack.getLastAccess() == parent.getLastAccess()) {
                        if (focusedTrack.getName().equals(parent.getName())) {
                            focusedTrack = null;
                            updateViewState();
                        }
                    }
                }

                break;

            case MODE_EXPAND_TRACK:

                // Existing children that are still present come first, followed by the new ones.
                HashMap<Track, Track> trackMap = new HashMap<Track, Track>();
                // Example: old children [A, B] and a listing with B and C give kept [B], brand-new
                // [C] and the combined list [B, C]. A is not in the combined list.
                ArrayList<Track> oldChildren = album.getTracksByParent(pendingTrack.getId());
                newTracks = TrackLists.buildTracks(album.getId(), pendingTrack, parent, children);
                ArrayList<Track> ghostTracks = mergeTracks(oldChildren, newTracks, trackMap);
                Collections.sort(ghostTracks, trackComparator);

                ArrayList<Track> temp = new ArrayList<Track>();
                temp.addAll(newTracks);
                newTracks.addAll(0, ghostTracks);

                // Only the first brand-new track whose parent was replaced by a kept folder is
                // pointed at the kept one; the loop stops there.
                for (Track track : temp) {
                    if (track.getParentTrack() == null) {
                        continue;
                    }
                    Track parentFound = trackMap.get(track.getParentTrack());
                    if (parentFound != null) {
                        track.setParentTrack(parentFound);
                        break;
                    }
                }

                // Only the brand-new tracks get the first save. Parent ids, indexes and tree links
                // are then rebuilt over the combined list, which is saved and added to the album.
                dataSource.saveTracks(temp, false);
                TrackLists.updateParentIds(newTracks);
                TrackLists.reindexTracks(newTracks);
                TrackLists.rebuildTree(newTracks);
                dataSource.saveTracks(newTracks, true);
                album.addAllTracks(newTracks);

                // The album now holds the children, so expandTrack can show them from memory.
                expandTrack(pendingTrack);
                super.dismissProgress();

                break;
            case MODE_OPEN_FILE:
                // Repeats the expand merge for each pinned folder that matches the listed file.
                // Here only the brand-new tracks are added to the album.
                ArrayList<Track> fileTracks = findTracksForFile(parent);
                for (Track force : fileTracks) {

                    trackMap = new HashMap<Track, Track>();
                    oldChildren = album.getTracksByParent(force.getId());
                    newTracks = TrackLists.buildTracks(album.getId(), force, parent, children);
                    ghostTracks = mergeTracks(oldChildren, newTracks, trackMap);
                    Collections.sort(ghostTracks, trackComparator);

                    temp = new ArrayList<Track>();
                    temp.addAll(newTracks);
                    newTracks.addAll(0, ghostTracks);

                    for (Track track : temp) {
                        if (track.getParentTrack() == null) {
                            continue;
                        }
                        Track parentFound = trackMap.get(track.getParentTrack());
                        if (parentFound != null) {
                            track.setParentTrack(parentFound);
                            break;
                        }
                    }

                    dataSource.saveTracks(temp, false);
                    TrackLists.updateParentIds(newTracks);
                    TrackLists.reindexTracks(newTracks);
                    TrackLists.rebuildTree(newTracks);
                    dataSource.saveTracks(newTracks, true);
                    album.addAllTracks(temp);

                }

                Track current = trackListView.getCurrentTrack();
                if (current != null) {
                    if (current.isDirectory() && current.getLastAccess() == parent.getLastAccess()) {
                        if (current.getName().equals(parent.getName())) {
                            album.getTracksByParent(current.getId());
                            trackListView.refreshList();
                        }
                    }
                }

                if (focusedTrack != null) {
                    if (focusedTrack.getLastAccess() == parent.getLastAccess()) {
                        if (focusedTrack.getName().equals(parent.getName())) {
                            focusedTrack = null;
                            updateViewState();
                        }
                    }
                }

                break;
        }

    }

    /**
     * A null track or a group header hides the folder panel and the refresh toggle. A folder the
     * album already holds only refreshes the list; a folder it lacks becomes focused, and its
     * listing is requested in MODE_OPEN_FILE.
     */
    @Override
    public void onTrackSelected(Track track) {

        if (track == null) {
            folderView.hidePanel();
            backTitleView.setRefreshVisible(false);
        } else {
            if (track.isGroupHeader()) {
                folderView.hidePanel();
                backTitleView.setRefreshVisible(false);
                trackListView.refreshList();
            } else {
                folderView.showPanel();
                backTitleView.setRefreshVisible(true);
                if (track.isDirectory()) {
                    folderView.setTrack(track);
                    if (album.containsTrack(track)) {
                        trackListView.refreshList();
                    } else {
                        focusedTrack = track;
                        trackListView.refreshList();
                        mode = MODE_OPEN_FILE;
                        requestFileLoad(track);
                    }
                }
                updateViewState();
            }
        }

        updateActionButtons();
    }

    /**
     * Handles the group name dialog. A null track creates a group header, stored at the top level
     * (parent -1) or under the current track. A track that is not null is only renamed, and only
     * its name changes.
     */
    @Override
    protected void onTrackNamed(Track track, String fileName) {
        Track root = trackListView.getCurrentTrack();
        if (track == null) {
            track = new Track();
            track.setDirectory(true);
            track.setGroupHeader(true);
            // The album id goes into the track number, and below the root the parent id goes into
            // the duration, the same field addFilesToAlbum uses for parent ids.
            track.setTrackNumber(album.getId());
            track.setName(fileName);
            track.setTitle(fileName);
            if (root == null) {
                ArrayList<Track> pl = album.getTracksByParent(-1);
                pl.add(track);
                TrackLists.reindexTracks(pl);
            } else {
                track.setDuration(root.getId());
                track.setParentTrack(root);
                Track curTrack = trackListView.getRootTrack();
                // The sibling list for the new group comes from the list's root track, while the
                // parent link above uses the current track.
                ArrayList<Track> pl = album.getTracksByParent(curTrack.getId());
                pl.add(track);
                TrackLists.reindexTracks(pl);
            }
            dataSource.saveTrack(track, false);
            album.addTrack(track);
        } else {
            track.setName(fileName);
            dataSource.saveTrack(track, true);
        }
        trackListView.refreshList();
        refreshAll();
        updateActionButtons();
    }

    /**
     * Switching to a different Playlist object clears the focus. Tracks are read from the database
     * only the first time an album is shown, because the loaded flag is set before the read.
     */
    public void addListener(Playlist album) {
        if (album != null) {
            if (this.album != album) {
                focusedTrack = null;
            }
            backTitleView.setTitle(album.getName());
            this.album = album;
            if (!album.isLoaded()) {
                album.setLoaded(true);
                ArrayList<Track> tracks = dataSource.getTracksByAlbum(album.getId());
                for (Track track : tracks) {
                    notifyTrackChanged(track);
                }
                TrackLists.relinkTracks(tracks);
                album.setTracks(tracks);
            }
            trackListView.addListener(album);
            trackListView.refreshList();
            refreshAll();
            updateActionButtons();
        }
    }

    public void setTrackFilter(BitmapCache imageFilter) {
        trackListView.setFilter(imageFilter);
    }

    @Override
    public void onTaskStarted(SyncTask task) {

    }

    /**
     * trackCount is not used; the pinned tracks are checked again whatever the task reports.
     */
    @Override
    public void onTaskCompleted(SyncTask task, int trackCount) {
        refreshTracks(album.getPinnedTracks());
    }

    @Override
    public void onTaskProgress(SyncTask task, int progress, int max) {

    }

    /**
     * New tracks go under the current track, or at the top level (parent id -1) when there is
     * none. The parent id is also written into each track's duration. After that the whole sibling
     * list is reindexed and saved, so earlier siblings get their positions saved again too.
     */
    public void addFilesToAlbum(ArrayList<DriveFile> selected) {

        Track selectedTrack = trackListView.getCurrentTrack();
        long parentId;

        if (selectedTrack == null) {
            parentId = -1;
        } else {
            parentId = selectedTrack.getId();
        }

        for (DriveFile file : selected) {
            Track newTrack = TrackLists.createTrack(album.getId(), file);
            newTrack.setParentTrack(selectedTrack);
            newTrack.setDuration(parentId);
            album.addTrack(newTrack);
        }

        ArrayList<Track> trackList = album.getTracksByParent(parentId);
        TrackLists.reindexTracks(trackList);
        dataSource.saveTracks(trackList, true);

        trackListView.refreshList();
        refreshAll();
        updateActionButtons();

    }

    @Override
    public void onTracksLoaded(ArrayList<Track> newTracks, boolean stopRefresh) {

    }

    /**
     * Saves the order of the list after the user drags tracks in selection mode; fromRoot is not
     * used.
     */
    @Override
    public void onListChanged(boolean fromRoot, ArrayList<Track> root) {
        dataSource.updateTrackSorts(root);
    }

    @Override
    public void onPanelClosed(AnimatedPanel animatedPanel) {
        notifyPageClosed();
    }

    @Override
    public void onTrackPicked(Track folder) {
        notifyTrackSelected(folder);
    }

    @Override
    public void onTaskFinished(SyncTask task) {

    }

    /**
     * Steps back one level on each call: it leaves selection mode, else clears the focus, else
     * asks the list. When the list can close at its boundary, the folder panel's edits are saved
     * before the panel hides. It returns false only when the list cannot close; then the focus is
     * cleared.
     */
    @Override
    public boolean isClosable() {

        boolean close = true;

        if (selectionMode) {
            setSelectionMode(false);
        } else {
            if (focusedTrack != null) {
                focusedTrack = null;
                updateViewState();
            } else {

                if (trackListView.isClosable()) {
                    if (trackListView.isBoundary()) {
                        folderView.applyToTrack();
                        dataSource.saveTrack(folderView.getTrack(), true);
                        folderView.hidePanel();
                        backTitleView.setRefreshVisible(false);
                        updateActionButtons();
                    }
                } else {
                    focusedTrack = null;
                    updateViewState();
                    close = false;
                }

            }
        }

        return close;

    }

    /**
     * Moves the cursor one step. Example: with tracks [X, Y], a null current gives X, X gives Y
     * and Y gives null. A current track not in the list has index -1 and so also gives X.
     */
    private Track findNextTrack() {
        Track track = null;
        if (tracks.size() == 0) {
            track = null;
        } else {
            if (currentTrack == null) {
                track = tracks.get(0);
            } else {
                int index = tracks.indexOf(currentTrack);
                index++;
                if (index < tracks.size()) {
                    track = tracks.get(index);
                } else {
                    track = null;
                }
            }
        }
        return track;
    }

    /**
     * A track with duration -1 that the album does not hold needs its listing first, so it is
     * fetched in MODE_EXPAND_TRACK. Any other track is expanded from data already in the album.
     */
    @Override
    public void onTrackAdded(Track track) {

        if (track.getDuration() == -1 && !album.containsTrack(track)) {
            mode = MODE_EXPAND_TRACK;
            pendingTrack = track;
            promptTrackLoad(pendingTrack);
        } else {
            expandTrack(track);
        }

    }

    @Override
    public void onTaskCancelled(SyncTask task) {

    }

    /**
     * Opens the group dialog with an existing track, so the name it returns reaches onTrackNamed
     * as a rename.
     */
    @Override
    public void onTrackOpened(Track track) {
        super.showGroupDialog(track);
    }

    /**
     * cancel(true) lets the running task be interrupted; the reference is dropped either way, so a
     * second call does nothing.
     */
    private void cancelLoad() {
        if (loadTask != null) {
            if (!loadTask.isCancelled()) {
                loadTask.cancel(true);
            }
        }
        loadTask = null;
    }

    @Override
    public void destroy() {

        cancelLoad();

    }

    /**
     * The arc menu is collapsed before the action runs. A null track opens the group dialog for a
     * new group.
     */
    @Override
    public void onItemSelected(int item) {

        arcMenu.setExpanded(false);

        switch (item) {
            case ITEM_ADD_TRACK:
                notifyDone();
                break;
            case ITEM_CREATE_GROUP:
                super.showGroupDialog(null);
                break;
        }
    }

    /**
     * The row is deleted from the database first. For a group header, its children are deleted
     * from the playlist and taken out of the album. Other tracks are taken out of the in-memory
     * album only when their duration is -1.
     */
    @Override
    public void onTrackRemoved(Track track) {
        dataSource.deleteTrack(album.getId(), track.getId());
        if (track.isGroupHeader()) {
            ArrayList<Track> children = album.getChildTracks(track.getId());
            for (Track child : children) {
                dataSource.deletePlaylistTrack(child);
            }
            album.removeAllTracks(children);
        } else {
            if (track.getDuration() == -1) {
                album.removeTrack(track);
            }
        }
    }

    /**
     * Each call starts a new task on the shared thread pool, and its reference is kept so that
     * destroy can cancel it.
     */
    private void startLoad() {
        loadTask = new ResetSyncTask(this);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called from refreshTracks to start the chain and again after each listing is merged. It ends
     * in MODE_NONE once the cursor runs past the last folder.
     */
    private void loadNextTrack() {
        currentTrack = findNextTrack();
        if (currentTrack == null) {
            mode = MODE_NONE;
            showTracks(album.getPlaybackOrder(), true);
        } else {
            mode = MODE_ADD_TRACK;
            promptTrackLoad(currentTrack);
        }
    }

    @Override
    public void onBackRequested() {
        isClosable();
    }

    /**
     * The waiting panel replaces the list only when a folder is focused, a current track exists
     * and the list is empty. In every other case the list is shown and the refreshing state is
     * cleared.
     */
    private void updateViewState() {

        Track track = trackListView.getCurrentTrack();

        if (focusedTrack != null && track != null) {

            if (focusedTrack != null) {
                backTitleView.setRefreshing(track.isDirectory());
                if (trackListView.getTrackCount() == 0) {
                    waitingView.showPanel();
                    trackListView.hidePanel();
                } else {
                    waitingView.hidePanel();
                    trackListView.showPanel();
                }
            } else {
                backTitleView.setRefreshing(false);
                waitingView.hidePanel();
                trackListView.showPanel();
            }

        } else {
            backTitleView.setRefreshing(false);
            waitingView.hidePanel();
            trackListView.showPanel();
        }

    }

    /**
     * Implemented by the owner, which is told when the user picks add track from the arc menu.
     */
    public interface AlbumCallback {

        void onDone();

    }

}
