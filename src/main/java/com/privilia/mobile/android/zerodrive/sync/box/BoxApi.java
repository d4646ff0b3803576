/*
 * Talks to the Box REST API for one drive: it builds request URLs from path templates, attaches
 * the drive's access token through authHeaderList, and maps JSON replies onto DriveFile and Drive
 * objects. Most operations go through the base class's send helpers and then read getHttpStatus
 * and getResponseBody, so each request must finish before the next one reads those values. Success
 * is signalled by setResultCode(0), and most failure paths return early with the result code
 * untouched. Item ids live in DriveFile.getName, etags in getLocalPath, and folders are marked by
 * isPinned, all set in parseFile. Tokens come from fetchAccessToken, which either exchanges the
 * authorization code or refreshes.
 */
package com.privilia.mobile.android.zerodrive.sync.box;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.NetworkOnMainThreadException;
import android.text.TextUtils;

import com.privilia.mobile.android.zerodrive.auth.HttpMethod;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.util.MediaFileHelper;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;
import com.privilia.mobile.android.zerodrive.sync.AbstractDriveSync;
import com.privilia.mobile.android.zerodrive.sync.ProgressHttpEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoxApi extends AbstractDriveSync
{
    /**
     * Prefixes the upload host and its /api/2.0 base, so url must start with a slash; uploads go
     * to a different host from every other call.
     */
    private static String uploadUrl(String url)
    {
        return String.format("https://%s/api/2.0%s", "upload.box.com", url);
    }

    /**
     * Prefixes the main API host and the /2.0 base; every call except uploads and token requests
     * builds its URL here.
     */
    private static String apiUrl(String url)
    {
        return String.format("https://%s/2.0%s", "api.box.com", url);
    }

    /**
     * Fills the single %s in a path template with an item id; a template with no placeholder
     * ignores the id, and one with two placeholders throws MissingFormatArgumentException.
     */
    private static String format(String text, String id)
    {
        return String.format(text, id);
    }

    private static String authorizeQuery()
    {
        // The %% emits a literal percent sign, so the state parameter carries an already-encoded
        // equals sign between its key and the second value.
        return String.format("response_type=code&client_id=%s&state=security_token%%3D%s", "YOUR_BOX_CLIENT_ID", "YOUR_BOX_CLIENT_SECRET"
        );
    }

    public static String getTokenUrl()
    {
        return String.format("https://%s/api/oauth2/token", "app.box.com");
    }

    public static String getAuthorizeUrl()
    {
        return String.format("https://%s/api/oauth2/authorize?%s", "app.box.com", authorizeQuery());
    }

    /**
     * Set only while uploadFile runs, so that cancel can abort the POST in progress; uploadFile
     * clears it in its finally block.
     */
    private HttpPost uploadRequest;

    /**
     * 注释：上传文件方法
     */
    @Override
    public void uploadFile(DriveFile parent, DriveFile to)
    {
        // Reads the bytes of parent from its own drive and posts them as a new file into the
        // folder to, whose id is to.getName(). A missing file, drive or stream ends the call with
        // no result code set.
        if (parent == null || to == null)
        {
            return;
        }

        Drive driveFrom = parent.getDrive();
        if (driveFrom == null)
        {
            return;
        }

        Drive driveTo = to.getDrive();
        if (driveTo == null)
        {
            return;
        }
        InputStream input = driveFrom.getSyncState().openFile(parent);
        if (input == null)
        {
            return;
        }

        reportProgress((float)(-1.0));
        // The upload path comes from a template picked by drive type and code 0x64 and is used as
        // is, with no id filled in, because the target folder is sent in the multipart attributes
        // instead.
        String url = uploadUrl(buildThumbnailKey(driveTo.getType(), 0x64));
        HttpClient client = new DefaultHttpClient();
        uploadRequest = new HttpPost(url);
        ArrayList<Header> headers = authHeaderList(driveTo.getHashValue());

        for (Header header : headers)
        {
            uploadRequest.setHeader(header);
        }

        // JSONObject.quote adds the surrounding quotes and escapes the title, while the folder id
        // is inserted raw between literal quotes.
        String metaJson = String
            .format("{\"name\":%s, \"parent\":{\"id\":\"%s\"}}", JSONObject.quote(parent.getTitle()),
                to.getName());

        // UTF-8 is a required charset on every Java platform, so the empty catch is not expected
        // to run.
        StringBody meta = null;
        try
        {
            meta = new StringBody(metaJson, Charset.forName("UTF-8"));
        }
        catch (UnsupportedEncodingException e1)
        {
        }

        // A timestamp serves as the multipart field name of the file part; the file's title is
        // sent as that part's filename.
        String boundary = StorageUtils.currentTimestamp();
        HttpEntity httpEntity = MultipartEntityBuilder.create().setCharset(Charset.forName("UTF-8"))
            .addPart("attributes", meta).addBinaryBody(boundary, input, ContentType.DEFAULT_BINARY,
                parent.getTitle()).build();
        // Wraps the multipart body so that progress values from the wrapper reach reportProgress.
        ProgressHttpEntity entity = new ProgressHttpEntity(httpEntity, parent.getModifiedTime(), new ProgressHttpEntity.ProgressListener()
        {
            @Override
            public void onProgress(float value)
            {
                reportProgress(value);
            }
        });
        uploadRequest.setEntity(entity);
        currentRequest = uploadRequest;
        try
        {
            HttpResponse response = client.execute(uploadRequest);
            StatusLine status = response.getStatusLine();

            // Only 201 with a readable body sets success. Other statuses have their body consumed
            // so the connection is released, and exceptions are printed without changing the
            // result code.
            if (status.getStatusCode() == 201)
            {
                String responseText = EntityUtils.toString(response.getEntity());
                if (responseText != null)
                {
                    setResultCode(0);
                }
            }
            else
            {
                EntityUtils.consume(response.getEntity());
            }
        }
        catch (ClientProtocolException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Clearing the field first stops cancel from aborting a finished request. The client
            // is created anew for each upload, so its connection manager is shut down here every
            // time.
            uploadRequest = null;
            try
            {
                input.close();
            }
            catch (IOException e)
            {
            }
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * 注释：解析文件
     */
    private DriveFile parseFile(DriveFile parent, JSONObject obj)
    {
        // Starts from a clone of parent's info, so values the reply lacks keep the parent's, then
        // overwrites them from the Box item JSON.
        DriveFile file = super.cloneFileInfo(parent);
        file.setPinned(false);
        String type = super.getStringField(obj, "type");
        String id = super.getStringField(obj, "id");
        String title = super.getStringField(obj, "name");
        int size = super.getIntField(obj, "size");
        long modified = super.getTimeField(obj, "modified_at", "yyyy-MM-dd'T'HH:mm:ssZ");
        String hash = super.getStringField(obj, "etag");

        // isPinned marks folders; renameFile, moveFile, copyFile and deleteFile pick the folder or
        // file endpoint from it.
        file.setPinned("folder".equalsIgnoreCase(type));
        file.setTitle(title);
        // The Box id becomes the name, which the other methods put into URLs and parent payloads.
        file.setName(id);
        file.setModifiedTime(size);
        // The etag is kept in localPath, where rename, move and delete read it back for their
        // If-Match header.
        file.setLocalPath(hash);

        file.setSize(modified);
        AbstractDriveSync.resolveFileType(file);
        //get URL for download file.
        JSONObject shared = super.getObjectField(obj, "shared_link");
        // Items without a shared link keep whatever shareUrl, cached and preview values were copied
        // from parent.
        if (shared != null)
        {
            String url = super.getStringField(shared, "url");
            file.setShareUrl(url);
            // cached is true only when the shared link has a non-empty url.
            file.setCached(!TextUtils.isEmpty(url));
            file.setPreviewUrl(super.getStringField(shared, "download_url"));
        }

        switch (file.getState())
        {
            case 2:
                file.setFavorite(true);
                break;
            case 4:
                file.setFavorite(true);
                break;
        }
        return file;
    }

    /**
     * Requests the item's content without following redirects, so that the Location header of a
     * 302 reply can be returned as the direct download URL. Any other status, or a reply with no
     * Location header, gives null, and the header name is matched case-sensitively.
     */
    private String getDownloadUrl(DriveFile parent, ArrayList<Header> headers)
    {
        Drive drive = parent.getDrive();
        if (drive == null)
        {
            return null;
        }
        super.requestFollowRedirects(
            apiUrl(format(buildThumbnailKey(drive.getType(), 0x5a), parent.getName())),
            HttpMethod.GET.toString(), headers, false);

        int status = super.getHttpStatus();
        if (status == 302)
        {
            Header[] responsHeader = super.getResponseHeaders();
            if (responsHeader != null)
            {
                for (Header header : responsHeader)
                {
                    if ("Location".equals(header.getName()))
                    {
                        return header.getValue();
                    }
                }
            }
        }

        return null;
    }

    /**
     * 注释：下载缩略图
     */
    @Override
    public boolean fetchThumbnail(DriveFile parent)
    {
        // Requests a PNG thumbnail of at least 128 by 128 pixels, scales it to thumbWidth by
        // thumbHeight and saves it. It returns false when the drive is missing or no bitmap comes
        // back, and parent must not be null.
        Drive drive = parent.getDrive();
        if (drive == null)
        {
            return false;
        }
        String url = apiUrl(format("/files/%s/thumbnail.png?min_height=128&min_width=128", parent.getName()));
        ArrayList<Header> headers = authHeaderList(drive.getHashValue());
        Bitmap thumb = fetchBitmap(url, headers);
        if (thumb == null)
        {
            return false;
        }
        StorageUtils.saveScaledThumbnail(parent, thumb, thumbWidth, thumbHeight);
        return true;
    }

    @Override
    public void signIn()
    {
    }

    /**
     * 注释：复制文件
     */
    @Override
    public void copyFile(DriveFile from, DriveFile to)
    {
        // The token and the URL template come from the destination's drive, not from the source
        // item's drive.
        Drive drive = to.getDrive();
        if (drive == null)
        {
            return;
        }

        String url;
        // Folders and files use separate copy templates (codes 0x47 and 0x48). Both post the
        // destination folder id, and either 200 or 201 counts as success.
        if (from.isPinned())
        {
            url = apiUrl(format(buildThumbnailKey(drive.getType(), 0x47), from.getName()));
        }
        else
        {
            url = apiUrl(format(buildThumbnailKey(drive.getType(), 0x48), from.getName()));
        }

        ArrayList<Header> headers = authHeaderList(drive.getHashValue());
        String payload = String.format("{\"parent\": {\"id\" : \"%s\"}}", to.getName());
        super.sendPostString(url, payload, headers);
        int status = super.getHttpStatus();

        switch (status)
        {
            case 200:
                setResultCode(0);
                break;
            case 201:
                setResultCode(0);
                break;
        }
    }

    /**
     * 注释：列出子文件目录
     */
    @Override
    public ArrayList<DriveFile> listChildren(DriveFile parent)
    {
        // Lists the folder whose id is parent.getName(). A missing drive or any status other than
        // 200 returns an empty list with no result code set.
        ArrayList<DriveFile> files = new ArrayList<DriveFile>();
        Drive drive = parent.getDrive();

        if (drive == null)
        {
            return files;
        }

        String url = apiUrl(format(buildThumbnailKey(drive.getType(), 0x14), parent.getName()));
        ArrayList<Header> headers = authHeaderList(drive.getHashValue());
        super.sendGet(url, headers);

        int status = super.getHttpStatus();
        switch (status)
        {
            case 200:
                break;
            default:
                return files;
        }

        String response = super.getResponseBody();
        try
        {
            // A JSONException part way through keeps the children parsed so far but skips
            // setResultCode, so a caller can receive a partial list.
            JSONObject obj = new JSONObject(response);
            JSONArray folder = obj.getJSONArray("entries");

            int total = folder.length();

            for (int i = 0; i < total; ++i)
            {
                JSONObject child = folder.getJSONObject(i);
                DriveFile file = parseFile(parent, child);

                if (file != null)
                {
                    // Each child is tied to the listing drive after parsing.
                    file.setDrive(drive);
                    files.add(file);
                }
            }

            setResultCode(0);
        }
        catch (JSONException e)
        {
        }
        return files;
    }

    @Override
    public ArrayList<DriveFile> listPage(String keyword, int pos, int size, DriveFile folder,
        boolean isApppended)
    {
        ArrayList<DriveFile> files = new ArrayList<DriveFile>();
        Drive drive = super.getDrive();

        if (drive == null)
        {
            return files;
        }

        // A starred folder is not used as a search scope, so the search is then not limited to any
        // folder.
        String parent = null;
        if (folder != null && !folder.isStarred())
        {
            parent = folder.getName();
        }

        // The keyword is URL-encoded, and pos and size become the offset and limit query
        // parameters.
        String query = String.format("/search?query=%s&offset=%d&limit=%d", Uri.encode(keyword), pos, size);

        if (parent != null)
        {
            query = String.format("%s&ancestor_folder_ids=%s", query, parent);
        }

        // When isApppended is set, results are limited to the extensions that MediaFileHelper
        // joins with commas.
        if (isApppended)
        {
            query = String.format("%s&file_extensions=%s", query,
                MediaFileHelper.joinExtensions(","));
        }

        String url = apiUrl(query);
        ArrayList<Header> headers = authHeaderList(drive.getHashValue());
        super.sendGet(url, headers);

        int status = super.getHttpStatus();
        if (status == 200)
        {
            String response = super.getResponseBody();

            try
            {
                JSONObject obj = new JSONObject(response);
                JSONArray folder2 = obj.getJSONArray("entries");

                int total = folder2.length();

                for (int i = 0; i < total; ++i)
                {
                    JSONObject child = folder2.getJSONObject(i);
                    // Search hits are parsed with no parent to clone from, and this method does
                    // not give them a drive.
                    DriveFile file = parseFile(null, child);

                    if (file != null)
                    {
                        files.add(file);
                    }
                }

                setResultCode(0);
            }
            catch (JSONException e)
            {
            }
        }

        // A full page means more may follow. With size 20 and 20 hits, pending becomes true and
        // position grows by 20; with 7 hits, pending is false. A failed request adds nothing, so
        // position stays the same and pending is false unless size is 0.
        drive.setPending(files.size() == size);
        drive.setPosition(drive.getPosition() + files.size());
        return files;
    }

    /**
     * 注释：获取账户信息
     */
    @Override
    public void loadAccount()
    {
        // Reads the current user's account; nothing on the drive changes unless the status is 200
        // and the body parses.
        Drive drive = super.getDrive();

        if (drive == null)
        {
            return;
        }

        String url = apiUrl(buildThumbnailKey(drive.getType(), 0x07));
        //创建链接请求头
        ArrayList<Header> headers = authHeaderList(drive.getHashValue());
        super.sendGet(url, headers);

        int status = super.getHttpStatus();

        switch (status)
        {
            case 200:
                break;
            default:
                return;
        }

        String response = super.getResponseBody();
        try
        {
            JSONObject obj = new JSONObject(response);

            //获取登录名
            String login = super.getStringField(obj, "login");
            String name = super.getStringField(obj, "name");
            long totalSize = super.getLongField(obj, "space_amount");
            long usedSize = super.getLongField(obj, "space_used");
            long maxUploadSize = super.getLongField(obj, "max_upload_size");
            // The login becomes the remote id, space_used and space_amount fill the downloaded and
            // total sizes, and max_upload_size is stored through setLastAccessed.
            super.getDrive().setRemoteId(login);
            super.getDrive().setName(name);
            super.getDrive().setDownloadedSize(usedSize);
            super.getDrive().setTotalSize(totalSize);
            super.getDrive().setLastAccessed(maxUploadSize);

            setResultCode(0);
        }
        catch (JSONException e)
        {
        }
    }

    /**
     * 注释：重命名文件，分为文件重命名和目录重命名
     */
    @Override
    public void renameFile(DriveFile parent, String newName)
    {
        // Folders and files have separate rename endpoints, chosen by isPinned as parseFile set
        // it.
        if (parent.isPinned())
        {
            renameFolder(parent, newName);
        }
        else
        {
            renameFileItem(parent, newName);
        }
    }

    /**
     * 注释：文件重命名
     */
    private void renameFileItem(DriveFile parent, String newName)
    {
        Drive drive = parent.getDrive();
        if (drive == null)
        {
            return;
        }

        String url = apiUrl(format(buildThumbnailKey(drive.getType(), 0x3e), parent.getName()));

        ArrayList<Header> headers = authHeaderList(drive.getHashValue());
        // If-Match carries the etag from parseFile, so under HTTP conditional-request rules the
        // server can refuse the rename if the file changed after it was listed; only 200 sets
        // success.
        headers.add(new BasicHeader("If-Match", parent.getLocalPath()));
        // quote escapes the new name, so quotes or backslashes in it cannot break the JSON body.
        String payload = String.format("{\"name\" : %s}", JSONObject.quote(newName));
        super.sendPutString(url, payload, headers);

        int status = super.getHttpStatus();
        switch (status)
        {
            case 200:
                setResultCode(0);
                break;
        }
    }

    /**
     * 注释：目录重命名
     */
    private void renameFolder(DriveFile parent, String newName)
    {
        Drive drive = parent.getDrive();
        if (drive == null)
        {
            return;
        }
        // Same request as renameFileItem, but with the folder template. Only 200 counts as success.
        String url = apiUrl(format(buildThumbnailKey(drive.getType(), 0x3d), parent.getName()));

        ArrayList<Header> headers = authHeaderList(drive.getHashValue());
        headers.add(new BasicHeader("If-Match", parent.getLocalPath()));
        String payload = String.format("{\"name\" : %s}", JSONObject.quote(newName));
        super.sendPutString(url, payload, headers);

        int status = super.getHttpStatus();
        switch (status)
        {
            case 200:
                setResultCode(0);
                break;
        }
    }

    /**
     * 注释：移动文件
     */
    @Override
    public void moveFile(DriveFile from, DriveFile to)
    {
        // isPinned picks between the folder and file move templates, as it does for rename.
        if (from.isPinned())
        {
            moveFolder(from, to);
        }
        else
        {
            moveFileItem(from, to);
        }
    }

    private void moveFileItem(DriveFile from, DriveFile to)
    {
        Drive drive = from.getDrive();
        if (drive == null)
        {
            return;
        }
        String url = apiUrl(format(buildThumbnailKey(drive.getType(), 0x52), from.getName()));

        ArrayList<Header> headers = authHeaderList(drive.getHashValue());
        // The etag guard and the raw destination id in the body work as in the rename requests;
        // only 200 counts as success.
        headers.add(new BasicHeader("If-Match", from.getLocalPath()));
        String payload = String.format("{\"parent\": {\"id\" : \"%s\"}}", to.getName());
        super.sendPutString(url, payload, headers);

        int status = super.getHttpStatus();
        switch (status)
        {
            case 200:
                setResultCode(0);
                break;
        }

    }

    private void moveFolder(DriveFile from, DriveFile to)
    {
        Drive drive = from.getDrive();
        if (drive == null)
        {
            return;
        }
        // Same as moveFileItem, but with the folder template. to.getName() is the destination folder
        // id.
        String url = apiUrl(format(buildThumbnailKey(drive.getType(), 0x51), from.getName()));

        ArrayList<Header> headers = authHeaderList(drive.getHashValue());
        headers.add(new BasicHeader("If-Match", from.getLocalPath()));
        String payload = String.format("{\"parent\": {\"id\" : \"%s\"}}", to.getName());

        super.sendPutString(url, payload, headers);
        int status = super.getHttpStatus();
        switch (status)
        {
            case 200:
                setResultCode(0);
                break;
        }

    }

    @Override
    public void loadDownloadLink(DriveFile parent)
    {
        Drive drive = parent.getDrive();
        if (drive == null)
        {
            return;
        }
        ArrayList<Header> headers = authHeaderList(drive.getHashValue());

        // Resolves the redirect target through getDownloadUrl and stores it on the file; an empty
        // or missing URL leaves both the file and the result code unchanged.
        String url = getDownloadUrl(parent, headers);
        if (!TextUtils.isEmpty(url))
        {
            parent.setDownloadUrl(url);
            super.setResultCode(0);
        }
    }

    /**
     * 注释：删除文件
     */
    @Override
    public void deleteFile(DriveFile parent)
    {
        Drive drive = parent.getDrive();
        if (drive == null)
        {
            return;
        }

        String url;
        // Folder and file deletions use different templates. The If-Match etag makes the delete
        // conditional on the item being unchanged, and this method sets no result code itself.
        if (parent.isPinned())
        {
            url = apiUrl(format(buildThumbnailKey(drive.getType(), 0x33), parent.getName()));
        }
        else
        {
            url = apiUrl(format(buildThumbnailKey(drive.getType(), 0x34), parent.getName()));
        }

        ArrayList<Header> headers = authHeaderList(drive.getHashValue());
        headers.add(new BasicHeader("If-Match", parent.getLocalPath()));
        super.sendDelete(url, headers);
    }

    @Override
    public InputStream openFile(DriveFile parent)
    {
        // Position 0 adds no Range header, so the stream covers the whole file.
        return openFileStream(parent, 0);
    }

    @Override
    public InputStream openFileStream(DriveFile parent, long pos)
    {
        Drive drive = parent.getDrive();
        if (drive == null)
        {
            return null;
        }
        ArrayList<Header> headers = authHeaderList(drive.getHashValue());
        // A positive pos adds a Range header from the base class, and the same header list is sent
        // both to resolve the redirect and to open the stream.
        if (pos > 0)
        {
            headers.add(rangeHeader(pos));
        }

        String url = getDownloadUrl(parent, headers);

        return openGetStream(url, headers);
    }

    @Override
    public DriveFile createFolder(DriveFile parent, String title)
    {
        Drive drive = parent.getDrive();

        if (drive == null)
        {
            return null;
        }
        // Posts the new name and the parent id, then parses the created folder's JSON with parent
        // as the clone template.
        String url = apiUrl(format(buildThumbnailKey(drive.getType(), 0x1e), parent.getName()));
        ArrayList<Header> headers = authHeaderList(drive.getHashValue());
        String payload = String
            .format("{\"name\":%s, \"parent\": {\"id\": \"%s\"}}", JSONObject.quote(title), parent.getName());
        super.sendPostString(url, payload, headers);

        String response = super.getResponseBody();
        int status = super.getHttpStatus();
        switch (status)
        {
            case 200:
            case 201:
                break;
            default:
                return null;
        }

        // The body is read before the status check. Success is set for 200 or 201 even when the
        // body fails to parse, in which case null is returned.
        DriveFile file = null;
        try
        {
            JSONObject obj = new JSONObject(response);

            file = parseFile(parent, obj);
        }
        catch (JSONException exception)
        {
        }
        setResultCode(0);
        return file;
    }

    /**
     * Exchanges the stored refresh token for a new token pair. A status of 400, 401 or 403 sets
     * result code 8, any other non-200 status returns with the result code unchanged, and a 200
     * body goes to extensionCategory.
     */
    private void mimeCategory(String token)
    {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("grant_type", "refresh_token"));
        params.add(new BasicNameValuePair("refresh_token", token));
        params.add(new BasicNameValuePair("client_id", "YOUR_BOX_CLIENT_ID"));
        params.add(new BasicNameValuePair("client_secret", "YOUR_BOX_CLIENT_SECRET"));

        super.sendPostForm(getTokenUrl(), params, null);
        int status = super.getHttpStatus();
        switch (status)
        {
            case 200:
                break;
            case 400:
            case 401:
            case 403:
                super.setResultCode(8);
                return;
            default:
                return;
        }

        String response = super.getResponseBody();
        extensionCategory(response);
    }

    /**
     * Both access_token and refresh_token must be present. getString throws when either one is
     * missing, and the catch then leaves the drive and the result code untouched; an empty
     * response returns at once.
     */
    private void extensionCategory(String response)
    {
        if (StorageUtils.isEmpty(response))
        {
            return;
        }
        try
        {
            JSONObject obj = new JSONObject(response);
            String accessToken = obj.getString("access_token");
            String refreshToken = obj.getString("refresh_token");

            // The access token goes into hashValue, which every request passes to authHeaderList.
            // The refresh token goes into albumId, which fetchAccessToken checks.
            super.getDrive().setHashValue(accessToken);
            super.getDrive().setAlbumId(refreshToken);

            setResultCode(0);
            return;
        }
        catch (JSONException e)
        {
        }
    }

    /**
     * Exchanges the authorization code, which BoxAuthData.handleCallback stored as the drive's
     * ownerId, for the first token pair; any status other than 200 returns silently.
     */
    private void requestToken()
    {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("grant_type", "authorization_code"));
        params.add(new BasicNameValuePair("code", super.getDrive().getOwnerId()));
        params.add(new BasicNameValuePair("client_id", "YOUR_BOX_CLIENT_ID"));
        params.add(new BasicNameValuePair("client_secret", "YOUR_BOX_CLIENT_SECRET"));
        super.sendPostForm(getTokenUrl(), params, null);

        int status = super.getHttpStatus();
        switch (status)
        {
            case 200:
                break;
            default:
                return;
        }

        String response = super.getResponseBody();
        extensionCategory(response);
    }

    /**
     * 注释：获取或刷新访问令牌
     */
    @Override
    public void fetchAccessToken()
    {
        // An empty albumId means no refresh token has been stored yet, so the authorization code
        // is used; otherwise the refresh grant runs.
        String token = super.getDrive().getAlbumId();
        if (StorageUtils.isEmpty(token))
        {
            requestToken();
        }
        else
        {
            mimeCategory(token);
        }
    }

    /**
     * 注释：创建共享链接
     */
    @Override
    public void shareFile(DriveFile parent)
    {
        Drive drive = parent.getDrive();
        if (drive == null) return;

        String url = apiUrl(format(buildThumbnailKey(drive.getType(),0x6e),parent.getName()));

        StringEntity entity;
        try
        {
            // Creates an open shared link on the item. The link URL is stored in shareUrl and marks the
            // file as cached.
            entity = new StringEntity("{\"shared_link\": {\"access\": \"open\"}}");
        }
        catch (UnsupportedEncodingException xe)
        {
            return;
        }

        ArrayList<Header> headers = authHeaderList(drive.getHashValue());
        super.sendPut(url, entity, headers);
        int status = super.getHttpStatus();
        switch (status)
        {
            case 200:
                break;
            default:
                return;
        }

        String response = super.getResponseBody();
        try
        {
            JSONObject obj = new JSONObject(response);
            JSONObject shared = super.getObjectField(obj, "shared_link");

            // A non-empty link url is copied to shareUrl and marks the file cached, as parseFile
            // does for listed items.
            String url2 = super.getStringField(shared, "url");
            if (!TextUtils.isEmpty(url2))
            {
                parent.setShareUrl(url2);
                parent.setCached(true);
                setResultCode(0);
            }
        }
        catch (JSONException e2)
        {
        }
    }

    @Override
    public void loadQuota()
    {
    }

    @Override
    public void cancel()
    {
        // The base cancel runs first. The upload field is copied to a local so that uploadFile's
        // finally block cannot null it between the check and the abort, and a
        // NetworkOnMainThreadException from abort is swallowed.
        super.cancel();
        try
        {
            HttpPost request = uploadRequest;
            if (request != null)
            {
                request.abort();
            }
        }
        catch (NetworkOnMainThreadException e)
        {
        }
    }
}
