/*
 * Talks to MediaFire's JSON web API for one drive. fetchAccessToken trades the email and password
 * kept on the drive for a session token, and loadAccount reads the user's name and storage. The
 * file methods then post calls that carry that token through call and sessionParams. readResponse
 * reads every reply and yields the "response" object only when its result is Success. Folders and
 * files share DriveFile: the pinned flag tells them apart and the name holds their key, and
 * success is signalled through setResultCode(0).
 */
package com.privilia.mobile.android.zerodrive.sync.mediafire;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.privilia.mobile.android.zerodrive.auth.OAuthData;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.sync.AbstractDriveSync;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * MediaFire provider: the password sign-in (1) and account (7) steps of the drive's ids, then the
 * file calls with the session token kept in the drive's hash value. A refused call leaves the
 * server's error code in concurrency and its message in the base URL.
 */
public class MediaFireSync extends AbstractDriveSync {
    /**
     * Each call key is passed with the drive type to buildThumbnailKey to build the request
     * target, as sign-in uses 0x01 and the account call 0x07. Paired values split the folder and
     * file forms of one operation: 51/52 delete, 61/62 rename, 71/72 copy and 81/82 move.
     */
    private static final int API_LIST_DIR = 20;
    private static final int API_CREATE_FOLDER = 30;
    private static final int API_THUMBNAIL = 40;
    private static final int API_DELETE_FOLDER = 51;
    private static final int API_DELETE_FILE = 52;
    private static final int API_RENAME_FOLDER = 61;
    private static final int API_RENAME_FILE = 62;
    private static final int API_COPY_FOLDER = 71;
    private static final int API_COPY_FILE = 72;
    private static final int API_MOVE_FOLDER = 81;
    private static final int API_MOVE_FILE = 82;
    private static final int API_DOWNLOAD_FILE = 90;
    private static final int API_UPLOAD_FILE = 100;
    private static final int API_POLL_UPLOAD = 101;

    /**
     * Returns the "response" object when its result is Success; otherwise stores the error.
     */
    private JSONObject readResponse() {
        // Replies with status 400 or 403 still go on to the body parse, so the server's error code
        // and message can be stored. Any other non-200 status returns null and leaves concurrency
        // and base URL untouched.
        if (getHttpStatus() != 200 && getHttpStatus() != 400 && getHttpStatus() != 403) {
            return null;
        }
        JSONObject rsp = getObjectField(parseJson(getResponseBody()), "response");
        // A reply with no "response" object returns null without storing any error.
        if (rsp == null) {
            return null;
        }
        // Any result other than exactly "Success", a missing one included, stores the numeric
        // error in concurrency and the message in base URL. Callers only see null.
        if (!"Success".equals(getStringField(rsp, "result"))) {
            setConcurrency(getIntField(rsp, "error"));
            setBaseUrl(getStringField(rsp, "message"));
            return null;
        }
        return rsp;
    }

    /**
     * Session token from the email (remoteId) and password (parentId) typed into the drive.
     */
    @Override
    public void fetchAccessToken() {
        MediaFireDrive drive = (MediaFireDrive) getDrive();
        // Without a drive, nothing is sent and the result code is left as it was.
        if (drive == null) {
            return;
        }
        // The drive's tag must be a MediaFireAuthData holding the application key and secret, or
        // the cast fails.
        MediaFireAuthData authData = (MediaFireAuthData) drive.getTag();
        String email = drive.getRemoteId();
        String password = drive.getParentId();
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("application_id", authData.getConsumerKey()));
        // The signature is the SHA-1 hash of email, password, consumer key and consumer secret,
        // joined in that order with no separators.
        params.add(new BasicNameValuePair("signature", OAuthData.hash(email + password
                + authData.getConsumerKey() + authData.getConsumerSecret(), "SHA-1")));
        params.add(new BasicNameValuePair("response_format", "json"));
        // A refused password passes through readResponse like any other refusal, so the server's
        // error ends up in concurrency and its message in base URL.
        sendPostForm(buildThumbnailKey(drive.getType(), 0x01), params, null);
        JSONObject rsp = readResponse();
        if (rsp == null) {
            return;
        }
        // The token is stored twice: sessionParams reads it back from the hash value for every
        // file call, while loadAccount reads getSessionToken.
        drive.setSessionToken(getStringField(rsp, "session_token"));
        drive.setHashValue(drive.getSessionToken());
        // Success is set only here, after a token came back.
        setResultCode(0);
    }

    /**
     * Does nothing; the session comes from fetchAccessToken.
     */
    @Override
    public void signIn() {
    }

    /**
     * Account name and space of the session's user.
     */
    @Override
    public void loadAccount() {
        MediaFireDrive drive = (MediaFireDrive) getDrive();
        if (drive == null) {
            return;
        }
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("session_token", drive.getSessionToken()));
        params.add(new BasicNameValuePair("response_format", "json"));
        // Call key 0x07 returns the signed-in user's account data for the session token.
        sendPostForm(buildThumbnailKey(drive.getType(), 0x07), params, null);
        JSONObject info = getObjectField(readResponse(), "user_info");
        // When no user_info object comes back, nothing is stored and the result code stays as it
        // was.
        if (info == null) {
            return;
        }
        // ekey becomes the user id, storage_limit the total size and used_storage_size the
        // downloaded size.
        drive.setUserId(getStringField(info, "ekey"));
        drive.setName(getStringField(info, "display_name"));
        drive.setTotalSize(getLongField(info, "storage_limit"));
        drive.setDownloadedSize(getLongField(info, "used_storage_size"));
        setResultCode(0);
    }

    /**
     * Does nothing; loadAccount already fills the total and used storage.
     */
    @Override
    public void loadQuota() {
    }

    /**
     * Folder key of a DriveFile: its name, or the root key for the drive's root ("0").
     */
    private static String folderKey(DriveFile folder) {
        // A DriveFile named "0" stands for the root and is sent as "myfiles". Any other name is
        // sent unchanged, so it must be a real folder key.
        return "0".equals(folder.getName()) ? "myfiles" : folder.getName();
    }

    /**
     * Every call starts with these two pairs. The token is read from the drive's hash value, which
     * fetchAccessToken fills.
     */
    private static ArrayList<NameValuePair> sessionParams(Drive drive) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("session_token", drive.getHashValue()));
        params.add(new BasicNameValuePair("response_format", "json"));
        return params;
    }

    /**
     * Posts the call of the given key with the session and the pairs; returns the response on
     * Success.
     */
    private JSONObject call(Drive drive, int key, String... pairs) {
        ArrayList<NameValuePair> params = sessionParams(drive);
        // The varargs are read as name, value, name, value. An odd trailing name has no value and
        // is dropped, so ("a", "1", "b") posts only a=1.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            params.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
        }
        sendPostForm(buildThumbnailKey(drive.getType(), key), params, null);
        return readResponse();
    }

    /**
     * A folder's key or a file's quick key goes to the name, the title is the name shown. The
     * pinned flag marks folders. Images keep their preview link, which fetchThumbnail fetches.
     */
    private DriveFile parseFile(DriveFile parent, JSONObject json, boolean folder) {
        DriveFile file = cloneFileInfo(parent);
        // Pinned true means folder: move, copy, delete and rename check isPinned to choose the
        // folder call over the file call.
        file.setPinned(folder);
        // The created timestamp, parsed with the pattern "yyyy-MM-dd HH:mm:ss", goes into the size
        // slot. For files the byte count goes into the modified-time slot, and uploadFile reads it
        // back from there as the length to send.
        file.setSize(getTimeField(json, "created", "yyyy-MM-dd HH:mm:ss"));
        if (folder) {
            file.setName(getStringField(json, "folderkey"));
            file.setTitle(getStringField(json, "name"));
        } else {
            file.setName(getStringField(json, "quickkey"));
            file.setTitle(getStringField(json, "filename"));
            file.setModifiedTime(getLongField(json, "size"));
            // The mimetype string is kept in the thumbnail URL slot. The preview that can actually
            // be fetched is the web link built below.
            file.setThumbnailUrl(getStringField(json, "mimetype"));
            String hash = getStringField(json, "hash");
            String url = buildThumbnailKey(parent.getDrive().getType(), API_THUMBNAIL);
            // Only image files whose hash has at least four characters get a preview, since the
            // first four characters of the hash go into the link. The favorite flag marks those
            // files.
            if ("image".equals(getStringField(json, "filetype")) && hash != null && hash.length() >= 4) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("quickkey", file.getName());
                params.put("doc_type", "i");
                params.put("size_id", "2");
                file.setFavorite(true);
                // With a hash starting "1a2b", the link is the call target, then "?1a2b&", then
                // the query built from quickkey, doc_type=i and size_id=2. The order of those
                // three follows buildQuery and the HashMap.
                file.setWebLink(String.format("%s?%s&%s", url, hash.substring(0, 4), buildQuery(params, true)));
            }
        }
        // resolveFileType runs after name, title and pinned flag are all set.
        resolveFileType(file);
        return file;
    }

    /**
     * Folders, then files, each in chunks until the server reports no more. An empty folder still
     * counts as success; a failed call leaves the failure result.
     */
    @Override
    public ArrayList<DriveFile> listChildren(DriveFile folder) {
        ArrayList<DriveFile> result = new ArrayList<DriveFile>();
        Drive drive = folder.getDrive();
        // Two passes run, folders first, so every folder comes before every file in the result.
        for (String type : new String[]{ "folders", "files" }) {
            String more = "yes";
            // Chunks are numbered from 1 and each asks for up to 1000 items. A pass continues only
            // while more_chunks is exactly "yes", so a missing value ends it. Setting cancelled
            // stops further chunks in both passes.
            for (int chunk = 1; "yes".equals(more) && !cancelled; chunk++) {
                JSONObject content = getObjectField(call(drive, API_LIST_DIR, "folder_key", folderKey(folder),
                        "content_type", type, "chunk", String.valueOf(chunk), "chunk_size", "1000"), "folder_content");
                // A failed chunk returns the items gathered so far without setting the result
                // code, so the caller sees a failure together with a partial list.
                if (content == null) {
                    return result;
                }
                JSONArray items = getArrayField(content, type);
                // A chunk without the array adds nothing, but more_chunks is still read from it.
                for (int i = 0; items != null && i < items.length(); i++) {
                    result.add(parseFile(folder, jsonObjectAt(items, i), "folders".equals(type)));
                }
                more = getStringField(content, "more_chunks");
            }
        }
        // Also reached after a cancel, with whatever was gathered before it.
        setResultCode(0);
        return result;
    }

    /**
     * Uploads the source file's stream into the folder, then polls the upload until the server
     * has placed it.
     */
    @Override
    public void uploadFile(DriveFile file, DriveFile destFolder) {
        Drive drive = destFolder.getDrive();
        Drive srcDrive = file.getDrive();
        String url = buildThumbnailKey(drive.getType(), API_UPLOAD_FILE);
        // Without a source drive, or when its stream cannot be opened, the method returns without
        // setting a result code.
        if (srcDrive == null) {
            return;
        }
        // The source drive's own sync state opens the stream, so the file may come from any drive.
        InputStream stream = srcDrive.getSyncState().openFile(file);
        if (stream == null) {
            return;
        }
        reportProgress(-1.0F);
        // The byte count is read from getModifiedTime, where parseFile keeps a listed file's size.
        // The same value feeds the x-filesize header, the entity length and progressEntity.
        long size = file.getModifiedTime();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("session_token", drive.getHashValue());
        params.put("folder_key", folderKey(destFolder));
        params.put("response_format", "json");
        // Token, folder key and format travel in the query string because the request body is the
        // raw file bytes.
        url = String.format("%s?%s", url, buildQuery(params, true));
        ArrayList<Header> headers = new ArrayList<Header>();
        headers.add(new BasicHeader("x-filename", file.getTitle()));
        headers.add(new BasicHeader("x-filesize", String.valueOf(size)));
        InputStreamEntity entity = new InputStreamEntity(stream, size);
        entity.setContentType("application/octet-stream");
        sendPost(url, progressEntity(entity, size), headers);
        // The stream is closed after the post whatever the outcome, and close errors are ignored.
        try {
            stream.close();
        } catch (Exception e) {
        }
        JSONObject upload = getObjectField(readResponse(), "doupload");
        String key = getStringField(upload, "key");
        // The upload counts as accepted only when doupload.result is "0" and a key came back. That
        // key identifies the upload for polling.
        if (!"0".equals(getStringField(upload, "result")) || key == null) {
            return;
        }
        // Polling happens once a second. A missing reply or any non-empty fileerror ends without
        // success, and status "99" sets result 0. A cancel or an interrupt during the sleep also
        // ends without success.
        while (!cancelled) {
            upload = getObjectField(call(drive, API_POLL_UPLOAD, "key", key), "doupload");
            if (upload == null || !TextUtils.isEmpty(getStringField(upload, "fileerror"))) {
                return;
            }
            if ("99".equals(getStringField(upload, "status"))) {
                setResultCode(0);
                return;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Override
    public void moveFile(DriveFile file, DriveFile newParent) {
        Drive drive = file.getDrive();
        JSONObject rsp;
        // A folder is moved by its folder key to the destination key. A file is moved by its quick
        // key. Result 0 is set only when the reply is Success.
        if (file.isPinned()) {
            rsp = call(drive, API_MOVE_FOLDER, "folder_key_src", file.getName(), "folder_key_dst", folderKey(newParent));
        } else {
            rsp = call(drive, API_MOVE_FILE, "quick_key", file.getName(), "folder_key", folderKey(newParent));
        }
        if (rsp != null) {
            setResultCode(0);
        }
    }

    @Override
    public void copyFile(DriveFile file, DriveFile destFolder) {
        Drive drive = file.getDrive();
        JSONObject rsp;
        // Same split as moveFile: source and destination folder keys for folders, quick key and
        // destination folder key for files.
        if (file.isPinned()) {
            rsp = call(drive, API_COPY_FOLDER, "folder_key_src", file.getName(), "folder_key_dst", folderKey(destFolder));
        } else {
            rsp = call(drive, API_COPY_FILE, "quick_key", file.getName(), "folder_key", folderKey(destFolder));
        }
        if (rsp != null) {
            setResultCode(0);
        }
    }

    /**
     * Deletes the file or folder (the delete slot of the task table).
     */
    @Override
    public void deleteFile(DriveFile driveFile) {
        Drive drive = driveFile.getDrive();
        JSONObject rsp;
        // The name holds the folder key or the quick key, chosen by the pinned flag.
        if (driveFile.isPinned()) {
            rsp = call(drive, API_DELETE_FOLDER, "folder_key", driveFile.getName());
        } else {
            rsp = call(drive, API_DELETE_FILE, "quick_key", driveFile.getName());
        }
        if (rsp != null) {
            setResultCode(0);
        }
    }

    /**
     * Returns the new folder as a child of parent, or null when the server refuses it.
     */
    @Override
    public DriveFile createFolder(DriveFile parent, String name) {
        // The parent is sent through folderKey, so a parent named "0" creates the folder under the
        // root.
        JSONObject rsp = call(parent.getDrive(), API_CREATE_FOLDER, "parent_key", folderKey(parent), "foldername", name);
        String key = getStringField(rsp, "folder_key");
        // A reply without folder_key means the folder was not created. The method returns null and
        // the result code is left untouched.
        if (key == null) {
            return null;
        }
        // The new folder is built from the parent without listing again: its key becomes the name,
        // the given name the title, and pinned marks it as a folder.
        DriveFile folder = cloneFileInfo(parent);
        folder.setName(key);
        folder.setTitle(name);
        folder.setPinned(true);
        resolveFileType(folder);
        setResultCode(0);
        return folder;
    }

    /**
     * Fetches the preview that the listing kept and saves a scaled thumbnail (the thumbnail slot
     * of the task table). Returns true only when a bitmap came back.
     */
    @Override
    public boolean fetchThumbnail(DriveFile file) {
        // parseFile sets a web link only for images with a long enough hash, so other files have
        // no link to fetch here.
        Bitmap thumb = fetchBitmapPlain(file.getWebLink());
        if (thumb == null) {
            return false;
        }
        // The scaled size comes from the sync's thumbWidth and thumbHeight.
        StorageUtils.saveScaledThumbnail(file, thumb, thumbWidth, thumbHeight);
        return true;
    }

    @Override
    public InputStream openFile(DriveFile driveFile) {
        // Offset 0 means no Range header is sent, so the whole file is read.
        return openFileStream(driveFile, 0);
    }

    /**
     * Asks for the file's direct download link and opens it from offset on.
     */
    @Override
    public InputStream openFileStream(DriveFile driveFile, long offset) {
        // Each open asks the server for a new direct download link.
        JSONObject rsp = call(driveFile.getDrive(), API_DOWNLOAD_FILE, "quick_key", driveFile.getName(),
                "link_type", "direct_download");
        // Only the first entry of links is used. An empty or missing direct_download value returns
        // null.
        String url = getStringField(jsonObjectAt(getArrayField(rsp, "links"), 0), "direct_download");
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        ArrayList<Header> headers = new ArrayList<Header>();
        // The Range header is sent only for a positive offset.
        if (offset > 0) {
            headers.add(rangeHeader(offset));
        }
        return openGetStream(url, headers);
    }

    @Override
    public void renameFile(DriveFile driveFile, String name) {
        Drive drive = driveFile.getDrive();
        JSONObject rsp;
        // Folder renames send foldername and file renames send filename, each with its own key
        // name.
        if (driveFile.isPinned()) {
            rsp = call(drive, API_RENAME_FOLDER, "folder_key", driveFile.getName(), "foldername", name);
        } else {
            rsp = call(drive, API_RENAME_FILE, "quick_key", driveFile.getName(), "filename", name);
        }
        if (rsp != null) {
            setResultCode(0);
        }
    }
}
