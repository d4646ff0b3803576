package com.privilia.mobile.android.zerodrive.data;

/**
 * Value holder with public fields, so they can change without going through the setters.
 */
public class TrackInfo {
	public int id;
	public int count;
	public int size;
	public int rank;
	public String label;
	
	/**
	 * The argument order differs from the field order: rank comes before count and size.
	 */
	public TrackInfo(int id, int rank, int count, int size, String label){
		this.setId(id);
		this.setRank(rank);
		this.setCount(count);
		this.setSize(size);
		this.setLabel(label);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getLabel() {
		return label;
	}
}
