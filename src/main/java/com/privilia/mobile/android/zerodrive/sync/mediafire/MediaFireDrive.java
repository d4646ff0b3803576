/*
 * Represents a MediaFire cloud account as a remote Drive, holding its access, refresh and session
 * tokens, user id and their expiry values. The tokens are set and read through plain accessors,
 * and writeToParcel and CREATOR carry them across a Parcel after the base Drive fields, in one
 * fixed order that both sides must keep. loadFile builds and caches the root folder entry,
 * getSyncState hands out a new MediaFireSync, and the account thumbnail and type label share one
 * Settings2 entry.
 */
package com.privilia.mobile.android.zerodrive.sync.mediafire;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.data.database.Settings2;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;
import com.privilia.mobile.android.zerodrive.sync.AbstractDriveSync;

public class MediaFireDrive extends Drive {

    /**
     * Token fields start as empty strings rather than null, so writeToParcel writes an empty
     * string for any token not yet set.
     */
    protected String accessToken = "";
    protected String refreshToken = "";
    protected String sessionToken = "";
    protected String userId = "";

    /**
     * Expiry values stay zero until set, and travel through the parcel with their tokens.
     */
    protected long accessTokenExpiry;
    protected long sessionTokenExpiry;
    protected long userIdExpiry;

    public MediaFireDrive() {
        super();

        // Every instance gets type 21, including those rebuilt by CREATOR, since it calls this
        // constructor.
        super.setType(21);
    }

    @Override
    public void loadThumbnail(Context context, String thumbnailInBase64) {
        // Stores the thumbnail under the same "MediaFire" key that getTypeLabel reads, so the
        // label returns whatever was last stored here.
        Settings2.setAccount(context, "MediaFire", thumbnailInBase64);
    }

    @Override
    public String getTypeLabel(Context context) {
        return Settings2.getAccount(context, "MediaFire");
    }

    @Override
    public String getIconUrl() {
        return "MediaFire";
    }

    @Override
    public boolean matchesFile(DriveFile dlg) {

        return true;
    }

    @Override
    public int getTitleResId() {
        return R.drawable.cloud_mediafire_256;
    }

    @Override
    public int getIconResId() {
        return R.drawable.cloud_mediafire_72;
    }

    @Override
    public int getSummaryResId() {
        return R.string.CloudMediaFire;
    }

    @Override
    public int getActionResId() {
        return R.string.AboutMediaFire;
    }

    @Override
    protected int[] getPrimaryIds() {
        // Same two ids as getSecondaryIds; a new array is built on each call, so a caller changing
        // it does not affect later calls.
        return new int[]{
                1
                , 7
            };
    }

    @Override
    protected int[] getSecondaryIds() {
        return new int[]{
                1
                , 7
            };
    }

    @Override
    public String getSubtitle() {
        return "https://www.mediafire.com/";
    }

    @Override
    public String getDefaultName(Context ctx) {
        return ctx.getResources().getString(R.string.CloudMediaFire);
    }

    @Override
    public boolean isTypeSupported(int type) {
        return true;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getAccessTokenExpiry() {
        return accessTokenExpiry;
    }

    @Override
    public boolean canMove() {
        return true;
    }

    @Override
    public boolean canOpen() {
        return true;
    }

    @Override
    public boolean isDeleted() {
        // Reports deleted whenever hashValue holds content; refresh clears hashValue.
        return !StorageUtils.isEmpty(hashValue);
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public long getSessionTokenExpiry() {
        return sessionTokenExpiry;
    }

    public String getUserId() {
        return userId;
    }

    public long getUserIdExpiry() {
        return userIdExpiry;
    }

    @Override
    public AbstractDriveSync getSyncState() {

        // A new MediaFireSync is created on each call, so no sync state is kept between calls.
        return new MediaFireSync();
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    @Override
    public boolean isBusy() {
        return true;
    }

    @Override
    public void refresh() {

        // Clearing hashValue resets the value that isDeleted checks.
        this.hashValue = null;
    }

    public void setAccessToken(String s) {
        this.accessToken = s;
    }

    public void setAccessTokenExpiry(long l) {
        accessTokenExpiry = l;
    }

    public void setRefreshToken(String s) {
        this.refreshToken = s;
    }

    public void setSessionToken(String s) {
        this.sessionToken = s;
    }

    public void setSessionTokenExpiry(long l) {
        sessionTokenExpiry = l;
    }

    public void setUserId(String s) {
        this.userId = s;
    }

    public void setUserIdExpiry(long l) {
        userIdExpiry = l;
    }

    @Override
    public DriveFile loadFile(boolean detailView) {
        // The root entry is cached in parent; once built, later calls return it even when
        // detailView differs from the first call.
        if (parent != null) {
            return parent;
        }
        // The root entry uses the id "0".
        parent = new DriveFile(this, "0", true, detailView);
        return parent;
    }

    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Base Drive fields are written first, because CREATOR reads them through Drive.CREATOR
        // before the MediaFire fields; the seven writes below must match its reads in order and
        // type.
        super.writeToParcel(out, flags);

        out.writeString(accessToken);
        out.writeString(refreshToken);
        out.writeLong(accessTokenExpiry);
        out.writeString(sessionToken);
        out.writeLong(sessionTokenExpiry);
        out.writeString(userId);
        out.writeLong(userIdExpiry);
    }

    public static final Parcelable.Creator<MediaFireDrive> CREATOR = new Parcelable.Creator<MediaFireDrive>() {
            public MediaFireDrive createFromParcel(Parcel in) {
                // The base creator builds a plain Drive, so its fields are copied into a new
                // MediaFireDrive before the subclass fields are read.
                Drive d = Drive.CREATOR.createFromParcel(in);
                MediaFireDrive r = new MediaFireDrive();
                r.copyFrom(d);
                // Read order mirrors writeToParcel: access token, refresh token, access expiry,
                // session token, session expiry, user id, user id expiry.
                r.setAccessToken(in.readString());
                r.setRefreshToken(in.readString());
                r.setAccessTokenExpiry(in.readLong());
                r.setSessionToken(in.readString());
                r.setSessionTokenExpiry(in.readLong());
                r.setUserId(in.readString());
                r.setUserIdExpiry(in.readLong());
                return r;
            }

            public MediaFireDrive[] newArray(int size) {
                return new MediaFireDrive[size];
            }
        };

    @Override
    public boolean canShare() {
        return false;
    }
}
