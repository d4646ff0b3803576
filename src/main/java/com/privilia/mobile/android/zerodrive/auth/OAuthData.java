/*
 * Holds the credentials, endpoint URLs, tokens and signing state that the OAuth helper subclasses
 * share, plus a digest helper and URL splitting. parseUrl reduces a URL to its scheme, host,
 * non-default port and path, and refills queryParams, which OAuth10aData then signs. Parcel
 * support writes and restores format, authorize URL, client name, the two flags, realm, scope and
 * extraParams. Keys, secrets, tokens and the other URLs are not carried across a parcel.
 */
package com.privilia.mobile.android.zerodrive.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.privilia.mobile.android.zerodrive.data.Drive;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;

public class OAuthData implements Parcelable {

	protected String consumerKey;
	protected String consumerSecret;
	protected String signatureMethod = "HMAC-SHA1";
	protected String version = "1.0";
	/**
	 * The timestamp and nonce are rewritten by OAuth10aData.refreshNonce before each signature.
	 */
	protected String timestamp;
	protected String nonce;
	protected String realm;
	protected String token;
	protected String scope;
	protected long   expiry = -1;

	protected String tokenSecret;
	/**
	 * Holds the last computed signature, already percent-encoded by OAuth10aData.sign.
	 */
	protected String signature;
	protected String verifier;

	protected String requestUrl;
	protected String authorizeUrl;
	protected String accessTokenUrl;
	protected String resourceUrl;
	protected String clientName;

	protected String requestCallbackUrl  = "http://localhost/";
	protected String authorizeCallbackUrl = "http://localhost/";
	protected String accessCallbackUrl    = "http://localhost/";

	protected int		format = 0;
	protected boolean	authenticated = false;
	protected boolean	debug = false;

	/**
	 * Accumulates across addParam and addParams calls and is the only map written to a parcel.
	 */
	protected HashMap<String, String> extraParams = new HashMap<String, String>();
	/**
	 * Replaced on every parseUrl call, so it only reflects the URL parsed last; the signers read
	 * it straight after parsing.
	 */
	protected HashMap<String, String> queryParams = new HashMap<String, String>();


	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Any change on one side must
	 * be made on the other.
	 */
	public static final Parcelable.Creator<OAuthData> CREATOR
	= new Parcelable.Creator<OAuthData>() {
		public OAuthData createFromParcel(Parcel in) {
			OAuthData data = new OAuthData();
			data.setFormat(in.readInt());
			data.setAuthorizeUrl(in.readString());
			data.setClientName(in.readString());
			data.setAuthenticated(in.readInt() == 1);
			data.setDebug(in.readInt() == 1);
			data.setRealm(in.readString());
			data.setScope(in.readString());

			// The pair count precedes the pairs. Each key/value pair goes through addParam, so a
			// repeated key keeps its last value.
			int size = in.readInt();
			for (int i = 0; i < size; i++) {
				String key = in.readString();
				String value = in.readString();
				data.addParam(key, value);
			}

			return data;
		}

		public OAuthData[] newArray(int size) {
			return new OAuthData[size];
		}
	};

	/**
	 * Returns the digest as lowercase hex, two characters per byte, so SHA-1 gives 40 characters.
	 * An unknown algorithm name returns null.
	 */
	public static String hash(String text, String algorithm) {
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance(algorithm);
			digest.update(text.getBytes("UTF-8"));

			byte[] rawBytes = digest.digest();
			return toHex(rawBytes);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static String toHex(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// The do-while runs twice per byte, first for the high nibble, then for the low one.
			// For example, byte 0xAF gives 'a' and then 'f'.
			int offset = (bytes[i] >>> 4) & 0x0F;
			int j = 0;
			do {
				if (offset >= 0 && offset <= 9) {
					sb.append((char) (offset + '0'));
				} else {
					sb.append((char) (offset - 10 + 'a'));
				}
				offset = bytes[i] & 0x0F;
			} while (j++ < 1);
		}

		return sb.toString();
	}

	public OAuthData() {
		super();
	}

	public void setExpiry(long expiryTime) {
		expiry = expiryTime;
	}

	/**
	 * Putting the same name again replaces the earlier value.
	 */
	public void addParam(String name, String value) {
		extraParams.put(name, value);
	}

	/**
	 * A null or empty map leaves extraParams unchanged.
	 */
	public void addParams(HashMap<String, String> params) {
		if (params != null && params.size() != 0) {
			extraParams.putAll(params);
		}
	}

	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	/**
	 * The base class recognises no callback and always returns false.
	 */
	public boolean handleCallback(String url, Drive account) {
		// Overridden by OAuth10aData
		return false;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setConsumerKey(String key) {
		consumerKey = key;
	}

	public void setConsumerSecret(String secret) {
		consumerSecret = secret;
	}

	public int describeContents() {
		return 0;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setTokenSecret(String secret) {
		tokenSecret = secret;
	}

	public void setRequestUrl(String url) {
		requestUrl = url;
	}

	/**
	 * Returns a new, empty map on each call.
	 */
	public HashMap<String, String> createParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		return params;
	}

	public void setRequestCallbackUrl(String callback) {
		requestCallbackUrl = callback;
	}

	public String getConsumerKey() {
		return consumerKey;
	}

	public void setResourceUrl(String url) {
		resourceUrl = url;
	}

	public String getConsumerSecret() {
		return consumerSecret;
	}

	public void setAuthorizeCallbackUrl(String callback) {
		authorizeCallbackUrl = callback;
	}

	public String getToken() {
		return token;
	}

	public void setAccessTokenUrl(String url) {
		accessTokenUrl = url;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public void setAccessCallbackUrl(String callback) {
		accessCallbackUrl = callback;
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	public void setAuthorizeUrl(String url) {
		authorizeUrl = url;
	}

	public String getAuthorizeCallbackUrl() {
		return authorizeCallbackUrl;
	}

	public void setClientName(String name) {
		clientName = name;
	}

	public String getAccessTokenUrl() {
		return accessTokenUrl;
	}

	public void setRealm(String value) {
		realm = value;
	}

	public String getAccessCallbackUrl() {
		return accessCallbackUrl;
	}

	public void setScope(String value) {
		scope = value;
	}

	public int getFormat() {
		return format;
	}

	/**
	 * Unlike OAuth10aData.normalizeUrl, the path is kept raw and query values stay undecoded.
	 */
	public String parseUrl(String url) {
		// queryParams is cleared before parsing, so a malformed URL leaves it empty and returns
		// the input unchanged.
		queryParams.clear();
		try {
			URL target = new URL(url);
			StringBuffer sb =  new StringBuffer();

			sb.append(target.getProtocol().toLowerCase(Locale.US));
			sb.append("://");
			sb.append(target.getHost().toLowerCase(Locale.US));

			// Port 443 under https is dropped while 8443 is kept; the same holds for 80 under
			// http.
			if ((target.getPort() != -1) &&
					!(target.getPort() == 80 && target.getProtocol().equalsIgnoreCase("http")) &&
					!(target.getPort() == 443 && target.getProtocol().equalsIgnoreCase("https"))) {

				sb.append(":" + target.getPort());
			}

			if (target.getPath() != null) {
				sb.append(target.getPath());

				if (target.getQuery() != null) {
					// Break up the query string using '&' and '='
					for (String pair : target.getQuery().split("&")) {
						if (pair == null) { continue; }
						String[] keyvalue = pair.split("=");

						// A query "a=1&b" yields a mapped to "1" and b mapped to an empty string.
						// A repeated key keeps its last value.
						if (keyvalue != null && keyvalue.length > 0) {
							if (keyvalue.length > 1) {
								queryParams.put(keyvalue[0], keyvalue[1]);
							} else {
								queryParams.put(keyvalue[0], "");
							}
						}
					}
				}
			}
			url = sb.toString();
		} catch (MalformedURLException e) {
		}

		return url;
	}

	public String getAuthorizeUrl() {
		return authorizeUrl;
	}

	public String getClientName() {
		return clientName;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public String getScope() {
		return scope;
	}

	/**
	 * Returns the map itself, so changes made by callers show up in later parcels.
	 */
	public HashMap<String, String> getExtraParams() {
		return extraParams;
	}

	public HashMap<String, String> getQueryParams() {
		return queryParams;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(format);
		dest.writeString(authorizeUrl);
		dest.writeString(clientName);
		dest.writeInt(authenticated ? 1 : 0);
		dest.writeInt(debug ? 1 : 0);
		dest.writeString(realm);
		dest.writeString(scope);
		// Writes the count before the pairs, as createFromParcel expects when it reads them back.
		dest.writeInt(extraParams.size());
		for (String key : extraParams.keySet()) {
			String value = extraParams.get(key);
			dest.writeString(key);
			dest.writeString(value);
		}
	}
}
