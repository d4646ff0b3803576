/*
 * Models one file or folder entry bound to a Drive: its metadata, its access and sync flags, and a
 * list of ExpiringItem listeners. It can be sent across processes as a Parcelable. Availability,
 * syncability and the on-drive checks combine the file's own fields with queries on the bound
 * Drive, and each of them returns false when no drive is bound. copyFrom, writeToParcel and
 * CREATOR each handle their own subset of fields, so a new field must be added to whichever of
 * them should carry it. writeToParcel and createFromParcel must keep exactly the same field order
 * and types.
 */
package com.privilia.mobile.android.zerodrive.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.privilia.mobile.android.zerodrive.adapter.ExpiringItem;
import com.privilia.mobile.android.zerodrive.util.AppConfig;

import java.util.ArrayList;

public class DriveFile implements Parcelable {

	/**
	 * Parceled and copied; the (selected, trashed) constructor also pins the file when this is
	 * true.
	 */
	private boolean selected = false;

	private Drive drive;

	private DriveFile parent;

	/**
	 * Passed to Drive.isTypeSupported by isSyncable; it starts at 1 and is carried by both the
	 * parcel and copyFrom.
	 */
	private int state = 1;

	private boolean trashed = false;

	private boolean pinned = false;

	private String name = "";

	private String mimeType = "";

	private String title = "";

	private String alias = "";

	private String thumbnailUrl = "";

	private long modifiedTime = 0;

	private String shareUrl = "";

	private boolean cached = false;

	private long size = 0;

	private String previewUrl = "";

	private String downloadUrl = "";

	/**
	 * Expiry of downloadUrl in epoch milliseconds, compared with System.currentTimeMillis, where 0
	 * means no expiry. It is neither parceled nor copied, so a file rebuilt either way holds 0
	 * here, and isUrlValid then depends only on the URL being non-empty.
	 */
	private long expiresAt = 0;

	private boolean starred = false;

	private boolean favorite = false;

	private boolean deleted = false;

	private String webLink = "";

	private String iconUrl = "";

	private int position = 0;

	private String localPath = "";

	private String remotePath = "";

	private String etag = "";

	private String owner = "";

	private boolean canRead;

	private boolean canWrite;

	private boolean visible = true;

	private int kind;

	private long createdTime;

	private long lastSyncTime;

	private boolean encrypted;

	private boolean directory;

	private boolean shared;

	private boolean offline;

	private int viewMode;

	private int sortMode;

	private boolean synced;

	private boolean owned;

	/**
	 * localFlags and remoteFlags are separate bit sets, changed through setFlag and clearFlags and
	 * read with getFlags; neither is parceled or copied.
	 */
	private int localFlags = 0;

	private int remoteFlags = 0;

	private boolean hidden = false;

	private int syncState = -2;

	private boolean pendingSync = false;

	private boolean locked = false;

	private int sortOrder = 0;

	private int childCount = 0;

	private int downloadedBytes = 0;

	private int uploadedBytes = 0;

	private int retryCount = 0;

	private long ownedBytes = 0;

	private long lastAccess = 0;

	/**
	 * Kept apart from drive so the id survives when no drive object is present. setDrive
	 * overwrites it from a non-null drive, and the parcel restores it after the drive.
	 */
	private long driveId = Drive.NO_ID;

	/**
	 * Owned by this instance and handed out live by getListeners. The list is neither parceled nor
	 * copied, so a copy target keeps the listeners it already had and an unparceled file starts
	 * with an empty list.
	 */
	private ArrayList<ExpiringItem> listeners = new ArrayList<>();

	public DriveFile() {

	}

	public DriveFile(final Drive drive) {
		setDrive(drive);
	}

	public DriveFile(final Drive drive, final String name, final String title,
			final boolean pinned, final boolean directory) {
		setDrive(drive);
		setName(name);
		setTitle(title);
		setPinned(pinned);
		setDirectory(directory);
	}

	/**
	 * Same as above without a title.
	 */
	public DriveFile(final Drive drive, final String name, final boolean pinned,
					 final boolean directory) {
		setDrive(drive);
		setName(name);
		setPinned(pinned);
		setDirectory(directory);
	}

	/**
	 * When selected is true the file is also pinned and unfavorited; when it is false only
	 * selected is set, and pinned and favorite keep their field defaults.
	 */
	public DriveFile(final boolean selected, final boolean trashed) {
		setSelected(selected);
		if (selected) {
			setPinned(true);
			setFavorite(false);
		}
	}

	public DriveFile getParent() {
		return parent;
	}

	public int getPosition() {
		return position;
	}

	public String getLocalPath() {
		return localPath;
	}

	public String getRemotePath() {
		return remotePath;
	}

	public String getEtag() {
		return etag;
	}

	public String getOwner() {
		return owner;
	}

	public int getKind() {
		return kind;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public long getLastSyncTime() {
		return lastSyncTime;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isDirectory() {
		return directory;
	}

	public boolean isShared() {
		return shared;
	}

	public boolean isOffline() {
		return offline;
	}

	public int getViewMode() {
		return viewMode;
	}

	public int getSortMode() {
		return sortMode;
	}

	public boolean isSynced() {
		return synced;
	}

	/**
	 * Without a drive nothing is available. An owned file is always available. Otherwise the drive
	 * must report both isDeleted and isPinned; then a syncable file follows AppConfig.networkConnected,
	 * and a non-syncable one depends on isRemoteAvailable.
	 */
	public boolean isAvailable() {
		boolean available = false;
		if (drive != null) {
			if (owned) {
				available = true;
			} else if (drive.isDeleted() && drive.isPinned()) {
				if (isSyncable()) {
					// Reads the shared AppConfig flag at call time, so the result can change
					// between calls without any change to this file.
					available = AppConfig.networkConnected;
				} else if (isRemoteAvailable()) {
					available = true;
				}
			}
		}
		return available;
	}

	public boolean isOwned() {
		return owned;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isSyncable() {
		// Hidden files are never syncable; otherwise the bound drive decides from the current
		// state value, which defaults to 1.
		return (drive != null && !hidden) ? drive.isTypeSupported(state) : false;
	}

	/**
	 * Answers with drive.canCopy(); isAvailable uses it only for files that are not syncable.
	 */
	public boolean isRemoteAvailable() {
		return drive == null ? false : drive.canCopy();
	}

	/**
	 * Delegates to drive.canShare(), false without a drive.
	 */
	public boolean isCachedOnDrive() {
		return drive == null ? false : drive.canShare();
	}

	/**
	 * Delegates to drive.canDelete(), false without a drive.
	 */
	public boolean isPinnedOnDrive() {
		return drive == null ? false : drive.canDelete();
	}

	public int getSyncState() {
		return syncState;
	}

	public boolean isPendingSync() {
		return pendingSync;
	}

	public boolean isLocked() {
		return locked;
	}

	public int getChildCount() {
		return childCount;
	}

	public int getDownloadedBytes() {
		return downloadedBytes;
	}

	public int getUploadedBytes() {
		return uploadedBytes;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public long getOwnedBytes() {
		return ownedBytes;
	}

	/**
	 * Removes every entry equal to any element of the given list, duplicates included; a null list
	 * is ignored.
	 */
	public void removeListeners(final ArrayList<ExpiringItem> listeners) {
		if (listeners != null) {
			this.listeners.removeAll(listeners);
		}
	}

	/**
	 * Binding a drive also records its id. A null drive leaves the id unchanged.
	 */
	public void setDrive(final Drive drive) {
		this.drive = drive;
		if (drive != null) {
			setDriveId(drive.getDriveId());
		}
	}

	public long getDriveId() {
		return driveId;
	}

	public void setDriveId(final long driveId) {
		this.driveId = driveId;
	}

	public void setParent(final DriveFile parent) {
		this.parent = parent;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setSelected(final boolean selected) {
		this.selected = selected;
	}

	// Sets or clears the given bits in the local or the remote flag set.
	public void setFlag(final boolean local, final int bit, final boolean value) {
		// local picks which bit set changes. For example, localFlags 0b0111 with bit 0b0010 and
		// value false gives 0b0101; a mask with several bits changes all of them at once.
		if (local) {
			if (value) {
				localFlags |= bit;
			} else {
				localFlags &= ~bit;
			}
		} else {
			if (value) {
				remoteFlags |= bit;
			} else {
				remoteFlags &= ~bit;
			}
		}
	}

	/**
	 * forShared picks the shared field, otherwise the offline field; isSharedOrOffline reads back
	 * the same choice.
	 */
	public void setSharedOrOffline(final boolean forShared, final boolean value) {
		if (forShared) {
			this.shared = value;
		} else {
			this.offline = value;
		}
	}

	public boolean isSharedOrOffline(final boolean forShared) {
		return forShared ? shared : offline;
	}

	public void addListener(final ExpiringItem listener) {
		listeners.add(listener);
	}

	public void setState(final int state) {
		this.state = state;
	}

	public void setOwnedBytes(final long ownedBytes) {
		this.ownedBytes = ownedBytes;
	}

	public long getLastAccess() {
		return lastAccess;
	}

	/**
	 * True only when this file has a drive that reports itself equivalent to the other file's
	 * drive, and the two names match exactly. Titles, paths and etags are not compared.
	 */
	public boolean isSameFileAs(final DriveFile other) {
		return other != null && drive != null && drive.isEquivalentTo(other.getDrive())
				&& name.equals(other.getName());
	}

	public void setMimeType(final String mimeType) {
		this.mimeType = mimeType;
	}

	public void setStarred(final boolean starred) {
		this.starred = starred;
	}

	/**
	 * canPreview true writes canRead and false writes canWrite. canAccess reads the same field for
	 * the same boolean, so setAccess(false, true) followed by canAccess(false) returns true.
	 */
	public void setAccess(final boolean canPreview, final boolean read) {
		if (canPreview) {
			this.canRead = read;
		} else {
			this.canWrite = read;
		}
	}

	public void setPosition(final int position) {
		this.position = position;
	}

	public void setLastAccess(final long lastAccess) {
		this.lastAccess = lastAccess;
	}

	public void clearListeners() {
		listeners.clear();
	}

	public void setKind(final int kind) {
		this.kind = kind;
	}

	/**
	 * A null source is a no-op. Most parceled fields are copied, but not alias, expiresAt,
	 * encrypted, listeners or flags, and the parent reference is shared rather than duplicated.
	 */
	public void copyFrom(final DriveFile source) {
		// Of the fields that are not parceled, only ownedBytes and lastAccess are copied. owned,
		// hidden, canRead, canWrite, syncState, sortMode and the other unparceled fields keep this
		// object's values.
		if (source != null) {
			setOwnedBytes(source.getOwnedBytes());
			setSelected(source.isSelected());
			setStarred(source.isStarred());
			setLastAccess(source.getLastAccess());
			setDrive(source.getDrive());
			// Needed after setDrive, because setDrive skips the id when the source has no drive;
			// this way the source's id is always copied.
			setDriveId(source.getDriveId());
			setTrashed(source.isTrashed());
			setPinned(source.isPinned());
			setName(source.getName());
			setMimeType(source.getMimeType());
			setTitle(source.getTitle());
			setState(source.getState());
			setThumbnailUrl(source.getThumbnailUrl());
			setModifiedTime(source.getModifiedTime());
			setShareUrl(source.getShareUrl());
			setCached(source.isCached());
			setSize(source.getSize());
			setPreviewUrl(source.getPreviewUrl());
			setDownloadUrl(source.getDownloadUrl());
			setFavorite(source.isFavorite());
			setWebLink(source.getWebLink());
			setIconUrl(source.getIconUrl());
			// The parent object itself is shared, so a later change to it shows through both
			// files.
			setParent(source.getParent());
			setPosition(source.getPosition());
			setLocalPath(source.getLocalPath());
			setRemotePath(source.getRemotePath());
			setEtag(source.getEtag());
			setOwner(source.getOwner());
			setKind(source.getKind());
			setCreatedTime(source.getCreatedTime());
			setLastSyncTime(source.getLastSyncTime());
			setDirectory(source.isDirectory());
			setShared(source.isShared());
			setOffline(source.isOffline());
		}
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public void setTrashed(final boolean trashed) {
		this.trashed = trashed;
	}

	public ArrayList<ExpiringItem> getListeners() {
		return listeners;
	}

	public void setViewMode(final int viewMode) {
		this.viewMode = viewMode;
	}

	public void setSize(final long size) {
		this.size = size;
	}

	public void setAlias(final String alias) {
		this.alias = alias;
	}

	public void setPinned(final boolean pinned) {
		this.pinned = pinned;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void setSortMode(final int sortMode) {
		this.sortMode = sortMode;
	}

	public void setExpiresAt(final long expiresAt) {
		this.expiresAt = expiresAt;
	}

	public void setShareUrl(final String shareUrl) {
		this.shareUrl = shareUrl;
	}

	public void setCached(final boolean cached) {
		this.cached = cached;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSyncState(final int syncState) {
		this.syncState = syncState;
	}

	public void setCreatedTime(final long createdTime) {
		this.createdTime = createdTime;
	}

	public void setThumbnailUrl(final String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public void setFavorite(final boolean favorite) {
		this.favorite = favorite;
	}

	public boolean isStarred() {
		return starred;
	}

	public Drive getDrive() {
		return drive;
	}

	public void setSortOrder(final int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public void setLastSyncTime(final long lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}

	public void setPreviewUrl(final String previewUrl) {
		this.previewUrl = previewUrl;
	}

	public void setDeleted(final boolean deleted) {
		this.deleted = deleted;
	}

	public void setChildCount(final int childCount) {
		this.childCount = childCount;
	}

	public void setDownloadUrl(final String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public void setEncrypted(final boolean encrypted) {
		this.encrypted = encrypted;
	}

	public boolean isTrashed() {
		return trashed;
	}

	public void setDownloadedBytes(final int downloadedBytes) {
		this.downloadedBytes = downloadedBytes;
	}

	public void setWebLink(final String webLink) {
		this.webLink = webLink;
	}

	public void setVisible(final boolean visible) {
		this.visible = visible;
	}

	public boolean isPinned() {
		return pinned;
	}

	public String getName() {
		return name;
	}

	public void setUploadedBytes(final int uploadedBytes) {
		this.uploadedBytes = uploadedBytes;
	}

	public void setIconUrl(final String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setDirectory(final boolean directory) {
		this.directory = directory;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setRetryCount(final int retryCount) {
		this.retryCount = retryCount;
	}

	public void setLocalPath(final String localPath) {
		this.localPath = localPath;
	}

	public boolean canAccess(final boolean preview) {
		return preview ? canRead : canWrite;
	}

	public String getTitle() {
		return title;
	}

	public void setRemotePath(final String remotePath) {
		this.remotePath = remotePath;
	}

	public void setShared(final boolean shared) {
		this.shared = shared;
	}

	public String getDisplayName() {
		// A null or empty alias gives the plain title; otherwise alias and title are joined as
		// alias(title), so "Work" and "Report" give "Work(Report)".
		return TextUtils.isEmpty(alias) ? title : String.format("%s(%s)", alias, title);
	}

	public void setEtag(final String etag) {
		this.etag = etag;
	}

	public void setOffline(final boolean offline) {
		this.offline = offline;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public void setOwner(final String owner) {
		this.owner = owner;
	}

	public boolean isCached() {
		return cached;
	}

	/**
	 * local picks localFlags, otherwise remoteFlags; every bit of the chosen set is reset to 0.
	 */
	public void clearFlags(final boolean local) {
		if (local) {
			this.localFlags = 0;
		} else {
			this.remoteFlags = 0;
		}
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public int getFlags(final boolean local) {
		return local ? localFlags : remoteFlags;
	}

	public int getState() {
		return state;
	}

	public void setSynced(final boolean synced) {
		this.synced = synced;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(final long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	public void setOwned(final boolean owned) {
		this.owned = owned;
	}

	public long getSize() {
		return size;
	}

	public void setHidden(final boolean hidden) {
		this.hidden = hidden;
	}

	public void setPendingSync(final boolean pendingSync) {
		this.pendingSync = pendingSync;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setLocked(final boolean locked) {
		this.locked = locked;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public String getPreviewUrl() {
		return previewUrl;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	// A download URL is valid while it is set and has not expired (0 means no expiry).
	public boolean isUrlValid() {
		// For example, expiresAt 1000 is still valid with the clock at 999 or 1000 and invalid at
		// 1001; the boundary millisecond still counts as valid.
		return !TextUtils.isEmpty(downloadUrl)
				&& (expiresAt == 0 || expiresAt >= System.currentTimeMillis());
	}

	public String getWebLink() {
		return webLink;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	@Override
	public String toString() {
		// Returns the title alone, without the alias that getDisplayName adds.
		return title;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; any mismatch in order or type
	 * shifts every later value.
	 */
	public static final Creator<DriveFile> CREATOR = new Creator<DriveFile>() {
		@Override
		public DriveFile createFromParcel(final Parcel in) {
			DriveFile file = new DriveFile();
			file.setState(in.readInt());
			// Only the value 1 counts as true, matching the 1/0 encoding that writeToParcel uses.
			file.setSelected(in.readInt() == 1 ? true : false);
			file.setStarred(in.readInt() == 1 ? true : false);
			// readParcelable returns null when a null drive was written, and setDrive then leaves
			// driveId alone.
			Drive drive = in.readParcelable(Drive.class.getClassLoader());
			file.setDrive(drive);
			file.setTrashed(in.readInt() == 1 ? true : false);
			file.setPinned(in.readInt() == 1 ? true : false);
			file.setName(in.readString());
			file.setMimeType(in.readString());
			file.setTitle(in.readString());
			file.setAlias(in.readString());
			file.setThumbnailUrl(in.readString());
			file.setModifiedTime(in.readLong());
			file.setShareUrl(in.readString());
			file.setCached(in.readInt() == 1 ? true : false);
			file.setSize(in.readLong());
			file.setPreviewUrl(in.readString());
			file.setDownloadUrl(in.readString());
			file.setFavorite(in.readInt() == 1 ? true : false);
			file.setWebLink(in.readString());
			file.setIconUrl(in.readString());
			// The parent is restored through the class name stored with it, so the whole ancestor
			// chain is rebuilt as new objects, subclasses included.
			DriveFile parent = in.readParcelable(DriveFile.class.getClassLoader());
			file.setParent(parent);
			file.setPosition(in.readInt());
			file.setLocalPath(in.readString());
			file.setRemotePath(in.readString());
			file.setEtag(in.readString());
			file.setOwner(in.readString());
			file.setKind(in.readInt());
			file.setCreatedTime(in.readLong());
			file.setLastSyncTime(in.readLong());
			file.setEncrypted(in.readInt() == 1 ? true : false);
			file.setDirectory(in.readInt() == 1 ? true : false);
			file.setShared(in.readInt() == 1 ? true : false);
			file.setOffline(in.readInt() == 1 ? true : false);
			// Read last and applied after setDrive, so the parceled id overrides the one taken
			// from the restored drive.
			file.setDriveId(in.readLong());
			return file;
		}

		@Override
		public DriveFile[] newArray(final int size) {
			return new DriveFile[size];
		}
	};

	/**
	 * Booleans are written as the ints 1 or 0 and strings through writeString, which also accepts
	 * null. expiresAt, both flag sets, the listeners and the access flags are not sent.
	 */
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(state);
		dest.writeInt(selected ? 1 : 0);
		dest.writeInt(starred ? 1 : 0);
		// writeParcelable stores the drive's class name ahead of its data, and writes a null
		// marker when no drive is bound.
		dest.writeParcelable(drive, flags);
		dest.writeInt(trashed ? 1 : 0);
		dest.writeInt(pinned ? 1 : 0);

		dest.writeString(name);
		dest.writeString(mimeType);
		dest.writeString(title);
		dest.writeString(alias);
		dest.writeString(thumbnailUrl);
		dest.writeLong(modifiedTime);
		dest.writeString(shareUrl);
		dest.writeInt(cached ? 1 : 0);
		dest.writeLong(size);
		dest.writeString(previewUrl);
		dest.writeString(downloadUrl);
		dest.writeInt(favorite ? 1 : 0);
		dest.writeString(webLink);
		dest.writeString(iconUrl);
		// Writes the parent through its own writeToParcel, which writes its parent in turn, so the
		// cost grows with the depth of the folder chain.
		dest.writeParcelable(parent, flags);
		dest.writeInt(position);
		dest.writeString(localPath);
		dest.writeString(remotePath);
		dest.writeString(etag);
		dest.writeString(owner);
		dest.writeInt(kind);
		dest.writeLong(createdTime);
		dest.writeLong(lastSyncTime);
		dest.writeInt(encrypted ? 1 : 0);
		dest.writeInt(directory ? 1 : 0);
		dest.writeInt(shared ? 1 : 0);
		dest.writeInt(offline ? 1 : 0);
		// Track appends its own fields right after this one and reads them once DriveFile.CREATOR
		// finishes. Any field added here must therefore be added to CREATOR as well, or Track's
		// values will be misaligned.
		dest.writeLong(driveId);
	}
}
