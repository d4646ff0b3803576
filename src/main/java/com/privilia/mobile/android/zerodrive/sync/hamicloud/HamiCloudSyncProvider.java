/*
 * Talks to a signed HTTP API at a fixed host to list, search, create, move, copy, rename, delete,
 * share, upload and stream files, and to read account, quota, thumbnail and print-code data for a
 * Drive. Nearly every operation builds a small parameter map and passes it to callApi. callApi
 * fills the shared sorted params field, signs it with an MD5 of the consumer secret plus the
 * sorted values, sends a GET, and reports success only for HTTP 200 with a true "ok" flag. Callers
 * then re-read the last response body through mimeCategory to get its "rsp" object. Credentials
 * come from getAuthData, whose token is the drive's hash value as set by fetchAccessToken, and
 * most operations signal success by setting result code 0.
 */
package com.privilia.mobile.android.zerodrive.sync.hamicloud;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.privilia.mobile.android.zerodrive.adapter.ExpiringItem;
import com.privilia.mobile.android.zerodrive.auth.PercentEncoder;
import com.privilia.mobile.android.zerodrive.comparator.TimeComparator;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.util.DriveAuthHelper;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;
import com.privilia.mobile.android.zerodrive.sync.AbstractDriveSync;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HamiCloudSyncProvider extends AbstractDriveSync
{

	/**
	 * Request parameters of the call being built. It is a TreeMap so that both the signature and
	 * the query string see keys in ascending order. callApi clears and refills it on every call,
	 * so its contents belong only to the latest request.
	 */
	private TreeMap<String, String> params = new TreeMap<String, String>();
	
	/**
	 * Builds a DriveFile from one JSON entry by cloning recipe, which is the listed parent or null
	 * for search results. The entry's key becomes the name, its "name" the title, and dir the
	 * directory flag. The timestamp field chosen by lastModifiedEntry ("mtime" or "local_mtime")
	 * is read in seconds and scaled by 1000, so 12 becomes 12000. The server's parent key is
	 * stored in the mime-type slot only when the clone has none; later calls send that slot as the
	 * "parent" parameter.
	 */
	private DriveFile fillFile(DriveFile recipe, JSONObject obj, boolean dir, String lastModifiedEntry)
	{
		String key = getStringField(obj, "key");
		String parentKey = getStringField(obj, "parent");
		String name = getStringField(obj, "name");
		long size = getLongField(obj, "size");
		long modifiedTime = getLongField(obj, lastModifiedEntry) * 1000L;
		
		DriveFile newFile = cloneFileInfo(recipe);
		if (TextUtils.isEmpty(newFile.getMimeType()))
		{
			newFile.setMimeType(parentKey);
		}
		newFile.setName(key);
		newFile.setTitle(name);
		newFile.setSize(modifiedTime);
		newFile.setDirectory(dir);
		newFile.setModifiedTime(size);
		resolveFileType(newFile);
		
		// image and media files have thumbnails
		if (newFile.getState() == 2 || newFile.getState() == 4)
		{
			// States 2 and 4 are the same values that fetchThumbnail maps to the "image" and
			// "media" thumbnail types.
			newFile.setFavorite(true);
		}
		
		return newFile;
	}
	
	/**
	 * Joins only the values, not the keys, in ascending key order with no separator. For example
	 * {method=M, api_key=K, auth=T} gives "KTM", and an empty map gives "".
	 */
	private String concatValues(TreeMap<String, String> params)
	{
		StringBuilder sb = new StringBuilder();
		
		for(String key : params.keySet()) 
		{
			String value = params.get(key);
			sb.append(value);
		}
		
		return sb.toString();
	}
	
	
	/**
	 * Signs a request as the lowercase hex MD5 of appSecret followed by concatValues(params);
	 * secret S and values "KTM" hash the UTF-8 bytes of "SKTM". Returns null if MD5 or UTF-8 is
	 * unavailable, and putParam then drops the null signature.
	 */
	private String md5Sign(TreeMap<String, String> params, String appSecret)
	{
		String base = String.format("%s%s", appSecret, concatValues(params));
		MessageDigest md;
		String res = null;
		
		try
		{
			md = MessageDigest.getInstance("MD5");
			md.update(base.getBytes("UTF-8"));
			
			byte[] digest = md.digest();
			res = toHex(digest);
			
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		
		return res;
	}
	
	   /**
	    * Turns each byte into two lowercase hex digits, high nibble first, so the 16 MD5 bytes
	    * give 32 characters.
	    */
	   private String toHex(byte[] buf) 
	    {
	        StringBuffer result = new StringBuffer();
	        int len = buf.length;
	        
	        for (int i = 0; i < len; i++) 
	        {
	        	// The byte is sign-extended to int, but masking with 0x0F after >>> 4 still yields
	        	// the high nibble. For example -81 (0xAF) gives 0xA.
	        	int b = buf[i] >>> 4 & 0x0F;
	        	int count = 0;
	        	
	        	// high nibble first, then low nibble
	        	do
	        	{
	        		// Values 0-9 map to '0'..'9' and 10-15 map to 'a'..'f'. So 0xA becomes 'a',
	        		// 0xF becomes 'f', and the byte 0xAF gives "af".
	        		if (b  >= 0 && b <= 9)
		        	{
		        		b += (int)'0';
		        		result.append((char)b);
		        	}
		        	else
		        	{
		        		b -= 10;
		        		b += (int)'a';
		        		result.append((char)b);
		        	}
	        		
	        		// Loads the low nibble for the second pass; the test count++ < 1 makes the
	        		// loop body run exactly twice per byte.
	        		b = buf[i] & 0x0F;
	        	} while (count++ < 1);
	        }
	        
	        return result.toString();
	    }
	
	/**
	 * Fetches the existing print codes for all kiosk types and turns each entry with a non-empty
	 * "code" into an ExpiringItem. An empty list is returned if the call fails or the reply has no
	 * "rsp".
	 */
	private ArrayList<ExpiringItem> listPrintCodes(HamiAuthData authData)
	{
		ArrayList<ExpiringItem> codes = new ArrayList<ExpiringItem>();
		boolean retVal = false;
		HashMap<String, String> parameters = new HashMap<String, String>();
		
		parameters.put("kiosk_type", "all");
		
		retVal = callApi(authData, "xuite.webhd.private.cloudbox.printcode.list", parameters);
		
		
		if (retVal)
		{
			JSONObject jsonData = mimeCategory(getResponseBody());
			
			if (jsonData != null)
			{
				JSONArray list = getArrayField(jsonData, "list");
				int count = list.length();
				
				for(int i = 0; i < count; i++)
				{
					JSONObject entry = jsonObjectAt(list, i);
					
					if (entry != null)
					{
						String code = getStringField(entry, "code");
						
						if (!TextUtils.isEmpty(code))
						{
							ExpiringItem item = new ExpiringItem(code);
							String time = getStringField(entry, "etime");
							
							if (!TextUtils.isEmpty(time))
							{
								// "etime" may carry a fractional part, so everything from the
								// first dot is dropped before parsing seconds; "12.5" becomes 12
								// and an expiry of 12000 ms. A leading dot (dot == 0) is left in
								// place. An unparseable value leaves the expiry unset, but the
								// code is still kept.
								int dot = time.indexOf(".");
								
								if (dot > 0)
								{
									time = time.substring(0, dot);
								}
								
								Long value = StorageUtils.parseLong(time);
								
								if (value != null)
								{
									item.setExpiry(1000L * value.longValue());
								}
							}
							
							codes.add(item);	
						}
					}
				}
			}
		}
		
		return codes;
	}
	
	/**
	 * Asks the server for a print code for one file at one kiosk. kioskType 1, 2 and 3 select
	 * "ibon", "fami" and "likoda"; any other value sends no kiosk_type. On a non-empty code, the
	 * seconds value "expire" is scaled to milliseconds and the item is attached to the file with
	 * addListener. Returns true only in that case.
	 */
	private boolean createPrintCode(DriveFile mediaFile, HamiAuthData authData, int kioskType)
	{
		boolean retVal = false;
		Drive drive = mediaFile.getDrive();
		
		HashMap<String, String> parameters = new HashMap<String, String>();
		
		switch (kioskType)
		{
		case 1:
			parameters.put("kiosk_type", "ibon");
			break;
		case 2:
			parameters.put("kiosk_type", "fami");
			break;
		case 3:
			parameters.put("kiosk_type", "likoda");
			break;
		}
		
		parameters.put("key", mediaFile.getName());
		
		// The API method name comes from buildThumbnailKey with the drive type and a per-operation
		// code, as in most operations in this class.
		String endPoint = buildThumbnailKey(drive.getType(), 121);
		
		if (callApi(authData, endPoint, parameters))
		{
			JSONObject jsonData = mimeCategory(getResponseBody());
			
			if (jsonData != null)
			{
				String code = getStringField(jsonData, "code");
				
				if (!TextUtils.isEmpty(code))
				{
					long expire = getLongField(jsonData, "expire");
					long now = 1000L * expire;
					ExpiringItem item = new ExpiringItem(kioskType, code, now);
					mediaFile.addListener(item);
					
					retVal = true;
				}
			}
		}
		
		return retVal;
	}
	
	/**
	 * Deletes one print code by its name and returns callApi's result, which needs HTTP 200 and
	 * "ok" true.
	 */
	private boolean deletePrintCode(HamiAuthData authData, ExpiringItem item)
	{
		boolean retVal = false;
		HashMap<String, String> parameters = new HashMap<String, String>();
		
		parameters.put("code", item.getName());
		
		retVal = callApi(authData, "xuite.webhd.private.cloudbox.printcode.delete", parameters);
		
		return retVal;
	}
	
	/**
	 * The order of steps matters. params is cleared first, then the fixed api_key, auth and method
	 * entries go in, then the caller's entries, which overwrite a fixed entry with the same key.
	 * Only then is the signature computed, and api_sig is added afterwards so it is not part of
	 * what it signs. Entries with empty keys or values are dropped by putParam, so they are
	 * neither signed nor sent; symParams may be null.
	 */
	private boolean callApi(HamiAuthData authData, String method, HashMap<String, String> symParams)
	{
		boolean retVal = false;
		params.clear();
		putParam("api_key", authData.getConsumerKey());
		putParam("auth", authData.getToken());
		putParam("method", method);
		
		if (symParams != null && symParams.size() > 0)
		{
			for(String key : symParams.keySet()) 
			{
				String value = symParams.get(key);
				putParam(key, value);
			}
		}
		
		
		String sig = md5Sign(params, authData.getConsumerSecret());
		putParam("api_sig", sig);
		
		String url = buildUrl(buildQuery(params));
		
		// The response of this GET stays available through getHttpStatus and getResponseBody,
		// which callers read again after this method returns.
		sendGetSimple(url);
		
		int httpStatus = getHttpStatus();
		String httpData = getResponseBody();
		
		// Any status other than 200 returns false without parsing; a 200 reply still needs "ok"
		// true in the body.
		switch (httpStatus)
		{
		case 200:
			// do parsing
			retVal = extensionCategory(httpData);
			break;
		}
		
		return retVal;
	}
	
	
	/**
	 * Reads the HamiAuthData stored as the drive's tag, creating it through
	 * DriveAuthHelper.initAuthData when it is absent. On every call it overwrites the token with
	 * the drive's hash value, so the latest access token stored by fetchAccessToken is used.
	 */
	private HamiAuthData getAuthData(Drive mediaDrive)
	{
		HamiAuthData authData = (HamiAuthData)mediaDrive.getTag();
		
		if (authData == null)
		{
			DriveAuthHelper.initAuthData(mediaDrive);
			authData = (HamiAuthData)mediaDrive.getTag();
		}
		
		authData.setToken(mediaDrive.getHashValue());
		
		return authData;
	}
	
	
	/**
	 * Builds "k=v&k=v" from the sorted map, percent-encoding both keys and values. The flag puts
	 * "&" before every pair except the first, so {a=1, b=2} yields "a=1&b=2".
	 */
	private String buildQuery(TreeMap<String, String> params)
	{
		StringBuilder sb = new StringBuilder();
		boolean first = false;
		
		for(String key : params.keySet()) 
		{
			String value = params.get(key);
			
			if (first)
			{
				sb.append("&");
			}
			
			sb.append(PercentEncoder.percentEncode(key));
			sb.append("=");
			sb.append(PercentEncoder.percentEncode(value));
			
			first = true;
		}
		
		return sb.toString();
	}
	
	
	/**
	 * Ignores null or empty keys and values, so a missing optional field is simply not sent.
	 */
	private void putParam(String key, String value)
	{
		if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value))
		{
			params.put(key, value);
		}
	}
	
	/**
	 * Parses a reply and returns its "rsp" object when "ok" is true; otherwise it returns null. On
	 * a failed reply whose "msg" has at least two entries, the first entry is applied as the
	 * concurrency and the second as the base URL. Invalid JSON also gives null.
	 */
	private JSONObject mimeCategory(String data)
	{
		JSONObject obj = null;
		
		try
		{
			JSONObject topObj = new JSONObject(data);
			
			if (!getBooleanField(topObj, "ok"))
			{
				JSONArray msgObj = getArrayField(topObj, "msg");
				
				if (msgObj.length() > 1)
				{
					setConcurrency(Integer.valueOf(msgObj.get(0).toString()));
					setBaseUrl(msgObj.get(1).toString());
				}
			}
			else
			{
				obj = getObjectField(topObj, "rsp");
			}
		}
		catch (JSONException e)
		{
		}
		
		return obj;
	}
	
	/**
	 * Performs the same parse as mimeCategory but only reports whether "ok" is true. Because
	 * callApi uses it, a failed reply updates concurrency and base URL here, and callers skip
	 * their own parse.
	 */
	private boolean extensionCategory(String data)
	{
		boolean retVal = false;
		try
		{
			JSONObject obj = new JSONObject(data);
			
			if (getBooleanField(obj, "ok"))
			{
				retVal = true;
			}
			else
			{
				JSONArray msgObj = getArrayField(obj, "msg");
				
				if (msgObj.length() > 1)
				{
					setConcurrency(Integer.valueOf(msgObj.get(0).toString()));
					setBaseUrl(msgObj.get(1).toString());
				}
			}
		}
		catch (JSONException e)
		{
		}
		
		return retVal;
	}
	
	/**
	 * Every callApi request goes to api.php on the fixed host, with the query built by buildQuery.
	 */
	private String buildUrl(String query)
	{
		return String.format("https://%s/api.php?%s", "api.xuite.net", query);
	}
	
	/**
	 * Header for the form-encoded token request sent by fetchAccessToken.
	 */
	private Header formHeader()
	{
		return new BasicHeader("Content-Type", "application/x-www-form-urlencoded");
	}
	
	/**
	 * Creates a folder whose path is the result of StorageUtils.buildPath for the parent followed
	 * directly by name. The result code is set to 0 as soon as the call succeeds, even if parsing
	 * "rsp" then fails and null is returned.
	 */
	@Override
	public DriveFile createFolder(DriveFile parent, String name) 
	{
		DriveFile newFolder = null;
		boolean retVal = false;
		Drive drive = parent.getDrive();
		
		if (drive != null)
		{
			HamiAuthData authData = getAuthData(drive);
			String path = StorageUtils.buildPath(parent, true);
			HashMap<String, String> parameters = new HashMap<String, String>();
			
			parameters.put("path", String.format("%s%s", path, name));
			
			String endPoint = buildThumbnailKey(drive.getType(), 30);
			
			retVal = callApi(authData, endPoint, parameters);
			
			if (retVal)
			{
				setResultCode(0);
				String data = getResponseBody();
				
				try
				{
					JSONObject topObj = new JSONObject(data);
					JSONObject obj = getObjectField(topObj, "rsp");
					
					newFolder = fillFile(parent, obj, true, "local_mtime");
				}
				catch (JSONException e)
				{
				}
				
			}
		}
		
		return newFolder;
	}
	
	/**
	 * Asks the server for download details, then opens "url2" with POST or GET as the reply's
	 * "method" says. If that gives no stream, it builds a second URL from "url" plus api_key,
	 * auth_key, api_otp and checksum, and tries once more with the same method and headers.
	 * Returns null when the drive is missing, the call fails, or both attempts fail.
	 */
	@Override
	public InputStream openFileStream(DriveFile mediaFile, long offset) 
	{
		InputStream is = null;
		boolean retVal = false;
		Drive drive = mediaFile.getDrive();
		
		if (drive != null)
		{
			HamiAuthData authData = getAuthData(drive);
			
			HashMap<String, String> parameters = new HashMap<String, String>();
			
			parameters.put("parent", mediaFile.getMimeType());
			parameters.put("key", mediaFile.getName());
			
			String endPoint = buildThumbnailKey(drive.getType(), 90);
			
			retVal = callApi(authData, endPoint, parameters);
			
			if (retVal)
			{
				JSONObject jsonData = mimeCategory(getResponseBody());
				
				if (jsonData != null)
				{
					ArrayList<Header> headers = new ArrayList<Header>();
					
					// A positive offset adds a Range header so reading resumes mid-file; an offset
					// of 0 downloads from the start.
					if (offset > 0)
					{
						headers.add(rangeHeader(offset));
					}
				
					String method = getStringField(jsonData, "method");
					boolean isPost = "POST".equalsIgnoreCase(method);
					String url = getStringField(jsonData, "url2");
					
					if (isPost)
					{
						is = openPostStream(url, headers); 
					}
					else
					{
						is = openGetStream(url, headers);
					}
					
					if (is == null)
					{
						String authKey = getStringField(jsonData, "auth_key");
						String otp = getStringField(jsonData, "otp");
						String checksum = getStringField(jsonData, "checksum");
						String baseUrl = getStringField(jsonData, "url");
						
						url = String.format("%s?api_key=%s&auth_key=%s&api_otp=%s&checksum=%s",
								baseUrl, authData.getConsumerKey(), authKey, otp, checksum);
						
						if (isPost)
						{
							is = openPostStream(url, headers); 
						}
						else
						{
							is = openGetStream(url, headers);
						}
					}
				}
			}
		}
				
		return is;
	}
	
	/**
	 * Lists a folder by its key. Folder entries from "dir" come first and file entries from "file"
	 * follow, each built by fillFile with the "mtime" timestamp.
	 */
	@Override
	public ArrayList<DriveFile> listChildren(DriveFile parent) 
	{
		ArrayList<DriveFile> files = new ArrayList<DriveFile>();
		boolean retVal = false;
		Drive drive = parent.getDrive();
		
		if (drive != null)
		{
			HamiAuthData authData = getAuthData(drive);
			
			HashMap<String, String> parameters = new HashMap<String, String>();
			
			parameters.put("key", parent.getName());
			
			String endPoint = buildThumbnailKey(drive.getType(), 20);
			
			retVal = callApi(authData, endPoint, parameters);
			
			if (retVal)
			{
				JSONObject jsonData = mimeCategory(getResponseBody());
				
				if (jsonData != null)
				{
					// For a starred parent, the server's "root" key replaces the parent's name, so
					// later calls that use this parent send the real root key.
					if (parent.isStarred())
					{
						String rootFolder = getStringField(jsonData, "root");
						
						if (!TextUtils.isEmpty(rootFolder))
						{
							parent.setName(rootFolder);
						}
					}
					
					
					// Each array has its own try block, so a malformed "dir" entry stops only the
					// remaining directories and the file list is still read.
					try
					{
						JSONArray list = getArrayField(jsonData, "dir");
						
						if (list != null)
						{
							JSONObject node;
							int count = list.length();
							
							for(int i = 0; i < count; i++)
							{
								node = list.getJSONObject(i);
								DriveFile df = fillFile(parent, node, true, "mtime");
								
								if (df != null)
								{
									files.add(df);
								}
							}
						}
						
					}
					catch (JSONException e)
					{
					}
					
					try
					{
						JSONArray list = getArrayField(jsonData, "file");
						
						if (list != null)
						{
							JSONObject node;
							int count = list.length();
							
							for(int i = 0; i < count; i++)
							{
								node = list.getJSONObject(i);
								DriveFile df = fillFile(parent, node, false, "mtime");
								
								if (df != null)
								{
									files.add(df);
								}
							}
						}
						
					}
					catch (JSONException e)
					{
					}
					
					
					// Set whenever "rsp" was present, even if both arrays were missing, which
					// gives an empty but successful listing.
					setResultCode(0);
				}
			}
		}
		
		return files;
	}
	
	/**
	 * Searches the whole drive for pattern, excluding folders. offset is zero-based while the
	 * API's start is one-based, so offset 0 sends start=1.
	 */
	@Override
	public ArrayList<DriveFile> listPage(String pattern, int offset, int limit,
			DriveFile readMemory, boolean isMedia)
	{
		ArrayList<DriveFile> files = new ArrayList<DriveFile>();
		boolean retVal = false;
		Drive drive = getDrive();
		
		if (drive != null)
		{
			HamiAuthData authData = getAuthData(drive);
			
			HashMap<String, String> parameters = new HashMap<String, String>();
			
			parameters.put("pattern", pattern);
			parameters.put("start", String.valueOf(offset + 1));
			parameters.put("limit", String.valueOf(limit));
			parameters.put("include_folder", "0");
			
			retVal = callApi(authData, "xuite.webhd.private.cloudbox.searchFile", parameters);
			
			if (retVal)
			{
				JSONObject jsonData = mimeCategory(getResponseBody());
				
				if (jsonData != null)
				{				
					JSONArray list = getArrayField(jsonData, "files");
					
					if (list != null)
					{
						JSONObject node;
						int count = list.length();
						
						for(int i = 0; i < count; i++)
						{
							node = jsonObjectAt(list, i);
							DriveFile df = fillFile(null, node, false, "mtime");
							
							if (df != null)
							{
								// Search results are built with a null recipe, so the drive is set
								// on each file here.
								df.setDrive(drive);
								files.add(df);
							}
						}
						
						// Paging state lives on the drive: its position grows by the number of
						// files returned, and pending stays set while fewer than "total" are
						// loaded. For example, position 40 with 20 results and a total of 100
						// gives position 60 and pending true; at 100, pending becomes false.
						int total = getIntField(jsonData, "total");
						int loaded = drive.getPosition();
						loaded += files.size();
						drive.setPosition(loaded);
						boolean moreData = loaded < total;
						drive.setPending(moreData);
						
						setResultCode(0);
					}
				}
			}
		}
		
		return files;
	}
	
	@Override
	public void signIn() {
	}

	/**
	 * Moves a file by sending its stored parent key (kept in the mime-type slot), its key and the
	 * target folder's key. The result code becomes 0 only when callApi succeeds.
	 */
	@Override
	public void moveFile(DriveFile mediaFile, DriveFile targetFolder) 
	{
		boolean retVal = false;
		Drive drive = mediaFile.getDrive();
		
		if (drive != null)
		{
			HamiAuthData authData = getAuthData(drive);
			
			HashMap<String, String> parameters = new HashMap<String, String>();
			
			parameters.put("parent", mediaFile.getMimeType());
			parameters.put("key", mediaFile.getName());
			parameters.put("target", targetFolder.getName());
			
			String endPoint = buildThumbnailKey(drive.getType(), 80);
			
			retVal = callApi(authData, endPoint, parameters);
			
			if (retVal)
			{
				setResultCode(0);
			}
		}
	}

	/**
	 * Reads the account; no extra parameters are needed, so a null map goes to callApi. A
	 * non-empty "login_user_id" is reported with reportStatus and the "nickname" with
	 * reportWarning, and only then is the result code set to 0.
	 */
	@Override
	public void loadAccount() 
	{
		boolean retVal = false;
		Drive drive = getDrive();
		
		if (drive != null)
		{	
			HamiAuthData authData = getAuthData(drive);
			
			HashMap<String, String> parameters = null;
			
			retVal = callApi(authData, buildThumbnailKey(drive.getType(), 7), parameters);
			
			if (retVal)
			{
				JSONObject jsonData = mimeCategory(getResponseBody());
				
				if (jsonData != null)
				{
					String uid = getStringField(jsonData, "login_user_id");
					
					if (!TextUtils.isEmpty(uid))
					{
						String disp = getStringField(jsonData, "nickname");
						
						reportStatus(uid);
						reportWarning(disp);
						
						setResultCode(0);
					}
				}
			}
		}
	}

	/**
	 * Sends the same parameters as moveFile but with the copy operation code.
	 */
	@Override
	public void copyFile(DriveFile mediaFile, DriveFile targetFolder) 
	{
		boolean retVal = false;
		Drive drive = mediaFile.getDrive();
		
		if (drive != null)
		{
			HamiAuthData authData = getAuthData(drive);
			
			HashMap<String, String> parameters = new HashMap<String, String>();
			
			parameters.put("parent", mediaFile.getMimeType());
			parameters.put("key", mediaFile.getName());
			parameters.put("target", targetFolder.getName());
			
			String endPoint = buildThumbnailKey(drive.getType(), 70);
			
			retVal = callApi(authData, endPoint, parameters);
			
			if (retVal)
			{
				setResultCode(0);
			}
		}
	}

	/**
	 * Renames by sending the new display name as "newname", together with the current key as both
	 * "key" and "name".
	 */
	@Override
	public void renameFile(DriveFile mediaFile, String dispName) 
	{
		boolean retVal = false;
		Drive drive = mediaFile.getDrive();
		
		if (drive != null)
		{
			HamiAuthData authData = getAuthData(drive);
			
			HashMap<String, String> parameters = new HashMap<String, String>();
			
			parameters.put("parent", mediaFile.getMimeType());
			parameters.put("key", mediaFile.getName());
			parameters.put("newname", dispName);
			parameters.put("name", mediaFile.getName());
			
			String endPoint = buildThumbnailKey(drive.getType(), 60);
			
			retVal = callApi(authData, endPoint, parameters);
			
			if (retVal)
			{
				setResultCode(0);
			}
		}
	}

	/**
	 * Requests a thumbnail URL for the file. State 2 sends type "image", state 4 sends "media",
	 * and other states send no type. The reply is keyed by the file's key; the bitmap at its "url"
	 * is scaled to thumbWidth by thumbHeight and saved. Returns true only if the bitmap was
	 * fetched.
	 */
	@Override
	public boolean fetchThumbnail(DriveFile mediaFile) 
	{
		boolean retVal = false;
		Drive drive = mediaFile.getDrive();
		
		if (drive != null)
		{
			HamiAuthData authData = getAuthData(drive);
			
			int fileType = mediaFile.getState();
			HashMap<String, String> parameters = new HashMap<String, String>();
			
			switch (fileType)
			{
			case 2:
				parameters.put("type", "image");
				break;
			case 4:
				parameters.put("type", "media");
				break;
			}
			
			parameters.put("keys", mediaFile.getName());
			
			String endPoint = buildThumbnailKey(drive.getType(), 40);
			
			if (callApi(authData, endPoint, parameters))
			{
				JSONObject jsonData = mimeCategory(getResponseBody());
				
				if (jsonData != null)
				{
					JSONObject node = getObjectField(jsonData, mediaFile.getName());
					String url = getStringField(node, "url");
					Bitmap bmp = fetchBitmapPlain(url);
					
					if (bmp != null)
					{
						StorageUtils.saveScaledThumbnail(mediaFile, bmp, thumbWidth, thumbHeight);
						retVal = true;
					}
				}
			}
		}
		
		return retVal;
	}

	/**
	 * Quota "total" and "used" arrive as megabyte strings and "max_fs" as a megabyte number; each
	 * is multiplied by 1048576, so "1.5" becomes 1572864 bytes. Total is reported through
	 * reportBytesUploaded, used through reportBytesDownloaded, and the maximum through
	 * reportBytesTotal.
	 */
	@Override
	public void loadQuota() 
	{
		boolean retVal = false;
		Drive drive = getDrive();
		
		if (drive != null)
		{
			HamiAuthData authData = getAuthData(drive);
			
			HashMap<String, String> parameters = null;
			
			retVal = callApi(authData, buildThumbnailKey(drive.getType(), 8), parameters);
			
			if (retVal)
			{
				JSONObject jsonData = mimeCategory(getResponseBody());
				
				if (jsonData != null)
				{
					String totalStr = getStringField(jsonData, "total");
					String usedStr = getStringField(jsonData, "used");
					long maxSize = getLongField(jsonData, "max_fs");
					
					float totalSize = StorageUtils.parseFloat(totalStr);
					long megaBytes = 1048576L;
					float usedSize = StorageUtils.parseFloat(usedStr);
					
					// MB
					totalSize *= megaBytes;
					// MB
					usedSize *= megaBytes;
					
					// The casts to long truncate any fractional bytes left in the float products.
					reportBytesUploaded((long)totalSize);
					reportBytesDownloaded((long)usedSize);
					
					// bytes
					maxSize *= megaBytes;
					
					reportBytesTotal(maxSize);
					
					setResultCode(0);
				}
			}
		}
	}

	/**
	 * Deletes using the stored parent key and the file's key; the result code becomes 0 only on
	 * success.
	 */
	@Override
	public void deleteFile(DriveFile mediaFile) 
	{
		boolean retVal = false;
		Drive drive = mediaFile.getDrive();
		
		if (drive != null)
		{
			HamiAuthData authData = getAuthData(drive);
			
			HashMap<String, String> parameters = new HashMap<String, String>();
			
			parameters.put("parent", mediaFile.getMimeType());
			parameters.put("key", mediaFile.getName());
			
			String endPoint = buildThumbnailKey(drive.getType(), 50);
			
			retVal = callApi(authData, endPoint, parameters);
			
			if (retVal)
			{
				setResultCode(0);
			}
		}
	}

	/**
	 * Uploads in two steps: it first asks for upload details for the target folder's key, then
	 * sends the source file as multipart to the returned "url" with the returned "method".
	 */
	@Override
	public void uploadFile(DriveFile externalFile, DriveFile folder) 
	{
		
		boolean retVal = false;
		Drive drive = folder.getDrive();
		
		if (drive != null)
		{
			HamiAuthData authData = getAuthData(drive);
			
			HashMap<String, String> parameters = new HashMap<String, String>();
			
			parameters.put("parent", folder.getName());
			
			String endPoint = buildThumbnailKey(drive.getType(), 100);
			
			retVal = callApi(authData, endPoint, parameters);
			
			if (retVal)
			{
				JSONObject jsonData = mimeCategory(getResponseBody());
				
				if (jsonData != null)
				{
					String authKey = getStringField(jsonData, "auth_key");
					String checksum = getStringField(jsonData, "checksum");
					String otp = getStringField(jsonData, "otp");
					String baseUrl = getStringField(jsonData, "url");
					String method = getStringField(jsonData, "method");
					
					ArrayList<Header> headers = new ArrayList<Header>();
					
					headers.add(new BasicHeader("User-Agent",
							"Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.116 Safari/537.36"));
					headers.add(new BasicHeader("Accept",
							"text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8"));
					
					// This local map shadows the params field, so the form fields auth_key,
					// checksum, api_otp and api_key travel with the upload and the shared request
					// map is left untouched.
					TreeMap<String, String> params = new TreeMap<String, String>();
					
					params.put("auth_key", authKey);
					params.put("checksum", checksum);
					params.put("api_otp", otp);
					params.put("api_key", authData.getConsumerKey());
					
					Drive sourceDrive = externalFile.getDrive();
					
					if (sourceDrive != null)
					{
						// The source is read through its own drive's sync object, so the file may
						// come from another drive; nothing is sent if no stream is returned.
						InputStream input = sourceDrive.getSyncState().openFile(externalFile);
						
						if (input != null)
						{
							uploadMultipart(baseUrl, method, headers, externalFile.getName(), input, externalFile.getModifiedTime(), params, false);
							int status = getHttpStatus();
							
							// Both 200 and 201 count as a successful upload.
							switch (status)
							{
							case 200:
							case 201:
								setResultCode(0);
								break;
							}
							
							// The source stream is closed after the upload whatever the status,
							// and a failure to close is ignored.
							try
							{
								input.close();
							}
							catch (IOException e)
							{
							}
						}
					}
					
					
					
				}
			}
		}
	}

	/**
	 * Fetches a playable video URL, preferring "video_url_720", then "video_url", then
	 * "video_url_1080".
	 */
	@Override
	public void loadDownloadLink(DriveFile mediaFile) 
	{
		boolean retVal = false;
		Drive drive = mediaFile.getDrive();
		
		if (drive != null)
		{
			HamiAuthData authData = getAuthData(drive);
			
			HashMap<String, String> parameters = new HashMap<String, String>();
			
			parameters.put("key", mediaFile.getName());
			
			String endPoint = buildThumbnailKey(drive.getType(), 91);
			
			// Captured before the call, so the expiry set below counts from the start of the
			// request: now + 3600000 ms, one hour.
			long now = System.currentTimeMillis();
			retVal = callApi(authData, endPoint, parameters);
			
			if (retVal)
			{
				JSONObject jsonData = mimeCategory(getResponseBody());
				
				if (jsonData != null)
				{
					String baseUrl = getStringField(jsonData, "video_url_720");
					
					if (TextUtils.isEmpty(baseUrl))
					{
						baseUrl = getStringField(jsonData, "video_url");
					}
					
					if (TextUtils.isEmpty(baseUrl))
					{
						baseUrl = getStringField(jsonData, "video_url_1080");
					}
					
					if (!TextUtils.isEmpty(baseUrl))
					{
						mediaFile.setDownloadUrl(baseUrl);
						mediaFile.setExpiresAt(now + 60L * 60L * 1000L);
						setResultCode(0);
					}
				}
			}
		}
	}

	/**
	 * Delegates with offset 0, so no Range header is sent.
	 */
	@Override
	public InputStream openFile(DriveFile mediaFile)
	{
		return openFileStream(mediaFile, 0L);
	}

	@Override
	public void loadPublicFile(DriveFile mediaFile) 
	{
	}

	/**
	 * Shares a file. Pinned files send action "open" with one operation code; other files use a
	 * different code with no action. A non-empty "url" in the reply becomes the share URL and
	 * marks the file cached.
	 */
	@Override
	public void shareFile(DriveFile mediaFile) 
	{
		boolean retVal = false;
		Drive drive = mediaFile.getDrive();
		
		if (drive != null)
		{
			HamiAuthData authData = getAuthData(drive);
			
			HashMap<String, String> parameters = new HashMap<String, String>();
			String action = null;
			
			parameters.put("parent", mediaFile.getMimeType());
			parameters.put("key", mediaFile.getName());
			
			if (mediaFile.isPinned())
			{
				parameters.put("action", "open");
				action = buildThumbnailKey(drive.getType(), 113);
			}
			else
			{
				action = buildThumbnailKey(drive.getType(), 112);	
			}
			
			retVal = callApi(authData, action, parameters);
			
			if (retVal)
			{
				JSONObject jsonData = mimeCategory(getResponseBody());
				
				if (jsonData != null)
				{
					String baseUrl = getStringField(jsonData, "url");
					
					if (!TextUtils.isEmpty(baseUrl))
					{
						mediaFile.setShareUrl(baseUrl);
						mediaFile.setCached(true);
						setResultCode(0);
					}
				}
			}
		}
	}

	@Override
	public void requestPrintCode(DriveFile mediaFile) 
	{
		Drive drive = mediaFile.getDrive();
		
		if (drive != null)
		{
			if (!mediaFile.isPinned())
			{
				HamiAuthData authData = getAuthData(drive);
				
				
				ArrayList<ExpiringItem> codes = listPrintCodes(authData);
				
				int count = codes.size();
				int deleted = 0;
				
				// keep at most 17 print codes, deleting in sorted order
				if (count > 17)
				{
					// TimeComparator sets the deletion order. A failed deletion is not counted, so
					// the loop moves on to the next code until enough deletions succeed or the
					// list ends; 20 codes with every deletion succeeding removes three.
					Collections.sort(codes, new TimeComparator());
					
					for(ExpiringItem item : codes)
					{
						if (deletePrintCode(authData, item))
						{
							deleted++;
						}
						
						if (count - deleted <= 17)
						{
							break;
						}
					}
				}
				
				// One code is requested for each of the three kiosk types. The result code is 0 if
				// any of them succeeded and 1 only if all three failed.
				boolean firstKiosk = createPrintCode(mediaFile, authData, 1);
				boolean secondKiosk = createPrintCode(mediaFile, authData, 2); 
				boolean thirdKiosk = createPrintCode(mediaFile, authData, 3);
				
				
				setResultCode(firstKiosk || secondKiosk || thirdKiosk ? 0 : 1);
			}
		}	
	}


	@Override
	public void fetchRequestToken()
	{
	}


	/**
	 * Exchanges a code for tokens by POSTing a form with client_id, client_secret and the code
	 * held in the drive's mime-type slot to the auth data's token URL. The grant type is
	 * "authorization_code" when the drive's album id, where the refresh token is kept, is empty,
	 * and "refresh_token" otherwise.
	 */
	@Override
	public void fetchAccessToken()
	{
		Drive drive = getDrive();
		
		if (drive != null)
		{
			String oldToken = drive.getAlbumId();
			HamiAuthData authData = getAuthData(drive);
			
			String url = authData.getAccessTokenUrl();
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("client_id", authData.getConsumerKey()));
			params.add(new BasicNameValuePair("client_secret", authData.getConsumerSecret()));
			params.add(new BasicNameValuePair("code", drive.getMimeType()));
			
			if (TextUtils.isEmpty(oldToken))
			{
				params.add(new BasicNameValuePair("grant_type", "authorization_code"));
			}
			else
			{
				params.add(new BasicNameValuePair("grant_type", "refresh_token"));
			}
			
			ArrayList<Header> headers = new ArrayList<Header>();
			
			headers.add(formHeader());
			
			sendPostForm(url, params, headers);
			
			int status = getHttpStatus();
			String data = getResponseBody();
			
			switch (status)
			{
			case 200:
				try
				{
					JSONObject obj = new JSONObject(data);
					String accessToken = getStringField(obj, "access_token"); 
					String refreshToken = getStringField(obj, "refresh_token"); 
					long expiry = getLongField(obj, "expires_in"); 
					
					// The access token goes into the drive's hash value, which getAuthData copies
					// into each request's auth. The refresh token goes into the album id, so the
					// next call uses the refresh grant. "expires_in" is stored without scaling.
					drive.setHashValue(accessToken);
					drive.setAlbumId(refreshToken);
					drive.setExpiryTime(expiry);
					
					setResultCode(0);
				}
				catch (JSONException e)
				{
				}
				
				// Non-200 statuses and invalid JSON leave the drive and the result code unchanged.
				break;
			}
		}
	}

}
