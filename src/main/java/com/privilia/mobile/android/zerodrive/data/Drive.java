/*
 * Abstract model of one drive entry: identity (local id, type, remote id, path), metadata, media
 * tags, state flags and per-view UI state, with subclasses supplying display, capability and sync
 * behaviour through the abstract methods. Instances are flattened into a Parcel. writeToParcel
 * writes the type first, and CREATOR hands it to TaskFactory.createDrive before reading the other
 * fields in the same order, so the two lists must change together. copyFrom copies data fields
 * between instances, while reset clears only the transient UI state. Identity is checked two ways:
 * isSameAs and isSameItemAs compare type and remote id, and isEquivalentTo applies per-type rules.
 */
package com.privilia.mobile.android.zerodrive.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.privilia.mobile.android.zerodrive.sync.AbstractDriveSync;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;
import com.privilia.mobile.android.zerodrive.util.TaskFactory;

import java.util.Locale;

/**
 * The base class that represents a drive, derived classes
 * implement methods to return type specific data.
 *
 */
public abstract class Drive implements Parcelable {

    /**
     * driveId starts at NO_ID, but the constructor replaces it with the current time in
     * milliseconds, so an instance holds NO_ID or TEMP_ID only if a caller sets it.
     */
    public static long NO_ID = -1, TEMP_ID = -2;
    /**
     * Rebuilds a Drive by reading the Parcel in exactly the order writeToParcel wrote it. A field
     * added on one side must be added at the same position on the other, or every later read gets
     * the wrong value.
     */
    public static final Parcelable.Creator<Drive> CREATOR = new Parcelable.Creator() {

        public Drive createFromParcel(Parcel source) {
            // The leading int is the type, and TaskFactory.createDrive must return a concrete
            // instance for it because Drive is abstract. setType is not called here, so the
            // instance keeps whatever type the factory gave it.
            Drive mf = TaskFactory.createDrive(source.readInt());
            // Overwrites the timestamp id that the constructor assigned with the parcelled one.
            mf.setDriveId(source.readLong());
            mf.setPath(source.readString());
            mf.setRemoteId(source.readString());
            mf.setParentId(source.readString());
            mf.setName(source.readString());
            mf.setMimeType(source.readString());
            mf.setHashValue(source.readString());
            mf.setOwnerId(source.readString());
            mf.setOwnerName(source.readString());
            mf.setShareLink(source.readString());
            mf.setTotalSize(source.readLong());
            mf.setDownloadedSize(source.readLong());
            mf.setRevision(source.readString());
            // modifiedTime travels as a long and is boxed only to fit the Long parameter of
            // setModifiedTime.
            mf.setModifiedTime(Long.valueOf(source.readLong()));
            mf.setThumbnailUrl(source.readString());
            mf.setFlags(source.readInt());
            // Booleans travel as ints, and only 1 reads as true; any other value gives false.
            mf.setSynced(source.readInt() == 1);
            mf.setAlbumId(source.readString());
            mf.setArtistId(source.readString());
            mf.setAlbumName(source.readString());
            mf.setArtistName(source.readString());
            mf.setGenre(source.readString());
            mf.setSortOrder(source.readInt());
            mf.setOffline(source.readInt() == 1);
            mf.setStarred(source.readInt() == 1);
            mf.setPinned(source.readInt() == 1);
            mf.setShared(source.readInt() == 1);
            mf.setPermission(source.readInt());

            // Fields that are not in the parcel keep whatever the freshly created instance holds:
            // tag, parent, favorite, trashed, encrypted, readOnly, lastAccessed, expiryTime, the
            // two files, sourceUrl, referralLink and the per-view state.
            return mf;
        }

        @Override
        public Drive[] newArray(int size) {
            return new Drive[size];
        }
    };
    protected long driveId = NO_ID;
    protected int type = 0;
    /**
     * Caller-attached object of any kind; copyFrom shares it by reference and it is never
     * parcelled.
     */
    protected Object tag;
    /**
     * Shared by reference in copyFrom and not parcelled.
     */
    protected DriveFile parent;
    /**
     * Defaults to "/". isEquivalentTo compares it for types 3 and 4, so it must stay non-null for
     * those types.
     */
    protected String path = "/";
    /**
     * The String fields default to "" rather than null, so the equals calls in isSameAs,
     * isSameItemAs and isEquivalentTo work on a fresh instance. The setters accept null, so keep
     * values non-null when setting them.
     */
    protected String remoteId = "";
    protected String parentId = "";
    protected String name = "";
    protected String mimeType = "";
    protected String hashValue = "";
    protected String ownerId = "";
    protected String ownerName = "";
    protected String shareLink = "";
    protected long totalSize = 0;
    protected long downloadedSize = 0;
    protected String revision = "";
    protected long modifiedTime = 0;
    protected String thumbnailUrl = "";
    protected String albumId = "";
    protected String artistId = "";
    protected String albumName = "";
    protected String artistName = "";
    protected String genre = "";
    protected int sortOrder = 0;
    /**
     * copyFrom copies all eight flags. Only offline, starred, pinned and shared are parcelled;
     * favorite, trashed, encrypted and readOnly are not.
     */
    protected boolean offline, starred, pinned, shared, favorite,
            trashed, encrypted, readOnly;
    protected int permission = 0;
    /**
     * 0 means no expiry has been set, and isCacheValid treats that as not valid.
     */
    protected long expiryTime = 0;
    protected boolean synced = true;
    protected long lastAccessed = 0;
    /**
     * setFile and getFile choose between these two by their isSource flag: true selects
     * primaryFile, false selects secondaryFile.
     */
    private DriveFile primaryFile, secondaryFile;
    /**
     * selected, pending, position and visible, together with sourceUrl, are per-view state. reset
     * restores them, while copyFrom and the parcel leave them untouched.
     */
    private boolean selected = false;
    private boolean pending = false;
    private boolean flagged = false;
    private int position = 0;
    private int retries = 0;
    private boolean visible = true;
    /**
     * Cleared to null by reset; it is neither copied nor parcelled, and neither is referralLink.
     */
    private String sourceUrl;
    private String referralLink = "";
    // Read by OperationService when it picks drives to refresh; nothing sets them yet.
    private boolean locked;
    private boolean disabled;
    /**
     * Parcelled and copied. It is distinct from the flags parameter that writeToParcel receives.
     */
    private int flags = 0;

    /**
     * Seeds driveId with the current time in milliseconds. createFromParcel and copyFrom overwrite
     * it afterwards.
     */
    public Drive() {
        this.setDriveId(System.currentTimeMillis());
    }

    /**
     * Maps type 0 to getPrimaryIds and type 1 to getSecondaryIds. Any other type yields null,
     * which getFirstId and resolveId treat like an empty array.
     */
    private int[] getIdsForType(int type) {
        int[] ids = null;

        switch (type) {
            case 0:
                ids = getPrimaryIds();
                break;
            case 1:
                ids = getSecondaryIds();
                break;
        }

        return ids;
    }

    /**
     * Subclasses override this and getSecondaryIds to supply ids. The base empty arrays make
     * getFirstId and resolveId return -1.
     */
    protected int[] getPrimaryIds() {
        return new int[0];
    }

    protected int[] getSecondaryIds() {
        return new int[0];
    }

    public long getDriveId() {
        return driveId;
    }

    public int getType() {
        return type;
    }

    public DriveFile getParent() {
        return parent;
    }

    public String getPath() {
        return path;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public String getParentId() {
        return parentId;
    }

    public String getName() {
        return name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getHashValue() {
        return hashValue;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getShareLink() {
        return shareLink;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    /**
     * For example, total 1000 and downloaded 250 give 750. The result goes negative if
     * downloadedSize exceeds totalSize, because nothing here clamps it.
     */
    public long getRemainingSize() {
        return totalSize - downloadedSize;
    }

    public String getRevision() {
        return revision;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public Object getTag() {
        return tag;
    }

    public String getAlbumId() {
        return albumId;
    }

    public String getArtistId() {
        return artistId;
    }

    public String getAlbumName() {
        return albumName;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getGenre() {
        return genre;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    /**
     * True only when an expiry is set and the current time plus ten minutes (600000 ms) has passed
     * it, that is, when the expiry is less than ten minutes away or already past. With the expiry
     * at now plus 5 minutes it returns true; at now plus 20 minutes it returns false.
     */
    public boolean isCacheValid() {
        return (expiryTime != 0)
                && ((System.currentTimeMillis() + (1000 * 60 * 10)) > expiryTime);
    }

    /**
     * TextUtils.isEmpty covers both null and "", so either one falls back to the subclass default
     * name.
     */
    public String getDisplayName(Context context) {
        return (TextUtils.isEmpty(name)) ? getDefaultName(context)
                : name;
    }

    /**
     * Uses the file's title, or "ID_" plus its name when the title is null or empty, so a name of
     * "abc" gives "ID_abc". f must not be null.
     */
    public String getFileLabel(DriveFile f) {
        return TextUtils.isEmpty(f.getTitle()) ? String.format("ID_%s", f.getName())
                : f.getTitle();
    }

    // Default title of this entry, used when it has no name
    public abstract String getDefaultName(Context context);

    /**
     * Returns -1 when the type has no ids, including any type other than 0 or 1.
     */
    public int getFirstId(int type) {
        int[] ids = getIdsForType(type);
        return ((ids == null) || (ids.length == 0)) ? -1 : ids[0];
    }

    // Returns the id that follows menuId in the list, or -1 if there is none
    public int resolveId(int type, int menuId) {
        int[] ids = getIdsForType(type);
        if ((ids == null) || (ids.length == 0)) {
            return -1;
        }

        // index stays -1 when menuId is absent; otherwise it points one past the match.
        int index = -1;

        // The loop stops at the first match, so for a duplicated id the successor of its first
        // occurrence is returned.
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == menuId) {
                index = i + 1;
                break;
            }
        }

        // With ids {5, 8, 9}, menuId 8 gives 9. menuId 9 gives index 3, which is out of range, so
        // -1. menuId 7 is not found, so -1.
        return ((index >= 0) && (index < ids.length)) ? ids[index] : -1;
    }

    //Implemented in derrived classes
    public abstract String getTypeLabel(Context context);

    public void setPosition(int pos) {
        this.position = pos;
    }

    //Implemented in derrived classes
    public abstract boolean canShare();

    public void setDriveId(long id) {
        this.driveId = id;
    }

    //Implemented in derrived classes
    public abstract void loadThumbnail(Context context,
                                       String placeholderUrl);

    /**
     * Copies the data fields through the setters, so any subclass override of those setters also
     * applies. parent and tag are shared references, not clones. The per-view state, the two
     * files, expiryTime, sourceUrl, referralLink, locked and disabled keep their current values. A
     * null source is ignored.
     */
    public void copyFrom(Drive other) {
        if (other == null) {
            return;
        }

        setDriveId(other.getDriveId());
        setType(other.getType());
        setParent(other.getParent());
        setPath(other.getPath());
        setRemoteId(other.getRemoteId());
        setParentId(other.getParentId());
        setName(other.getName());
        setMimeType(other.getMimeType());
        setHashValue(other.getHashValue());
        setOwnerId(other.getOwnerId());
        setOwnerName(other.getOwnerName());
        setShareLink(other.getShareLink());
        setTotalSize(other.getTotalSize());
        setDownloadedSize(other.getDownloadedSize());
        setRevision(other.getRevision());
        setModifiedTime(Long.valueOf(other.getModifiedTime()));
        setThumbnailUrl(other.getThumbnailUrl());
        setTag(other.getTag());
        setFlags(other.getFlags());
        setAlbumId(other.getAlbumId());
        setArtistId(other.getArtistId());
        setAlbumName(other.getAlbumName());
        setArtistName(other.getArtistName());
        setGenre(other.getGenre());
        setSortOrder(other.getSortOrder());
        setOffline(other.isOffline());
        setStarred(other.isStarred());
        setPinned(other.isPinned());
        setShared(other.isShared());
        setPermission(other.getPermission());
        setFavorite(other.isFavorite());
        setSynced(other.isSynced());
        setLastAccessed(other.getLastAccessed());
        setTrashed(other.isTrashed());
        setEncrypted(other.isEncrypted());
        setReadOnly(other.isReadOnly());
    }

    /**
     * The Long is unboxed into a long field, so a null argument throws NullPointerException.
     */
    public void setModifiedTime(Long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setSourceUrl(String url) {
        this.sourceUrl = url;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setFile(boolean isSource, DriveFile f) {
        if (isSource) {
            this.primaryFile = f;
        } else {
            this.secondaryFile = f;
        }
    }

    //Implemented in derrived classes
    public abstract boolean canOpen();

    /**
     * Matches only entries of the same type with equal remoteId. This entry's remoteId must be
     * non-null, or equals throws.
     */
    public boolean isSameAs(Drive item, boolean deep) {
        if ((item == null) || (type != item.getType())) {
            return false;
        }

        return remoteId.equals(item.getRemoteId());

    }

    //Implemented in derrived classes
    public abstract boolean matchesFile(DriveFile file);

    /**
     * Base capability defaults are local, deletable, and neither movable nor copyable; subclasses
     * override these to change them.
     */
    public boolean isLocal() {
        return true;
    }

    public boolean canDelete() {
        return true;
    }

    public boolean canMove() {
        return false;
    }

    public boolean canCopy() {
        return false;
    }

    public boolean isLocalized(DriveFile file, Locale l) {
        return false;
    }

    public boolean isStarred() {
        return starred;
    }

    public boolean isOffline() {
        return offline;
    }

    public boolean isPinned() {
        return pinned;
    }

    public boolean isShared() {
        return shared;
    }

    public int getPermission() {
        return permission;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isSynced() {
        return synced;
    }

    public long getLastAccessed() {
        return lastAccessed;
    }

    public boolean isTrashed() {
        return trashed;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public void setParent(DriveFile parentFile) {
        this.parent = parentFile;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isTypeSupported(int type) {
        return false;
    }

    public boolean isEquivalentTo(Drive i) {

        if (i == null) {
            return false;
        }

        // Types 1 and 2 are treated as interchangeable
        if (((this.type == 1) || (this.type == 2))
                && ((i.getType() == 1) || (i.getType() == 2))) {
            // Returns before any path or id comparison, so two type-1 entries with different
            // remoteIds still count as equivalent.
            return true;
        }

        // Past the 1/2 shortcut, entries of different types are never equivalent.
        if (this.type != i.getType()) {
            return false;
        } else {

            // Types 3 and 4 compare path, and the other listed types up to 99 compare remoteId.
            // Any unlisted type, such as 0, returns false even against an entry of the same type.
            switch (type) {
                default:
                    return false;
                case 3:
                    return this.path.equals(i.getPath());
                case 4:
                    return this.path.equals(i.getPath());
                case 11:
                    return this.remoteId.equals(i.getRemoteId());
                case 12:
                    return this.remoteId.equals(i.getRemoteId());
                case 13:
                    return this.remoteId.equals(i.getRemoteId());
                case 14:
                    return this.remoteId.equals(i.getRemoteId());
                case 15:
                    return this.remoteId.equals(i.getRemoteId());
                case 16:
                    return this.remoteId.equals(i.getRemoteId());
                case 17:
                    return this.remoteId.equals(i.getRemoteId());
                case 19:
                    return this.remoteId.equals(i.getRemoteId());
                case 20:
                    return this.remoteId.equals(i.getRemoteId());
                case 21:
                    return this.remoteId.equals(i.getRemoteId());
                case 22:
                    return this.remoteId.equals(i.getRemoteId());
                case 99:
                    return this.remoteId.equals(i.getRemoteId());
                case 101:
                    // Each of this entry's three ids is null-checked before its equals call. The
                    // other entry's ids may be null, which equals treats as no match.
                    return ((albumId != null) && albumId.equals(i.getAlbumId())
                            && (artistId != null) && artistId.equals(i
                            .getArtistId())
                            && remoteId != null) && remoteId.equals(i
                            .getRemoteId());
            }

        }
    }

    /**
     * Applies the same rule as isSameAs: same type and equal remoteId.
     */
    public boolean isSameItemAs(Drive i, boolean deep) {
        if ((i == null) || (type != i.getType())) {
            return false;
        }

        return remoteId.equals(i.getRemoteId());

    }

    //Implemented in derrived classes
    public abstract boolean isRemote();

    //Implemented in derrived classes
    public abstract boolean isDeleted();

    //Implemented in derrived classes
    public abstract AbstractDriveSync getSyncState();

    //Implemented in derrived classes
    public abstract boolean isBusy();

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isPending() {
        return pending;
    }

    public int getPosition() {
        return position;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    //Implemented in derrived classes
    public abstract void refresh();

    //Implemented in derrived classes
    public abstract DriveFile loadFile(boolean flag);

    //Implemented in derrived classes
    public abstract int getIconResId();

    //Implemented in derrived classes
    public abstract String getIconUrl();

    //Implemented in derrived classes
    public abstract int getTitleResId();

    //Implemented in derrived classes
    public abstract int getSummaryResId();

    //Implemented in derrived classes
    public abstract int getActionResId();

    //Implemented in derrived classes
    public abstract String getSubtitle();

    /**
     * Passing 0 clears the expiry, and isCacheValid then returns false.
     */
    public void setExpiryTime(long expires) {
        this.expiryTime = expires;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DriveFile getFile(boolean isSource) {
        return isSource ? primaryFile : secondaryFile;
    }

    /**
     * The type decides the branch isEquivalentTo takes, the first check in isSameAs, and the int
     * written first to a parcel, which CREATOR passes to createDrive.
     */
    public void setType(int type) {
        this.type = type;
    }

    public void setLastAccessed(long accessedTime) {
        this.lastAccessed = accessedTime;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public void setSortOrder(int order) {
        this.sortOrder = order;
    }

    /**
     * Restores the per-view state to its construction values. Data fields, flags and the two files
     * stay as they are.
     */
    public void reset() {
        this.selected = false;
        this.pending = false;
        this.position = 0;
        this.visible = true;
        this.sourceUrl = null;
    }

    public int getFlags() {
        return flags;
    }

    public void setHashValue(String hashValue) {
        this.hashValue = hashValue;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public void setPermission(int permission) {
        this.permission = permission;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public void setShareLink(String shareLink) {
        this.shareLink = shareLink;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setTrashed(boolean trashed) {
        this.trashed = trashed;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public void setArtistId(String artistId) {
        this.artistId = artistId;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isDisabled() {
        return disabled;
    }

    /**
     * A ready (pinned) drive is resumed on each long-timer tick, so one that no longer signs in
     * turns to an error.
     */
    public boolean isAutoSync() {
        return pinned;
    }

    public String getReferralLink() {
        return referralLink;
    }

    public void setReferralLink(String referralLink) {
        this.referralLink = referralLink;
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes type first so that CREATOR can build the concrete instance before reading anything
     * else. The order of the remaining writes is the order in which CREATOR reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeLong(this.driveId);
        dest.writeString(this.path);
        dest.writeString(this.remoteId);
        dest.writeString(this.parentId);
        dest.writeString(this.name);
        dest.writeString(this.mimeType);
        dest.writeString(this.hashValue);
        dest.writeString(this.ownerId);
        dest.writeString(this.ownerName);
        dest.writeString(this.shareLink);
        dest.writeLong(this.totalSize);
        dest.writeLong(this.downloadedSize);
        dest.writeString(this.revision);
        dest.writeLong(this.modifiedTime);
        dest.writeString(this.thumbnailUrl);
        // this.flags is the field; the method's flags parameter shadows it and holds the
        // Parcelable write flags.
        dest.writeInt(this.flags);
        // Booleans go out as 1 or 0 to match the == 1 reads in CREATOR.
        dest.writeInt(this.synced ? 1 : 0);
        dest.writeString(this.albumId);
        dest.writeString(this.artistId);
        dest.writeString(this.albumName);
        dest.writeString(this.artistName);
        dest.writeString(this.genre);
        dest.writeInt(this.sortOrder);
        dest.writeInt(this.offline ? 1 : 0);
        dest.writeInt(this.starred ? 1 : 0);
        dest.writeInt(this.pinned ? 1 : 0);
        dest.writeInt(this.shared ? 1 : 0);
        dest.writeInt(this.permission);
    }
}
