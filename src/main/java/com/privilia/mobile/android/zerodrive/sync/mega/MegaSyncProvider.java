/*
 * Lists, uploads, downloads, copies, moves, renames, deletes and shares files of a Drive through a
 * remote JSON API, encrypting node names and keys on the client. signIn passes the login reply to
 * parseSession, which fills the drive's MegaAuthData with the decrypted master key and session id;
 * later calls rebuild those keys from drive fields through initKeys. Every API request goes
 * through sendApiRequest, sendApiRequestWrapped and postRequest, and extensionCategory turns each
 * reply into a status code and adjusts concurrency. fetchChildren decodes node lists with
 * parseFileNode and links them with reparentChildren, and the FileListCache in fileTree keeps the
 * result for listChildren, collectFileTree and buildFileTree. Most public operations call
 * initSession first because it replaces the crypto and session fields that the helpers share.
 */
package com.privilia.mobile.android.zerodrive.sync.mega;

import android.text.TextUtils;

import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.sync.AbstractDriveSync;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.RSAPrivateKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MegaSyncProvider extends AbstractDriveSync {
    /**
     * Owner handle to base64 key text, taken from the "k" field of one node. parseNodeKeys clears
     * and refills it for each node, so it only holds the keys of the node parseFileNode is working
     * on.
     */
    private HashMap<String, String> nodeKeys = new HashMap<String, String>();
    /**
     * User handle to decrypted share key. updateShareKeys rebuilds it on every listing, and
     * parseFileNode adds entries for nodes that carry "su" and "sk", so later nodes from the same
     * owner can be decrypted.
     */
    private HashMap<String, long[]> shareKeys = new HashMap<String, long[]>();
    /**
     * Cache of the last full listing per drive. It stays null until setFileTree is called or
     * collectFileTree or buildFileTree creates one; fetchChildren reads it only when asked to use
     * the cache and it is non-null.
     */
    private FileListCache fileTree;
    /**
     * initSession replaces this with a new MegaCrypto on each operation; openDownloadStream uses
     * the crypto object of the session it is given instead.
     */
    private MegaCrypto crypto;
    /**
     * The drive's tag object, not a copy, so keys, session id and trash handle set here stay on
     * the drive for later calls.
     */
    private MegaAuthData session;
    /**
     * SecureRandom source for the random file and folder keys made by randomKey.
     */
    private Random random = new SecureRandom();

    // Loads the master key from a login response and decrypts the session id when one is present.
    private int parseSession(JSONObject session_obj) throws UnsupportedEncodingException {
        // Returns 0 on success and -1 when "k" is missing or empty or when RSA or session id
        // decoding throws. It returns -2 when the encrypted session id is still wider than 256
        // bytes after the sign byte is removed. Without "csid" only the master key is loaded and 0
        // is returned.
        String masterKey = null;
        String encodedMasterKey = null;
        BigInteger p_csid = null;

        /* extract the master key so we can decrypt the rsa private key */
        try {
            // getString throws when "k" is absent; the exception is swallowed, so the null value
            // leads to the -1 return below.
            encodedMasterKey = session_obj.getString("k");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (encodedMasterKey == null || encodedMasterKey.isEmpty())
            return -1;
        else
            masterKey = encodedMasterKey;

        // decryptKey must run here, before the private key below is decrypted with
        // session.getDecryptedKey().
        session.setEncryptedKey(masterKey);
        session.decryptKey();

        /*
         * does the session contain an encrypted RSA private key and an
         * encrypted session id?
         */
        if (session_obj.has("csid")) {

            String encodedKeys = null;

            try {
                // The "privk" value is a block-encrypted form of the RSA private key and can only
                // be read with the master key decrypted above.
                encodedKeys = session_obj.getString("privk");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            /* decrypt the private key */
            long[] keys = crypto.base64ToLongs(encodedKeys);
            long[] decryptedKeys = crypto.decryptBlocks(keys,
                    session.getDecryptedKey());

            // Each character of this string stands for one byte, so the four MPI values can be cut
            // out by character counts.
            String decodedKey = crypto.longsToString(decryptedKeys);

            /*
             * extract the four RSA private key parameters from the
             * decrypted key
             */
            BigInteger[] bigKeys = new BigInteger[4];
            // Each MPI is a two-byte big-endian bit count followed by the value bytes. Example:
            // header bytes 0x08 0x00 give 2048 bits, (2048 + 7) / 8 = 256 value bytes, and with
            // the header 258 characters are consumed before the next value. Four values are read,
            // but only the first three are used below.
            for (int k = 0; k < 4; k++) {
                // Each key is stored with a two byte header (containing the
                // length of the value)
                int keyLength = ((decodedKey.charAt(0) * 256 + decodedKey
                        .charAt(1)) + 7) / 8 + 2;

                // The slice passed on still includes its two header characters, which
                // mpiToBigInteger receives together with the value.
                bigKeys[k] = crypto.mpiToBigInteger(decodedKey.substring(0,
                        keyLength));
                decodedKey = decodedKey.substring(keyLength);
            }

            try {
                // decode the api-provided csid into a BigInteger so we can
                // decrypt it
                p_csid = crypto.mpiToBigInteger(crypto.base64DecodeToString(session_obj
                        .getString("csid")));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            /* here we create the RSA private key from our values */
            BigInteger p = (BigInteger) bigKeys[0];
            BigInteger q = (BigInteger) bigKeys[1];
            BigInteger d = (BigInteger) bigKeys[2];

            PrivateKey privKey = null;

            // The modulus is p times q and the exponent is d, which is all RSAPrivateKeySpec
            // needs; the fourth MPI plays no part.
            BigInteger pq = p.multiply(q);
            RSAPrivateKeySpec privKeySpec = new RSAPrivateKeySpec(pq, d);

            String decrypted = null;
            BigInteger m;

            try {
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                privKey = keyFactory.generatePrivate(privKeySpec);
                // NoPadding gives raw modular exponentiation; the padding around the session id is
                // handled by keeping only the first 43 characters below.
                Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, privKey);
                // toByteArray adds a leading zero byte when the top bit is set, so a 256-byte
                // value becomes 257 bytes. Removing that zero brings it back to 256; anything
                // still longer clears the session and returns -2.
                byte[] csidBytes = p_csid.toByteArray();
                if (csidBytes.length > 256 && csidBytes[0] == 0) {
                    csidBytes = Arrays.copyOfRange(csidBytes, 1, csidBytes.length);
                }
                if (csidBytes.length > 256) {
                    session.clear();
                    return -2;
                }
                // Signum 1 makes the plaintext unsigned, so toString(16) never starts with a minus
                // sign. Leading zero bytes are dropped, which is why the hex string can have an
                // odd length.
                m = new BigInteger(1, cipher.doFinal(csidBytes));
                decrypted = m.toString(16);

            } catch (Exception exception) {
                exception.printStackTrace();
                return -1;
            }

            // Pad to an even number of hex digits.
            int hexDigits = decrypted.length();
            // Example: "abc" becomes "0abc", so fromHex gets whole byte pairs.
            if (hexDigits % 2 != 0)
                decrypted = "0" + decrypted;

            try {
                byte[] bytes = crypto.fromHex(decrypted);
                // ISO-8859-1 maps every byte to exactly one character from 0 to 255, keeping the
                // bytes one to one.
                String sid = new String(bytes, "ISO-8859-1");
                // Only the first 43 characters form the session id.

                String mysid = sid.substring(0, 43);
                // The URL-safe base64 form of these 43 bytes is the sid that sendApiRequestWrapped
                // adds to every request URL.
                String encodedString = crypto.urlSafeBase64(mysid);
                session.setSessionId(encodedString);

            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }

        return 0;
    }

    // Parses node data from JSONArray list or as a JSON node object.
    // The JSON array contains both folders and files.
    private DriveFile parseFileNode(DriveFile parent, JSONObject data) {
        // Returns null only when a JSONException or UnsupportedEncodingException escapes the
        // switch. Otherwise it returns a DriveFile, even for node types other than 0, 1, 2 and 4,
        // which only get the common fields set at the end.
        DriveFile file = new DriveFile();

        int type = super.getIntField(data, "t");

        try {
            String encodedData;
            switch (type) {
                case 0: // File
                case 1: // Folder
                    String owner = super.getStringField(data, "u");
                    // Pinned marks folders. buildShareNodes, collectTree, collectFiles and
                    // reparentChildren only recurse into pinned nodes.
                    file.setPinned(type == 1);
                    file.setName(super.getStringField(data, "h"));
                    encodedData = super.getStringField(data, "a");
                    // The etag keeps the raw base64 attribute text, so copyFile can send it again
                    // without encrypting the name anew.
                    file.setEtag(encodedData);
                    encodedData = crypto.base64DecodeToString(encodedData);

                    // The k field may hold several "owner:key" sections.
                    parseNodeKeys(data, nodeKeys);

                    // rawKey stays null when no key source matches, and that null later selects
                    // the unencrypted path.
                    long[] rawKey = null;
                    long[] node_key = new long[4];

                    // Key sources are tried in this order: the node's own key for its owner, a
                    // share key carried on this node in "su" and "sk", a share key already known
                    // for the owner, any "k" value decrypted with the master key, and finally
                    // none.
                    if (nodeKeys.containsKey(owner)) {
                        // Decrypt the RAW node key
                        long[] keys = crypto.base64ToLongs(nodeKeys.get(owner));
                        rawKey = crypto.decryptBlocks(keys, session.getDecryptedKey());

                        // Decrypt the file node key for metadata
                        if (type == 0) {
                            // File keys have eight elements, and XOR of the two halves gives the
                            // four-element attribute key. Folders use their first four elements as
                            // they are. The full raw key is stored later as the remote path.
                            node_key[0] = rawKey[0] ^ rawKey[4];
                            node_key[1] = rawKey[1] ^ rawKey[5];
                            node_key[2] = rawKey[2] ^ rawKey[6];
                            node_key[3] = rawKey[3] ^ rawKey[7];

                        } else {
                            node_key[0] = rawKey[0];
                            node_key[1] = rawKey[1];
                            node_key[2] = rawKey[2];
                            node_key[3] = rawKey[3];
                        }
                    } else if (data.isNull("su") == false && data.isNull("sk") == false && data.getString("k").contains(":")) {
                        // Check if this is node has sharing permissions
                        shareKeys.put(data.getString("u"), crypto.decryptBlocks(crypto.base64ToLongs(data.getString("sk")), session.getDecryptedKey()));
                        // Only the text after the first colon is used, which is the key part of
                        // the first "owner:key" section.
                        String nodeKey = data.getString("k").substring(data.getString("k").indexOf(':') + 1);
                        rawKey = crypto.decryptBlocks(crypto.base64ToLongs(nodeKey), shareKeys.get(data.getString("u")));
                        // Decrypt the file node key for metadata
                        if (type == 0) {
                            node_key[0] = rawKey[0] ^ rawKey[4];
                            node_key[1] = rawKey[1] ^ rawKey[5];
                            node_key[2] = rawKey[2] ^ rawKey[6];
                            node_key[3] = rawKey[3] ^ rawKey[7];

                        } else {
                            node_key = rawKey;
                        }
                    } else if (data.isNull("u") == false && data.getString("k").contains(":") && shareKeys.containsKey(data.getString("u"))) {
                        // Get the share key
                        String nodeKey = data.getString("k").substring(data.getString("k").indexOf(':') + 1);
                        rawKey = crypto.decryptBlocks(crypto.base64ToLongs(nodeKey), shareKeys.get(data.getString("u")));
                        // Decrypt the file node key for metadata
                        if (type == 0) {
                            node_key[0] = rawKey[0] ^ rawKey[4];
                            node_key[1] = rawKey[1] ^ rawKey[5];
                            node_key[2] = rawKey[2] ^ rawKey[6];
                            node_key[3] = rawKey[3] ^ rawKey[7];

                        } else {
                            node_key = rawKey;
                        }
                    } else if (!data.isNull("k")) {
                        // When "k" has no colon, indexOf returns -1 and substring(0) keeps the
                        // whole value.
                        String nodeKey = data.getString("k").substring(data.getString("k").indexOf(':') + 1);
                        rawKey = crypto.decryptBlocks(crypto.base64ToLongs(nodeKey), session.getDecryptedKey());
                        // Decrypt the file node key for metadata
                        if (type == 0) {
                            node_key[0] = rawKey[0] ^ rawKey[4];
                            node_key[1] = rawKey[1] ^ rawKey[5];
                            node_key[2] = rawKey[2] ^ rawKey[6];
                            node_key[3] = rawKey[3] ^ rawKey[7];

                        } else {
                            node_key = rawKey;
                        }
                    } else { //no key
                        encodedData = data.toString();
                    }

                    String nodeJSON = null;

                    // Without a key the node data is used as it is
                    if (rawKey == null) {
                        // With no key the whole node JSON is searched for an "n" name instead of
                        // decrypted attributes.
                        nodeJSON = data.toString();
                    } else {
                        // The raw key is stored as comma-joined text; mimeCategory parses it back
                        // for fileKey, openDownloadStream, shareFile, copyFile and renameFile.
                        file.setRemotePath(joinLongs(rawKey));
                        // The decrypted attributes are expected to be a JSON object that holds the
                        // name under "n".
                        nodeJSON = crypto.decryptString(encodedData, node_key, "UTF-8");
                    }

                    String fileName = null;
                    // Empty text, JSON that fails to parse and a missing "n" all lead to the
                    // "__NO_NAME__" placeholder.
                    if (!TextUtils.isEmpty(nodeJSON)) {
                        try {
                            JSONObject node_json = new JSONObject(nodeJSON);
                            fileName = super.getStringField(node_json, "n");
                        } catch (JSONException e) {
                            fileName = null;
                        }
                    }

                    if (TextUtils.isEmpty(fileName)) {
                        file.setName("__NO_NAME__");
                    } else {
                        file.setName(fileName);
                    }
                    break;
                case 2: // ROOT
                    // The root node renames the caller's parent and the drive path to the root
                    // handle. Nodes whose "p" equals this handle are then attached to that parent
                    // by reparentChildren.
                    String root_handle = super.getStringField(data, "h");
                    file.setStarred(true);
                    parent.setName(root_handle);
                    parent.getDrive().setPath(root_handle);
                    break;
                case 4: //Trash
                    // The trash handle is kept on the shared session so that deleteFile can move
                    // nodes there later.
                    session.setTrashHandle(super.getStringField(data, "h"));
                    break;

            }
        } catch (JSONException | UnsupportedEncodingException e) {
            // A null result makes fetchChildren skip this node and keep the rest of the listing.
            return null;
        }

        // The handle is stored as the name and the parent handle "p" as the mime type.
        // reparentChildren matches children by these fields, and every request that names a node
        // sends getName().
        file.setName(super.getStringField(data, "h"));
        file.setMimeType(super.getStringField(data, "p"));
        file.setSize(super.getLongField(data, "ts") * 1000);
        file.setModifiedTime(super.getLongField(data, "s"));
        file.setPreviewUrl(super.getStringField(data, "fa"));

        return file;
    }

    // Requests a download URL and returns a stream that decrypts the file contents.
    private InputStream openDownloadStream(DriveFile file, MegaAuthData auth) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, JSONException {
        // Obtain file information request.
        MegaCrypto crypto = auth.getCrypto();
        // The stored raw key is re-encoded to bytes and then to ints; only the first eight ints
        // are used below.
        long[] rawKey = mimeCategory(file.getRemotePath());
        int[] rawKeyInt = crypto.bytesToInts(crypto.base64Decode(crypto.longsToUrlBase64(rawKey)));

        JSONObject request = new JSONObject();
        try {
            request.put("a", super.buildThumbnailKey(file.getDrive().getType(), 90));
            request.put("g", "1");
            // Files marked as encrypted send their name as "p", all others as "n"; in both cases
            // the name holds a handle.
            if (file.isEncrypted())
                request.put("p", file.getName());
            else
                request.put("n", file.getName());
        } catch (JSONException e) {
        }

        String json = this.sendApiRequest(request.toString(), auth);

        // Check if any errors occured during this request.
        if (extensionCategory(json) != 0) {
            return null;
        }

        // Build decoder
        JSONObject object = new JSONObject(json);

        int[] key = new int[6];
        // The AES key is the first four words XOR the next four, the same folding used on node
        // keys. The IV is words 4 and 5 followed by two zero words, so its low eight bytes start
        // at zero.
        key[0] = rawKeyInt[0] ^ rawKeyInt[4];
        key[1] = rawKeyInt[1] ^ rawKeyInt[5];
        key[2] = rawKeyInt[2] ^ rawKeyInt[6];
        key[3] = rawKeyInt[3] ^ rawKeyInt[7];
        key[4] = rawKeyInt[4];
        key[5] = rawKeyInt[5];

        byte[] intKey = crypto.intsToBytes(key[0], key[1], key[2], key[3]);
        byte[] intIv = crypto.intsToBytes(key[4], key[5], 0, 0);

        String encodedString = object.getString("at");

        // Decrypting "at" fails with an exception if the key is wrong, and openFile then returns
        // null.
        byte[] objectBuffer = crypto.aesDecrypt(crypto.base64Decode(encodedString), intKey);
        new String(objectBuffer);

        IvParameterSpec IV = new IvParameterSpec(intIv);
        SecretKeySpec keyspec = new SecretKeySpec(intKey, "AES");
        // CTR is symmetric, so a cipher in ENCRYPT_MODE turns the downloaded ciphertext back into
        // plaintext as DecryptingInputStream reads it.
        Cipher cipher = Cipher.getInstance("AES/CTR/nopadding");
        cipher.init(Cipher.ENCRYPT_MODE, keyspec, IV);

        String downloadUrl = null;
        try {
            // If "g" is missing, downloadUrl stays null and new URL throws MalformedURLException,
            // an IOException that openFile turns into null.
            downloadUrl = object.getString("g");
        } catch (JSONException e) {
        }
        URLConnection connection = new URL(downloadUrl).openConnection();
        DecryptingInputStream decryptStream = new DecryptingInputStream(connection.getInputStream(), cipher);

        return decryptStream;
    }

    // Encrypts the input, uploads it and creates the file node in the parent folder.
    private int uploadStream(DriveFile parent, String filename, InputStream input, long fileSize) {
        // Returns 0 on success and -1 when no upload URL is given, the uploader fails to open, the
        // upload is cancelled or an exception occurs. It returns the server status when either the
        // upload reply or the node creation reply carries an error code.
        Drive drive = parent.getDrive();
        // Each read takes at most 8 KiB. cacheChunk holds one whole chunk for the MAC and is 1 MiB
        // long, so no chunk length from buildChunkMap may be larger.
        int TRANSFER_SIZE = 8192;
        int TRANSFER_BLOCK_SIZE = 1048576;

        int result_status = -1;
        HttpUploader httpUploader = null;

        String uploadUrl = null;
        // The upload URL is assigned inside the condition; a null result stops the upload before
        // anything is sent.
        if ((uploadUrl = this.requestUploadUrl(drive, fileSize)) == null) {
            closeInput(input);
            return -1;
        }

        httpUploader = new HttpUploader();
        if (httpUploader.open(uploadUrl, fileSize) == false) {
            closeInput(input);
            return -1;
        }

        // The first four longs are the meta key, the last two the IV.
        long[] fileKey = randomKey(6);

        long[] metaKey = Arrays.copyOf(fileKey, 4);
        long[] macKey = Arrays.copyOfRange(fileKey, 4, 6);
        long[] crc = null;
        long[] chunkMac = new long[4];
        // The encryptor streams the file body. The decryptor is an AES cipher under metaKey that
        // macBlocks uses to compute the chained chunk MAC.
        Cipher encryptor = crypto.createCtrCipher(fileKey);
        Cipher decryptor = crypto.createAesCipher(metaKey);

        byte[] cache8K = new byte[TRANSFER_SIZE];
        byte[] cacheChunk = new byte[TRANSFER_BLOCK_SIZE];

        // Chunk layout of the file
        android.support.v4.util.LongSparseArray<Long> chunkMap = MegaCrypto.buildChunkMap(fileSize);

        try {
            int currentChunkSize = 0;
            /* Keep track of the position in our chunk */
            int chunkPos = 0;
            long chunkStart = 0;
            boolean chunkIsLast = false;
            int readSize = 0;

            // Upload until cancelled or file end is reached.
            long bytesRead = 0;
            long bytesTransmitted = 0;
            while (true) {
                // cancelled is checked before each read, so a cancel takes effect after at most
                // one more 8 KiB block.
                if (cancelled || ((readSize = input.read(cache8K)) == -1))
                    break;

                if (readSize == 0)
                    continue;

                bytesRead += readSize;

                // Progress counts bytes read from the source, not bytes already accepted by the
                // server.
                this.reportProgress(bytesRead, fileSize);

                // Both values start at 0, so the first read looks up the chunk at offset 0. A new
                // lookup happens each time the transmitted offset reaches the end of the current
                // chunk.
                if (bytesTransmitted >= currentChunkSize + chunkStart) {

                    chunkStart = crypto.floorKey(bytesTransmitted, chunkMap);

                    currentChunkSize = chunkMap.get(chunkStart).intValue();
                    chunkIsLast = (chunkMap.indexOfKey(chunkStart) == (chunkMap
                            .size() - 1));
                }

                int copySize = readSize;
                // copySize keeps the copy inside the chunk. Example: chunk length 131072, chunkPos
                // 128000 and readSize 8192 give copySize 3072, and the other 5120 bytes are
                // carried into the next chunk below.
                if (chunkPos + readSize > currentChunkSize)
                    copySize = currentChunkSize - chunkPos;

                // The whole read is encrypted in one call whatever the chunk split. CTR keeps its
                // stream position across calls, so chunk boundaries do not change the ciphertext.
                byte[] encrypted_input = encryptor.update(cache8K, 0,
                        readSize);

                System.arraycopy(cache8K, 0, cacheChunk, chunkPos, copySize);

                // can be empty for some reason
                if ((encrypted_input != null) && (encrypted_input.length > 0))
                    httpUploader.writeBody(encrypted_input);

                // Check if we reached the current chunk size that we can write
                chunkPos += copySize;

                if (chunkPos >= currentChunkSize) {

                    if (chunkIsLast == true) {
                        // On the last chunk, doFinal flushes whatever the cipher still holds
                        // before the chunk's MAC is taken.
                        byte[] encrypted_padding = encryptor.doFinal();

                        if ((encrypted_padding != null)
                                && (encrypted_padding.length > 0))
                            httpUploader.writeBody(encrypted_padding);
                    }

                    // pad the chunk to a multiple of 16 bytes
                    if (chunkPos % 16 != 0)
                        Arrays.fill(cacheChunk, chunkPos, chunkPos + 16
                                - (chunkPos % 16), (byte) 0);

                    // chunkMac is chained: each call receives the MAC returned for the previous
                    // chunk.
                    chunkMac = crypto.macBlocks(cacheChunk, chunkStart, currentChunkSize,
                            chunkMac, macKey, decryptor);
                    // on to the next chunk
                    bytesTransmitted += currentChunkSize;
                    // chunkPos cannot go above currentChunkSize, so this leaves 0, and the carried
                    // leftover bytes become the start of the next chunk.
                    chunkPos -= currentChunkSize;

                    int leftover = readSize - copySize;
                    // Carry the rest of the read buffer into the next chunk
                    if (leftover > 0) {
                        System.arraycopy(cache8K, copySize,
                                cacheChunk, 0, leftover);
                        chunkPos += leftover;
                    }
                }
            }

            if (cancelled) {
                // A cancelled upload still reads the response to end the request, returns -1 and
                // never creates a node.
                httpUploader.readResponse();
                return -1;
            }

            // Any cipher output still held back is sent after the loop; when some is sent,
            // progress is reported as complete.
            byte[] encrypted_padding = encryptor.doFinal();

            if ((encrypted_padding != null) && (encrypted_padding.length > 0)) {

                httpUploader.writeBody(encrypted_padding);
                reportProgress(fileSize, fileSize);
            }

            /*
             * Add the MAC of the final, partly filled chunk.
             */
            if (chunkPos > 0) {
                // pad the chunk to a multiple of 16 bytes
                if (chunkPos % 16 != 0)
                    Arrays.fill(cacheChunk, chunkPos, chunkPos + 16
                            - (chunkPos % 16), (byte) 0);

                chunkMac = crypto.macBlocks(cacheChunk, chunkStart, currentChunkSize,
                        chunkMac, macKey, decryptor);
            }

            // Upload finished.
            String readString = httpUploader.readResponse();
            result_status = this.extensionCategory(readString);

            if (result_status != 0)
                return result_status;

            /*
             * Create a new file node.
             */
            long[] meta_mac = new long[2];
            // The four-long chunk MAC is reduced to two longs by XOR of neighbouring pairs.
            meta_mac[0] = chunkMac[0] ^ chunkMac[1];
            meta_mac[1] = chunkMac[2] ^ chunkMac[3];
            crc = new long[8];
            // The eight-long node key is built so that readers get the key back by folding.
            // Example: crc[0] ^ crc[4] = fileKey[0] ^ fileKey[4] ^ fileKey[4] = fileKey[0], and
            // the same holds for elements 1 to 3. Elements 4 to 7 hold the IV words and the MAC.
            crc[0] = fileKey[0] ^ fileKey[4];
            crc[1] = fileKey[1] ^ fileKey[5];
            crc[2] = fileKey[2] ^ meta_mac[0];
            crc[3] = fileKey[3] ^ meta_mac[1];
            crc[4] = fileKey[4];
            crc[5] = fileKey[5];
            crc[6] = meta_mac[0];
            crc[7] = meta_mac[1];

            JSONObject request = new JSONObject();
            try {
                // JSONObject.quote escapes the file name so the attribute text stays valid JSON.
                String attributes = "{\"n\": " + JSONObject.quote(filename) + "}";
                // Final node data.
                String attributes_encrypted = crypto.urlSafeBase64(crypto
                        .encryptTagged(attributes, metaKey, "UTF-8"));
                // Encrypt keys with master key.
                String encodedKey = crypto.longsToUrlBase64(crypto.encryptBlocks(crc,
                        this.session.getDecryptedKey()));

                JSONArray nodes = new JSONArray();
                JSONObject node = new JSONObject();
                node.put("h", readString);
                node.put("t", 0);
                node.put("a", attributes_encrypted);
                node.put("k", encodedKey);
                nodes.put(node);
                request.put("a", super.buildThumbnailKey(drive.getType(), 100));
                // The target is the parent's handle, which is stored as its name.
                request.put("t", parent.getName());
                request.put("n", nodes);

                // Send request and parse response.
                String response = sendApiRequest(request.toString(),
                        this.session);
                result_status = this.extensionCategory(response);

                if (result_status != 0)
                    return result_status;
            } catch (JSONException e) {
            }

            this.reportComplete();
            return 0;
        } catch (IOException ex) {
            // Any failure after the uploader opens returns -1; the input is still closed in the
            // finally block.
            chunkMap.clear();
            return -1;
        } catch (Exception ex) {
            chunkMap.clear();
            return -1;
        } finally {
            // Close.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
    }

    // Requests an upload URL for a file of the given size.
    private String requestUploadUrl(Drive drive, long size) {
        // Returns null when the reply has a nonzero status or has no "p" field; otherwise "p" is
        // the URL the body is posted to.
        String uploadUrl = null;
        JSONObject request = new JSONObject();
        try {
            request.put("a", super.buildThumbnailKey(drive.getType(), 104));
            request.put("s", size);
        } catch (JSONException e) {
        }
        String response = this.sendApiRequest(request.toString(), session);
        if (extensionCategory(response) == 0) {
            try {
                uploadUrl = new JSONObject(response).getString("p");
            } catch (JSONException e) {
            }
        }
        return uploadUrl;
    }

    // Posts the body to the given URL and returns the response text.
    private static String postRequest(String url, String body, boolean wrap, int contentLength, boolean xml) {
        // Returns the whole response body joined without line breaks, or "" when the connection or
        // response stream fails. Errors while writing the body are swallowed, and the response is
        // still read.
        OutputStreamWriter writer = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            // Only a 5000 ms connect timeout is set on the connection.
            connection.setConnectTimeout(5000);
            if (contentLength != -1) {
                connection.setRequestProperty("Content-Length", String.valueOf(contentLength));
            }
            if (xml) {
                connection.setRequestProperty("Content-Type", "text/xml");
            }
            OutputStream outputStream = connection.getOutputStream();
            try {
                writer = new OutputStreamWriter(outputStream);
                // The brackets turn a single request object into a one-element JSON array, and
                // sendApiRequestWrapped strips them from the reply again.
                if (wrap) {
                    writer.write("[");
                }
                writer.write(body);
                if (wrap) {
                    writer.write("]");
                }
                writer.flush();
            } catch (IOException e) {
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                    }
                }
            }

            InputStream inputStream = connection.getInputStream();
            StringBuffer buffer = new StringBuffer();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                // readLine drops line breaks, which is harmless for JSON because they are never
                // needed inside a value.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                reader.close();
            } catch (IOException e) {
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
            return buffer.toString();
        } catch (IOException e) {
            return "";
        } finally {
            if (connection != null) {
                // Disconnect runs in finally, so the connection is released on success and on
                // error.
                connection.disconnect();
            }
        }
    }

    /**
     * Inverse of mimeCategory. Example: {1, -2, 3} becomes "1,-2,3", and an empty array becomes
     * "".
     */
    public static String joinLongs(long[] array) {
        StringBuilder builder = new StringBuilder();

        for (long element : array) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(element);
        }

        return builder.toString();
    }

    private ArrayList<DriveFile> fetchChildren(Drive drive,
                                               DriveFile parent, boolean cache) {
        // Returns an empty list with the result code unchanged when drive is null or has no
        // session. With cache set and a cached listing present, the list is served without any
        // request.
        ArrayList<DriveFile> files = new ArrayList<DriveFile>();

        // Fetch drive.
        if (drive != null) {
            // The root object is passed to parseFileNode, which renames it to the root handle so
            // that reparentChildren can attach the top-level nodes to it.
            DriveFile root = drive.getParent();
            if (root == null) {
                root = drive.loadFile(true);
            }
            if (cache && fileTree != null && fileTree.hasFiles(drive)) {
                files.addAll(this.listNodeChildren(parent));
                super.setResultCode(0);
            } else if (this.initSession(drive) == true) {
                // restore the session from the stored key when required
                if (this.session.isDecryptedKeyMissing()) {
                    this.session.initKeys(mimeCategory(drive.getAlbumId()), drive.getArtistId());
                }
                JSONObject request = new JSONObject();
                try {
                    request.put("a", super.buildThumbnailKey(drive.getType(), 20));
                    request.put("c", "1");
                } catch (JSONException e) {
                }
                // Send request and parse response.
                String response = this.sendApiRequest(request.toString(),
                        this.session);
                // Check for errors
                if (extensionCategory(response) == 0) {
                    try {
                        JSONObject object = new JSONObject(response);
                        JSONArray data = object.getJSONArray("f");

                        // Figure out what has updated.
                        updateShareKeys(super.getArrayField(object, "ok"), super.getArrayField(object, "s"), shareKeys);

                        // Add nodes to tree.
                        for (int i = 0; i < data.length(); i++) {
                            // Nodes are parsed in reply order, so a share key cached by one node
                            // only helps the nodes that follow it.
                            DriveFile child = this.parseFileNode(root,
                                    data.getJSONObject(i));
                            if (child == null) {
                                continue;
                            }
                            child.setDrive(drive);
                            AbstractDriveSync.resolveFileType(child);
                            files.add(child);
                        }
                    } catch (JSONException e) {
                    }
                    // Re-attach children
                    this.attachChildren(root, files);
                    super.setResultCode(0);
                    // With caching on, the full flat list replaces the cached one and only the
                    // parent's direct children are returned.
                    if (cache && fileTree != null) {
                        fileTree.removeFiles(drive);
                        fileTree.setFiles(drive, files);
                        files.clear();
                        files.addAll(this.listNodeChildren(parent));
                    }
                }
            }
        }

        return files;
    }

    // Builds node entries for the children of a folder and all their descendants.
    private ArrayList<JSONObject> buildShareNodes(DriveFile root,
            HashMap<DriveFile, ArrayList<DriveFile>> files) {
        // The map comes from buildFileTree. Each folder's node is added before its descendants, so
        // a parent node comes before the nodes that name it in "p".
        ArrayList<DriveFile> children = files.get(root);
        ArrayList<JSONObject> json_children = new ArrayList<JSONObject>();

        for (DriveFile child : children) {
            if (child.isPinned()) {
                // First, represent ourselves
                JSONObject folder = buildNodeJson(root, child, true);

                if (folder != null) {
                    json_children.add(folder);
                }

                // Then, represent our children (use the recursive call)
                ArrayList<JSONObject> temp = buildShareNodes(child, files);

                if (temp != null) {
                    json_children.addAll(temp);
                }
            } else {
                JSONObject node = buildNodeJson(root, child, false);
                if (node != null) {
                    json_children.add(node);
                }
            }
        }

        return json_children;
    }

    private JSONObject buildNodeJson(DriveFile root, DriveFile child, boolean folder) {
        // Never returns null. The raw key is encrypted again with the master key, and the name is
        // encrypted with fileKey(child), which folds the key for files and uses its first four
        // elements for folders.
        JSONObject node = new JSONObject();
        long[] rawKey = mimeCategory(child.getRemotePath());
        long[] metaKey = fileKey(child);
        // {"n": <filename>}
        String attributes = "{\"n\":" + JSONObject.quote(child.getName()) + "}";
        // Line breaks that the base64 encoder may insert are removed so the value stays on one
        // line.
        String encodedAttr = crypto.urlSafeBase64(
                crypto.encryptTagged(attributes, metaKey, "UTF-8")).replace("\r\n", "");
        String encodedKey = crypto.longsToUrlBase64(crypto.encryptBlocks(rawKey, session.getDecryptedKey()));

        try {
            if (child.isEncrypted()) {
                node.put("ph", child.getName());
            } else {
                node.put("h", child.getName());
            }
            if (folder) {
                node.put("t", 1);
            } else {
                node.put("t", 0);
            }

            node.put("a", encodedAttr);
            node.put("k", encodedKey);

            // A null root leaves "p" out; copyFile uses this for the top node, which goes under
            // the request's "t" target instead.
            if (root != null) {
                node.put("p", root.getName());
            }
        } catch (JSONException e) {
        }

        return node;
    }

    private void collectTree(Drive drive, FileListCache cache, HashMap<DriveFile, ArrayList<DriveFile>> filesMap, DriveFile parent) {
        // Depth-first walk over the cache that adds one map entry per folder reached from parent,
        // recursing only into pinned children.
        ArrayList<DriveFile> children = cache.getChildren(drive, parent);
        filesMap.put(parent, children);

        for (DriveFile child : children) {
            if (child.isPinned()) {
                this.collectTree(drive, cache, filesMap, child);
            }
        }
    }

    // Sends a request that places the node with the given handle under the target handle.
    private void createNode(Drive drive, String target, String name) {
        // Callers pass the node handle as the second argument and the destination handle as the
        // third. moveFile passes the parent's handle, and deleteFile passes the trash handle.
        JSONObject request = new JSONObject();
        try {
            request.put("a", super.buildThumbnailKey(drive.getType(), 80));
            request.put("n", target);
            request.put("t", name);
            request.put("i", session.getRequestId());
        } catch (JSONException e) {
        }

        // Send request and parse the response.
        String response = this.sendApiRequest(request.toString(), session);
        int result_status = this.extensionCategory(response);

        // Only a zero status sets the result code to 0; on failure it keeps whatever value it had
        // before.
        if (result_status != 0)
            return;
        else
            super.setResultCode(0);
    }

    private void attachChildren(DriveFile root, ArrayList<DriveFile> files) {
        // reparentChildren removes matched nodes from its list, so it works on a copy and the
        // caller's list stays complete.
        ArrayList<DriveFile> cachedFiles = new ArrayList<DriveFile>();
        cachedFiles.addAll(files);

        this.reparentChildren(root, cachedFiles);
    }

    private void updateShareKeys(JSONArray users, JSONArray updatedShares, HashMap<String, long[]> shareKeys) {
        // The decrypted "ok" keys are indexed by share handle. Each "s" entry whose share handle
        // "h" has a key maps its user handle "u" to that key. shareKeys is cleared first, so it
        // holds only this reply's keys plus those that parseFileNode adds later.
        HashMap<String, long[]> keys = new HashMap<String, long[]>();
        shareKeys.clear();

        // Add share keys from master user list.
        int length = users.length();
        for (int i=0;i<length;i++) {
            try {
                JSONObject obj = users.getJSONObject(i);
                // Entries that fail to decode are skipped one by one without stopping the loop.
                long[] decrypted = crypto.decryptBlocks(crypto.base64ToLongs(super.getStringField(obj, "k")), session.getDecryptedKey());
                String handle = super.getStringField(obj, "h");
                keys.put(handle, decrypted);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Add/remove share keys below.
        length = updatedShares.length();
        for (int i=0;i<length;i++) {
            try {
                JSONObject obj = updatedShares.getJSONObject(i);
                String userHandle = super.getStringField(obj, "u");
                if (!shareKeys.containsKey(userHandle)) {
                    shareKeys.remove(userHandle);
                }
                String handle = super.getStringField(obj, "h");
                // Check if we are adding a share.
                if (keys.containsKey(handle)) {
                    shareKeys.remove(userHandle);
                    shareKeys.put(userHandle, keys.get(handle));
                }
            } catch (JSONException e) {
            }
        }
    }

    private void parseNodeKeys(JSONObject node, HashMap<String, String> keys) {
        // Example: "u1:AAA/u2:BBB" gives {u1=AAA, u2=BBB}. Entries without a colon are ignored,
        // and split limit 2 keeps any further colons in the key. A repeated owner keeps its last
        // key.
        keys.clear();

        // Split k field on / to get all entries.
        String [] entries = super.getStringField(node, "k").split("/");
        for (String entry : entries) {
            // Each entry contains key if it contains :.
            if (entry.contains(":")) {
                String [] fields = entry.split(":", 2);
                keys.put(fields[0], fields[1]);
            }
        }
    }

    private static long [] deriveFileKey(boolean file, long [] rawKey) {
        // Folds only when the node is a file and the raw key has exactly eight elements; any other
        // case copies the first four elements.
        long [] node_key = new long[4];

        if (file && rawKey.length == 8) {
            // Fold the 8-long file key into a 4-long key
            node_key[0] = rawKey[0] ^ rawKey[4];
            node_key[1] = rawKey[1] ^ rawKey[5];
            node_key[2] = rawKey[2] ^ rawKey[6];
            node_key[3] = rawKey[3] ^ rawKey[7];
        } else {
            node_key[0] = rawKey[0];
            node_key[1] = rawKey[1];
            node_key[2] = rawKey[2];
            node_key[3] = rawKey[3];
        }

        return node_key;
    }

    // Parse node data from a single JSON node object.
    private DriveFile parseNode(JSONObject data) {
        // Parses one node, as in the reply to createFolder. Unlike parseFileNode it only uses the
        // master key and leaves shareKeys and nodeKeys alone, and every common field is optional.
        // Returns null on a JSON or base64 failure.
        DriveFile file = new DriveFile();

        try {
            int type = data.getInt("t");

            String encodedData;
            switch (type) {
                case 0: // File
                case 1: // Folder
                    encodedData = data.getString("k");

                    // separator > 0 keeps only the key part of "owner:key"; a value without a
                    // colon is used whole.
                    int separator = encodedData.indexOf(":");
                    if (separator > 0) {
                        encodedData = encodedData.substring(separator + 1);
                    }
                    long [] keys;
                    try {
                        keys = crypto.base64ToLongs(encodedData);
                    } catch (UnsupportedEncodingException e) {
                        return null;
                    }
                    long[] rawKey = crypto.decryptBlocks(keys, session.getDecryptedKey());
                    // Only type 1 reaches here besides 0, so pinned is set for folders only.
                    file.setPinned(type != 0);
                    long[] node_key = deriveFileKey(type == 0, rawKey);

                    file.setRemotePath(joinLongs(rawKey));

                    // Filename is always in the "a" field.
                    try {
                        encodedData = data.getString("a");
                        file.setEtag(encodedData);
                        encodedData = crypto.base64DecodeToString(encodedData);
                    } catch (UnsupportedEncodingException e) {
                        return null;
                    }

                    String fileName = null;
                    if (encodedData != null) {
                        // The decrypted text is a JSON object, and only its "n" field becomes the
                        // file name.
                        fileName = crypto.decryptString(encodedData, node_key, "UTF-8");

                        if (!TextUtils.isEmpty(fileName)) {
                            try {
                                JSONObject node_json = new JSONObject(fileName);
                                if (node_json.has("n")) {
                                    fileName = node_json.getString("n");
                                }
                            } catch (JSONException e) {
                                fileName = null;
                            }
                        } else {
                            fileName = null;
                        }
                    }

                    if (TextUtils.isEmpty(fileName)) {
                        file.setName("__NO_NAME__");
                    } else {
                        file.setName(fileName);
                    }
                    break;
                case 2: // ROOT
                    file.setStarred(true);
                    break;
                case 4: //Trash
                    session.setTrashHandle(data.getString("h"));
                    break;

            }

            // As in parseFileNode, the handle goes into the name and the parent handle into the
            // mime type.
            if (data.has("h")) {
                file.setName(data.getString("h"));
            }
            if (data.has("p")) {
                file.setMimeType(data.getString("p"));
            }
            if (data.has("ts")) {
                file.setSize(data.getLong("ts") * 1000L);
            }
            if (data.has("s")) {
                file.setModifiedTime(data.getLong("s"));
            }
            if (data.has("fa")) {
                file.setPreviewUrl(data.getString("fa"));
            }
        } catch (JSONException e) {
            return null;
        }

        return file;
    }

    private void reparentChildren(DriveFile parent, ArrayList<DriveFile> orphans) {
        // Attaches every orphan whose parent handle, stored as its mime type, equals this parent's
        // handle, which is stored as its name. The matched nodes are removed, and the method
        // recurses into the folders found. Nodes whose chain never reaches the root stay
        // unattached, and each level scans all remaining orphans.
        ArrayList<DriveFile> foundChildren = new ArrayList<DriveFile>();
        ArrayList<DriveFile> folders = new ArrayList<DriveFile>();

        // Grab all orphaned nodes and attach them to the parent.
        for (DriveFile orphan : orphans) {
            if (parent.getName().equals(orphan.getMimeType())) {
                orphan.setParent(parent);
                foundChildren.add(orphan);
                // Find all folders
                if (orphan.isPinned()) {
                    folders.add(orphan);
                }
            }
        }

        // Remove all attached children from orphan list.
        orphans.removeAll(foundChildren);

        // Recursively re-parent children
        for (DriveFile folder : folders) {
            reparentChildren(folder, orphans);
        }
    }

    // Initializes a new session if possible.
    private boolean initSession(Drive drive) {
        // Returns false when the drive has no session tag; callers then stop without sending a
        // request.
        this.crypto = new MegaCrypto();
        this.session = (MegaAuthData) drive.getTag();
        return this.session != null;
    }

    // Returns a random key of the given size.
    private long[] randomKey(int size) {
        // Each element is a full 64-bit value from SecureRandom.
        long[] crypt = new long[size];

        for (int i = 0; i < size; i++) {
            crypt[i] = random.nextLong();
        }

        return crypt;
    }

    // Parses a comma-separated list into a long[].
    public static long[] mimeCategory(String key) {
        // Example: "1,-2,3" gives {1, -2, 3}. An empty or non-numeric item throws
        // NumberFormatException.
        String[] values = key.split(",");

        long[] categories = new long[values.length];
        for (int i = 0; i < values.length; i++)
            categories[i] = Long.parseLong(values[i]);

        return categories;
    }

    // Returns the status result of this request.
    private int extensionCategory(String json) {
        // Returns -1 for an empty reply, 0 when StorageUtils finds no error code, and the code
        // itself otherwise. Each error also sets concurrency: 2 for -15, 4 for -3 and 1 for any
        // other code.
        int errorCode;

        if (TextUtils.isEmpty(json)) {
            return -1;
        }

        Integer code = StorageUtils.parseErrorCode(json);

        if (code == null) {
            return 0;
        }

        errorCode = code;

        switch (errorCode) {
        case -15:
            super.setConcurrency(2);
            break;

        case -3:
            super.setConcurrency(4);
            break;

        default:
            super.setConcurrency(1);
            break;
        }

        return errorCode;
    }

    // Checks if the parameter is numeric or not.
    private boolean isNumeric(String input) {
        // Accepts an optional leading '[', then an optional '-', then digits only. Example: "-3"
        // and "[-3" are true; "[-3]" is false because ']' is not a digit; "[" and "-" alone are
        // false.
        if (input == null || input.isEmpty()) {
            return false;
        }

        int len = input.length();
        int i = 0;

        if (input.charAt(0) == '[') {
            if (len == 1) { // "["
                return false;
            }

            i = 1;
        }

        if (input.charAt(i) == '-') {
            if (len == i + 1) // This is a '-' sign only
            {
                return false;
            }

            i++;
        }

        for (; i < len; i++) {
            char ch = input.charAt(i);
            // Characters between '/' and ':' are exactly '0' to '9', so everything else fails.
            if (ch <= '/' || ch >= ':') { // char is not a digit
                return false;
            }
        }

        return true;
    }

    // Returns all files and folders within a given file or root folder.
    private ArrayList<DriveFile> listAllDescendants(DriveFile folder) {
        // Returns all direct children first, then the descendants of each child in order. The
        // result is empty when there is no cache.
        ArrayList<DriveFile> results = new ArrayList<DriveFile>();

        if (fileTree == null) {
            return results;
        }

        ArrayList<DriveFile> files = fileTree.getChildren(folder.getDrive(), folder);
        if (files != null) {
            results.addAll(files);
            for (DriveFile file : files) {
                if (folder.isPinned()) {
                    results.addAll(listAllDescendants(file));
                }
            }
        }

        return results;
    }

    // Returns all files and folders in a given folder.
    private ArrayList<DriveFile> listNodeChildren(DriveFile folder) {
        // Returns a copy of the cached direct children, so callers may change it; the list is
        // empty when nothing is cached.
        ArrayList<DriveFile> results = new ArrayList<DriveFile>();

        if (fileTree == null) {
            return results;
        }

        ArrayList<DriveFile> files = fileTree.getChildren(folder.getDrive(), folder);
        if (files != null) {
            results.addAll(files);
        }

        return results;
    }

    // Returns the metadata key of the given file or folder.
    private static long [] fileKey(DriveFile file) {
        // For folders (pinned) the first four elements are used. For files the eight-element key
        // is folded, which gives the attribute key used by renameFile, copyFile and
        // loadPublicFile.
        long[] key = mimeCategory(file.getRemotePath());
        long[] node_key = deriveFileKey(!file.isPinned(), key);
        return node_key;
    }

    @Override
    public DriveFile createFolder(DriveFile folder, String name) {
        // Returns null when there is no session, the request cannot be built or the reply has an
        // error.
        DriveFile child = null;
        Drive drive = folder.getDrive();

        if (drive == null || !initSession(drive))
            return child;

        JSONObject request = new JSONObject();
        try {
            // Contains RAW folder key which can be used for all metadata.
            long[] keys = randomKey(4);
            String attributes = "{\"n\": " + JSONObject.quote(name) + "}";
            String nodeAttributes = crypto.urlSafeBase64(crypto.encryptTagged(attributes, keys, "UTF-8"));
            // Encrypt keys for node with master key.
            String encodedKey = crypto.longsToUrlBase64(crypto.encryptBlocks(keys, session.getDecryptedKey()));
            JSONArray nodes = new JSONArray();
            JSONObject node = new JSONObject();
            node.put("h", "xxxxxxxx");
            node.put("t", 1);
            node.put("a", nodeAttributes);
            node.put("k", encodedKey);
            nodes.put(node);
            request.put("a", super.buildThumbnailKey(folder.getDrive().getType(), 30));
            request.put("t", folder.getName());
            request.put("n", nodes);
            request.put("i", session.getRequestId());
        } catch (JSONException e) {
            return child;
        }

        String json = sendApiRequest(request.toString(), session);
        // 0 = success.
        if (extensionCategory(json) == 0) {
            // Successfully created.
            super.setResultCode(0);

            // Fetch file node when returned.
            try {
                JSONObject object = new JSONObject(json);
                // The first node in "f" that parses is returned, with its drive, parent and parent
                // handle set from the folder.
                JSONArray array = super.getArrayField(object, "f");
                for (int i = 0; i < array.length(); i++) {
                    child = this.parseNode(array.getJSONObject(i));
                    if (child == null) {
                        continue;
                    }
                    child.setDrive(folder.getDrive());
                    child.setMimeType(folder.getName());
                    child.setParent(folder);
                    AbstractDriveSync.resolveFileType(child);
                    if (child != null) {
                        break;
                    }
                }
            } catch (JSONException e) {
            }
        }

        return child;
    }

    public String sendApiRequest(String request, MegaAuthData session) {
        return sendApiRequestWrapped(request, session, true);
    }

    public String sendApiRequestWrapped(String json, MegaAuthData session, boolean wrap) {
        // The URL carries the session's random salt as id and, once signIn has stored one, the
        // sid.
        StringBuilder result = new StringBuilder();
        result.append("https://g.api.mega.co.nz/cs?id=");
        result.append(session.getRandomSalt());
        result.append("&ak=").append("YOUR_APP_KEY");

        // Add session information.
        if (!TextUtils.isEmpty(session.getSessionId())) {
            result.append("&sid=").append(session.getSessionId());
        }

        String json_response = postRequest(result.toString(), json, true, -1, wrap);

        // Unwrap response if it is not a number.
        if (TextUtils.isEmpty(json_response)) {
            // Numeric replies such as "-3" are returned as they are; any other reply loses its
            // first and last characters, so "[{...}]" becomes "{...}".
            json_response = "";
        } else if (!isNumeric(json_response.toString())) {
            json_response = json_response.toString().substring(1, json_response.toString().length() - 1);
        }

        return json_response;
    }

    @Override
    public ArrayList<DriveFile> listChildren(DriveFile parent) {
        // Uses the cache when one is present, so the listing may be older than the server state.
        return this.fetchChildren(parent.getDrive(), parent, true);
    }

    @Override
    public ArrayList<DriveFile> listPage(String pageToken, int limit,
                                         int flags, DriveFile parent, boolean change) {
        // Every call fetches and caches the whole tree again, then filterByName picks the entries
        // for pageToken.
        ArrayList<DriveFile> files = new ArrayList<DriveFile>();
        Drive drive = super.getDrive();

        if (drive == null) {
            return files;
        }

        files.addAll(this.collectFileTree((parent == null) ? drive.loadFile(true) : parent));
        files = super.filterByName(files,  pageToken, change);
        super.setResultCode(0);

        return files;
    }

    @Override
    public void signIn() {
        // The result code becomes 0 only when both the login request and parseSession succeed.
        Drive drive = super.getDrive();

        if (drive == null || !initSession(drive)) {
            return;
        }

        try {
            JSONObject request = new JSONObject();
            request.put("a", super.buildThumbnailKey(drive.getType(), 5));
            request.put("user", session.getEncryptedText());
            request.put("uh", session.decryptText());

            String response = this.sendApiRequest(request.toString(), session);

            if (extensionCategory(response) == 0) {
                // Create a new session
                JSONObject obj = new JSONObject(response);
                if (parseSession(obj) == 0) {
                    // These three drive fields are what fetchChildren and loadAccount pass to
                    // initKeys to rebuild the keys without signing in again.
                    drive.setHashValue(session.getSessionId());
                    drive.setArtistId(session.getEncryptedKey());
                    drive.setAlbumId(joinLongs(session.getMasterKey()));

                    super.setResultCode(0);
                }
            }
        } catch (JSONException | IOException e) {
        }

    }

    @Override
    public void moveFile(DriveFile file, DriveFile parent) {
        Drive drive = file.getDrive();
        if (drive == null || !initSession(drive)) {
            return;
        }

        // The move sends the file's handle and the destination folder's handle to createNode.
        this.createNode(file.getDrive(), file.getName(), parent.getName());
    }

    public void setFileTree(FileListCache fileTree) {
        this.fileTree = fileTree;
    }

    @Override
    protected boolean collectFiles(ArrayList<DriveFile> files, DriveFile folder) {
        // The result code is set to 1 first, so a fetch that never sets 0, for example without a
        // session, is seen as failure. Depth-first recursion into pinned children stops at the
        // first failure.
        super.setResultCode(1);
        ArrayList<DriveFile> children = this.fetchChildren(folder.getDrive(), folder, false);

        if (super.getResultCode() != 0) {
            return false;
        }

        files.addAll(children);
        for (DriveFile file : children) {
            if (file.isPinned()) {
                if (!this.collectFiles(files, file)) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public void loadAccount() {
        Drive drive = super.getDrive();

        if (drive == null || !initSession(drive)) {
            return;
        }

        // Concurrency starts at 2; extensionCategory changes it when a reply carries an error
        // code.
        super.setConcurrency(2);

        // restore the session from the stored key when required
        if (session.isDecryptedKeyMissing()) {
            session.initKeys(mimeCategory(drive.getAlbumId()), drive.getArtistId());
        }

        JSONObject request = new JSONObject();
        try {
            request.put("a", super.buildThumbnailKey(drive.getType(), 7));
        } catch (JSONException e) {
        }
        // Send request and parse response.
        String response = this.sendApiRequest(request.toString(), session);

        // Check for errors
        if (extensionCategory(response) == 0) {
            try {
                JSONObject object = new JSONObject(response);
                if (object.has("name") && !object.isNull("name")) {
                    drive.setName(object.getString("name"));
                }
                if (object.has("email") && !object.isNull("email")) {
                    drive.setRemoteId(object.getString("email"));
                }

            } catch (JSONException e) {
            }

            // Send the second request, grab free space info
            try {
                // The same request object is reused: "a" is replaced and "strg" is added. A failed
                // quota request is ignored and the result code still becomes 0.
                request.put("a", super.buildThumbnailKey(drive.getType(), 8));
                request.put("strg", 1);
                String result = this.sendApiRequest(request.toString(), session);
                JSONObject obj = new JSONObject(result);
                long total_memory = obj.getLong("mstrg");
                long current_used_memory = obj.getLong("cstrg");
                super.reportBytesUploaded(total_memory);
                super.reportBytesDownloaded(current_used_memory);

            } catch (JSONException e) {
            }

            super.setResultCode(0);
        }
    }

    @Override
    public void copyFile(DriveFile file, DriveFile parent) {
        // Folders send one node per descendant and then the folder itself without "p", all placed
        // under the parent's handle. A single file reuses its stored attributes when it has any,
        // and otherwise encrypts the name again with fileKey.
        Drive drive = file.getDrive();
        if (drive == null || !initSession(drive)) {
            return;
        }
        JSONObject request = new JSONObject();

        try {
            // Folders are copied together with all their descendants.
            if (file.isPinned()) {
                JSONArray nodes = new JSONArray();

                request.put("a", super.buildThumbnailKey(file.getDrive().getType(), 70));
                request.put("t", parent.getName());
                request.put("i", session.getRequestId());

                // Create list of nodes for all descendants.
                for (JSONObject object : buildShareNodes(file, buildFileTree(file))) {
                    nodes.put(object);
                }
                // Finally, build this node (root node)
                JSONObject rootNode = buildNodeJson(null, file, true);
                if (rootNode != null) {
                    nodes.put(rootNode);
                }

                request.put("n", nodes);
            } else {
                // Grab the raw node key.
                long[] rawKey = mimeCategory(file.getRemotePath());
                // A non-empty etag holds the attribute text exactly as the server sent it, so it
                // is sent unchanged.
                String attributes_encrypted = file.getEtag();

                if (TextUtils.isEmpty(attributes_encrypted)) {
                    String attributes = "{\"n\": " + JSONObject.quote(file.getName()) + "}";
                    // Only need to provide encode attribute data.
                    if (file.isEncrypted()) {
                        // Public handles use the derived file key.
                        long[] meta_key = fileKey(file);
                        attributes_encrypted = crypto.urlSafeBase64(crypto.encryptTagged(attributes, meta_key, "UTF-8"));
                    } else {
                        attributes_encrypted = crypto.urlSafeBase64(crypto.encryptTagged(attributes, fileKey(file), "UTF-8"));
                    }
                }

                // Encrypt the key with the master key.
                String encodedKey = crypto.longsToUrlBase64(crypto.encryptBlocks(rawKey, session.getDecryptedKey()));
                JSONArray nodes = new JSONArray();
                JSONObject node = new JSONObject();

                if (file.isEncrypted()) {
                    node.put("ph", file.getName());

                } else {
                    node.put("h", file.getName());
                }
                node.put("t", 0);
                node.put("a", attributes_encrypted);
                node.put("k", encodedKey);

                nodes.put(node);

                request.put("a", "p");
                request.put("t", parent.getName());
                // "sm" is only added for nodes that are not marked as encrypted, that is, nodes
                // addressed by "h" rather than "ph".
                if (!file.isEncrypted()) {
                    request.put("sm", 1);
                }

                request.put("n", nodes);
                request.put("i", session.getRequestId());
            }
        } catch (JSONException e) {
            return;
        }

        // Send request and parse response.
        String response = this.sendApiRequest(request.toString(), session);
        int result_status = this.extensionCategory(response);

        if (result_status != 0)
            return;
        else
            super.setResultCode(0);
    }

    @Override
    public void renameFile(DriveFile root, String name) {
        // The node keeps its key: the new name is encrypted with the derived key, and the raw key
        // is sent encrypted with the master key.
        Drive drive = root.getDrive();

        if (drive == null || !initSession(drive))
            return;

        JSONObject request = new JSONObject();
        try {
            long[] meta_key = fileKey(root);
            String attributes = "{\"n\": " + JSONObject.quote(name) + "}";
            String nodeAttributes = crypto.urlSafeBase64(crypto.encryptTagged(attributes, meta_key, "UTF-8"));
            String encodedKey = crypto.longsToUrlBase64(crypto.encryptBlocks(mimeCategory(root.getRemotePath()), session.getDecryptedKey()));
            request.put("a", super.buildThumbnailKey(root.getDrive().getType(), 60));
            request.put("attr", nodeAttributes);
            request.put("key", encodedKey);
            request.put("n", root.getName());
            request.put("i", session.getRequestId());
        } catch (JSONException e) {
            return;
        }

        // Send request and parse response.

        String response = this.sendApiRequest(request.toString(), session);
        int result_status = this.extensionCategory(response);

        if (result_status != 0)
            return;
        else
            super.setResultCode(0);
    }

    @Override
    public boolean fetchThumbnail(DriveFile file) {
        // Thumbnails are not supported here, so this always reports false.
        return false;
    }

    @Override
    public void loadQuota() {
        // The result code becomes 0 only when the reply has no error code and both "mstrg" and
        // "cstrg" parse.
        Drive drive = super.getDrive();

        if (drive == null || !initSession(drive)) {
            return;
        }

        JSONObject request = new JSONObject();
        try {
            request.put("a", super.buildThumbnailKey(drive.getType(), 8));
            request.put("strg", 1);
        } catch (JSONException e) {
        }

        String response = this.sendApiRequest(request.toString(),
                session);
        int result_status = extensionCategory(response);
        if (result_status == 0) {
            try {
                JSONObject obj = new JSONObject(response);
                long total_memory = obj.getLong("mstrg");
                long current_used_memory = obj.getLong("cstrg");
                super.reportBytesUploaded(total_memory);
                super.reportBytesDownloaded(current_used_memory);
                super.setResultCode(0);
            } catch (JSONException e) {
            }
        }
    }

    @Override
    public void deleteFile(DriveFile folder) {
        // The trash handle comes from a type-4 node seen by parseFileNode or parseNode in an
        // earlier listing.
        Drive drive = folder.getDrive();

        if (drive == null || !initSession(drive))
            return;

        createNode(folder.getDrive(), folder.getName(), session.getTrashHandle());
    }

    @Override
    public void uploadFile(DriveFile sourceFile, DriveFile destinationFolder) {
        if (destinationFolder == null) {
            return;
        }

        Drive drive = destinationFolder.getDrive();
        if (drive == null || !initSession(drive) || sourceFile == null) {
            return;
        }

        // The stream comes from the source file's own drive, which can differ from the destination
        // drive.
        InputStream input = sourceFile.getDrive().getSyncState().openFile(sourceFile);
        if (input == null) {
            return;
        }

        super.reportProgress(-1.0F);

        if (this.uploadStream(destinationFolder, sourceFile.getName(), input, sourceFile.getModifiedTime()) == 0) {
            super.setResultCode(0);
        }
    }

    @Override
    public InputStream openFile(DriveFile file) {
        // Returns null when there is no drive or session, or when building the stream throws; any
        // download error reply gives null as well.
        Drive drive = file.getDrive();

        if (drive == null) {
            return null;
        }

        MegaAuthData session = (MegaAuthData) drive.getTag();

        if (session == null) {
            return null;
        }

        try {
            return this.openDownloadStream(file, session);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | JSONException | IOException e) {
            return null;
        }
    }

    @Override
    public void loadPublicFile(DriveFile file) {
        // The file's name holds its public handle. The reply's "s" value is stored as the modified
        // time, and "at" is decrypted with fileKey(file) to get the name. The result code becomes
        // 0 only when that value is nonzero and the name is not empty.
        Drive drive = file.getDrive();

        if (drive == null || !initSession(drive)) {
            return;
        }

        JSONObject request = new JSONObject();

        try {
            request.put("a", super.buildThumbnailKey(file.getDrive().getType(), 120));
            request.put("p", file.getName());
            request.put("ssm", 1);
            String response = this.sendApiRequest(request.toString(), session);
            long[] key = fileKey(file);
            JSONObject object = new JSONObject(response);
            long size = object.getLong("s");
            String encodedName = object.getString("at");
            String attributes = crypto.decryptString(crypto.base64DecodeToString(encodedName), key, "UTF-8");
            object = new JSONObject(attributes);
            String name = object.getString("n");

            if (size == 0L || TextUtils.isEmpty(name)) {
                return;
            } else {
                file.setModifiedTime(size);
                file.setName(name);
                super.setResultCode(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void shareFile(DriveFile file) {
        // A successful reply is the quoted public handle; the quotes are removed, and the link is
        // built from that handle and the raw key in URL-safe base64.
        Drive drive = file.getDrive();

        if (drive == null || !initSession(drive)) {
            return;
        }

        try {
            JSONObject request = new JSONObject();

            request.put("a", super.buildThumbnailKey(file.getDrive().getType(), 110));
            request.put("n", file.getName());
            String response = this.sendApiRequest(request.toString(), session);
            if (extensionCategory(response) == 0) {
                String id = response.replace("\"", "");
                long [] key = mimeCategory(file.getRemotePath());
                String url = String.format("https://mega.co.nz/#!%s!%s", id, crypto.longsToUrlBase64(key));
                if (!TextUtils.isEmpty(url)) {
                    file.setShareUrl(url);
                    file.setShared(true);
                    super.setResultCode(0);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public ArrayList<DriveFile> collectFileTree(DriveFile parent) {
        // Always fetches from the server, stores the whole listing in the cache, creating the
        // cache if needed, and returns every descendant of parent. It returns an empty list when
        // the fetch fails.
        Drive drive = parent.getDrive();
        ArrayList<DriveFile> files = fetchChildren(drive, parent, false);
        if (super.getResultCode() == 0) {
            if (fileTree == null) {
                fileTree = new FileListCache();
            }
            fileTree.removeFiles(drive);
            fileTree.setFiles(drive, files);
            files.clear();
            files.addAll(this.listAllDescendants(parent));
        } else {
            files.clear();
        }

        return files;
    }

    @Override
    public HashMap<DriveFile, ArrayList<DriveFile>> buildFileTree(DriveFile root) {
        // Fetches a fresh listing and returns a map from each folder under root to its children.
        // The map is empty when the fetch fails.
        HashMap<DriveFile, ArrayList<DriveFile>> files = new HashMap<DriveFile, ArrayList<DriveFile>>();
        Drive drive = root.getDrive();

        ArrayList<DriveFile> cache = fetchChildren(root.getDrive(), root, false);
        if (super.getResultCode() == 0) {
            if (fileTree == null) {
                fileTree = new FileListCache();
            }
            fileTree.removeFiles(drive);
            fileTree.setFiles(drive, cache);
            this.collectTree(drive, fileTree, files, root);
        }

        return files;
    }
}
