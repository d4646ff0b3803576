/*
 * Implements the drive sync operations against the pCloud HTTP API. Each request queues form
 * fields with addParam or addIntParam, turns a relative path from buildThumbnailKey into an
 * absolute URL with mimeCategory, sends it with headers from the drive's PcloudAuthData, and then
 * reads the status and body that the superclass kept from that send. Most JSON replies count as
 * success only with HTTP 200 and a "result" of 0, and success only ever sets the result code to 0;
 * failures leave it as it was. Downloads depend on fetchDownloadLink storing a host-plus-path link
 * in previewUrl and its expiry in createdTime, which openFileStream checks before it reuses the
 * link.
 */
package com.privilia.mobile.android.zerodrive.sync.pcloud;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.privilia.mobile.android.zerodrive.auth.OAuth10aData;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;
import com.privilia.mobile.android.zerodrive.sync.AbstractDriveSync;
import com.privilia.mobile.android.zerodrive.sync.ProgressHttpEntity;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the pCloud HTTP API at api.pcloud.com. params is created by addParam calls and is
 * sent, then cleared, by the next sendAuthorizedRequest made on this instance.
 */
public class PcloudApi extends AbstractDriveSync
{
    /**
     * Null until the first addParam. Because this list belongs to the instance, fields must be
     * queued immediately before the send that should carry them.
     */
    private ArrayList<NameValuePair> params;
    
    @Override
    public void signIn()
    {
        
    }
    
    private void sendAuthorized(Drive drive, String url)
    {
        // Always asks for the Authorization header; only the public-link calls pass needAuth false
        // through sendAuthorizedRequest directly.
        sendAuthorizedRequest(drive, url, true);
    }
    
    private void sendAuthorizedRequest(Drive drive, String url, boolean needAuth)
    {
        // The queued fields are detached before any check. An early return without sending
        // therefore still discards them instead of carrying them into a later request.
        ArrayList<NameValuePair> form = params;
        params = null;
        
        if (drive == null)
            return;
        
        if (TextUtils.isEmpty(url))
            return;
        
        // The drive's tag must be a PcloudAuthData, because a tag of another type fails this cast.
        PcloudAuthData authData = (PcloudAuthData)drive.getTag();
        
        if (authData == null)
            return;

        // The token is copied from the drive's hash value before each request, since
        // handleCallback stores the access token there and PcloudDrive.refresh clears it.
        authData.setToken(drive.getHashValue());
        // getHeaders always adds Accept: application/json; needAuth decides only whether
        // Authorization is included.
        ArrayList<Header> headers = authData.getHeaders(needAuth);
        super.sendPostForm(url, form, headers);
    }
    
    @Override
    public void loadAccount()
    {
        Drive drive = super.getDrive();
        String url = mimeCategory(super.buildThumbnailKey(drive.getType(), 7));
        PcloudAuthData authData = (PcloudAuthData)drive.getTag();
        authData.setToken(drive.getHashValue());
        // This is a GET with no form, so any fields still queued in params stay queued for the
        // next authorized send.
        super.sendGet(url, authData.getAuthHeaders());
        
        int httpStatus = super.getHttpStatus();
        String contents = super.getResponseBody();
        
        // Only status 200 is handled, and the "result" field is not checked here. Other statuses,
        // or a body that is not JSON, leave the result code unchanged.
        switch (httpStatus) {
            case 200:
                try {
                    JSONObject rootObject = new JSONObject(contents);
                    long quota = super.getLongField(rootObject, "quota");
                    long size = super.getLongField(rootObject, "usedquota");
                    String email = super.getStringField(rootObject, "email");
                    // The account email is used as both remote id and name;
                    // PcloudDrive.getDisplayName later shows only the part before '@'.
                    drive.setTotalSize(quota);
                    drive.setDownloadedSize(size);
                    drive.setRemoteId(email);
                    drive.setName(email);
                    super.setResultCode(0);
                } catch (JSONException je) {
                    
                }
                break;
        }
    }

    @Override
    public void loadQuota()
    {
        
    }
    
    /**
     * Reads the API's numeric "result" field; every caller treats 0 as success and any other value
     * as failure.
     */
    private int getResultCode(JSONObject object)
    {
        return super.getIntField(object, "result");
    }

    /**
     * Builds a DriveFile from one pCloud metadata object, starting from a clone of parent (which
     * may be null). The numeric folderid or fileid is kept as kind, which later calls send back as
     * the id parameter, and also as the name string. isfolder becomes the pinned flag, which the
     * other methods read to choose between folder and file endpoints.
     */
    private DriveFile parseFile(DriveFile parent, JSONObject object)
    {
        DriveFile result;
        
        boolean isFolder = super.getBooleanField(object, "isfolder");
        String name = super.getStringField(object, "name");
        long modifiedTime = super.getLongField(object, "size");
        int kind;
        
        // Folders and files carry their id under different keys, so the folder flag has to be read
        // first.
        if (isFolder)
            kind = super.getIntField(object, "folderid");
        else
            kind = super.getIntField(object, "fileid");

        boolean starred = super.getBooleanField(object, "thumb");
        long createdTime = super.getTimeField(object, "modified", "EEE, dd MMM yyyy HH:mm:ss Z");
        result = super.cloneFileInfo(parent);
        result.setName(String.valueOf(kind));
        result.setTitle(name);
        result.setModifiedTime(modifiedTime);
        result.setPinned(isFolder);
        result.setSize(createdTime);
        result.setFavorite(starred);
        result.setKind(kind);
        resolveFileType(result);
        return result;
    }
    
    /**
     * Flattens a recursive listing. A folder entry is not added itself; instead its own "contents"
     * array is walked into the same list. For a folder A holding file x and a subfolder B holding
     * file y, list receives x and y only.
     */
    private void parseFolderContents(JSONObject root, ArrayList<DriveFile> list)
    {
        JSONArray contents = super.getArrayField(root, "contents");
        
        if (contents != null) {
            for (int i = 0, count = contents.length(); i < count; i++) {
                JSONObject object = jsonObjectAt(contents, i);
                // Built with a null parent, so entries from every depth are created without
                // copying any parent's fields.
                DriveFile file = parseFile(null, object);
                
                if (file.isPinned())
                    parseFolderContents(object, list);
                else
                    list.add(file);
            }
        }
    }

    @Override
    public ArrayList<DriveFile> listPage(String query, int page, int size, DriveFile parent, boolean isTrashed)
    {
        ArrayList<DriveFile> files = new ArrayList<DriveFile>();
        Drive drive = super.getDrive();
        
        if (drive == null)
            return files;
        
        String url = mimeCategory(super.buildThumbnailKey(drive.getType(), 20));
        
        // The root listing uses folder id 0, the same kind that PcloudDrive.loadFile gives its
        // root entry.
        if (parent == null)
            addIntParam("folderid", 0);
        else
            addIntParam("folderid", parent.getKind());
        
        // recursive=1 makes the server return nested contents, which parseFolderContents flattens
        // into files only.
        addIntParam("recursive", 1);
        sendAuthorized(drive, url);
        
        int httpStatus = super.getHttpStatus();
        String contents = super.getResponseBody();
        
        // Each early return gives an empty list with the result code untouched, so callers tell
        // failure apart from an empty folder by the result code.
        if (httpStatus != 200)
            return files;

        JSONObject rootObject = parseJson(contents);
        
        if (getResultCode(rootObject) != 0)
            return files;

        JSONObject object = super.getObjectField(rootObject, "metadata");
        
        if (object == null)
            return files;
        
        ArrayList<DriveFile> items = new ArrayList<DriveFile>();
        parseFolderContents(object, items);
        // The query and trash filters are applied locally, after the whole tree has been parsed.
        files.addAll(super.filterByName(items, query, isTrashed));
        super.setResultCode(0);
        return files;
    }

    @Override
    public ArrayList<DriveFile> listChildren(DriveFile parent)
    {
        // parent and its drive must be non-null, because getType is called before sendAuthorized
        // checks the drive. Unlike listPage, this sends no recursive flag and keeps folders as
        // entries, each cloned from parent.
        String url = mimeCategory(super.buildThumbnailKey(parent.getDrive().getType(), 20));
        addIntParam("folderid", parent.getKind());
        sendAuthorized(parent.getDrive(), url);
        int httpStatus = super.getHttpStatus();
        String contents = super.getResponseBody();
        ArrayList<DriveFile> files = new ArrayList<DriveFile>();
        
        switch (httpStatus) {
            case 200:
                try {
                    JSONObject rootObject = new JSONObject(contents);
                    
                    if (getResultCode(rootObject) == 0) {
                        JSONObject object = super.getObjectField(rootObject, "metadata");
                        
                        if (object != null) {
                            JSONArray fileList = super.getArrayField(object, "contents");
                            
                            if (fileList != null) {
                                for (int i = 0, count = fileList.length(); i < count; i++) {
                                     // getJSONObject throws on an element that is not an object.
                                     // That abandons the loop with the result code unset, and the
                                     // method returns whatever entries were parsed so far.
                                     JSONObject file = fileList.getJSONObject(i);
                                     DriveFile item = parseFile(parent, file);

                                     if (item != null)
                                         files.add(item);
                                }
                                
                                // Success is set only when the contents array exists, so a reply
                                // without it counts as failure even when result is 0.
                                super.setResultCode(0);
                            }
                        }
                    }
                } catch (JSONException je) {
                    
                }
                break;
        }
        
        return files;
    }

    /**
     * Creates the pending list lazily. Adding the same key twice sends it twice.
     */
    private void addParam(String key, String value)
    {
        if (params == null)
            params = new ArrayList<NameValuePair>();
        
        params.add(new BasicNameValuePair(key, value));
    }
    
    private void addIntParam(String key, int value)
    {
        addParam(key, String.valueOf(value));
    }
    
    /**
     * Streams a file from any drive into a pCloud folder. The source drive's own sync object opens
     * the input, and the stream is closed on each early return and again at the end.
     */
    @Override
    public void uploadFile(DriveFile file, DriveFile parent)
    {
        Drive sourceDrive = file.getDrive();
        
        if (sourceDrive == null)
            return;
        
        AbstractDriveSync api = sourceDrive.getSyncState();
        InputStream stream = api.openFile(file);
        
        if (stream == null)
            return;
        
        Drive drive = parent.getDrive();
        
        if (drive == null) {
            closeInput(stream);
            return;
        }
        
        PcloudAuthData authData = (PcloudAuthData)drive.getTag();
        
        if (authData == null) {
            closeInput(stream);
            return;
        }

        // A negative progress value is reported before the upload starts; after that the listener
        // forwards the values reported by ProgressHttpEntity.
        reportProgress(-1.0F);
        long size = file.getModifiedTime();
        ProgressHttpEntity.ProgressListener listener = new ProgressHttpEntity.ProgressListener()
        {
            @Override
            public void onProgress(float progress)
            {
                reportProgress(progress);
            }
        };
        
        try {
            String fileName = new String(file.getTitle().getBytes(), "UTF-8");
            // The path from buildThumbnailKey is used as a format string with Locale.US and filled
            // in with the parent folder's kind and the file's title.
            String url = mimeCategory(String.format(Locale.US, super.buildThumbnailKey(parent.getDrive().getType(), 100), parent.getKind(), fileName));
            authData.setToken(drive.getHashValue());
            ArrayList<Header> headers = authData.getAuthHeaders();
            // The same length is given to the stream entity and to the progress wrapper, so
            // progress is measured against that length.
            InputStreamEntity entity = new InputStreamEntity(stream, size);
            ProgressHttpEntity progressEntity = new ProgressHttpEntity(entity, size, listener);
            super.sendPut(url, progressEntity, headers);
            int httpStatus = super.getHttpStatus();
            
            // The reply body is not parsed; status 200 or 201 alone marks success.
            if (httpStatus == 200 || httpStatus == 201)
                super.setResultCode(0);
        } catch (UnsupportedEncodingException e) {
            
        }
        
        // The source stream is released here whether or not the upload succeeded or the title
        // encoding failed.
        try {
            stream.close();
        } catch (Exception e) {
            
        }
    }
    
    /**
     * Sets when a link should stop being reused, ending it before the server's expiry. With now at
     * 0 and timeout at 3 hours, the span is 3 hours, which is at least 2, so expiresAt is 2 hours.
     * With timeout at 30 minutes it is 20 minutes. A span of exactly 2 hours takes the first
     * branch. A span of zero or less gives 0.
     */
    private void updateLinkExpiry(DriveFile file, long now, long timeout)
    {
        long timeSpan = timeout - now;

        if (timeSpan >= 2 * 60 * 60 * 1000)
            file.setExpiresAt(timeout - 1 * 60 * 60 * 1000);
        else if (timeSpan > 0)
            file.setExpiresAt(timeout - 10 * 60 * 1000);
        else
            file.setExpiresAt(0);
    }
    
    private String mimeCategory(String value)
    {
        String url = String.format("https://%s/%s", "api.pcloud.com", value);
        url = OAuth10aData.normalizeUrl(url);
        return url;
    }
    
    @Override
    public InputStream openFileStream(DriveFile file, long offset)
    {
        // createdTime holds the link expiry that fetchDownloadLink set, so a missing or expired
        // link is fetched again before use.
        if (TextUtils.isEmpty(file.getPreviewUrl()) || System.currentTimeMillis() > file.getCreatedTime())
            fetchDownloadLink(file);
        
        InputStream stream = null;
        
        // Checked again because the fetch can fail and leave no link or a past expiry, in which
        // case null is returned.
        if (!TextUtils.isEmpty(file.getPreviewUrl()) && System.currentTimeMillis() <= file.getCreatedTime()) {
            PcloudAuthData authData = (PcloudAuthData)file.getDrive().getTag();
            // Built with Authorization but without the JSON Accept header.
            ArrayList<Header> headers = authData.buildHeaders(true, false);
            
            // A Range header is added only for a positive offset, so a read can resume partway
            // through; an offset of 0 asks for the whole file.
            if (offset > 0)
                headers.add(rangeHeader(offset));
            
            headers.add(keepAliveHeader());
            stream = super.openGetStream(file.getPreviewUrl(), headers);
        }
        
        return stream;
    }

    @Override
    public InputStream openFile(DriveFile file)
    {
        return openFileStream(file, 0);
    }

    @Override
    public void fetchRequestToken()
    {
        
    }

    @Override
    public void fetchAccessToken()
    {
        
    }

    /**
     * Folders and files use separate endpoints and id keys, chosen by the pinned flag that
     * parseFile sets from isfolder; rename, copy, move and share follow the same pattern.
     */
    @Override
    public void deleteFile(DriveFile file)
    {
        String url;
        Drive drive = file.getDrive();
        
        if (file.isPinned()) {
            url = mimeCategory(super.buildThumbnailKey(drive.getType(), 51));
            addIntParam("folderid", file.getKind());
        } else {
            url = mimeCategory(super.buildThumbnailKey(drive.getType(), 52));
            addIntParam("fileid", file.getKind());
        }
        
        sendAuthorized(drive, url);
        int httpStatus = super.getHttpStatus();
        String contents = super.getResponseBody();
        
        switch (httpStatus) {
            case 200:
                try {
                    JSONObject rootObject = new JSONObject(contents);
                    
                    if (getResultCode(rootObject) == 0)
                        super.setResultCode(0);
                } catch (JSONException je) {
                    
                }
                break;
        }
    }

    /**
     * Uses the same two endpoints as moveFile; the two differ only in the fields queued, toname
     * here and tofolderid with noover there.
     */
    @Override
    public void renameFile(DriveFile file, String name)
    {
        Drive drive = file.getDrive();
        String url;
        
        if (file.isPinned()) {
            url = mimeCategory(super.buildThumbnailKey(drive.getType(), 61));
            addIntParam("folderid", file.getKind());
        } else {
            url = mimeCategory(super.buildThumbnailKey(drive.getType(), 62));
            addIntParam("fileid", file.getKind());
        }
        
        addParam("toname", name);
        sendAuthorized(drive, url);
        int httpStatus = super.getHttpStatus();
        String contents = super.getResponseBody();
        
        switch (httpStatus) {
            case 200:
                try {
                    JSONObject rootObject = new JSONObject(contents);
                    
                    if (getResultCode(rootObject) == 0)
                        super.setResultCode(0);
                } catch (JSONException je) {
                    
                }
                break;
        }
    }

    /**
     * Builds its own form list instead of using params, so any pending fields stay queued for the
     * next sendAuthorized. It returns true only when a bitmap came back and was saved.
     */
    @Override
    public boolean fetchThumbnail(DriveFile file)
    {
        Drive drive = file.getDrive();
        String url = mimeCategory(super.buildThumbnailKey(drive.getType(), 40));
        PcloudAuthData authData = (PcloudAuthData)drive.getTag();
        authData.setToken(drive.getHashValue());
        ArrayList<Header> headers = authData.getAuthHeaders();
        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("fileid", String.valueOf(file.getKind())));
        // Locale.US keeps ASCII digits; for example, a width of 128 and a height of 96 give
        // "128x96", the same bounds the saved thumbnail is scaled to.
        list.add(new BasicNameValuePair("size", String.format(Locale.US, "%dx%d", thumbWidth, thumbHeight)));
        Bitmap bitmap = super.fetchBitmapForm(url, list, headers);
        boolean result = false;
        
        if (bitmap != null) {
            StorageUtils.saveScaledThumbnail(file, bitmap, thumbWidth, thumbHeight);
            result = true;
        }
        
        return result;
    }

    /**
     * The source drive's type selects the endpoint and the source drive's token authorizes the
     * request; the destination id is taken from to's kind.
     */
    @Override
    public void copyFile(DriveFile file, DriveFile to)
    {
        String path;
        
        if (file.isPinned()) {
            path = super.buildThumbnailKey(file.getDrive().getType(), 71);
            addIntParam("folderid", file.getKind());
        } else {
            path = super.buildThumbnailKey(file.getDrive().getType(), 72);
            addIntParam("fileid", file.getKind());
        }
        
        addIntParam("tofolderid", to.getKind());
        // noover=1 is sent on every copy and move.
        addIntParam("noover", 1);
        String url = mimeCategory(path);
        sendAuthorized(file.getDrive(), url);
        int httpStatus = super.getHttpStatus();
        String contents = super.getResponseBody();
        
        switch (httpStatus) {
            case 200:
                try {
                    JSONObject rootObject = new JSONObject(contents);
                    
                    if (getResultCode(rootObject) == 0)
                        super.setResultCode(0);
                } catch (JSONException je) {
                    
                }
                break;
        }
    }

    @Override
    public void moveFile(DriveFile file, DriveFile to)
    {
        String url;
        
        if (file.isPinned()) {
            url = mimeCategory(super.buildThumbnailKey(file.getDrive().getType(), 61));
            addIntParam("folderid", file.getKind());
        } else {
            url = mimeCategory(super.buildThumbnailKey(file.getDrive().getType(), 62));
            addIntParam("fileid", file.getKind());
        }
        
        addIntParam("tofolderid", to.getKind());
        addIntParam("noover", 1);
        sendAuthorized(file.getDrive(), url);
        int httpStatus = super.getHttpStatus();
        String contents = super.getResponseBody();
        
        switch (httpStatus) {
            case 200:
                try {
                    JSONObject rootObject = new JSONObject(contents);
                    
                    if (getResultCode(rootObject) == 0)
                        super.setResultCode(0);
                } catch (JSONException je) {
                    
                }
                break;
        }
    }

    @Override
    public void shareFile(DriveFile file)
    {
        String url;
        Drive drive = file.getDrive();
        
        if (file.isPinned()) {
            url = mimeCategory(super.buildThumbnailKey(drive.getType(), 113));
            addIntParam("folderid", file.getKind());
        } else {
            url = mimeCategory(super.buildThumbnailKey(drive.getType(), 112));
            addIntParam("fileid", file.getKind());
        }
        
        sendAuthorized(drive, url);
        int httpStatus = super.getHttpStatus();
        String contents = super.getResponseBody();
        
        switch (httpStatus) {
            case 200:
                try {
                    JSONObject rootObject = new JSONObject(contents);
                    
                    if (getResultCode(rootObject) == 0) {
                        // The returned "link" is stored in shareUrl and the file is marked cached.
                        // Success is set only when the link is non-empty.
                        String code = super.getStringField(rootObject, "link");
                        
                        if (!TextUtils.isEmpty(code)) {
                            file.setShareUrl(code);
                            file.setCached(true);
                            super.setResultCode(0);
                        }
                    }
                } catch (JSONException je) {
                    
                }
                break;
        }
    }

    /**
     * Only states 3 and 4 are handled; any other state does nothing and leaves the result code
     * unset.
     */
    @Override
    public void loadDownloadLink(DriveFile file)
    {
        switch (file.getState()) {
            case 3:
                long now = System.currentTimeMillis();
                // The cached link is cleared first, so a failed fetch leaves it empty and is not
                // taken for success by the check below.
                file.setPreviewUrl("");
                fetchDownloadLink(file);
                String url = file.getPreviewUrl();
                
                if (!TextUtils.isEmpty(url)) {
                    file.setDownloadUrl(url);
                    // now was captured before the request, so the margin in updateLinkExpiry is
                    // measured from when the request started.
                    updateLinkExpiry(file, now, file.getCreatedTime());
                    super.setResultCode(0);
                }
                break;
            case 4:
                // fetchVideoLink sets the download URL, the expiry and the result code itself
                // through applyDownloadLink.
                fetchVideoLink(file);
                break;
        }
    }

    /**
     * Sends no Authorization header; the share code is read from the file's local path field.
     */
    @Override
    public void loadPublicFile(DriveFile file)
    {
        Drive drive = file.getDrive();
        String url = mimeCategory(super.buildThumbnailKey(drive.getType(), 120));
        addParam("code", file.getLocalPath());
        sendAuthorizedRequest(drive, url, false);
        int httpStatus = super.getHttpStatus();
        String contents = super.getResponseBody();
        
        switch (httpStatus) {
            case 200:
                try {
                    JSONObject object = new JSONObject(contents);
                    
                    if (getResultCode(object) != 0)
                        return;
                    
                    JSONObject fileInfo = super.getObjectField(object, "metadata");
                    // The file is replaced by the server metadata, but its drive, local path, shareUrl
                    // and encrypted flag are kept from the current object.
                    DriveFile replica = parseFile(null, fileInfo);
                    replica.setDrive(file.getDrive());
                    replica.setLocalPath(file.getLocalPath());
                    replica.setShareUrl(file.getShareUrl());
                    replica.setEncrypted(file.isEncrypted());
                    // copyFrom overwrites the caller's object in place, so anything holding a
                    // reference to file sees the server data.
                    file.copyFrom(replica);
                    super.setResultCode(0);
                } catch (JSONException je) {
                    
                }
                break;
        }
    }
    
    /**
     * Stores the link in previewUrl and its expiry in createdTime and never sets the result code;
     * callers judge success by a non-empty previewUrl. Encrypted files use a code-based endpoint
     * without Authorization, with the local path as the code, while other files use the authorized
     * endpoint. On any failure the previous previewUrl and createdTime stay as they were.
     */
    private void fetchDownloadLink(DriveFile file)
    {
        Drive drive = file.getDrive();
        
        if (drive == null)
            return;
        
        String url;
        
        if (file.isEncrypted()) {
            url = mimeCategory(super.buildThumbnailKey(drive.getType(), 114));
            addParam("code", file.getLocalPath());
        } else {
            url = mimeCategory(super.buildThumbnailKey(drive.getType(), 90));
        }
        
        addIntParam("fileid", file.getKind());
        sendAuthorizedRequest(drive, url, !file.isEncrypted());
        int httpStatus = super.getHttpStatus();
        String contents = super.getResponseBody();
        
        switch (httpStatus) {
            case 200:
                try {
                    JSONObject rootObject = new JSONObject(contents);
                    
                    if (getResultCode(rootObject) == 0) {
                        long expires = super.getTimeField(rootObject, "expires", "EEE, dd MMM yyyy HH:mm:ss Z");
                        String path = super.getStringField(rootObject, "path");
                        
                        if (!TextUtils.isEmpty(path)) {
                            JSONArray hosts = super.getArrayField(rootObject, "hosts");
                            
                            if (hosts != null && hosts.length() != 0) {
                                String host = hosts.getString(0);
                                url = String.format("https://%s%s", host, path);
                                file.setPreviewUrl(url);
                                file.setCreatedTime(expires);
                            }
                        }
                    }
                } catch (JSONException je) {
                    
                }
                break;
        }
    }
    
    /**
     * Asks for mp4 variants and takes the first one that yields both a host and a path; the loop
     * stops as soon as one succeeds.
     */
    private void fetchVideoLink(DriveFile file)
    {
        Drive drive = file.getDrive();
        
        if (drive == null)
            return;
        
        String url = mimeCategory(super.buildThumbnailKey(drive.getType(), 93));
        addParam("contenttype", "video/mp4");
        addIntParam("fileid", file.getKind());
        // Captured before the request so the expiry margin counts from the send.
        long now = System.currentTimeMillis();
        sendAuthorized(drive, url);
        int httpStatus = super.getHttpStatus();
        String contents = super.getResponseBody();
        
        switch (httpStatus) {
            case 200:
                try {
                    JSONObject rootObject = new JSONObject(contents);
                    
                    if (getResultCode(rootObject) != 0)
                        return;

                    JSONArray array = super.getArrayField(rootObject, "variants");

                    if (array == null || array.length() == 0)
                        return;

                    boolean founded = false;
                    
                    for (int i = 0, count = array.length(); i < count && !founded; i++) {
                        JSONObject object = array.getJSONObject(i);
                        founded = applyDownloadLink(file, now, object);
                    }
                } catch (JSONException je) {
                    
                }
                break;
        }
    }
    
    /**
     * Returns false without touching file when the host or path is missing, letting the caller try
     * the next variant. On success it sets downloadUrl, expiresAt and the result code.
     */
    private boolean applyDownloadLink(DriveFile file, long now, JSONObject object)
    {
        JSONArray array = super.getArrayField(object, "hosts");
        
        if (array == null || array.length() == 0)
            return false;
        
        String host;
        
        try {
            host = array.getString(0);
        } catch (JSONException je) {
            return false;
        }
        
        if (TextUtils.isEmpty(host))
            return false;
        
        String path = super.getStringField(object, "path");
        
        if (TextUtils.isEmpty(path))
            return false;
        
        long expires = super.getTimeField(object, "expires", "EEE, dd MMM yyyy HH:mm:ss Z");
        String url = String.format("https://%s%s", host, path);
        file.setDownloadUrl(url);
        updateLinkExpiry(file, now, expires);
        super.setResultCode(0);
        return true;
    }

    /**
     * Returns null on any failure. On success the returned entry is built from the reply's
     * metadata, cloned from parent.
     */
    @Override
    public DriveFile createFolder(DriveFile parent, String name)
    {
        DriveFile result = null;
        Drive drive = parent.getDrive();
        String url = mimeCategory(super.buildThumbnailKey(drive.getType(), 30));
        addIntParam("folderid", parent.getKind());
        addParam("name", name);
        sendAuthorized(drive, url);
        int httpStatus = super.getHttpStatus();
        String contents = super.getResponseBody();
        
        switch (httpStatus) {
            case 200:
                try {
                    JSONObject rootObject = new JSONObject(contents);
                    
                    if (getResultCode(rootObject) != 0)
                        return result;

                    // The result code is set as soon as the server reports result 0, before the
                    // metadata is turned into the returned entry.
                    super.setResultCode(0);
                    JSONObject metadata = super.getObjectField(rootObject, "metadata");
                    result = parseFile(parent, metadata);
                } catch (JSONException je) {
                    
                }
                break;
        }
        
        return result;
    }

}
