/*
 * Carries out Yandex Disk REST calls for a drive. Each operation gets a path from
 * buildThumbnailKey with the drive type and an API id, adds a query through buildUrl, and takes
 * headers from the drive's YandexDiskAuthData after copying the token from the drive's hash value.
 * It then sends one request and reads the reply from the base class's shared status and body. A
 * result code of 0 marks success and is set only on the success paths. Operations answered with an
 * href and method are followed by pollOperation, which sets the code back to 1 if the operation
 * reports failure. Listing replies become DriveFile objects through parseFile.
 */
package com.privilia.mobile.android.zerodrive.sync.yandex;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.privilia.mobile.android.zerodrive.auth.PercentEncoder;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.sync.AbstractDriveSync;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YandexDiskSync extends AbstractDriveSync {
	/**
	 * Each id is combined with the drive type in buildThumbnailKey to look up the path for one
	 * request.
	 */
	private static final int API_PROFILE_USER = 7;
	private static final int API_DISK_QUOTA = 8;
	private static final int API_LIST_DIR = 20;
	private static final int API_CREATE_FOLDER = 30;
	private static final int API_DELETE_FILE = 50;
	private static final int API_RENAME_FILE = 60;
	private static final int API_COPY_FILE = 70;
	private static final int API_MOVE_FILE = 80;
	private static final int API_DOWNLOAD_FILE = 90;
	private static final int API_UPLOAD_FILE = 100;
	private static final int API_PUBLISH_FILE = 110;
	private static final int API_DOWNLOAD_PUBLIC_FILE = 114;
	private static final int API_PUBLIC_FILE_INFO = 120;
	
	// Repeats the operation request until it reports success, fails or the sync is cancelled.
	private void pollOperation(String url, String method, ArrayList<Header> headers) {
		// If the url or method is empty, nothing is polled and the result code stays as it was.
		if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(method)) {
			while (!cancelled) {
				// Each pass sends the same headers again, with no pause between passes.
				super.requestSimple(url, method, headers);

				if (super.getHttpStatus() == HttpURLConnection.HTTP_OK) {
					JSONObject json = readJsonBody();
					String status = super.getStringField(json, "status");
					String path = super.getStringField(json, "path");

					// Polling ends on a "success" or "failed" status or a non-empty "path";
					// "failed" sets the result code to 1. Any non-200 reply also ends it, and the
					// result code is left as it was.
					if ("failed".equalsIgnoreCase(status)) {
						super.setResultCode(1);
						break;
					}
					if ("success".equalsIgnoreCase(status)
							|| !TextUtils.isEmpty(path)) {
						break;
					}
				} else {
					break;
				}
			}
		}
	}

	/**
	 * Returns null for an empty body or one that does not parse as a JSON object, so callers never
	 * see the JSONException.
	 */
	private JSONObject readJsonBody() {
		JSONObject json = null;
		String body = super.getResponseBody();
		try {
			if (!TextUtils.isEmpty(body)) {
				json = new JSONObject(body);
			}
		} catch (JSONException e) {
		}
		return json;
	}

	private String mimeCategory(String command) {
		return String.format("https://%s/%s/%s",
			"cloud-api.yandex.net", "v1", command);
	}

	/**
	 * The cast throws ClassCastException if the drive's tag is not a YandexDiskAuthData. The token
	 * is reloaded from the drive's hash value on every call, so a token stored by handleCallback
	 * reaches later requests.
	 */
	private ArrayList<Header> buildAuthHeaders(Drive drive) {
		YandexDiskAuthData authData = (YandexDiskAuthData) drive.getTag();
		authData.setToken(drive.getHashValue());
		return authData.buildHeaders(true, true);
	}

	private DriveFile parseFile(DriveFile parent, JSONObject json) {
		// Starts from cloneFileInfo's copy of the parent, then fills in this item's fields. The
		// API path becomes the name and the display name becomes the title.
		DriveFile file = super.cloneFileInfo(parent);
		String type = super.getStringField(json, "type");
		String path = super.getStringField(json, "path");
		String name = super.getStringField(json, "name");
		long modified = super.getTimeField(json, "modified", "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
		String mimeType = super.getStringField(json, "mime_type");
		long size = super.getLongField(json, "size");
		String preview = super.getStringField(json, "preview");
		String publicUrl = super.getStringField(json, "public_url");
		String publicKey = super.getStringField(json, "public_key");
		file.setName(path);
		file.setTitle(name);
		file.setModifiedTime(size);
		// An item counts as a directory, and is marked pinned, only when its type is "dir",
		// compared without regard to case.
		file.setPinned("dir".equalsIgnoreCase(type));
		file.setSize(modified);
		file.setThumbnailUrl(mimeType);
		// Called only after the fields above are set on the file.
		resolveFileType(file);

		// The preview link is what fetchThumbnail later fetches as a thumbnail.
		if (!TextUtils.isEmpty(preview)) {
			file.setFavorite(true);
			file.setWebLink(preview);
		}
		// The public URL kept in shareUrl, and public_key kept in local path, select the public branch
		// in buildFileHeaders and feed loadPublicFile.
		if (!TextUtils.isEmpty(publicUrl)) {
			file.setCached(true);
			file.setShareUrl(publicUrl);
		}
		// Set unconditionally, unlike the preview and the public URL, so whatever getStringField
		// returns replaces the value cloned from the parent.
		file.setLocalPath(publicKey);
		return file;
	}

	private String buildUrl(String command, String query) {
		return TextUtils.isEmpty(query) ? 
				mimeCategory(command) : 
				String.format("https://%s/%s/%s?%s",
				"cloud-api.yandex.net", "v1", command, query);
	}

	@Override
	public void signIn() {
	}

	@Override
	public void loadAccount() {
		Drive drive = super.getDrive();
		ArrayList<Header> headers = buildAuthHeaders(drive);
		// This value is used as the full request address and is not passed through buildUrl.
		String url = super.buildThumbnailKey(drive.getType(), API_PROFILE_USER);
		if (!TextUtils.isEmpty(url)) {
			super.sendGet(url, headers);
			int statusCode = super.getHttpStatus();
			String body = super.getResponseBody();
			// Any status other than 200, or a body that is not JSON, leaves the result code
			// untouched.
			switch (statusCode) {
				case HttpURLConnection.HTTP_OK:
					try {
						JSONObject json = new JSONObject(body);
						String uid = super.getStringField(json, "login");
						// Only a non-empty login counts as success. It becomes remoteId, which
						// makes the drive's isDeleted return true, and real_name becomes the drive
						// name when present, otherwise the login is used.
						if (!TextUtils.isEmpty(uid)) {
							String realName = super.getStringField(json, "real_name");
							String name = TextUtils.isEmpty(realName) ? uid : realName;
							drive.setRemoteId(uid);
							drive.setName(name);
							super.setResultCode(0);
						}
					} catch (JSONException e) {
					}
					break;
			}
		}
	}

	@Override
	public void loadQuota() {
		Drive drive = super.getDrive();
		ArrayList<Header> headers = buildAuthHeaders(drive);
		// Unlike loadAccount, the looked-up value is wrapped in the API base address.
		String url = mimeCategory(super.buildThumbnailKey(drive.getType(), API_DISK_QUOTA));
		super.sendGet(url, headers);
		int statusCode = super.getHttpStatus();
		String body = super.getResponseBody();
		switch (statusCode) {
			case HttpURLConnection.HTTP_OK:
				try {
					JSONObject json = new JSONObject(body);
					long total = super.getLongField(json, "total_space");
					long used = super.getLongField(json, "used_space"); 
					// Used space is stored through setDownloadedSize and the total through
					// setTotalSize.
					drive.setDownloadedSize(used);
					drive.setTotalSize(total);
					super.setResultCode(0);
				} catch (JSONException e) {
				}
				break;
		}
	}

	@Override
	public InputStream openFile(DriveFile file) {
		// Reads from the start by passing offset 0 to openFileStream.
		return openFileStream(file, 0);
	}

	@Override
	public void deleteFile(DriveFile file) {
		Drive drive = file.getDrive();
		ArrayList<Header> headers = buildAuthHeaders(drive);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("path", file.getName());
		String query = super.buildQuery(params, true);
		String url = buildUrl(super.buildThumbnailKey(drive.getType(), API_DELETE_FILE), query);
		super.requestSimple(url, "DELETE", headers);
		
		// A 202 reply means the delete is queued, and the returned href is polled. A 204 reply
		// means it finished at once. Any other status leaves the result code unchanged.
		switch (super.getHttpStatus()) {
			case HttpURLConnection.HTTP_ACCEPTED:
				// Set before polling; a "failed" operation status sets it back to 1.
				super.setResultCode(0);
				JSONObject json = readJsonBody();
				String operationLink = super.getStringField(json, "href");
				String operationMethod = super.getStringField(json, "method");
				pollOperation(operationLink, operationMethod, headers);
				break;

			case HttpURLConnection.HTTP_NO_CONTENT:
				super.setResultCode(0);
				break;
		}
	}

	@Override
	public void uploadFile(DriveFile file, DriveFile parent) {
		Drive drive = parent.getDrive();
		ArrayList<Header> headers = buildAuthHeaders(drive);
		HashMap<String, String> params = new HashMap<String, String>();
		String name;
		// A starred parent is treated as the root, so title a.txt gives /a.txt. Otherwise the
		// parent's path is prefixed, so parent /docs gives /docs/a.txt.
		if (parent.isStarred()) {
			name = String.format("/%s", file.getTitle());
		} else {
			name = String.format("%s/%s", parent.getName(), file.getTitle());
		}
		params.put("path", name);
		String query = super.buildQuery(params, true);
		String url = buildUrl(super.buildThumbnailKey(drive.getType(), API_UPLOAD_FILE), query);
		// This first GET only asks for an upload link. The content then goes to the returned href
		// using the returned method.
		super.sendGet(url, headers);
		int statusCode = super.getHttpStatus();
		String body = super.getResponseBody();

		if (statusCode == HttpURLConnection.HTTP_OK) {
			try {
				JSONObject json = new JSONObject(body);
				String uploadUrl = super.getStringField(json, "href");
				String method = super.getStringField(json, "method");
				if (!TextUtils.isEmpty(uploadUrl) && !TextUtils.isEmpty(method)) {
					Drive srcDrive = file.getDrive();
					if (srcDrive != null) {
						AbstractDriveSync driveSync = srcDrive.getSyncState();
						// The source is read through its own drive's sync object, so a file from
						// any drive type can be uploaded.
						InputStream inStream = driveSync.openFile(file);
						if (inStream != null) {
							long length = file.getModifiedTime();
							// Success needs the byte count returned by uploadStream to equal the
							// length read from the file, and a shorter count leaves the result
							// code unchanged. The stream is closed in either case.
							if (super.uploadStream(uploadUrl, method, headers, inStream, length, true) == length) {
								super.setResultCode(0);
							}
							try {
								inStream.close();
							} catch (Exception e) {
							}
						}
					}
				}
			} catch (JSONException e) {
			}
		}
	}

	@Override
	public void moveFile(DriveFile file, DriveFile parent) {
		Drive drive = parent.getDrive();
		ArrayList<Header> headers = buildAuthHeaders(drive);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("from", file.getName());
		String name;
		// Unlike uploadFile and createFolder, the root is detected by the name "/" and not by the
		// starred flag.
		if ("/".equals(parent.getName())) {
			name = String.format("/%s", file.getTitle());
		} else {
			name = String.format("%s/%s", parent.getName(), file.getTitle());
		}
		params.put("path", name);
		String query = super.buildQuery(params, true);
		String url = buildUrl(super.buildThumbnailKey(drive.getType(), API_MOVE_FILE), query);
		// The move is a POST with no body and both paths in the query. A 201 or 202 reply counts
		// as success, and any operation link it returns is then polled.
		super.sendPostString(url, null, headers);
		
		switch (super.getHttpStatus()) {
			case HttpURLConnection.HTTP_CREATED:
			case HttpURLConnection.HTTP_ACCEPTED:
				super.setResultCode(0);
				JSONObject json = readJsonBody();
				String operationLink = super.getStringField(json, "href");
				String method = super.getStringField(json, "method");
				pollOperation(operationLink, method, headers);
				break;
		}
	}

	@Override
	public void copyFile(DriveFile file, DriveFile parent) {
		Drive drive = parent.getDrive();
		ArrayList<Header> headers = buildAuthHeaders(drive);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("from", file.getName());
		String name;
		if ("/".equals(parent.getName())) {
			name = String.format("/%s", file.getTitle());
		} else {
			name = String.format("%s/%s", parent.getName(), file.getTitle());
		}
		params.put("path", name);
		String query = super.buildQuery(params, true);
		String url = buildUrl(super.buildThumbnailKey(drive.getType(), API_COPY_FILE), query);
		// Built the same way as moveFile's request; only the API id differs.
		super.sendPostString(url, null, headers);
		
		switch (super.getHttpStatus()) {
			case HttpURLConnection.HTTP_CREATED:
			case HttpURLConnection.HTTP_ACCEPTED:
				super.setResultCode(0);
				JSONObject json = readJsonBody();
				String operationLink = super.getStringField(json, "href");
				String method = super.getStringField(json, "method");
				pollOperation(operationLink, method, headers);
				break;
		}
	}

	@Override
	public boolean fetchThumbnail(DriveFile file) {
		boolean ok = false;
		Drive drive = file.getDrive();
		ArrayList<Header> headers = buildAuthHeaders(drive);
		// Fetches the preview link that parseFile stored in webLink, sending the auth headers. The
		// bitmap is scaled to this sync's thumbnail size before it is saved.
		Bitmap thumb = super.fetchBitmap(file.getWebLink(), headers);
		if (thumb != null) {
			StorageUtils.saveScaledThumbnail(file, thumb, thumbWidth, thumbHeight);
			ok = true;
		}
		return ok;
	}

	@Override
	public void renameFile(DriveFile file, String name) {
		Drive drive = file.getDrive();
		ArrayList<Header> headers = buildAuthHeaders(drive);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("from", file.getName());
		String target;
		if ("/".equals(file.getMimeType())) {
			target = String.format("/%s", name);
		} else {
			target = String.format("%s/%s", file.getMimeType(), name);
		}
		params.put("path", target);
		String query = super.buildQuery(params, true);
		String url = buildUrl(super.buildThumbnailKey(drive.getType(), API_RENAME_FILE), query);
		// Sent as a POST with from and path in the query. Success and polling follow the same rule
		// as moveFile.
		super.sendPostString(url, null, headers);
		
		switch (super.getHttpStatus()) {
			case HttpURLConnection.HTTP_CREATED:
			case HttpURLConnection.HTTP_ACCEPTED:
				super.setResultCode(0);
				JSONObject json = readJsonBody();
				String operationLink = super.getStringField(json, "href");
				String method = super.getStringField(json, "method");
				pollOperation(operationLink, method, headers);
				break;
		}
	}

	// Requests the download link; public files are addressed by their key and sent without auth headers.
	private ArrayList<Header> buildFileHeaders(DriveFile file) {
		ArrayList<Header> headers = null;
		Drive drive = file.getDrive();
		if (drive != null) {
			String url;
			HashMap<String, String> params = new HashMap<String, String>();
			// The public branch needs both the encrypted flag and a share URL. It sends the
			// public_key kept in local path and leaves headers null, so no Authorization header is
			// sent.
			if (file.isEncrypted() && !TextUtils.isEmpty(file.getShareUrl())) {
				params.put("public_key", file.getLocalPath());
				url = super.buildThumbnailKey(drive.getType(), API_DOWNLOAD_PUBLIC_FILE);
			} else {
				params.put("path", file.getName());
				url = super.buildThumbnailKey(drive.getType(), API_DOWNLOAD_FILE);
				headers = buildAuthHeaders(drive);
			}
			String query = super.buildQuery(params, true);
			url = buildUrl(url, query);
			// The reply stays in the base class's status and body for the caller to read. The
			// returned headers are reused for the content request.
			super.sendGet(url, headers);
		}
		return headers;
	}

	@Override
	public InputStream openFileStream(DriveFile file, long offset) {
		InputStream inStream = null;
		ArrayList<Header> headers = buildFileHeaders(file);
		if (super.getHttpStatus() == HttpURLConnection.HTTP_OK) {
			JSONObject json = super.parseJson(super.getResponseBody());
			String url = super.getStringField(json, "href");
			String method = super.getStringField(json, "method");
			if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(method)) {
				// For a positive offset a range header is added; in the public case the list is
				// created first, because headers are null there.
				if (offset > 0) {
					if (headers == null) {
						headers = new ArrayList<Header>();
					}
					headers.add(super.rangeHeader(offset));
				}
				inStream = super.openConnectionStream(url, method, headers);
			}
		}
		return inStream;
	}

	/**
	 * A PUT publishes the file. The returned href is then requested to read the resource, whose
	 * public_url is kept in shareUrl.
	 */
	@Override
	public void shareFile(DriveFile file) {
		Drive drive = file.getDrive();
		ArrayList<Header> headers = buildAuthHeaders(drive);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("path", file.getName());
		String query = super.buildQuery(params, true);
		String url = buildUrl(super.buildThumbnailKey(drive.getType(), API_PUBLISH_FILE), query);
		super.sendPutString(url, null, headers);

		if (super.getHttpStatus() == HttpURLConnection.HTTP_OK) {
			JSONObject json = readJsonBody();
			String operationLink = super.getStringField(json, "href");
			String method = super.getStringField(json, "method");
			if (!TextUtils.isEmpty(operationLink) && !TextUtils.isEmpty(method)) {
				super.requestSimple(operationLink, method, headers);
				// Success depends only on finding public_url in the body of this second reply.
				super.getHttpStatus();
				json = readJsonBody();
				String webUrl = super.getStringField(json, "public_url");
				if (!TextUtils.isEmpty(webUrl)) {
					file.setCached(true);
					file.setShareUrl(webUrl);
					super.setResultCode(0);
				}
			}
		}
	}

	@Override
	public void loadDownloadLink(DriveFile file) {
		// Called only for the reply it leaves in the base class; the returned headers are not
		// used.
		buildFileHeaders(file);
		int statusCode = super.getHttpStatus();
		String body = super.getResponseBody();
		try {
			if (statusCode == HttpURLConnection.HTTP_OK) {
				JSONObject json = new JSONObject(body);
				String url = super.getStringField(json, "href");
				String method = super.getStringField(json, "method");
				if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(method)) {
					// Only the link is stored. The method must be non-empty but is not kept.
					file.setDownloadUrl(url);
					super.setResultCode(0);
				}
			}
		} catch (JSONException e) {
		}
	}

	@Override
	public void loadPublicFile(DriveFile file) {
		Drive drive = file.getDrive();
		ArrayList<Header> headers = buildAuthHeaders(drive);
		HashMap<String, String> params = new HashMap<String, String>();
		// The share URL itself is sent as public_key here, whereas buildFileHeaders sends the key
		// kept in local path.
		params.put("public_key", file.getShareUrl());
		String query = super.buildQuery(params, true);
		String url = buildUrl(super.buildThumbnailKey(drive.getType(), API_PUBLIC_FILE_INFO), query);
		super.sendGet(url, headers);

		if (super.getHttpStatus() == HttpURLConnection.HTTP_OK) {
			JSONObject json = readJsonBody();
			if (json != null) {
				DriveFile copy = parseFile(null, json);
				// Drive, shareUrl and encrypted flag are put back on the parsed copy so copyFrom
				// carries them over.
				copy.setDrive(file.getDrive());
				copy.setShareUrl(file.getShareUrl());
				copy.setEncrypted(file.isEncrypted());
				file.copyFrom(copy);
				super.setResultCode(0);
			}
		}
	}

	@Override
	public DriveFile createFolder(DriveFile parent, String name) {
		Drive drive = parent.getDrive();
		ArrayList<Header> headers = buildAuthHeaders(drive);
		HashMap<String, String> params = new HashMap<String, String>();
		String path;
		// As in uploadFile, a starred parent is treated as the root.
		if (parent.isStarred()) {
			path = String.format("/%s", name);
		} else {
			path = String.format("%s/%s", parent.getName(), name);
		}
		params.put("path", path);
		String query = super.buildQuery(params, true);
		String url = buildUrl(super.buildThumbnailKey(drive.getType(), API_CREATE_FOLDER), query);
		super.sendPutString(url, null, headers);

		DriveFile file = null;
		int statusCode = super.getHttpStatus();
		switch (statusCode) {
			// Only a 201 reply builds a folder. Its API path is read from the path parameter of
			// the returned href and decoded with PercentEncoder.
			case HttpURLConnection.HTTP_CREATED:
				super.setResultCode(0);
				JSONObject json = readJsonBody();
				String operationLink = super.getStringField(json, "href");
				String method = super.getStringField(json, "method");
				pollOperation(operationLink, method, headers);
				// The folder object is built even when polling reported failure, so callers should
				// also check the result code.
				Uri uri = Uri.parse(operationLink);
				query = uri.getQueryParameter("path");
				query = PercentEncoder.percentDecode(query);
				file = super.cloneFileInfo(parent);
				file.setTitle(name);
				file.setName(query);
		}
		return file;
	}

	@Override
	public ArrayList<DriveFile> listChildren(DriveFile parent) {
		ArrayList<DriveFile> result = new ArrayList<DriveFile>();
		Drive drive = parent.getDrive();
		ArrayList<Header> headers = buildAuthHeaders(drive);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("path", parent.getName());
		// One request returns at most 1000 entries, and no offset is sent.
		params.put("limit", "1000");
		params.put("preview_size", "M");
		String query = super.buildQuery(params, true);
		String url = buildUrl(super.buildThumbnailKey(drive.getType(), API_LIST_DIR), query);
		super.sendGet(url, headers);
		int statusCode = super.getHttpStatus();
		String body = super.getResponseBody();

		switch (statusCode) {
			case HttpURLConnection.HTTP_OK:
				try {
					JSONObject root = new JSONObject(body);
					// Entries sit under _embedded.items. Success is set whenever that array
					// exists, even when it is empty.
					JSONObject embedded = super.getObjectField(root, "_embedded");
					if (embedded != null) {
						JSONArray items = super.getArrayField(embedded, "items");
						if (items != null) {
							int count = items.length();
							for (int index = 0; index < count; index++) {
								DriveFile file = parseFile(
									parent, items.getJSONObject(index));
								if (file != null) {
									result.add(file);
								}
							}
							super.setResultCode(0);
						}
					}
				} catch (JSONException e) {
				}
				break;
		}
		return result;
	}

	@Override
	public ArrayList<DriveFile> listPage(String name, int offset, int limit,
			DriveFile parent, boolean media) {
		ArrayList<DriveFile> result = new ArrayList<DriveFile>();
		// Uses this sync's own drive and not the parent's drive.
		Drive drive = super.getDrive();
		if (drive != null) {
			ArrayList<Header> headers = buildAuthHeaders(drive);
			HashMap<String, String> params = new HashMap<String, String>();
			// The name, offset and limit arguments are not sent. The fixed limit of 1000 applies,
			// and names are matched afterwards by filterByName.
			params.put("limit", "1000");
			params.put("preview_size", "M");
			if (media) {
				// With media set, only audio and video files are requested.
				params.put("media_type", "audio,video");
			}
			String query = super.buildQuery(params, true);
			String url = buildUrl("disk/resources/files", query);
			super.sendGet(url, headers);
			int resultCode = super.getHttpStatus();
			String body = super.getResponseBody();

			if (resultCode == HttpURLConnection.HTTP_OK) {
				// Here items sits at the top level of the reply and not under _embedded as in
				// listChildren.
				JSONObject json = super.parseJson(body);
				JSONArray items = super.getArrayField(json, "items");
				if (items != null) {
					ArrayList<DriveFile> raw = new ArrayList<DriveFile>();
					int count = items.length();
					for (int index = 0; index < count; index++) {
						DriveFile file = parseFile(parent, super.jsonObjectAt(items, index));
						if (file != null) {
							raw.add(file);
						}
					}
					result.addAll(filterByName(raw, name, media));
					super.setResultCode(0);
				}
			}
		}
		return result;
	}
}
