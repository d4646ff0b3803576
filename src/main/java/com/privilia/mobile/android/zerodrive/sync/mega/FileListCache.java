/*
 * Keeps one list of DriveFile entries per drive, keyed by the drive's remote id, and answers child
 * lookups by filtering that list. setFiles replaces a drive's list in place, getChildren filters
 * it, and hasFiles reports whether a key exists. removeFiles drops the entry only for drives of
 * type 17. A drive that is null or has an empty remote id gets a fresh list each time, which is
 * never stored.
 */
package com.privilia.mobile.android.zerodrive.sync.mega;

import android.text.TextUtils;

import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;

import java.util.ArrayList;
import java.util.HashMap;

public class FileListCache {
    private HashMap<String,ArrayList<DriveFile>> cache = new HashMap<>();

    private ArrayList<DriveFile> filterChildren(DriveFile parent, ArrayList<DriveFile> files) {
        ArrayList<DriveFile> children = new ArrayList<>();
        // A file counts as a child when the parent's name equals the file's getMimeType value; a
        // null parent or empty name gives an empty list.
        if (parent==null || TextUtils.isEmpty(parent.getName())) {
            return children;
        }
        String mParentRemoteId = parent.getName();

        for (DriveFile file: files) {
            String parentRemoteId = file.getMimeType();
            if (mParentRemoteId.equals(parentRemoteId)) {
                children.add(file);
            }
        }
        return children;
    }

    private ArrayList<DriveFile> getOrCreateFiles(Drive drive) {
        ArrayList<DriveFile> files = null;
        if (drive!= null && !TextUtils.isEmpty(drive.getRemoteId())) {
            String key = drive.getRemoteId();
            files = cache.get(key);
            // getChildren also runs this, so after one getChildren call hasFiles returns true even
            // if setFiles never ran for that drive.
            if (files==null) {
                files = new ArrayList<>();
                cache.put(key, files);
            }
        }

        if (files==null) {
            files = new ArrayList<>();
        }
        return files;
    }

    public ArrayList<DriveFile> getChildren(Drive drive, DriveFile parent) {
        return filterChildren(parent, getOrCreateFiles(drive));
    }

    public void setFiles(Drive drive, ArrayList<DriveFile> files) {
        ArrayList<DriveFile> drAry = getOrCreateFiles(drive);
        // The stored list is cleared and refilled rather than replaced, so the map keeps the same
        // list object.
        drAry.clear();
        drAry.addAll(files);
    }

    public boolean hasFiles(Drive drive) {
        if (drive!= null && !TextUtils.isEmpty(drive.getRemoteId())) {
            String key = drive.getRemoteId();
            return cache.containsKey(key);
        }
        return false;

    }

    public void removeFiles(Drive drive) {
        if (drive!= null && !TextUtils.isEmpty(drive.getRemoteId())
                && drive.getType()== 17) {
            String key = drive.getRemoteId();
            cache.remove(key);
        }
    }
}
