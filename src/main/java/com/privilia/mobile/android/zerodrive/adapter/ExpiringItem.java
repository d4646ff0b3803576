/*
 * Holds a named, typed entry with an optional expiry time; the default expiry of -1 means it never
 * expires.
 */
package com.privilia.mobile.android.zerodrive.adapter;

public class ExpiringItem {
	
	private int type = 0;
	private String name;
	private long expiry = -1;
	
	public ExpiringItem(int t, String n) {
		setType(t);
		setName(n);
	}
	
	public ExpiringItem(int t, String n, long e) {
		setType(t);
		setName(n);
		setExpiry(e);
	}
	
	public ExpiringItem(String n) {
		setName(n);
	}
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public void setExpiry(long expiry) {
		this.expiry = expiry;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

	/**
	 * True only when an expiry is set and now is strictly later: with expiry 1000, now 1000 gives
	 * false and 1001 gives true.
	 */
	public boolean isExpired(long now) {
		if (expiry != -1) {
			if (now > expiry) {
				return true;
			}
		}
		return false;
	}
	
	public long getExpiry() {
		return expiry;
	}

}
