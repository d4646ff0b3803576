/*
 * Signs OAuth 1.0a requests with HMAC-SHA1 and builds the matching Authorization header values for
 * four steps: request token, access token, resource request and refresh. Each header builder first
 * refreshes nonce and timestamp. It then builds a sorted, percent-encoded base string from the
 * inherited key, token and URL fields and signs it into the signature field. Finally it formats
 * those same field values into the header. handleCallback and parseResponse store the token,
 * verifier and token secret that later signatures read. Nonce, timestamp, signature and
 * queryParams are instance fields shared by every step, so signing calls on one instance must not
 * interleave.
 */
package com.privilia.mobile.android.zerodrive.auth;

import android.text.TextUtils;

import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeSet;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

@SuppressWarnings("deprecation")
public class OAuth10aData extends OAuthData {

	/**
	 * Passed to StorageUtils.timestampWithOffset on every refreshNonce; zero until
	 * setTimestampOffset changes it, and a change applies from the next signature on.
	 */
	protected int timestampOffset = 0;

	/**
	 * Lowercases scheme and host, drops a default port, percent-encodes the path while keeping its
	 * slashes, and re-encodes each query pair.
	 */
	public static String normalizeUrl(String url) {
		try {
			URL target = new URL(url);
			StringBuffer sb =  new StringBuffer();

			sb.append(target.getProtocol().toLowerCase(Locale.US));
			sb.append("://");
			sb.append(target.getHost().toLowerCase(Locale.US));

			// Port 80 under http and 443 under https are dropped, so an explicit default port
			// normalizes the same as none, while a port such as 8080 is kept.
			if ((target.getPort() != -1) &&
					!(target.getPort() == 80 && target.getProtocol().equalsIgnoreCase("http")) &&
					!(target.getPort() == 443 && target.getProtocol().equalsIgnoreCase("https"))) {

				sb.append(":" + target.getPort());
			}

			if (target.getPath() != null) {
				// percentEncode also encodes '/', so %2F is turned back into '/'. For example, a
				// path "/a b" becomes "%2Fa%20b" and then "/a%20b".
				sb.append(PercentEncoder.percentEncode(target.getPath()).replace("%2F", "/"));

				if (!TextUtils.isEmpty(target.getQuery())) {
					// Add a '?' separator
					sb.append("?");

					// Break up the query string using '&' and '='
					boolean flag = false;
					for (String pair : target.getQuery().split("&")) {
						if (pair == null) { continue; }
						// Only the key and the text up to the next '=' are kept. A bare key such
						// as "y" is written as "y=", because the '=' is appended before the value
						// check.
						String[] keyvalue = pair.split("=");

						if (keyvalue == null || keyvalue.length == 0) { continue; }

						if (flag) {
							sb.append("&");
						} else {
							flag = true;
						}

						sb.append(PercentEncoder.percentEncode(keyvalue[0]));
						sb.append("=");

						if (keyvalue.length > 1) {
							String arg = keyvalue[1];
							if (!TextUtils.isEmpty(arg)) {
								sb.append(PercentEncoder.percentEncode(arg));
							}
						}
					}
				}
			}
			url = sb.toString();
		} catch (MalformedURLException e) {
		}

		// On a MalformedURLException the input is returned unchanged.
		return url;
	}

	/**
	 * The nonce and timestamp must be fresh before the base string is built, because both go into
	 * it and into the header that reads them afterwards.
	 */
	private void signForRequestToken(HttpMethod post) {
		refreshNonce();

		String baseString = requestTokenBaseString(post);
		sign(baseString);
	}

	/**
	 * Empty names or values are left out. This matches appendHeaderParam, so a parameter absent
	 * from the header is also absent from the signed string.
	 */
	private void addSortedParam(TreeSet<String> params, String name, String value) {
		if (StorageUtils.isEmpty(name) || StorageUtils.isEmpty(value)) {
			return;
		}
		params.add(String.format("%s=%s", PercentEncoder.percentEncode(name), PercentEncoder.percentEncode(value)));
	}

	/**
	 * Signature base for the request-token step: METHOD&url&params, each part percent-encoded. The
	 * base strings use the literal "HMAC-SHA1" and "1.0", while the headers send the
	 * signatureMethod and version fields, so the two must stay equal.
	 */
	private String requestTokenBaseString(HttpMethod post) {
		// parseUrl runs first because it clears queryParams and refills them from requestUrl's
		// query, which the loop below then signs.
		String baseUrl = parseUrl(requestUrl);
		// Entries are compared as whole encoded "name=value" strings, ignoring case, so two
		// entries equal apart from case collapse into one.
		TreeSet<String> sorted = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

		addSortedParam(sorted, "oauth_callback", requestCallbackUrl);
		addSortedParam(sorted, "oauth_consumer_key", consumerKey);
		addSortedParam(sorted, "oauth_nonce", nonce);
		addSortedParam(sorted, "oauth_signature_method", "HMAC-SHA1");
		addSortedParam(sorted, "oauth_timestamp", timestamp);
		addSortedParam(sorted, "oauth_version", "1.0");

		for (String name : queryParams.keySet()) {
			addSortedParam(sorted, name, queryParams.get(name));
		}

		StringBuffer sb = new StringBuffer();
		for (String param : sorted) {
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(param);
		}

		// The three parts are encoded once more. For example, params "a=1&b=2" become
		// "a%3D1%26b%3D2" after the method and the encoded base URL.
		return String.format("%s&%s&%s", 
				PercentEncoder.percentEncode(post.name()),
				PercentEncoder.percentEncode(baseUrl),
				PercentEncoder.percentEncode(sb.toString()));
	}

	private void signAccessToken(HttpMethod post) {
		refreshNonce();

		String baseString = accessTokenBaseString(post);
		sign(baseString);        
	}

	/**
	 * The caller's url is the one signed here, and its query parameters join the signed set
	 * through resourceBaseString.
	 */
	private void signResourceRequest(HttpMethod method, String url) {
		refreshNonce();

		String baseString = resourceBaseString(method, url);
		sign(baseString);
	}

	/**
	 * The oauth parameters signed here must match those buildResourceAuthHeader sends, or the
	 * server's base string will differ.
	 */
	private String resourceBaseString(HttpMethod method, String url) {
		String baseUrl = parseUrl(url);
		TreeSet<String> sorted = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

		addSortedParam(sorted, "oauth_consumer_key", consumerKey);
		addSortedParam(sorted, "oauth_nonce", nonce);
		addSortedParam(sorted, "oauth_signature_method", "HMAC-SHA1");
		addSortedParam(sorted, "oauth_timestamp", timestamp);
		addSortedParam(sorted, "oauth_token", token);
		addSortedParam(sorted, "oauth_version", "1.0");

		for (String name : queryParams.keySet()) {
			addSortedParam(sorted, name, queryParams.get(name));
		}

		StringBuffer sb = new StringBuffer();
		for (String param : sorted) {
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(param);
		}

		return String.format("%s&%s&%s", 
				PercentEncoder.percentEncode(method.name()),
				PercentEncoder.percentEncode(baseUrl),
				PercentEncoder.percentEncode(sb.toString()));

	}

	private void signRefreshRequest(HttpMethod post) {
		refreshNonce();

		String baseString = refreshBaseString(post);
		sign(baseString);
	}

	/**
	 * Adds the callback, token and verifier; no query parameters are added to this string.
	 */
	private String accessTokenBaseString(HttpMethod post) {
		String baseUrl = parseUrl(accessTokenUrl);
		TreeSet<String> sorted = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

		addSortedParam(sorted, "oauth_callback", accessCallbackUrl);
		addSortedParam(sorted, "oauth_consumer_key", consumerKey);
		addSortedParam(sorted, "oauth_nonce", nonce);
		addSortedParam(sorted, "oauth_signature_method", "HMAC-SHA1");
		addSortedParam(sorted, "oauth_timestamp", timestamp);
		addSortedParam(sorted, "oauth_token", token);
		addSortedParam(sorted, "oauth_verifier", verifier);
		addSortedParam(sorted, "oauth_version", "1.0");

		StringBuffer sb = new StringBuffer();
		for (String param : sorted) {
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(param);
		}

		return String.format("%s&%s&%s", 
				PercentEncoder.percentEncode(post.name()),
				PercentEncoder.percentEncode(baseUrl),
				PercentEncoder.percentEncode(sb.toString()));        
	}

	/**
	 * Signs against resourceUrl rather than a per-request URL, and adds no query parameters.
	 */
	private String refreshBaseString(HttpMethod post) {
		String baseUrl = parseUrl(resourceUrl);
		TreeSet<String> sorted = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

		addSortedParam(sorted, "oauth_consumer_key", consumerKey);
		addSortedParam(sorted, "oauth_nonce", nonce);
		addSortedParam(sorted, "oauth_signature_method", "HMAC-SHA1");
		addSortedParam(sorted, "oauth_timestamp", timestamp);
		addSortedParam(sorted, "oauth_token", token);
		addSortedParam(sorted, "oauth_version", "1.0");

		StringBuffer sb = new StringBuffer();
		for (String param : sorted) {
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(param);
		}

		return String.format("%s&%s&%s", 
				PercentEncoder.percentEncode(post.name()),
				PercentEncoder.percentEncode(baseUrl),
				PercentEncoder.percentEncode(sb.toString()));
	}

	/**
	 * The key is the encoded consumer secret and token secret joined by '&'. Changing either
	 * secret changes every later signature.
	 */
	private void sign(String baseString) {
		// concatenate the consumer secret and token secret with &
		String key = String.format("%s&%s", PercentEncoder.percentEncode(consumerSecret), PercentEncoder.percentEncode(tokenSecret));

		// sign the base string with the key (HMAC-SHA1)
		SecretKeySpec keySpec;
		try {
			keySpec = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(keySpec);
			byte[] signedBytes = mac.doFinal(baseString.getBytes("UTF-8"));

			// Base64 encode it
			signature = new String(android.util.Base64.encode(signedBytes, android.util.Base64.NO_WRAP), "UTF-8");

			// percent encode it
			signature = PercentEncoder.percentEncode(signature);
		} catch (Exception e) {
		}
	}

	/**
	 * Expects "name=value". Only oauth_token and oauth_token_secret are stored; any other name is
	 * ignored.
	 */
	private void parseResponseParam(String token) {
		ArrayList<String> tmp = StorageUtils.splitOn(token, "=");

		if (tmp.size() >= 2) {
			String param = tmp.get(0);
			String value = tmp.get(1);

			if ("oauth_token".equals(param)) {
				setToken(value);
			} else if ("oauth_token_secret".equals(param)) {
				setTokenSecret(value);
			}
		}
	}

	/**
	 * Every call signs anew with a fresh nonce and returns a one-element list holding the
	 * Authorization header.
	 */
	public ArrayList<Header> getResourceHeaders(HttpMethod method, String url) {
		String value = buildResourceAuthHeader(method, url);
		ArrayList<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Authorization", value));
		return headers;
	}

	/**
	 * A random UUID with its four dashes removed gives a 32-character hex nonce.
	 */
	protected void refreshNonce() {
		nonce = UUID.randomUUID().toString().replaceAll("-", "");
		timestamp = StorageUtils.timestampWithOffset(timestampOffset);
	}

	public void setTimestampOffset(int offset) {
		timestampOffset = offset;
	}

	/**
	 * Writes name="value" followed by a comma and skips empty names or values. Values are written
	 * raw, so only the signature arrives encoded.
	 */
	protected void appendHeaderParam(StringBuilder sb, String name, String value) {
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(value)) {
			return;
		}

		sb.append(name).append("=").append("\"").append(value).append("\"").append(",");
	}

	/**
	 * Copies oauth_token and oauth_verifier from the callback query onto the account as owner id
	 * and owner name. An empty query returns false at once, even if token is already set.
	 * Otherwise the result is whether this query carried an oauth_token.
	 */
	@Override
	public boolean handleCallback(String callback, Drive account) {
		boolean hasToken = false;
		try {
			URL url = new URL(callback);
			if (TextUtils.isEmpty(url.getQuery())) {
				return hasToken;
			}

			for (String param : url.getQuery().split("&")) {
				// A pair without '=' is skipped. A value containing '=' keeps only the text up to
				// the next '='.
				String[] pair = param.split("=");
				if (pair == null || pair.length < 2) {
					continue;
				}

				if ("oauth_token".equals(pair[0])) {
					// The token and verifier stored here are what accessTokenBaseString and
					// buildAccessTokenHeader sign next.
					token = pair[1];
					account.setOwnerId(token);
					hasToken = true;
				} else if ("oauth_verifier".equals(pair[0])) {
					verifier = pair[1];
					account.setOwnerName(verifier);
				}
			}
		} catch (MalformedURLException e) {
		}

		return hasToken;
	}

	/**
	 * Signing must come first, because the nonce, timestamp and signature appended below are only
	 * set by it. The parameters mirror resourceBaseString.
	 */
	public String buildResourceAuthHeader(HttpMethod method, String url) {
		signResourceRequest(method, url);

		StringBuilder sb = new StringBuilder();

		sb.append("OAuth ");
		appendHeaderParam(sb, "oauth_consumer_key", consumerKey);
		appendHeaderParam(sb, "oauth_nonce", nonce);
		appendHeaderParam(sb, "oauth_signature", signature);
		appendHeaderParam(sb, "oauth_signature_method", signatureMethod);
		appendHeaderParam(sb, "oauth_timestamp", timestamp);
		appendHeaderParam(sb, "oauth_token", token);
		appendHeaderParam(sb, "oauth_version", version);

		// Removes the trailing comma. If every value were empty this would cut the space after
		// "OAuth" instead, leaving just "OAuth".
		if (sb.length() > 0) {
			sb.setLength(sb.length() - 1);
		}

		return sb.toString();
	}

	public ArrayList<Header> getRequestTokenHeaders() {
		String value = buildRequestTokenHeader();
		ArrayList<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Authorization", value));
		return headers;
	}

	/**
	 * A form-style body such as "oauth_token=x&oauth_token_secret=y" sets both the token and the
	 * token secret.
	 */
	public void parseResponse(String response) {
		if (!TextUtils.isEmpty(response)) {
			String[] params = TextUtils.split(response,"&");
			if (params != null && params.length != 0) {
				for (String token : params) {
					parseResponseParam(token);
				}
			}
		}
	}

	public ArrayList<Header> getAccessTokenHeaders() {
		String value = buildAccessTokenHeader();
		ArrayList<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Authorization", value));
		return headers;
	}

	/**
	 * Returns the refresh header keyed by "Authorization", as a map rather than a list.
	 */
	public HashMap<String, String> getHeaderMap() {
		String value = buildRefreshHeader();
		HashMap<String, String> headers = new HashMap<String,String>();
		headers.put("Authorization", value);
		return headers;
	}

	/**
	 * The base string is built with GET, so the request carrying this header has to be sent with
	 * GET for the signatures to agree.
	 */
	public String buildRequestTokenHeader() {
		signForRequestToken(HttpMethod.GET);

		StringBuilder sb = new StringBuilder();

		sb.append("OAuth ");
		appendHeaderParam(sb, "oauth_callback", requestCallbackUrl);
		appendHeaderParam(sb, "oauth_consumer_key", consumerKey);
		appendHeaderParam(sb, "oauth_nonce", nonce);
		appendHeaderParam(sb, "oauth_signature", signature);
		appendHeaderParam(sb, "oauth_signature_method", signatureMethod);
		appendHeaderParam(sb, "oauth_timestamp", timestamp);
		appendHeaderParam(sb, "oauth_version", version);

		if (sb.length() > 0) {
			sb.setLength(sb.length() - 1);
		}

		return sb.toString();
	}

	public String buildAccessTokenHeader() {
		signAccessToken(HttpMethod.GET);

		StringBuilder sb = new StringBuilder();

		sb.append("OAuth ");
		appendHeaderParam(sb, "oauth_callback", accessCallbackUrl);
		appendHeaderParam(sb, "oauth_consumer_key", consumerKey);
		appendHeaderParam(sb, "oauth_nonce", nonce);
		appendHeaderParam(sb, "oauth_signature", signature);
		appendHeaderParam(sb, "oauth_signature_method", signatureMethod);
		appendHeaderParam(sb, "oauth_timestamp", timestamp);
		appendHeaderParam(sb, "oauth_token", token);
		appendHeaderParam(sb, "oauth_verifier", verifier);
		appendHeaderParam(sb, "oauth_version", version);

		if (sb.length() > 0) {
			sb.setLength(sb.length() - 1);
		}

		return sb.toString();
	}

	/**
	 * Signs with GET against resourceUrl. The header lists its parameters in a different order
	 * from the other builders; the order of header parameters does not affect the signed base
	 * string.
	 */
	public String buildRefreshHeader() {
		signRefreshRequest(HttpMethod.GET);

		StringBuilder sb = new StringBuilder();

		sb.append("OAuth ");
		appendHeaderParam(sb, "oauth_consumer_key", consumerKey);
		appendHeaderParam(sb, "oauth_token", token);
		appendHeaderParam(sb, "oauth_nonce", nonce);
		appendHeaderParam(sb, "oauth_timestamp", timestamp);
		appendHeaderParam(sb, "oauth_signature_method", signatureMethod);
		appendHeaderParam(sb, "oauth_version", version);
		appendHeaderParam(sb, "oauth_signature", signature);

		if (sb.length() > 0) {
			sb.setLength(sb.length() - 1);
		}

		return sb.toString();
	}
}
