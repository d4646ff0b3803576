package com.privilia.mobile.android.zerodrive.sync.googledrive;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.sync.AbstractDriveSync;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;

import org.apache.http.Header;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Google Drive provider: the account step (7) of the drive's ids, then the file calls with the
 * Bearer token kept in the drive's hash value. Files are addressed by their id (the name).
 */
public class GoogleDriveSync extends AbstractDriveSync {
    private static final String FOLDER_TYPE = "application/vnd.google-apps.folder";
    private static final int API_LIST_DIR = 20;
    private static final int API_CREATE_FOLDER = 30;
    private static final int API_DELETE_FILE = 50;
    private static final int API_RENAME_FILE = 60;
    private static final int API_COPY_FILE = 70;
    private static final int API_MOVE_FILE = 80;
    private static final int API_DOWNLOAD_FILE = 90;
    private static final int API_UPLOAD_FILE = 100;

    @Override
    public void signIn() {
    }

    /**
     * Account and quota of the signed-in user.
     */
    @Override
    public void loadAccount() {
        Drive drive = getDrive();
        if (drive == null) {
            return;
        }
        sendGet(buildThumbnailKey(drive.getType(), 0x07), authHeaderList(drive.getHashValue()));
        if (getHttpStatus() != 200) {
            return;
        }
        JSONObject obj = parseJson(getResponseBody());
        JSONObject user = getObjectField(obj, "user");
        JSONObject quota = getObjectField(obj, "storageQuota");
        if (user == null || quota == null) {
            return;
        }
        drive.setName(getStringField(user, "emailAddress"));
        drive.setTotalSize(getLongField(quota, "limit"));
        drive.setDownloadedSize(getLongField(quota, "usage"));
        setResultCode(0);
    }

    @Override
    public void loadQuota() {
    }

    /**
     * The address of the call of the given key from CloudUtil's hidden data, filled with the file
     * id, and its query.
     */
    private String apiUrl(Drive drive, int key, String id, HashMap<String, String> params) {
        String url = String.format(Locale.US, buildThumbnailKey(drive.getType(), key), id);
        String query = buildQuery(params, true);
        return TextUtils.isEmpty(query) ? url : String.format("%s?%s", url, query);
    }

    private ArrayList<Header> jsonHeaders(Drive drive) {
        ArrayList<Header> headers = authHeaderList(drive.getHashValue());
        headers.add(new BasicHeader("Content-Type", "application/json; charset=UTF-8"));
        return headers;
    }

    private static String parentsJson(DriveFile folder) {
        return new JSONArray().put(folder.getName()).toString();
    }

    /**
     * The id goes to the name, the name shown to the title, the byte count to modifiedTime and
     * the change time to size, as the other providers keep them. Folders are pinned. A thumbnail
     * link is kept for fetchThumbnail.
     */
    private DriveFile parseFile(DriveFile parent, JSONObject json) {
        DriveFile file = cloneFileInfo(parent);
        String mimeType = getStringField(json, "mimeType");
        String thumbnail = getStringField(json, "thumbnailLink");
        file.setName(getStringField(json, "id"));
        file.setTitle(getStringField(json, "name"));
        file.setPinned(FOLDER_TYPE.equals(mimeType));
        file.setModifiedTime(getLongField(json, "size"));
        file.setSize(getTimeField(json, "modifiedTime", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        file.setThumbnailUrl(mimeType);
        if (!TextUtils.isEmpty(thumbnail)) {
            file.setFavorite(true);
            file.setWebLink(thumbnail);
        }
        resolveFileType(file);
        return file;
    }

    /**
     * Every page of the folder's children that are not in the trash. An empty folder still counts
     * as success.
     */
    @Override
    public ArrayList<DriveFile> listChildren(DriveFile folder) {
        ArrayList<DriveFile> result = new ArrayList<DriveFile>();
        Drive drive = folder.getDrive();
        String pageToken = null;
        do {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("q", String.format("'%s' in parents and trashed = false", folder.getName()));
            params.put("fields", "nextPageToken,files(id,name,mimeType,size,modifiedTime,thumbnailLink)");
            params.put("pageSize", "1000");
            if (pageToken != null) {
                params.put("pageToken", pageToken);
            }
            String url = apiUrl(drive, API_LIST_DIR, null, params);
            sendGet(url, authHeaderList(drive.getHashValue()));
            if (getHttpStatus() != HttpURLConnection.HTTP_OK) {
                return result;
            }
            JSONObject json = parseJson(getResponseBody());
            JSONArray items = getArrayField(json, "files");
            for (int i = 0; items != null && i < items.length(); i++) {
                result.add(parseFile(folder, jsonObjectAt(items, i)));
            }
            pageToken = getStringField(json, "nextPageToken");
        } while (pageToken != null && !cancelled);
        setResultCode(0);
        return result;
    }

    /**
     * Opens a resumable upload with the name and folder, then puts the source file's stream to
     * the address the server returned.
     */
    @Override
    public void uploadFile(DriveFile file, DriveFile destFolder) {
        Drive drive = destFolder.getDrive();
        Drive srcDrive = file.getDrive();
        if (srcDrive == null) {
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uploadType", "resumable");
        String url = apiUrl(drive, API_UPLOAD_FILE, null, params);
        String body = String.format("{\"name\":%s,\"parents\":%s}", JSONObject.quote(file.getTitle()), parentsJson(destFolder));
        sendPostString(url, body, jsonHeaders(drive));
        Header[] location = getResponseHeaders();
        String uploadUrl = null;
        for (int i = 0; getHttpStatus() == HttpURLConnection.HTTP_OK && location != null && i < location.length; i++) {
            if ("Location".equalsIgnoreCase(location[i].getName())) {
                uploadUrl = location[i].getValue();
            }
        }
        if (uploadUrl == null) {
            return;
        }
        InputStream stream = srcDrive.getSyncState().openFile(file);
        if (stream == null) {
            return;
        }
        reportProgress(-1.0F);
        long size = file.getModifiedTime();
        InputStreamEntity entity = new InputStreamEntity(stream, size);
        sendPut(uploadUrl, progressEntity(entity, size), authHeaderList(drive.getHashValue()));
        if (getHttpStatus() == HttpURLConnection.HTTP_OK || getHttpStatus() == HttpURLConnection.HTTP_CREATED) {
            setResultCode(0);
        }
        try {
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Takes the file out of its parent (kept in its mime type field by the listing) and puts it
     * into the new one.
     */
    @Override
    public void moveFile(DriveFile file, DriveFile newParent) {
        Drive drive = file.getDrive();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("addParents", newParent.getName());
        params.put("removeParents", file.getMimeType());
        String url = apiUrl(drive, API_MOVE_FILE, file.getName(), params);
        sendPatchString(url, "{}", jsonHeaders(drive));
        if (getHttpStatus() == HttpURLConnection.HTTP_OK) {
            setResultCode(0);
        }
    }

    @Override
    public void copyFile(DriveFile file, DriveFile destFolder) {
        Drive drive = file.getDrive();
        String url = apiUrl(drive, API_COPY_FILE, file.getName(), null);
        String body = String.format("{\"name\":%s,\"parents\":%s}", JSONObject.quote(file.getTitle()), parentsJson(destFolder));
        sendPostString(url, body, jsonHeaders(drive));
        if (getHttpStatus() == HttpURLConnection.HTTP_OK) {
            setResultCode(0);
        }
    }

    /**
     * Deletes the file or folder (the delete slot of the task table); 204 is success.
     */
    @Override
    public void deleteFile(DriveFile driveFile) {
        Drive drive = driveFile.getDrive();
        String url = apiUrl(drive, API_DELETE_FILE, driveFile.getName(), null);
        sendDelete(url, authHeaderList(drive.getHashValue()));
    }

    /**
     * Returns the new folder as a child of parent, or null unless the reply is 200.
     */
    @Override
    public DriveFile createFolder(DriveFile parent, String name) {
        Drive drive = parent.getDrive();
        String body = String.format("{\"name\":%s,\"mimeType\":\"%s\",\"parents\":%s}", JSONObject.quote(name),
                FOLDER_TYPE, parentsJson(parent));
        String url = apiUrl(drive, API_CREATE_FOLDER, null, null);
        sendPostString(url, body, jsonHeaders(drive));
        if (getHttpStatus() != HttpURLConnection.HTTP_OK) {
            return null;
        }
        JSONObject json = parseJson(getResponseBody());
        if (json == null) {
            return null;
        }
        setResultCode(0);
        return parseFile(parent, json);
    }

    /**
     * Fetches the thumbnail link that the listing kept and saves a scaled thumbnail (the
     * thumbnail slot of the task table). Returns true only when a bitmap came back.
     */
    @Override
    public boolean fetchThumbnail(DriveFile file) {
        Bitmap thumb = fetchBitmap(file.getWebLink(), authHeaderList(file.getDrive().getHashValue()));
        if (thumb == null) {
            return false;
        }
        StorageUtils.saveScaledThumbnail(file, thumb, thumbWidth, thumbHeight);
        return true;
    }

    @Override
    public InputStream openFile(DriveFile driveFile) {
        return openFileStream(driveFile, 0);
    }

    /**
     * The file's content from offset on; null unless the reply is 200 or 206.
     */
    @Override
    public InputStream openFileStream(DriveFile driveFile, long offset) {
        Drive drive = driveFile.getDrive();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("alt", "media");
        ArrayList<Header> headers = authHeaderList(drive.getHashValue());
        if (offset > 0) {
            headers.add(rangeHeader(offset));
        }
        String url = apiUrl(drive, API_DOWNLOAD_FILE, driveFile.getName(), params);
        return openGetStream(url, headers);
    }

    @Override
    public void renameFile(DriveFile driveFile, String name) {
        Drive drive = driveFile.getDrive();
        String url = apiUrl(drive, API_RENAME_FILE, driveFile.getName(), null);
        String body = String.format("{\"name\":%s}", JSONObject.quote(name));
        sendPatchString(url, body, jsonHeaders(drive));
        if (getHttpStatus() == HttpURLConnection.HTTP_OK) {
            setResultCode(0);
        }
    }
}
