/*
 * Presents the device's local storage as a drive: it lists folders, searches trees by file name,
 * creates, copies, moves, renames and deletes files, and reports free space, thumbnails and input
 * streams. toDriveFile turns each java.io.File into a DriveFile and puts filesystem facts into
 * generic fields that later calls read back: name holds the absolute path, iconUrl the parent
 * directory, pinned whether it is a directory, and modifiedTime the byte length. Most operations
 * report success by setting result code 0 on the base class and leave it unchanged on failure. The
 * copy loops stop early when the inherited cancelled flag is raised.
 */
package com.privilia.mobile.android.zerodrive.sync.local;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.privilia.mobile.android.util21.PathFile;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.sync.AbstractDriveSync;
import com.privilia.mobile.android.zerodrive.util.AppConfig;
import com.privilia.mobile.android.zerodrive.util.MediaThumbnails;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;
import com.privilia.mobile.android.zerodrive.util.TaskFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Class is used to interface with local drives so that public files and directory
 * listings can be accessed.
 */

public class LocalDriveSync extends AbstractDriveSync {
	
	/**
	 * Public storage folder names, in the order listChildren shows them under the public root.
	 */
	private String [] mediaDirectories;
	
	public LocalDriveSync() {
		this.mediaDirectories = new String[]{Environment.DIRECTORY_DCIM, Environment.DIRECTORY_DOWNLOADS,
				Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_PICTURES};
	}
	
	/**
	 * Filter for search walks. It accepts every directory so the walk can descend, rejects the
	 * data root and app directories, and keeps other files whose lowercase name contains the
	 * lowercase query. An empty query matches every file, and a null query throws here.
	 */
	class NameFilter implements FileFilter {
		
		String query;
		
		public NameFilter(String query) {
			this.query = query.toLowerCase();
		}

		@Override
		public boolean accept(File file) {
			boolean accepted = false;
			if(file.isDirectory()) {
				accepted = true;
			}else {
				if(file.getAbsolutePath().compareTo(StorageUtils.getDataRoot().getAbsolutePath()) == 0 || 
						StorageUtils.isAppDirectory(file)) {
					// do nothing
				}else {
					String name = file.getName().toLowerCase();
					accepted = name.contains(query);
				}
			}
			
			return accepted;
		}
	}
	
	
	/**
	 * Copies the parent's info and then overwrites it for this file. Example: for
	 * "/sdcard/DCIM/a.jpg", name becomes that full path and iconUrl becomes "/sdcard/DCIM/", which
	 * renameFile later uses as the target directory.
	 */
	private DriveFile toDriveFile(File source, DriveFile parent) {
		DriveFile target = super.cloneFileInfo(parent);
		String path = source.getAbsolutePath();
		String name = source.getName();
		target.setTrashed(true);
		target.setTitle(name);
		target.setName(path);
		String rawPath = path.substring(0, path.length() - name.length());
		// path of the containing directory
		target.setIconUrl(rawPath);
		// The last-modified time goes into size, and the byte length goes into modifiedTime below;
		// uploadFile reads modifiedTime as the expected byte count.
		target.setSize(source.lastModified());
		// pinned marks directories; deleteFile and deleteRecursively use it to choose recursion.
		target.setPinned(source.isDirectory());
		target.setFavorite(false);
		AbstractDriveSync.resolveFileType(target);
		target.setModifiedTime(source.length());
		// The state is read only after resolveFileType has set it; states 2, 3 and 4 are marked
		// favorite.
		int fileType = target.getState();
		if(fileType == 2 || fileType == 4 ||
				fileType == 3) {
			target.setFavorite(true);
		}
		
		return target;
	}
	
	
	
	/**
	 * Builds an entry for a standard public folder. It returns null when this sync has no drive or
	 * the platform gives no folder.
	 */
	private DriveFile publicDirectory(String directory, boolean isFolder) {
		DriveFile file = null;
		Drive drive = super.getDrive();
		if(drive != null) {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			if(dir != null) {
				file = new DriveFile(drive, dir.getAbsolutePath(), dir.getName(), 
						true, isFolder);
			}
		}
		
		return file;
	}
	
	
	/**
	 * Walks the whole tree depth-first with one recursion level per directory, each directory once
	 * however many links lead to it. The output is flat and holds files only; directory entries
	 * serve just as the parent of their files.
	 */
	private void collectFiles(File source, NameFilter filter, DriveFile parent, ArrayList<DriveFile> outputList, HashSet<String> visited) {
		// listFiles returns null for an unreadable path or a non-directory, so the walk skips that
		// branch instead of failing.
		File [] files = source.listFiles(filter);
		if(files == null) {
			// directory could not be read
			return;
		}
		for(File file : files) {
			if(file.isDirectory()) {
				// a directory reached again through a link is walked only once
				if(!visited.add(canonicalPath(file))) {
					continue;
				}
				// The directory entry is never added to the output; it only becomes the parent of
				// the files found below it.
				DriveFile driveFile = toDriveFile(file, parent);
				collectFiles(file, filter, driveFile, outputList, visited);
			}else {
				outputList.add(toDriveFile(file, parent));
			}
		}
	}

	/**
	 * Uses the canonical path, so links to the same directory give the same visited key; if
	 * resolution fails, it falls back to the absolute path.
	 */
	private static String canonicalPath(File file) {
		try {
			return file.getCanonicalPath();
		}catch(IOException e) {
			return file.getAbsolutePath();
		}
	}

	/**
	 * Copies in 2048-byte chunks and checks cancelled before each read. It returns true only when
	 * end of file is reached without cancellation; a cancelled or failed copy deletes the target.
	 */
	private boolean copyFile(File fromFile, File toFile) {
		
		InputStream iStream = null;
		FileOutputStream oStream = null;
		boolean status = false;
		try {
			iStream = new FileInputStream(fromFile);
			oStream = new FileOutputStream(toFile);
			byte [] buffer = new byte[2048];
		    int bytesRead = 0;
		    
		    while(!super.cancelled) {
		    	bytesRead = iStream.read(buffer);
		    	if(bytesRead == -1) {
		    		break;
		    	}
		    	
		    	if(bytesRead == 0) {
		    		continue;
		    	}
		    	
		    	oStream.write(buffer, 0, bytesRead);
		    }
		    
		    if(super.cancelled) {
		    	// delete the newly copied file
		    	// from target
		    	toFile.delete();
		    }else {
		    	status = true;
		    }
		}catch(FileNotFoundException e) {
			e.printStackTrace();
		}catch(IOException e) {
			e.printStackTrace();
			toFile.delete();
		}finally {
			if(oStream != null) {
				try {
					oStream.flush();
					oStream.close();
				}catch(Exception e) {}
			}
			
			if(iStream != null) {
				try {
					iStream.close();
				}catch(Exception e) {}
			}
		}
		
		return status;
	}
	
	/**
	 * Files must be deleted before their folders, because File.delete fails on a non-empty
	 * directory. The walk stops at the first failure, so a partly deleted tree can be left behind.
	 */
	private boolean deleteRecursively(DriveFile folder) {
		// listChildren leaves out the data root and app directories, so a folder holding one of
		// them cannot be emptied, and its final delete returns false.
		ArrayList<DriveFile> children = listChildren(folder);
		
		// first, delete all files under this folder
		for(DriveFile child : children) {
			if(child.isPinned()) {
				continue;
			}
			boolean deleted = deleteEntry(child);
			if(!deleted) {
				return false;
			}
		}
		
		// make a second pass, this time deleting
		// the sub-folders
		for(DriveFile child : children) {
			if(!child.isPinned()) {
				continue;
			}
			
			boolean deleted = deleteRecursively(child);
			if(!deleted) {
				return false;
			}
		}
		
		// All children should have been deleted at this point
		// Delete the folder that's passed in
		return deleteEntry(folder);
	}
	
	private boolean deleteEntry(DriveFile entry) {
		File file = new File(entry.getName());
		return file.delete();
	}

	@Override
	public void signIn() {
	}

	@Override
	public void loadAccount() {
	}

	@Override
	public void loadQuota() {
		// Used space is total minus usable; for example, 64 GB total with 20 GB usable stores 44
		// GB as the downloaded size.
		Drive drive = super.getDrive();
		if(drive != null) {
			switch(drive.getType()) {
			case 1:
				PathFile cacheRoot = StorageUtils.getCacheRoot();
				drive.setTotalSize(cacheRoot.getTotalSpace());
				// of drive total, subtract the amount that is
				// free for use
				drive.setDownloadedSize(drive.getTotalSize() - cacheRoot.getUsableSpace());
				drive.setSynced(true);
				break;
			default:
				// For other drive types, space is measured at the drive's own path, and synced
				// reflects whether TaskFactory finds it writable.
				File root = new File(drive.getPath());
				drive.setTotalSize(root.getTotalSpace());
				drive.setDownloadedSize(drive.getTotalSize() - root.getUsableSpace());
				boolean isSynced = TaskFactory.
						canWriteTo(drive, root);
				drive.setSynced(isSynced);
				break;
			}
			
			
			super.setResultCode(0);
		}
	}

	@Override
	public DriveFile createFolder(DriveFile driveFolder, String folderTitle) {
		
		DriveFile folder = null;
		if(driveFolder != null && !StorageUtils.isEmpty(folderTitle)) {
			PathFile directory = new PathFile(driveFolder.getName());
			directory = directory.child(folderTitle);
			// mkdir creates one level only, so an existing name or a missing parent returns null
			// with the result code unchanged.
			if(directory.mkdir()) {
				super.setResultCode(0);
				folder = super.cloneFileInfo(driveFolder);
				folder.setTitle(folderTitle);
				folder.setName(directory.getAbsolutePath());
			}
		}
		return folder;
	}

	@Override
	public ArrayList<DriveFile> listPage(String searchQuery, int maxResults, int maxThumbs, 
			DriveFile driveFolder, boolean indexSearch) {
		
		ArrayList<DriveFile> fileList = new ArrayList<DriveFile>();
	
		Drive drive = super.getDrive();
		if(drive != null) {
			NameFilter filter = new NameFilter(searchQuery);
			
			File currentRoot = null;
			// A folder with an empty name falls back to the drive root as the search root.
			if(driveFolder != null && !TextUtils.isEmpty(driveFolder.getName())) {
				currentRoot = new File(driveFolder.getName());
			}else {
				currentRoot = new File(drive.getPath());
			}
			
			// recursively go down each folder
			// and add files that match the search
			// query
			HashSet<String> visited = new HashSet<String>();
			// The root is marked visited first, so a link back to it inside the tree is not walked
			// again.
			visited.add(canonicalPath(currentRoot));
			collectFiles(currentRoot, filter, null, fileList, visited);
			
			super.setResultCode(0);
		}
		return fileList;
	}

	@Override
	public ArrayList<DriveFile> listChildren(DriveFile folder) {
		ArrayList<DriveFile> children = new ArrayList<DriveFile>();
		if(folder != null) {
			Drive drive = folder.getDrive();
			if(drive != null) {
				// For drive type 1, a starred folder is shown as a virtual root: a "/" entry
				// followed by each public media folder that resolves. Those folder entries come
				// from this sync's own drive, not from the folder's drive.
				if(drive.getType() == 1 && folder.isStarred()) {
					// Public root contains folders to other 
					// folders that contain files of different
					// types
					
					children.add(new DriveFile(drive, "/", "/", 
							true, folder.isDirectory()));
					for(String subDirectory : mediaDirectories) {
						DriveFile driveFile = publicDirectory(subDirectory, folder.isDirectory());
						if(driveFile != null) {
							driveFile.setParent(folder);
							children.add(driveFile);
						}
					}
				}else {
					File root = new File(folder.getName());
					File [] list = root.listFiles();
					// An unreadable folder still counts as success, with an empty list.
					if(list == null) {
						super.setResultCode(0);
						return children;
					}
					for(File file : list) {
						if(file.compareTo(StorageUtils.getDataRoot()) == 0 || StorageUtils.isAppDirectory(file)) {
							// do nothing
						}else {
							children.add(toDriveFile(file, folder));
						}
					}
				}
				
				super.setResultCode(0);
			}
		}
		
		return children;
	}

	@Override
	public void moveFile(DriveFile file, DriveFile destination) {
		if(file != null && destination != null) {
			File source = new File(file.getName());
			PathFile targetDir = new PathFile(destination.getName());
			targetDir.mkdirs();
			
			PathFile targetFile = targetDir.child(file.getTitle());
			// A rename is tried first; when it fails, as it can across mount points, the file is
			// copied and the source is deleted only after a full copy.
			boolean renamed = source.renameTo(targetFile);
			if(renamed) {
				super.setResultCode(0);
				return;
			}
			
			boolean copied = copyFile(source, targetFile);
			if(copied) {
				source.delete();
				super.setResultCode(0);
			}
		}
	}

	@Override
	public void copyFile(DriveFile file, DriveFile destination) {
		// There is no null check here, so null arguments throw; the result code is set only after
		// a full, uncancelled copy.
		File source = new File(file.getName());
		PathFile dest = new PathFile(destination.getName());
		dest.mkdirs();
		dest = dest.child(file.getTitle());
		boolean copied = copyFile(source, dest);
		if(copied) {
			super.setResultCode(0);
		}
	}

	@Override
	public void renameFile(DriveFile file, String newFileName) {
		if(file !=  null && !StorageUtils.isEmpty(newFileName)) {
			File source = new File(file.getName());
			// iconUrl holds the parent directory path set by toDriveFile, so the file is renamed
			// in place within the same folder.
			PathFile dest = new PathFile(file.getIconUrl());
			dest = dest.child(newFileName);
			boolean renamed = source.renameTo(dest);
			if(renamed) {
				super.setResultCode(0);
			}
		}
	}

	@Override
	public boolean fetchThumbnail(DriveFile file) {
		if(file != null) {
			// thumbWidth and thumbHeight come from the base class.
			Bitmap thumb = MediaThumbnails.createThumbnailByType(file, thumbWidth, thumbHeight);
			if(thumb != null) {
				// save the thumbnail data
				StorageUtils.saveThumbnail(file, thumb);
				super.setResultCode(0);
				return true;
			}
		}
		return false;
	}

	@Override
	public void deleteFile(DriveFile file) {
		if(file != null) {
			boolean deleted = false;
			// Directories, marked by pinned, are emptied recursively; plain files are removed
			// directly.
			if(file.isPinned()) {
				deleted = deleteRecursively(file);
			}else {
				deleted = deleteEntry(file);
			}
			
			if(deleted) {
				super.setResultCode(0);
			}
		}
		
	}

	@Override
	public void uploadFile(DriveFile file, DriveFile destination) {
		if(file != null && destination != null) {
			// The stream comes from the source file's own drive sync, so the source can sit on any
			// drive while the target is a local path.
			InputStream iStream = file.getDrive().getSyncState().openFile(file);
			if(iStream != null) {
				// A negative value is reported before any bytes are copied.
				super.reportProgress(-1.0F);
				// toDriveFile fills modifiedTime with the byte length. Example: for 10000 bytes
				// with a 4096-byte buffer, progress is reported at 4096, 8192 and 10000.
				long bytesTotal = file.getModifiedTime();
				PathFile targetDir = new PathFile(destination.getName());
				targetDir.mkdirs();
				
				PathFile targetFile = targetDir.child(file.getTitle());
				
				FileOutputStream oStream = null;
				
				try {
					
					oStream = new FileOutputStream(targetFile);
					byte [] buffer = new byte[4096];
					int bytesRead = 0;
					long bytesCopied = 0;
					
					while(!super.cancelled) {
						bytesRead = iStream.read(buffer);
						
						if(bytesRead == -1) {
							break;
						}
						
						if(bytesRead == 0) {
							continue;
						}
						
						oStream.write(buffer, 0, bytesRead);
						bytesCopied += bytesRead;
						super.reportProgress(bytesCopied, bytesTotal);
					}
					
					// The copy is kept only if it was not cancelled and the byte count equals
					// bytesTotal. Otherwise the target is removed.
					if(super.cancelled || bytesCopied != bytesTotal) {
						// delete the newly created file
						targetFile.delete();
					}else {
						super.reportComplete();
						super.setResultCode(0);
						super.setConcurrency(0);
					}
				}catch(FileNotFoundException e) {
					e.printStackTrace();
				}catch(IOException e) {
					targetFile.delete();
				}finally {
					if(oStream != null) {
						try {
							oStream.flush();
							oStream.close();
						}catch(Exception e) {}
					}
					
					if(iStream != null) {
						try {
							iStream.close();
						}catch(Exception e) {}
					}
				}
				
			}
			
			
		}
		
	}

	@Override
	public InputStream openFile(DriveFile file) {
		
		InputStream iStream = null;
		Drive drive = file.getDrive();
		// For drive type 5, the name is parsed as a content Uri; other types treat it as a file
		// path. Any open failure returns null, and the caller must close a returned stream.
		switch(drive.getType()) {
		case 5:
			if(AppConfig.appContext != null && !TextUtils.isEmpty(file.getName())) {
				Uri uri = Uri.parse(file.getName());
				try {
					iStream = AppConfig.appContext.getContentResolver().openInputStream(uri);
				}catch(FileNotFoundException e) {}
			}
			
			break;
		default:
			File internalFile = new File(file.getName());
			try {
				iStream = new FileInputStream(internalFile);
			}catch(FileNotFoundException e) {}
			break;
		}	
		
		return iStream;
	}

}
