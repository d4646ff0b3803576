/*
 * Keeps a playlist's tracks in one flat list and builds tree views from it, treating each Track's
 * getDuration value as the id of its parent and -1 as top level. getTracksByParent finds direct
 * children, and collectTracks recurses through expanded tracks. getOrderedTracks and
 * getPlaybackOrder then pass that order through the TrackLists reindex, copy and relink steps. One
 * header Track is shared across getTracksWithHeader calls.
 */
package com.privilia.mobile.android.zerodrive.data;

import com.privilia.mobile.android.zerodrive.util.TrackLists;

import java.util.ArrayList;

public class Playlist {
	private ArrayList<Track> tracks;
	private boolean shuffle;
	private boolean loaded;
	private String name;
	private String path;
	private long id;
	private int sortMode;
	/**
	 * Reused by every getTracksWithHeader call, so each call moves the same object, and lists
	 * returned earlier see the new position.
	 */
	private Track header;
	
	public Playlist(){
		name = "";
		path = "";
		sortMode = 0;
		header = new Track(true);
		tracks = new ArrayList<Track>();		
		shuffle = false;
	}

	public Playlist(long id, String name){
		this();
		this.setId(id);
		this.setName(name);
	}
	
	public void setSortMode(int mode){
		sortMode = mode;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public long getId() {
		return id;
	}



	public void addTrack(Track track){
		tracks.add(track);
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Clears first, so passing the very list that getTracks returns would leave the playlist
	 * empty.
	 */
	public void setTracks(ArrayList<Track> tracks) {
		this.tracks.clear();
		this.tracks.addAll(tracks);
	}

	public void setShuffle(boolean shuffle) {
		this.shuffle = shuffle;
	}
	
	public String getName(){
		return name;
	}
	
	public void removeTrack(Track track){
		tracks.remove(track);
	}
	
	public void addAllTracks(ArrayList<Track> tracks){
		this.tracks.addAll(tracks);
	}
	
	public void setPath(String path){
		this.path = path;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}
	
	public String getPath(){
		return path;
	}

	public void removeAllTracks(ArrayList<Track> tracks) {
		this.tracks.removeAll(tracks);
	}

	/**
	 * A null track gives the top-level tracks (parent -1) with no header; otherwise the header,
	 * set to the track's position, comes before that track's direct children.
	 */
	public ArrayList<Track> getTracksWithHeader(Track track){
		long parentId = track == null ? -1 : track.getId();
		ArrayList<Track> tracks = new ArrayList<>();
		if(track != null){
			header.setPosition(track.getPosition());
			tracks.add(header);
		}
		tracks.addAll(getTracksByParent(parentId));	
		return tracks;
	}
	
	/**
	 * Takes the tracks whose parent id equals pid out of the given list, which is modified, and
	 * returns them in stored order; for expanded or group-header ones, recursion also removes
	 * their descendants from that list.
	 */
	public ArrayList<Track> extractChildren(ArrayList<Track> children, long pid){
		ArrayList<Track> tempTracks = new ArrayList();
		for(Track track : children){
			if(track.getDuration() == pid) tempTracks.add(track);
		}	
		
		children.removeAll(tempTracks);
		ArrayList<Track> tracks = new ArrayList<>();
		tracks.addAll(tempTracks);
		
		for(Track track : tracks){
			if(track.isExpanded() || track.isGroupHeader()){
				tempTracks.addAll(extractChildren(children, track.getId()));
			}
		}
		return tracks;
	}
	
	public ArrayList<Track> getTracksByParent(long parentId){
		ArrayList<Track> tracks = new ArrayList<>();		
		for (Track track : this.tracks){
			if(parentId == track.getDuration()){
				tracks.add(track);
			}
		}
		return tracks;
	}

	public ArrayList<Track> getChildTracks(long parentId){
		ArrayList<Track> tempTracks = new ArrayList<>();
		tempTracks.addAll(tracks);
		return extractChildren(tempTracks, parentId);
	}
	
	/**
	 * Expanded tracks always pass. Otherwise a state 3 track passes unless sortMode is 2, a state
	 * 4 track passes unless sortMode is 1, and every other state is dropped. For example, sortMode
	 * 1 keeps state-3 and expanded tracks and drops state-4 ones.
	 */
	private ArrayList<Track> filterByType(ArrayList<Track> tracks, boolean shuffle, int sortMode){
		ArrayList<Track> tr = new ArrayList<Track>();
		boolean include = false;
		for(Track track:tracks){
			if(track.isExpanded()){
				tr.add(track);
				continue;
			}
			switch(track.getState()){
				case 3:
					include = sortMode == 2 ? false : true;
				break;
				case 4:
					include = sortMode == 1 ? false : true;
				break;
				default:
					include = false;
			}
			if(include) tr.add(track);
		}
		return tr;
	}
	
	/**
	 * True if any stored track names this track as its parent; a null argument checks for any
	 * top-level track.
	 */
	public boolean containsTrack(Track track){
		long parentId = track != null ? track.getId() : -1;
		for(Track tr:tracks){
			if(parentId == tr.getDuration())
				return true;
		}
		return false;
	}

	/**
	 * Collects from a copy so that collectTracks' removals never shrink the stored list.
	 */
	public ArrayList<Track> getOrderedTracks(Track parent) {
		ArrayList<Track> tempTracks = new ArrayList<>();
		tempTracks.addAll(tracks);
		
		ArrayList<Track> orderedTracks = collectTracks(tempTracks, parent);
		TrackLists.reindexTracks(orderedTracks);
		orderedTracks = TrackLists.copyTracks(orderedTracks);
		TrackLists.relinkTracks(orderedTracks);
		
		return orderedTracks;
	}	
	
	/**
	 * Emits the parent's direct children, filtered by filterByType with parent.getIndex() as the
	 * sort mode unless the parent is null or a group header. Each expanded child's subtree is then
	 * appended after all of its siblings: top-level A (expanded) and B, with a1 under A, give A,
	 * B, a1.
	 */
	private ArrayList<Track> collectTracks(ArrayList<Track> tracks, Track parent){
		ArrayList<Track> reorderedTracks = new ArrayList<Track>();
		
		//Extract direct child tracks 
		long parentId = parent == null ? -1 : parent.getId();
		ArrayList<Track> subTracks = getTracksByParent(parentId);
		tracks.removeAll(subTracks);
		
		//If a nested list, limit by type using the parent
		ArrayList<Track> filteredTracks = new ArrayList<>();
		if(parent == null || parent.isGroupHeader())
			filteredTracks.addAll(subTracks);
		else
			filteredTracks.addAll(filterByType(subTracks, parent.isPlayed(), parent.getIndex()));
		
		reorderedTracks.addAll(filteredTracks);
		
		//Process the expanded items
		for(Track track:filteredTracks){
			if(track.isExpanded()){
				reorderedTracks.addAll(collectTracks(tracks, track));
			}
		}
		
		return reorderedTracks;
	}

	/**
	 * Returns the live list, so changes made through it change the playlist.
	 */
	public ArrayList<Track> getTracks() {
		return tracks;
	}
	
	public ArrayList<Track> getPinnedTracks() {
		ArrayList<Track> pinnedTracks = new ArrayList<Track>();
		for(Track track : tracks){
			if(track.isPlayable())
				pinnedTracks.add(track);			
		}
		return pinnedTracks;
	}	

	public int getSortMode(){
		return sortMode;
	}

	public boolean isShuffle() {
		return shuffle;
	}

	public void reset() {
		loaded = false;
		tracks.clear();
	}

	public boolean isLoaded() {
		return loaded;
	}

	public ArrayList<Track> getPlaybackOrder() {
		ArrayList<Track> tempTracks = new ArrayList<>();
		tempTracks.addAll(tracks);
		
		ArrayList<Track> orderedTracks = collectTracks(tempTracks, null);
		TrackLists.reindexTracks(orderedTracks);
		orderedTracks = TrackLists.copyTracks(orderedTracks);
		TrackLists.relinkTracks(orderedTracks);
		
		return orderedTracks;	
	}
}
