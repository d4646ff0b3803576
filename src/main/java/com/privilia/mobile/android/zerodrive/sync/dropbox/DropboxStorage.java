/*
 * Connects the app's drive abstraction to Dropbox's version-2 HTTP API. Most operations follow the
 * same pattern. Each copies the drive's stored token into the DropboxAuthData kept as the drive's
 * tag, builds auth headers, and POSTs through the inherited send helpers. Each then reads
 * getHttpStatus and getResponseBody, and on success updates the Drive or DriveFile and calls
 * setResultCode(0). Metadata calls send JSON bodies to the api host. Downloads, thumbnails and
 * uploads go to the content host, with their JSON arguments carried in a Dropbox-API-Arg header.
 * The instance also keeps state between calls: listing uses a cursor and a has-more flag, large
 * uploads use a session id, and a shared-link map is filled before folder entries are parsed.
 */
package com.privilia.mobile.android.zerodrive.sync.dropbox;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.privilia.mobile.android.zerodrive.auth.OAuth10aData;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;
import com.privilia.mobile.android.zerodrive.sync.AbstractDriveSync;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-instance state that several methods read and write in sequence: the listing cursor,
 * the upload session id, the shared-link map and a reusable escape buffer.
 */
public class DropboxStorage extends AbstractDriveSync {

    /**
     * Reused by extensionCategory for every escape, cleared at the start of each call rather than
     * reallocated.
     */
    private StringBuffer escapeBuffer;
    /**
     * sessionId is set from the reply to the first upload-session request and sent with each later
     * append and finish; cursor is written by parseEntries and sent by listFolderContinue.
     */
    private String sessionId, cursor;
    /**
     * Set by parseEntries from the reply's has_more flag; listChildren keeps requesting pages
     * while it is true.
     */
    private boolean hasMore;

    /**
     * Width and height pairs that thumbnailSize chooses from; only these sizes are ever requested.
     */
    private static final int[][] thumbnailSizes = {
            {32, 32}, {64, 64}, {128, 128}, {640, 480}, {1024, 768}
    };

    /**
     * Maps a file's path to its public link; entries added by listChildren stay for the life of
     * this instance and are never removed, so later listings also see older links.
     */
    private HashMap<String, String> sharedLinks = new HashMap<String, String>();

    public DropboxStorage() {
        super();
        sessionId = null;
        escapeBuffer = new StringBuffer();
    }

    @Override
    public void signIn() {
    }

    @Override
    public void loadAccount() {
        Drive drive = getDrive();
        if (drive != null) {
            int resultCode;
            // The endpoint path comes from buildThumbnailKey for the drive type with key 7 and is
            // placed on the api host by mimeCategory.
            String url = mimeCategory(buildThumbnailKey(drive.getType(), 7));
            DropboxAuthData oauth = (DropboxAuthData) getDrive().getTag();
            // The token is refreshed from the drive before each request, so a token stored by
            // fetchAccessToken is picked up without rebuilding the auth data.
            oauth.setToken(getDrive().getHashValue());
            ArrayList<Header> headers = oauth.getAuthHeaders(true);
            // Sent with a null body; the reply is read only through the status and body getters
            // afterwards.
            sendPostString(url, null, headers);
            resultCode = getHttpStatus();
            String response = getResponseBody();
            // Only a 200 reply whose body parses as JSON sets the result code to 0; any other
            // status or a parse failure leaves it unset here.
            switch (resultCode) {
                case HttpStatus.SC_OK:
                    try {
                        JSONObject out = new JSONObject(response);
                        String email = getStringField(out, "email");
                        JSONObject names = getObjectField(out, "name");
                        String displayName = getStringField(names,
                                "display_name");
                        // The reply's email becomes the drive's remote id and the nested
                        // name.display_name becomes its name.
                        getDrive().setRemoteId(email);
                        getDrive().setName(displayName);
                        setResultCode(0);
                    } catch (JSONException e) {
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void loadQuota() {
        Drive drive = getDrive();
        if (drive != null) {
            int resultCode;
            // Same request pattern as loadAccount, using key 8.
            String url = mimeCategory(buildThumbnailKey(drive.getType(), 8));
            DropboxAuthData oauth = (DropboxAuthData) getDrive().getTag();
            oauth.setToken(getDrive().getHashValue());
            ArrayList<Header> headers = oauth.getAuthHeaders(true);
            sendPostString(url, null, headers);
            resultCode = getHttpStatus();
            String response = getResponseBody();
            switch (resultCode) {
                case HttpStatus.SC_OK:
                    try {
                        JSONObject out = new JSONObject(response);
                        long used = getLongField(out, "used");
                        JSONObject quota = getObjectField(out, "allocation");
                        long allocated = getLongField(quota, "allocated");
                        // used is stored through setDownloadedSize and allocation.allocated
                        // through setTotalSize.
                        getDrive().setDownloadedSize(used);
                        getDrive().setTotalSize(allocated);
                        setResultCode(0);
                    } catch (JSONException e) {
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public ArrayList<DriveFile> listChildren(DriveFile parent) {
        ArrayList<DriveFile> list = new ArrayList<DriveFile>();
        Drive drive = parent.getDrive();
        // Shared links are loaded first because parseFile looks each entry up in sharedLinks while
        // the pages are parsed.
        sharedLinks.putAll(loadSharedLinks(drive));
        list.addAll(listFolder(parent));
        // listFolderContinue clears hasMore before each request, so a failed or unparsable page
        // ends this loop instead of repeating it.
        while (hasMore) {
            list.addAll(listFolderContinue(parent));
        }
        return list;
    }

    @Override
    public ArrayList<DriveFile> listPage(String queryString, int startIndex,
            int limit, DriveFile selectedFolder, boolean searchFiles) {
        ArrayList<DriveFile> list = new ArrayList<DriveFile>();
        Drive drive = getDrive();
        if (drive != null) {
            String path = null;
            // A starred folder, like no folder, searches from the path given as an empty string;
            // otherwise the folder's name is used as the search path.
            if (selectedFolder != null
                    && selectedFolder.isStarred() == false) {
                path = selectedFolder.getName();
            }
            String url = mimeCategory("files/search");
            DropboxAuthData oauth = (DropboxAuthData) drive.getTag();
            oauth.setToken(drive.getHashValue());
            ArrayList<Header> headers = oauth.getAuthHeaders(true);
            // Request JSON carries query, start and max_results, so a page is addressed by offset
            // and size.
            headers.add(jsonHeader());
            JSONObject query = new JSONObject();
            try {
                query.put("query", queryString);
                query.put("start", startIndex);
                query.put("max_results", limit);
                if (path == null) {
                    query.put("path", "");
                } else {
                    query.put("path", path);
                }
            } catch (JSONException e) {

            }
            sendPostString(url, query.toString(), headers);
            int resultCode = getHttpStatus();
            String response = getResponseBody();
            // Non-200 replies return an empty list and leave the result code unset.
            switch (resultCode) {
                case HttpStatus.SC_OK:
                    list.addAll(parseSearchResults(drive, response));
                    break;
                default:
                    break;
            }
            // Overrides the pending flag that parseSearchResults set from "more": a full page
            // means more may follow. For example, with limit 20, twenty results set pending to
            // true and nineteen set it to false.
            drive.setPending(list.size() == limit);
        }
        return list;
    }

    @Override
    public DriveFile createFolder(DriveFile parent, String title) {
        DriveFile resource = null;
        String url = mimeCategory(buildThumbnailKey(parent.getDrive().getType(), 30));
        DropboxAuthData oauth = (DropboxAuthData) parent.getDrive().getTag();
        oauth.setToken(parent.getDrive().getHashValue());
        ArrayList<Header> headers = oauth.getAuthHeaders(true);
        headers.add(jsonHeader());
        JSONObject args = new JSONObject();
        try {
            // The new folder path is the parent's name, a slash and the title, so parent "/docs"
            // and title "new" give "/docs/new".
            args.put("path", String.format("%s/%s", parent.getName(), title));
        } catch (JSONException e) {

        }
        String data = args.toString();
        sendPostString(url, data, headers);
        int resultCode = getHttpStatus();
        String response = getResponseBody();
        switch (resultCode) {
            case HttpStatus.SC_OK:
                try {
                    JSONObject meta = new JSONObject(response);
                    resource = parseFile(parent, meta);
                } catch (JSONException e) {

                }
                // Any 200 sets the result code, even when the body fails to parse and the method
                // returns null; non-200 also returns null.
                setResultCode(0);
                break;
            default:
                break;
        }
        return resource;
    }

    @Override
    public void renameFile(DriveFile file, String name) {
        String path = file.getName();
        int separatorIndex = path.lastIndexOf("/");
        // A path without "/" sends no request. "/a.txt" renamed to "b.txt" becomes "/b.txt", and
        // "/docs/a.txt" renamed to "b.txt" becomes "/docs/b.txt".
        if (separatorIndex >= 0) {
            String newName = String.format("%s%s",
                    path.substring(0, separatorIndex + "/".length()), name);
            moveRemote(file.getDrive(), path, newName);
        }
    }

    @Override
    public void moveFile(DriveFile file, DriveFile newParent) {
        String path = file.getName();
        // The destination is the new parent's name joined to the file's title, so "/a/x.txt" moved
        // under "/b" goes to "/b/x.txt".
        String newName = String.format("%s/%s", newParent.getName(), file.getTitle());
        moveRemote(file.getDrive(), path, newName);
    }

    /**
     * Shared by renameFile and moveFile. It posts from_path and to_path to the endpoint for key
     * 80, and only a 200 reply sets the result code.
     */
    private void moveRemote(Drive drive, String path, String newName) {
        String url = mimeCategory(buildThumbnailKey(drive.getType(), 80));
        DropboxAuthData oauth = (DropboxAuthData) drive.getTag();
        oauth.setToken(drive.getHashValue());
        ArrayList<Header> headers = oauth.getAuthHeaders(true);
        headers.add(jsonHeader());
        String data = relocationArgs(path, newName);
        sendPostString(url, data, headers);
        int resultCode = getHttpStatus();
        switch (resultCode) {
            case HttpStatus.SC_OK:
                setResultCode(0);
                break;
            default:
                break;
        }
    }

    @Override
    public void copyFile(DriveFile file, DriveFile newParent) {
        String path = file.getName();
        String newName = String.format("%s/%s", newParent.getName(), file.getTitle());
        // Same body as a move, built by relocationArgs, but sent to the endpoint for key 70.
        String url = mimeCategory(buildThumbnailKey(file.getDrive().getType(), 70));
        DropboxAuthData oauth = (DropboxAuthData) file.getDrive().getTag();
        oauth.setToken(file.getDrive().getHashValue());
        ArrayList<Header> headers = oauth.getAuthHeaders(true);
        headers.add(jsonHeader());
        String data = relocationArgs(path, newName);
        sendPostString(url, data, headers);
        int resultCode = getHttpStatus();
        switch (resultCode) {
            case HttpStatus.SC_OK:
                setResultCode(0);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the JSON body used by both move and copy; a JSONException leaves the object with
     * whatever keys were added before it.
     */
    private static String relocationArgs(String fromPath, String toPath) {
        JSONObject args = new JSONObject();
        try {
            args.put("from_path", fromPath);
            args.put("to_path", toPath);
        } catch (JSONException e) {
        }
        return args.toString();
    }

    @Override
    public boolean fetchThumbnail(DriveFile file) {
        boolean removed = false;
        // Thumbnails come from the content host, so the arguments travel in the Dropbox-API-Arg
        // header instead of a body.
        String url = buildUrl("content.dropboxapi.com",
                buildThumbnailKey(file.getDrive().getType(), 40));
        DropboxAuthData oauth = (DropboxAuthData) file.getDrive().getTag();
        oauth.setToken(file.getDrive().getHashValue());
        ArrayList<Header> headers = oauth.getAuthHeaders(true);
        JSONObject thumbArgs = new JSONObject();
        try {
            thumbArgs.put("path", file.getRemotePath());
            thumbArgs.put("format", "jpeg");
            // The size string comes from thumbnailSize, for example "w64h64".
            thumbArgs.put("size", thumbnailSize());
        } catch (JSONException e) {
        }
        String arg = thumbArgs.toString();
        headers.add(new BasicHeader("Dropbox-API-Arg", arg));
        Bitmap bitmap = fetchBitmapWithHeaders(url, headers);
        if (bitmap != null) {
            // The fetched bitmap is scaled to the thumbWidth and thumbHeight fields before it is
            // saved; true is returned only when a bitmap was fetched.
            StorageUtils.saveScaledThumbnail(file, bitmap, thumbWidth,
                    thumbHeight);
            removed = true;
        }
        return removed;
    }

    @Override
    public void uploadFile(DriveFile file, DriveFile targetDir) {
        Drive drive = file.getDrive();
        if (drive != null) {
            // The bytes are read from the source file's own drive, while the auth headers below
            // come from the target folder's drive.
            InputStream inputStream = drive.getSyncState().openFile(file);
            if (inputStream != null) {
                Drive target = targetDir.getDrive();
                if (target != null) {
                    DropboxAuthData oauth = (DropboxAuthData) target.getTag();
                    oauth.setToken(target.getHashValue());
                    ArrayList<Header> headers = oauth.getAuthHeaders(true);
                    // The Content-Type header is added to the shared list here, so both the single
                    // upload and every session request send it.
                    headers.add(binaryHeader());
                    // This value is compared against the 50 MB threshold below and passed on as
                    // the total length to upload.
                    long fileSize = file.getModifiedTime();
                    // Files up to 50 MB go in one request, larger ones in an upload session
                    if (fileSize <= 52428800L) {
                        uploadSmall(file, targetDir, headers, inputStream,
                                fileSize);
                    } else {
                        uploadLarge(file, targetDir, headers, inputStream,
                                fileSize);
                    }
                    // The stream is closed only after the upload returns, because uploadSmall and
                    // uploadLarge read it directly.
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    @Override
    public void loadDownloadLink(DriveFile file) {
        Drive drive = file.getDrive();
        if (drive != null && drive.getTag() != null) {
            String url = buildUrl("api.dropboxapi.com",
                    buildThumbnailKey(drive.getType(), 91));
            DropboxAuthData oauth = (DropboxAuthData) drive.getTag();
            oauth.setToken(drive.getHashValue());
            ArrayList<Header> headers = oauth.getAuthHeaders(true);
            headers.add(jsonHeader());
            JSONObject query = new JSONObject();
            try {
                query.put("path", file.getName());
            } catch (JSONException e) {
            }
            // The time is captured before the request, so the expiry is counted from when the
            // request started.
            long now = System.currentTimeMillis();
            sendPostString(url, query.toString(), headers);
            int resultCode = getHttpStatus();
            String response = getResponseBody();
            switch (resultCode) {
                case HttpStatus.SC_OK:
                    try {
                        JSONObject data = new JSONObject(response);
                        String downloadUrl = getStringField(data, "link");
                        // An empty or missing link leaves the download URL unchanged and the
                        // result code unset.
                        if (!TextUtils.isEmpty(downloadUrl)) {
                            file.setDownloadUrl(downloadUrl);
                            // Temporary links are treated as valid for three hours
                            file.setExpiresAt(now + 10800000L);
                            setResultCode(0);
                        }
                    } catch (JSONException e) {
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void shareFile(DriveFile file) {
        String url = mimeCategory(buildThumbnailKey(file.getDrive().getType(), 110));
        DropboxAuthData oauth = (DropboxAuthData) file.getDrive().getTag();
        oauth.setToken(file.getDrive().getHashValue());
        ArrayList<Header> headers = oauth.getAuthHeaders(true);
        headers.add(jsonHeader());
        JSONObject linkArgs = new JSONObject();
        try {
            linkArgs.put("path", file.getName());
            // short_url is false, so the full link is requested.
            linkArgs.put("short_url", false);
        } catch (JSONException e) {
        }
        String data = linkArgs.toString();
        sendPostString(url, data, headers);
        int resultCode = getHttpStatus();
        String response = getResponseBody();
        switch (resultCode) {
            case HttpStatus.SC_OK:
                try {
                    JSONObject out = new JSONObject(response);
                    String shareUrl = getStringField(out, "url");
                    if (!TextUtils.isEmpty(shareUrl)) {
                        long expires = getLongField(out, "expires");
                        // An expires value of 0 is treated as never expiring by replacing it with
                        // Long.MAX_VALUE, so the check below always passes.
                        if (expires == 0) {
                            expires = Long.MAX_VALUE;
                        }
                        // A link whose expiry is already earlier than the current time is ignored,
                        // leaving the file unchanged.
                        if (expires >= System.currentTimeMillis()) {
                            file.setShareUrl(shareUrl);
                            file.setCached(true);
                            // The preview URL is the share URL with "dl=0" replaced by "dl=1"; a
                            // URL without "dl=0" is used unchanged.
                            String reusableUrl = shareUrl.replace("dl=0",
                                    "dl=1");
                            file.setPreviewUrl(reusableUrl);
                            setResultCode(0);
                        }
                    }
                } catch (JSONException e) {
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void deleteFile(DriveFile file) {
        String url = mimeCategory(buildThumbnailKey(file.getDrive().getType(), 50));
        DropboxAuthData oauth = (DropboxAuthData) file.getDrive().getTag();
        oauth.setToken(file.getDrive().getHashValue());
        ArrayList<Header> headers = oauth.getAuthHeaders(true);
        headers.add(jsonHeader());
        JSONObject pathArgs = new JSONObject();
        try {
            // Deletion is addressed by the file's name, as move, copy and share are.
            pathArgs.put("path", file.getName());
        } catch (JSONException e) {
        }
        String args = pathArgs.toString();
        sendPostString(url, args, headers);
        int resultCode = getHttpStatus();
        switch (resultCode) {
            case HttpStatus.SC_OK:
                setResultCode(0);
                break;
            default:
                break;
        }
    }

    @Override
    public InputStream openFile(DriveFile file) {
        // A full download is a stream opened at position 0, so no range header is sent.
        return openFileStream(file, 0);
    }

    /**
     * Parses one search reply. It records the reply's "more" and "start" on the drive and turns
     * each match's nested metadata into a DriveFile attached to the drive. The result code is set
     * only when the whole reply parses.
     */
    private ArrayList<DriveFile> parseSearchResults(Drive drive, String data) {
        boolean more;
        int start;
        ArrayList<DriveFile> list = new ArrayList<DriveFile>();
        try {
            JSONObject out = new JSONObject(data);
            JSONArray items = getArrayField(out, "matches");
            more = getBooleanField(out, "more");
            start = getIntField(out, "start");
            drive.setPending(more);
            drive.setPosition(start);
            int numItems = items.length();
            for (int i = 0; i < numItems; i++) {
                JSONObject obj = items.getJSONObject(i);
                JSONObject meta = getObjectField(obj, "metadata");
                // Search results have no parent DriveFile to copy, so null is passed and the drive
                // is set afterwards.
                DriveFile item = parseFile(null, meta);
                if (item != null) {
                    item.setDrive(drive);
                    list.add(item);
                }
            }
            setResultCode(0);
        } catch (JSONException e) {

        }
        return list;
    }

    private DriveFile parseFile(DriveFile parent, JSONObject item) {
        boolean folder = "folder".equals(getStringField(item, ".tag"));
        String path = getStringField(item, "path_lower");
        String displayPath = getStringField(item, "path_display");
        String title = getStringField(item, "name");
        long fileSize = getLongField(item, "size");
        long modifiedTime = getTimeField(item, "client_modified",
                "yyyy-MM-dd'T'HH:mm:ss'Z'");
        String id = getStringField(item, "id");
        // The entry starts as a copy produced by cloneFileInfo from the parent and is then
        // overwritten field by field from the JSON.
        DriveFile entry = cloneFileInfo(parent);
        entry.setName(path);
        entry.setTitle(title);
        entry.setModifiedTime(fileSize);
        entry.setPinned(folder);
        entry.setSize(modifiedTime);
        entry.setLocalPath(id);
        resolveFileType(entry);
        // Called after resolveFileType, so the state it assigns decides whether the entry is
        // marked favorite.
        if (entry.getState() == 2
                || entry.getState() == 4) {
            entry.setFavorite(true);
        }
        // The lookup uses path_display, not the path_lower stored as the name, so it matches only
        // when a link's path equals the display path exactly.
        if (sharedLinks.containsKey(displayPath)) {
            String link = sharedLinks.get(displayPath);
            entry.setShareUrl(link);
            entry.setCached(true);
            String previewUrl = link.replace("dl=0", "dl=1");
            entry.setPreviewUrl(previewUrl);
        }
        return entry;
    }

    @Override
    public InputStream openFileStream(DriveFile file, long position) {
        String url = buildUrl("content.dropboxapi.com",
                buildThumbnailKey(file.getDrive().getType(), 90));
        DropboxAuthData oauth = (DropboxAuthData) file.getDrive().getTag();
        oauth.setToken(file.getDrive().getHashValue());
        ArrayList<Header> headers = oauth.getAuthHeaders(true);
        // A positive position adds the header from rangeHeader so the download resumes from that
        // byte offset.
        if (position > 0) {
            headers.add(rangeHeader(position));
        }
        JSONObject downloadArgs = new JSONObject();
        try {
            downloadArgs.put("path", file.getRemotePath());
        } catch (JSONException e) {
        }
        String arg = downloadArgs.toString();
        headers.add(new BasicHeader("Dropbox-API-Arg", arg));
        // Returns the stream from openPostStream directly; the caller reads and closes it.
        InputStream is = openPostStream(url, headers);
        return is;
    }

    // Picks the predefined thumbnail size whose area is closest to the requested one
    private String thumbnailSize() {
        int minDiff = Integer.MAX_VALUE;
        int resultWidth = 64, resultHeight = 64;
        // For example, thumbWidth and thumbHeight of 100 give an area of 10000. The differences
        // are 8976 for 32x32, 5904 for 64x64 and 6384 for 128x128, so "w64h64" is returned. On a
        // tie the earlier size is kept, because the test is strictly less than.
        int targetArea = thumbWidth * thumbHeight;
        for (int[] s : thumbnailSizes) {
            int diff = Math.abs(s[0] * s[1] - targetArea);
            if (diff < minDiff) {
                resultWidth = s[0];
                resultHeight = s[1];
                minDiff = diff;
            }
        }
        return String.format(Locale.US, "w%dh%d", resultWidth, resultHeight);
    }

    /**
     * Places a relative endpoint path on the api host through buildUrl.
     */
    private static String mimeCategory(String name) {
        return buildUrl("api.dropboxapi.com", name);
    }

    /**
     * Streams up to length bytes from inputStream in one POST and returns how many bytes were
     * actually sent. position and totalLength are used only for progress reporting. On completion
     * the HTTP status and response body are stored for the caller to read.
     */
    private int uploadChunk(String url, ArrayList<Header> extraHeaders,
            InputStream inputStream, long position, int length,
            long totalLength) {
        int bytesRead = 0;
        HttpURLConnection connection = null;
        OutputStream outputStream = null;
        // The status is preset to 400 and the body to null, so an exception or a cancellation is
        // seen by callers as a failed request.
        setHttpStatus(HttpStatus.SC_BAD_REQUEST);
        setResponseBody(null);
        try {
            URL url1 = new URL(url);
            connection = (HttpURLConnection) url1.openConnection();
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Content-Length",
                    String.valueOf(length));
            // The body is sent in 131072-byte chunks instead of being buffered whole in memory.
            connection.setChunkedStreamingMode(131072);
            if (extraHeaders != null && extraHeaders.size() > 0) {
                for (Header header : extraHeaders) {
                    connection.setRequestProperty(header.getName(),
                            header.getValue());
                }
            }
            outputStream = connection.getOutputStream();
            int bufferSize = 4096;
            int nRead;
            byte[] buffer = new byte[bufferSize];
            // Read file
            while (!cancelled && bytesRead < length
                    && (nRead = inputStream.read(buffer, 0,
                            bytesRead + bufferSize > length ? length
                                    - bytesRead : bufferSize)) != -1) {
                if (nRead > 0) {
                    bytesRead += nRead;
                    outputStream.write(buffer, 0, nRead);
                    // Progress is absolute within the whole file, so a chunk that starts at
                    // position 52428800 reports from there upward.
                    reportProgress(position + bytesRead, totalLength);
                }
            }
            outputStream.flush();
            if (!cancelled) {
                setHttpStatus(connection.getResponseCode());
                // HttpURLConnection throws from getInputStream on error statuses, so in that case
                // the status is already stored and the body stays null.
                InputStream responseStream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(new BufferedInputStream(
                                responseStream)));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                reader.close();
                String body = builder.toString();
                try {
                    responseStream.close();
                } catch (Exception e) {

                }
                setResponseBody(body);
            }
        } catch (MalformedURLException e) {

        } catch (IOException e) {

        } finally {
            try {
                // If the connection failed before the output stream was opened, this close fails
                // on null and the catch absorbs it.
                outputStream.close();
            } catch (Exception e) {

            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return bytesRead;
    }

    /**
     * Uploads in 50 MB pieces through an upload session. The first piece starts the session,
     * middle pieces append at their offset, and the last piece finishes the session and commits
     * the file. Each piece reads straight from the same stream.
     */
    private void uploadLarge(DriveFile file, DriveFile targetDir,
            ArrayList<Header> headers, InputStream inputStream,
            long totalLength) {
        long position = 0;
        String url = null;
        boolean done = false;
        while (!cancelled && !done) {
            // For a total of 125829120 bytes (120 MB), the first piece starts the session with
            // 52428800 bytes at position 0. The next appends 52428800 bytes at 52428800. The last
            // finishes with 20971520 bytes at 104857600, because position plus length then equals
            // the total.
            int length = (52428800L + position > totalLength ? (int) (totalLength - position)
                    : 52428800);
            // 0 = start session, 1 = append, 2 = finish
            int status;
            if (position == 0) {
                status = 0;
            } else if (position + length == totalLength) {
                status = 2;
            } else {
                status = 1;
            }
            // Each request gets a fresh copy of the shared headers, so the Dropbox-API-Arg added
            // for one piece is not carried into the next.
            ArrayList<Header> requestHeaders = new ArrayList<Header>();
            requestHeaders.addAll(headers);
            switch (status) {
            case 0:
                url = buildUrl("content.dropboxapi.com",
                        buildThumbnailKey(targetDir.getDrive().getType(), 101));
                break;

            case 1:
                url = buildUrl("content.dropboxapi.com",
                        buildThumbnailKey(targetDir.getDrive().getType(), 102));
                JSONObject appendArgs = new JSONObject();
                try {
                    appendArgs.put("session_id", sessionId);
                    appendArgs.put("offset", position);
                } catch (JSONException e) {
                }
                // Header values are escaped by extensionCategory because the JSON travels in an
                // HTTP header.
                String data1 = extensionCategory(appendArgs.toString());
                requestHeaders.add(new BasicHeader("Dropbox-API-Arg", data1));
                break;
            case 2:
                JSONObject finishArgs = new JSONObject();
                try {
                    JSONObject cursorArgs = new JSONObject();
                    cursorArgs.put("session_id", sessionId);
                    cursorArgs.put("offset", position);
                    finishArgs.put("cursor", cursorArgs);
                    // The commit path and mode come from uploadCommit, the same values a
                    // single-request upload uses.
                    finishArgs.put("commit",
                            uploadCommit(targetDir.getName(), file.getTitle()));
                } catch (JSONException e) {
                }
                String data2 = extensionCategory(finishArgs.toString());
                requestHeaders.add(new BasicHeader("Dropbox-API-Arg", data2));
                url = buildUrl("content.dropboxapi.com",
                        buildThumbnailKey(targetDir.getDrive().getType(), 103));
                break;
            default:
                break;
            }
            int numBytes = uploadChunk(url, requestHeaders, inputStream,
                    position, length, totalLength);
            int resultCode = getHttpStatus();
            switch (resultCode) {
            case HttpStatus.SC_OK:
                // The position advances by the bytes actually sent, so a short read shortens the
                // next piece's length.
                position += numBytes;
                switch (status) {
                case 0:
                    String response = getResponseBody();
                    try {
                        JSONObject out = new JSONObject(response);
                        String id = getStringField(out, "session_id");
                        // The id from the start reply is kept in the field so later append and
                        // finish requests can name the session.
                        sessionId = id;
                    } catch (JSONException e) {
                    }
                    break;
                case 2:
                    done = true;
                    setResultCode(0);
                    break;
                default:
                    break;
                }
                break;
            default:
                // Any non-200 reply ends the loop without setting the result code; a cancellation
                // also ends it, because uploadChunk leaves the status at 400.
                done = true;
                break;
            }
        }
    }

    private void uploadSmall(DriveFile file, DriveFile targetDir,
            ArrayList<Header> headers, InputStream inputStream, long totalLength) {
        String url = buildUrl("content.dropboxapi.com",
                buildThumbnailKey(targetDir.getDrive().getType(), 100));
        String arg = uploadArgs(targetDir.getName(), file.getTitle());
        // The argument header is added to the caller's list, which already holds the auth and
        // binary content-type headers.
        headers.add(new BasicHeader("Dropbox-API-Arg", arg));
        // The cast is exact because uploadFile only takes this path for sizes up to 52428800 bytes.
        int length = (int) totalLength;
        uploadChunk(url, headers, inputStream, 0, length, totalLength);
        int resultCode = getHttpStatus();
        switch (resultCode) {
        case HttpStatus.SC_OK:
        // A 201 reply is accepted as success here as well as a 200.
        case HttpStatus.SC_CREATED:
            setResultCode(0);
            break;
        default:
            break;
        }
    }

    private String uploadArgs(String targetPath, String title) {
        // The commit JSON is escaped because it is sent as a header value.
        return extensionCategory(uploadCommit(targetPath, title).toString());
    }

    private JSONObject uploadCommit(String targetPath, String title) {
        JSONObject commit = new JSONObject();
        try {
            // mode "add" with autorename true asks the server to store the upload under a new name
            // on a conflict rather than overwrite the existing file.
            commit.put("path", String.format("%s/%s", targetPath, title));
            commit.put("mode", "add");
            commit.put("autorename", true);
            commit.put("mute", false);
        } catch (JSONException e) {
        }
        return commit;
    }

    // Escapes characters above U+00FF as \\uXXXX for the JSON header value
    private String extensionCategory(String path) {
        escapeBuffer.setLength(0);
        int length = path.length();
        for (int i = 0; i < length; i++) {
            char ch = path.charAt(i);
            if (ch < 0x100) {
                escapeBuffer.append(ch);
            } else if (ch < 0x1000) {
                escapeBuffer.append("\\u0");
                escapeBuffer.append(Integer.toHexString(ch));
            } else {
                escapeBuffer.append("\\u");
                escapeBuffer.append(Integer.toHexString(ch));
            }
        }
        // The buffer's contents are copied into a new String, so reusing the buffer on the next
        // call does not alter results already returned.
        return escapeBuffer.toString();
    }

    public Header jsonHeader() {
        return new BasicHeader("Content-Type", "application/json");
    }

    /**
     * Content type used for raw file bytes in uploads.
     */
    public Header binaryHeader() {
        return new BasicHeader("Content-Type", "application/octet-stream");
    }

    private static String buildUrl(String host, String relativePath) {
        return OAuth10aData.normalizeUrl(String.format("https://%s/%s/%s",
                host, "2", relativePath));
    }

    /**
     * Fetches the next page after the stored cursor. parseEntries updates the cursor and hasMore
     * again when the page parses.
     */
    private ArrayList<DriveFile> listFolderContinue(DriveFile parent) {
        ArrayList<DriveFile> list = new ArrayList<DriveFile>();
        String url = mimeCategory(buildThumbnailKey(parent.getDrive().getType(), 22));
        DropboxAuthData oauth = (DropboxAuthData) parent.getDrive().getTag();
        oauth.setToken(parent.getDrive().getHashValue());
        ArrayList<Header> headers = oauth.getAuthHeaders(true);
        headers.add(jsonHeader());
        JSONObject args = new JSONObject();
        try {
            args.put("cursor", cursor);
        } catch (JSONException e) {

        }
        // Cleared before sending so that only a successfully parsed reply can ask listChildren for
        // another page.
        hasMore = false;
        sendPostString(url, args.toString(), headers);
        int resultCode = getHttpStatus();
        String response = getResponseBody();
        switch (resultCode) {
        case HttpStatus.SC_OK:
            list.addAll(parseEntries(parent, response));
            break;
        default:
            break;
        }
        return list;
    }

    /**
     * Requests the first page of a folder's direct children, without recursion, media info or
     * deleted entries. parseEntries stores the cursor and has-more flag that later continuation
     * calls use.
     */
    private ArrayList<DriveFile> listFolder(DriveFile parent) {
        ArrayList<DriveFile> list = new ArrayList<DriveFile>();
        String url = mimeCategory(buildThumbnailKey(parent.getDrive().getType(), 20));
        DropboxAuthData oauth = (DropboxAuthData) parent.getDrive().getTag();
        oauth.setToken(parent.getDrive().getHashValue());
        ArrayList<Header> headers = oauth.getAuthHeaders(true);
        headers.add(jsonHeader());
        JSONObject args = new JSONObject();
        try {
            args.put("path", parent.getName());
            args.put("recursive", false);
            args.put("include_media_info", false);
            args.put("include_deleted", false);
        } catch (JSONException e) {

        }
        sendPostString(url, args.toString(), headers);
        int resultCode = getHttpStatus();
        String response = getResponseBody();
        switch (resultCode) {
        case HttpStatus.SC_OK:
            list.addAll(parseEntries(parent, response));
            break;
        default:
            break;
        }
        return list;
    }

    /**
     * Shared by the first-page and continuation requests. It stores the cursor and has-more flag
     * before parsing the entries and sets the result code only when the whole reply parses.
     */
    private ArrayList<DriveFile> parseEntries(DriveFile parent, String response) {
        ArrayList<DriveFile> list = new ArrayList<DriveFile>();
        try {
            JSONObject reply = new JSONObject(response);
            cursor = getStringField(reply, "cursor");
            hasMore = getBooleanField(reply, "has_more");
            JSONArray files = getArrayField(reply, "entries");
            int numItems = files.length();
            for (int i = 0; i < numItems; i++) {
                JSONObject item = files.getJSONObject(i);
                DriveFile entry = parseFile(parent, item);
                if (entry != null) {
                    list.add(entry);
                }
            }
            setResultCode(0);
        } catch (JSONException e) {

        }
        return list;
    }

    // Load shared public links

    private HashMap<String, String> loadSharedLinks(Drive drive) {
        HashMap<String, String> map = new HashMap<String, String>();
        // A failed or unparsable reply returns an empty map and does not touch the result code, so
        // folder listing still proceeds without links.
        String url = mimeCategory(buildThumbnailKey(drive.getType(), 111));
        DropboxAuthData oauth = (DropboxAuthData) drive.getTag();
        oauth.setToken(drive.getHashValue());
        ArrayList<Header> headers = oauth.getAuthHeaders(true);
        headers.add(jsonHeader());
        String data = "{\"path\":\"\"}";
        sendPostString(url, data, headers);
        int resultCode = getHttpStatus();
        String response = getResponseBody();
        switch (resultCode) {
        case HttpStatus.SC_OK:
            try {
                JSONObject reply = new JSONObject(response);
                JSONArray links = getArrayField(reply, "links");
                int numItems = links.length();
                for (int i = 0; i < numItems; i++) {
                    JSONObject item = links.getJSONObject(i);
                    String link = getStringField(item, "url");
                    String path = getStringField(item, "path");
                    // Links with an empty path or URL are skipped; a later link with the same path
                    // replaces an earlier one.
                    if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(link)) {
                        map.put(path, link);
                    }
                }
            } catch (JSONException e) {

            }
            break;
        default:
            break;
        }
        return map;
    }

    // Authentication

    @Override
    public void fetchAccessToken() {
        // Exchanges an authorization code for an access token with a form POST to the auth data's
        // access-token URL. The code is read from the drive's getMimeType value and sent with the
        // client id, secret and redirect URI.
        DropboxAuthData oauth = (DropboxAuthData) getDrive().getTag();
        String url = oauth.getAccessTokenUrl();
        ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("code", getDrive().getMimeType()));
        data.add(new BasicNameValuePair("grant_type", "authorization_code"));
        data.add(new BasicNameValuePair("client_id", oauth.getConsumerKey()));
        data.add(new BasicNameValuePair("client_secret", oauth
                .getConsumerSecret()));
        data.add(new BasicNameValuePair("redirect_uri", oauth
                .getAccessCallbackUrl()));
        // Sent with no extra headers, because the client credentials travel in the form body.
        sendPostForm(url, data, null);
        int resultCode = getHttpStatus();
        String response = getResponseBody();
        switch (resultCode) {
        case HttpStatus.SC_OK:
            try {
                JSONObject reply = new JSONObject(response);
                String access_token = getStringField(reply, "access_token");
                if (!TextUtils.isEmpty(access_token)) {
                    // The token is stored on the drive, where every other request method reads it
                    // through getHashValue; an empty token leaves the drive unchanged and the
                    // result code unset.
                    getDrive().setHashValue(access_token);
                    setResultCode(0);
                }
            } catch (JSONException e) {

            }
            break;

        default:
            break;
        }
    }
}
