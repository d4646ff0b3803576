/*
 * Extends DriveFile with ordering, playback and grouping fields, plus raw database row columns.
 * isPlayable is derived from the group-header flag of the track and of its parent track.
 * copyTrackFrom copies the base fields before the track's own. Parceling writes the base part
 * first and then appends a few track fields; CREATOR rebuilds the base through DriveFile.CREATOR
 * before reading them.
 */
package com.privilia.mobile.android.zerodrive.data;

import android.os.Parcel;

public class Track extends DriveFile {

	private boolean expanded = false;

	private long trackNumber;

	private boolean played;

	private int index = 1;

	/**
	 * Not copied by copyTrackFrom and not parceled; isPlayable reads its group-header flag.
	 */
	private Track parentTrack;

	private boolean groupHeader = false;

	/**
	 * Stays -1 until set; toString prints it as the first number.
	 */
	private long duration = -1;

	private int sortRank;

	private int discNumber = 0;

	// Database row fields (Sn, Local, Path, DisplayPath, ParentPath, StreamUrl, Data1-4,
	// IntData1, LongData1-2), as LibraryDatabase reads and writes them.
	private long id = -1;

	private boolean local;

	private String path = "";

	private String displayPath = "";

	private String parentPath = "";

	private String streamUrl = "";

	private String data1;

	private String data2;

	private String data3;

	private String data4;

	private int intData1;

	private long longData1;

	private long longData2;

	private boolean excluded = false;

	public Track() {

	}

	/**
	 * Marks the track selected and pinned through DriveFile and sets sortRank to -1, whereas the
	 * no-argument constructor leaves sortRank at 0.
	 */
	public Track(final boolean expanded) {
		super.setSelected(true);
		super.setPinned(true);
		this.expanded = expanded;
		this.sortRank = -1;
	}

	public void setParentTrack(final Track parentTrack) {
		this.parentTrack = parentTrack;
	}

	public boolean isExpanded() {
		return expanded;
	}

	/**
	 * Example: a header H is not playable; a child C whose parentTrack is H is playable; a
	 * grandchild G whose parentTrack is C is not, because C is not a header.
	 */
	public boolean isPlayable() {
		return !groupHeader
				&& (parentTrack == null || parentTrack.isGroupHeader());
	}

	public long getTrackNumber() {
		return trackNumber;
	}

	public boolean isPlayed() {
		return played;
	}

	public boolean isGroupHeader() {
		return groupHeader;
	}

	public int getIndex() {
		return index;
	}

	public long getDuration() {
		return duration;
	}

	public Track getParentTrack() {
		return parentTrack;
	}

	public int getSortRank() {
		return sortRank;
	}

	public int getDiscNumber() {
		return discNumber;
	}

	/**
	 * A null source is ignored. expanded, parentTrack and discNumber are not copied and keep this
	 * track's values.
	 */
	public void copyTrackFrom(final Track source) {
		if (source != null) {
			super.copyFrom(source);
			setTrackNumber(source.getTrackNumber());
			setPlayed(source.isPlayed());
			setIndex(source.getIndex());
			setDuration(source.getDuration());
			setSortRank(source.getSortRank());
			setGroupHeader(source.isGroupHeader());
			setId(source.getId());
			setLocal(source.isLocal());
			setPath(source.getPath());
			setDisplayPath(source.getDisplayPath());
			setParentPath(source.getParentPath());
			setStreamUrl(source.getStreamUrl());
			setData1(source.getData1());
			setData2(source.getData2());
			setData3(source.getData3());
			setData4(source.getData4());
			setIntData1(source.getIntData1());
			setLongData1(source.getLongData1());
			setLongData2(source.getLongData2());
			setExcluded(source.isExcluded());
		}
	}

	public static final Creator<Track> CREATOR = new Creator<Track>() {

		@Override
		public Track createFromParcel(final Parcel in) {
			// Consumes the base fields first, exactly as DriveFile.writeToParcel wrote them, which
			// leaves the stream positioned at the track fields.
			DriveFile base = DriveFile.CREATOR.createFromParcel(in);
			Track track = new Track();
			// copyFrom moves the base values into the new Track, within the limits described on
			// copyFrom.
			track.copyFrom(base);
			// Only these six track fields are parceled; the rest, including groupHeader, expanded,
			// path and the data columns, come back at their defaults.
			track.setTrackNumber(in.readLong());
			track.setPlayed(in.readInt() == 1);
			track.setIndex(in.readInt());
			track.setDuration(in.readLong());
			track.setSortRank(in.readInt());
			track.setId(in.readLong());
			return track;
		}

		@Override
		public Track[] newArray(final int size) {
			return new Track[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// Base fields first, then the track fields in the order CREATOR reads them.
		super.writeToParcel(dest, flags);
		dest.writeLong(trackNumber);
		dest.writeInt(played ? 1 : 0);
		dest.writeInt(index);
		dest.writeLong(duration);
		dest.writeInt(sortRank);
		dest.writeLong(id);
	}

	public void setTrackNumber(final long trackNumber) {
		this.trackNumber = trackNumber;
	}

	public void setDuration(final long duration) {
		this.duration = duration;
	}

	public void setIndex(final int index) {
		this.index = index;
	}

	public void setSortRank(final int sortRank) {
		this.sortRank = sortRank;
	}

	public void setDiscNumber(final int discNumber) {
		this.discNumber = discNumber;
	}

	@Override
	public String toString() {
		// Example: duration 215000, ownedBytes 0 and title Intro give (215000/0)Intro.
		return String.format("(%d/%d)%s", duration, super.getOwnedBytes(),
				super.getTitle());
	}

	public void setPlayed(final boolean played) {
		this.played = played;
	}

	public void setGroupHeader(final boolean groupHeader) {
		this.groupHeader = groupHeader;
	}

	public long getId() {
		return id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(final boolean local) {
		this.local = local;
	}

	public String getPath() {
		return path;
	}

	public void setPath(final String path) {
		this.path = path;
	}

	public String getDisplayPath() {
		return displayPath;
	}

	public void setDisplayPath(final String displayPath) {
		this.displayPath = displayPath;
	}

	public String getParentPath() {
		return parentPath;
	}

	public void setParentPath(final String parentPath) {
		this.parentPath = parentPath;
	}

	public String getStreamUrl() {
		return streamUrl;
	}

	public void setStreamUrl(final String streamUrl) {
		this.streamUrl = streamUrl;
	}

	public String getData1() {
		return data1;
	}

	public void setData1(final String data1) {
		this.data1 = data1;
	}

	public String getData2() {
		return data2;
	}

	public void setData2(final String data2) {
		this.data2 = data2;
	}

	public String getData3() {
		return data3;
	}

	public void setData3(final String data3) {
		this.data3 = data3;
	}

	public String getData4() {
		return data4;
	}

	public void setData4(final String data4) {
		this.data4 = data4;
	}

	public int getIntData1() {
		return intData1;
	}

	public void setIntData1(final int intData1) {
		this.intData1 = intData1;
	}

	public long getLongData1() {
		return longData1;
	}

	public void setLongData1(final long longData1) {
		this.longData1 = longData1;
	}

	public long getLongData2() {
		return longData2;
	}

	public void setLongData2(final long longData2) {
		this.longData2 = longData2;
	}

	public boolean isExcluded() {
		return excluded;
	}

	public void setExcluded(final boolean excluded) {
		this.excluded = excluded;
	}
}
