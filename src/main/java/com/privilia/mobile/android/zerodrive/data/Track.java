package com.privilia.mobile.android.zerodrive.data;

import android.os.Parcel;

/**
 * DriveFile subclass. Its parcel is the DriveFile layout followed by track number, played, index,
 * duration and sort rank.
 */
public class Track extends DriveFile {

	private boolean expanded = false;

	private long trackNumber;

	private boolean played;

	private int index = 1;

	private Track parentTrack;

	private boolean groupHeader = false;

	private long duration = -1;

	private int sortRank;

	private int discNumber = 0;

	public Track() {

	}

	/**
	 * Marks the track selected and pinned, and sets sortRank to -1.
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
	 * A group header is never playable. Any other track is playable at top level, or when its
	 * parent is a header.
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
	 * A null source is ignored. expanded, parentTrack and discNumber are not copied.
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
		}
	}

	public static final Creator<Track> CREATOR = new Creator<Track>() {

		@Override
		public Track createFromParcel(final Parcel in) {
			// The base fields are consumed first, so the stream is positioned at this class's
			// fields.
			DriveFile base = DriveFile.CREATOR.createFromParcel(in);
			Track track = new Track();
			track.copyFrom(base);
			track.setTrackNumber(in.readLong());
			track.setPlayed(in.readInt() == 1);
			track.setIndex(in.readInt());
			track.setDuration(in.readLong());
			track.setSortRank(in.readInt());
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
		// super must write first to match CREATOR. expanded, groupHeader, parentTrack and
		// discNumber are not written.
		super.writeToParcel(dest, flags);
		dest.writeLong(trackNumber);
		dest.writeInt(played ? 1 : 0);
		dest.writeInt(index);
		dest.writeLong(duration);
		dest.writeInt(sortRank);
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
		// With duration 180000, owned bytes 2048 and title "Song" this gives "(180000/2048)Song";
		// unset values show as "(-1/0)".
		return String.format("(%d/%d)%s", duration, super.getOwnedBytes(),
				super.getTitle());
	}

	public void setPlayed(final boolean played) {
		this.played = played;
	}

	public void setGroupHeader(final boolean groupHeader) {
		this.groupHeader = groupHeader;
	}
}
