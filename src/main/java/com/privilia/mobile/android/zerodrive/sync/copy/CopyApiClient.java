/*
 * Talks to the Copy cloud storage API for one Drive. Most operations build a URL from an endpoint
 * name via extensionCategory and mimeCategory, take OAuth-signed headers from the CopyAuthData
 * kept as the drive's tag, and send through the inherited send methods. Each result is read back
 * from the base class's shared status and body right after the send, and success is reported only
 * by setResultCode(0); any other status or parse error leaves the result code untouched. Folder
 * creation, renames, copies and deletes go through sendObjectUpdate as JSON-RPC update_objects
 * calls. Account, upload, download, thumbnail and link calls use REST paths, and loadAccount,
 * listChildren and openFile copy back the token pair that fetchAccessToken stored on the drive.
 */
package com.privilia.mobile.android.zerodrive.sync.copy;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.privilia.mobile.android.zerodrive.auth.HttpMethod;
import com.privilia.mobile.android.zerodrive.auth.OAuth10aData;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;
import com.privilia.mobile.android.zerodrive.sync.AbstractDriveSync;
import com.privilia.mobile.android.zerodrive.sync.ProgressHttpEntity;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CopyApiClient extends AbstractDriveSync  {

	/**
	 * Does nothing; authorization is done by fetchRequestToken and fetchAccessToken.
	 */
	@Override
	public void signIn() {
	}
	
	/**
	 * Turns one entry of a list_objects children array into a DriveFile under parent, or returns
	 * null if type, path, size or modified_time is missing, and listChildren drops such entries.
	 * The full server path goes into name and the parent's path into mimeType, which buildPath
	 * later reads for files. The title is the path with the parent prefix cut off, plus one
	 * separator unless the parent is the starred root. Example: parent "/docs" and path
	 * "/docs/a.txt" give "/a.txt" and then "a.txt"; under root "/", path "/docs" gives "docs".
	 */
	private DriveFile parseFile(DriveFile parent, JSONObject obj) {
		DriveFile file = new DriveFile(parent.getDrive());
		file.setMimeType(parent.getName());
		file.setParent(parent);
		file.setPinned(false);
		
		try {
			String type = obj.getString("type");
			String path = obj.getString("path");
			String name = path.substring(parent.getName().length());
			if (!parent.isStarred()) {
				name = name.substring("/".length());
			}
			long size = StorageUtils.parseLong(obj.getString("size"));
			long lastModified = StorageUtils.parseLong(obj.getString("modified_time")) * 1000;
			
			file.setName(path);
			file.setTitle(name);
			file.setModifiedTime(size);
			// isPinned is the folder flag that buildPath, renameFile and deleteFile read; type
			// must equal "dir", ignoring case.
			file.setPinned("dir".equalsIgnoreCase(type));
			file.setSize(lastModified);
			resolveFileType(file);
			if (file.getState() == 2) {
				file.setFavorite(true);
			}
		} catch (JSONException e) {
			file = null;
		}
		
		return file;
	}
	
	/**
	 * Wraps a method name and its params in a JSON-RPC 2.0 envelope with the fixed id "0" and
	 * returns it as text for sendPostString.
	 */
	private String buildRpcRequest(String method, JSONObject params) {
		JSONObject rpc = new JSONObject();
		try {
			rpc.put("jsonrpc", "2.0");
			rpc.put("id", "0");
			rpc.put("method", method);
			rpc.put("params", params);
		} catch (JSONException e) {
			// Ignore
		}
		return rpc.toString();
	}
	
	/**
	 * Posts a single update_objects action. The caller's obj is modified in place with action and
	 * path, becomes the only element of the meta array, and is sent in a JSON-RPC envelope signed
	 * for POST on the jsonrpc endpoint. Callers read the outcome afterwards from getHttpStatus and
	 * getResponseBody. Example: deleteFile sends meta [{object_type:"file", action:"remove",
	 * path:"/docs/a.txt"}].
	 */
	private void sendObjectUpdate(String type, String path, JSONObject obj) {
		Drive copyDrive = super.getDrive();
		CopyAuthData authData = (CopyAuthData) copyDrive.getTag();
		
		String url = mimeCategory(extensionCategory("update_objects"));
		ArrayList<Header> headers = authData.getResourceHeaders(HttpMethod.POST, url);
		JSONObject params = new JSONObject();
		try {
			JSONArray meta = new JSONArray();
			
			obj.put("action", type);
			obj.put("path", path);
			
			meta.put(obj);
			params.put("meta", meta);
		} catch (JSONException e) {
			// Ignore
		}

		String response = buildRpcRequest(
				"update_objects", params);
		super.sendPostString(url, response, headers);
	}
	
	/**
	 * Builds the server path of child inside parent. A folder parent (isPinned) supplies its own
	 * path, and the starred root gives "/child". A file parent supplies the folder path held in
	 * its mimeType, with "/" handled apart so no double slash appears. Examples: folder "/docs"
	 * gives "/docs/x", the root gives "/x", a file with mimeType "/docs" gives "/docs/x", and one
	 * with mimeType "/" gives "/x".
	 */
	private String buildPath(DriveFile parent, String child) {
		if (parent.isPinned()) {
			if (parent.isStarred()) {
				return String.format("/%s", child);	
			} else {
				return String.format("%s/%s", parent.getName(), child);	
			}
		} else {
			if ("/".equals(parent.getMimeType())) {
				return String.format("%s%s", parent.getMimeType(), child);	
			}
			return String.format("%s/%s", parent.getMimeType(), child);
		}
	}

	/**
	 * Builds the full URL on the API host (CopyAuthData.apiHost) and normalizes it; the endpoint
	 * path comes from extensionCategory.
	 */
	private static String mimeCategory(String extensionCategory) {
		return OAuth10aData.normalizeUrl(String.format("%s/%s", 
				CopyAuthData.apiHost, extensionCategory));
	}
	

	/**
	 * Maps an endpoint name to its path on the API host. The three object-parts calls share
	 * jsonrpc_binary, update_objects and list_objects share jsonrpc, and every other name becomes
	 * rest/<name> verbatim, query string included. Example: "files/docs/a.txt" gives
	 * "rest/files/docs/a.txt", and mimeCategory then prefixes apiHost.
	 */
	private static String extensionCategory(String path) {
		String prefix;
		if ("has_object_parts_v2".equals(path)
				|| "send_object_parts_v2".equals(path)
				|| "get_object_parts_v2".equals(path)) {
			prefix = "jsonrpc_binary";
		} else if ("update_objects".equals(path) || "list_objects".equals(path)) {
			prefix = "jsonrpc";
		} else {
			prefix = String.format("rest/%s", path);
		}
		return prefix;
	}
	
	/**
	 * Pulls the link token out of a share URL, or returns null for an empty URL or one of no known
	 * form. The t%3A form is tested before the plain /s/ form because it also starts with /s/. It
	 * keeps only the text up to the first %3B, so webHost + "/s/t%3Aabc%3Bxyz" gives "abc", and a
	 * URL lacking %3B gives null. The other two forms return everything after their prefix.
	 */
	private String extractShareToken(DriveFile file) {
		String token = null;
		
		if (!TextUtils.isEmpty(file.getShareUrl())) {
			String shareUrl = file.getShareUrl();
			if (shareUrl.startsWith(CopyAuthData.webHost + "/s/t%3A")) {
				int pos = shareUrl.indexOf("%3B", (CopyAuthData.webHost + "/s/t%3A").length());
				if (pos > 0) {
					token = shareUrl.substring((CopyAuthData.webHost + "/s/t%3A").length(), pos);
				}
			} else if (shareUrl.startsWith(CopyAuthData.webHost + "/s/")) {
				token = shareUrl.replace(CopyAuthData.webHost + "/s/", "");
			} else if (shareUrl.startsWith("https://copy.com/")) {
				token = shareUrl.replace("https://copy.com/", "");
			}
		}
		
		return token;
	}
	
	@Override
	public void loadAccount() {
		Drive copyDrive = super.getDrive();
		if (copyDrive == null) {
			return;
		}
		
		// Fetches the user profile from rest/user with a signed GET; a null drive returns before
		// anything is sent.
		String url = mimeCategory(extensionCategory("user"));
		CopyAuthData authData = (CopyAuthData) copyDrive.getTag();
		// The token and secret are restored from the drive's hashValue and shareLink, where
		// fetchAccessToken stored them, so the request is signed with the account's access token
		// whatever CopyAuthData held before.
		authData.setToken(copyDrive.getHashValue());
		authData.setTokenSecret(copyDrive.getShareLink());
		super.sendGet(url, authData.getResourceHeaders(HttpMethod.GET, url));
		
		int resultCode = super.getHttpStatus();
		String payload = super.getResponseBody();
		switch (resultCode) {
		case HttpStatus.SC_OK: {
			try {
				JSONObject obj = new JSONObject(payload);
				
				// Each field is optional: storage.quota fills totalSize and storage.used fills
				// downloadedSize, which is why loadQuota has nothing to do. An absent or null
				// email leaves remoteId unchanged.
				if (obj.has("storage")) {
					JSONObject storage = obj.getJSONObject("storage");
					if (storage.has("quota")) {
						copyDrive.setTotalSize(storage.getLong("quota"));
					}
					if (storage.has("used")) {
						copyDrive.setDownloadedSize(storage.getLong("used"));
					}
				}
				
				if (obj.has("email") && !obj.isNull("email")) {
					copyDrive.setRemoteId(obj.getString("email"));
				}
				// Joins first and last name with one space only when both are present. "Ann" and
				// "Lee" give "Ann Lee", and only "Lee" gives "Lee"; with neither, the name is set
				// to the empty string.
				StringBuilder displayName = new StringBuilder();
				if (obj.has("first_name") && !obj.isNull("first_name")) {
					displayName.append(obj.getString("first_name"));
				}
				if (obj.has("last_name") && !obj.isNull("last_name")) {
					if (displayName.length() > 0) {
						displayName.append(" ");
					}
					displayName.append(obj.getString("last_name"));
				}
				copyDrive.setName(displayName.toString());
				
				// Reached only if every read above parsed. A JSONException, such as a non-numeric
				// quota, leaves the result code unchanged, though fields set before it stay on the
				// drive.
				super.setResultCode(0);
			} catch (JSONException e) {
				// Ignore
			}
			break;
		}
		}
	}
	
	@Override
	public ArrayList<DriveFile> listChildren(DriveFile rootDir) {
		// A folder with no drive gives an empty list at once. Callers must check the result code
		// to tell an empty folder from a failed request.
		ArrayList<DriveFile> files = new ArrayList<DriveFile>();
		Drive copyDrive = rootDir.getDrive();
		if (copyDrive == null) {
			return files;
		}

		JSONObject params = new JSONObject();
		try {
			params.put("path", rootDir.getName());
			// max_items of Integer.MAX_VALUE asks for every child in one reply; this method makes
			// a single request and does not page.
			params.put("max_items", Integer.MAX_VALUE);
			params.put("list_watermark", false);
		} catch (JSONException e) {
			// Ignore
		}
		String request = buildRpcRequest("list_objects", params);
		String url = mimeCategory(extensionCategory("list_objects"));
		// The tag comes from this client's drive but the token and secret from rootDir's drive, so
		// the request is signed with the credentials of the drive that owns the folder.
		CopyAuthData authData = (CopyAuthData) super.getDrive().getTag();
		authData.setToken(copyDrive.getHashValue());
		authData.setTokenSecret(copyDrive.getShareLink());
		super.sendPostString(url, request, authData.getResourceHeaders(HttpMethod.POST, url));
		
		int resultCode = super.getHttpStatus();
		String payload = super.getResponseBody();
		switch (resultCode) {
		case HttpStatus.SC_OK: {
			try {
				JSONObject obj = new JSONObject(payload);
				if (obj.has("result")) {
					obj = obj.getJSONObject("result");
					if (obj.has("children")) {
						JSONArray children = obj.getJSONArray("children");
						int childrenCount = children.length();
						for (int i = 0; i < childrenCount; i++) {
							// Entries missing a required field come back null from parseFile and
							// are skipped rather than ending the loop.
							DriveFile child = parseFile(rootDir, children.getJSONObject(i));
							if (child != null) {
								files.add(child);
							}
						}
					}
				}
			} catch (JSONException e) {
				// Ignore
			}

			// Set after the try block, so a 200 reply whose body does not parse, or lacks result
			// or children, still counts as success with whatever children were gathered.
			super.setResultCode(0);
			break;
		}
		}
		
		return files;
	}
	
	/**
	 * The new folder's path comes from buildPath, so under the root "/" the name "new" gives
	 * "/new". The method returns null in every case; the outcome is only in the result code, set
	 * when a 200 reply carries a non-null result.
	 */
	@Override
	public DriveFile createFolder(DriveFile parent, String filename) {
		String path = buildPath(parent, filename);
		
		JSONObject obj = new JSONObject();
		try {
			obj.put("object_type", "dir");
			obj.put("recurse", false);
		} catch (JSONException e) {
			// Ignore
		}
		sendObjectUpdate("create", path, obj);
		
		int resultCode = super.getHttpStatus();
		String payload = super.getResponseBody();
		switch (resultCode) {
		case HttpStatus.SC_OK: {
			try {
				JSONObject json = new JSONObject(payload);
				if (json.has("result") && !json.isNull("result")) {
					super.setResultCode(0);
				}
			} catch (JSONException e) {
				// Ignore
			}
			break;
		}
		}
		return null;
	}
	
	@Override
	public void moveFile(DriveFile src, DriveFile dst) {
		// The source keeps its own title and lands inside dst, sent as a rename action with
		// new_path. Example: "/docs/a.txt" moved to folder "/old" becomes "/old/a.txt".
		String srcPath = src.getName();
		String dstPath = buildPath(dst, src.getTitle());
		
		JSONObject obj = new JSONObject();
		try {
			obj.put("new_path", dstPath);
		} catch (JSONException e) {
			// Ignore
		}
		sendObjectUpdate("rename", srcPath, obj);

		int resultCode = super.getHttpStatus();
		String payload = super.getResponseBody();
		switch (resultCode) {
		case HttpStatus.SC_OK: {
			try {
				JSONObject json = new JSONObject(payload);
				if (json.has("result") && !json.isNull("result")) {
					super.setResultCode(0);
				}
			} catch (JSONException e) {
				// Ignore
			}
			break;
		}
		}
	}
	
	@Override
	public void copyFile(DriveFile origin, DriveFile dest) {
		// Same path rule as moveFile but with the copy action, so origin stays in place and the
		// duplicate gets origin's title inside dest.
		String originPath = origin.getName();
		String destPath = buildPath(dest, origin.getTitle());
		
		JSONObject obj = new JSONObject();
		try {
			obj.put("new_path", destPath);
		} catch (JSONException e) {
			// Ignore
		}
		sendObjectUpdate("copy", originPath, obj);
		
		int resultCode = super.getHttpStatus();
		String payload = super.getResponseBody();
		switch (resultCode) {
		case HttpStatus.SC_OK: {
			try {
				JSONObject json = new JSONObject(payload);
				if (json.has("result") && !json.isNull("result")) {
					super.setResultCode(0);
				}
			} catch (JSONException e) {
				// Ignore
			}
			break;
		}
		}
	}
	
	/**
	 * For a file, buildPath places renameTo beside it in the same folder; a folder's new path is
	 * built from its parent folder.
	 */
	@Override
	public void renameFile(DriveFile file, String renameTo) {
		String origin = file.getName();
		// Example: a file "/docs/a.txt" with mimeType "/docs" renamed to "b.txt" gives
		// "/docs/b.txt". A folder "/docs/old" whose parent is folder "/docs", renamed to "new",
		// gives "/docs/new".
		String destPath = buildPath(file.isPinned() ? file.getParent() : file, renameTo);
		
		JSONObject obj = new JSONObject();
		try {
			obj.put("new_path", destPath);
		} catch (JSONException e) {
			// Ignore
		}
		sendObjectUpdate("rename", origin, obj);
		
		int resultCode = super.getHttpStatus();
		String payload = super.getResponseBody();
		switch (resultCode) {
		case HttpStatus.SC_OK: {
			try {
				JSONObject json = new JSONObject(payload);
				if (json.has("result") && !json.isNull("result")) {
					super.setResultCode(0);
				}
			} catch (JSONException e) {
				// Ignore
			}
			break;
		}
		}
	}
	
	/**
	 * Sends the "remove" action for the file's path; object_type follows isPinned(), the folder flag.
	 */
	@Override
	public void deleteFile(DriveFile file) {
		String path = file.getName();
		
		JSONObject obj = new JSONObject();
		try {
			if (file.isPinned()) {
				obj.put("object_type", "dir");
			} else {
				obj.put("object_type", "file");
			}
		} catch (JSONException e) {
			// Ignore
		}
		sendObjectUpdate("remove", path, obj);
		
		// As in the other update actions, a 200 reply counts only when its JSON holds a non-null
		// result.
		int resultCode = super.getHttpStatus();
		String payload = super.getResponseBody();
		switch (resultCode) {
		case HttpStatus.SC_OK: {
			try {
				JSONObject json = new JSONObject(payload);
				if (json.has("result") && !json.isNull("result")) {
					super.setResultCode(0);
				}
			} catch (JSONException e) {
				// Ignore
			}
			break;
		}
		}
	}
	
	@Override
	public void uploadFile(DriveFile localFile, DriveFile remoteFile) {
		// The local bytes are read through localFile's own drive. When the stream cannot be
		// opened, nothing is sent and the result code stays as it was.
		InputStream input = localFile.getDrive().getSyncState().openFile(localFile);
		
		if (input != null) {
			// -1 is reported before the upload starts; later values come from the entity's
			// listener as the body is written.
			super.reportProgress(-1.0F);
			Drive copyDrive = super.getDrive();
			CopyAuthData authData = (CopyAuthData) copyDrive.getTag();
			
			// The target is rest/files followed by remoteFile's path, so remote "/docs" gives
			// rest/files/docs. The part carries localFile's title as its filename.
			String url = mimeCategory(extensionCategory("files" + remoteFile.getName()));
			ArrayList<Header> headers = authData.getResourceHeaders(HttpMethod.POST, url);
			String filename = localFile.getTitle();
			try {
				Charset  chars = Charset.forName("UTF-8");
				// A timestamp from StorageUtils serves as the multipart field name.
				String boundary = StorageUtils.currentTimestamp();

				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				builder.setCharset(chars);
				builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
				builder.addBinaryBody(boundary, input, ContentType.DEFAULT_BINARY, 
						new String(filename.getBytes(), "UTF-8"));
				HttpEntity entity = builder.build();
				
				ProgressHttpEntity.ProgressListener listener = 
						new ProgressHttpEntity.ProgressListener() {
					@Override
					public void onProgress(float progress) {
						CopyApiClient.this.reportProgress(progress);
					}
				};
				super.sendPost(url, new ProgressHttpEntity(entity, localFile.getModifiedTime(), listener), headers);
				
				int resultCode = super.getHttpStatus();
				super.getResponseBody();
				switch (resultCode) {
				// Only 201 Created counts as success here, unlike the update calls, which expect
				// 200; the reply body is read but not used.
				case HttpStatus.SC_CREATED: {
					super.setResultCode(0);
					break;
				}
				}
			} catch (UnsupportedEncodingException e) {
				// Ignore
			}
			// The input stream is closed once sendPost has returned, whatever the status.
			try {
				input.close();
			} catch (Exception e) {
				// Ignore
			}
		}
	}
	
	@Override
	public InputStream openFile(DriveFile driveFile) {
		CopyAuthData authData = (CopyAuthData) driveFile.getDrive().getTag();
		String resource = null;
		ArrayList<Header> headers = null;
		
		// There are three ways to authorize the download. An encrypted file with a download URL,
		// set by loadPublicFile, is fetched from that URL with only the unsigned API headers. An
		// encrypted file without one uses the link token stored in its localPath as the OAuth
		// token. Any other file uses the account token and secret saved on the drive.
		if (driveFile.isEncrypted()) {
			if (!TextUtils.isEmpty(driveFile.getDownloadUrl())) {
				resource = driveFile.getDownloadUrl();
				headers = authData.getApiHeaders();	
			} else {
				authData.setToken(driveFile.getLocalPath());
			}
		} else {
			authData.setToken(driveFile.getDrive().getHashValue());
			authData.setTokenSecret(driveFile.getDrive().getShareLink());
		}
		
		// Unless a download URL was chosen, the file is read from rest/files plus its path, signed
		// for GET.
		if (resource == null) {
			resource = mimeCategory(extensionCategory("files" + driveFile.getName()));
		}
		if (headers == null) {
			headers = authData.getResourceHeaders(HttpMethod.GET, resource);
		}
		// Each call makes its own client so the returned stream can keep the connection open. The
		// caller must close that stream to shut the client down. On a non-200 status or an I/O
		// failure, the client is shut down here and null is returned.
		final HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(resource);
		
		if (headers != null) {
			for (Header h : headers) {
				get.setHeader(h);
			}
		}
		try {
			HttpResponse response = client.execute(get);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// Closing this wrapper closes the body stream and then shuts the client down, even
				// if that close throws.
				return new FilterInputStream(response.getEntity().getContent()) {
					@Override
					public void close() throws IOException {
						try {
							super.close();
						} finally {
							client.getConnectionManager().shutdown();
						}
					}
				};
			}
		} catch (ClientProtocolException e) {
			// Ignore
		} catch (IOException e) {
			// Ignore
		}
		client.getConnectionManager().shutdown();
		
		return null;
	}
	
	@Override
	public boolean fetchThumbnail(DriveFile file) {
		String path = file.getName();
		CopyAuthData authData = (CopyAuthData) super.getDrive().getTag();
		// Thumbnails come from rest/thumbs plus the path, with size=256 in the query, so
		// "/docs/a.jpg" gives rest/thumbs/docs/a.jpg?size=256. The bitmap is then scaled to
		// thumbWidth by thumbHeight and saved; false means no bitmap came back.
		String thumbnailRequest = 
				mimeCategory(extensionCategory(String.format("thumbs%s?size=%d", 
						path, 256)));
		Bitmap bitmap = super
				.fetchBitmap(thumbnailRequest, 
						authData.getResourceHeaders(HttpMethod.GET, thumbnailRequest));
		if (bitmap != null) {
			StorageUtils.saveScaledThumbnail(file, bitmap, thumbWidth, thumbHeight);
			return true;
		}
		
		return false;
	}
	
	@Override
	public void shareFile(DriveFile file) {
		CopyAuthData authData = (CopyAuthData) file.getDrive().getTag();
		String linkUrl = mimeCategory(extensionCategory("links"));
		ArrayList<Header> headers = authData.getResourceHeaders(HttpMethod.POST, linkUrl);
		JSONObject linkRequest = new JSONObject();

		try {
			JSONArray linkPaths = new JSONArray();
			// Link paths carry a "/copy" prefix before the file path, so "/docs/a.txt" is sent as
			// "/copy/docs/a.txt". The link is public and named after the file's title.
			linkPaths.put("/copy" + file.getName());
			linkRequest.put("public", true);
			linkRequest.put("name", file.getTitle());
			linkRequest.put("paths", linkPaths);
		} catch (JSONException e) {
			// Ignore
		}
		
		String payload = linkRequest.toString();
		super.sendPostString(linkUrl, payload, headers);
		int resultCode = super.getHttpStatus();
		String response = super.getResponseBody();

		switch (resultCode) {
		case HttpStatus.SC_OK: {
			try {
				JSONObject obj = new JSONObject(response);
				// The returned url becomes the share URL that loadPublicFile later parses with
				// extractShareToken. An empty or null url leaves the file and the result code as
				// they were.
				String shareUrl = super.getStringField(obj, "url");
				if (!TextUtils.isEmpty(shareUrl)) {
					file.setShareUrl(shareUrl);
					file.setShared(true);
					setResultCode(0);
				}
			} catch (JSONException e) {
				// Ignore
			}
			break;
		}
		}
	}
	
	@Override
	public void loadPublicFile(DriveFile file) {
		// Nothing is sent when the share URL yields no token. The lookup at
		// rest/meta/links/<token> uses the unsigned API headers only.
		String token = extractShareToken(file);
		if (token != null) {
			CopyAuthData authData = (CopyAuthData) file.getDrive().getTag();
			String linkUrl = mimeCategory(extensionCategory("meta/links/" + token));
			super.sendGet(linkUrl, authData.getApiHeaders());
			int resultCode = super.getHttpStatus();
			String response = super.getResponseBody();
			switch (resultCode) {
			case HttpStatus.SC_OK: {
				try {
					JSONObject root = new JSONObject(response);
					// Each failed check breaks out of the switch and leaves the result code as it
					// was. Values already written to file, such as the download URL or localPath,
					// stay written.
					if (!root.has("children")) {
						break;
					}
					JSONArray children = root.getJSONArray("children");
					if (children.length() == 0) {
						break;
					}
					// Only the first child of the link is read, and it must have both a name and a
					// size.
					JSONObject obj = children.getJSONObject(0);
					if (!obj.has("name")) {
						break;
					}
					String name = obj.getString("name");
					if (!obj.has("size")) {
						break;
					}
					long size = obj.getLong("size");
					
					// With a url, the child's address goes into downloadUrl, which openFile then
					// fetches directly. Otherwise the link token, taken from the child or else
					// from the root, goes into localPath for openFile to sign with. In that case
					// the child's server path also becomes the file's name.
					if (obj.has("url")) {
						// Update the download url
						String downloadUrl = obj.getString("url");
						file.setDownloadUrl(downloadUrl);
					} else {
						if (!obj.has("token") && !root.has("token")) {
							break;
						}
						String remoteId = (obj.has("token") ? obj : root).getString("token");
						file.setLocalPath(remoteId);
						
						if (!obj.has("path")) {
							break;
						}
						String path = obj.getString("path");
						
						if (size == 0) {
							break;
						}
						if (TextUtils.isEmpty(name)) {
							break;
						}
						
						file.setName(path);
					}
					
					if (size == 0) {
						break;
					}
					if (TextUtils.isEmpty(name)) {
						break;
					}
					// Reached only with a non-zero size and a non-empty name, after which both are
					// written to file and success is reported.
					file.setModifiedTime(size);
					file.setTitle(name);
					super.setResultCode(0);
				} catch (JSONException e) {
					// Ignore
				}
				break;
			}
			}
		}
	}
	
	/**
	 * Headers and query params are built before token and secret are cleared. A non-200 reply
	 * leaves both null. Success needs both non-empty and copies them into hashValue and shareLink,
	 * where loadAccount, listChildren and openFile read them.
	 */
	@Override
	public void fetchAccessToken() {
		Drive copyDrive = super.getDrive();
		if (copyDrive == null) {
			return;
		}
		CopyAuthData authData = (CopyAuthData) super.getDrive().getTag();
		ArrayList<Header> headers = authData.getAccessTokenHeaders();
		HashMap<String, String> params = authData.getQueryParams();
		String url = authData.getAccessTokenUrl();
		
		authData.setToken(null);
		authData.setTokenSecret(null);
		super.sendGetWithParams(url, headers, params);
		
		int resultCode = super.getHttpStatus();
		String payload = super.getResponseBody();
		switch (resultCode) {
		case HttpStatus.SC_OK: {
			// Both fields were cleared before the request, so the check below passes only if
			// parseResponse found a token and secret in this reply.
			authData.parseResponse(payload);
			if (!TextUtils.isEmpty(authData.getToken()) &&
					!TextUtils.isEmpty(authData.getTokenSecret())) {
				copyDrive.setHashValue(authData.getToken());
				copyDrive.setShareLink(authData.getTokenSecret());
				setResultCode(0);
			}
			break;
		}
		}
	}
	
	@Override
	public void fetchRequestToken() {
		Drive copyDrive = super.getDrive();
		if (copyDrive == null) {
			return;
		}
		CopyAuthData authData = (CopyAuthData) super.getDrive().getTag();
		// The token is cleared before getRequestTokenHeaders builds the headers. Token and secret
		// are both cleared again once headers and params exist, so a reply without them cannot
		// leave an older pair passing the check below.
		authData.setToken(null);
		ArrayList<Header> headers = authData.getRequestTokenHeaders();
		HashMap<String, String> params = authData.getQueryParams();
		String url = OAuth10aData.normalizeUrl(authData.getRequestUrl());
		
		authData.setToken(null);
		authData.setTokenSecret(null);
		super.sendGetWithParams(url, headers, params);
		
		int resultCode = super.getHttpStatus();
		String payload = super.getResponseBody();
		switch (resultCode) {
		case HttpStatus.SC_OK: {
			authData.parseResponse(payload);
			if (!TextUtils.isEmpty(authData.getToken()) &&
					!TextUtils.isEmpty(authData.getTokenSecret())) {
				// Only the request token is saved on the drive, as ownerId. The secret stays in
				// CopyAuthData, and getAuthorizeUrl reads the token from there.
				copyDrive.setOwnerId(authData.getToken());
				setResultCode(0);
			}
			break;
		}
		}
	}
	
	/**
	 * Quota is filled in by loadAccount from the profile's storage block, so nothing is fetched
	 * here.
	 */
	@Override
	public void loadQuota() {
		// Do nothing
	}
}
