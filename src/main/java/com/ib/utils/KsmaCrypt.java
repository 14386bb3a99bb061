/*
 * Byte cipher with hex helpers: encrypt keeps the low 8 bits of each char, prepends 4 random bytes
 * and chains each byte to the previous output byte by subtraction and an XOR with the key; decrypt
 * runs the chain backwards. The key needs at least 8 bytes, and the output is 4 bytes longer than
 * the input.
 */
package com.ib.utils;

import java.util.Random;

public abstract class KsmaCrypt {

    public static final Random RANDOM = new Random();

    public static byte[] encrypt(String data, byte[] key) {
        // key[7] seeds the chain for the first byte, and decrypt starts from the same value.
        byte c_in, b_in = key[7];
        byte[] inBytes = new byte[data.length()];

        for (int i = 0; i < data.length(); i++) {
            // Chars above 255 lose their high bits, so they do not survive a round trip.
            inBytes[i] = (byte) data.charAt(i);
        }
        inBytes = add4Bytes(inBytes);
        byte[] result = new byte[inBytes.length];
        for (int i = 0; i < inBytes.length; i++) {
            c_in = (byte) (inBytes[i] - b_in);
            b_in = (byte) (c_in ^ key[i % 8]);
            result[i] = b_in;
        }

        return result;
    }

    // main decryption method
    public static String decrypt(byte[] in8, byte[] key) {
        byte b_in, b_out, b_prev = key[7];
        StringBuffer result = new StringBuffer(in8.length * 2);
        for (int i = 0; i < in8.length; i++) {
            b_in = in8[i];
            b_out = (byte) (b_in ^ key[i % 8]);
            // b_prev is the previous ciphertext byte, matching b_in in encrypt, so each byte
            // decrypts without needing earlier plaintext.
            b_out = (byte) (b_out + b_prev);
            b_prev = b_in;
            result.append((char) (b_out & 0xff));
        }
        // drop the 4 random leading bytes added on encryption
        result.delete(0, 4);
        return result.toString();
    }

    // prepends 4 random bytes to the source before encryption
    public static byte[] add4Bytes(byte[] source) {

        byte[] dist = new byte[4];

        KsmaCrypt.nextBytes(dist);
        byte[] result = new byte[source.length + 4];
        System.arraycopy(dist, 0, result, 0, 4);
        System.arraycopy(source, 0, result, 4, source.length);
        return result;
    }

    public static void nextBytes(byte[] bytes) {

        int randInt, randByte;

        for (int i = 0, len = bytes.length; i < len; ) {
            // Each nextInt fills up to 4 bytes, lowest byte first.
            for (randInt = RANDOM.nextInt(), randByte = Math.min(len - i, 4);
                 randByte-- > 0; randInt >>= 8) {
                bytes[i++] = (byte) randInt;
            }
        }
    }

    public static byte[] hexToBytes(String sbytes) {
        if (sbytes == null) {
            return null;
        }
        if (sbytes.length() < 2) {
            return null;
        }
        // An odd length drops the last character; a non-hex pair throws NumberFormatException.
        byte[] result = new byte[sbytes.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(sbytes.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    public static String bytesToHex(byte[] bytes) {
        String result = null;
        if (bytes != null) {
            StringBuffer buf = new StringBuffer(bytes.length);
            for (int i = 0; i < bytes.length; i++) {
                // Pads values below 0x10, e.g. byte 10 becomes 0A.
                if ((bytes[i] & 0xff) < 0x10) {
                    buf.append('0');
                }
                buf.append(Integer.toHexString(bytes[i] & 0xff));
            }
            return buf.toString().toUpperCase();
        }
        return result;
    }
}
