/*
 * Implements drive sync operations for a cloud storage service, using XML POST requests over
 * HTTPS. signIn must run first. It resolves a service gateway from a fixed portal host, then logs
 * in through that gateway to fill the AsusSession kept as the drive's tag with a token and relay
 * hosts. Later calls read those hosts from the session: keyword is the gateway, parentId serves
 * folder and file operations, fileId serves downloads, thumbnails and uploads, and password serves
 * search. Most operations build a URL on one of these hosts, post parameters built by
 * AsusUrlBuilder, check the status in the named response element, and set result code 0 on
 * success. Listing and search results become DriveFile objects through the parse methods, and an
 * upload is a multipart POST kept in a field so cancel can abort it.
 */
package com.privilia.mobile.android.zerodrive.sync.asuswebstorage;

import android.graphics.Bitmap;
import android.os.NetworkOnMainThreadException;
import android.text.TextUtils;
import android.util.Base64;

import com.privilia.mobile.android.zerodrive.adapter.ExpiringItem;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.sync.AbstractDriveSync;
import com.privilia.mobile.android.zerodrive.sync.ProgressHttpEntity;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AsusSyncProvider extends AbstractDriveSync {

	final String boundaryPrefix;
	final String lineBreak;
	/**
	 * Holds the in-flight multipart upload so cancel can abort it from another thread;
	 * postMultipartUpload sets it and resets it to null in its finally block.
	 */
	private HttpPost postRequest;
	
	public AsusSyncProvider () {
		boundaryPrefix = "--";
		lineBreak = "\r\n";
	}
	
	/**
	 * The drive must carry an AsusSession as its tag. The user id comes from the drive's remote id
	 * and the password-like token from its parent id. The gateway lookup must finish before the
	 * token login, because fetchAccountTokens posts to the gateway host that fetchServiceGateway
	 * stores. If either step fails, the method returns without touching the drive and leaves the
	 * result code unchanged.
	 */
	@Override
	public void signIn() {
		Drive drive = getDrive();
		if (drive == null) return;
		AsusSession session = (AsusSession) drive.getTag();
		if (session == null) return;
		session.setUserId(drive.getRemoteId());
		session.setToken(drive.getParentId());
		if (!fetchServiceGateway(session)) return;
		if (!fetchAccountTokens(session)) return;
		// Copies the session fields into spare drive metadata slots so a later session can be
		// rebuilt from the drive. Genre receives the sync folder id, which is filled only after
		// listChildren has run fetchSyncFolder; until then it holds whatever the session already
		// had.
		drive.setHashValue(session.getName());
		drive.setAlbumId(session.getParentId());
		drive.setArtistId(session.getFileId());
		drive.setAlbumName(session.getKeyword());
		drive.setArtistName(session.getPassword());
		drive.setGenre(session.getLanguage());
		setResultCode(0);
	}
	
	/**
	 * Needs signIn to have set the gateway host and token. Quota values arrive in megabytes and
	 * are reported in bytes. The drive name is set to its remote id only when the status is
	 * accepted.
	 */
	@Override
	public void loadAccount() {
		Drive drive = super.getDrive();
		AsusSession session = (AsusSession) drive.getTag();
		if (session == null || 
				StorageUtils.isEmpty(session.getKeyword()) || 
				StorageUtils.isEmpty(session.getName())) return;
		String requestUrl = AsusSyncProvider.buildServiceUrl(session.getKeyword(), 
				buildThumbnailKey(drive.getType(), 7));
		// The request is stamped with the current time in milliseconds and sent with the token
		// that signIn stored as the session name.
		String postParams = AsusUrlBuilder.buildTimeUrl("aaa", session.getUserId(), 
				session.getName(), System.currentTimeMillis());
		String postXml = postXml(requestUrl, postParams);
		if (parseAccountInfo(AsusUrlBuilder.parseXmlChildNodes(postXml, 
				"getinfo"))) {
			drive.setName(drive.getRemoteId());
			setResultCode(0);
		}
	}
	
	@Override
	public void loadQuota() {
		
	}

	@Override
	public InputStream openFile(DriveFile file) {
		// An offset of 0 makes openFileStream skip the Range header, so the whole file is
		// streamed.
		return openFileStream(file, 0);
	}
	
	/**
	 * The parent's name holds the remote folder id, which the create request uses as the target.
	 * Returns null, without setting a result code, when the parent, the name or the session's
	 * relay host or token is missing.
	 */
	@Override
	public DriveFile createFolder(DriveFile parent, String name) {
		if (StorageUtils.isEmpty(name) || parent == null) return null;
		AsusSession session = (AsusSession) parent.getDrive().getTag();
		if (session == null) return null;
		if (StorageUtils.isEmpty(session.getParentId())) return null;
		if (StorageUtils.isEmpty(session.getName())) return null;
		String requestUrl = AsusSyncProvider.buildServiceUrl(session.getParentId(), 
				buildThumbnailKey(parent.getDrive().getType(), 30));
		String postXml = postXml(requestUrl, AsusUrlBuilder.buildUploadUrl(
				"create", session.getUserId(), session.getName(), parent.getName(), name));
		NodeList childNodes = AsusUrlBuilder.parseXmlChildNodes(postXml, "create");
		// Result code 0 is set once the status passes, before the id is read. If the response has
		// no id element, the new folder's name is null.
		if (!checkStatus(childNodes)) return null;
		setResultCode(0);
		String folderId = parseId(childNodes);
		// The new folder copies the parent's fields and then takes the server id as its name and
		// the requested name as its title.
		DriveFile folder = cloneFileInfo(parent);
		folder.setName(folderId);
		folder.setTitle(name);
		return folder;
	}

	/**
	 * Folders from parseFolderNode are pinned and files from parseUpdatedFile and parseEntryFile
	 * are not, so isPinned picks which of the two move requests is sent. renameFile and deleteFile
	 * dispatch the same way.
	 */
	@Override
	public void moveFile(DriveFile item, DriveFile parent) {
		boolean status = false;
		if (item.isPinned()) status = moveRemoteFile(item, parent);
		else status = moveRemoteFolder(item, parent);
		if (status) setResultCode(0);
	}

	/**
	 * Makes the parent's drive the provider's current drive first, because inherited helpers such
	 * as buildThumbnailKey and setResultCode act on the provider's state.
	 */
	@Override
	public ArrayList<DriveFile> listChildren(DriveFile parent) {
		super.setDrive(parent.getDrive());
		ArrayList<DriveFile> list = new ArrayList<DriveFile>();
		AsusSession session = (AsusSession) parent.getDrive().getTag();
		// A starred parent with no id stands for the sync root. Its id is fetched once and cached
		// in the session's language field, then written into the parent's name so the browse
		// request has a folder id.
		if (parent.isStarred() && 
				StorageUtils.isEmpty(parent.getName())) {
			boolean status = fetchSyncFolder(parent.getDrive(), session);
			if (!status) return list;
			parent.setName(session.getLanguage());
		}
		boolean status = listFolder(parent, list);
		// On failure the returned list can still hold entries that parseFolderList added before it
		// met a failing status node; only the result code tells success apart.
		if (!status) return list;
		setResultCode(0);
		return list;
	}
	

	@Override
	public InputStream openFileStream(DriveFile item, long offset) {
		AsusSession session = (AsusSession) item.getDrive().getTag();
		if (session == null) return null;
		if (StorageUtils.isEmpty(session.getFileId())) return null;
		if (StorageUtils.isEmpty(session.getName())) return null;
		String cookie = AsusUrlBuilder.buildCookie("YOUR_ASUS_SID");
		StringBuffer postParams = new StringBuffer();
		// Builds the path tail "<token>/?dis=...&fi=<id>&pv=0", which buildHttpsUrl appends after
		// the host and the key path.
		postParams.append(session.getName()).append("/").
        append("?dis=").append("YOUR_ASUS_SID").
        append("&fi=").append(item.getName()).append("&pv=0");
		String downloadUrl = AsusSyncProvider.buildHttpsUrl(session.getFileId(), 
				buildThumbnailKey(item.getDrive().getType(), 90), postParams.toString());
		ArrayList<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("cookie", cookie));
		headers.add(new BasicHeader("extension-pragma", cookie));
		// Only a positive offset adds a Range header, which resumes the download from that byte.
		if (offset > 0) {
			headers.add(rangeHeader(offset));
		}
		InputStream response = super.openGetStream(downloadUrl, headers);
		return response;
	}

	/**
	 * Copies the item into the folder whose id is the parent's name. Only the status is checked;
	 * no DriveFile is returned for the copy.
	 */
	@Override
	public void copyFile(DriveFile item, DriveFile parent) {
		AsusSession session = (AsusSession) item.getDrive().getTag();
		if (session == null) return;
		if (StorageUtils.isEmpty(session.getParentId())) return;
		if (StorageUtils.isEmpty(session.getName())) return;
		String requestUrl = AsusSyncProvider.buildServiceUrl(session.getParentId(), 
				buildThumbnailKey(item.getDrive().getType(), 72));
		String postParams = AsusUrlBuilder.buildSingleFileUrl("copy", 
				session.getUserId(), session.getName(), parent.getName(), item.getName());
		String postXml = postXml(requestUrl, postParams);
		NodeList nodes = AsusUrlBuilder.parseXmlChildNodes(postXml, 
				"copy");
		boolean status = checkStatus(nodes);
		if (!status) return;
		setResultCode(0);
	}

	/**
	 * Only items in state 2 or 4 get thumbnails, because buildThumbnailParams and getThumbnailPath
	 * return empty or null for every other state, which ends the method with false.
	 */
	@Override
	public boolean fetchThumbnail(DriveFile item) {
		AsusSession session = (AsusSession) item.getDrive().getTag();
		if (session == null) return false;
		if (StorageUtils.isEmpty(session.getFileId())) return false;
		if (StorageUtils.isEmpty(session.getName())) return false;
		String thumbnailParams = buildThumbnailParams(item);
		if (StorageUtils.isEmpty(thumbnailParams)) return false;
		String thumbnailPath = getThumbnailPath(item);
		if (StorageUtils.isEmpty(thumbnailPath)) return false;
		// The parameter string goes into the URL path as NO_WRAP Base64 (no line breaks); for
		// example "fi=12,pv=1" becomes "Zmk9MTIscHY9MQ==".
		String encodedParams = Base64.encodeToString(thumbnailParams.getBytes(), Base64.NO_WRAP);
		Bitmap bitmap = super.fetchBitmapPlain(buildThumbnailUrl(session.getFileId(), thumbnailPath, 
				session.getName(), encodedParams));
		if (bitmap == null) return false;
		// The downloaded bitmap is scaled to the provider's thumbWidth and thumbHeight before it
		// is saved.
		StorageUtils.saveScaledThumbnail(item, bitmap, thumbWidth, thumbHeight);
		return true;
	}

	/**
	 * Walks the login response and stores its values in the session: token as name, inforelay as
	 * parentId, webrelay as fileId, contentrelay as folderId and searchserver as password. Nodes
	 * are handled in document order, so values that come before a failing status node are already
	 * written to the session when the method returns false.
	 */
	private boolean parseTokens(AsusSession session, NodeList nodes) {
		boolean status = false;
		if (nodes == null || nodes.getLength() == 0) return status;
		for (int i=0; i<nodes.getLength(); i++) {
			Node node = nodes.item(i);
			String key = node.getNodeName();
			if (key == null || key.equals("#text")) continue;
			// The package element has child nodes, so it is handed to parseCapacity before its
			// text content is read.
			if ("package".equals(key)) {
				parseCapacity(node);
				continue;
			}
			String value = node.getTextContent();
			if (value == null) continue;
			if ("status".equals(key)) {
				if (!isStatusOk(value)) return status;
				continue;
			}
			if ("token".equals(key)) {
				session.setName(value);
				continue;
			}
			if ("inforelay".equals(key)) {
				session.setParentId(value);
				continue;
			}
			if ("webrelay".equals(key)) {
				session.setFileId(value);
				continue;
			}
			if ("contentrelay".equals(key)) {
				session.setFolderId(value);
				continue;
			}
			if ("searchserver".equals(key)) {
				session.setPassword(value);
				continue;
			}
			if ("time".equals(key)) {
				continue;
			}
		}
		status = true;
		return status;
	}

	/**
	 * Needs the gateway host stored as keyword by fetchServiceGateway. This login request carries
	 * both the signature as Authorization and the cookie; a null from either builder stops the
	 * request.
	 */
	private boolean fetchAccountTokens(AsusSession session) {
		boolean status = false;
		Drive drive = super.getDrive();
		if (drive == null || session == null) return status;
		if (StorageUtils.isEmpty(session.getKeyword())) return status;
		String requestUrl = AsusSyncProvider.buildServiceUrl(session.getKeyword(), 
				buildThumbnailKey(drive.getType(), 5));
		String postParams = AsusUrlBuilder.buildPasswordLoginUrl(
				"aaa", session.getUserId(), session.getToken(), 
				session.getVariant());
		String requestSignature = AsusUrlBuilder.buildSignature("YOUR_ASUS_PROGRAM_KEY");
		if (requestSignature == null) return status;
		String cookie = AsusUrlBuilder.buildCookie("YOUR_ASUS_SID");
		if (cookie == null) return status;
		String postXml = postRequest(requestUrl, postParams, cookie, requestSignature);
		NodeList nodes = AsusUrlBuilder.parseXmlChildNodes(postXml, 
				"aaa");
		status = parseTokens(session, nodes);
		return status;
	}
	
	/**
	 * Streams the file as a multipart form to the upload URL and returns the response body, or
	 * null on a non-200 status or an I/O failure. The input stream is closed here in every case,
	 * so the caller must not reuse it.
	 */
	private String postMultipartUpload(final String statement, DriveFile parent, 
			String filename, InputStream inputStream, final long fileSize, final String shareUrl, 
			final String signature) {
		String response = null;
		final HttpClient httpClient = new DefaultHttpClient();
        // Stored in the field before execution so cancel can abort this request while it is
        // blocked in execute.
        postRequest = new HttpPost(statement);
        if (shareUrl != null) postRequest.setHeader("cookie", shareUrl);
        if (signature != null) postRequest.setHeader("Authorization", signature);
        final String fileName = filename;
        HttpEntity requestEntity;
        InputStream httpResponse = null;
        try {
        	final String timeString = StorageUtils.currentTimestamp();
        	// The file name is Base64-encoded without line breaks and then URL-encoded, so "a.txt"
        	// becomes "YS50eHQ=" and then "YS50eHQ%3D".
        	final String relayValue = URLEncoder.encode(new String(
        			Base64.encode(filename.getBytes(), Base64.NO_WRAP), "UTF-8"), "UTF-8");
			// The binary part is named with the current timestamp and carries the real file name
			// as its file name. pa holds the parent folder id, and fs holds the size value passed
			// in.
			requestEntity = MultipartEntityBuilder.create()
					.setCharset(Charset.forName("UTF-8"))
					.addTextBody("pa", parent.getName())
					.addTextBody("fs", "" + fileSize).addTextBody("rn", relayValue)
					.addBinaryBody(timeString, inputStream, ContentType.DEFAULT_BINARY, fileName).build();
			// Wraps the entity so each chunk written reports progress through reportProgress,
			// measured against fileSize.
			ProgressHttpEntity progressEntity = new ProgressHttpEntity(requestEntity, fileSize, 
					new ProgressHttpEntity.ProgressListener() {
				@Override
				public void onProgress(float progress) {
					reportProgress(progress);
				}
			});
			postRequest.setEntity(progressEntity);
			// Also registers the request with the base class's currentRequest field.
			currentRequest = postRequest;
			HttpResponse httpConnection = httpClient.execute(postRequest);
			requestEntity = httpConnection.getEntity();
			if (requestEntity != null) {
				httpResponse = requestEntity.getContent();
			}
			// The body is read line by line and every line gets a trailing "\n". A non-200
			// response leaves response null, but its stream is still closed in the finally block.
			if (httpConnection.getStatusLine().getStatusCode() == 200) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						new BufferedInputStream(httpResponse)));
				String line;
				StringBuilder responseBuilder = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					responseBuilder.append(line).append("\n");
				}
				reader.close();
				response = responseBuilder.toString();
			}
        }
        catch (ClientProtocolException e) {
        	e.printStackTrace();
        }
        catch (IOException e) {
        	e.printStackTrace();
        }
        finally {
        	if (httpResponse != null) {
				try {
					httpResponse.close();
				} catch (Exception e) {
					
				}
            }
        	try {
        		inputStream.close();
        	}
        	catch (Exception e) {
        		
        	}
        	// Resets the field before the client shuts down, so a later cancel finds no request to
        	// abort.
        	postRequest = null;
        	httpClient.getConnectionManager().shutdown();
        }
        return response;
	}
	
	/**
	 * Builds a file entry from a browse result. The parent folder's id is stored in mimeType and
	 * the Base64 display name in title, and after resolveFileType the entry's state decides which
	 * of favorite and downloadUrl are set.
	 */
	private DriveFile parseUpdatedFile(Drive drive, DriveFile parent, Node resultEntry) {
		DriveFile resultFile = new DriveFile(drive);
        if (parent != null) {
        	resultFile.setMimeType(parent.getName());
        	resultFile.setParent(parent);
        }
        resultFile.setPinned(false);
		NodeList resultFields = resultEntry.getChildNodes();
		for (int i=0; i<resultFields.getLength(); i++) {
			Node fieldNode = resultFields.item(i);
			String resultName = fieldNode.getNodeName();
			if (resultName == null || resultName.equals("#text")) continue;
			String resultValue = fieldNode.getTextContent();
			if (resultValue == null) continue;
			if ("id".equals(resultName)) {
				resultFile.setName(resultValue);
				continue;
			}
			if ("status".equals(resultName)) {
				continue;
			}
			// A display value that is not valid Base64 makes decode throw
			// IllegalArgumentException, which leaves the title and thumbnail type unset.
			if ("display".equals(resultName)) {
				String displayName;
				try {
					displayName = new String(Base64.decode(resultValue, Base64.DEFAULT), "UTF-8");
					resultFile.setTitle(displayName);
					resultFile.setThumbnailUrl(StorageUtils.getMimeType(displayName));
				}
				catch (UnsupportedEncodingException e) {
					
				} catch (IllegalArgumentException e) {
					
				}
				continue;
			}
			if ("size".equals(resultName)) {
				resultFile.setModifiedTime(StorageUtils.parseLong(resultValue));
				continue;
			}
			if ("ispublic".equals(resultName)) {
				continue;
			}
			if ("createdtime".equals(resultName)) {
				resultFile.setSize(super.parseDate(resultValue, "yyyy-MM-dd HH:mm:ss.SSS"));
				continue;
			}
		}
		// resolveFileType must run before the switch, because the switch reads the state it sets.
		resolveFileType(resultFile);
		String previewUrl = buildPreviewUrl(resultFile);
		resultFile.setPreviewUrl(previewUrl);
		// State 2 marks the entry favorite, state 3 gives it the preview URL as its download URL,
		// state 4 does both, and other states do neither.
		switch (resultFile.getState()) {
		case 2:
			resultFile.setFavorite(true);
			break;
		case 3:
			resultFile.setDownloadUrl(previewUrl);
			break;
		case 4:
			resultFile.setFavorite(true);
			resultFile.setDownloadUrl(previewUrl);
			break;
		default:
			break;
		}
        return resultFile;
	}
	
	/**
	 * Browses the folder whose id is the parent's name on the parentId host and appends the parsed
	 * children to the list. Returns false when the session, relay host, token or folder id is
	 * missing, or when parsing fails.
	 */
	private boolean listFolder(DriveFile parent, ArrayList<DriveFile> list) {
		if (parent == null) return false;
		String requestUrl;
		String preview;
		String postXml;
		AsusSession session = (AsusSession) parent.getDrive().getTag();
		if (session == null) return false;
		if (StorageUtils.isEmpty(session.getParentId())) return false;
		if (StorageUtils.isEmpty(session.getName())) return false;
		if (StorageUtils.isEmpty(parent.getName())) return false;
		requestUrl = AsusSyncProvider.buildServiceUrl(session.getParentId(), 
				buildThumbnailKey(parent.getDrive().getType(), 20));
		preview = AsusUrlBuilder.buildFolderUrl("browse", session.getUserId(), 
				session.getName(), session.getVariant(), parent.getName());
		postXml = postXml(requestUrl, preview);
		NodeList childNodes = AsusUrlBuilder.parseXmlChildNodes(postXml, "browse");
		boolean status = parseFolderList(parent, list, childNodes);
		return status;
	}

	/**
	 * Reads the item through its own drive's sync state, so the source can belong to another
	 * provider, and posts it to the destination drive's fileId host.
	 */
	@Override
	public void uploadFile(DriveFile item, DriveFile parent) {
		if (item == null || parent == null) return;
		AsusSession session = (AsusSession) parent.getDrive().getTag();
		if (session == null) return;
		if (StorageUtils.isEmpty(session.getFileId())) return;
		if (StorageUtils.isEmpty(session.getName())) return;
		String requestSignature = AsusUrlBuilder.buildSignature("YOUR_ASUS_PROGRAM_KEY");
		if (requestSignature == null) return;
		String cookie = AsusUrlBuilder.buildCookie("YOUR_ASUS_SID");
		if (cookie == null) return;
		// The stream opened here is closed by postMultipartUpload, whether the upload succeeds or
		// not.
		InputStream clipStream = item.getDrive().getSyncState().openFile(item);
		if (clipStream == null) return;
		// Reports -1 before any bytes are sent; real fractions then come from the progress entity.
		super.reportProgress(-1.0F);
		String postXml;
		long uploadTime = item.getModifiedTime();
		// The upload URL is "<fileId host><key path><token>/?dis=...", built by buildFormUrl.
		String requestUrl = buildFormUrl(session.getFileId(), 
				buildThumbnailKey(parent.getDrive().getType(), 100), session.getName());
		postXml = postMultipartUpload(requestUrl, parent, item.getTitle(), clipStream, 
				uploadTime, cookie, requestSignature);
		NodeList nodeList = AsusUrlBuilder.parseXmlChildNodes(postXml, "directupload");
		boolean status = checkStatus(nodeList);
		if (!status) return;
		setResultCode(0);
		// Clears the concurrency value that handleStatusCode may have set on an earlier failure.
		setConcurrency(0);
	}
	
	/**
	 * Builds an entry from a search result. Unlike the browse parser it reads the parent id from
	 * the entry itself and takes the title from rawentryname as plain text, with no Base64
	 * decoding.
	 */
	private DriveFile parseEntryFile(Drive drive, Node driveEntry) {
		// Passing null to cloneFileInfo gives an entry with no parent, so the drive is set on it
		// explicitly.
		DriveFile inProgress = cloneFileInfo(null);
        inProgress.setDrive(drive);
        inProgress.setPinned(false);
        NodeList fileChildren = driveEntry.getChildNodes();
        for (int j=0, size = fileChildren.getLength(); j<size; j++) {
        	Node resultChild = fileChildren.item(j);
        	String resultKey = resultChild.getNodeName();
        	if (resultKey == null || resultKey.equals("#text")) continue;
        	String resultValue = resultChild.getTextContent();
        	if (resultValue == null) continue;
        	if ("id".equals(resultKey)) {
        		inProgress.setName(resultValue);
        	} else if ("parent".equals(resultKey)) {
        		inProgress.setMimeType(resultValue);
        	} else if ("status".equals(resultKey)) {
        	} else if ("rawentryname".equals(resultKey)) {
        		inProgress.setTitle(resultValue);
        	} else if ("lastchangetime".equals(resultKey)) {
        		inProgress.setSize(StorageUtils.parseLong(resultValue));
        	} else if ("size".equals(resultKey)) {
        		inProgress.setModifiedTime(StorageUtils.parseLong(resultValue));
        	}
        	// the mime type is refreshed after every field that carries text
        	inProgress.setThumbnailUrl(StorageUtils.getMimeType(inProgress.getTitle()));
        }
        resolveFileType(inProgress);
        String previewUrl = buildPreviewUrl(inProgress);
		inProgress.setPreviewUrl(previewUrl);
		switch (inProgress.getState()) {
		case 2:
			inProgress.setFavorite(true);
			break;
		case 3:
			inProgress.setDownloadUrl(previewUrl);
			break;
		case 4:
			inProgress.setFavorite(true);
			inProgress.setDownloadUrl(previewUrl);
			break;
		default:
			break;
		}
        return inProgress;
	}
	
	/**
	 * Adds folder and file child elements of a browse response to the list in document order.
	 * Returns false on an empty node list or a failing status; with no status node it still
	 * returns true.
	 */
	private boolean parseFolderList(DriveFile parent, ArrayList<DriveFile> list, NodeList entries) {
		boolean status = false;
		if (entries == null || entries.getLength() == 0) return status;
		for (int index = 0; index<entries.getLength(); index++) {
			Node driveEntry = entries.item(index);
			String entryName = driveEntry.getNodeName();
			if (entryName == null || entryName.equals("#text")) continue;
			// Folder and file elements are parsed before the text-content check, because their
			// values live in their child nodes.
			if ("folder".equals(entryName)) {
				list.add(parseFolderNode(parent, driveEntry));
				continue;
			}
			if ("file".equals(entryName)) {
				list.add(parseUpdatedFile(parent.getDrive(), parent, driveEntry));
				continue;
			}
			String entryValue = driveEntry.getTextContent();
			if (entryValue == null) continue;
			if ("status".equals(entryName)) {
				if (!isStatusOk(entryValue)) return status;
				continue;
			}
			if ("id".equals(entryName)) {
				continue;
			}
		}
		status = true;
		return status;
	}
	

	@Override
	public void loadDownloadLink(DriveFile item) {
		return;
	}

	@Override
	public void renameFile(DriveFile item, String newName) {
		boolean status = false;
		// An empty new name or a null item ends the method without a request and without a result
		// code.
		if (StorageUtils.isEmpty(newName)) return;
		if (item == null) return;
		if (item.isPinned()) status = renameFileRemote(item, newName);
		else status = renameFileById(item, newName);
		if (status) setResultCode(0);
	}

	/**
	 * Only 0 counts as success. Codes 214, 221 and 226 each record their own concurrency value on
	 * the base class before failing, and any other code fails without recording one.
	 */
	private boolean handleStatusCode (int statusCode) {
		switch (statusCode) {
		case 0:
			return true;
		case 214:
			setConcurrency(21); break;
		case 221:
			setConcurrency(20); break;
		case 226:
			setConcurrency(11); break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Renames an unpinned entry by its id, sending the new title as the display name on the
	 * parentId host.
	 */
	private boolean renameFileById(DriveFile item, String titleName) {
		AsusSession session = (AsusSession) item.getDrive().getTag();
		if (session == null) return false;
		if (StorageUtils.isEmpty(session.getParentId())) return false;
		if (StorageUtils.isEmpty(session.getName())) return false;
		String requestUrl = AsusSyncProvider.buildServiceUrl(session.getParentId(), 
				buildThumbnailKey(item.getDrive().getType(), 62));
		String serviceUrl = AsusUrlBuilder.buildDisplayUrl("rename", session.getUserId(), 
				session.getName(), item.getName(), titleName);
		String postXml = postXml(requestUrl, serviceUrl);
		NodeList nodes = AsusUrlBuilder.parseXmlChildNodes(postXml, 
				"rename");
		return checkStatus(nodes);
	}

	@Override
	public void deleteFile(DriveFile item) {
		boolean status = false;
		if (item == null) return;
		if (item.isPinned()) status = removeFile2(item);
		else status = removeFolder(item);
		if (status) setResultCode(0);
	}
	
	/**
	 * Aborts an in-flight upload, then lets the base class cancel. A NetworkOnMainThreadException
	 * from abort is swallowed so super.cancel still runs.
	 */
	@Override
	public void cancel() {
		try {
			HttpPost request = postRequest;
			if (request != null) request.abort();
		} catch (NetworkOnMainThreadException e) {
			
		}
		super.cancel();
	}
	
	/**
	 * Accepts only all-digit text, so "-1", " " or "ok" fail before parsing. For example "0"
	 * passes, and "221" fails after handleStatusCode has recorded its concurrency value.
	 */
	private boolean isStatusOk (String statusString) {
		if (StorageUtils.isEmpty(statusString) || !TextUtils.isDigitsOnly(statusString.trim())) return false;
		return handleStatusCode(StorageUtils.parseInt(statusString));
	}
	
	/**
	 * Used by the login parser; reports the package's capacity through reportBytesUploaded,
	 * converted from megabytes to bytes.
	 */
	private void parseCapacity(Node node) {
		NodeList childNodes = node.getChildNodes();
		for (int j=0; j<childNodes.getLength(); j++) {
        	Node resultChild = childNodes.item(j);
        	String resultKey = resultChild.getNodeName();
        	if (resultKey == null || resultKey.equals("#text")) continue;
        	String resultValue = resultChild.getTextContent();
        	if (resultValue == null) continue;
        	if ("id".equals(resultKey)) {
        		continue;
        	}
        	if ("capacity".equals(resultKey)) {
        		// Multiplies by 1048576 (1024 × 1024), so a capacity of 5 becomes 5242880 bytes.
        		super.reportBytesUploaded(StorageUtils.parseLong(resultValue) * 1048576L);
        		continue;
        	}
		}
	}

	/**
	 * Used by the account-info parser; besides capacity it also reports maxfilesize, through
	 * reportBytesTotal.
	 */
	private void parsePackage(Node node) {
		NodeList childNodes = node.getChildNodes();
		for (int j=0; j<childNodes.getLength(); j++) {
        	Node resultChild = childNodes.item(j);
        	String resultKey = resultChild.getNodeName();
        	if (resultKey == null || resultKey.equals("#text")) continue;
        	String resultValue = resultChild.getTextContent();
        	if (resultValue == null) continue;
        	if ("id".equals(resultKey)) {
        		continue;
        	}
        	if ("capacity".equals(resultKey)) {
        		super.reportBytesUploaded(StorageUtils.parseLong(resultValue) * 1048576L);
        		continue;
        	}
        	if ("maxfilesize".equals(resultKey)) {
        		super.reportBytesTotal(StorageUtils.parseLong(resultValue) * 1048576L);
        		continue;
        	}
		}
	}

	/**
	 * Handles the getinfo response. The package element goes to parsePackage, backuppc is skipped,
	 * and usedcapacity is converted from megabytes and reported through reportBytesDownloaded. A
	 * failing status returns false, but values reported before it are not undone.
	 */
	private boolean parseAccountInfo(NodeList nodes) {
		boolean status = false;
		if (nodes == null || nodes.getLength() == 0) return status;
		for (int i=0; i<nodes.getLength(); i++) {
			Node node = nodes.item(i);
			String key = node.getNodeName();
			if (key == null || key.equals("#text")) continue;
			if ("package".equals(key)) {
				parsePackage(node);
				continue;
			}
			if ("backuppc".equals(key)) {
				continue;
			}
			String value = node.getTextContent();
			if (value == null) continue;
			if ("status".equals(key)) {
				if (!isStatusOk(value)) return status;
				continue;
			}
			if ("usedcapacity".equals(key)) {
				super.reportBytesDownloaded(StorageUtils.parseLong(value) * 1048576L);
				continue;
			}
		}
		status = true;
		return status;
	}
	
	/**
	 * Builds a folder entry from a browse result, with the parent's id in mimeType. Unlike file
	 * entries, it is marked pinned, and no preview or download URL is set.
	 */
	private DriveFile parseFolderNode (DriveFile parent, Node folderNode) {
		DriveFile folderInfo = new DriveFile(parent.getDrive());
		folderInfo.setMimeType(parent.getName());
		folderInfo.setParent(parent);
		folderInfo.setPinned(true);
		NodeList fileChildren = folderNode.getChildNodes();
		for (int i=0; i<fileChildren.getLength(); i++) {
        	Node folderChild = fileChildren.item(i);
        	String resultName = folderChild.getNodeName();
        	if (resultName == null || resultName.equals("#text")) continue;
        	String resultValue = folderChild.getTextContent();
        	if (resultValue == null) continue;
        	if ("id".equals(resultName)) {
        		folderInfo.setName(resultValue);
        		continue;
        	}
        	if ("display".equals(resultName)) {
        		String displayName;
        		try {
					displayName = new String(Base64.decode(resultValue, Base64.DEFAULT), "UTF-8");
					folderInfo.setTitle(displayName);
					folderInfo.setThumbnailUrl(StorageUtils.getMimeType(displayName));
				}
				catch (UnsupportedEncodingException e) {
					
				} catch (IllegalArgumentException e) {
					
				}
				continue;
        	}
        	if ("ispublic".equals(resultName)) {
        		continue;
        	}
        	if ("createdtime".equals(resultName)) {
        		folderInfo.setSize(super.parseDate(resultValue, "yyyy-MM-dd HH:mm:ss.SSS"));
        		continue;
        	}
        }
		resolveFileType(folderInfo);
		return folderInfo;
	}
	
	/**
	 * Unlike the other parsers, this returns false when no status node is present. With several
	 * status nodes, the last one decides.
	 */
	private boolean checkStatus(NodeList nodes) {
		if (nodes == null || nodes.getLength() == 0) return false;
		boolean status = false;
		for (int i=0; i<nodes.getLength(); i++) {
			Node node = nodes.item(i);
			String key = node.getNodeName();
			if (key == null || key.equals("#text")) continue;
			String value = node.getTextContent();
			if (value == null) continue;
			if ("status".equals(key)) {
				status = isStatusOk(value);
				continue;
			}
		}
		return status;
	}
	
	private static String buildHttpsUrl (final String authority, 
			final String file, final String share) {
		return String.format("https://%s%s%s", authority, file, share);
	}

	private static String buildServiceUrl (final String authority, final String file) {
		return String.format("https://%s%s", authority, file);
	}

	private String buildThumbnailUrl (final String authority, 
			final String file, final String token, final String params) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(token).append("/").append(params).append(".jpg");
		buffer.append("?dis=").append("YOUR_ASUS_SID").append("&ecd=1");
		return AsusSyncProvider.buildHttpsUrl(authority, file, buffer.toString());
	}

	private String buildFormUrl (final String authority, 
			final String file, final String share) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(share).append("/");
		buffer.append("?dis=").append("YOUR_ASUS_SID");
		String formUrl = AsusSyncProvider.buildHttpsUrl(authority, file, 
				buffer.toString());
		return formUrl;
	}
	
	/**
	 * Returns the text of the first id element, or null when there is none; the status is not
	 * checked here.
	 */
	private String parseId(NodeList nodes) {
		if (nodes == null || nodes.getLength() == 0) return null;
		String folderId = null;
		for (int i=0; i<nodes.getLength(); i++) {
			Node node = nodes.item(i);
			String key = node.getNodeName();
			if (key == null || key.equals("#text")) continue;
			String value = node.getTextContent();
			if (value == null) continue;
			if ("id".equals(key)) {
				folderId = value;
				break;
			}
		}
		return folderId;
	}
	
	/**
	 * Handles the tocompactform response. It drops the item's existing listeners before checking
	 * the status, so a failed response leaves the item with none. A non-empty compact code is
	 * attached twice, as expiring items of type 1 and type 2.
	 */
	private boolean removeFile(DriveFile item, NodeList nodes) {
		boolean status = false;
		if (nodes == null || nodes.getLength() == 0) return status;
		item.clearListeners();
		for (int i=0; i<nodes.getLength(); i++) {
			Node node = nodes.item(i);
			String key = node.getNodeName();
			if (key == null || key.equals("#text")) continue;
			String value = node.getTextContent();
			if (value == null) continue;
			if ("status".equals(key)) {
				if (!isStatusOk(value)) return status;
				continue;
			}
			if ("compactsharecode".equals(key)) {
				if (!TextUtils.isEmpty(value)) {
					item.addListener(new ExpiringItem(1, value));
					item.addListener(new ExpiringItem(2, value));
				}
				continue;
			}
		}
		status = true;
		return status;
	}

	/**
	 * A non-empty sharecode becomes a full share URL through mimeCategory, is stored with setShareUrl,
	 * and marks the item shared.
	 */
	private boolean parseShareCode(DriveFile item, NodeList nodes) {
		boolean status = false;
		if (nodes == null || nodes.getLength() == 0) return status;
		for (int i=0; i<nodes.getLength(); i++) {
			Node node = nodes.item(i);
			String key = node.getNodeName();
			if (key == null || key.equals("#text")) continue;
			String value = node.getTextContent();
			if (value == null) continue;
			if ("status".equals(key)) {
				if (!isStatusOk(value)) return status;
				continue;
			}
			if ("sharecode".equals(key)) {
				if (!TextUtils.isEmpty(value)) {
					item.setShareUrl(mimeCategory(value));
					item.setShared(true);
				}
				continue;
			}
		}
		status = true;
		return status;
	}
	
	/**
	 * Uses the fixed portal host and needs the user id and token set in signIn. The gateway it
	 * finds is stored as keyword.
	 */
	private boolean fetchServiceGateway(AsusSession session) {
		boolean status = false;
		Drive drive = super.getDrive();
		if (drive == null || session == null) return status;
		if (session.getUserId() == null || 
				session.getToken() == null) return status;
		String requestUrl = AsusSyncProvider.buildServiceUrl("asuscloudportal01.asuswebstorage.com", 
				buildThumbnailKey(drive.getType(), 0));
		String postParams = AsusUrlBuilder.buildLoginUrl("requestservicegateway", session.getUserId(), 
				session.getToken(), session.getVariant());
		String requestSignature = AsusUrlBuilder.buildSignature("YOUR_ASUS_PROGRAM_KEY");
		if (requestSignature == null) return status;
		String cookie = AsusUrlBuilder.buildCookie("YOUR_ASUS_SID");
		if (cookie == null) return status;
		// Sent with both the cookie and the signature, like the token login.
		String postXml = postRequest(requestUrl, postParams, cookie, requestSignature);
		NodeList childNodes = AsusUrlBuilder.parseXmlChildNodes(postXml, 
				"requestservicegateway");
		status = parseServiceGateway(session, childNodes);
		return status;
	}

	/**
	 * Stores the servicegateway value as the session keyword. The other known keys are skipped,
	 * and with no status node the result is still true.
	 */
	private boolean parseServiceGateway(AsusSession session,
			NodeList nodes) {
		boolean status = false;
		if (nodes == null || nodes.getLength() == 0) return status;
		for (int i=0; i<nodes.getLength(); i++) {
			Node node = nodes.item(i);
			String key = node.getNodeName();
			String value = node.getTextContent();
			// The text content is read before the name check here, and a null value skips the node
			// like a text node.
			if (key == null || key.equals("#text") || value == null) continue;
			if ("status".equals(key)) {
				if (!isStatusOk(value)) return status;
				continue;
			}
			if ("servicegateway".equals(key)) {
				session.setKeyword(value);
				continue;
			}
			if ("accountmodel".equals(key)) {
				continue;
			}
			if ("accountsyncstate".equals(key)) {
				continue;
			}
			if ("liveupdateuri".equals(key)) {
				continue;
			}
			if ("time".equals(key)) {
				continue;
			}
		}
		status = true;
		return status;
	}
	
	private static String mimeCategory (String generalCategory) {
		return String.format("https://%s%s%s", "www.asuswebstorage.com", "/navigate/s/", generalCategory);
	}

	/**
	 * Reverses mimeCategory by stripping the share URL prefix, so the URL for "abc" gives back
	 * "abc". Returns null for an empty or null input.
	 */
	private static String extensionCategory (String mimeCategory) {
		if (TextUtils.isEmpty(mimeCategory)) return null;
		String extensionCategory = mimeCategory.replaceAll(String.format("https://%s%s%s", "www.asuswebstorage.com", 
				"/navigate/s/", ""), "");
		return extensionCategory;
	}
	
	/**
	 * Sends one POST with a plain-text UTF-8 body. The cookie and Authorization headers are added
	 * only when non-null. Returns the body only for status 200, and null for other statuses or on
	 * protocol or I/O errors.
	 */
	private String postRequest(String requestUrl, String requestParams,
			String shareUrl, String requestSignature) {
		String postXml = null;
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpRequest = new HttpPost(requestUrl);
		if (shareUrl != null) httpRequest.setHeader("cookie", shareUrl);
		if (requestSignature != null) httpRequest.setHeader("Authorization", requestSignature);
		httpRequest.setHeader("Content-Type", "text/plain; charset=UTF-8");
		try {
			if (requestParams != null) {
				StringEntity requestEntity = new StringEntity(requestParams);
				httpRequest.setEntity(requestEntity);
			}
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				postXml = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Each call makes its own client and shuts it down, so no connection is reused between
			// requests.
			httpClient.getConnectionManager().shutdown();
		}
		return postXml;
	}

	/**
	 * State 2 asks for a preview of the folder id at the provider's thumbnail size, and state 4
	 * for a file preview by id. Other states give an empty string, which fetchThumbnail treats as
	 * no thumbnail.
	 */
	private String buildThumbnailParams (DriveFile item) {
		StringBuffer buffer = new StringBuffer();
		switch (item.getState()) {
		case 2:
			buffer.append("pfd=").append(item.getName()).append(",size=").append(thumbWidth)
					.append("x").append(thumbHeight).append(",pv=1");
			break;
		case 4:
			buffer.append("fi=").append(item.getName()).append(",pv=1");
			break;
		default:
			break;
		}
		return buffer.toString();
	}

	/**
	 * Chooses the key path that matches buildThumbnailParams; any state other than 2 or 4 gives
	 * null.
	 */
	private String getThumbnailPath (DriveFile item) {
		String thumbnailPath;
		switch (item.getState()) {
		case 2:
			thumbnailPath = super.buildThumbnailKey(item.getDrive().getType(), 41);
			break;
		case 4:
			thumbnailPath = super.buildThumbnailKey(item.getDrive().getType(), 42);
			break;
		default:
			thumbnailPath = null;
			break;
		}
		return thumbnailPath;
	}
	
	/**
	 * Builds the same download URL that openFileStream uses, with no Range support. It is stored
	 * as the preview URL, and for states 3 and 4 also as the download URL. Returns null when the
	 * session has no fileId host.
	 */
	private String buildPreviewUrl (DriveFile preview) {
		String fileUrl;
		AsusSession session = (AsusSession) preview.getDrive().getTag();
		if (StorageUtils.isEmpty(session.getFileId())) return null;
		StringBuffer buffer = new StringBuffer();
		buffer.append(session.getName()).append("/");
		buffer.append("?dis=").append("YOUR_ASUS_SID");
		buffer.append("&fi=").append(preview.getName()).append("&pv=0");
		fileUrl = AsusSyncProvider.buildHttpsUrl(session.getFileId(), 
				buildThumbnailKey(preview.getDrive().getType(), 90), buffer.toString());
		return fileUrl;
	}
	
	/**
	 * Deletes a pinned entry by id on the parentId host; deleteFile sends unpinned entries to
	 * removeFolder.
	 */
	private boolean removeFile2(DriveFile item) {
		AsusSession session = (AsusSession) item.getDrive().getTag();
		if (session == null) return false;
		if (StorageUtils.isEmpty(session.getParentId())) return false;
		if (StorageUtils.isEmpty(session.getName())) return false;
		String requestUrl = AsusSyncProvider.buildServiceUrl(session.getParentId(), 
				buildThumbnailKey(item.getDrive().getType(), 51));
		String serviceUrl = AsusUrlBuilder.buildChildOnlyUrl("remove", session.getUserId(), 
				session.getName(), item.getName());
		String postXml = postXml(requestUrl, serviceUrl);
		NodeList nodes = AsusUrlBuilder.parseXmlChildNodes(postXml, 
				"remove");
		return checkStatus(nodes);
	}
	
	/**
	 * Posts without a cookie or Authorization header; the token travels in the parameters instead.
	 */
	private String postXml(String requestUrl, String requestParams) {
		return postRequest(requestUrl, requestParams, null, null);
	}

	/**
	 * Stores the sync folder's id in the session's language field, which fetchSyncFolder then
	 * treats as a cache.
	 */
	private boolean parseAccountId(NodeList nodes, AsusSession session) {
		boolean status = false;
		if (nodes == null || nodes.getLength() == 0) return status;
		for (int i=0; i<nodes.getLength(); i++) {
			Node node = nodes.item(i);
			String key = node.getNodeName();
			if (key == null || key.equals("#text")) continue;
			String value = node.getTextContent();
			if (value == null) continue;
			if ("status".equals(key)) {
				if (!isStatusOk(value)) return status;
				continue;
			}
			if ("id".equals(key)) {
				session.setLanguage(value);
				continue;
			}
		}
		status = true;
		return status;
	}
	
	/**
	 * Returns true at once when the id is already cached, so only the first listing of the root
	 * sends getmysyncfolder.
	 */
	private boolean fetchSyncFolder(Drive drive, AsusSession session) {
		boolean status = false;
		String requestUrl;
		String postParams;
		String postXml;
		if (session == null) return status;
		if (!StorageUtils.isEmpty(session.getLanguage())) return true;
		if (StorageUtils.isEmpty(session.getParentId())) return status;
		if (StorageUtils.isEmpty(session.getName())) return status;
		requestUrl = AsusSyncProvider.buildServiceUrl(session.getParentId(), 
				buildThumbnailKey(drive.getType(), 21));
		postParams = AsusUrlBuilder.buildUserTokenUrl("getmysyncfolder", session.getUserId(), 
				session.getName());
		postXml = postXml(requestUrl, postParams);
		NodeList childNodes = AsusUrlBuilder.parseXmlChildNodes(postXml, "getmysyncfolder");
		status = parseAccountId(childNodes, session);
		return status;
	}
	
	/**
	 * Adds one parsed entry for each entry element of a search response. The total element is
	 * skipped, so paging relies on the list size in listPage.
	 */
	private boolean parseEntries(Drive drive, ArrayList<DriveFile> list,
			NodeList entries) {
		boolean status = false;
		if (entries == null || entries.getLength() == 0) return status;
		for (int index=0; index<entries.getLength(); index++) {
			Node driveEntry = entries.item(index);
			String resultName = driveEntry.getNodeName();
			if (resultName == null || resultName.equals("#text")) continue;
			String resultValue = driveEntry.getTextContent();
			if (resultValue == null) continue;
			if ("status".equals(resultName)) {
				if (!isStatusOk(resultValue)) return status;
				continue;
			}
	        if ("total".equals(resultName)) {
	        	continue;
	        }
			if ("entry".equals(resultName)) {
				list.add(parseEntryFile(drive, driveEntry));
				continue;
			}
		}
		status = true;
		return status;
	}
	
	/**
	 * Deletes an unpinned entry using the group-aware request on the parentId host.
	 */
	private boolean removeFolder(DriveFile item) {
        AsusSession session = (AsusSession) item.getDrive().getTag();
		if (session == null) return false;
		if (StorageUtils.isEmpty(session.getParentId())) return false;
		if (StorageUtils.isEmpty(session.getName())) return false;
		String serviceUrl = AsusSyncProvider.buildServiceUrl(session.getParentId(), 
				buildThumbnailKey(item.getDrive().getType(), 52));
		String xmlUrl = AsusUrlBuilder.buildGroupAwareUrl("remove", session.getUserId(), 
				session.getName(), item.getName());
		String postXml = postXml(serviceUrl, xmlUrl);
		NodeList nodes = AsusUrlBuilder.parseXmlChildNodes(postXml, "remove");
		return checkStatus(nodes);
	}
	
	/**
	 * Moves a pinned entry into the folder whose id is the parent's name.
	 */
	private boolean moveRemoteFile(DriveFile item, DriveFile parent) {
		AsusSession session = (AsusSession) item.getDrive().getTag();
		if (session == null) return false;
		if (StorageUtils.isEmpty(session.getParentId())) return false;
		if (StorageUtils.isEmpty(session.getName())) return false;
		String serviceUrl = AsusSyncProvider.buildServiceUrl(session.getParentId(), 
				buildThumbnailKey(item.getDrive().getType(), 81));
		String xmlUrl = AsusUrlBuilder.buildMoveUrl("move", session.getUserId(), 
				session.getName(), parent.getName(), item.getName());
		String postXml = postXml(serviceUrl, xmlUrl);
		NodeList nodes = AsusUrlBuilder.parseXmlChildNodes(postXml, "move");
		return checkStatus(nodes);
	}
	
	/**
	 * Moves an unpinned entry with a request built by buildCopyUrl but sent as a move action.
	 */
	private boolean moveRemoteFolder(DriveFile item, DriveFile parent) {
		AsusSession session = (AsusSession) item.getDrive().getTag();
		if (session == null) return false;
		if (StorageUtils.isEmpty(session.getParentId())) return false;
		if (StorageUtils.isEmpty(session.getName())) return false;
		String requestUrl = AsusSyncProvider.buildServiceUrl(session.getParentId(), 
				buildThumbnailKey(item.getDrive().getType(), 82));
		String postParams = AsusUrlBuilder.buildCopyUrl("move", 
				session.getUserId(), session.getName(), parent.getName(), item.getName());
		String postXml = postXml(requestUrl, postParams);
		NodeList nodes = AsusUrlBuilder.parseXmlChildNodes(postXml, 
				"move");
		return checkStatus(nodes);
	}
	
	/**
	 * Renames a pinned entry by id, sending the new display name.
	 */
	private boolean renameFileRemote(DriveFile item, String displayName) {
		AsusSession session = (AsusSession) item.getDrive().getTag();
		if (session == null) return false;
		if (StorageUtils.isEmpty(session.getParentId())) return false;
		if (StorageUtils.isEmpty(session.getName())) return false;
		String requestUrl = AsusSyncProvider.buildServiceUrl(session.getParentId(), 
				buildThumbnailKey(item.getDrive().getType(), 61));
		String postParams = AsusUrlBuilder.buildDownloadUrl("rename", session.getUserId(), 
				session.getName(), item.getName(), displayName);
		String postXml = postXml(requestUrl, postParams);
		NodeList nodes = AsusUrlBuilder.parseXmlChildNodes(postXml, 
				"rename");
		return checkStatus(nodes);
	}
	
	/**
	 * Runs a full-text search on the session's search host, with the token as the last path
	 * segment. Results are appended in response order, and the drive's paging state is updated
	 * only on success.
	 */
	@Override
	public ArrayList<DriveFile> listPage(String searchPath, int position,
			int length, DriveFile dir, boolean includeHidden) {
		String searchUrl;
		String postParams;
		String postXml;
		ArrayList<DriveFile> list = new ArrayList<DriveFile>();
		Drive drive = super.getDrive();
		if (drive == null) return list;
		AsusSession session = (AsusSession) drive.getTag();
		if (session == null) return list;
		if (StorageUtils.isEmpty(session.getPassword())) return list;
		if (StorageUtils.isEmpty(session.getName())) return list;
		searchUrl = AsusSyncProvider.buildHttpsUrl(session.getPassword(), 
				"/fulltext/sqlquery/", session.getName());
		String compatibleQuery = null;
		try {
			// Re-reads the UTF-8 bytes as ISO-8859-1 so each byte becomes one char; "é" (C3 A9)
			// becomes the two chars "Ã©". If this throws, the query stays null.
			compatibleQuery = new String(searchPath.getBytes("UTF-8"), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String folderId = null;
		// A starred folder is the root, so no folder id is sent and the search is not limited to a
		// folder.
		if (dir != null && !dir.isStarred()) folderId = dir.getName();
		postParams = AsusUrlBuilder.buildSearchUrl("sqlquery", session.getUserId(), compatibleQuery, 
				position, length, false, folderId, includeHidden);
		postXml = postXml(searchUrl, postParams);
		NodeList nodes = AsusUrlBuilder.parseXmlChildNodes(postXml, "sqlquery");
		boolean status = parseEntries(drive, list, nodes);
		if (!status) return list;
		// A full page marks the drive as pending more: with length 50 and 50 results, pending is
		// true and the position advances by 50; with 12 results, pending is false.
		drive.setPending(list.size() == length);
		drive.setPosition(drive.getPosition() + list.size());
		setResultCode(0);
		return list;
	}

	
	/**
	 * Success is judged by shareUrl being non-empty afterwards, so a shareUrl left by an earlier call also
	 * counts.
	 */
	@Override
	public void shareFile(DriveFile item) {
		AsusSession session = (AsusSession) item.getDrive().getTag();
		if (session == null) return;
		if (StorageUtils.isEmpty(session.getParentId())) return;
		if (StorageUtils.isEmpty(session.getName())) return;
		String requestUrl = AsusSyncProvider.buildServiceUrl(session.getParentId(), 
				buildThumbnailKey(item.getDrive().getType(), 110));
		String postParams = AsusUrlBuilder.buildActionUrl("getsharecode", session.getUserId(), 
				session.getName(), item.getName());
		String postXml = postXml(requestUrl, postParams);
		parseShareCode(item, AsusUrlBuilder.parseXmlChildNodes(postXml, "getsharecode"));
		if (!TextUtils.isEmpty(item.getShareUrl())) setResultCode(RESULT_CODE_SUCCESS);
	}
	
	/**
	 * Uses the share URL kept in shareUrl and fetches it through shareFile when it is missing; with
	 * none, the result code becomes 1. The URL is then turned into compact form on the portal
	 * host, sent with the cookie only and no Authorization.
	 */
	@Override
	public void requestPrintCode(DriveFile item) {
		String shareUrl;
		shareUrl = extensionCategory(item.getShareUrl());
		if (TextUtils.isEmpty(shareUrl)) {
			shareFile(item);
			if (super.getResultCode() == 0) {
				shareUrl = extensionCategory(item.getShareUrl());
			}
		}
		if (TextUtils.isEmpty(shareUrl)) {
			super.setResultCode(1);
			return;
		}
		Drive drive = item.getDrive();
		AsusSession session = (AsusSession) drive.getTag();
		if (session == null) return;
		if (StorageUtils.isEmpty(session.getParentId())) return;
		if (StorageUtils.isEmpty(session.getName())) return;
		String cookie = AsusUrlBuilder.buildCookie("YOUR_ASUS_SID");
		// The compact-form request goes to the fixed portal host, not to the session's relay host.
		String requestUrl = AsusSyncProvider.buildServiceUrl("asuscloudportal01.asuswebstorage.com", 
				buildThumbnailKey(drive.getType(), 121));
		String postParams = AsusUrlBuilder.buildShareCodeUrl("tocompactform", shareUrl);
		String postXml = postRequest(requestUrl, postParams, cookie, null);
		NodeList nodes = AsusUrlBuilder.parseXmlChildNodes(postXml, "tocompactform");
		// Success means the response passed removeFile's status check, which also attaches the
		// compact code to the item.
		setResultCode(removeFile(item, nodes) ? 0 : 1);
	}
	
}
