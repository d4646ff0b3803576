package com.privilia.mobile.android.zerodrive.data;

/**
 * Holds a three-part version number. The setters do no range checks.
 */
public class VersionInfo {
	private int major;
	private int minor;
	private int patch;
	
	public VersionInfo(int major, int minor, int patch){
		this.setMajor(major);
		this.setMinor(minor);
		this.setPatch(patch);
	}

	public int getMajor() {
		return major;
	}

	public void setMajor(int major) {
		this.major = major;
	}

	public int getMinor() {
		return minor;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	public int getPatch() {
		return patch;
	}

	public void setPatch(int patch) {
		this.patch = patch;
	}
}
