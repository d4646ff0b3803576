/*
 * Shows the playlist as a drag-sortable list that can hold group folders, and keeps the database
 * and the play queues in step with each edit. The master list `tracks` is stored through
 * LibraryDatabase. refreshList shows the children of currentFolder, and rebuildPlayable derives
 * the sorted visibleTracks and the filtered playableTracks from it. Edits such as insert, drop,
 * remove, rename and clear change `tracks`, persist them, then refresh the list, menu and queues.
 * Background SyncTask2 jobs load missing thumbnails and prefetch the next playable track, and
 * completion callbacks tell them apart by identity. requestShow arms a timer whose finish hides
 * the panel, scrolling holds it back and idle scrolling restarts it.
 */
package com.privilia.mobile.android.zerodrive.view.album;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.privilia.mobile.android.util21.PathFile;
import com.privilia.mobile.android.util21.StepAnimator;
import com.privilia.mobile.android.util21.d.AnimatedPanel;
import com.privilia.mobile.android.util21.d.AnimationType;
import com.privilia.mobile.android.util21.dialog.ConfirmDialog;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.adapter2.TrackAdapter;
import com.privilia.mobile.android.zerodrive.comparator.TrackComparator;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.data.Track;
import com.privilia.mobile.android.zerodrive.data.database.LibraryDatabase;
import com.privilia.mobile.android.zerodrive.listeners.DriveListener;
import com.privilia.mobile.android.zerodrive.listeners.ItemActionListener;
import com.privilia.mobile.android.zerodrive.listeners.TrackListener;
import com.privilia.mobile.android.zerodrive.sync.SyncTask;
import com.privilia.mobile.android.zerodrive.sync.SyncTask2;
import com.privilia.mobile.android.zerodrive.util.AppConfig;
import com.privilia.mobile.android.zerodrive.util.BitmapCache;
import com.privilia.mobile.android.zerodrive.util.MediaFileHelper;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;
import com.privilia.mobile.android.zerodrive.util.TaskFactory;
import com.privilia.mobile.android.zerodrive.util.TrackLists;
import com.privilia.mobile.android.zerodrive.view.BackTitleView;
import com.privilia.mobile.android.zerodrive.view.arcmenu.ArcMenu;
import com.privilia.mobile.android.zerodrive.view.arcmenu.PromptView;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * Acts as its own listener for the list, adapter, timer, tasks, title bar and arc menu;
 * bindListeners wires these up.
 */
public class PlayListView extends GroupMenuBase
		implements OnScrollListener, OnItemClickListener, StepAnimator.Listener,
		com.mobeta.android.dslv.DragSortListView.DropListener,
		com.mobeta.android.dslv.DragSortListView.DragListener,
		com.mobeta.android.dslv.DragSortListView.RemoveListener, TrackAdapter.TrackActionListener,
		ItemActionListener, SyncTask.SyncTaskListener,
		ArcMenu.OnArcMenuListener {

	/**
	 * Ids given to titleView.addIcon and passed back as `position` in onIconClick; updateMenu adds
	 * a changing subset, so they are ids and not slot indexes.
	 */
	private static final int MenuItemEdit = 0x00;
	private static final int MenuItemOk = 0x01;
	private static final int MenuItemRemove = 0x02;
	private static final int MenuItemAlbumList = 0x03;
	private static final int MenuItemSaveToAlbum = 0x04;

	/**
	 * Outgoing events; each notify helper skips the call when no listener is set.
	 */
	public interface PlayListListener
	{
		public void onTrackPlay(Track track);
		public void onTrackOpen(Track track);
		public void onTrackSelected(Track track, boolean hide);
		public void onCleared();
		public void onAddFiles();
		public void onSaveToAlbum();
		public void onShowAlbumList();
		public void onClosed();
	}

	private PromptView promptMenu;

	private BackTitleView titleView;
	private DragSortListView dragList;
	private TrackAdapter adapter;
	private ArcMenu arcMenu;
	private TrackComparator sortOrder = new TrackComparator();

	private boolean dragMode = false;
	/**
	 * Set by drag and cleared by drop; while it is true, refreshAdapter skips notifyDataSetChanged
	 * so a drag in progress is not redrawn.
	 */
	private boolean dragMoved = false;
	/**
	 * Set by requestShow and cleared by onFinish or onPanelClosed; scheduleShow does nothing while
	 * it is false.
	 */
	private boolean showPending;

    /**
     * Its onFinish callback is what hides the panel after requestShow.
     */
    private StepAnimator delayTimer = new StepAnimator(1000L);
	/**
	 * Null means the root level; otherwise the folder whose children are listed.
	 */
	private Track currentFolder;
	/**
	 * Row that refreshList puts at index 0 while a folder is open, positioned at that folder's
	 * index.
	 */
	private Track headerTrack = new Track(true);

	/**
	 * Set by requestRefresh; loadMissingIcons clears it when it starts a pass, and onTaskCompleted
	 * starts another pass if it was set again meanwhile.
	 */
	private boolean refreshPending = false;

	private SyncTask2 fileTask;
	/**
	 * The prefetch task and its target; a non-null nextTrack means a prefetch is running and
	 * blocks startPrefetch.
	 */
	private SyncTask2 nextTask;
	private Track nextTrack;
	/**
	 * Non-null while thumbnails load; loadMissingIcons starts nothing while it is set.
	 */
	private SyncTask2 iconTask;

	/**
	 * Every playlist entry, folders and their children alike, in stored order.
	 */
	private ArrayList<Track> tracks = new ArrayList<Track>();
	/**
	 * Media tracks of `tracks`, sorted by sortOrder; rebuilt by rebuildPlayable.
	 */
	private ArrayList<Track> visibleTracks = new ArrayList<Track>();
	/**
	 * Cached shuffle order built by selectPlayback; clearShuffle empties it and rebuildPlayable
	 * calls clearShuffle.
	 */
	private ArrayList<Track> shuffledTracks = new ArrayList<Track>();
	/**
	 * Prefetch candidates; onTaskCompleted removes each entry once its prefetch succeeds or fails.
	 */
	private ArrayList<Track> playableTracks = new ArrayList<Track>();

	private Random random = new Random();

	private TrackFolderPanel folderView;
	private DriveListener dataListener;
	private PlayListListener playListListener;
	private LibraryDatabase trackStore;
	private TrackListener trackSaver;

	/**
	 * The adapter must exist before initViews attaches it to the list, and listeners are bound
	 * only after the views exist; refreshControls runs last, and with `tracks` still empty it
	 * shows the prompt.
	 */
	public PlayListView(Context context, View resource, LibraryDatabase store)
	{
		super(context, resource);

		trackStore = store;

		initAdapter();
		initViews();
		bindListeners();
		refreshControls();
	}

	/**
	 * Collects non-folder tracks on pinned drives that are not cached and have no thumbnail file
	 * yet, and hands them to one type-12 task sized to the list icon dimensions. It returns early
	 * when offline or while an icon task runs.
	 */
	private void loadMissingIcons()
	{
		if (!AppConfig.networkConnected)
			return;

		if (iconTask != null)
			return;

		// Cleared before scanning, so a requestRefresh that arrives during this pass triggers one
		// more pass after completion.
		refreshPending = false;

		ArrayList<DriveFile> files = new ArrayList<DriveFile>();

		for (Track track : tracks)
		{
			if (track.isExpanded() || track.isDirectory()) continue;

			Drive drive = track.getDrive();

			if (drive == null || !drive.isPinned()) continue;

			if (track.isCached()) continue;

			PathFile thumb = StorageUtils.getThumbnailFile(track, false);

			if (thumb == null || thumb.exists()) continue;

			files.add(track);
		}

		// With nothing missing no task starts and iconTask stays null.
		if (files.isEmpty()) return;

		// task type 12, sized to the list item icons
		SyncTask2 task = TaskFactory.newSyncTask(12, this);

		int iconWidth = (int) context.getResources().getDimension(R.dimen.FileItemIconWidth);
		int iconHeight = (int) context.getResources().getDimension(R.dimen.FileItemIconHeight);

		task.setThumbWidth(iconWidth);
		task.setThumbHeight(iconHeight);
		task.setFiles(files);
		iconTask = task;

		// Started on the thread pool executor, so it can run alongside the prefetch task.
		iconTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Keeps one prefetch in flight. nextTrack stays set until onTaskCompleted or cancelTasks
	 * clears it, so repeated calls do nothing until then.
	 */
	private void startPrefetch()
	{
		if (nextTrack != null)
			return;

		if (!AppConfig.networkConnected)
		{
			nextTrack = null;
			nextTask = null;
			return;
		}

		if (nextTrack != null)
			return;

		// nextTrack is null at this point, so the search begins at the start of playableTracks.
		Track next = findNextPlayable();

		if (next == null)
		{
			nextTrack = null;
			nextTask = null;
			return;
		}

		nextTrack = next;
		// A type-32 task picked for the track's drive; its result arrives in the nextTask branch
		// of onTaskCompleted.
		nextTask = TaskFactory.syncTaskFor(next.getDrive(), 32, this);
		nextTask.setFile(next);
		nextTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Searches playableTracks in a circle, starting just after nextTrack and wrapping round, for
	 * the first track that is not excluded, is on a pinned drive, and is not hidden, not deleted
	 * and playable. With 5 entries and nextTrack at index 2, it checks 3 and 4, then 0, 1 and 2.
	 * When nextTrack is null or absent, indexOf gives -1, so start is 0 and the second loop is
	 * empty.
	 */
	private Track findNextPlayable()
	{
		if (playableTracks.size() == 0)
			return null;

		int start = 0;

		if (nextTrack != null)
			start = playableTracks.indexOf(nextTrack) + 1;

		for (int i = start, j = playableTracks.size(); i < j; i++)
		{
			Track t = playableTracks.get(i);

			if (t.isExcluded()) continue;

			Drive d = t.getDrive();

			if (d == null || !d.isPinned()) continue;

			if (t.isHidden()) continue;

			if (!t.isPlayable()) continue;

			if (t.isDeleted()) continue;

			return t;
		}

		for (int i = 0; i < start; i++)
		{
			Track t = playableTracks.get(i);

			if (t.isExcluded()) continue;

			Drive d = t.getDrive();

			if (d == null || !d.isPinned()) continue;

			if (t.isHidden()) continue;

			if (!t.isPlayable()) continue;

			if (t.isDeleted()) continue;

			return t;
		}

		return null;
	}

	/**
	 * Lists the children of currentFolder (the root when it is null), prepends the back row inside
	 * a folder, then scrolls to the top.
	 */
	private void refreshList()
	{
		ArrayList<Track> list = TrackLists.childrenOf(currentFolder, tracks);

		if (currentFolder != null)
		{
			headerTrack.setPosition(currentFolder.getIndex());
			list.add(0, headerTrack);
		}

		adapter.setTracks(list);
		refreshAdapter();

		dragList.setSelection(0);
	}

	/**
	 * The filter repeats the tests of findNextPlayable except the drive check. The shuffle is
	 * dropped because the queue it ordered may have changed. startPrefetch at the end does nothing
	 * while a prefetch is already running.
	 */
	private void rebuildPlayable()
	{
		visibleTracks.clear();

		visibleTracks.addAll(TrackLists.sortMediaTracks(tracks, sortOrder));

		clearShuffle();

		ArrayList<Track> items = new ArrayList<Track>();

		for (Track track : visibleTracks)
		{
			if (track.isExcluded()) continue;
			if (track.isHidden()) continue;
			if (!track.isPlayable()) continue;
			if (track.isDeleted()) continue;

			items.add(track);
		}

		playableTracks.clear();
		playableTracks.addAll(items);

		startPrefetch();
	}

	private void scheduleShow()
	{
		if (!showPending)
			return;

        // Stopping first restarts the wait from this call instead of leaving an earlier countdown
        // running.
        delayTimer.stop();
		delayTimer.start(0, 6, 1);
	}

	private void cancelShow()
	{
        delayTimer.stop();
	}

	/**
	 * Re-sorts the whole tree from the current indexes and refills `tracks` in place, so other
	 * holders of this list see the new order, then persists the updates.
	 */
	private void saveOrder()
	{
		ArrayList<Track> items = TrackLists.sortTrackTree(tracks, sortOrder);
		TrackLists.reindexTracks(items);

		tracks.clear();
		tracks.addAll(items);
		trackStore.updatePlaylistTracks(tracks);
	}

	private void notifyTrackSelected(Track track, boolean hide)
	{
		if (playListListener != null)
			playListListener.onTrackSelected(track, hide);
	}

	/**
	 * List dragging and the adapter's edit mode are switched together, and updateMenu swaps in the
	 * edit icons.
	 */
	private void setDragMode(boolean value)
	{
		dragList.setDragEnabled(value);
		dragMode = value;

		adapter.setEditMode(value);
		adapter.notifyDataSetChanged();

		updateMenu();
	}

	private void notifyTrackPlay(Track track)
	{
		if (playListListener != null)
			playListListener.onTrackPlay(track);
	}

	private void notifyTrackOpen(Track track)
	{
		if (playListListener != null)
			playListListener.onTrackOpen(track);
	}

	private void handleTrackRemoved(Track track)
	{
		if (trackSaver != null)
			trackSaver.onTrackSelected(track);
	}

	private void notifyCleared()
	{
		if (playListListener != null)
			playListListener.onCleared();
	}

	private void notifyAddFiles()
	{
		if (playListListener != null)
			playListListener.onAddFiles();
	}

	private void notifySaveToAlbum()
	{
		if (playListListener != null)
			playListListener.onSaveToAlbum();
	}

	private void notifyShowAlbumList()
	{
		if (playListListener != null)
			playListListener.onShowAlbumList();
	}

	private void notifyClosed()
	{
		if (playListListener != null)
			playListListener.onClosed();
	}

	/**
	 * Needs a non-null currentFolder; both callers check for an open folder first. A null parent
	 * goes back to the root.
	 */
	private void goUpFolder()
	{
		currentFolder = currentFolder.getParentTrack();
		refreshList();
		updateMenu();
		scheduleShow();
	}

	private void initAdapter()
	{
		adapter = new TrackAdapter(context);
		adapter.setPlaylistMode(true);
	}

	private void initViews()
	{
		titleView = new BackTitleView(context, view.findViewById(R.id.PlayListBackTitleView));
		titleView.setIcon(R.drawable.ic_playlist_play_white_48dp);
		titleView.setTitleRes(R.string.PlayList);

		dragList = (DragSortListView) 
            view.findViewById(R.id.PlayListDragSortListView);
		dragList.setDragEnabled(false);
		dragList.setChoiceMode(DragSortListView.CHOICE_MODE_SINGLE);
		dragList.setAdapter(adapter);

		folderView = new TrackFolderPanel(
            context, 
            view.findViewById(R.id.PlayListTrackFolderView));
		folderView.hidePanel();

		arcMenu = (ArcMenu) view.findViewById(R.id.PlayListExpendArcMenu);
		arcMenu.setHintViewImageResource(R.drawable.ic_add_white_48dp);

		promptMenu = new PromptView(
            context, 
            view.findViewById(R.id.PlayListPrompLinearLayout));
		promptMenu.setPrompt(
            R.string.PlayListPromptClick, 
            R.drawable.new_track_48dp, 
            R.string.AlbumPromptAddMediaFile);
		promptMenu.addItem(R.drawable.new_track_48dp, R.string.AlbumPromptAddMediaFile);
		promptMenu.addItem(R.drawable.ic_library_add_white_48dp, R.string.CreateGroup);
		promptMenu.addItem(R.drawable.ic_edit_white_48dp, R.string.PlayListPromptEdit);
		promptMenu.addItem(R.drawable.export_to_album_48dp, R.string.PlayListSaveToAlbum);
		promptMenu.addItem(R.drawable.album_list_48dp, R.string.AlbumList);
	}

	private void bindListeners()
	{
		titleView.setListener(this);
		dragList.setOnItemClickListener(this);
		dragList.setDropListener(this);
		dragList.setDragListener(this);
		dragList.setRemoveListener(this);
		dragList.setOnScrollListener(this);
		adapter.setListener(this);
		delayTimer.setListener(this);
		arcMenu.setOnArcMenuListener(this);
	}

	private void refreshControls()
	{
		updateMenu();
		updatePromptVisibility();
	}

	/**
	 * The prompt shows only at the root of an empty playlist.
	 */
	private void updatePromptVisibility()
	{
		if (tracks.size() <= 0 && currentFolder == null)
			promptMenu.showPanel();
		else
			promptMenu.hidePanel();
	}

	/**
	 * Edit mode shows Ok, plus Remove at a non-empty root, and hides the arc menu. Otherwise Edit
	 * appears when the list has real rows, album list and save appear at the root, and the arc
	 * menu shows only at the root or inside a group folder.
	 */
	private void updateMenu()
	{
		titleView.clearIcons();

		if (dragMode)
		{
			if (tracks.size() > 0 && currentFolder == null)
				titleView.addIcon(MenuItemRemove, R.drawable.ic_delete_white_192);

			titleView.addIcon(MenuItemOk, R.drawable.ic_done_white_48dp);

			hideMenu(arcMenu);

			return;
		}

		// A folder with 3 children gives an adapter count of 4 (back row plus 3), so size is 3 and
		// Edit shows; an empty folder gives 1, then 0.
		int size = adapter.getCount();

		// the back item of an open folder is not counted
		if (currentFolder != null)
			size--;

		if (size > 0)
			titleView.addIcon(MenuItemEdit, R.drawable.ic_edit_white_48dp);

		if (currentFolder == null)
		{
			titleView.addIcon(MenuItemAlbumList, R.drawable.album_list_48dp);

			if (tracks.size() > 0)
				titleView.addIcon(MenuItemSaveToAlbum, R.drawable.export_to_album_48dp);
		}

		if (currentFolder == null || currentFolder.isGroupHeader())
            super.updateMenu(arcMenu, true, true);
        else
            hideMenu(arcMenu);
	}

	/**
	 * With selectedOnly, counts selected visible tracks, skipping any that are pending sync.
	 */
	public int countVisible(boolean selectedOnly)
	{
		if (!selectedOnly)
			return visibleTracks.size();

		int count = 0;

		for (Track track : visibleTracks)
		{
			if (track.isPendingSync()) continue;

			if (track.isSelected())
				count++;
		}

		return count;
	}

	/**
	 * Always returns a new list. It returns all visible tracks when selectedOnly is false,
	 * ignoring shuffle, and otherwise the selected ones in sorted order. With shuffle, it reuses
	 * the cached order while the selected count is unchanged, or builds a new one with `track`
	 * first and the rest drawn at random. For example, selected A, B and C with track B gives B
	 * followed by A and C in random order.
	 */
	public ArrayList<Track> selectPlayback(Track track, boolean shuffle, boolean selectedOnly)
	{
        ArrayList<Track> items = new ArrayList<Track>();

		if (visibleTracks.isEmpty())
			return items;

		if (!selectedOnly)
		{
			items.addAll(visibleTracks);
		    return items;
		}

		for (Track current : visibleTracks)
		{
			if (current.isSelected())
				items.add(current);
		}

		if (!shuffle)
			return items;

		// a changed selection invalidates the current shuffle order
		if (items.size() != shuffledTracks.size())
			shuffledTracks.clear();

		if (shuffledTracks.isEmpty())
		{
			// A track that is not among the selected items is still put first; source.remove then
			// changes nothing, and shuffledTracks ends one longer than items.
			if (track != null)
				shuffledTracks.add(track);

			ArrayList<Track> source = new ArrayList<Track>();
			source.addAll(items);

			if (track != null)
				source.remove(track);

			while (!source.isEmpty())
			{
				int index = random.nextInt(source.size());
				Track item = source.remove(index);
				shuffledTracks.add(item);
			}
		}

		items.clear();
		items.addAll(shuffledTracks);

		return items;
	}

	public void prepareNextTrack()
	{
		startPrefetch();
	}

	/**
	 * Ignored in edit mode. The back row goes up a level, a folder row opens that folder, and a
	 * selected track is marked unsynced and sent to be played; other rows do nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (dragMode)
			return;

		Track track = adapter.getTrack(position);

		if (track.isExpanded())
		{
			goUpFolder();
		}
		else if (track.isDirectory())
		{
			currentFolder = track;
			refreshList();
			updateMenu();
			scheduleShow();
		}
		else if (track.isSelected())
		{
			track.setSynced(false);
			notifyTrackPlay(track);
		}
	}

	@Override
	public void onTitleClick(AnimatedPanel sender)
	{
	}

	/**
	 * `position` is one of the MenuItem ids. Entering edit stops the pending hide timer. Remove
	 * opens dialog 1, which onPositive handles.
	 */
	@Override
	public void onIconClick(AnimatedPanel sender, int position)
	{
		switch (position) 
		{
            case MenuItemEdit:
                cancelShow();
                setDragMode(true);
                break;

            case MenuItemOk:
                setDragMode(false);
                break;

            case MenuItemRemove:
                super.showTitledDialog(1, R.string.Delete, 
                    R.string.PlayListDeleteAllQuestion);
                break;

            case MenuItemAlbumList:
                notifyShowAlbumList();
                break;

            case MenuItemSaveToAlbum:
                notifySaveToAlbum();
                break;
		}
	}

	/**
	 * dragMoved is reset first so refreshAdapter works again even when nothing moves. Dropping
	 * onto the back row is refused. The move is applied in the adapter and the shown rows are
	 * reindexed, then saveOrder re-sorts the full tree by those indexes and persists it, and the
	 * queues are rebuilt.
	 */
	@Override
	public void drop(int from, int to)
	{
		dragMoved = false;

		if (from == to)
			return;

        if (adapter.getTrack(to).isExpanded())
            return;

		adapter.moveTrack(from, to);

		TrackLists.reindexTracks(adapter.getTracks());

		adapter.notifyDataSetChanged();

		saveOrder();

		rebuildPlayable();
	}

	@Override
	public void drag(int from, int to)
	{
		dragMoved = true;
	}

	/**
	 * Called when the list removes a row. It deletes the row's track and all its descendants from
	 * the store and from `tracks`. hide is true when that was the last row. The waiting indicator
	 * is dismissed on both return paths.
	 */
	@Override
	public void remove(int which)
	{
		showWaiting(false);

		if (adapter.getCount() == 0)
		{
			dismissProgress();
			return;
		}

		Track item;
		boolean hide = false;

		if (adapter.getCount() > 1)
		{
			item = adapter.getTrack(which);
			adapter.removeTrack(which);
		}
		else
		{
			item = adapter.removeTrack(which);
			hide = true;
		}

		adapter.notifyDataSetChanged();

		// Removing a folder with 2 children gives 3 entries in `removed`.
		ArrayList<Track> removed = TrackLists.collectChildren(item, tracks);
		removed.add(item);

		trackStore.deletePlaylistTracks(removed);
		tracks.removeAll(removed);
		TrackLists.reindexTracks(adapter.getTracks());

		saveOrder();
		rebuildPlayable();
		notifyTrackSelected(item, hide);
		updatePromptVisibility();

		dismissProgress();
	}

	@Override
	public void onRefreshClick(AnimatedPanel sender, boolean state)
	{
	}

	@Override
	public void onOfflineToggled(Track track)
	{
		notifyTrackOpen(track);
	}

	/**
	 * Asks the drive listener to edit the track's drive.
	 */
	@Override
	public void onOfflineUnavailable(Track track)
	{
		notifyDriveSelected(track.getDrive());
	}

	public void setDriveListener(DriveListener listener)
	{
		dataListener = listener;
	}

	protected void notifyDriveSelected(Drive drive)
	{
		if (dataListener != null)
			dataListener.onDriveEditRequested(drive);
	}

	@Override
	public void onScroll(AbsListView list, int firstVisible, int visibleCount, int count)
	{
	}

	/**
	 * Any scrolling holds the hide timer back; going idle restarts it if a show is pending.
	 */
	@Override
	public void onScrollStateChanged(AbsListView list, int scrollState)
	{
		switch (scrollState)
		{
            case OnScrollListener.SCROLL_STATE_FLING:
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                cancelShow();
                break;

            case OnScrollListener.SCROLL_STATE_IDLE:
                scheduleShow();
                break;
		}
	}

	public void setAdapterFilter(BitmapCache filter)
	{
		adapter.setStatusProvider(filter);
	}

	@Override
	public void onTaskStarted(SyncTask sender)
	{
	}

	/**
	 * Dispatches on which task finished. A successful prefetch drops its track and starts the
	 * next, so prefetching runs through playableTracks one at a time until findNextPlayable
	 * returns null. A successful file task reports its file for playback.
	 */
	@Override
	public void onTaskCompleted(SyncTask sender, int result)
	{
		// result 0 means the task succeeded
		if (sender == nextTask)
		{
			switch (result)
			{
                case 0:
                    if (nextTrack != null)
                        playableTracks.remove(nextTrack);
                    nextTrack = null;
                    startPrefetch();
                    break;

                // On failure the track is un-excluded, dropped from the playable list and as the
                // prefetch target, and the search starts again.
                default:
                    if (nextTrack != null)
                    {
                        nextTrack.setExcluded(false);
                        playableTracks.remove(nextTrack);
                    }
                    nextTrack = null;
                    startPrefetch();
                    break;
			}
		}
		else if (sender == fileTask)
		{
			switch (result)
			{
                case 0:
                    notifyTrackPlay((Track) fileTask.getFile());
                    break;
                default:
                    break;
			}
		}
		else if (sender == iconTask)
		{
			switch (result)
			{
                case 0:
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
			}

			// Cleared only after the result is handled, so the follow-up loadMissingIcons is not
			// blocked.
			iconTask = null;

			if (refreshPending)
				loadMissingIcons();
		}
	}

	/**
	 * Icon progress at position 0 redraws the list.
	 */
	@Override
	public void onTaskProgress(SyncTask sender, int total, int pos)
	{
		if (sender == iconTask)
		{
			switch (pos)
			{
                case 0:
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
			}
		}
	}

	public void setPlayListListener(PlayListListener listener)
	{
		playListListener = listener;
	}

	/**
	 * Setup shared by every insert path: each item goes to handleTrackRemoved, then TrackLists
	 * refreshes the items and MediaFileHelper classifies them.
	 */
	public void registerTracks(ArrayList<Track> items)
	{

		for (Track n : items)
			handleTrackRemoved(n);

		TrackLists.refreshTracks(items);

		MediaFileHelper.classifyTracks(items);
	}

	/**
	 * Prepends the items, sorts and returns to the root. When tracks were already present, they
	 * are reindexed and only those earlier tracks are saved with their new indexes. resolve also
	 * relinks parent references.
	 */
	public void insertTracks(ArrayList<Track> items, boolean resolve)
	{
		registerTracks(items);

		ArrayList<Track> old = new ArrayList<Track>();
		old.addAll(tracks);

		tracks.addAll(0, items);

		if (old.size() > 0)
		{
			TrackLists.reindexTracks(tracks);

			trackStore.savePlaylistTracks(old, false);
		}

		Collections.sort(tracks, sortOrder);

		currentFolder = null;

		if (resolve)
			TrackLists.relinkTracks(tracks);

		refreshList();

		refreshControls();
		rebuildPlayable();

		loadMissingIcons();
	}

	/**
	 * Appends, reindexes the whole list, saves only the new tracks and relinks parents before
	 * refreshing.
	 */
	public void addTracksAtEnd(ArrayList<Track> selected)
	{
		if (selected == null || selected.size() == 0)
			return;

		registerTracks(selected);

		tracks.addAll(selected);
		TrackLists.reindexTracks(tracks);
		trackStore.savePlaylistTracks(selected, false);
		TrackLists.relinkTracks(tracks);

		refreshList();
		refreshControls();
		rebuildPlayable();
		loadMissingIcons();
	}

	/**
	 * Only adds in memory and loads icons: nothing is saved, and neither the shown list nor the
	 * queues are rebuilt here.
	 */
	public void appendTracks(ArrayList<Track> selected)
	{
		if (selected == null || selected.size() == 0)
			return;

		registerTracks(selected);

		tracks.addAll(selected);
		loadMissingIcons();
	}

	/**
	 * Optionally clears the store and memory first. The shown rows get ranks 0..n-1 and the new
	 * items follow, so saveOrder sorts them after the shown rows. With 3 shown rows and 2 new
	 * items, the ranks are 0, 1, 2, then 3 and 4.
	 */
	public void insertAfterSelection(ArrayList<Track> selected, boolean clear)
	{
		if (selected == null || selected.size() == 0)
			return;

		registerTracks(selected);

		if (clear)
		{
			trackStore.clearPlaylist();
			tracks.clear();
		}

		tracks.addAll(selected);

		trackStore.savePlaylistTracks(selected, false);

		int position = 0;

		for (Track track : adapter.getTracks())
			track.setSortRank(position++);

		ArrayList<Track> items = TrackLists.updateParentIds(selected);

		for (Track track : items)
		{
			track.setSortRank(position++);

			// Inside a folder, new items become its children: its id is their parent id.
			if (currentFolder != null)
			{
				track.setDuration(currentFolder.getId());
				track.setParentTrack(currentFolder);
			}
		}

		saveOrder();
		refreshList();
		refreshControls();
		rebuildPlayable();
		loadMissingIcons();
	}

	/**
	 * With clear, the sorted items replace the whole playlist in memory and in the store, and the
	 * view returns to the root. Without it they are appended and only they are saved. In both
	 * paths parent ids are updated after saving and then written again.
	 */
	public void replaceTracks(ArrayList<Track> items, boolean clear)
	{
		registerTracks(items);
		TrackLists.relinkTracks(items);

		ArrayList<Track> source = TrackLists.sortTrackTree(items, sortOrder);

		if (clear)
		{
			tracks.clear();
			tracks.addAll(source);
			TrackLists.reindexTracks(tracks);

			trackStore.clearPlaylist();
			trackStore.savePlaylistTracks(tracks, false);
			TrackLists.updateParentIds(tracks);
			trackStore.updatePlaylistTracks(tracks);

			currentFolder = null;
		}
		else
		{
			tracks.addAll(source);
			TrackLists.reindexTracks(tracks);
			TrackLists.reindexTracks(tracks);
			trackStore.savePlaylistTracks(source, false);
			TrackLists.updateParentIds(source);
			trackStore.updatePlaylistTracks(source);
		}

		refreshList();

		refreshControls();
		rebuildPlayable();

		loadMissingIcons();
	}

	/**
	 * The prefetch and icon loads each do nothing while theirs is already running.
	 */
	public void refreshAll()
	{
		refreshAdapter();
		startPrefetch();
		loadMissingIcons();
	}

	@Override
	public void onStart(StepAnimator sender)
	{
	}

	@Override
	public void onStep(StepAnimator sender, int iteration)
	{
	}

	/**
	 * Acts only once per requestShow, since showPending is cleared first, and hides only a visible
	 * panel.
	 */
	@Override
	public void onFinish(StepAnimator sender)
	{
		if (showPending)
		{
			showPending = false;

			if (super.isVisible())
			{
				hide(AnimationType.FadeSlideOutLeft);
				notifyClosed();
			}
		}

	}

	@Override
	public void onProgress(StepAnimator sender, int iteration, int percent)
	{
	}

	/**
	 * Back handling: leaves edit mode first, otherwise goes up one folder; true means the press
	 * was used here, false lets the caller close.
	 */
	@Override
	public boolean isClosable()
	{
		if (dragMode)
		{
			setDragMode(false);

			return true;
		}

		if (currentFolder != null)
		{
			goUpFolder();
			return true;
		}

		return false;
	}

	/**
	 * Clearing nextTrack as well lets the next startPrefetch search again.
	 */
	public void cancelTasks()
	{
		if (nextTask != null && !nextTask.isCancelled())
			nextTask.cancel();
		nextTask = null;
		nextTrack = null;

		if (fileTask != null && !fileTask.isCancelled())
			fileTask.cancel();
		fileTask = null;

		if (iconTask != null && !iconTask.isCancelled())
			iconTask.cancel();
		iconTask = null;
	}

	@Override
	public void onTaskFinished(SyncTask sender)
	{
	}

	/**
	 * Stops any pending hide, leaves edit mode, then hides and reports the close.
	 */
	@Override
	public void onPanelClosed(AnimatedPanel sender)
	{
		showPending = false;
		cancelShow();

		setDragMode(false);
		hide(AnimationType.FadeSlideOutLeft);
		notifyClosed();
	}

	/**
	 * The arc menu collapses first; item 1 asks for files to add and item 2 opens the new-group
	 * dialog, and other items are ignored.
	 */
	@Override
	public void onItemSelected(int which)
	{
		arcMenu.setExpanded(false);

        switch (which) 
        {
            case 1:
                notifyAddFiles();
                break;

            case 2:
                super.showGroupDialog(null);
                break;
        }
	}

	@Override
	public void onTaskCancelled(SyncTask sender)
	{
		// Only the icon task reference is cleared here.
		if (sender == iconTask)
			iconTask = null;
	}

	@Override
	public void onAddTrack(Track track)
	{
	}

	/**
	 * A null track means a new group: a pinned group-header folder ranked after all current
	 * tracks, placed under currentFolder when one is open, saved, then listed, with the shown rows
	 * reindexed. Otherwise only the title changes and is saved.
	 */
	@Override
	protected void onTrackNamed(Track track, String text)
	{
		if (track == null)
		{
			Track newTrack = new Track();
			newTrack.setTitle(text);
			newTrack.setVisible(true);
			newTrack.setDirectory(true);
			newTrack.setPinned(true);
			newTrack.setGroupHeader(true);
			newTrack.setSortRank(tracks.size());

			if (currentFolder != null)
			{
				newTrack.setDuration(currentFolder.getId());
				newTrack.setParentTrack(currentFolder);
			}

			trackStore.savePlaylistTrack(newTrack, false);

			tracks.add(newTrack);

			refreshList();

			TrackLists.reindexTracks(adapter.getTracks());

		}
		else
		{
			track.setTitle(text);
			trackStore.savePlaylistTrack(track, true);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onRenameTrack(Track track)
	{
		super.showGroupDialog(track);
	}

	@Override
	public void onPositive(ConfirmDialog sender, int which)
	{
		// Case 1 is the delete-all dialog opened by MenuItemRemove. Rebuilding with no tracks
		// leaves playableTracks empty, so no new prefetch starts.
		switch (which)
		{
            case 1:

                tracks.clear();
                currentFolder = null;
                refreshList();

                trackStore.clearPlaylist();

                rebuildPlayable();
                notifyCleared();
                setDragMode(false);
                updatePromptVisibility();
                break;
		}
	}

	public void saveTracks()
	{
		MediaFileHelper.classifyTracks(tracks);
	}

	public void scrollToTrack(Track track)
	{
		int position = adapter.indexOfTrack(track);
		dragList.setSelection(position);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Skipped while a drag has moved rows and not yet dropped.
	 */
	public void refreshAdapter()
	{
		if (!dragMoved)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Marking the refresh first makes a running icon task start another pass when it completes.
	 */
	public void requestRefresh()
	{
		refreshPending = true;
		adapter.notifyDataSetChanged();
		loadMissingIcons();
	}

	public void requestShow()
	{
		showPending = true;
		scheduleShow();
	}

	/**
	 * An empty visibleTracks is returned as the live field itself; otherwise TrackLists sorts the
	 * shuffled order when one exists, else the visible tracks.
	 */
	public ArrayList<Track> getVisibleTracks()
	{
        return visibleTracks.isEmpty() ? visibleTracks : 
            shuffledTracks.isEmpty() ? 
                TrackLists.sortPlayableTracks(
                    context, 
                    visibleTracks, 
                    sortOrder) : 
                TrackLists.sortPlayableTracks(
                    context, 
                    shuffledTracks, 
                    sortOrder);
	}

	/**
	 * The next shuffled selectPlayback then builds a fresh order.
	 */
	public void clearShuffle()
	{
		shuffledTracks.clear();
	}
}
