/*
 * Caches child lists of DriveFile entries in memory, keyed by the owning drive's icon URL and name
 * plus the file's name, joined with underscores. Callers put, look up, test and remove lists per
 * file, or drop every list whose key begins with one drive's prefix.
 */
package com.privilia.mobile.android.zerodrive.util;

import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

public class FileFilter2 {
	
	private Hashtable<String, ArrayList<DriveFile>> cache = new Hashtable<String, ArrayList<DriveFile>>();
	
	
	private String keyPrefix(Drive drive){
		
		if(drive == null){
			
			return null;
			
		}
		
		return String.format("%s_%s_", drive.getIconUrl(), drive.getName());
		
	}
	
	/**
	 * Returns null when the file or its drive is null, and each public method treats that null key
	 * as nothing cached.
	 */
	private String keyFor(DriveFile file){
		
		String key = null;
		
		if(file != null){
			
			Drive drive = file.getDrive();
			
			if(drive != null){
				
				String name = file.getName();
				
				key = String.format("%s_%s_%s", drive.getIconUrl(), drive.getName(), name);
				
			}
			
		}
		
		return key;
		
	}
	
	public ArrayList<DriveFile> removeForDrive(Drive drive){

		String prefix;
		
		prefix = keyPrefix(drive);
		
		ArrayList<DriveFile> children = new ArrayList<DriveFile>();
		
		Set<String> keys;
		
		ArrayList<String> listForCleanup;
		
		if(prefix != null){
			
			keys = cache.keySet();
			
			listForCleanup = new ArrayList<String>();
			
			// Keys are gathered first and removed in a second loop, because removing from the
			// Hashtable while iterating its key set would break the iteration.
			for(String key:keys){
				
				if(key.startsWith(prefix)){
					
					listForCleanup.add(key);
					
				}
				
			}
			
			for(String key:listForCleanup){
				
				children.addAll(cache.remove(key));
				
			}

		}
		
		return children;
		
	}
	
	public ArrayList<DriveFile> getForFile(DriveFile file){
		
		String key = keyFor(file);
		
		if(key != null){
			
			// Returns null when nothing is cached under a valid key, unlike the empty list given
			// when no key can be built.
			return cache.get(key);
			
		}else{
			
			return new ArrayList<DriveFile>();
			
		}

	}
	
	public void clearAll(){
		
		cache.clear();
		
	}
	
	public void putForFile(DriveFile file, ArrayList<DriveFile> children){
		
		if(file != null && children != null){
			
			String key = keyFor(file);
			
			if(key != null){
				
				// Stores a copy, so later changes to the caller's list do not alter the cached
				// entry.
				ArrayList<DriveFile> cacheList = new ArrayList<DriveFile>();
				
				cacheList.addAll(children);
				
				cache.put(key, cacheList);
				
			}
			
		}
		
	}
	
	public boolean containsFile(DriveFile file){
		
		String key = keyFor(file);
		
		if(key != null){
			
			return cache.containsKey(key);
			
		}else{
			
			return false;
			
		}
		
	}
	
	public ArrayList<DriveFile> removeForFile(DriveFile file){
		
		String key = keyFor(file);
		
		if(key != null){
			
			return cache.remove(key);
			
		}else{
			
			return new ArrayList<DriveFile>();
			
		}
		
	}
	
}
