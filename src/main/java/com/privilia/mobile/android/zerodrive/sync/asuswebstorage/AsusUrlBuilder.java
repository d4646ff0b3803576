/*
 * Static helpers that assemble request URLs, a cookie and a signed Authorization value for a
 * storage service's HTTP API, together with the MD5 hex, Base64 and XML parsing they need. Each
 * build*Url method starts a UrlParams from the given endpoint, appends name/value pairs in a fixed
 * order and returns its string form, so the endpoint passed in decides which operation a parameter
 * set goes to. The login builders hash the password through md5 and toHex, and buildSignature
 * signs with HMAC and the local encodeBase64. The class keeps no state beyond two constant tables.
 */
package com.privilia.mobile.android.zerodrive.sync.asuswebstorage;

import android.os.Build;
import android.util.Base64;

import com.privilia.mobile.android.zerodrive.util.MediaFileHelper;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AsusUrlBuilder {
    /**
     * The same zero-length instance is returned for every empty input.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];
    private static final char[] BASE64_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
            .toCharArray();

    /**
     * The text is encoded as ISO-8859-1, where each char becomes exactly one byte, so
     * clearString.length() covers the whole byte array; characters outside that set become the
     * charset's substitute byte. The 16-byte digest comes back as 32 lower-case hex characters.
     */
    public static String md5(String clearString) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e2) {
            e2.printStackTrace();
        }
        try {
            messageDigest.update(clearString.getBytes("iso-8859-1"), 0, clearString.length());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return toHex(messageDigest.digest());
    }

    // lower-case hex, high nibble first
    private static String toHex(byte[] hash) {
        StringBuffer hashString = new StringBuffer();
        for (byte aHash : hash) {
            char c;
            int halfByte;
            // The unsigned shift plus & 15 keeps the nibble in 0-15 even for negative bytes. For
            // example, byte 0xAF gives a high nibble of 10, which maps to 10-10+97 = 'a', then a
            // low nibble of 15, which maps to 'f'; nibbles 0-9 map to 48+n, the digits. The loop
            // runs twice per byte, loading the low nibble after writing the high one.
            int halfByte2 = (aHash >>> 4) & 15;
            int two_halfs = 0;
            do {
                if (halfByte2 < 0 || halfByte2 > 9) {
                    c = (char) ((halfByte2 - 10) + 97);
                } else {
                    c = (char) (halfByte2 + 48);
                }
                hashString.append(c);
                halfByte = aHash & 15;
                halfByte2 = halfByte;
                two_halfs++;
            } while (two_halfs < 2);
        }
        return hashString.toString();
    }

    public static String buildShareCodeUrl(String apiUrl, String sharecode) {
        UrlParams urlParams = new UrlParams(apiUrl);
        urlParams.add("sharecode", sharecode);
        return urlParams.toString();
    }

    public static String buildUserTokenUrl(String apiUrl, String userId, String token) {
        UrlParams urlParams = new UrlParams(apiUrl);
        urlParams.add("userid", userId);
        urlParams.add("token", token);
        return urlParams.toString();
    }

    /**
     * kind is "1" when only folders are wanted and "2" otherwise. ancestorid is sent only for a
     * non-null parent, and ext only when withExtensions is set, as the media extensions joined by
     * single spaces.
     */
    public static String buildSearchUrl(String apiUrl, String userId, String keyword, int offset, int limit, boolean onlyDirs, String parent, boolean withExtensions) {
        UrlParams urlParams = new UrlParams(apiUrl);
        urlParams.add("userid", userId);
        urlParams.add("keyword", keyword);
        urlParams.addInt("pagesize", limit);
        urlParams.addInt("offset", offset);
        if (onlyDirs) {
            urlParams.add("kind", "1");
        } else {
            urlParams.add("kind", "2");
        }
        if (parent != null) {
            urlParams.add("ancestorid", parent);
        }
        if (withExtensions) {
            urlParams.add("ext", MediaFileHelper.joinExtensions(" "));
        }
        return urlParams.toString();
    }

    public static String buildTimeUrl(String apiUrl, String userId, String token, long now) {
        UrlParams urlParams = new UrlParams(apiUrl);
        urlParams.add("userid", userId);
        urlParams.add("token", token);
        urlParams.add("time", String.valueOf(now));
        return urlParams.toString();
    }


    /**
     * The password is trimmed and lower-cased with Locale.ENGLISH, so the hash does not depend on
     * device-locale case rules such as the Turkish dotted i; " Abc" is hashed as "abc" and sent as
     * MD5 hex. service is fixed at 1.
     */
    public static String buildLoginUrl(String apiUrl, String userId, String decodedPassword, String language) {
        UrlParams urlParams = new UrlParams(apiUrl);
        urlParams.add("userid", userId);
        urlParams.add("password", md5(decodedPassword.trim().toLowerCase(Locale.ENGLISH)));
        urlParams.add("language", language);
        urlParams.addInt("service", 1);
        return urlParams.toString();
    }

    public static String buildFolderUrl(String apiUrl, String userId, String token, String language, String folderId) {
        UrlParams urlParams = new UrlParams(apiUrl);
        urlParams.add("userid", userId);
        urlParams.add("token", token);
        urlParams.add("language", language);
        urlParams.add("folderid", folderId);
        return urlParams.toString();
    }

    /**
     * Adds one fileid pair per list entry in list order, so the server receives repeated keys; an
     * empty list adds none.
     */
    public static String buildFileListUrl(String apiUrl, String userId, String token, String parent, ArrayList<String> files) {
        UrlParams urlParams = new UrlParams(apiUrl);
        urlParams.add("userid", userId);
        urlParams.add("token", token);
        urlParams.add("parent", parent);
        for (String fileId : files) {
            urlParams.add("fileid", fileId);
        }
        urlParams.add("isgroupaware", "0");
        return urlParams.toString();
    }

    public static final byte[] encodeBase64(byte[] array) {
        return AsusUrlBuilder.encodeBase64(array, array.length, false);
    }

    /**
     * Encodes the first len bytes at 4 output characters per started 3-byte group: len 5 gives
     * ((5-1)/3+1)*4 = 8. Line breaking adds 2 bytes per full 76-character boundary, so 152
     * characters gain ((152-1)/76)*2 = 2. An empty array or len 0 returns EMPTY_BYTES, and a len
     * larger than the array throws.
     */
    public static final byte[] encodeBase64(byte[] array, int len, boolean lineBreakingEnabled) {
        int limit;
        int out;
        if (array.length == 0 || len == 0) {
            return AsusUrlBuilder.EMPTY_BYTES;
        }
        if (len > array.length) {
            throw new IllegalArgumentException("len:" + len + " > array.length:" + array.length);
        }
        int evenLength = (len / 3) * 3;
        int encodedLength = (((len - 1) / 3) + 1) << 2;
        if (lineBreakingEnabled) {
            encodedLength += ((encodedLength - 1) / 76) << 1;
        }
        byte[] encodedData = new byte[encodedLength];
        int groupCount = 0;
        int outIndex = 0;
        int inIndex = 0;
        while (inIndex < evenLength) {
            // Packs three bytes into 24 bits and takes four 6-bit indices from the top down; & 255
            // stops negative bytes from sign-extending.
            int bits = ((array[inIndex] & 255) << 16) | ((array[inIndex + 1] & 255) << 8)
                    | (array[inIndex + 2] & 255);
            inIndex += 3;
            encodedData[outIndex++] = (byte) BASE64_ALPHABET[(bits >>> 18) & 63];
            encodedData[outIndex++] = (byte) BASE64_ALPHABET[(bits >>> 12) & 63];
            encodedData[outIndex++] = (byte) BASE64_ALPHABET[(bits >>> 6) & 63];
            encodedData[outIndex++] = (byte) BASE64_ALPHABET[bits & 63];
            // CRLF after every 19 groups (76 characters)
            if (lineBreakingEnabled && ++groupCount == 19 && outIndex < encodedLength - 2) {
                encodedData[outIndex++] = (byte) 13;
                encodedData[outIndex++] = (byte) 10;
                groupCount = 0;
            }
        }
        // One leftover byte sits at bits 17-10 and yields two characters plus two '=' (61); two
        // leftover bytes add the second byte at bits 9-2 and yield three characters plus one '='.
        // The tail is written at the last four slots of the output.
        limit = len - evenLength;
        if (limit > 0) {
            int first = (array[evenLength] & 255) << 10;
            if (limit != 2) {
                out = first;
            } else {
                out = first | ((array[len - 1] & 255) << 2);
            }
            encodedData[encodedLength - 4] = (byte) BASE64_ALPHABET[out >> 12];
            encodedData[encodedLength - 3] = (byte) BASE64_ALPHABET[(out >>> 6) & 63];
            encodedData[encodedLength - 2] = limit == 2 ? (byte) BASE64_ALPHABET[out & 63] : (byte) 61;
            encodedData[encodedLength - 1] = (byte) 61;
        }
        return encodedData;
    }

    /**
     * Builds semicolon-terminated name=value pairs: sid as given, fixed c and v values, then the
     * device brand, product and SDK level from Build.
     */
    public static String buildCookie(String sid) {
        StringBuilder builder = new StringBuilder();
        builder.append("sid=").append(sid).append(";") //
           .append("c=").append("0").append(";") //
           .append("v=").append("1.0.0").append(";") //
           .append("EEE_MANU=").append(Build.BRAND).append(";") //
           .append("EEE_PROD=").append(Build.PRODUCT).append(";") //
           .append("OS_VER=").append(Build.VERSION.SDK_INT).append(";");
        return builder.toString();
    }

    /**
     * Sends the same parameters in the same order as buildLoginUrl, so only apiUrl tells the two
     * requests apart.
     */
    public static String buildPasswordLoginUrl(String apiUrl, String userId, String decodedPassword, String language) {
        UrlParams urlParams = new UrlParams(apiUrl);
        urlParams.add("userid", userId);
        urlParams.add("password", md5(decodedPassword.trim().toLowerCase(Locale.ENGLISH)));
        urlParams.add("language", language);
        urlParams.addInt("service", 1);
        return urlParams.toString();
    }


    public static String buildUploadUrl(String apiUrl, String userId, String token, String parentId, String displayName) {
        UrlParams urlParams = new UrlParams(apiUrl);
        urlParams.add("userid", userId);
        urlParams.add("token", token);
        urlParams.add("parent", parentId);
        urlParams.add("isencrypted", "0");
        // display carries the name as Base64 of its default-charset bytes, encoded with flag 0,
        // Android's default Base64 mode.
        urlParams.add("display", Base64.encodeToString(displayName.getBytes(), 0));
        return urlParams.toString();
    }

    /**
     * Returns the children of the first element named tagName anywhere in the document. It returns
     * null for empty input, no such element, a parse failure or no available parser, so callers
     * must check for null rather than catch an exception.
     */
    public static NodeList parseXmlChildNodes(String xmlString, String tagName) {
        if (!StorageUtils.isEmpty(xmlString)) {
            DocumentBuilder db;
            Document doc;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Loading of external entities is switched off before the builder is created, because
            // factory features apply only to builders made afterwards; a parser that rejects these
            // features is used without them.
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // not every parser supports these features
            }
            try {
                db = dbf.newDocumentBuilder();
                try {
                    doc = db.parse(new InputSource(new StringReader(xmlString)));
                    NodeList nl = doc.getElementsByTagName(tagName);
                    if (nl == null || nl.getLength() == 0) {
                        return null;
                    }
                    return nl.item(0).getChildNodes();
                } catch (SAXException sae) {
                    // unreadable response yields null
                } catch (IOException ioe) {
                    // unreadable response yields null
                }
            } catch (ParserConfigurationException pce) {
                // no parser available yields null
            }
        }
        return null;
    }

    /**
     * Signs a fresh nonce and the current time in milliseconds with HMAC-SHA1, keyed by the
     * default-charset bytes of secretKeyString. The nonce is a random UUID with its dashes
     * removed, 32 hex characters. The whole nonce=...&signature_method=HMAC-SHA1&timestamp=...
     * string is URL-encoded before hashing, so & and = enter the MAC as %26 and %3D. Each call
     * gives a different value, and null means encoding, algorithm lookup or key setup failed.
     */
    public static String buildSignature(String secretKeyString) {
        String algorithm = "HMAC-SHA1";
        StringBuilder builder = new StringBuilder();
        String nonce = UUID.randomUUID().toString().replaceAll("-", "");
        long timestamp = System.currentTimeMillis();
        StringBuilder oriBuilder = new StringBuilder();
        oriBuilder.append("nonce=").append(nonce).append("&") //
                .append("signature_method=").append(algorithm).append("&")
                .append("timestamp=").append(timestamp);
        try {
            //step 1: url encode
            String urlEncodeStrForHmac = URLEncoder.encode(oriBuilder.toString(), "UTF-8");

            //step 2: hmac
            String hmacAlgorithm = algorithm.replaceAll("-", "");
            // Removing the dash turns HMAC-SHA1 into HMACSHA1, which the JCA lookup accepts
            // because algorithm names are case-insensitive.
            SecretKeySpec key = new SecretKeySpec(secretKeyString.getBytes(), hmacAlgorithm);
            Mac hmac = Mac.getInstance(hmacAlgorithm);
            hmac.init(key);
            //step 3: base64 and url encode
            String xamacString = URLEncoder.encode(new String(AsusUrlBuilder.encodeBase64(hmac.doFinal(
                    urlEncodeStrForHmac.getBytes("UTF-8"))), "UTF-8"), "UTF-8");

            //create Authorization string
            builder.append("signature_method=\"").append(algorithm).append("\",").append("timestamp=\"")
                    .append(timestamp).append("\",").append("nonce=\"").append(nonce).append("\",")
                    .append("signature=\"").append(xamacString).append("\"");
            return builder.toString();
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e) {
            // signing failed, no Authorization string
        }
        return null;
    }

    public static String buildChildOnlyUrl(String apiUrl, String userId, String token, String id) {
        UrlParams urlParams = new UrlParams(apiUrl);
        urlParams.add("userid", userId);
        urlParams.add("token", token);
        urlParams.add("id", id);
        urlParams.add("ischildonly", "0");
        return urlParams.toString();
    }

    /**
     * link is Base64-encoded into display the same way buildUploadUrl encodes the name; the
     * parameters and their order match buildDisplayUrl.
     */
    public static String buildDownloadUrl(String apiUrl, String userId, String token, String id, String link) {
        UrlParams urlParams = new UrlParams(apiUrl);
        urlParams.add("userid", userId);
        urlParams.add("token", token);
        urlParams.add("id", id);
        urlParams.add("display", Base64.encodeToString(link.getBytes(), 0));
        urlParams.add("isencrypted", "0");
        urlParams.add("isgroupaware", "0");
        return urlParams.toString();
    }

    public static String buildGroupAwareUrl(String apiUrl, String userId, String token, String id) {
        UrlParams urlParams = new UrlParams(apiUrl);
        urlParams.add("userid", userId);
        urlParams.add("token", token);
        urlParams.add("id", id);
        urlParams.add("isgroupaware", "0");
        return urlParams.toString();
    }

    public static String buildDisplayUrl(String apiUrl, String userId, String token, String id, String link) {
        UrlParams urlParams = new UrlParams(apiUrl);
        urlParams.add("userid", userId);
        urlParams.add("token", token);
        urlParams.add("id", id);
        urlParams.add("display", Base64.encodeToString(link.getBytes(), 0));
        urlParams.add("isencrypted", "0");
        urlParams.add("isgroupaware", "0");
        return urlParams.toString();
    }

    /**
     * scrip carries the current time in milliseconds, so repeated calls differ. entrytype is "0"
     * only when id is exactly "1", and "1" for every other id, null included, since
     * "1".equals(null) is false.
     */
    public static String buildActionUrl(String apiUrl, String userId, String token, String id) {
        UrlParams urlParams = new UrlParams(apiUrl);
        urlParams.add("userid", userId);
        urlParams.add("scrip", String.valueOf(System.currentTimeMillis()));
        urlParams.add("token", token);
        urlParams.add("entryid", id);
        urlParams.add("entrytype", "1".equals(id) ? "0" : "1");
        urlParams.add("actiontype", "0");
        return urlParams.toString();
    }

    /**
     * Wraps id in a one-element list, so the result equals buildFileListUrl with a single fileid
     * pair.
     */
    public static String buildSingleFileUrl(String apiUrl, String userId, String token, String parent, String id) {
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(id);
        return AsusUrlBuilder.buildFileListUrl(apiUrl, userId, token, parent, ids);
    }

    /**
     * buildMoveUrl and buildCopyUrl send the same parameters in the same order; only the endpoint
     * in apiUrl tells a move from a copy.
     */
    public static String buildMoveUrl(String apiUrl, String userId, String token, String parent, String id) {
        UrlParams urlParams = new UrlParams(apiUrl);
        urlParams.add("userid", userId);
        urlParams.add("token", token);
        urlParams.add("id", id);
        urlParams.add("parent", parent);
        urlParams.add("isgroupaware", "0");
        return urlParams.toString();
    }

    public static String buildCopyUrl(String apiUrl, String userId, String token, String parent, String id) {
        UrlParams urlParams = new UrlParams(apiUrl);
        urlParams.add("userid", userId);
        urlParams.add("token", token);
        urlParams.add("id", id);
        urlParams.add("parent", parent);
        urlParams.add("isgroupaware", "0");
        return urlParams.toString();
    }
}
