/*
 * Pairs an int state, -1 until set, with a millisecond timestamp taken at construction and
 * replaceable later.
 */
package com.privilia.mobile.android.zerodrive.operation;

public class TimedState {

	private int state = -1;
	private long timestamp;
    private int count = 0;

	public TimedState() {
		setTimestamp(System.currentTimeMillis());
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
