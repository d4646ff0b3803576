/*
 * Checks MegaCrypto and MegaAuthData round trips on fixed keys, with no network. The first test
 * encrypts a master key under a password key, signs in through DriveAuthHelper and then restores
 * from the saved keys. The second encrypts and decrypts node attributes, and the third decrypts a
 * counter-mode stream through DecryptingInputStream, mixing bulk and single-byte reads.
 */
package com.privilia.mobile.android.zerodrive.sync.mega;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.util.DriveAuthHelper;
import com.privilia.mobile.android.zerodrive.util.TaskFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MEGA key derivation and attribute encryption, on made-up keys, the way MegaSyncProvider uses them. */
@RunWith(RobolectricTestRunner.class)
public class MegaCryptoTest {

	@Test
	public void masterKeyFromLoginAndRestoreRoundTrip() throws Exception {
		MegaCrypto crypto = new MegaCrypto();
		long[] pwKey = crypto.passwordToKey("s3cret pass");
		long[] master = {0x11223344L, 0x55667788L, 0x0a0b0c0dL, 0x7f000001L};
		// k is the master key encrypted under the password key, in URL-safe Base64.
		String k = crypto.longsToUrlBase64(crypto.encryptBlocks(master, pwKey));

		// Login: the session derives the password key, sends the user hash and decrypts "k".
		Drive drive = TaskFactory.createDrive(17);
		drive.setRemoteId("ann@example.com");
		drive.setParentId("s3cret pass");
		// Builds the MegaAuthData from the drive's remote id and parent id and stores it as the
		// drive's tag; its decryptText must equal the user hash computed here.
		DriveAuthHelper.initAuthData(drive);
		MegaAuthData auth = (MegaAuthData) drive.getTag();
		assertEquals(crypto.hashPassword("ann@example.com", pwKey), auth.decryptText());
		auth.setEncryptedKey(k);
		auth.decryptKey();
		assertArrayEquals(master, auth.getDecryptedKey());

		// Restore from the stored password key and "k".
		MegaAuthData restored = new MegaAuthData();
		// Restoring takes auth's master key joined by joinLongs and passed through mimeCategory,
		// plus the encrypted key, and must give the same master key without signing in again.
		restored.initKeys(MegaSyncProvider.mimeCategory(MegaSyncProvider.joinLongs(auth.getMasterKey())),
				auth.getEncryptedKey());
		assertArrayEquals(master, restored.getDecryptedKey());

		// Changing the case of one letter in the password must change the user hash.
		assertNotEquals(crypto.hashPassword("ann@example.com", pwKey),
				crypto.hashPassword("ann@example.com", crypto.passwordToKey("s3cret pasS")));
	}

	@Test
	public void nodeAttributesRoundTrip() throws Exception {
		MegaCrypto crypto = new MegaCrypto();
		long[] nodeKey = {0x01020304L, 0x7a6b5c4dL, 0x00ff00ffL, 0x12345678L};
		String name = "Holiday photo with a rather long file name, 2026 (1).jpg";
		String attributes = "{\"n\": " + JSONObject.quote(name) + "}";

		// encryptTagged then URL-safe Base64; base64DecodeToString and decryptString undo both
		// steps.
		String a = crypto.urlSafeBase64(crypto.encryptTagged(attributes, nodeKey, "UTF-8"));
		String json = crypto.decryptString(crypto.base64DecodeToString(a), nodeKey, "UTF-8");

		assertEquals(name, new JSONObject(json).getString("n"));
	}

	@Test
	public void downloadStreamReadsSingleBytesAfterABulkRead() throws Exception {
		MegaCrypto crypto = new MegaCrypto();
		long[] fileKey = {0x01020304L, 0x7a6b5c4dL, 0x00ff00ffL, 0x12345678L, 0x0badf00dL, 0x600dcafeL};
		byte[] plain = new byte[6000];
		new Random(6000).nextBytes(plain);
		// Encryption and decryption each get a fresh cipher from the same six-long key, since a
		// counter-mode cipher's position advances as it is used.
		byte[] encrypted = crypto.createCtrCipher(fileKey).doFinal(plain);

		DecryptingInputStream in = new DecryptingInputStream(new ByteArrayInputStream(encrypted),
				crypto.createCtrCipher(fileKey));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] head = new byte[10];
		assertEquals(10, in.read(head));
		out.write(head);
		// After the 10-byte bulk read, read() must return byte 10 in the range 0 to 255, hence the
		// & 0xFF on the signed plain byte.
		int b = in.read();
		assertEquals(plain[10] & 0xFF, b);
		out.write(b);
		while ((b = in.read()) != -1) {
			out.write(b);
		}
		assertArrayEquals(plain, out.toByteArray());
	}
}
