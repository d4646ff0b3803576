/*
 * Holds the string resource ids for an entry's name, license, description and notice, plus a
 * homepage string. The fields are public and also have getters and setters, so they can be changed
 * after construction either way. The constructor routes each argument through its setter.
 */
package com.privilia.mobile.android.zerodrive.data;

public class TrackInfo {
	public int nameRes;
	public int descriptionRes;
	public int noticeRes;
	public int licenseRes;
	public String homepage;
	
	/**
	 * The argument order differs from the field order: licenseRes comes before descriptionRes and noticeRes.
	 */
	public TrackInfo(int nameRes, int licenseRes, int descriptionRes, int noticeRes, String homepage){
		this.setNameRes(nameRes);
		this.setLicenseRes(licenseRes);
		this.setDescriptionRes(descriptionRes);
		this.setNoticeRes(noticeRes);
		this.setHomepage(homepage);
	}

	public int getNameRes() {
		return nameRes;
	}

	public void setNameRes(int nameRes) {
		this.nameRes = nameRes;
	}

	public void setHomepage(String homepage) {
		this.homepage = homepage;
	}

	public int getLicenseRes() {
		return licenseRes;
	}

	public void setLicenseRes(int licenseRes) {
		this.licenseRes = licenseRes;
	}

	public int getDescriptionRes() {
		return descriptionRes;
	}

	public void setDescriptionRes(int descriptionRes) {
		this.descriptionRes = descriptionRes;
	}

	public int getNoticeRes() {
		return noticeRes;
	}

	public void setNoticeRes(int noticeRes) {
		this.noticeRes = noticeRes;
	}

	public String getHomepage() {
		return homepage;
	}
}
