/*
 * Carries one name and value pair across Android parcels. createFromParcel reads the two strings
 * in the same order writeToParcel writes them, so the two must change together.
 */
package com.privilia.mobile.android.zerodrive.auth;

import android.os.Parcel;
import android.os.Parcelable;

public class OAuthParam implements Parcelable {

	private String name;
	private String value;
	
	public static final Parcelable.Creator<OAuthParam> CREATOR
    = new Parcelable.Creator<OAuthParam>() {
        public OAuthParam createFromParcel(Parcel in) {
        	OAuthParam p = new OAuthParam();
        	p.setName(in.readString());
        	p.setValue(in.readString());
        	return p;
        }

        public OAuthParam[] newArray(int size) {
            return new OAuthParam[size];
        }
    };
    
	public OAuthParam() {}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	/**
	 * Writes name then value. Parcel.writeString accepts null, so unset fields come back as null.
	 */
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
    }
}
