/*
 * Builds and classifies the drive objects the app works with. createDrive turns a numeric type
 * into a concrete Drive, fileFromUrl turns a recognised share link into a DriveFile on a new
 * drive, and the buildOperation methods describe copying a file onto the shared local drive made
 * at class load. listVolumes lists mounted storage through reflection on the platform's
 * StorageVolume class, using Method handles the static block looks up once; a handle that was not
 * found makes its helper fall back to null or false. The remaining helpers wrap drives in sync
 * tasks, write-test removable storage, and filter or map drive types.
 */
package com.privilia.mobile.android.zerodrive.util;

import android.content.Context;
import android.net.Uri;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.privilia.mobile.android.util21.PathFile;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.data.OperationData;
import com.privilia.mobile.android.zerodrive.sync.AbstractDriveSync;
import com.privilia.mobile.android.zerodrive.sync.SyncTask;
import com.privilia.mobile.android.zerodrive.sync.SyncTask2;
import com.privilia.mobile.android.zerodrive.sync.asuswebstorage.AsusDrive;
import com.privilia.mobile.android.zerodrive.sync.box.BoxDrive;
import com.privilia.mobile.android.zerodrive.sync.copy.CopyAuthData;
import com.privilia.mobile.android.zerodrive.sync.copy.CopyDrive;
import com.privilia.mobile.android.zerodrive.sync.dropbox.DropboxDrive;
import com.privilia.mobile.android.zerodrive.sync.forshared.ForSharedDrive;
import com.privilia.mobile.android.zerodrive.sync.googledrive.GoogleDriveDrive;
import com.privilia.mobile.android.zerodrive.sync.hamicloud.HamiDrive;
import com.privilia.mobile.android.zerodrive.sync.instagram.InstagramDrive;
import com.privilia.mobile.android.zerodrive.sync.lan.LanDrive;
import com.privilia.mobile.android.zerodrive.sync.local.LocalStorageDrive;
import com.privilia.mobile.android.zerodrive.sync.mediafire.MediaFireDrive;
import com.privilia.mobile.android.zerodrive.sync.mega.MegaCrypto;
import com.privilia.mobile.android.zerodrive.sync.mega.MegaDrive;
import com.privilia.mobile.android.zerodrive.sync.mega.MegaSyncProvider;
import com.privilia.mobile.android.zerodrive.sync.onedrive.OneDriveDrive;
import com.privilia.mobile.android.zerodrive.sync.pcloud.PcloudDrive;
import com.privilia.mobile.android.zerodrive.sync.yandex.YandexDiskDrive;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

public class TaskFactory {

	/**
	 * Stays null when the class is absent, and then each Method handle below stays null as well.
	 */
	private static Class<?> storageVolumeClass = null;
	private static Method getPathMethod = null;
	private static Method getStateMethod = null;
	private static Method isRemovableMethod = null;
	
	static {
		
		// Each lookup has its own try, so a missing method leaves only its own handle null and the
		// others are still found.
		try {
			storageVolumeClass = Class.forName("android.os.storage.StorageVolume");
		} catch(ClassNotFoundException ignore) {
		}
		
		
		if(null != storageVolumeClass) {
			
			try {
				getPathMethod = storageVolumeClass.getMethod("getPath");
			} catch(NoSuchMethodException ignore) {
			}
			
			try {
				getStateMethod = storageVolumeClass.getMethod("getState");
			} catch(NoSuchMethodException ignore) {
			}
			
			
			try {
				isRemovableMethod = storageVolumeClass.getMethod("isRemovable");
			} catch(NoSuchMethodException ignore) {
			}
			
		}
		
	}
	/**
	 * Initialised after the static block; used as the target drive of every operation the
	 * buildOperation methods make.
	 */
	private static Drive localDrive = createDrive(1);

	/**
	 * Builds a filtered list just to count it, so list must not be null.
	 */
	public static int countByType(ArrayList<Drive> list, int type) {
		
		return filterByType(list, type).size();
		
	}
	
	/**
	 * Reads table as flat key, value pairs and returns the value after the first matching key. A
	 * null or empty table, a missing key, or a key in the last slot with no value gives 1. Only
	 * even indexes are compared, so for {3, 7, 5, 9} key 5 gives 9 while key 7 gives 1.
	 */
	public static int findPairValue(int[] table, int key) {

		if(table == null || table.length == 0) {

			return 1;

		}

		for(int i = 0; i < table.length; i += 2) {

			if(table[i] == key) {

				if(i + 1 < table.length) {

					return table[i + 1];

				} else {

					return 1;

				}

			}

		}

		// key not found...

		return 1;

	}
	
	
	/**
	 * Types 1 to 5 all give a LocalStorageDrive and differ only in the stored type; any unlisted
	 * type gives null, so callers must check the result before use.
	 */
	public static Drive createDrive(int type) {
		
		Drive drive = null;
		
		switch(type) {
		
			case 1:
				drive = new LocalStorageDrive();
				break;
			case 2:
				drive = new LocalStorageDrive();
				break;
			case 3:
				drive = new LocalStorageDrive();
				break;
			case 4:
				drive = new LocalStorageDrive();
				break;
			case 5:
				drive = new LocalStorageDrive();
				break;
			case 11:
				drive = new DropboxDrive();
				break;
			case 12:
				drive = new OneDriveDrive();
				break;
			case 13:
				drive = new GoogleDriveDrive();
				break;
			case 14:
				drive = new AsusDrive();
				break;
			case 15:
				drive = new BoxDrive();
				break;
			case 16:
				drive = new CopyDrive();
				break;
			case 17:
				drive = new MegaDrive();
				break;
			case 18:
				drive = new ForSharedDrive();
				break;
			case 19:
				drive = new PcloudDrive();
				break;
			case 20:
				drive = new HamiDrive();
				break;
			case 21:
				drive = new MediaFireDrive();
				break;
			case 22:
				drive = new YandexDiskDrive();
				break;
			case 99:
				drive = new InstagramDrive();
				break;
			case 101:
				drive = new LanDrive();
				break;
		
		}		
				
		if(null != drive) {
			
			drive.setType(type);
			
		}
		
		return drive;
	}
	
	
	  /**
	   * Recognises a shared link by its URL pattern. Returns a DriveFile bound to a new drive of
	   * the matching type with a fresh auth tag. The URL itself is kept through setShareUrl, and the
	   * file is marked encrypted. An empty or unrecognised URL gives null.
	   */
	  public static DriveFile fileFromUrl(Context ctx, String url) {
		  
		  DriveFile driveFile = null;
		  Drive drive = null;
		  
		  if (!TextUtils.isEmpty(url)) {
		      driveFile = new DriveFile();
		      if (url.matches("^https://mega.co.nz/#!.*$") || url.matches("^https://mega.nz/#!.*$")) {
		        drive = TaskFactory.createDrive(17);
		        drive.setTag(DriveAuthHelper.newMegaAuth());
		        String[] parts = url.split("!");
		        if (parts != null) {
		          if (parts.length > 1) {
		            driveFile.setName(parts[1]);
		          }
		          if (parts.length > 2) {
		            try {
		              driveFile.setRemotePath(MegaSyncProvider.joinLongs(new MegaCrypto().base64ToLongs(parts[2])));
		              driveFile.setVisible(false);
		            } catch (UnsupportedEncodingException e) {
		            }
		          }
		        }
		      } else if (url.matches("^https://copy.com/.*$") || url.startsWith(CopyAuthData.webHost + "/")) {
		        drive = TaskFactory.createDrive(16);
		        drive.setTag(new CopyAuthData());
		        driveFile.setVisible(false);
		      }else if(url.startsWith("https://drive.google.com/file/d/")){
		    	    drive = TaskFactory.createDrive(13);
			        drive.setTag(DriveAuthHelper.newGoogleDriveAuth());
			       
		    	  // Removing the fixed prefix leaves a tail such as id/view, whose first segment
		    	  // is stored as the name.
		    	  url = url.replace("https://drive.google.com/file/d/", "");
		    	  String[] parts = url.split("/");
			        if(parts == null || parts.length == 0) {
			          return null;
			        }else{
				         driveFile.setName(parts[0]);
				         driveFile.setVisible(false);
			
			        }
		    }else if (url.matches("^https://my.pcloud.com/publink/show\\?code=.*$")) {
		        drive = TaskFactory.createDrive(19);
		        drive.setTag(DriveAuthHelper.newPcloudAuth());
		        // The code query parameter is kept in the local path field, not in the name.
		        driveFile.setLocalPath(Uri.parse(url).getQueryParameter("code"));
		        driveFile.setVisible(false);
		      }else if (url.matches("http://www.mediafire.com/view/(.*$)") || url.matches("http://www.mediafire.com/download/(.*$)")) {
		        
		    	int index;
		        String id = null;
		        
		        if (url.matches("http://www.mediafire.com/view/(.*$)")) {
		          id = url.replace("http://www.mediafire.com/view/", "");
		        } else if (url.matches("http://www.mediafire.com/download/(.*$)")) {
		          id = url.replace("http://www.mediafire.com/download/", "");
		        }
		        // The id must be followed by a slash: for .../view/abc123/report.pdf the name
		        // becomes abc123, and a tail with no slash returns null before any drive is made.
		        index = id.indexOf("/");
		        if (index == -1) {
		          return null;
		        }
		        String fileId = id.substring(0, index);
		        drive = TaskFactory.createDrive(21);
		        drive.setTag(DriveAuthHelper.newMediaFireAuth());
		        driveFile.setName(fileId);
		        driveFile.setVisible(false);
		      }
			  else if (url.matches("https://yadi.sk/(.*$)")) {
			        // These links put nothing into the path; only the URL stored by setShareUrl below
			        // identifies the file.
			        drive = TaskFactory.createDrive(22);
			        drive.setTag(DriveAuthHelper.newYandexDiskAuth());
			        driveFile.setVisible(false);
			      }
			  else if (url.startsWith("https://onedrive.live.com/?authkey=") ||
		                url.startsWith("https://onedrive.live.com/redir?") ||
		                url.startsWith("https://onedrive.live.com/?cid=")) {
		        
				  drive = TaskFactory.createDrive(12);
			      drive.setTag(DriveAuthHelper.newOneDriveAuth());
		        driveFile.setVisible(false);
		      } else {
		        // Any other non-empty URL is not a recognised share link.
		        return null;
		      }
		      driveFile.setShareUrl(url);
		      driveFile.setEncrypted(true);
		      driveFile.setDrive(drive);
		    } else {
		      return null;
		    }
		    return driveFile;
		  }
	  
	  /**
	   * The target is a DriveFile on the shared local drive, named by the absolute path
	   * StorageUtils picks for this file and mode. The operation id comes from the clock in
	   * milliseconds, the result code starts at 4, and the note holds the source path. mode goes
	   * only to the storage lookup; the operation's own mode is not set.
	   */
	  public static OperationData buildOperation(DriveFile file, int mode) {
			
			PathFile destinationFile = StorageUtils.getStorageFile(file, mode);
			DriveFile dummyTarget = new DriveFile(localDrive);
			dummyTarget.setName(destinationFile.getAbsolutePath());
			dummyTarget.setTitle(file.getTitle());
			String sourcePath = StorageUtils.buildPath(file, false);
			String targetPath = StorageUtils.buildPath(dummyTarget, true);
			OperationData op = new OperationData();
			op.setOperationId(System.currentTimeMillis());
			op.setResultCode(4);
			op.setSourceDrive(file.getDrive());
			op.setSourceFile(file);
			op.setTitle(file.getName());
			op.setNote(sourcePath);
			op.setMessage(file.getTitle());
			op.setLastUpdate(file.getModifiedTime());
			op.setTargetDrive(localDrive);
			op.setTargetFile(dummyTarget);
			op.setSourceName(dummyTarget.getName());
			op.setFolder(targetPath);

			return op;

	  }
	  
	  /**
	   * Same as buildOperation, except that the storage file is chosen without mode and mode is
	   * stored on the operation instead.
	   */
	  public static OperationData buildOperationWithMode(DriveFile file, int mode) {
			
			PathFile destinationFile = StorageUtils.getStorageFile(file);
			DriveFile dummyTarget = new DriveFile(localDrive);
			dummyTarget.setName(destinationFile.getAbsolutePath());
			dummyTarget.setTitle(file.getTitle());
			String sourcePath = StorageUtils.buildPath(file, false);
			String targetPath = StorageUtils.buildPath(dummyTarget, true);
			OperationData op = new OperationData();
			op.setMode(mode);
			op.setOperationId(System.currentTimeMillis());
			op.setResultCode(4);
			op.setSourceDrive(file.getDrive());
			op.setSourceFile(file);
			op.setTitle(file.getName());
			op.setNote(sourcePath);
			op.setMessage(file.getTitle());
			op.setLastUpdate(file.getModifiedTime());
			op.setTargetDrive(localDrive);
			op.setTargetFile(dummyTarget);
			op.setSourceName(dummyTarget.getName());
			op.setFolder(targetPath);

			return op;

	}
	  
	  /**
	   * The sync provider is null, so the task is built only from operationType and listener.
	   */
	  public static SyncTask2 newSyncTask(int operationType,
			    SyncTask.SyncTaskListener listener) {
			   
			    return new SyncTask2(null, operationType, listener);

	  }

	  /**
	   * Returns null for a null drive or a drive with no sync state; otherwise the provider is
	   * bound to this drive before the task is built around it.
	   */
	  public static com.privilia.mobile.android.zerodrive.sync.SyncTask2 syncTaskFor(Drive drive, int mode) {
			
		    com.privilia.mobile.android.zerodrive.sync.SyncTask2 task = null;
		    
		    AbstractDriveSync syncProvider = null;

		    if(null != drive) {
		    	
		       syncProvider = drive.getSyncState();
		       
		       if(null != syncProvider){
		    	   
		    	   syncProvider.setDrive(drive);
		    	   
		    	   task = new com.privilia.mobile.android.zerodrive.sync.SyncTask2(syncProvider, mode);
		    	   
		       }
		    } 
		    
		    return task;

	  }

	  /**
	   * Same as the two-argument form, but also passes type and listener to the task.
	   */
	  public static com.privilia.mobile.android.zerodrive.sync.SyncTask2 syncTaskFor(Drive drive, int type,
			    SyncTask.SyncTaskListener listener) {
			   
			   com.privilia.mobile.android.zerodrive.sync.SyncTask2 task = null;
			    
			    AbstractDriveSync syncProvider = null;

			    if(null != drive) {
			    	
			       syncProvider = drive.getSyncState();
			       
			       if(null != syncProvider){
			    	   
			    	   syncProvider.setDrive(drive);
			    	   
			    	   task = new com.privilia.mobile.android.zerodrive.sync.SyncTask2(syncProvider, type, listener);
			    	   
			       }
			    } 
			    
			    return task;

	  }
	  
	  
	  /**
	   * Calls getPath on the volume through reflection; a missing handle or a failed call gives
	   * null, which listVolumes treats as no usable path.
	   */
	  private static String volumePath(Object storageVolumeObject) {

		  String path;
			
			if(getPathMethod == null){
				
				path = null;

			} else {
				
				try {
				 
					path = (String) getPathMethod.invoke(storageVolumeObject);
				 
				} catch(IllegalAccessException invokeFailed) {
					
					path = null;
				
				} catch(IllegalArgumentException invokeFailed) {
					
					path = null;
				
				} catch(InvocationTargetException invokeFailed) {
					
					path = null;
				
				}
			}

			return path;

	  }
	  
	  /**
	   * Only one thread at a time runs this. A type 1 drive comes first, then one
	   * LocalStorageDrive for each mounted volume with a non-empty path. Ids start at
	   * Drive.TEMP_ID and drop by one per entry, so with two such volumes the ids are TEMP_ID,
	   * TEMP_ID - 1 and TEMP_ID - 2.
	   */
	  public synchronized static ArrayList<Drive> listVolumes(Context ctx) {
		  
		  ArrayList<Drive> volumes = new ArrayList<Drive>();
		  
		  long tempId = Drive.TEMP_ID;
		  
		  // This local variable hides the static localDrive, so the shared operation target is
		  // left untouched.
		  Drive localDrive = createDrive(1);
		  
		  localDrive.setDriveId(tempId);
		  tempId--;
		  localDrive.setPinned(true);
		  
		  localDrive.setTotalSize(1);
		  // Placeholder size: marked as under refresh, so the service's resumeDrives measures it.
		  localDrive.setOffline(true);
		  
		  volumes.add(localDrive);
		  
			// query the storage volumes through the hidden getVolumeList method
			
			StorageManager storageManager = (StorageManager)ctx.getSystemService(Context.STORAGE_SERVICE);

			Class[] noParams = new Class[]{};

			Object[] realVolumes = null;

			try {

				// getVolumeList is looked up by reflection on the runtime StorageManager class; if
				// this or any later step throws, the catch below keeps the drives added so far,
				// always including the first one.
				Method getVolumeList = storageManager.getClass().getMethod("getVolumeList", noParams);
				realVolumes = (Object[]) getVolumeList.invoke(storageManager);

				if(realVolumes != null && realVolumes.length > 0) {

					for(Object volume : realVolumes) {

						String state, path;

						state = volumeState(volume);
						path = volumePath(volume);

						// The state comparison ignores case, and a volume whose state or path
						// cannot be read is skipped.
						if(null != state && "mounted".equals(state.toLowerCase(Locale.US))) {

							if(!TextUtils.isEmpty(path)) {

								Drive drive = new LocalStorageDrive();

								drive.setDriveId(tempId);
								tempId--;
								drive.setType(2);
								drive.setPinned(true);
								
								drive.setTotalSize(1);
								drive.setOffline(true);
								
								volumes.add(drive);

								// Non-removable volumes keep type 2, their own path and no name.
								// Removable volumes on a known path are named and given type 3 for
								// MicroSD or type 4 for USB disks, with the USB paths rewritten
								// under /Removable. Any other removable volume keeps type 2 and
								// uses its path as its name.
								boolean removable = volumeRemovable(volume);

								if(removable == false) {

									drive.setPath(path);

								} else {

									if(path.equals("/storage/MicroSD")
											|| path.equals("/storage/sdcard")) {

										drive.setPath(path);
										drive.setName("MicroSD");
										drive.setType(3);

									} else if(path.equals("/storage/MicroSD1")
											|| path.equals("/storage/sdcard1")) {

										drive.setPath(path);
										drive.setName("MicroSD1");
										drive.setType(3);

									} else if(path.equals("/storage/USBdisk1")) {

										drive.setPath("/Removable/USBdisk1");
										drive.setName("USB Disk1");
										drive.setType(4);

									} else if(path.equals("/storage/USBdisk2")) {

										drive.setPath("/Removable/USBdisk2");
										drive.setName("USB Disk2");
										drive.setType(4);

									} else if(path.equals("/storage/USBdisk3")) {

										drive.setPath("/Removable/USBdisk3");
										drive.setName("USB Disk3");
										drive.setType(4);

									} else if(path.equals("/storage/USBdisk4")) {

										drive.setPath("/Removable/USBdisk4");
										drive.setName("USB Disk4");
										drive.setType(4);

									} else if(path.equals("/storage/USBdisk5")) {

										drive.setPath("/Removable/USBdisk5");
										drive.setName("USB Disk5");
										drive.setType(4);

									} else {

										drive.setPath(path);
										drive.setName(path);

									}

								}

							}

						}

					}

				}

			} catch(Exception failed) {

			}
		  
		  return volumes;
		  
	  }
	  
	  
	  /**
	   * A missing handle or a failed call reads as not removable.
	   */
	  private static boolean volumeRemovable(Object storageVolumeObject) {

			boolean removable;
			
			if(isRemovableMethod == null){
				
				removable = false;

			} else {
				
				try {
				 
					removable = (Boolean) isRemovableMethod.invoke(storageVolumeObject);
				 
				} catch(IllegalAccessException invokeFailed) {
					
					removable = false;
				
				} catch(IllegalArgumentException invokeFailed) {
					
					removable = false;
				
				} catch(InvocationTargetException invokeFailed) {
					
					removable = false;
				
				}
			}

			return removable;

	  }
	  
	  /**
	   * Returns the volume's state through reflection, or null when it cannot be read, which makes
	   * listVolumes skip the volume.
	   */
	  private static String volumeState(Object storageVolumeObject) {

			String state;
			
			if(getStateMethod == null){
				
				state = null;

			} else {
				
				try {
				 
					state = (String) getStateMethod.invoke(storageVolumeObject);
				 
				} catch(IllegalAccessException invokeFailed) {
					
					state = null;
				
				} catch(IllegalArgumentException invokeFailed) {
					
					state = null;
				
				} catch(InvocationTargetException invokeFailed) {
					
					state = null;
				
				}
			}

			return state;

		}
	  
	  /**
	   * Only types 3 and 4 are tested; every other type returns true without touching the disk.
	   * The test writes a string with writeUTF to a file named with the current time in
	   * milliseconds, reads it back, deletes the file, and returns true only if the text read
	   * matches. drive must not be null.
	   */
	  public static boolean canWriteTo(Drive drive, File path) {

	        boolean write = false;

	        /*
	         * Only removable SD cards and USB disks are write-tested
	         */

	        if((drive.getType() == 3) || (drive.getType() == 4)) {

	            long now = System.currentTimeMillis();

	            PathFile testFile;

	            testFile = new PathFile(path).child(String.format("ZeroDriveWriteTest_%d", now));

	            DataOutputStream outputStream = null;

	            try {

	                outputStream = new DataOutputStream(new FileOutputStream(testFile));

	                String testString = "Zero Drive Write Test Data.";

	                outputStream.writeUTF(testString);

	                write = true;

	            } catch(FileNotFoundException fnfe) {

	            } catch(IOException ioe) {

	            } finally {
	                if(outputStream != null) {
	                    try {
	                        outputStream.close();
	                    } catch(IOException ignore) {
	                    }
	                }
	            }

	            if(write) {

	                DataInputStream inputStream = null;

	                String data = null;

	                try {
	                    inputStream = new DataInputStream(new FileInputStream(testFile));
	                    data = inputStream.readUTF();
	                } catch(FileNotFoundException ignore) {
	                } catch(IOException ignore) {
	                } finally {
	                    if(inputStream != null) {
	                        try {
	                            inputStream.close();
	                        } catch(IOException ignore) {
	                        }
	                    }
	                }

	                // The file is deleted before the comparison, so it is removed on both a match
	                // and a mismatch.
	                testFile.delete();

	                if(!"Zero Drive Write Test Data.".equals(data)) {

	                    write = false;

	                }
	            } else {

	                // Removes whatever a failed write may have left behind.
	                testFile.delete();

	            }
	        } else {
	            write = true;
	        }

	        return write;

	    }
	  
	  /**
	   * Two files match when their drives share an id and their names are equal. A null argument
	   * gives false, and both files must have a drive, and file1 a name.
	   */
	  public static final boolean isSameFile(DriveFile file1, DriveFile file2) {

		  if(null != file1 && null != file2) {

			  if(file1.getDrive().getDriveId() == file2.getDrive().getDriveId()) {

				  return file1.getName().equals(file2.getName());

			  }

		  }

		  return false;

	  }
	  
		/**
		 * Maps a drive type to a separate code; types not listed, including 1 and 5, give 0. For
		 * example, 11 gives 8 and 101 gives 4.
		 */
		public static int typeCode(int type) {

			int typeCode = 0;

			switch(type) {

			case 2:
				typeCode = 1;
				break;
			case 3:
				typeCode = 2;
				break;
			case 4:
				typeCode = 3;
				break;
			case 11:
				typeCode = 8;
				break;
			case 12:
				typeCode = 15;
				break;
			case 13:
				typeCode = 10;
				break;
			case 14:
				typeCode = 5;
				break;
			case 15:
				typeCode = 6;
				break;
			case 16:
				typeCode = 7;
				break;
			case 17:
				typeCode = 14;
				break;
			case 18:
				typeCode = 9;
				break;
			case 19:
				typeCode = 16;
				break;
			case 20:
				typeCode = 11;
				break;
			case 21:
				typeCode = 13;
				break;
			case 22:
				typeCode = 17;
				break;
			case 99:
				typeCode = 12;
				break;
			case 101:
				typeCode = 4;
				break;

			}

			return typeCode;

		}

	
	/**
	 * Keeps the drives of the given type in a new list, in their original order; drives must not
	 * be null.
	 */
	public static ArrayList<Drive> filterByType(ArrayList<Drive> drives, int type) {
		
		ArrayList<Drive> result = new ArrayList<Drive>();
		
		for(Drive drive:drives) {
			
			if(drive.getType() == type) {
				
				result.add(drive);
				
			}
			
		}
		
		return result;
		
	}
	
}
