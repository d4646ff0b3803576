/*
 * Holds one login's state: password, master key, encrypted and decrypted key, session id and
 * token, a random salt with a request id, and a trash handle. The master key is made from the
 * password by passwordToKey only while none is set, and is then kept. setPassword must therefore
 * come first, unless initKeys supplies a key. decryptKey turns encryptedKey into decryptedKey with
 * that master key, so both must be set before it runs; isDecryptedKeyMissing reports whether it
 * has.
 */
package com.privilia.mobile.android.zerodrive.sync.mega;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Random;

public class MegaAuthData {

    private MegaCrypto crypto;
    private Random random;
    private String password;
    private String encryptedText;
    private String encryptedKey;
    private String sessionToken;
    private String sessionId;
    /**
     * Once set, it is never recomputed here, not even by setPassword or clear.
     */
    private long[] masterKey;
    private long[] decryptedKey;
    private String randomSalt;
    private int requestId;
    private String trashHandle;

    public MegaAuthData() {
        this.crypto = new MegaCrypto();
        this.random = new SecureRandom();
        regenerateSalt();
    }

    /**
     * Caches the derived key, since passwordToKey runs 65536 rounds of AES; the password must
     * already be set.
     */
    private void ensureKeyDerived() {
        if (masterKey != null) {
            return;
        }
        masterKey = crypto.passwordToKey(password);
    }

    public void regenerateSalt() {
        // Ten characters from the 62 letters and digits; each new salt also draws a new request
        // id.
        randomSalt = crypto.randomString(random, 10);
        generateRequestId();
    }

    public void setEncryptedText(String encryptedText) {
        this.encryptedText = encryptedText;
    }

    public void initKeys(long[] masterKey, String encryptedKey) {
        this.masterKey = masterKey;
        this.encryptedKey = encryptedKey;
        // A null masterKey here makes the password be used instead.
        ensureKeyDerived();
        decryptKey();
    }

    public MegaCrypto getCrypto() {
        return crypto;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEncryptedText() {
        return encryptedText;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String decryptText() {
        ensureKeyDerived();
        // Hashes encryptedText with the master key through hashPassword, giving an 11-character
        // url-safe string.
        return crypto.hashPassword(encryptedText, masterKey);
    }

    public void setEncryptedKey(String encryptedKey) {
        this.encryptedKey = encryptedKey;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isDecryptedKeyMissing() {
        return decryptedKey == null;
    }

    public String getEncryptedKey() {
        return encryptedKey;
    }

    public long[] getDecryptedKey() {
        return decryptedKey;
    }

    public long[] getMasterKey() {
        return masterKey;
    }

    public void decryptKey() {
        try {
            long[] encryptedKeyLongs = crypto.base64ToLongs(encryptedKey);
            // Each group of four longs is decrypted on its own; an encoding failure leaves
            // decryptedKey as it was.
            decryptedKey = crypto.decryptBlocks(encryptedKeyLongs, masterKey);
        } catch (UnsupportedEncodingException ex) {
        }
    }

    public String getRandomSalt() {
        return randomSalt;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void generateRequestId() {
        // Uniform in 0 to Integer.MAX_VALUE - 1, never negative.
        requestId = random.nextInt(Integer.MAX_VALUE);
    }

    public void setTrashHandle(String trashHandle) {
        this.trashHandle = trashHandle;
    }

    public String getTrashHandle() {
        return trashHandle;
    }

    // Drops the session and the keys read from it; the password key stays.
    public void clear() {
        sessionId = null;
        encryptedKey = null;
        decryptedKey = null;
    }
}
