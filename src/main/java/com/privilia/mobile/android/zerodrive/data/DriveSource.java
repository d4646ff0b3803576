/*
 * Wraps either a Drive with a shared flag or a single DriveFile. hasDrive shows which constructor
 * ran, the other getter returns null, and shared is false for files.
 */
package com.privilia.mobile.android.zerodrive.data;

public class DriveSource{
	private DriveFile driveFile;
	private Drive drive;
	private boolean shared;
	
	public DriveSource(Drive drive, boolean shared){
		this.drive = drive;
		this.shared = shared;
	}
	
	public DriveSource(DriveFile drive){
		this.driveFile = drive;
	}
	
	public boolean hasDrive(){
		return drive != null;
	}
	
	public boolean isShared(){
		return shared;
	}
	
	public Drive getDrive(){
		return drive;
	}
	
	public DriveFile getDriveFile(){
		return driveFile;
	}	
}
