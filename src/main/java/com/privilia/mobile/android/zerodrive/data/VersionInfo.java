package com.privilia.mobile.android.zerodrive.data;

/**
 * Holds a navigation item: its id, title string resource and icon drawable resource. The setters do
 * no range checks.
 */
public class VersionInfo {
	private int id;
	private int titleRes;
	private int iconRes;
	
	public VersionInfo(int id, int titleRes, int iconRes){
		this.setId(id);
		this.setTitleRes(titleRes);
		this.setIconRes(iconRes);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getTitleRes() {
		return titleRes;
	}

	public void setTitleRes(int titleRes) {
		this.titleRes = titleRes;
	}

	public int getIconRes() {
		return iconRes;
	}

	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}
}
