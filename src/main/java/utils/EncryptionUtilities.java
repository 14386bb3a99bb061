/*
 * Encrypts strings with KsmaCrypt, keyed by the bytes of Control's encryption seed, and returns
 * hex or Base64 text; decrypt accepts only the hex form.
 */
package utils;

import com.connection.util.KsmaCrypt;

import control.Control;

/**
 * Helper class that has encryption and decryption methods.
 */
public abstract class EncryptionUtilities {
    public static String encrypt(String st) {
        // getBytes uses the platform default charset, so encrypting and decrypting must run under
        // the same charset to derive the same key.
        byte[] bytes = KsmaCrypt.encrypt(st, Control.encryptionSeed().getBytes());
        return KsmaCrypt.bytesToHex(bytes);
    }

    public static String encrypt64(String st) {
        byte[] bytes = KsmaCrypt.encrypt(st, Control.encryptionSeed().getBytes());
        return new String(Base64.encode(bytes));
    }

    public static String decrypt(String cryptedMessage) {
        byte[] keypass = Control.encryptionSeed().getBytes();
        byte[] digest = KsmaCrypt.hexToBytes(cryptedMessage);
        return KsmaCrypt.decrypt(digest, keypass);
    }
}
