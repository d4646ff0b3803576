package com.privilia.mobile.android.zerodrive.sync;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.NetworkOnMainThreadException;
import android.text.TextUtils;

import com.privilia.mobile.android.zerodrive.auth.PercentEncoder;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.listeners.ProgressListener;
import com.privilia.mobile.android.zerodrive.util.MediaThumbnails;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.UnsupportedCharsetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base for all cloud storage synchronizers in the app.
 * <br><br>
 * Defines a <b>uniform API</b> that the rest of the app uses to talk to any
 * cloud backend, while leaving provider-specific HTTP and response parsing
 * logic to the subclasses.
 *
 */
public abstract class AbstractDriveSync {

    // -------------------------------------------------------------------------
    // Result code constants
    // -------------------------------------------------------------------------

    /** Returned by {@link #getResultCode()} when an operation succeeded. */
    public static final int RESULT_CODE_SUCCESS = 0;

    /** Returned by {@link #getResultCode()} when an operation failed with a general error. */
    public static final int RESULT_CODE_FAILURE = 1;

    /** Returned by {@link #quotaErrorCode(long)} when the size exceeds the drive's per-file limit. */
    public static final int RESULT_CODE_UPLOAD_LIMIT = 20;

    /** Returned by {@link #quotaErrorCode(long)} when the storage quota would be exceeded. */
    public static final int RESULT_CODE_QUOTA = 22;

    // -------------------------------------------------------------------------
    // File category constants (used to determine icon/viewer type)
    // -------------------------------------------------------------------------

    /** Generic/unknown file category. */
    public static final int FILE_OTHER = 1;

    /** Photo/image file category. */
    public static final int FILE_PHOTO = 2;

    /** Audio file category. */
    public static final int FILE_AUDIO = 3;

    /** Video file category. */
    public static final int FILE_VIDEO = 4;

    // -------------------------------------------------------------------------
    // Instance state
    // -------------------------------------------------------------------------

    /** Result code from the most recent operation. Check against RESULT_CODE_* constants. */
    private int resultCode = RESULT_CODE_FAILURE;

    /** Base URL, set via {@link #setBaseUrl(String)}. */
    private String baseUrl = null;

    /** Full HTTP response body from the most recent request. */
    private String responseBody;

    /** HTTP response headers from the most recent request. */
    private Header[] responseHeaders;

    /** HTTP status code from the most recent request (e.g. 200, 404). */
    private int httpStatus = HttpStatus.SC_NOT_FOUND;

    /** The currently in-flight HTTP request, kept so it can be aborted. */
    protected HttpRequestBase currentRequest;

    /** Set to {@code true} to abort the current download/upload loop. */
    protected volatile boolean cancelled = false;

    /** Listener that receives progress callbacks for uploads and downloads. */
    private ProgressListener listener;

    /** Reusable date formatter configured for parsing cloud API timestamps. */
    private SimpleDateFormat dateFormat;

    /** The Drive account this synchronizer is operating on. */
    private Drive drive;

    /** Intent returned by {@link #getIntent()}. */
    private Intent intent;

    /** Concurrency setting for this session. */
    private int concurrency = 1;

    /** Target thumbnail width in pixels. */
    protected int thumbWidth = 36;  // Default thumbnail size

    /** Target thumbnail height in pixels. */
    protected int thumbHeight = 36;

    // -------------------------------------------------------------------------
    // Abstract sign-in and account methods
    // -------------------------------------------------------------------------

    /** Operation 5: signs in to the drive. */
    public abstract void signIn();

    /** Operation 7: loads the account's user profile. */
    public abstract void loadAccount();

    /** Operation 8: loads the drive's quota. */
    public abstract void loadQuota();

    // -------------------------------------------------------------------------
    // Abstract CRUD methods
    // Each maps to one or more HTTP calls to the specific cloud provider.
    // -------------------------------------------------------------------------

    /** Returns a list of all files/folders directly inside the given folder. */
    public abstract ArrayList<DriveFile> listChildren(DriveFile folder);

    /** Uploads {@code file}, read from its own drive, into {@code destFolder}. */
    public abstract void uploadFile(DriveFile file, DriveFile destFolder);

    /** Moves {@code file} to {@code newParent}. */
    public abstract void moveFile(DriveFile file, DriveFile newParent);

    /** Copies {@code file} into {@code destFolder}. */
    public abstract void copyFile(DriveFile file, DriveFile destFolder);

    /** Deletes the remote file represented by {@code driveFile}. */
    public abstract void deleteFile(DriveFile driveFile);

    /** Creates a folder with the given name under the specified parent folder. */
    public abstract DriveFile createFolder(DriveFile parent, String name);

    /** Fetches and saves the thumbnail of the given file; true when it succeeded. */
    public abstract boolean fetchThumbnail(DriveFile file);

    /**
     * Opens a streaming connection to read the file's contents from the cloud.
     * The caller is responsible for closing this stream.
     */
    public abstract InputStream openFile(DriveFile driveFile);

    /** Changes the display name of the given file to {@code name}. */
    public abstract void renameFile(DriveFile driveFile, String name);

    // -------------------------------------------------------------------------
    // Optional operations and hooks
    // -------------------------------------------------------------------------

    /** Operation 30: stores the file's download link. Default is a no-op. */
    public void loadDownloadLink(DriveFile driveFile) {}

    /** Operation 31: reloads the file from its public info. Default is a no-op. */
    public void loadPublicFile(DriveFile driveFile) {}

    /** Hook for {@code driveFile}. Default is a no-op. */
    public void onFileSkipped(DriveFile driveFile) {}

    /** Operation 34: requests a print code or share URL for the file. Default is a no-op. */
    public void requestPrintCode(DriveFile driveFile) {}

    /** Operation 32: publishes or shares the file. Default is a no-op. */
    public void shareFile(DriveFile driveFile) {}

    /** Hook for {@code driveFile}. Default is a no-op. */
    public void onFileUpdated(DriveFile driveFile) {}

    /** Lifecycle hook. Default is a no-op. */
    public void onStop() {}

    /** Operation 0: fetches the OAuth request token. Default is a no-op. */
    public void fetchRequestToken() {}

    /** Operation 1: fetches or refreshes the access token. Default is a no-op. */
    public void fetchAccessToken() {}

    // -------------------------------------------------------------------------
    // File type and storage helpers
    // -------------------------------------------------------------------------

    /**
     * Reads the MIME type string and returns a category constant for the file.
     * Uses the first segment of the MIME type (e.g. "image" from "image/jpeg").
     */
    private static int mimeCategory(String mimeType) {
        int category = FILE_OTHER;
        if (!StorageUtils.isEmpty(mimeType)) {
            // A case-sensitive prefix match on the raw string; a blank type gives FILE_OTHER.
            if (mimeType.startsWith("image")) {
                category = FILE_PHOTO;
            }
            else if (mimeType.startsWith("audio")) {
                category = FILE_AUDIO;
            }
            else if (mimeType.startsWith("video")) {
                category = FILE_VIDEO;
            }
        }
        return category;
    }

    /**
     * Maps a file extension (without the dot) to a media category constant.
     * Used as a fallback when the MIME type is unknown or missing.
     */
    private static int extensionCategory(String extension) {
        int category = FILE_OTHER;
        if (!StorageUtils.isEmpty(extension)) {
            // Locale.US keeps lowercasing independent of the device locale, so "MKV" matches "mkv"
            // everywhere.
            if (extension.toLowerCase(Locale.US).equals("flac")) {
                // FLAC audio
                category = FILE_AUDIO;
            }
            else if (extension.toLowerCase(Locale.US).equals("ogg")) {
                // Ogg audio
                category = FILE_AUDIO;
            }
            else if (extension.toLowerCase(Locale.US).equals("aac")) {
                // AAC audio
                category = FILE_AUDIO;
            }
            else if (extension.toLowerCase(Locale.US).equals("webm")) {
                // WebM video
                category = FILE_VIDEO;
            }
            else if (extension.toLowerCase(Locale.US).equals("mkv")) {
                // Matroska video
                category = FILE_VIDEO;
            }
        }
        return category;
    }

    /**
     * Determines the media category of a {@link DriveFile} and stores it in the file's state field.
     * Sets 0 for folders; otherwise resolves from MIME type, then extension.
     */
    public static void resolveFileType(DriveFile driveFile) {
        // Entries with isPinned() set are the ones the tree walks descend into. They get state 0,
        // outside the FILE_* range, which starts at 1.
        if (driveFile.isPinned()) {
            driveFile.setState(0);
        }
        else {
            // The thumbnailUrl field carries the MIME type here. When blank, it is derived from
            // the title and written back, so later calls skip the lookup.
            String mimeType = driveFile.getThumbnailUrl();
            if (StorageUtils.isEmpty(mimeType)) {
                mimeType = StorageUtils.getMimeType(driveFile.getTitle());
                driveFile.setThumbnailUrl(mimeType);
            }
            int category = mimeCategory(mimeType);
            // The extension is consulted only when the MIME type gives FILE_OTHER. Example:
            // "track.flac" with an unrecognized MIME type still ends up as FILE_AUDIO.
            if (category == FILE_OTHER) {
                category = extensionCategory(StorageUtils.getExtension(driveFile.getTitle()));
            }
            driveFile.setState(category);
        }
    }

    // -------------------------------------------------------------------------
    // JSON parsing helpers (used by subclasses)
    // -------------------------------------------------------------------------

    /** Parses {@code json} into a JSONObject, returning {@code null} if the string is invalid. */
    protected JSONObject parseJson(String json) {
        // Returns null on malformed JSON. All the get*Field helpers accept a null object and
        // return their default.
        JSONObject result = null;
        try {
            result = new JSONObject(json);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** Returns {@code true} if {@code obj} exists and contains {@code key}. */
    protected boolean hasKey(JSONObject obj, String key) {
        boolean result = false;
        if (obj != null) {
            result = obj.has(key);
        }
        return result;
    }

    /** Returns the integer value of {@code key} in {@code obj}, or 0 on error.
     *  Use {@link #hasKey} first if you need to distinguish "missing" from 0. */
    protected int getIntField(JSONObject obj, String key) {
        // A missing key, a null object and a non-numeric value all give 0.
        int result = 0;
        if (obj != null) {
            try {
                if (obj.has(key)) {
                    result = obj.getInt(key);
                }
            }
            catch (JSONException e) {
                result = 0;
            }
        }
        return result;
    }

    /** Returns the long value of {@code key} in {@code obj}, or 0 on error. */
    protected long getLongField(JSONObject obj, String key) {
        long result = 0;
        if (obj != null) {
            try {
                if (obj.has(key)) {
                    result = obj.getLong(key);
                }
            }
            catch (JSONException e) {
                result = 0;
            }
        }
        return result;
    }

    /** Returns the string value of {@code key} in {@code obj}, or {@code null} on error. */
    protected String getStringField(JSONObject obj, String key) {
        // org.json's getString coerces a number or boolean to its text form, so only a missing key
        // or a null object gives null.
        String result = null;
        if (obj != null) {
            try {
                if (obj.has(key)) {
                    result = obj.getString(key);
                }
            }
            catch (JSONException e) {
                result = null;
            }
        }
        return result;
    }

    /** Returns the boolean value of {@code key} in {@code obj}, or {@code false} on error. */
    protected boolean getBooleanField(JSONObject obj, String key) {
        boolean result = false;
        if (obj != null) {
            try {
                if (obj.has(key)) {
                    result = obj.getBoolean(key);
                }
            }
            catch (JSONException e) {
                result = false;
            }
        }
        return result;
    }

    /** Returns the JSON object value of {@code key} in {@code obj}, or {@code null} on error. */
    protected JSONObject getObjectField(JSONObject obj, String key) {
        JSONObject result = null;
        if (obj != null) {
            try {
                if (obj.has(key)) {
                    result = obj.getJSONObject(key);
                }
            }
            catch (JSONException e) {
                result = null;
            }
        }
        return result;
    }

    /** Returns the JSON array value of {@code key} in {@code obj}, or {@code null} on error. */
    protected JSONArray getArrayField(JSONObject obj, String key) {
        JSONArray result = null;
        if (obj != null) {
            try {
                if (obj.has(key)) {
                    result = obj.getJSONArray(key);
                }
            }
            catch (JSONException e) {
                result = null;
            }
        }
        return result;
    }

    /** Returns the nth JSON object in {@code arr}, or {@code null} if the index is
     *  out of range or the array is {@code null}. */
    protected JSONObject jsonObjectAt(JSONArray arr, int index) {
        // Both an out-of-range index and an element that is not an object give null.
        JSONObject result = null;
        if (arr != null) {
            try {
                result = arr.getJSONObject(index);
            }
            catch (JSONException e) {
                // ignore
            }
        }
        return result;
    }

    /** Parses {@code value} with the date {@code pattern} and returns epoch milliseconds,
     *  or 0 if the value is empty or cannot be parsed. */
    protected long parseDate(String value, String pattern) {
        // One formatter is kept per instance and re-patterned on every call, so calls with
        // different patterns must not overlap. A pattern without a zone field parses in the
        // device's default time zone.
        long result = 0;
        if (!TextUtils.isEmpty(value)) {
            if (dateFormat == null) {
                dateFormat = new SimpleDateFormat(pattern, Locale.US);
            }
            else {
                dateFormat.applyLocalizedPattern(pattern);
            }
            try {
                // A parse failure returns 0, the same as an empty value, so it cannot be told
                // apart from a real epoch value of 0.
                result = dateFormat.parse(value).getTime();
            }
            catch (ParseException e) {
                // ignore
            }
        }
        return result;
    }

    /** Returns {@code key} as a long; if that is 0, parses it as a date string with {@code pattern}. */
    protected long getTimeField(JSONObject obj, String key, String pattern) {
        // A number is used as it is, with no unit conversion. A 0 means missing, non-numeric or a
        // real 0, and only then is the same key parsed as a date string. Example: 1500 stays 1500,
        // while "abc" that does not fit the pattern gives 0.
        long value = getLongField(obj, key);
        return value == 0 ? parseDate(getStringField(obj, key), pattern) : value;
    }

    // -------------------------------------------------------------------------
    // Drive state management
    // -------------------------------------------------------------------------

    /** Copies the fields of {@code source} (drive, mimeType, parent) into a new DriveFile. */
    protected DriveFile cloneFileInfo(DriveFile source) {
        // mimeType is copied from source.getName(), and parent is source itself rather than
        // source's parent, so the result is shaped as a child of source. A null source gives a
        // blank DriveFile.
        DriveFile result = new DriveFile();
        if (source != null) {
            result.setDrive(source.getDrive());
            result.setMimeType(source.getName());
            result.setParent(source);
        }
        return result;
    }

    /** Updates the drive account's "last accessed" timestamp to {@code timestamp}. */
    protected void reportBytesTotal(long timestamp) {
        // Writes the drive's lastAccessed field, which quotaErrorCode reads as the largest size
        // allowed for one transfer. Does nothing when no drive is set.
        if (drive != null) {
            drive.setLastAccessed(timestamp);
        }
    }

    /** Updates the drive account's recorded total bytes used to {@code bytesUsed}. */
    protected void reportBytesUploaded(long bytesUsed) {
        // Writes the drive's totalSize field, which quotaErrorCode treats as the storage ceiling.
        // Does nothing when no drive is set.
        if (drive != null) {
            drive.setTotalSize(bytesUsed);
        }
    }

    /** Returns the drive account's downloaded size, or 0 if no drive is set. */
    protected long getUsedBytes() {
        long result = 0;
        if (drive != null) {
            // Reads downloadedSize, the same field quotaErrorCode adds a new transfer's size to.
            result = drive.getDownloadedSize();
        }
        return result;
    }

    /** Updates the drive account's status display string. */
    protected void reportStatus(String state) {
        if (drive != null) {
            // The string lands in the drive's remoteId field.
            drive.setRemoteId(state);
        }
    }

    /** Updates the drive account's warning/error display string. */
    protected void reportWarning(String status) {
        if (drive != null) {
            // The string lands in the drive's name field.
            drive.setName(status);
        }
    }

    /** Updates the drive account's recorded total downloaded bytes. */
    protected void reportBytesDownloaded(long bytesDownloaded) {
        if (drive != null) {
            // Writes downloadedSize, the usage figure quotaErrorCode checks against totalSize.
            drive.setDownloadedSize(bytesDownloaded);
        }
    }

    // -------------------------------------------------------------------------
    // Thumbnail loading
    // -------------------------------------------------------------------------

    /** Generates a local thumbnail bitmap for {@code file} at the configured thumb size. */
    public Bitmap loadThumbnail(DriveFile file) {
        // resultCode is set only on success. A null bitmap leaves the previous code in place, so
        // test the returned bitmap instead.
        Bitmap bitmap = MediaThumbnails.createThumbnail(file, thumbWidth, thumbHeight);
        if (bitmap != null) {
            resultCode = RESULT_CODE_SUCCESS;
        }
        return bitmap;
    }

    /** Returns the string that {@link CloudUtil} produces for the two values. */
    protected String buildThumbnailKey(int first, int second) {
        return CloudUtil.fetchCloudData(first, second);
    }

    /** Wraps the upload entity of size bytes so that its progress is reported as it is sent. */
    protected ProgressHttpEntity progressEntity(HttpEntity entity, long size) {
        return new ProgressHttpEntity(entity, size, new ProgressHttpEntity.ProgressListener() {
            @Override
            public void onProgress(float progress) {
                reportProgress(progress);
            }
        });
    }

    /** Sets the target thumbnail width in pixels, used by {@link #loadThumbnail(DriveFile)}. */
    public void setThumbWidth(int thumbWidth) {
        this.thumbWidth = thumbWidth;
    }

    /** Sets the target thumbnail height in pixels, used by {@link #loadThumbnail(DriveFile)}. */
    public void setThumbHeight(int thumbHeight) {
        this.thumbHeight = thumbHeight;
    }

    /** Returns the Drive account this synchronizer operates on. */
    public Drive getDrive() {
        return drive;
    }

    /** Returns the token the drive holds now (its hash value slot). */
    public String getLastHash() {
        return drive == null ? null : drive.getHashValue();
    }

    // -------------------------------------------------------------------------
    // Configuration setters
    // -------------------------------------------------------------------------

    /** Sets the concurrency setting for this session. */
    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
    }

    /** Sets the {@link ProgressListener} to receive upload/download progress callbacks. */
    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    /** Sets the base URL. */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** Returns the base URL set via {@link #setBaseUrl(String)}. */
    public String getBaseUrl() {
        return baseUrl;
    }

    /** Sets the Drive account this synchronizer will operate on. */
    public void setDrive(Drive drive) {
        this.drive = drive;
    }

    // -------------------------------------------------------------------------
    // Progress reporting (notifies ProgressListener so the UI can update)
    // -------------------------------------------------------------------------

    /** Notifies the listener that {@code totalReceived} of {@code totalSize} bytes have been
     *  transferred so the progress bar can be updated. */
    protected void reportProgress(long totalReceived, long totalSize)
    {
        if (listener != null) {
            listener.onBytesTransferred(totalReceived, totalSize);
        }
    }

    /** Notifies the listener that {@code fraction * 100}% of the task is complete. */
    protected void reportProgress(float fraction) {
        if (listener != null) {
            listener.onProgress(fraction);
        }
    }

    /** Notifies the listener via {@link ProgressListener#onStart()}. */
    protected void reportComplete()
    {
        // Fires the listener's onStart callback.
        if (listener != null) {
            listener.onStart();
        }
    }

    // -------------------------------------------------------------------------
    // HTTP request helpers
    // These wrap the Apache HTTP client and provide consistent error handling.
    // -------------------------------------------------------------------------

    /** Returns a header list holding only the Bearer authorization header for {@code token}. */
    protected ArrayList<Header> authHeaderList(String token) {
        // Returns a fresh mutable list so callers can add more headers.
        ArrayList<Header> result = new ArrayList<>();
        result.add(bearerHeader(token));
        return result;
    }

    /** Returns a {@code BasicHeader} that sets the Authorization header to {@code "Bearer <token>"}. */
    protected BasicHeader bearerHeader(String token)
    {
        // The token is inserted unchanged; a null token yields "Bearer null".
        return new BasicHeader("Authorization", String.format("Bearer %s", token));
    }

    /** Returns a "Connection: keep-alive" header, used for long-lived download connections. */
    protected Header keepAliveHeader()
    {
        return new BasicHeader("Connection", "keep-alive");
    }

    /** Returns a "Range: bytes=offset-" header, used to resume an interrupted download. */
    protected Header rangeHeader(long offset) {
        // Example: offset 1024 gives "bytes=1024-", asking for everything from byte 1024 on. A
        // server honoring it replies 206, which the stream helpers accept as well as 200.
        return new BasicHeader("Range", String.format("bytes=%d-", offset));
    }

    /**
     * Sends a POST request with an empty body and returns an InputStream of the response.
     */
    protected InputStream openPostStream(String url, List<Header> headers) {
        return openPostStreamWithBody(url, null, headers);
    }

    /**
     * Sends a POST request with a custom entity and optional headers, returning the response body stream.
     *
     * @return the response InputStream, or {@code null} on network error or a status other than 200/206
     */
    protected InputStream openPostStreamWithBody(String url, HttpEntity entity, List<Header> headers) {
        // currentRequest is set before execute so cancel() can abort. It is left set after return
        // because the returned stream still reads from that request. The caller owns the stream
        // and must close it.
        InputStream result = null;
        HttpClient httpClient = new DefaultHttpClient();    //Create an HTTP Client
        HttpPost httpPost = new HttpPost(url); //Create POST Object with url provided
        currentRequest = httpPost;
        // setHeader replaces an earlier header of the same name, so when the list holds duplicates
        // the last one wins.
        if (headers != null) {
            for (Header header : headers) {
                httpPost.setHeader(header);
            }
        }
        if (entity != null) {
            httpPost.setEntity(entity);
        }
        try {
            HttpResponse response = httpClient.execute(httpPost); //Execute POST request to the given URL
            setResponseHeaders(response.getAllHeaders());
            StatusLine status = response.getStatusLine();
            setHttpStatus(status.getStatusCode());
            // Any other status returns null, though status and headers are still recorded. On an
            // exception both keep the values of the previous request.
            if (status.getStatusCode() == HttpStatus.SC_OK || status.getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT) {
                InputStream inputStream = response.getEntity().getContent(); //Get the data in the entity
                result = inputStream;
            }
            else {
                httpClient.getConnectionManager().shutdown();
            }
        }
        catch (ClientProtocolException e) {
            // ignore
        }
        catch (IOException e) {
            // ignore
        }
        return result;
    }

    /**
     * Performs a DELETE request with optional headers, populating responseHeaders, responseBody,
     * and httpStatus from the server's reply.
     */
    protected void sendDelete(String url, List<Header> headers) {
        // resultCode becomes SUCCESS only on 204; any other status leaves it as it was before this
        // call.
        HttpClient httpClient = new DefaultHttpClient();    //Create an HTTP Client
        HttpDelete httpDelete = new HttpDelete(url); //Create DELETE Object with url provided
        if (headers != null) {
            for (Header header : headers) {
                httpDelete.setHeader(header);
            }
        }
        this.currentRequest = httpDelete;
        setHttpStatus(HttpStatus.SC_BAD_REQUEST);
        setResponseBody(null);
        try {
            HttpResponse response = httpClient.execute(httpDelete); //Execute DELETE request to the given url
            setResponseHeaders(response.getAllHeaders());
            StatusLine statusLine = response.getStatusLine();
            setHttpStatus(statusLine.getStatusCode());
            // A 204 reply may carry no entity. Without one, responseBody stays null.
            if (response.getEntity() != null) {
                responseBody = EntityUtils.toString(response.getEntity());
            }
            switch (statusLine.getStatusCode()) {
                case HttpStatus.SC_NO_CONTENT:
                    resultCode = RESULT_CODE_SUCCESS;
                    break;
            }
        }
        catch (ClientProtocolException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        currentRequest = null;
    }

    /**
     * Performs a GET request with the given headers and URL parameters.
     * <br><br>
     * Populates responseHeaders, responseBody, and httpStatus from the server's reply.
     */
    protected void sendGetWithParams(String url, List<Header> headers, HashMap<String, String> params) {
        HttpClient httpClient = new DefaultHttpClient();    //Create an HTTP Client
        HttpGet httpGet = new HttpGet(url); //Create GET Object with url provided.
        if (headers != null) {
            for (Header header : headers) {
                httpGet.setHeader(header);
            }
        }
        if (params != null) {
            // These go into the request's HttpParams, which configure the client; they are not
            // added to the URL. A query string has to be part of url already, for example built
            // with buildQuery.
            BasicHttpParams httpParams = new BasicHttpParams();
            for (String line : params.keySet()) {
                httpParams.setParameter(line, params.get(line));
            }
            httpGet.setParams(httpParams);
        }
        currentRequest = httpGet;
        setHttpStatus(HttpStatus.SC_BAD_REQUEST);
        setResponseBody(null);
        try {
            HttpResponse response = httpClient.execute(httpGet); //Execute GET request to the given url
            setResponseHeaders(response.getAllHeaders());
            StatusLine statusLine = response.getStatusLine();
            setHttpStatus(statusLine.getStatusCode());
            responseBody = EntityUtils.toString(response.getEntity());
        }
        catch (ClientProtocolException e) {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e) {
            // EntityUtils.toString throws IllegalArgumentException for a reply with no entity,
            // such as a 204. Catching it keeps the status and headers already stored.
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // Cleared so a later cancel() does not abort a finished request.
        currentRequest = null;
    }

    /**
     * Sends a POST request with the provided string body and headers and populates the
     * responseHeaders, responseBody and httpStatus members.
     */
    protected void sendPostString(String url, String value, List<Header> headers) {
        StringEntity entity = null;
        try {
            // A null value sends no body. UTF-8 is always supported, so the catch never runs in
            // practice.
            entity = value != null ? new StringEntity(value,"UTF-8"): null;  //Form the request entity
        }
        catch (UnsupportedCharsetException e) {
            // ignore
        }
        sendPost(url, entity, headers);
    }

    /**
     * Sends a PUT request with a url-encoded form body and the provided headers and populates the
     * responseHeaders, responseBody and httpStatus members.
     */
    protected void sendPutForm(String url, List<NameValuePair> params, List<Header> headers) {
        UrlEncodedFormEntity entity = null;
        // A null or empty list sends the PUT with no body.
        if (params != null && params.size() > 0) {
            //Form the request entity
            try {
                entity = new UrlEncodedFormEntity(params,"UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                // ignore
            }
        }
        sendPut(url, entity, headers);
    }

    /**
     * Sends a PATCH request with the provided headers and entity data and populates the
     * responseHeaders, responseBody and httpStatus members.
     */
    protected void sendPatch(String url, HttpEntity requestEntity, List<Header> headers) {
        HttpClient httpClient = new DefaultHttpClient();    //Create an HTTP Client
        HttpPatch httpPatch = new HttpPatch(url); //Create PATCH Object with url provided.
        if (headers != null) {
            for (Header header : headers) {
                httpPatch.setHeader(header);
            }
        }
        if (requestEntity != null) {
            httpPatch.setEntity(requestEntity);
        }
        currentRequest = httpPatch;
        setHttpStatus(HttpStatus.SC_BAD_REQUEST);
        setResponseBody(null);
        try {
            HttpResponse response = httpClient.execute(httpPatch); //Execute PATCH request to the given url
            setResponseHeaders(response.getAllHeaders());
            StatusLine statusLine = response.getStatusLine();
            setHttpStatus(statusLine.getStatusCode());
            responseBody = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : null;
        }
        catch (ClientProtocolException e) {
            // ignore
        }
        catch (IOException e) {
            // ignore
        }
        currentRequest = null;
    }

    /**
     * Sends a PUT request with the provided string body and headers and populates the
     * responseHeaders, responseBody and httpStatus members.
     */
    protected void sendPutString(String url, String value, List<Header> headers) {
        StringEntity entity = null;
        try {
            entity = value != null ? new StringEntity(value,"UTF-8"): null;  //Form the request entity
        }
        catch (UnsupportedCharsetException e) {
            // ignore
        }
        sendPut(url, entity, headers);
    }

    /**
     * Sends a PUT request with the provided headers and populates the responseHeaders,
     * responseBody and httpStatus members.
     */
    protected void sendPut(String url, HttpEntity entity, List<Header> headers) {
        HttpClient httpClient = new DefaultHttpClient();    //Create an HTTP Client
        HttpPut httpPut = new HttpPut(url); //Create PUT Object with url provided.
        if (headers!= null) {
            for (Header header : headers) {
                httpPut.setHeader(header);
            }
        }
        if (entity != null) {
            httpPut.setEntity(entity);
        }
        currentRequest = httpPut;
        setHttpStatus(HttpStatus.SC_BAD_REQUEST);
        setResponseBody(null);
        try {
            HttpResponse response = httpClient.execute(httpPut); //Execute PUT request to the given url
            setResponseHeaders(response.getAllHeaders());
            StatusLine statusLine = response.getStatusLine();
            setHttpStatus(statusLine.getStatusCode());
            responseBody = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : null;
        }
        catch (ClientProtocolException e) {
            // ignore
        }
        catch (IOException e) {
            // ignore
        }
        currentRequest = null;
    }

    /**
     * Sends a POST request with the given headers and populates the responseHeaders,
     * responseBody and httpStatus members.
     */
    protected void sendPost(String url, HttpEntity entity, List<Header> headers) {
        HttpClient httpClient = new DefaultHttpClient();    //Create an HTTP Client
        HttpPost httpPost = new HttpPost(url); //Create POST Object with url provided
        if (entity != null) {
            httpPost.setEntity(entity);  //Form the request entity
        }
        if (headers != null) {
            for (Header header : headers) {
                httpPost.setHeader(header);
            }
        }
        currentRequest = httpPost;
        setHttpStatus(HttpStatus.SC_BAD_REQUEST);
        setResponseBody(null);
        try {
            HttpResponse response = httpClient.execute(httpPost); //Execute POST request to the given URL
            setResponseHeaders(response.getAllHeaders());
            StatusLine status = response.getStatusLine();
            setHttpStatus(status.getStatusCode());
            responseBody = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : null;
        }
        catch (ClientProtocolException e) {
            // ignore
        }
        catch (IOException e) {
            // ignore
        }
        currentRequest = null;
    }

    /**
     * Sends a GET request for the given URI and headers and populates the responseHeaders,
     * responseBody and httpStatus members.
     */
    protected void sendGet(String url, List<Header> headers) {
        sendGetWithParams(url, headers, null);
    }

    /**
     * Sends a GET request to the given URI with no headers or parameters, and populates the
     * responseHeaders, responseBody and httpStatus members.
     */
    protected void sendGetSimple(String url) {
        sendGetWithParams(url, null, null);
    }

    /**
     * Sends a POST request to the given URI with a url-encoded form body and headers and returns
     * the response as a Bitmap image.
     */
    protected Bitmap fetchBitmapForm(String url, List<NameValuePair> params, List<Header> headers) {
        UrlEncodedFormEntity entity = null;
        if (params != null && params.size() > 0) {
            try {
                entity = new UrlEncodedFormEntity(params,"UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                // ignore
            }
        }
        return fetchBitmapPost(url, entity, headers);
    }

    /**
     * Sends a POST request to the given URI with the given entity and headers and returns
     * the response as a Bitmap image.
     */
    protected Bitmap fetchBitmapPost(String url, HttpEntity entity, List<Header> headers) {
        // decodeStream returns null for a body that is not a decodable image, so a 200 reply can
        // still yield null. The stream is closed here, but currentRequest is left set.
        Bitmap result = null;
        HttpClient httpClient = new DefaultHttpClient();    //Create an HTTP Client
        HttpPost httpPost = new HttpPost(url); //Create POST Object with url provided
        currentRequest = httpPost;
        if (headers != null) {
            for (Header header : headers) {
                httpPost.setHeader(header);
            }
        }
        if (entity != null) {
            httpPost.setEntity(entity);  //Form the request entity
        }
        InputStream inputStream = null;
        try {
            HttpResponse response = httpClient.execute(httpPost); //Execute POST request to the given URL
            setResponseHeaders(response.getAllHeaders());
            StatusLine status = response.getStatusLine();
            setHttpStatus(status.getStatusCode());
            if (status.getStatusCode() == HttpStatus.SC_OK || status.getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT) {
                inputStream = response.getEntity().getContent(); //Get the data in the entity
                result = BitmapFactory.decodeStream(inputStream);
            }
        }
        catch (ClientProtocolException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Sends a GET request to the given URI with the given headers and returns the response as a
     * Bitmap image.
     */
    protected Bitmap fetchBitmap(String url, List<Header> headers) {
        Bitmap result = null;
        // A null or empty url returns null without a request, leaving status, headers and body
        // untouched.
        if (!TextUtils.isEmpty(url)) {
            HttpClient httpClient = new DefaultHttpClient();    //Create an HTTP Client
            HttpGet httpGet = new HttpGet(url); //Create GET Object with url provided.
            currentRequest = httpGet;
            if (headers != null) {
                for (Header header : headers) {
                    httpGet.setHeader(header);
                }
            }
            InputStream inputStream = null;
            try {
                HttpResponse response = httpClient.execute(httpGet); //Execute GET request to the given url
                setResponseHeaders(response.getAllHeaders());
                StatusLine statusLine = response.getStatusLine();
                setHttpStatus(statusLine.getStatusCode());
                if (statusLine.getStatusCode() == HttpStatus.SC_OK || statusLine.getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT) {
                    inputStream = response.getEntity().getContent(); //Get the data in the entity
                    result = BitmapFactory.decodeStream(inputStream);
                }
            }
            catch (ClientProtocolException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Sends a GET request to the given URI with no additional headers and returns the response as a
     * Bitmap image.
     */
    protected Bitmap fetchBitmapPlain(String url) {
        return fetchBitmap(url, null);
    }

    /**
     * Sends a POST request with an empty body to the given URI with the given headers and returns
     * the response as a Bitmap image.
     */
    protected Bitmap fetchBitmapWithHeaders(String url, List<Header> headers) {
        // Uses POST with an empty body, not GET.
        return fetchBitmapPost(url, null, headers);
    }

    /**
     * Sends a POST request with an empty body and no headers to the given URI and returns the
     * response as a Bitmap image.
     */
    protected Bitmap fetchBitmapSimple(String url) {
        // POST with an empty body and no headers.
        return fetchBitmapPost(url, null, null);
    }

    /**
     * Sends a GET request to the given URI with the given headers and returns the response body
     * stream, or {@code null} on error or a status other than 200/206.
     */
    protected InputStream openGetStream(String url, List<Header> headers) {
        // The caller owns the stream and must close it. currentRequest stays set so cancel() can
        // abort a read in progress.
        InputStream result = null;
        HttpClient httpClient = new DefaultHttpClient();    //Create an HTTP Client
        HttpGet httpGet = new HttpGet(url); //Create GET Object with url provided.
        currentRequest = httpGet;
        if (headers != null) {
            for (Header header : headers) {
                httpGet.setHeader(header);
            }
        }
        try {
            HttpResponse response = httpClient.execute(httpGet); //Execute GET request to the given url
            setResponseHeaders(response.getAllHeaders());
            StatusLine statusLine = response.getStatusLine();
            setHttpStatus(statusLine.getStatusCode());
            if (statusLine.getStatusCode() == HttpStatus.SC_OK || statusLine.getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT) {
                InputStream inputStream = response.getEntity().getContent(); //Get the data in the entity
                result = inputStream;
            }
            else {
                httpClient.getConnectionManager().shutdown();
            }
        }
        catch (ClientProtocolException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends a request with {@code method} over HttpURLConnection and returns the response body
     * stream, or {@code null} on error.
     */
    protected InputStream openConnectionStream(String url, String method, ArrayList<Header> headers) {
        InputStream result;
        // Preset so a failure before the reply shows 400 and a null body. This path does not set
        // currentRequest, so cancel() cannot abort it.
        setHttpStatus(HttpStatus.SC_BAD_REQUEST);
        setResponseBody(null);
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod(method);
            if (headers != null && headers.size() > 0) {
                for (Header header : headers) {
                    urlConnection.setRequestProperty(header.getName(), header.getValue());
                }
            }
            // Set after the caller headers, so these values replace any caller header of the same
            // name. Redirects are followed by default on this path.
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            setHttpStatus(urlConnection.getResponseCode());
            // Throws IOException for a status of 400 or above, so the method then returns null
            // while httpStatus keeps the real code. The caller owns the returned stream and must
            // close it.
            result = urlConnection.getInputStream();
        }
        catch (IOException e) {
            e.printStackTrace();
            result = null;
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

    /**
     * Joins {@code params} into a "key=value&key=value" string, percent-encoding the values if
     * {@code encode} is set. Returns an empty string for a null or empty map.
     */
    protected String buildQuery(Map<String, String> params, boolean encode) {
        // Each pair is written with a leading "&", and the first one is stripped afterwards.
        // Example: a=1, b=2 gives "&a=1&b=2", then "a=1&b=2". Keys are never encoded, order
        // follows the map's iteration order, and without encoding a null value becomes the text
        // "null".
        String result;
        if (params != null && params.size() != 0) {
            StringBuilder builder = new StringBuilder();
            for (String key : params.keySet()) {
                String value = params.get(key);
                builder.append("&");
                builder.append(key);
                builder.append("=");
                if (encode) {
                    builder.append(PercentEncoder.percentEncode(value));
                }
                else {
                    builder.append(value);
                }
            }
            result = builder.toString().replaceFirst("&", "");
        }
        else {
            result = "";
        }
        return result;
    }

    /**
     * Sends a request with {@code method} that follows redirects and stores the response
     * headers, body and status.
     */
    protected void requestSimple(String url, String method, ArrayList<Header> headers) {
        requestFollowRedirects(url, method, headers, true);
    }

    /** Uploads up to {@code totalSize} bytes from {@code inputStream} to {@code url} as an octet
     *  stream using {@code method}, and returns the number of bytes sent. */
    protected long uploadStream(String url, String method, ArrayList<Header> headers, InputStream inputStream, long totalSize, boolean chunked) {
        long bytesTransferred = 0;
        HttpURLConnection urlConnection = null;
        OutputStream outputStream = null;
        // Preset to 400 with the body cleared. A failure before any reply then leaves status 400
        // and a null body, not values from an earlier request.
        setHttpStatus(HttpStatus.SC_BAD_REQUEST);
        setResponseBody(null);
        try {
            URL uploadUrl = new URL(url); //Throws MalformedURLException

            // Open a HTTP connection to the URL
            urlConnection = (HttpURLConnection) uploadUrl.openConnection(); //Throws IOException
            urlConnection.setUseCaches(false);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod(method);
            if (chunked) {
                // Chunked mode sends the body in 131072-byte (128 KiB) chunks and needs no length
                // in advance.
                urlConnection.setChunkedStreamingMode(1024 * 128);
            }
            else {
                // Fixed-length mode makes the connection demand exactly totalSize body bytes.
                // Writing more or fewer ends in an IOException, so inputStream must yield exactly
                // that many.
                urlConnection.setFixedLengthStreamingMode(totalSize);
            }
            urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
            // Caller headers are applied after the octet-stream Content-Type, so a caller
            // Content-Type replaces it.
            if (headers != null && headers.size() > 0) {
                for (Header header : headers) {
                    urlConnection.setRequestProperty(header.getName(), header.getValue());
                }
            }
            // Set after the caller headers, so these two values win over any caller header of the
            // same name.
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            urlConnection.setRequestProperty("Content-Length", String.valueOf(totalSize));
            outputStream = urlConnection.getOutputStream();  //Output stream to write to
            byte[] buffer = new byte[4096];   //Buffer for reading and writing
            int bytesRead;
            while (!cancelled && bytesTransferred < totalSize && (bytesRead = inputStream.read(buffer)) != -1) {    //Reading and writing
                if (bytesRead > 0) {
                    bytesTransferred += bytesRead;
                    outputStream.write(buffer, 0, bytesRead);
                    // Flushing and reporting per buffer gives one progress callback per read, at
                    // most 4096 bytes apart. A 10,000-byte upload reports 4096, 8192, then 10000.
                    outputStream.flush();
                    reportProgress(bytesTransferred, totalSize);
                }
            }
            outputStream.flush();
            // After a cancel the response is never read and the status stays 400.
            if (!cancelled) {
                setHttpStatus(urlConnection.getResponseCode());
                urlConnection.getResponseMessage();
                // HttpURLConnection throws IOException here for a status of 400 or above. An error
                // reply therefore leaves the body null while httpStatus already holds the real
                // code.
                InputStream responseStream = urlConnection.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(responseStream);
                // Decoded with the platform default charset, which is UTF-8 on Android. Each line
                // gets a '\n', so CRLF endings become LF and a non-empty body always ends with a
                // newline.
                BufferedReader br = new BufferedReader(new InputStreamReader(bis));
                StringBuilder total = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    total.append(line).append('\n');
                }
                br.close();
                String responseBodyToCheck = total.toString();
                try {
                    responseStream.close();
                }
                catch (Exception ignore) {}
                setResponseBody(responseBodyToCheck);
            }
        }
        catch (MalformedURLException e) {
            // ignore
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                // outputStream is still null when the failure came before getOutputStream. The
                // NullPointerException that follows is absorbed by the catch.
                outputStream.close();
            }
            catch (Exception ignore) {}
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Counts only bytes actually written, so a caller can compare it with totalSize to detect
        // a cancelled or cut-short upload.
        return bytesTransferred;
    }

    /**
     * Uploads {@code filename} as a multipart/form-data request with {@code method}, preceded by
     * the given text {@code params}, and returns the number of file bytes sent (-1 if the form
     * could not be encoded).
     */
    protected long uploadMultipart(String url, String method, ArrayList<Header> headers, String filename, InputStream inputStream, long fileSize, Map<String, String> params, boolean chunked) {
        // The boundary comes from the current timestamp, so each request gets its own.
        String boundary = "---Boundary" + StorageUtils.currentTimestamp();
        long bytesTransferred = 0;
        HttpURLConnection urlConnection = null;
        OutputStream outputStream = null;
        setHttpStatus(HttpStatus.SC_BAD_REQUEST);
        setResponseBody(null);
        StringBuffer formContent = new StringBuffer();
        if (params != null && params.size() > 0) {
            for (String key : params.keySet()) {
                String value = params.get(key);
                // prefix
                formContent.append("--").append(boundary).append("\r\n");
                formContent.append("Content-Disposition: form-data; name=\"").append(key).append("\"").append("\r\n");
                formContent.append("Content-Type: text/plain; charset=utf-8").append("\r\n");
                // Values go through PercentEncoder before being written into the text part; keys
                // are written as given.
                formContent.append("\r\n").append(PercentEncoder.percentEncode(value)).append("\r\n");
            }
        }
        // Build the content str
        formContent.append("--").append(boundary).append("\r\n");
        formContent.append("Content-Disposition: form-data; name=\"upload_file\"; filename=\"").append(filename).append("\"").append("\r\n");
        // guessContentTypeFromName returns null for an unknown extension; application/octet-stream
        // is sent then.
        String fileType = URLConnection.guessContentTypeFromName(filename);
        formContent.append("Content-Type: ").append(fileType != null ? fileType : "application/octet-stream").append("\r\n");
        formContent.append("\r\n");
        StringBuffer suffixContent = new StringBuffer();
        suffixContent.append("\r\n");
        suffixContent.append("--").append(boundary).append("--").append("\r\n");
        byte[] formBytes = null;
        byte[] suffixBytes = null;
        try {
            formBytes = formContent.toString().getBytes("UTF-8");
            suffixBytes = suffixContent.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Reached only if UTF-8 were unsupported, which Java guarantees it is not. The status
            // is already 400 at this point.
            return -1;
        }
        // Must equal the exact number of bytes written: preamble, file body and closing boundary.
        // Example: a 300-byte preamble, a 10,000-byte file and a 44-byte suffix give 10,344.
        // fileSize must therefore match what inputStream yields.
        long totalLength = formBytes.length + fileSize + suffixBytes.length;
        try {
            URL uploadUrl = new URL(url); //Throws MalformedURLException
            // Open a HTTP connection to the URL
            urlConnection = (HttpURLConnection) uploadUrl.openConnection(); //Throws IOException
            urlConnection.setUseCaches(false);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod(method);
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            urlConnection.setRequestProperty("Content-Length", String.valueOf(totalLength));
            if (chunked) {
                urlConnection.setChunkedStreamingMode(1024 * 128);
            }
            else {
                urlConnection.setFixedLengthStreamingMode(totalLength);
            }
            // Caller headers are applied after this line, so a caller Content-Type would replace
            // it and drop the boundary the body relies on.
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            if (headers != null && headers.size() > 0) {
                for (Header header : headers) {
                    urlConnection.setRequestProperty(header.getName(), header.getValue());
                }
            }
            outputStream = urlConnection.getOutputStream();  //Output stream to write to
            outputStream.write(formBytes);
            outputStream.flush();
            byte[] buffer = new byte[4096];   //Buffer for reading and writing
            int bytesRead;
            while (!cancelled && bytesTransferred < fileSize && (bytesRead = inputStream.read(buffer)) != -1) {    //Reading and writing
                if (bytesRead > 0) {
                    bytesTransferred += bytesRead;
                    outputStream.write(buffer, 0, bytesRead);
                    outputStream.flush();
                    // Progress counts file bytes only, against fileSize rather than totalLength.
                    reportProgress(bytesTransferred, fileSize);
                }
            }
            outputStream.flush();
            // The closing boundary is written even after a cancel.
            outputStream.write(suffixBytes);
            outputStream.flush();
            if (!cancelled) {
                setHttpStatus(urlConnection.getResponseCode());
                urlConnection.getResponseMessage();
                InputStream responseStream = urlConnection.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(responseStream);
                BufferedReader br = new BufferedReader(new InputStreamReader(bis));
                StringBuilder total = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    total.append(line).append('\n');
                }
                br.close();
                String responseBodyToCheck = total.toString();
                try {
                    responseStream.close();
                }
                catch (Exception ignore) {}
                setResponseBody(responseBodyToCheck);
            }
        }
        catch (MalformedURLException e) {
            // ignore
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                outputStream.close();
            }
            catch (Exception ignore) {}
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return bytesTransferred;
    }

    /** Sends a POST request at {@code url} with a {@code application/x-www-form-urlencoded}
     *  body built from {@code formParams} and stores the server's reply. */
    protected void sendPostForm(String url, List<NameValuePair> formParams, List<Header> headers) {
        UrlEncodedFormEntity entity;
        try {
            // A null or empty list sends the POST with no body.
            entity = formParams != null && formParams.size() > 0 ? new UrlEncodedFormEntity(formParams,"UTF-8") : null;
        }
        catch (UnsupportedEncodingException e) {
            entity = null;
        }
        sendPost(url, entity, headers);
    }

    /**
     * Sends a request with {@code method} over HttpURLConnection and stores the response headers,
     * body and status. {@code followRedirects} controls whether redirects are followed.
     */
    protected void requestFollowRedirects(String url, String method, ArrayList<Header> headers, boolean followRedirects) {
        // Same preset as the other HttpURLConnection paths: 400 and a null body until a reply
        // arrives.
        setHttpStatus(HttpStatus.SC_BAD_REQUEST);
        setResponseBody(null);
        HttpURLConnection urlConnection = null;
        try {
            URL uploadUrl = new URL(url); //Throws MalformedURLException
            // Open a HTTP connection to the URL
            urlConnection = (HttpURLConnection) uploadUrl.openConnection(); //Throws IOException
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod(method);
            if (headers != null && headers.size() > 0) {
                for (Header header : headers) {
                    urlConnection.setRequestProperty(header.getName(), header.getValue());
                }
            }
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            // With false, a 3xx reply is returned as it is. Its status and headers are stored, and
            // since getInputStream throws only for 400 and above, its body is read too.
            urlConnection.setInstanceFollowRedirects(followRedirects);
            setHttpStatus(urlConnection.getResponseCode());
            Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
            ArrayList<Header> responseHeaders = new ArrayList<>();
            for (String key : headerFields.keySet()) {
                // HttpURLConnection reports the status line under a null key; skipping it keeps
                // only real header fields.
                if (key != null) {
                    List<String> dataList = headerFields.get(key);
                    if (dataList != null) {
                        for (String data : dataList) {
                            if (data != null) {
                                // A field with several values becomes several Header entries with
                                // the same name.
                                responseHeaders.add(new BasicHeader(key, data));
                            }
                        }
                    }
                }
            }
            // Headers are stored before the body is read, so an error status still leaves status
            // and headers in place while the body stays null.
            setResponseHeaders((Header[]) responseHeaders.toArray(new Header[0]));
            InputStream responseStream = urlConnection.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(responseStream);
            BufferedReader br = new BufferedReader(new InputStreamReader(bis));
            StringBuilder total = new StringBuilder();
            String line;
            try {
                while ((line = br.readLine()) != null) {
                    total.append(line).append('\n');
                }
            }
            finally {
                br.close();
            }
            setResponseBody(total.toString());
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Sends a PATCH request with the provided string body and headers and populates the
     * responseHeaders, responseBody and httpStatus members.
     */
    protected void sendPatchString(String url, String value, List<Header> headers) {
        StringEntity entity = null;
        try {
            entity = value != null ? new StringEntity(value,"UTF-8"): null;  //Form the request entity
        }
        catch (UnsupportedCharsetException e) {
            // ignore
        }
        sendPatch(url, entity, headers);
    }

    /** Closes an upload's source stream on a path that returns before the upload; a failed close is ignored. */
    protected static void closeInput(InputStream input) {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
            }
        }
    }

    // -------------------------------------------------------------------------
    // Response setters
    // -------------------------------------------------------------------------

    /** Stores the full HTTP response body for later retrieval via {@link #getResponseBody()}. */
    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    /** Stores the HTTP status code from the most recent request via {@link #getHttpStatus()}. */
    public void setHttpStatus(int statusCode) {
        this.httpStatus = statusCode;
    }

    /** Stores the HTTP response headers from the most recent request via {@link #getResponseHeaders()}. */
    public void setResponseHeaders(Header[] responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    /** Sets the operation result code, which callers check via {@link #getResultCode()}. */
    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    // -------------------------------------------------------------------------
    // Recursive directory helpers
    // -------------------------------------------------------------------------

    /**
     * Recursively walks the directory tree rooted at {@code folder} and collects every file found
     * into {@code results}.
     */
    protected boolean collectFiles(ArrayList<DriveFile> results, DriveFile folder) {
        // Reset to failure before listing, so a listChildren implementation must set
        // RESULT_CODE_SUCCESS itself or the walk stops here. Folder entries are added to results
        // as well as files, but the root is not. The walk is depth first. On the first failure it
        // returns false with results partly filled, and collectFileTree then clears them.
        resultCode = RESULT_CODE_FAILURE;
        ArrayList<DriveFile> children = listChildren(folder);
        if (resultCode == RESULT_CODE_SUCCESS) {
            results.addAll(children);
            for (DriveFile child : children) {
                // Only entries with isPinned() set are descended into, so recursion depth equals
                // tree depth.
                if (child.isPinned() && !collectFiles(results, child)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Recursively builds a map where each key is a folder and the value is the list of files
     * within that folder.
     */
    private boolean fillFileTree(HashMap<DriveFile, ArrayList<DriveFile>> results, DriveFile file) {
        // Same contract as collectFiles: listChildren must set RESULT_CODE_SUCCESS. Every folder
        // reached, the root included, becomes a key, and an empty folder maps to an empty list.
        resultCode = RESULT_CODE_FAILURE;
        ArrayList<DriveFile> children = listChildren(file);
        if (resultCode == RESULT_CODE_SUCCESS) {
            results.put(file, children);
            for (DriveFile child : children) {
                if (child.isPinned() && !fillFileTree(results, child)) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    // -------------------------------------------------------------------------
    // Public getters — call these after each operation to check results
    // -------------------------------------------------------------------------

    /** Returns the full response body as a String from the most recent HTTP request. */
    public String getResponseBody() {
        return responseBody;
    }

    /** Returns the HTTP status code from the most recent HTTP request. */
    public int getHttpStatus() {
        return httpStatus;
    }

    /** Returns the response headers from the most recent HTTP request. */
    public Header[] getResponseHeaders() {
        return responseHeaders;
    }

    /** Returns the result code from the most recent operation. Compare against
     *  {@link #RESULT_CODE_SUCCESS}, {@link #RESULT_CODE_FAILURE}, etc. */
    public int getResultCode() {
        return resultCode;
    }

    /** Returns the concurrency setting for this session. */
    public int getConcurrency() {
        return concurrency;
    }

    // -------------------------------------------------------------------------
    // Cancellation
    // -------------------------------------------------------------------------

    /** Sets the cancel flag and aborts the in-flight request, if any. */
    public void cancel() {
        // Nothing in this class clears the flag, so once it is set, later upload loops on this
        // instance stop at once. abort() may do network work on the calling thread. From the main
        // thread Android then throws NetworkOnMainThreadException, which is ignored because the
        // flag is already set.
        this.cancelled = true;
        try {
            if (currentRequest != null) {
                currentRequest.abort();
            }
        }
        catch (NetworkOnMainThreadException e) {
            // ignore
        }
    }

    // -------------------------------------------------------------------------
    // Tree traversal
    // -------------------------------------------------------------------------

    /** Builds a full flat list of files in the entire sub-tree starting at {@code rootFile}.
     *  Returns an empty list if any error prevents a complete traversal. */
    public ArrayList<DriveFile> collectFileTree(DriveFile rootFile) {
        ArrayList<DriveFile> result = new ArrayList<>();
        // All or nothing: a failure anywhere discards the partial list.
        if (!collectFiles(result, rootFile)) {
            result.clear();
        }
        return result;
    }

    /** Builds a map of {@code folder → list of children} for the entire sub-tree at {@code rootFile}.
     *  Returns an empty map if any error prevents a complete traversal. */
    public HashMap<DriveFile, ArrayList<DriveFile>> buildFileTree(DriveFile rootFile) {
        HashMap<DriveFile, ArrayList<DriveFile>> result = new HashMap<>();
        // All or nothing: a failure anywhere discards the partial map.
        if (!fillFileTree(result, rootFile)) {
            result.clear();
        }
        return result;
    }

    /** Returns the stored Intent, or {@code null} if none is set. */
    public Intent getIntent() {
        return intent;
    }

    /** Returns 0 if the Drive's limits permit a transfer of {@code size} bytes, otherwise a
     *  non-zero result-code constant for the exceeded limit. */
    public int quotaErrorCode(long size) {
        int result = 0;
        // The per-file limit is read from the drive's lastAccessed field, the quota from totalSize
        // and the usage from downloadedSize. A limit of 0 or less turns that check off. Example: a
        // limit of 1000 and a size of 1500 gives RESULT_CODE_UPLOAD_LIMIT. With limit 0, quota
        // 5000 and 4000 used, a size of 1500 makes 5500 and gives RESULT_CODE_QUOTA. The per-file
        // check runs first. The drive must be set, since it is dereferenced without a null check.
        if (drive.getLastAccessed() > 0 && size > drive.getLastAccessed()) {
            // File too big
            result = RESULT_CODE_UPLOAD_LIMIT;
        }
        else if (drive.getTotalSize() > 0 && (drive.getDownloadedSize() + size) > drive.getTotalSize()) {
            // Quota exceeded
            result = RESULT_CODE_QUOTA;
        }
        return result;
    }

    /** Wraps {@link #deleteFile(DriveFile)} and returns {@code true} if the result was
     *  {@link #RESULT_CODE_SUCCESS}, {@code false} otherwise. */
    public boolean deleteFileOk(DriveFile driveFile) {
        // resultCode is not reset before deleteFile, so the implementation must set it or an
        // earlier SUCCESS is reported. A null file gives false without a call.
        boolean result = false;
        if (driveFile != null) {
            deleteFile(driveFile);
            if (resultCode == RESULT_CODE_SUCCESS) {
                result = true;
            }
        }
        return result;
    }

    // -------------------------------------------------------------------------
    // Filtering
    // -------------------------------------------------------------------------

    /**
     * Returns a filtered list of children whose title contains the query string; with
     * {@code mediaOnly}, only audio and video files are kept.
     */
    protected ArrayList<DriveFile> filterByName(ArrayList<DriveFile> items, String query, boolean mediaOnly) {
        ArrayList<DriveFile> result = new ArrayList<>();
        // An empty query returns every item and ignores mediaOnly. Otherwise the match is a
        // case-insensitive substring, so "Song" matches "my_song.mp3". Lowercasing here uses the
        // default locale, unlike extensionCategory. Every title must be non-null.
        if (TextUtils.isEmpty(query)) {
            result.addAll(items);
        } else {
                String lowerQuery = query.toLowerCase();
                for (DriveFile file : items) {
                    // mediaOnly relies on the state set by resolveFileType.
                    if (mediaOnly && file.getState() != FILE_AUDIO && file.getState() != FILE_VIDEO) {
                        continue;
                    }
                    if (file.getTitle().toLowerCase().contains(lowerQuery)) {
                        result.add(file);
                    }
                }
        }
        return result;
    }

    // -------------------------------------------------------------------------
    // Default method stubs for optional operations.
    // -------------------------------------------------------------------------

    /**
     * Returns a page of files under {@code folder}. The default implementation returns an empty list.
     */
    public ArrayList<DriveFile> listPage(String pageToken, int offset, int pageSize, DriveFile folder, boolean recursive) {
        // The default returns an empty list, which callers cannot tell from an empty folder.
        return new ArrayList<>();
    }

    /** Returns a stream starting at {@code startOffset} bytes for resuming a download.
     *  The default implementation returns {@code null}. */
    public InputStream openFileStream(DriveFile driveFile, long startOffset) {
        // The default returns null, meaning this provider cannot resume.
        return null;
    }
}
