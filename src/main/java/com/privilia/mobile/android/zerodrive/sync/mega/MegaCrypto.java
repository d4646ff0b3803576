/*
 * Supplies the encoding and AES helpers for the sync code. Keys and blocks are long arrays holding
 * one 32-bit word each. longsToString and stringToLongs turn these into ISO-8859-1 strings of four
 * chars per word, big-endian, which aesEncrypt and aesDecrypt (CBC, zero IV, no padding) process
 * as one 16-byte block per four words. encryptLongs feeds prepareKey, hashPassword and
 * encryptBlocks, while macBlocks runs its blocks through cipherLongs on a prepared Cipher; base64
 * and hex helpers carry the results to and from text. Most failures are only printed and come back
 * as null, an empty array or an empty string. Instance methods reuse shared scratch buffers, so
 * one instance must not serve overlapping calls from several threads.
 */
package com.privilia.mobile.android.zerodrive.sync.mega;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MegaCrypto {

    private final static char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
    private final static char[] BASE64_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
            .toCharArray();
    /**
     * Maps a char code to its 6-bit value: -1 for chars outside the alphabet and 0 for '='. Chars
     * at or above 256 fall outside the table, so base64Decode needs input below that.
     */
    private final static int[] DECODE_TABLE = new int[256];
    private final static char[] ALPHANUMERIC_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
            .toCharArray();
    /**
     * Sixteen zero bytes, the CBC IV shared by aesEncrypt and createAesCipher.
     */
    private final static IvParameterSpec ZERO_IV;
    /**
     * Scratch space for stringToLongsBuf; only its last four bytes are ever written, so its high
     * half stays zero.
     */
    private byte[] longBuf = new byte[8];
    private ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    /**
     * The same for stringToLongs, kept apart from longBuf.
     */
    private byte[] longBuf2 = new byte[8];
    /**
     * intBuf4, byteBuf8 and textBuilder are reused by every longsToString call.
     */
    private byte[] intBuf4 = new byte[4];
    private ByteBuffer byteBuf8 = ByteBuffer.allocate(8);
    private StringBuilder textBuilder = new StringBuilder();

    // Maps chunk offsets to chunk sizes: growing 128 KB steps first, then 1 MB chunks,
    // with the last chunk trimmed to the bytes that remain.
    public static android.support.v4.util.LongSparseArray<Long> buildChunkMap(long maxChunkSize) {
        android.support.v4.util.LongSparseArray<Long> chunkMap = new android.support.v4.util.LongSparseArray<>();

        long offset = 0L;
        long lastOffset = 0L;
        int i = 1;
        long segmentSize;
        // A step is taken only if it ends before maxChunkSize. At most eight steps, of 1 to 8
        // times 128 KB, are taken, 4.5 MB in total.
        while ((i <= 8) && (offset < (maxChunkSize - (i * 131072)))) {
            segmentSize = (long) (i * 131072);
            chunkMap.put(offset, segmentSize);
            lastOffset = offset;
            offset += segmentSize;
            i++;
        }

        // Worked example for 500000: the steps put 0 to 131072 and 131072 to 262144, and the third
        // would pass the end. The 1 MB loop then puts 393216 once, and the last entry is rewritten
        // to 393216 to 106784, so the sizes sum to 500000.
        for (segmentSize = 1048576L; offset < maxChunkSize; offset += segmentSize) {
            chunkMap.put(offset, segmentSize);
            lastOffset = offset;
        }
        // Overwrites the final entry with the remaining bytes; for a size of zero or less the map
        // stays empty.
        if ((maxChunkSize - lastOffset) > 0L) {
            chunkMap.put(lastOffset, maxChunkSize - lastOffset);
        }

        return chunkMap;
    }

    static {

        Arrays.fill(DECODE_TABLE, -1);
        for (int i = 0, iS = BASE64_CHARS.length; i < iS; i++) {
            DECODE_TABLE[BASE64_CHARS[i]] = i;
        }
        DECODE_TABLE['='] = 0;

        ZERO_IV = new IvParameterSpec("\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".getBytes());
    }

    /**
     * Builds and initialises a Cipher; errors are only printed, and if getInstance fails the
     * result is null.
     */
    private Cipher createCipher(String algorithm, String transformation, int mode, byte[] iv, byte[] key) {
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        SecretKeySpec keySpec = new SecretKeySpec(key, algorithm);
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(transformation);
            cipher.init(mode, keySpec, ivSpec);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return cipher;
    }

    /**
     * Each call runs one doFinal, after which the Cipher returns to its initial state with the
     * same IV. Every call is therefore a fresh single-block encryption, and chaining is left to
     * the caller. Failures give an empty array.
     */
    private long[] cipherLongs(long[] input, Cipher cipher) {
        String text = longsToString(input);

        try {
            byte[] output = cipher.doFinal(text.getBytes("ISO-8859-1"));
            String outputText = new String(output, "ISO-8859-1");
            return stringToLongsBuf(outputText);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return new long[0];
    }

    private long[] stringToLongsBuf(String text) {
        // Pads with NUL chars to a multiple of four, so "ABCDE" becomes two longs, the second
        // holding 'E' followed by three zero bytes.
        if (text.length() % 4 != 0) {
            text += new String(new char[4 - text.length() % 4]);
        }
        long[] longs = new long[text.length() / 4];
        for (int i = 0, j = 0; i < text.length(); i += 4, j++) {
            String chunk = text.substring(i, i + 4);
            try {
                byteStream.reset();
                byteStream.write(chunk.getBytes("ISO-8859-1"));
                // Copies the four bytes into the low half of longBuf, so each result lies in 0 to
                // 2^32 - 1; "ABCD" gives 0x41424344.
                System.arraycopy(byteStream.toByteArray(), 0, this.longBuf, 4, 4);
                ByteBuffer byteBuffer = ByteBuffer.wrap(this.longBuf);
                longs[j] = byteBuffer.getLong();
                ((Buffer) byteBuffer).clear();
            } catch (IOException e) {
                longs[j] = 0L;
            }
        }
        return longs;
    }

    /**
     * Scans the sorted keys and returns the largest one not above offset, or 0 when there is none.
     * With the map from the 500000 example, 200000 gives 131072 and 393216 gives 393216.
     */
    public long floorKey(long offset, android.support.v4.util.LongSparseArray<Long> chunkMap) {
        long floor = 0L;
        int count = chunkMap.size();
        for (int index = 0; index < count; index++) {
            if (chunkMap.keyAt(index) > offset) {
                return floor;
            }
            if (chunkMap.keyAt(index) == offset) {
                return offset;
            }
            floor = chunkMap.keyAt(index);
        }

        return floor;
    }

    public String hashPassword(String unicode_password, long[] k) {
        long[] password_aes = stringToLongs(unicode_password);
        long password_aesA[] = {0, 0, 0, 0};
        for (int i = 0; i < password_aes.length; i++) {
            // Folds any number of words into four by XOR, with word i going to slot i mod 4.
            password_aesA[i % 4] ^= password_aes[i];
        }
        for (int r = 0; r < 16384; r++) {
            password_aesA = encryptLongs(password_aesA, k);
        }
        // Only words 0 and 2 are kept: eight bytes, which encode to eleven url-safe chars once the
        // '=' is removed.
        long encryptedResultA[] = {password_aesA[0], password_aesA[2]};
        String encryptedResult = longsToUrlBase64(encryptedResultA);
        return encryptedResult;
    }

    public String encryptTagged(String plain_text, long[] password_aes, String utf8) {
        String encrypted_text = "";
        try {
            // Prefixes "MEGA", which decryptString looks for, then pads with zero bytes to a whole
            // number of 16-byte blocks, so "{}" becomes six bytes plus ten zeros.
            byte[] plain_bytes = ("MEGA" + plain_text).getBytes(utf8);

            int pad_modulus = plain_bytes.length % 16;
            if (pad_modulus != 0) {
                byte[] tempA = new byte[plain_bytes.length + 16 - pad_modulus];
                System.arraycopy(plain_bytes, 0, tempA, 0, plain_bytes.length);
                plain_bytes = tempA;
            }
            String key = longsToString(password_aes);
            // Four key words give a 16-byte key, and thus AES-128.
            byte[] encryptedBytes = aesEncrypt(plain_bytes, key.getBytes("ISO-8859-1"));
            encrypted_text = new String(encryptedBytes, "ISO-8859-1");
        } catch (UnsupportedEncodingException utf_ex) {
            utf_ex.printStackTrace();
        }
        return encrypted_text;
    }

    public String randomString(Random random, int size) {
        // A null generator is replaced by a new SecureRandom; a size of 0 gives an empty string.
        if (random == null) {
            random = new SecureRandom();
        }

        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < size; i++) {
            builder.append(ALPHANUMERIC_CHARS[random.nextInt(ALPHANUMERIC_CHARS.length)]);
        }

        return builder.toString();
    }

    public final byte[] base64Encode(byte[] input, boolean url_safe) {
        int lenA = (input != null) ? input.length : 0;

        if (lenA == 0) {
            return new byte[0];
        }

        int lenD = (lenA / 3) * 3;
        // lenD is the input length rounded down to whole 3-byte groups, and outCount is four chars
        // per started group; for 4 bytes, lenD is 3 and outCount is 8.
        int outCount = (((lenA - 1) / 3) + 1) << 2;
        // When url_safe is true, room for a CR LF pair is reserved per 76 output chars, and the
        // loop below inserts the pairs after every 19 groups.
        int lineCount = url_safe ? ((outCount - 1) / 76) << 1 : 0;
        byte[] data = new byte[outCount + lineCount];

        int b0 = 0;
        int dest = 0;
        int line = 0;
        while (b0 < lenD) {
            int bits = (input[b0++] & 255) << 16 | (input[b0++] & 255) << 8 | input[b0++] & 255;
            data[dest++] = (byte) BASE64_CHARS[bits >>> 18 & 63];
            data[dest++] = (byte) BASE64_CHARS[bits >>> 12 & 63];
            data[dest++] = (byte) BASE64_CHARS[bits >>> 6 & 63];
            data[dest++] = (byte) BASE64_CHARS[bits & 63];

            if (url_safe && ++line == 19 && dest < data.length - 2) {
                data[dest++] = '\r';
                data[dest++] = '\n';
                line = 0;
            }
        }

        // One or two leftover bytes fill the last four slots with two or three chars plus '='
        // padding; for 4 input bytes, the last byte yields two chars and "==".
        int opt = lenA - lenD;
        if (opt > 0) {
            int bits = (input[lenD] & 255) << 10 | ((opt == 2) ? ((input[lenA - 1] & 255) << 2) : 0);
            data[data.length - 4] = (byte) BASE64_CHARS[bits >> 12];
            data[data.length - 3] = (byte) BASE64_CHARS[bits >>> 6 & 63];
            data[data.length - 2] = (opt == 2) ? (byte) BASE64_CHARS[bits & 63] : (byte) '=';
            data[data.length - 1] = '=';
        }
        return data;
    }

    /**
     * The key length picks the AES size. The data must be a whole number of 16-byte blocks, or
     * doFinal fails and null is returned.
     */
    public byte[] aesEncrypt(byte[] data, byte[] key) {
        byte[] encoded = null;
        try {
            SecretKeySpec entry_spec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/NOPADDING");
            cipher.init(Cipher.ENCRYPT_MODE, entry_spec, ZERO_IV);
            encoded = cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encoded;
    }

    public byte[] intsToBytes(int... inputInt) {
        ByteBuffer bb = ByteBuffer.wrap(new byte[inputInt.length * 4]);
        for (int i = 0; i < inputInt.length; i++) {
            bb.putInt(inputInt[i]);
        }
        return bb.array();
    }

    /**
     * Big-endian, as ByteBuffer defaults; trailing bytes past the last full four are dropped.
     */
    public int[] bytesToInts(byte[] inputBytes) {
        ByteBuffer bb = ByteBuffer.wrap(inputBytes);
        int[] outputInts = new int[inputBytes.length / 4];

        for (int i = 0; i < outputInts.length; i++) {
            outputInts[i] = bb.getInt(i * 4);
        }

        ((Buffer) bb).clear();

        return outputInts;
    }

    public long[] passwordToKey(String password) {
        return prepareKey(stringToLongs(password));
    }

    // CBC-MAC over the given bytes, 16 bytes at a time
    public long[] macBlocks(byte[] data, long position, int length, long[] aiKeyNonce, long[] aiNonce,
                            Cipher cipher) {
        byte[] block = new byte[16];
        // The MAC state starts as the two nonce words repeated.
        long[] mac = {aiNonce[0], aiNonce[1], aiNonce[0], aiNonce[1]};
        for (int i = 0; (i < length) && (i < data.length); i += 16) {
            // data must hold a full 16 bytes at each block start below length, or arraycopy
            // throws.
            System.arraycopy(data, i, block, 0, 16);
            int[] words = bytesToInts(block);
            // The int words sign-extend into the longs, but only the low 32 bits reach the cipher,
            // because longsToString drops the high half.
            mac[0] = mac[0] ^ words[0];
            mac[1] = mac[1] ^ words[1];
            mac[2] = mac[2] ^ words[2];
            mac[3] = mac[3] ^ words[3];
            mac = cipherLongs(mac, cipher);
        }

        // The final state is XORed with aiKeyNonce and encrypted once more.
        long[] result = {aiKeyNonce[0] ^ mac[0], aiKeyNonce[1] ^ mac[1], aiKeyNonce[2] ^ mac[2],
                aiKeyNonce[3] ^ mac[3]};
        return cipherLongs(result, cipher);
    }

    // Derives the password key by encrypting a fixed start key 65536 times
    public long[] prepareKey(long[] rawKey) {
        long key[] = {-1815844893L, 2108737444L, -776061055L, 22203222L};
        // Each round encrypts the key once per four-word slice of rawKey, with the slice as the
        // AES key. A 20-char password (five words, two slices) therefore costs 131072 encryptions.
        for (int round = 0; round < 65536; round++) {
            for (int m = 0; m < rawKey.length; m += 4) {
                // A short last slice is padded with zero words to a full 16-byte key.
                long block[] = {0, 0, 0, 0};
                for (int t = 0; t < 4; t++) {
                    if (m + t < rawKey.length) {
                        block[t] = rawKey[m + t];
                    }
                }
                key = encryptLongs(key, block);
            }
        }
        return key;
    }

    /**
     * With four words this is one 16-byte block, so zero-IV CBC equals a single raw AES block
     * encryption; the rawData length must be a multiple of four.
     */
    public long[] encryptLongs(long[] rawData, long[] key) {
        long[] encryptedArray;
        try {
            String arrayAsString = longsToString(rawData);
            byte[] encryptedString = aesEncrypt(arrayAsString.getBytes("ISO-8859-1"), longsToString(key).getBytes("ISO-8859-1"));
            encryptedArray = stringToLongs(new String(encryptedString, "ISO-8859-1"));
        } catch (UnsupportedEncodingException ex) {
            encryptedArray = new long[0];
            ex.printStackTrace();
        }
        return encryptedArray;
    }

    public String decryptString(String encryptedString, long[] password_aes, String fromEncoding) {
        String string = null;
        try {
            byte[] decryptedBytes = aesDecrypt(encryptedString.getBytes("ISO-8859-1"),
                    longsToString(password_aes).getBytes("ISO-8859-1"));
            if (decryptedBytes == null)
                return null;
            string = new String(decryptedBytes, fromEncoding);
            // When the "MEGA" tag is present, the text is cut from the first '{' to the last '}',
            // dropping the tag and the zero padding.
            if (string.contains("MEGA")) {
                string = string.substring(string.indexOf("{"), string.lastIndexOf("}") + 1);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            string = "";
        }
        return string;
    }

    // Each long contributes its low 32 bits as four chars
    public String longsToString(long[] inputLongs) {
        byte[] targetIntBytes = this.intBuf4;

        this.textBuilder.setLength(0);

        for (int i = 0; i < inputLongs.length; i++) {
            // Writes the long big-endian and keeps bytes 4 to 7, its low word.
            this.byteBuf8.putLong(inputLongs[i]);
            System.arraycopy(this.byteBuf8.array(), 4, targetIntBytes, 0, 4);
            ((Buffer) this.byteBuf8).clear();

            ByteArrayInputStream is = new ByteArrayInputStream(targetIntBytes);
            while (is.available() > 0) {
                // read returns 0 to 255, so each char equals the ISO-8859-1 decoding of its byte,
                // which lets callers recover the same bytes with getBytes("ISO-8859-1").
                char ch = (char) is.read();
                this.textBuilder.append(ch);
            }
            try {
                is.close();
            } catch (IOException e) {
            }
        }

        ((Buffer) this.byteBuf8).clear();

        return this.textBuilder.toString();
    }

    public byte[] aesDecrypt(byte[] data, byte[] key) {
        IvParameterSpec zero_iv = new IvParameterSpec("\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".getBytes());
        byte[] decrypted = null;
        try {
            SecretKeySpec key_spec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/NOPADDING");
            cipher.init(Cipher.DECRYPT_MODE, key_spec, zero_iv);
            // Mirrors aesEncrypt with its own zero IV; failures give null.
            decrypted = cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decrypted;
    }

    // Every four chars become one long, zero-padded at the end
    public long[] stringToLongs(String inputString) {
        if (inputString.length() % 4 != 0) {
            inputString += new String(new char[4 - inputString.length() % 4]);
        }
        long[] outputLongs = new long[inputString.length() / 4];
        // This local stream hides the byteStream field, so only longBuf2 is shared with other
        // calls.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

        for (int i = 0, l = 0; i < inputString.length(); i += 4, l++) {
            String chunk = inputString.substring(i, i + 4);
            try {
                byteStream.reset();
                byteStream.write(chunk.getBytes("ISO-8859-1"));
                // As in stringToLongsBuf, the high half stays zero, so results are never negative.
                System.arraycopy(byteStream.toByteArray(), 0, this.longBuf2, 4, 4);
                ByteBuffer byteBuffer = ByteBuffer.wrap(this.longBuf2);
                outputLongs[l] = byteBuffer.getLong();
                ((Buffer) byteBuffer).clear();
            } catch (IOException e) {
                outputLongs[l] = 0;
            }
        }

        try {
            byteStream.close();
        } catch (IOException e) {
        }
        return outputLongs;
    }

    public long[] decryptLongs(long[] aesKey, long[] encryptionKey) {
        long[] decryptedArray;
        try {
            String arrayAsString = longsToString(aesKey);
            byte[] decryptedString = aesDecrypt(arrayAsString.getBytes("ISO-8859-1"), longsToString(encryptionKey).getBytes("ISO-8859-1"));
            decryptedArray = stringToLongs(new String(decryptedString, "ISO-8859-1"));
        } catch (UnsupportedEncodingException ex) {
            decryptedArray = new long[0];
            ex.printStackTrace();
        }
        return decryptedArray;
    }

    public String urlSafeBase64(String base64Data) {
        try {
            base64Data = new String(base64Encode(base64Data.getBytes("ISO-8859-1"), false), "ISO-8859-1");
        } catch (UnsupportedEncodingException ue) {
            ue.printStackTrace();
        }
        // The encoder runs with url_safe false, so no line breaks appear; '+' and '/' become '-'
        // and '_', and the padding is removed.
        return base64Data.replaceAll("\\+", "-").replaceAll("/", "_").replaceAll("=", "");
    }

    public String longsToUrlBase64(long[] aesKey) {
        String key = longsToString(aesKey);
        key = urlSafeBase64(key);
        return key;
    }

    public long[] decryptBlocks(long[] inputLongs, long[] key) {
        long[] outputLongs = new long[inputLongs.length];
        // The length must be a multiple of four; each group of four words is decrypted on its own
        // with the same key, as in ECB.
        for (int i = 0; i < inputLongs.length; i += 4) {
            long[] temp = decryptLongs(Arrays.copyOfRange(inputLongs, i, i + 4), key);
            for (int j = i; j < i + 4; j++) {
                outputLongs[j] = temp[j - i];
            }
        }
        return outputLongs;
    }

    public Cipher createAesCipher(long[] keyLongs) {
        try {
            String keyText = longsToString(keyLongs);
            byte[] keyBytes = keyText.getBytes("ISO-8859-1");
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/NOPADDING");
            // Mode 1 is Cipher.ENCRYPT_MODE; null is returned on any failure.
            cipher.init(1, key, ZERO_IV);
            return cipher;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public long[] base64ToLongs(String base64) throws UnsupportedEncodingException {
        String longString = base64DecodeToString(base64);
        long[] longs = stringToLongs(longString);
        return longs;
    }

    public long[] encryptBlocks(long[] inputLongs, long[] encryptionKey) {
        long[] outputLongs = new long[inputLongs.length];
        for (int i = 0; i < inputLongs.length; i += 4) {
            long[] temp = encryptLongs(Arrays.copyOfRange(inputLongs, i, i + 4), encryptionKey);
            for (int j = i; j < i + 4; j++) {
                outputLongs[j] = temp[j - i];
            }
        }
        return outputLongs;
    }

    // Skips the two-byte length prefix and reads the rest as an unsigned hex number
    public BigInteger mpiToBigInteger(String s) throws UnsupportedEncodingException {
        // The hex is read as unsigned, so the result is never negative.
        String digits = s.substring(2);
        String hex = toHex(digits);
        return new BigInteger(hex, 16);
    }

    public Cipher createCtrCipher(long[] password_aes) {
        String key = longsToUrlBase64(password_aes);

        // Round-trips the key words through url-safe base64 back to four bytes per word. At least
        // six words are needed, since words 4 and 5 are read.
        byte[] keyA = base64Decode(key);

        int[] nums = bytesToInts(keyA);
        // Words 0 to 3 form the AES key. Words 4 and 5 fill the first eight bytes of the counter
        // block, whose last eight start at zero.
        byte[] nonceA = intsToBytes(nums[0], nums[1], nums[2], nums[3]);
        byte[] ivA = intsToBytes(nums[4], nums[5], 0, 0);
        Cipher cipher = createCipher("AES", "AES/CTR/NoPadding", 1, ivA, nonceA);

        return cipher;
    }

    public final String base64DecodeToString(String s) throws UnsupportedEncodingException {
        byte[] decoded = base64Decode(s);
        return new String(decoded, "ISO-8859-1");
    }

    public final byte[] base64Decode(String base64Data) {
        // Restores padding dropped by url-safe encoding. The mask (2 - length*3) & 3 gives 0 for a
        // 22-char input, adding "=="; 1 for 23 chars, adding "="; and 2 for a multiple of four,
        // adding nothing.
        base64Data += "==".substring(2 - base64Data.length() * 3 & 3);
        // Maps '-' and '_' back to '+' and '/', and removes commas.
        base64Data = base64Data.replace("-", "+").replace("_", "/").replace(",", "");
        int lenA = (base64Data != null) ? base64Data.length() : 0;

        if (lenA == 0) {
            return new byte[0];
        }

        int n = 0;
        // Chars outside the alphabet are counted, so the length check and the byte count ignore
        // them; '=' counts as valid.
        for (int l = 0; l < lenA; l++) {
            if (DECODE_TABLE[base64Data.charAt(l)] < 0) {
                n++;
            }
        }

        // If the count of valid chars is not a multiple of four, the method returns null.
        if ((lenA - n) % 4 != 0) {
            return null;
        }

        int p = 0;
        // Walks back from the end over chars worth zero or less, counting only the '=' among them,
        // and stops at the first char with a positive value.
        for (int g = lenA; g > 1 && DECODE_TABLE[base64Data.charAt(--g)] <= 0; ) {
            if (base64Data.charAt(g) == '=') {
                p++;
            }
        }

        // For "QUI=", four valid chars give 24 bits, which is three bytes, less one pad: two
        // bytes.
        int j = ((lenA - n) * 6 >> 3) - p;
        byte[] data = new byte[j];

        for (int i = 0, t = 0; t < j; ) {
            int x = 0;
            for (int y = 0; y < 4; y++) {
                int c = DECODE_TABLE[base64Data.charAt(i++)];
                if (c >= 0) {
                    x |= c << (18 - y * 6);
                } else {
                    // An invalid char is skipped by retrying the same sextet with the next char.
                    y--;
                }
            }
            // "QUI=" yields sextets 16, 20, 8 and 0, so x is 0x414200 and the bytes written are
            // 0x41 and 0x42, "AB".
            data[t++] = (byte) (x >> 16);
            if (t < j) {
                data[t++] = (byte) (x >> 8);
                if (t < j) {
                    data[t++] = (byte) x;
                }
            }
        }

        return data;
    }

    public String toHex(String s) throws UnsupportedEncodingException {
        byte[] bytes = s.getBytes("ISO-8859-1");
        char[] hex_chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 255;
            // Upper-case digits, two per byte, high nibble first.
            hex_chars[i * 2] = HEX_CHARS[b >>> 4];
            hex_chars[i * 2 + 1] = HEX_CHARS[b & 15];
        }
        return new String(hex_chars);
    }

    public byte[] fromHex(String s) {
        int len = s.length();
        // An even length is assumed; each pair of digits becomes one byte, so "4142" gives 0x41
        // and 0x42.
        byte[] data = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }

        return data;
    }
}
