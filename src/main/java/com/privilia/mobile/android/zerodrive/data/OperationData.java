/*
 * Holds the setup, running counters and outcome of one operation, filled in through setters and
 * read back through getters. The setters and most getters are plain field access with no
 * cross-checks, so counts and totals stay consistent only if callers keep them so. getProgress and
 * getPercent are the only getters that reshape a stored value. The two DriveFile maps are held by
 * reference.
 */
package com.privilia.mobile.android.zerodrive.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Progress and result record for one operation. Parceling keeps the counters, messages, times and
 * both drives. path, the source and target files, selected and both maps are not written, so they
 * come back null or false.
 */
public class OperationData implements Parcelable {

	/**
	 * Marks an operation with no id yet; every new instance starts with it.
	 */
	public static long UNSET_ID = -1L;

	private long operationId = UNSET_ID;

	/**
	 * mode, resultCode, priority and status start at 0, -1, 2 and 1. These defaults only matter
	 * for an object no setter has touched, because the parcel restores all four.
	 */
	private int mode = 0;

	private int resultCode = -1;

	private Drive sourceDrive;

	private Drive targetDrive;

	private String title = "";

	private String note = "";

	private boolean completed;

	private String message = "";

	private long lastUpdate = 0;

	private String sourceName = "";

	private String folder = "";

	private int priority = 2;

	/**
	 * progress and percent are separate floats stored raw; their getters clamp on read, so callers
	 * may write any value.
	 */
	private float progress;

	private long totalBytes;

	private String path;

	private int successCount = 0;

	private int skippedCount = 0;

	private boolean paused;

	private boolean cancelled = false;

	private int status = 1;

	private int completedCount = 0;

	private int totalCount = 0;

	private long elapsedMillis = 0;

	private int errorCount = 0;

	private int warningCount = 0;

	private long bytesCopied = 0;

	private float percent = 0;

	/**
	 * errorMessage and resultMessage start as null, unlike the other strings, which start empty;
	 * writeString and readString carry null through the parcel unchanged.
	 */
	private String errorMessage;

	private String resultMessage;

	private long startTime;

	private long endTime;

	private DriveFile sourceFile;

	private DriveFile targetFile;

	private boolean selected;

	/**
	 * Keys are DriveFile instances compared by identity, since DriveFile overrides neither equals
	 * nor hashCode. A lookup needs the very object used as the key, not a copy or an unparceled
	 * twin.
	 */
	private HashMap<DriveFile, ArrayList<DriveFile>> childrenMap;

	private HashMap<DriveFile, DriveFile> renameMap;

	/**
	 * directory and crossDrive are not written to the parcel either, so they come back false.
	 */
	private boolean directory;

	private boolean crossDrive;

	public void setDirectory(final boolean directory) {
		this.directory = directory;
	}

	public void setCrossDrive(final boolean crossDrive) {
		this.crossDrive = crossDrive;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public long getElapsedMillis() {
		return elapsedMillis;
	}

	public int getErrorCount() {
		return errorCount;
	}

	public int getWarningCount() {
		return warningCount;
	}

	public  long getBytesCopied() {
		return bytesCopied;
	}

	// Clamped to [-1, 100].
	public float getPercent() {
		// Any value at or below -1 reads as -1, and any value above 100 reads as 100: 150 gives
		// 100, -5 gives -1, and -0.5 passes through. NaN fails both tests and is returned as NaN.
		return !(percent <= -1) ? (percent > 100f ? 100f : percent) : -1f;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getResultMessage() {
		return resultMessage;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public long getOperationId() {
		return operationId;
	}

	public void setProgress(float progress) {
		this.progress = progress;
	}

	public void setMode(final int mode) {
		this.mode = mode;
	}

	public void setOperationId(final long operationId) {
		this.operationId = operationId;
	}

	public void setSourceDrive(final Drive sourceDrive) {
		this.sourceDrive = sourceDrive;
	}

	public void setSourceFile(final DriveFile sourceFile) {
		this.sourceFile = sourceFile;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	/**
	 * Stores the caller's map itself, so later changes on either side are shared.
	 */
	public void setChildrenMap(final HashMap<DriveFile, ArrayList<DriveFile>> childrenMap) {
		this.childrenMap = childrenMap;
	}

	public void setCompleted(final boolean completed) {
		this.completed = completed;
	}

	public int getMode() {
		return mode;
	}

	public void setPercent(final float percent) {
		this.percent = percent;
	}

	public void setResultCode(final int resultCode) {
		this.resultCode = resultCode;
	}

	public void setLastUpdate(final long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public void setTargetDrive(final Drive targetDrive) {
		this.targetDrive = targetDrive;
	}

	public void setTargetFile(final DriveFile targetFile) {
		this.targetFile = targetFile;
	}

	public void setSourceName(final String sourceName) {
		this.sourceName = sourceName;
	}

	/**
	 * Like setChildrenMap, this keeps the caller's map rather than a copy.
	 */
	public void setRenameMap(final HashMap<DriveFile, DriveFile> renameMap) {
		this.renameMap = renameMap;
	}

	public void setSelected(final boolean selected) {
		this.selected = selected;
	}

	public int getResultCode() {
		return resultCode;
	}

	public void setPriority(final int priority) {
		this.priority = priority;
	}

	public void setTotalBytes(final long totalBytes) {
		this.totalBytes = totalBytes;
	}

	public void setNote(final String note) {
		this.note = note;
	}

	public void setPaused(final boolean paused) {
		this.paused = paused;
	}

	public Drive getSourceDrive() {
		return sourceDrive;
	}

	public void setSuccessCount(final int successCount) {
		this.successCount = successCount;
	}

	public void setElapsedMillis(final long elapsedMillis) {
		this.elapsedMillis = elapsedMillis;
	}

	public void setFolder(final String folder) {
		this.folder = folder;
	}

	public void setCancelled(final boolean cancelled) {
		this.cancelled = cancelled;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public Drive getTargetDrive() {
		return targetDrive;
	}

	public void setSkippedCount(final int skippedCount) {
		this.skippedCount = skippedCount;
	}

	public void setBytesCopied(final long bytesCopied) {
		this.bytesCopied = bytesCopied;
	}

	public void setMessage(final String message) {
		this.message = message;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setStatus(final int status) {
		this.status = status;
	}

	public void setStartTime(final long startTime) {
		this.startTime = startTime;
	}

	public void setPath(final String path) {
		this.path = path;
	}

	public String getNote() {
		return note;
	}

	public void setCompletedCount(final int completedCount) {
		this.completedCount = completedCount;
	}

	public void setEndTime(final long endTime) {
		this.endTime = endTime;
	}

	public void setErrorMessage(final String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getFolder() {
		return folder;
	}

	public void setResultMessage(final String resultMessage) {
		this.resultMessage = resultMessage;
	}

	public void setTotalCount(final int totalCount) {
		this.totalCount = totalCount;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setErrorCount(final int errorCount) {
		this.errorCount = errorCount;
	}

	public String getMessage() {
		return message;
	}

	public void setWarningCount(final int warningCount) {
		this.warningCount = warningCount;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public int getPriority() {
		return priority;
	}

	// Clamped to [-1, 100].
	public float getProgress() {
		// Same clamp as getPercent, applied to the separate progress field; writing 100.5 reads
		// back 100.
		return !(progress <= -1) ? (progress > 100f ? 100f : progress) : -1f;
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	public String getPath() {
		return path;
	}

	public DriveFile getSourceFile() {
		return sourceFile;
	}

	public DriveFile getTargetFile() {
		return targetFile;
	}

	public int getSuccessCount() {
		return successCount;
	}

	public int getSkippedCount() {
		return skippedCount;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isPaused() {
		return paused;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public HashMap<DriveFile, ArrayList<DriveFile>> getChildrenMap() {
		return childrenMap;
	}

	public HashMap<DriveFile, DriveFile> getRenameMap() {
		return renameMap;
	}

	public int getStatus() {
		return status;
	}

	public int getCompletedCount() {
		return completedCount;
	}

	/**
	 * This order is the contract with CREATOR below: sourceDrive goes fourth and targetDrive after
	 * lastUpdate, and both sides must change together when a field is added.
	 */
	@Override
	public void writeToParcel(Parcel dest, final int flags) {
		dest.writeLong(operationId);
		dest.writeInt(mode);
		dest.writeInt(resultCode);
		// A null drive is written as a null marker and read back as null.
		dest.writeParcelable(sourceDrive, flags);
		dest.writeString(title);
		dest.writeString(note);
		dest.writeInt(completed ? 1 : 0);
		dest.writeString(message);
		dest.writeLong(lastUpdate);
		dest.writeParcelable(targetDrive, flags);
		dest.writeString(sourceName);
		dest.writeString(folder);
		dest.writeInt(priority);
		// The raw, unclamped float is written, so the receiver clamps again in its own getter.
		dest.writeFloat(progress);
		dest.writeLong(totalBytes);
		dest.writeInt(successCount);
		dest.writeInt(skippedCount);
		dest.writeInt(paused ? 1 : 0);
		dest.writeInt(cancelled ? 1 : 0);
		dest.writeInt(status);
		dest.writeInt(completedCount);
		dest.writeInt(totalCount);
		dest.writeLong(elapsedMillis);
		dest.writeInt(errorCount);
		dest.writeInt(warningCount);
		dest.writeLong(bytesCopied);
		dest.writeFloat(percent);
		dest.writeString(errorMessage);
		dest.writeString(resultMessage);
		dest.writeLong(startTime);
		dest.writeLong(endTime);
	}

	/**
	 * Starts from a fresh object with its field defaults, then overwrites each parceled field in
	 * write order. Fields outside the parcel keep those defaults, so path and both maps read as
	 * null.
	 */
	public static final Creator<OperationData> CREATOR = new Creator<OperationData>() {
		@Override
		public OperationData createFromParcel(final Parcel in) {
			OperationData data = new OperationData();
			data.setOperationId(in.readLong());
			data.setMode(in.readInt());
			data.setResultCode(in.readInt());
			Drive drive = in.readParcelable(Drive.class.getClassLoader());
			data.setSourceDrive(drive);
			data.setTitle(in.readString());
			data.setNote(in.readString());
			data.setCompleted(in.readInt() == 1 ? true : false);
			data.setMessage(in.readString());
			data.setLastUpdate(in.readLong());
			Drive targetDrive = in.readParcelable(Drive.class.getClassLoader());
			data.setTargetDrive(targetDrive);
			data.setSourceName(in.readString());
			data.setFolder(in.readString());
			data.setPriority(in.readInt());
			data.setProgress(in.readFloat());
			data.setTotalBytes(in.readLong());
			data.setSuccessCount(in.readInt());
			data.setSkippedCount(in.readInt());
			data.setPaused(in.readInt() == 1 ? true : false);
			data.setCancelled(in.readInt() == 1 ? true : false);
			data.setStatus(in.readInt());
			data.setCompletedCount(in.readInt());
			data.setTotalCount(in.readInt());
			data.setElapsedMillis(in.readLong());
			data.setErrorCount(in.readInt());
			data.setWarningCount(in.readInt());
			data.setBytesCopied(in.readLong());
			data.setPercent(in.readFloat());
			data.setErrorMessage(in.readString());
			data.setResultMessage(in.readString());
			data.setStartTime(in.readLong());
			data.setEndTime(in.readLong());
			return data;
		}

		@Override
		public OperationData[] newArray(final int size) {
			return new OperationData[size];
		}
	};
}
