/*
 * Shows the tracks under a current folder track in a drag-sortable list. The user can step into
 * playable tracks, climb back through isClosable, reorder rows by drag and drop, and remove rows.
 * reloadTracks pulls the rows from the Playlist given to addListener, sorts them with a
 * TrackComparator and hands them to the TrackAdapter. Changes are reported outward through the
 * notify helpers, which skip any listener that is null. A null currentFolder marks the root level,
 * and library is read without a null check, so addListener must run before any reload or remove.
 */
package com.privilia.mobile.android.zerodrive.view.album;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.privilia.mobile.android.util21.d.AnimatedPanel;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.adapter2.TrackAdapter;
import com.privilia.mobile.android.zerodrive.comparator.TrackComparator;
import com.privilia.mobile.android.zerodrive.data.Playlist;
import com.privilia.mobile.android.zerodrive.data.Track;
import com.privilia.mobile.android.zerodrive.listeners.Refreshable;
import com.privilia.mobile.android.zerodrive.listeners.TrackRemoveListener;
import com.privilia.mobile.android.zerodrive.listeners.queue.TrackListCallback;
import com.privilia.mobile.android.zerodrive.util.BitmapCache;
import com.privilia.mobile.android.zerodrive.util.TrackLists;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Collections;

public class TrackListView extends AnimatedPanel implements AdapterView.OnItemClickListener, TrackAdapter.TrackActionListener,
		DragSortListView.DropListener, DragSortListView.DragListener, DragSortListView.RemoveListener {

	public static interface TrackListener {
		public void onTrackSelected(Track track);

		public void onTrackOpened(Track track);

		public void onTrackRemoved(Track track);

		public void onListChanged(boolean rootChanged, ArrayList<Track> tracks);

		public void onRefresh();
	}

	private Playlist library;

	private TrackListener listener;

	private DragSortListView listView;

	private TrackRemoveListener pickListener;

	private TrackAdapter adapter;

	private TrackComparator comparator = new TrackComparator();

	private Track currentFolder;

	private TrackListCallback itemCallback;

	/**
	 * Set by setSortable; while true, onItemClick ignores every tap.
	 */
	private boolean clickDisabled = false;

	private boolean dragging = false;

	/**
	 * refresh calls this without a null check, so setCallback must run before a tap on an expanded
	 * track.
	 */
	public Refreshable callback;

	/**
	 * Order matters: the adapter must exist before initListView attaches it, and both must exist
	 * before bindListeners registers this instance on them.
	 */
	public TrackListView(Context context, View container) {
		super(context, container);

		createAdapter();
		initListView();
		bindListeners();
	}

	private void notifyListChanged(boolean r, ArrayList<Track> t) {
		if (listener != null) listener.onListChanged(r, t);
	}

	private void notifySelected(Track track) {
		if (listener != null) listener.onTrackSelected(track);
	}

	private void notifyRemoved(Track track) {
		if (listener != null) listener.onTrackRemoved(track);
	}

	private void notifyOpened(Track track) {
		if (listener != null) listener.onTrackOpened(track);
	}

	private void notifyTrackChosen(Track track) {
		if (itemCallback != null) itemCallback.onTrackAdded(track);
	}

	private void handleTrack(Track track) {
		if (pickListener != null) pickListener.onTrackPicked(track);
	}

	private void onFolderChanged() {
		if (listener != null) listener.onRefresh();
	}

	private void createAdapter() {
		adapter = new TrackAdapter(context);
	}

	private void initListView() {
		listView = (DragSortListView) view.findViewById(R.id.TrackLDragSortListView);
		// Dragging starts off; setSortable turns it on for edit mode.
		listView.setDragEnabled(false);
		listView.setAdapter(adapter);
	}

	private void bindListeners() {
		adapter.setListener(this);
		listView.setOnItemClickListener(this);
		listView.setDropListener(this);
		listView.setDragListener(this);
		listView.setRemoveListener(this);
	}

	private void reloadTracks() {
		// Sorts the library's rows for currentFolder (null at the root) in place, then swaps them
		// into the adapter; notifyDataSetChanged makes the list redraw.
		ArrayList<Track> track = library.getTracksWithHeader(currentFolder);
		Collections.sort(track, comparator);
		adapter.setTracks(track);
		adapter.notifyDataSetChanged();
	}

	public void refresh() {
		// Reloads nothing itself; it only asks the Refreshable callback to go back.
		callback.onBackRequested();
	}

	public void refreshList() {
		reloadTracks();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		if (clickDisabled == false) {
			Track track = adapter.getTrack(pos);

			// An expanded track hands control to the Refreshable callback instead of opening or
			// picking anything.
			if (track.isExpanded()) {
				refresh();
				return;
			}

			// A playable track becomes the new currentFolder and the list reloads from it. Any
			// other track goes to the pick listener.
			if (track.isPlayable()) {
				currentFolder = track;
				refreshList();
				// Runs after the reload, so a listener that reads getTrackCount sees the new
				// folder's rows.
				notifySelected(currentFolder);
			} else {
				handleTrack(track);
			}
		}

	}

	@Override
	public void onOfflineToggled(Track track) {
	}

	/* Goes up one folder level; returns false when already at the root. */
	@Override
	public boolean isClosable() {
		if (currentFolder != null) {
			// The parent may be null, which returns the view to the root; the next call then
			// returns false.
			currentFolder = currentFolder.getParentTrack();
			reloadTracks();
			// Going up is reported as onRefresh, not as onTrackSelected.
			onFolderChanged();

			return true;
		}

		return false;
	}

	public Track getCurrentTrack() {
		return currentFolder;
	}

	/* Called by the list view while an item is being dragged. */
	@Override
	public void drag(int x, int y) {
		dragging = true;
	}

	@Override
	public void onOfflineUnavailable(Track track) {
	}

	public void setCallback(Refreshable callback) {
		this.callback = callback;
	}

	public void setItemCallback(TrackListCallback trackListCallback) {
		itemCallback = trackListCallback;
	}

	@Override
	public void onAddTrack(Track track) {
		// The adapter's add action is forwarded to the item callback, not the TrackListener.
		notifyTrackChosen(track);
	}

	public void addListener(Playlist library) {
		// Stores the Playlist that reloadTracks reads and remove deletes from; nothing reloads
		// here, so the list stays empty until refreshList runs.
		this.library = library;
	}

	public void setFilter(BitmapCache filter) {
		adapter.setStatusProvider(filter);
	}

	@Override
	public void destroy() {
	}

	public void setTrackListener(TrackListener l) {
		listener = l;
	}

	/**
	 * True turns on dragging, blocks taps and puts the adapter in edit mode; false undoes all
	 * three.
	 */
	public void setSortable(boolean editting) {
		clickDisabled = editting;
		listView.setDragEnabled(editting);
		
		/* Set edit mode */
		adapter.setEditMode(editting);
		adapter.notifyDataSetChanged();
	}

	public void setPickListener(TrackRemoveListener pickListener) {
		this.pickListener = pickListener;	
	}

	public boolean isRoot() {
		return currentFolder == null;
	}
	
	public boolean isBoundary() {
		// True at the root or when the current folder is a group header; isBoundaryReached applies
		// the same test.
		return currentFolder == null || currentFolder.isGroupHeader();
	}

	/**
	 * Walks parent links up from currentFolder; for folder C whose parent is B, whose parent is A,
	 * it returns A. Returns null at the root.
	 */
	public Track getRootTrack() {
		if (currentFolder == null) return null;

		Track track = currentFolder;

		while (track.getParentTrack() != null) {
			track = track.getParentTrack();
		}

		return track;
	}

	public boolean isBoundaryReached() {
		return currentFolder == null || currentFolder.isGroupHeader();
	}

	/* Called by the list view when an item is removed. */
	@Override
	public void remove(int id) {
		// The position from the list view indexes the adapter; the removed track is also deleted
		// from library before listeners hear of it.
		Track track = adapter.removeTrack(id);
		library.removeTrack(track);
		adapter.notifyDataSetChanged();
		notifyRemoved(track);

		ArrayList<Track> list = adapter.getTracks();
		// Reindexing runs on the adapter's own list; listeners get a shallow copy, flagged true
		// only at the root, so they cannot change the adapter's list through it.
		TrackLists.reindexTracks(list);

		ArrayList<Track> listx = new ArrayList<Track>();
		if (currentFolder == null) {
			listx.addAll(list);
			notifyListChanged(true, listx);
		} else {
			listx.addAll(list);
			notifyListChanged(false, listx);
		}
	}

	/* Called by the list view when a dragged item is dropped. */
	@Override
	public void drop(int from, int to) {
		dragging = false;
		// Dropping in place or onto an expanded track changes nothing, and no listener is told.
		if (from == to) return;

		if (adapter.getTrack(to).isExpanded()) return;

		adapter.moveTrack(from, to);
		adapter.notifyDataSetChanged();

		ArrayList<Track> list = adapter.getTracks();
		// Same reindex-and-copy step as in remove, so listeners see the new order.
		TrackLists.reindexTracks(list);

		ArrayList<Track> listx = new ArrayList<Track>();
		if (currentFolder == null) {
			listx.addAll(list);
			notifyListChanged(true, listx);
		} else {
			listx.addAll(list);
			notifyListChanged(false, listx);
		}

	}

	public int getTrackCount() {
		return adapter.getCount();
	}

	@Override
	public void onRenameTrack(Track track) {
		// A rename request from the adapter is forwarded as onTrackOpened.
		notifyOpened(track);
	}

}
