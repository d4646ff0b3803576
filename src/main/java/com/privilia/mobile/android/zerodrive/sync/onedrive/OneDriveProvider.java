/*
 * Implements a OneDrive sync provider on top of AbstractDriveSync. Most operations follow one
 * pattern. They build an API path from buildThumbnailKey with the drive type, a numeric code and
 * the item id, which a DriveFile carries in its name. They prefix it with formContentUrl, attach
 * headers from getAuthData and send through a base-class helper, then read the base class's status
 * and body and set result code 0 only on the status that operation expects. parseDriveFile turns
 * item JSON into DriveFile objects for listings and folder creation, while downloads and upload
 * chunks use HttpURLConnection directly. Uploads create a session, then loop in uploadFile over
 * uploadChunk, which share an UploadChunk range and the responseCode field.
 */
package com.privilia.mobile.android.zerodrive.sync.onedrive;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.privilia.mobile.android.zerodrive.auth.OAuth10aData;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.sync.AbstractDriveSync;
import com.privilia.mobile.android.zerodrive.util.DriveAuthHelper;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;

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

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sync provider for OneDrive
 */
public class OneDriveProvider extends AbstractDriveSync {
	
	@Override
	public void signIn() {}
	
	
	/**
	 * Fetches the account resource and, on 200, copies quota.total and quota.used into the drive's
	 * total and downloaded sizes, and owner.user id and displayName into its remote id and name.
	 * Only a 200 whose body parses sets result code 0; any other status or a JSON error leaves the
	 * result code untouched.
	 */
	@Override
	public void loadAccount() {
		Drive drive = super.getDrive();
		if (drive != null) {
			String apiUrl = formContentUrl(super.buildThumbnailKey(drive.getType(), 7));
			ArrayList<Header> headers = getAuthData(drive).buildHeaders(true, true);
			
			super.sendGet(apiUrl, headers);
			
			int responseCode = super.getHttpStatus();
			String response = super.getResponseBody();
			
			switch (responseCode) {
			case 200:
				try {
					// Create new jsonObject from response
					JSONObject jsonObj = new JSONObject(response);

					// Get fields from response and write to database
					JSONObject objQuota = super.getObjectField(jsonObj, "quota");
					long totalSpace = super.getLongField(objQuota, "total");
					long usedSpace = super.getLongField(objQuota, "used");
					super.getDrive().setTotalSize(totalSpace);
					super.getDrive().setDownloadedSize(usedSpace);
					
					JSONObject objOwner = super.getObjectField(jsonObj, "owner");
					JSONObject objUser = super.getObjectField(objOwner, "user");
					
					String userId = super.getStringField(objUser, "id");
					String userName = super.getStringField(objUser, "displayName");
					super.getDrive().setRemoteId(userId);
					super.getDrive().setName(userName);
					
					super.setResultCode(0);
				} catch (JSONException e) {
				}
				
				break;
			}
		}
	}
	
	/**
	 * Exchanges credentials at the token URL with a form POST. With no refresh token stored in the
	 * drive's album id, it sends the code kept in the drive's mime type with grant_type
	 * authorization_code; otherwise it sends the refresh token with grant_type refresh_token. On
	 * 200 the access token, authentication token and new refresh token are written back to the
	 * drive, so a later call takes the refresh branch whenever the response carried a refresh
	 * token.
	 */
	@Override
	public void fetchAccessToken() {
		Drive drive = super.getDrive();
		if (drive != null) {
			// Captured before the request, so the expiry is measured from when the token was
			// requested rather than when the response arrived.
			long curTm = System.currentTimeMillis();
			
			String refreshToken = drive.getAlbumId();
			OneDriveAuthData authData = getAuthData(drive);
			
			String tokenUrl = authData.getAccessTokenUrl();
			ArrayList<NameValuePair> postData = new ArrayList<NameValuePair>();
			postData.add(new BasicNameValuePair("client_id", authData.getConsumerKey()));
			postData.add(new BasicNameValuePair("client_secret", authData.getConsumerSecret()));
			postData.add(new BasicNameValuePair("redirect_uri", authData.getAccessCallbackUrl()));
			
			if (TextUtils.isEmpty(refreshToken)) {
				// Request Token
				postData.add(new BasicNameValuePair("code", drive.getMimeType()));
				postData.add(new BasicNameValuePair("grant_type", "authorization_code"));
			} else {
				// Refresh Token
				postData.add(new BasicNameValuePair("refresh_token", refreshToken));
				postData.add(new BasicNameValuePair("grant_type", "refresh_token"));
			}
			
			ArrayList<Header> headers = new ArrayList<Header>();
			// The token endpoint receives a urlencoded form, and no auth headers are added because
			// the client credentials travel in the body.
			headers.add(formContentHeader());
			
			super.sendPostForm(tokenUrl, postData, headers);
			
			int responseCode = super.getHttpStatus();
			String response = super.getResponseBody();
			
			switch (responseCode) {
			case 200:
				int exp;
				try {
					JSONObject jsObject = new JSONObject(response);
					String accessToken = super.getStringField(jsObject, "access_token");
					String newRefreshToken = super.getStringField(jsObject, "refresh_token");
					String authT = super.getStringField(jsObject, "authentication_token");
					exp = super.getIntField(jsObject, "expires_in");
					
					super.getDrive().setHashValue(accessToken);
					super.getDrive().setOwnerId(authT);
					super.getDrive().setAlbumId(newRefreshToken);
					// expires_in is in seconds; for 3600 the expiry becomes curTm + 3600000 ms.
					// The product is computed in int arithmetic before it is added to the long.
					super.getDrive().setExpiryTime(curTm + exp * 1000);
					
					super.setResultCode(0);
					
				} catch (JSONException e) {
				}
				
				break;
			}
		}
	}
	
	/**
	 * Lists a folder's children by the folder id with one GET, parsing each entry of the "value"
	 * array through parseDriveFile with the folder as template. Returns an empty list when the
	 * drive is null or the status isn't 200; entries parsed before a JSON error stay in the list.
	 * Only one response is read here; no next link is followed.
	 */
	@Override
	public ArrayList<DriveFile> listChildren(DriveFile folder) {
		ArrayList<DriveFile> retList = new ArrayList<DriveFile>();
		
		String resultSet = "value";
		Drive drive = folder.getDrive();
		if (drive != null) {
			String apiUrl = formContentUrl(String.format(super.buildThumbnailKey(folder.getDrive().getType(), 20), folder.getName()));
			
			ArrayList<Header> headers = getAuthData(drive).buildHeaders(true, true);
			
			super.sendGet(apiUrl, headers);
			
			int responseCode = super.getHttpStatus();
			String response = super.getResponseBody();
			
			switch (responseCode) {
			case 200:
				try {
					JSONObject jsObject = new JSONObject(response);
					JSONArray jsonArray = super.getArrayField(jsObject, resultSet);
					int size = jsonArray.length();
					for (int i = 0; i < size; i++) {
						JSONObject jObj = jsonArray.getJSONObject(i);
						DriveFile item = parseDriveFile(folder, jObj);
						if (item != null) {
							retList.add(item);
						}
					}
					super.setResultCode(0);
				} catch (JSONException e) {
				}
				break;
			}	
		}
		
		return retList;
	}
	
	/**
	 * Opens a raw content download for the item; a positive offset adds a Range header so the
	 * server resumes there, e.g. offset 1000 continues from byte 1000. Returns null when the drive
	 * is null or the connection fails.
	 */
	@Override
	public InputStream openFileStream(DriveFile item, long offset) {
		Drive drive = item.getDrive();
		InputStream retStream;
		if (drive == null) {
			retStream = null;
		} else {
			String apiUrl = formContentUrl(String.format(super.buildThumbnailKey(drive.getType(), 90), item.getName()));
			ArrayList<Header> headers = getAuthData(drive).buildHeaders(true, false);
			// Resume the download from the given byte offset
			if (offset > 0L) {
				headers.add(super.rangeHeader(offset));
			}
			retStream = openDownloadStream(apiUrl, headers);
		}
		return retStream;
	}
	
	/**
	 * Same content request as openFileStream without a Range header, so the stream starts at byte
	 * 0; null under the same conditions.
	 */
	@Override
	public InputStream openFile(DriveFile item) {
		InputStream retStream = null;
		Drive drive = item.getDrive();
		if (drive != null) {
			String apiUrl = formContentUrl(String.format(super.buildThumbnailKey(drive.getType(), 90), item.getName()));
			ArrayList<Header> headers = getAuthData(drive).buildHeaders(true, false);
			retStream = openDownloadStream(apiUrl, headers);
		}
		return retStream;
	}
	
	@Override
	public void loadDownloadLink(DriveFile file) {
		Drive d = file.getDrive();
		if (d == null) {
			return;
		}
		
		// Generating Request
		String apiUrl = formContentUrl(String.format(super.buildThumbnailKey(d.getType(), 91), file.getName()));
		ArrayList<Header> headers = getAuthData(d).buildHeaders(true, true);
		headers.add(jsonContentHeader());
		super.sendGet(apiUrl, headers);
		
		// Handle Response
		if (super.getHttpStatus() == 200) {
			String response = super.getResponseBody();
			JSONObject jo = super.parseJson(response);
			String downLoadUrl = super.getStringField(jo, "@content.downloadUrl");
			
			if (!TextUtils.isEmpty(downLoadUrl)) {
				file.setDownloadUrl(downLoadUrl);
				super.setResultCode(0);
			}
		}
	}
	
	/**
	 * Reads one page of search results. The drive's source URL holds the server's continuation
	 * link between calls. When it is empty, a fresh query URL is built from q, the offset quotaNow
	 * and the page size QUOTA; otherwise the stored link is requested as is. After a 200 the new
	 * link replaces the stored one and the pending flag records whether another page remains, so
	 * repeated calls walk the pages until pending turns false.
	 */
	@Override
	public ArrayList<DriveFile> listPage(String q, int quotaNow, int QUOTA, DriveFile parentF, boolean audioOnly) {
		ArrayList<DriveFile> retList = new ArrayList<DriveFile>(); 
		Drive drive = super.getDrive();
		if (drive == null) {
			return retList;
		}
		
		String apiUrl;
		String nextLink = drive.getSourceUrl();
		if (TextUtils.isEmpty(nextLink)) {
			// Create the URL
			String requestUrl;
			
			// A null or starred parent searches from the root; for q "a", quotaNow 0 and QUOTA 50
			// the path is drive/root/view.search?q=a&offset=0&limit=50, with q inserted as given.
			if (parentF == null || parentF.isStarred()) {
				requestUrl = String.format(URL_LIST_FROM_ROOT, q, quotaNow, QUOTA);
				
			} else {
				// list from specific folder
				requestUrl = String.format(URL_LIST_FROM_FOLDER, parentF.getName(), q, quotaNow, QUOTA);
			}
			if (audioOnly) {
				requestUrl = requestUrl + "&filter=audio ne null or video ne null"; 
			}
			apiUrl = formContentUrl(requestUrl);

		} else {
			// The continuation link is already a full URL, so it does not go through
			// formContentUrl.
			apiUrl = nextLink;
		}
		
		ArrayList<Header> headers = getAuthData(drive).buildHeaders(true, true);
		super.sendGet(apiUrl, headers);
		
		// Reading Result
		int responseCode = super.getHttpStatus();
		String response = super.getResponseBody();

		if (responseCode == 200) {
			JSONObject jsResponse = super.parseJson(response);
			JSONArray jsArray = super.getArrayField(jsResponse, "value");
			int size = jsArray.length();
			for (int i = 0; i < size; i++) {
				JSONObject jObj = super.jsonObjectAt(jsArray, i);
				// Results are parsed without a template folder, so the drive is attached to each
				// file afterwards.
				DriveFile file = parseDriveFile(null, jObj);
				if (file != null) {
					file.setDrive(drive);
					retList.add(file);
				}
			}

			// Update new nextLink
			String newNextLink = super.getStringField(jsResponse, FIELD_NXT_LINK);
			// Without a next link pending is cleared and the stored link is replaced, so the
			// following call builds a fresh query.
			drive.setPending(!TextUtils.isEmpty(newNextLink));
			drive.setSourceUrl(newNextLink);
			super.setResultCode(0);
		}
		
		return retList;
	}
	
	/**
	 * Creates a view-only sharing link with a JSON POST; a 200 or 201 carrying link.webUrl stores
	 * that URL, marks the file shared and sets result code 0.
	 */
	@Override
	public void shareFile(DriveFile file) {
		Drive drive = file.getDrive();
		if (drive == null) {
			return;
		}

		// Generating Request
		String apiUrl = formContentUrl(String.format(super.buildThumbnailKey(drive.getType(), 110), file.getName()));
		ArrayList<Header> headers = getAuthData(drive).buildHeaders(true, true);
		headers.add(jsonContentHeader());
		JSONObject jsRequest = new JSONObject();
		try {
			jsRequest.put("type", "view");
		} catch (JSONException e) {
		}
		String JsRequestContent = jsRequest.toString();
		super.sendPostString(apiUrl, JsRequestContent, headers);

		// Handle Response
		int responseCode = super.getHttpStatus();
		String response = super.getResponseBody();
		switch (responseCode) {
		case 201:
		case 200:
			try {
				JSONObject jsObj = new JSONObject(response);
				JSONObject link = super.getObjectField(jsObj, "link");

				String url = super.getStringField(link, "webUrl");
				if (!TextUtils.isEmpty(url)) {
					file.setShareUrl(url);
					file.setShared(true);
					super.setResultCode(0);
				}
			} catch (JSONException e) {
			}
			break;
		}
	}
	
	/**
	 * Creates a child folder under the parent's id, with conflictBehavior "rename" so an existing
	 * name does not fail the request. On 201 the result code becomes 0 and the new item is parsed
	 * with the parent as template; if that body fails to parse, null is returned while the result
	 * code is still 0.
	 */
	@Override
	public DriveFile createFolder(DriveFile parent, String folderName) {
		DriveFile retFile = null;
		Drive d = parent.getDrive();
		if (d != null) {
			// Generating Request
			String apiUrl = formContentUrl(String.format(super.buildThumbnailKey(d.getType(), 30), parent.getName()));
			ArrayList<Header> headers = getAuthData(d).buildHeaders(true, true);
			headers.add(jsonContentHeader());
			JSONObject requestContent = new JSONObject();
			try {
				requestContent.put("name", folderName);
				requestContent.put("folder", new JSONObject());
				requestContent.put("@name.conflictBehavior", "rename");
			} catch (JSONException e) {
			}
			String requestContentString = requestContent.toString();
			super.sendPostString(apiUrl, requestContentString, headers);

			// Read response
			int responseCode = super.getHttpStatus();
			String response = super.getResponseBody();

			switch (responseCode) {
			case 201: // Create Successful
				try {
					JSONObject jo = new JSONObject(response);
					retFile = parseDriveFile(parent, jo);
				} catch (JSONException e) {
				}
				super.setResultCode(0);
				break;
			default:
				break;
			}
		}
		
		return retFile;
	}
	
	/**
	 * Renames by PATCHing only the name field; only a 200 counts as success.
	 */
	@Override
	public void renameFile(DriveFile file, String newName) {
		Drive d = file.getDrive();
		if (d == null) {
			return;
		}
		
		// Generating Request
		String apiUrl = formContentUrl(String.format(super.buildThumbnailKey(d.getType(), 60), file.getName()));
		ArrayList<Header> headers = getAuthData(d).buildHeaders(true, true);
		headers.add(jsonContentHeader());
		JSONObject jsRequest = new JSONObject();
		try {
			jsRequest.put("name", newName);
		} catch (JSONException e) {
		}
		String JsRequestContent = jsRequest.toString();
		super.sendPatchString(apiUrl, JsRequestContent, headers);
		
		// Handle Response
		int responseCode = super.getHttpStatus();
		switch (responseCode) {
		case 200:
			super.setResultCode(0);
			break;
		}
	}
	
	/**
	 * Fetches the item's thumbnail sets and, from the first set, downloads the URL that
	 * pickThumbnailUrl chooses, saving it scaled to thumbWidth by thumbHeight. Returns true only
	 * when a bitmap was fetched and saved. A 200 with no sets, no usable size or a failed fetch
	 * still sets result code 0 but returns false.
	 */
	@Override
	public boolean fetchThumbnail(DriveFile file) {
		boolean isRecycled = false;
		
		Drive d = file.getDrive();
		if (d == null) {
			return isRecycled;
		}
		
		// Generating Request
		String apiUrl = formContentUrl(String.format(super.buildThumbnailKey(d.getType(), 40), file.getName()));
		ArrayList<Header> headers = getAuthData(d).buildHeaders(true, true);
		
		super.sendGet(apiUrl, headers);
		
		// Handle Response
		int responseCode = super.getHttpStatus();
		String response = super.getResponseBody();
		
		switch (responseCode) {
		case 200:
			try {
				JSONObject jsResponse = new JSONObject(response);
				JSONArray jsArray = super.getArrayField(jsResponse, "value");
				
				if (jsArray.length() > 0) {
					JSONObject obj = jsArray.getJSONObject(0);
					String getThumbnailUrl = pickThumbnailUrl(obj);
					
					if (getThumbnailUrl != null) {
						
						// Downloading thumb
						
						Bitmap bitmap = super.fetchBitmap(getThumbnailUrl, headers);
						if (bitmap != null) {
							StorageUtils.saveScaledThumbnail(file, bitmap, thumbWidth, thumbHeight);
							isRecycled = true;
							super.setResultCode(0);
							// Leaves the switch directly; the setResultCode further down covers
							// the case where no thumbnail was saved.
							break;
						}
					}
				}
				super.setResultCode(0);
			} catch (JSONException e1) {
			}			

			break;
		}
		
		return isRecycled;
	}

	/**
	 * Moves the item by PATCHing parentReference.id to the target folder's id; a 200 means the
	 * move is done.
	 */
	@Override
	public void moveFile(DriveFile file, DriveFile parent) {
		Drive d = file.getDrive();
		if (d == null) {
			return;
		}
		
		// Generating Request
		String apiUrl = formContentUrl(String.format(super.buildThumbnailKey(d.getType(), 80), file.getName()));
		ArrayList<Header> headers = getAuthData(d).buildHeaders(true, true);
		headers.add(jsonContentHeader());
		JSONObject jsRequest = new JSONObject();
		try {
			JSONObject inputValue = new JSONObject();
			inputValue.put("id", parent.getName());
			jsRequest.put("parentReference", inputValue);
		} catch (JSONException e) {}
		
		String JsRequestContent = jsRequest.toString();
		super.sendPatchString(apiUrl, JsRequestContent, headers);
		
		// Handle Response
		int responseCode = super.getHttpStatus();
		switch (responseCode) {
		case 200:
			super.setResultCode(0);
			break;
		}
	}
	
	/**
	 * Starts a server-side copy into the target folder. With Prefer: respond-async the expected
	 * answer is 202 Accepted, so result code 0 means the copy was accepted, not that it has
	 * finished.
	 */
	@Override
	public void copyFile(DriveFile file, DriveFile parent) {
		Drive d = file.getDrive();
		if (d == null) {
			return;
		}
		
		// Generating Request
		String apiUrl = formContentUrl(String.format(super.buildThumbnailKey(d.getType(), 70), file.getName()));
		ArrayList<Header> headers = getAuthData(d).buildHeaders(true, true);
		headers.add(jsonContentHeader());
		headers.add(preferAsyncHeader());
		JSONObject jsRequest = new JSONObject();
		try {
			JSONObject inputValue = new JSONObject();
			inputValue.put("id", parent.getName());
			jsRequest.put("parentReference", inputValue);
		} catch (JSONException e) {}
		
		String JsRequestContent = jsRequest.toString();
		super.sendPostString(apiUrl, JsRequestContent, headers);
		
		// Handle Response
		int responseCode = super.getHttpStatus();
		switch (responseCode) {
		case 202:
			super.setResultCode(0);
			break;
		}
	}
	/**
	 * Deletes the item; only 204 No Content counts as success.
	 */
	@Override
	public void deleteFile(DriveFile file) {
		Drive d = file.getDrive();
		if (d == null) {
			return;
		}
		
		// Generating Request
		String apiUrl = formContentUrl(String.format(super.buildThumbnailKey(d.getType(), 50), file.getName()));
		ArrayList<Header> headers = getAuthData(d).buildHeaders(true, true);
		
		super.sendDelete(apiUrl, headers);
		
		// Handle Response
		int responseCode = super.getHttpStatus();
		switch (responseCode) {
		case 204:
			super.setResultCode(0);
			break;
		}
	}
		
	/**
	 * Uploads through a resumable session. A POST creates the session under the parent folder and
	 * returns uploadUrl, then uploadChunk sends the file in ranges of at most UPLOAD_CHUNK_SIZE
	 * until the server answers 200 or 201. The source stream is closed before each return once it
	 * has been opened, and when the final result code is not 0 the session is deleted.
	 */
	@Override
	public void uploadFile(DriveFile file, DriveFile parent) {
		Drive d = file.getDrive();
		if (d == null) {
			return;
		}
		
		InputStream uploadStream = d.getSyncState().openFile(file);
		
		if (uploadStream == null) {
			return;
		}
		
		// Auth data and the session path come from the parent's drive, while the source stream
		// comes from the file's drive.
		Drive parentD = parent.getDrive();
		if (parentD == null) {
			try {uploadStream.close();} catch (IOException e) {}
			return;
		}
		OneDriveAuthData aData = getAuthData(parentD);
		
		
		// Start Creating Session with Server
		ArrayList<Header> headers = aData.buildHeaders(true, true);
		headers.add(jsonContentHeader());
		
		super.reportProgress(-1.0F);
		// parseDriveFile writes an item's size through setModifiedTime; this reads that field as
		// the total size used in every Content-Range.
		long fileSize = file.getModifiedTime();
		
		JSONObject jsRequest = new JSONObject();
		try {
			JSONObject inputValue = new JSONObject();
			inputValue.put("@name.conflictBehavior", "rename");
			inputValue.put("name", file.getName());
			jsRequest.put("item", inputValue);
			
		} catch (JSONException e) {
		}
		String JsRequestContent = jsRequest.toString();
		// The session path is formatted with the parent's id and the file name.
		String apiUrl = formContentUrl(String.format(super.buildThumbnailKey(parent.getDrive().getType(), 100), parent.getName(), file.getName()));
		super.sendPostString(apiUrl, JsRequestContent, headers);
		
		// Analyze Response
		int responseCode = super.getHttpStatus();
		String response = super.getResponseBody();
		// Session creation succeeds only on 200; the source stream is closed before giving up.
		if (responseCode != 200) { 
			// Session is not Created, with some error
			try {uploadStream.close();} catch (IOException e) {}
			return;
		}
			
		String uploadUrl = null;
		try {
			JSONObject jObj = new JSONObject(response);
			uploadUrl = super.getStringField(jObj, "uploadUrl");
		} catch (JSONException e) {
			uploadUrl = null;
		}
		
		if (uploadUrl == null) {
			try {uploadStream.close();} catch (IOException e) {}
			return;
		}
		
		// Session Creation is OK, Prepare to upload file
		boolean wantExit = false;
		// Counts consecutive 401/503 answers and is reset by each accepted chunk; the fifth
		// failure in a row, arriving with the count at 4, ends the loop.
		int failureCount = 0;
		
		// From state of previous chunk upload
		long previousPos = 0;	
		long curPos = 0;
		int bytesRead = 0;
		
		// restart starts false so the first chunk skips the session query, and the first range is
		// 0 up to UPLOAD_CHUNK_SIZE - 1 clamped to the file size; for a 70,000,000-byte file that
		// is 0-52428799.
		UploadChunk mChunk = new UploadChunk();
		mChunk.totalSize = fileSize;
		mChunk.restart = false;
		setChunkRangeFromExpected(mChunk, 0L, UPLOAD_CHUNK_SIZE, null);
		
		// The base class's cancelled flag stops this loop between chunks and stops uploadChunk in
		// the middle of one.
		while (!super.cancelled && !wantExit) {
			// Request to update chunk range
			if (mChunk.restart) {
				// After a failed chunk the session's current state is fetched and its
				// nextExpectedRanges decide where the next chunk begins; if it lists none, curPos
				// is used.
				super.sendGetSimple(uploadUrl);
				super.getHttpStatus();
				String tmpResponse = super.getResponseBody();
				ArrayList<ByteRange> parsedByteRange = mimeCategory(tmpResponse);
				setChunkRangeFromExpected(mChunk, curPos, UPLOAD_CHUNK_SIZE, parsedByteRange);
				// The failed chunk's bytes were read from the stream already, so the source is
				// opened again and read from the range the server expects.
				closeInput(uploadStream);
				uploadStream = d.getSyncState().openFile(file);
				if (uploadStream == null) {
					return;
				}
				// Positions the reopened stream at the chunk's start offset.
				try {uploadStream.skip(mChunk.offset);} catch (IOException e) {}
			}
			
			// Upload next chunk
			headers.clear();
			// The token is re-read from the parent drive before each chunk, so a value stored
			// there during a long upload is used on the next request.
			aData.setToken(parentD.getHashValue());
			
			headers.addAll(aData.buildHeaders(true, true));
			
			// Besides returning the bytes sent, uploadChunk moves mChunk to the next expected
			// range on 202 and sets its restart flag on other statuses.
			bytesRead = uploadChunk(uploadUrl, headers, uploadStream, mChunk);
			
			// Reads the field written inside uploadChunk; the plain name here would mean the local
			// responseCode declared above.
			switch (this.responseCode) {
			case 401:
				// Might due to expiration of access_token or failure, retry
			case 503: 
				// Bytes from a failed chunk are still added to curPos, which is read for a range
				// only as the fallback start when the session lists no expected range.
				curPos = curPos + bytesRead;
				
				if (failureCount > 3) {
					
					// Too many failures, give up
					wantExit = true;
				} else {
					failureCount++;
				}
				
				break;
				
			// 202 means the chunk was accepted and more bytes are expected; curPos advances by the
			// chunk's bytes.
			case 202:
				// Upload Successful
				failureCount = 0;
				previousPos = curPos;
				
				// Save current state for retrying
				curPos = previousPos + bytesRead;
				break;
				
			// The server answers 201 or 200 once the last range completes the file.
			case 201: // Final chunk is uploaded, creation successfully
			case 200:
				wantExit = true;
				super.setResultCode(0);
				break;
				
			// Any other status, including the 400 that uploadChunk presets when it throws or is
			// cancelled, ends the loop without success.
			default:
				// Unknown Error, break everything
				wantExit = true;
				break;
			}
		}
		
		// Delete Session, if return code is failed
		int superResultCode = super.getResultCode();
		if (superResultCode != 0) {
			super.sendDelete(uploadUrl, null);
			super.setResultCode(superResultCode);
		}
		try {uploadStream.close();} catch (IOException e) {}
	}
	
	/**
	 * Status of the last chunk PUT, written by uploadChunk and read by uploadFile as
	 * this.responseCode.
	 */
	private int responseCode;
	/**
	 * Sends one chunk as a PUT with a Content-Range header and returns the bytes written. The
	 * outcome goes into the responseCode field, not the base class status, and uploadFile reads it
	 * from there.
	 */
	private int uploadChunk(String destUrl, ArrayList<Header> headers, InputStream inStream, UploadChunk upInfo) {
		int bytesSent = 0;

		HttpURLConnection connection = null;
		OutputStream outStream = null;
		// Preset to 400 so a thrown exception, or a cancel that returns before a response is read,
		// ends uploadFile's loop through its default branch.
		responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
		
		try {
			URL url = new URL(destUrl);
			connection = (HttpURLConnection) url.openConnection();
			
			connection.setUseCaches(false);// Do not use any caches
			connection.setDoOutput(true); // for outStream output
			connection.setDoInput(true); 
			
			connection.setRequestMethod("PUT");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Cache-Control", "no-cache");
			// For offset 0 and a 52428800-byte chunk of a 70,000,000-byte file this gives "bytes
			// 0-52428799/70000000".
			String contentRange = String.format("bytes %d-%d/%d",
					                                   upInfo.offset,
					                                   upInfo.endOffset,
					                                   upInfo.totalSize);
			connection.setRequestProperty("Content-Range", contentRange);
			// Chunked streaming sends the body in 128 KiB pieces instead of buffering the whole
			// chunk in memory before sending.
			connection.setChunkedStreamingMode(128 * 1024);
			
			// Add other headers 
			for (Header h : headers) {
				connection.setRequestProperty(h.getName(), h.getValue());
			}

			outStream = connection.getOutputStream();

			byte[] buffer = new byte[4096];
			
			int bytesRead;
			int chunkSize = upInfo.chunkSize;
			while (!super.cancelled && bytesSent < chunkSize) {

				// Reads at most 4096 bytes, and fewer near the end so exactly chunkSize bytes are
				// sent; with chunkSize 10000 the reads are 4096, 4096 and 1808.
				int noBytesToRead = (bytesSent + buffer.length > chunkSize) ? chunkSize - bytesSent : buffer.length;

				bytesRead = inStream.read(buffer, 0, noBytesToRead);

				// End of stream before chunkSize ends the chunk early.
				if (bytesRead == -1) {
					break;
				}

				if (bytesRead > 0) {
					bytesSent += bytesRead;
					outStream.write(buffer, 0, bytesRead);
					
					// Progress is reported as the absolute byte position in the file, not the
					// position within the chunk.
					long curPos = upInfo.offset + bytesSent;
					super.reportProgress(curPos, upInfo.totalSize);
				}
			}
			outStream.flush();

			// On cancel no response is read, so responseCode keeps its 400 preset.
			if (super.cancelled) {
				return bytesSent;
			}
			
			// Ready to receive
			responseCode = connection.getResponseCode();
			
			// A 202 body carries nextExpectedRanges; the chunk moves to the first listed range,
			// capped at UPLOAD_CHUNK_SIZE and the file size.
			if (responseCode == HttpURLConnection.HTTP_ACCEPTED) {
				InputStream is = connection.getInputStream();
			    BufferedInputStream bi = new BufferedInputStream(is);
			    BufferedReader r = new BufferedReader(new InputStreamReader(bi));
			    StringBuilder total = new StringBuilder();
			    String line;
			    while ((line = r.readLine()) != null) {
			        total.append(line).append('\n');
			    }
			    r.close();
			    
			    String respBody = total.toString();
			    
			    ArrayList<ByteRange> parsedRanges = mimeCategory(respBody);
			    setChunkRangeFromExpected(upInfo, upInfo.offset, UPLOAD_CHUNK_SIZE, parsedRanges);
			    upInfo.restart = false;
			    
			    try {is.close();} catch (Exception e) {}
			    
			    // The body is also stored as the base class response body.
			    setResponseBody(respBody);
			} else if (responseCode != HttpURLConnection.HTTP_OK &&
					    responseCode != HttpURLConnection.HTTP_ACCEPTED){
				// Any status other than 200 or 202 makes uploadFile ask the session for its expected
				// ranges before sending the next chunk.
				upInfo.restart = true;
			}

		} catch (MalformedURLException e1) {

		} catch (IOException e2) {
			e2.printStackTrace();
		} finally {
			// outStream is null when the failure came before getOutputStream; catching Exception
			// covers that close.
			try {outStream.close();} catch (Exception e) {}
			if (connection != null) {
				connection.disconnect();
			}
		}
		return bytesSent;
	}
	
	@Override
	public void loadQuota() {}
	
	// Upload properties
	class UploadChunk {
		/**
		 * Total file size in bytes, used both for clamping ranges and as the "/total" part of
		 * Content-Range.
		 */
		long totalSize;
		long offset;
		/**
		 * Inclusive last byte of the chunk, offset + chunkSize - 1.
		 */
		long endOffset;
		int chunkSize;
		
		/**
		 * When true, uploadFile asks the session for its expected ranges before the next chunk;
		 * uploadChunk sets it on any status other than 200 or 202 and clears it on 202.
		 */
		boolean restart = true;
	}
	
	/**
	 * Maps one item's JSON to a DriveFile cloned from the template folder, which is null for
	 * listPage. An item with a "folder" object becomes a folder with its childCount and no mime
	 * type; otherwise the mime type comes from the "file" object. The id goes into the name, the
	 * display name into the title, and the folder flag into pinned. The parsed
	 * lastModifiedDateTime goes into setSize and the size into setModifiedTime. After
	 * resolveFileType, states 2 and 4 mark the file as favorite.
	 */
	private DriveFile parseDriveFile(DriveFile folder, JSONObject jsonObject) {
		String thisElementName;
		thisElementName = "folder";
		boolean isFolder;
		int childCount;
		
		String mimeD;
		String downLoadUrl;

		if (super.hasKey(jsonObject, thisElementName)) {
			isFolder = true;
			JSONObject jsFolder = super.getObjectField(jsonObject, thisElementName);
			childCount = super.getIntField(jsFolder, "childCount");
			mimeD = null;
		} else {
			isFolder = false;
			childCount = 0;
			
			JSONObject objFile = super.getObjectField(jsonObject, "file");
			mimeD = super.getStringField(objFile, "mimeType");
		}
		String fileId = super.getStringField(jsonObject, "id");
		String fileName = super.getStringField(jsonObject, "name");
		long fileSize = super.getLongField(jsonObject, "size");
		
		String mLastModifiedDateString = "lastModifiedDateTime";
		// The pattern expects three fractional-second digits followed by a literal Z.
		long dateTimeLong = super.getTimeField(jsonObject, mLastModifiedDateString, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

		// Temporary URLs
		downLoadUrl = super.getStringField(jsonObject, "@content.downloadUrl");

		DriveFile returnFile = super.cloneFileInfo(folder);
		returnFile.setName(fileId);
		returnFile.setTitle(fileName);
		returnFile.setSize(dateTimeLong);
		returnFile.setPinned(isFolder);
		returnFile.setModifiedTime(fileSize);
		returnFile.setChildCount(childCount);
		returnFile.setMimeType(mimeD);
		returnFile.setDownloadUrl(downLoadUrl);
		
		AbstractDriveSync.resolveFileType(returnFile);
		
		switch (returnFile.getState()) {
		case 2:
		case 4:
			returnFile.setFavorite(true);
			break;
		}
		
		return returnFile;
	}
	
	class ByteRange {
		long start;
		/**
		 * An end of -1 marks an open range with no upper bound, as in "500-".
		 */
		long end = -1;
		
		public ByteRange(long start) {
			this.start = start;
		}
		
		public ByteRange(long start, long end) {
			this.start = start;
			this.end = end;
		}
	}
	
	/**
	 * Opens a GET on the URL with the given headers, records the status in the base class and
	 * returns the response stream, leaving the connection open for the caller to read. For an
	 * error status HttpURLConnection.getInputStream throws, so null is returned while the status
	 * stays recorded.
	 */
	private InputStream openDownloadStream(String mSourceUrl, ArrayList<Header> mRequestHeaders) {
		// Prepare request
		URL url;
		HttpURLConnection conn;

		InputStream inputStream = null;
		try {
			url = new URL(mSourceUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setUseCaches(false);// Do not use any caches
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Cache-Control", "no-cache");
			
			for (Header h : mRequestHeaders) {
				conn.setRequestProperty(h.getName(), h.getValue());
			}
			
			super.setHttpStatus(conn.getResponseCode());
			inputStream = conn.getInputStream();
			
		} catch (MalformedURLException e1) {
		} catch (IOException e2) {
			e2.printStackTrace();
		}

		return inputStream;
	}
	
	/**
	 * Collects whichever of small, medium and large exist and returns the url of the one whose
	 * width times height is nearest thumbWidth times thumbHeight. For a 200x200 target (40000)
	 * with 96x96, 176x176 and 800x800 sets, medium wins with a difference of 9024. Ties keep the
	 * earlier entry in small, medium, large order because the comparison is strict, and the result
	 * is null when no size exists.
	 */
	private String pickThumbnailUrl(JSONObject singleJsObj) {
		String thumbnailURL = null;
		
		JSONObject thumbObj;
		final String[] LIST_TH_SIZE = {"small", "medium", "large"};
		
		ArrayList<JSONObject> sizeList = new ArrayList<JSONObject>();
		for (String thisSize : LIST_TH_SIZE) {
			thumbObj = super.getObjectField(singleJsObj, thisSize);
			if (thumbObj != null) {
				sizeList.add(thumbObj);	
			}
		}
		
		if (sizeList.size() == 0) {
			return thumbnailURL;
		}
		
		//Choose optimal thumb size
		int optPixel = thumbWidth * thumbHeight;
		int tWidth, tHeight;
		int optDiff = Integer.MAX_VALUE;

		for (JSONObject delta : sizeList) {
			tWidth = super.getIntField(delta, "width");
			tHeight = super.getIntField(delta, "height");

			int metaSize = tWidth * tHeight;
			
			int curDiff = Math.abs(metaSize - optPixel);
			if (curDiff < optDiff) {
				optDiff = curDiff;
				thumbnailURL = super.getStringField(delta, "url");
			}
		}
		
		return thumbnailURL;
	}
	
	/**
	 * Set the range of the next chunk, clamped to the total size.
	 * @param upData
	 * @param start
	 * @param mSize
	 */
	private void setChunkRange(UploadChunk upData, long start, int mSize) {
		// With total 70,000,000, start 52,428,800 and mSize 52,428,800, mSize becomes 17,571,200
		// and endOffset 69,999,999.
		if (mSize + start > upData.totalSize) {
			mSize = (int) (upData.totalSize - start);
		}
		upData.chunkSize = mSize;
		upData.offset = start;
		upData.endOffset = start + mSize - 1;
	}
	
	/**
	 * Set the range of the next chunk from the first range the server expects.
	 * @param upData
	 * @param start
	 * @param mSize
	 * @param expectRangeList
	 */
	private void setChunkRangeFromExpected(UploadChunk upData, long start, int mSize, ArrayList<ByteRange> expectRangeList) {
		// With no expected ranges the given start is used as is.
		if (expectRangeList == null || expectRangeList.size() == 0) {
			setChunkRange(upData, start, mSize);
			return;
		}
		
		ByteRange firstRange = expectRangeList.get(0);
		
		// A bounded range such as 100-199 yields a 100-byte chunk at 100, capped at mSize; an open
		// range such as "100-" yields an mSize chunk from 100, then clamped to the file size.
		if (firstRange.end != -1) {
			long chunkSize = firstRange.end - firstRange.start + 1;
			if (chunkSize > mSize) {
				chunkSize = mSize;
			}
			setChunkRange(upData, firstRange.start, (int) chunkSize);
		} else {
			setChunkRange(upData, firstRange.start, mSize);
		}
		
	}

	/**
	 * Auth data is cached on the drive's tag and created by DriveAuthHelper on first use. Its
	 * token is reset from the drive's hash value on each call, which is where fetchAccessToken
	 * stores the access token.
	 */
	private OneDriveAuthData getAuthData(Drive drive) {
		OneDriveAuthData curData = (OneDriveAuthData) drive.getTag();
		if (curData == null) {
			DriveAuthHelper.initAuthData(drive);
			curData = (OneDriveAuthData) drive.getTag();
		}
		curData.setToken(drive.getHashValue());

		return curData;
	}

	/**
	 * Parse the "nextExpectedRanges" of an upload session response.
	 * @param jsonResp
	 * @return
	 */
	private ArrayList<ByteRange> mimeCategory(String jsonResp) {
		// Returns an empty list when the body lacks the array or fails to parse, which
		// setChunkRangeFromExpected treats as no expected range.
		ArrayList<ByteRange> byteRange = new ArrayList<ByteRange>();
		try {
			
			JSONObject jsObject = new JSONObject(jsonResp);
			JSONArray jsArray = super.getArrayField(jsObject, "nextExpectedRanges");
			
			if (jsArray != null && jsArray.length() != 0) {
				int size = jsArray.length();
				for (int i = 0; i < size; i++) {
					String rawVal = jsArray.getString(i);
					
					if (TextUtils.isEmpty(rawVal)) {
						continue;
					}
					
					// String.split drops trailing empty parts, so "500-" yields just ["500"] and
					// becomes an open range.
					String[] listTmp = rawVal.split("-");
					if (listTmp == null || listTmp.length == 0) {
						continue;
					}
					
					// Entries whose start is null or negative are skipped.
					Long startByte = StorageUtils.parseLong(listTmp[0]);
					if (startByte == null || startByte < 0) {
						continue;
					}
					
					// Optional end of the range
					Long topByte = null;
					if (listTmp.length > 1) {
						topByte = StorageUtils.parseLong(listTmp[1]);
					}
					
					if (topByte == null || topByte < 0) {
						byteRange.add(new ByteRange(startByte));
					} else {
						byteRange.add(new ByteRange(startByte, topByte));
					}
				}
			}
		} catch (JSONException e) {}
		
		return byteRange;
	}
	

	/**
	 * Joins the API host, the version segment and the given path with slashes, then passes the
	 * result through OAuth10aData.normalizeUrl.
	 */
	private String formContentUrl(String pathInfo) {
		String baseUrl = String.format("https://%s/%s/%s", 
									   "api.onedrive.com",
				                       "v1.0",
				                       pathInfo);
		return OAuth10aData.normalizeUrl(baseUrl);
	}

	private Header formContentHeader() {
		return new BasicHeader("Content-Type", "application/x-www-form-urlencoded");
	}

	private Header jsonContentHeader() {
		return new BasicHeader("Content-Type", "application/json");
	}

	/**
	 * Request the API to be processed asynchronously for e.g. Item Copy
	 * @return
	 */
	private Header preferAsyncHeader() {
		return new BasicHeader("Prefer", "respond-async");
	}
	
	/**
	 * Format arguments in order: folder id, query, offset, limit.
	 */
	private final static String URL_LIST_FROM_FOLDER = "drive/items/%s/view.search?q=%s&offset=%d&limit=%d";
	private final static String URL_LIST_FROM_ROOT = "drive/root/view.search?q=%s&offset=%d&limit=%d";
	private final static String FIELD_NXT_LINK = "@odata.nextLink";
		
	/**
	 * 52,428,800 bytes; also the cap on any range taken from nextExpectedRanges.
	 */
	private final static int UPLOAD_CHUNK_SIZE = 50 * 1024 * 1024; // Bytes to be sent at a time
}
