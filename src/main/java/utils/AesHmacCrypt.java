/*
 * Turns strings into URL-safe Base64 tokens holding an HMAC-SHA256 tag followed by AES ciphertext,
 * and turns such tokens back into strings. Both keys come from hashing text seeds with SHA-256 in
 * generateKey. The no-seed overloads take the AES seed from Control and the HMAC seed from the
 * device uid, so a token decrypts only with the same two seeds that made it. decrypt checks the
 * tag before running the cipher. Both directions log when they take longer than
 * ENCRYPT_TIME_THRESHOLD, and the Base64 helpers use the same unpadded, unwrapped URL-safe flags
 * as the token format.
 */
package utils;

import com.connection.util.BaseUtils;

import control.Control;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public abstract class AesHmacCrypt {
	
	/**
	 * Encryption time threshold in nanoseconds.
	 */
	public static final long ENCRYPT_TIME_THRESHOLD = TimeUnit.MILLISECONDS.toNanos(500);

	/**
	 * Goes text to UTF-8 bytes to Base64 and back to a string, e.g. "hi" gives "aGk" because
	 * padding is dropped.
	 */
	public static String encodeToBase64Only(String data) throws UnsupportedEncodingException {
		byte encodedData[] = data.getBytes("UTF-8");

		return new String(encodeToBase64Only(encodedData), "UTF-8");
	}

	public static byte[] encodeToBase64Only(byte[] data) {
		return android.util.Base64.encode(data, android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
	}

	public static String decodeFromBase64Only(String data) throws UnsupportedEncodingException {
		byte encodedData[] = data.getBytes("UTF-8");

		return new String(decodeFromBase64Only(encodedData), "UTF-8");
	}

	public static byte[] decodeFromBase64Only(byte[] data) {
		return android.util.Base64.decode(data, android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
	}
	
	/**
	 * Encrypt the letter using the seeds for generating AES and HMAC keys. 
	 * 
	 * @param letter - to be encrypted
	 */	
	public static String encrypt(String letter) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// Both seeds are read on every call, so decrypting needs the same Control seed and device
		// uid or the tag check fails.
		return encrypt(letter, aesSeed(), hmacSeed());
	}	

	public static String decrypt(String letter) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		return decrypt(letter, aesSeed(), hmacSeed());
	}

	public static String encrypt(String letter, String aesSeed, String hmacSeed) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		
		long startTime = System.nanoTime();

		// A cipher named only "AES" leaves mode and padding to the provider default; decrypt asks
		// for the same name so both sides agree.
		SecretKeySpec sksEncryProtect = new SecretKeySpec(generateKey(aesSeed), "AES");
		Cipher encrycipher = Cipher.getInstance("AES");
		encrycipher.init(Cipher.ENCRYPT_MODE, sksEncryProtect);
		byte[] encryptedData = encrycipher.doFinal(letter.getBytes("UTF-8"));

		// The tag covers the ciphertext rather than the plain text, so decrypt can reject a token
		// without decrypting it.
		SecretKeySpec sksHmacProtect = new SecretKeySpec(generateKey(hmacSeed), "HMACSHA256");
		Mac mac = Mac.getInstance("HMACSHA256");
		mac.init(sksHmacProtect);
		byte[] hmac = mac.doFinal(encryptedData);

		// The layout is tag then ciphertext, and the tag is always 32 bytes of SHA-256 output,
		// which is the fixed offset decrypt splits on.
		byte[] hmacEncryptedData = new byte[hmac.length + encryptedData.length];
		System.arraycopy(hmac, 0, hmacEncryptedData, 0, hmac.length);
		System.arraycopy(encryptedData, 0, hmacEncryptedData, hmac.length, encryptedData.length);

		String result = new String(android.util.Base64.encode(hmacEncryptedData, android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP));

		long finish = System.nanoTime();
		long elapsed = finish - startTime;

		// The threshold is 500,000,000 ns; a slower call is only logged, and the result is still
		// returned.
		if (elapsed > ENCRYPT_TIME_THRESHOLD) {
			S.log("AesHmacCrypt.encrypt took " + elapsed + "ns", true);
		}

		return result;
	}

	public static String decrypt(String letter, String aesSeed, String hmacSeed) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		long startTime = System.nanoTime();

		byte[] base64DecodedData = android.util.Base64.decode(letter, android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
		// copyOfRange pads past the end with zeros, but the next line throws
		// IllegalArgumentException when fewer than 32 bytes decode, since its start would exceed
		// its end.
		byte[] inputHmac = Arrays.copyOfRange(base64DecodedData, 0, 32);
		byte[] encryptedData = Arrays.copyOfRange(base64DecodedData, 32, base64DecodedData.length);

		SecretKeySpec sksHmacProtect = new SecretKeySpec(generateKey(hmacSeed), "HMACSHA256");
		Mac mac = Mac.getInstance("HMACSHA256");
		mac.init(sksHmacProtect);
		byte[] hmac = mac.doFinal(encryptedData);

		// A wrong HMAC seed or altered data throws InvalidKeyException here, before the AES key is
		// derived.
		if (!Arrays.equals(inputHmac, hmac)) {
			throw new InvalidKeyException("HMAC signatures does not match!");
		}

		SecretKeySpec sksEncryProtect = new SecretKeySpec(generateKey(aesSeed), "AES");
		Cipher decryptcipher = Cipher.getInstance("AES");
		decryptcipher.init(Cipher.DECRYPT_MODE, sksEncryProtect);
		byte[] decryptedData = decryptcipher.doFinal(encryptedData);

		long finish = System.nanoTime();
		long elapsed = finish - startTime;

		if (elapsed > ENCRYPT_TIME_THRESHOLD) {
			S.log("AesHmacCrypt.decrypt took " + elapsed + "ns", true);
		}

		return new String(decryptedData, "UTF-8");
	}

	/**
	 * Any seed yields a 32-byte digest, used both as an AES-256 key and as an HMAC key, and the
	 * same seed always yields the same key.
	 */
	public static byte[] generateKey(String seed) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
		if (BaseUtils.isNull(seed)) {
			throw new InvalidKeyException("AES or HMAC seed is empty!");
		}

		MessageDigest md = MessageDigest.getInstance("SHA-256");

		byte[] seedBytes = seed.getBytes("UTF-8");

		md.update(seedBytes, 0, seedBytes.length);

		return md.digest();
	}

	public static String hmacSeed() {
		return BaseDeviceInfo.instance().uid();
	}

	public static String aesSeed() {
		return Control.encryptionSeed();
	}

}
