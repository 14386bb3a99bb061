// Stand-in key server (see KeyServer): the server side of what the app's key module computes. SRP-6 with
// k = 3 over the key module's own group (its N, g = 2, SHA-1; numbers hashed as their bytes without
// leading zeros), the OCRA responses of RFC 6287, the HMACs that sign banking requests, and the RSA key
// with which the app encrypts its PIN and device id.
package keyserver;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Crypto {
    /** The group the key module's SRP client starts with; it insists on it */
    static final String N_HEX = "d4c7f8a2b32c11b8fba9581ec4ba4f1b04215642ef7355e37c0fc0443ef756ea2c6b8eeb755a1c723027663caa265ef785b8ff6a9b35227a52d86633dbdfca43";
    static final BigInteger N = new BigInteger(N_HEX, 16);
    static final BigInteger G = BigInteger.TWO;
    static final BigInteger K3 = BigInteger.valueOf(3);
    /** The OCRA suite of the key's responses: HMAC-SHA1, 8 digits, counter, numeric question, SHA-1 PIN hash */
    static final String SUITE = "OCRA-1:HOTP-SHA1-8:C-QN06-PSHA1";

    private static KeyPair rsa;

    private Crypto() {
    }

    static byte[] mag(BigInteger v) {
        return trim(v.toByteArray());
    }

    static byte[] trim(byte[] b) {
        int i = 0;
        while (i < b.length && b[i] == 0) i++;
        return java.util.Arrays.copyOfRange(b, i, b.length);
    }

    static byte[] sha1(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            for (byte[] p : parts) md.update(p);
            return md.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The hex (no leading zeros) of the SHA-1 of the parts, each without leading zero bytes */
    static String sha1Hex(byte[]... parts) {
        byte[][] trimmed = new byte[parts.length][];
        for (int i = 0; i < parts.length; i++) trimmed[i] = trim(parts[i]);
        return new BigInteger(1, sha1(trimmed)).toString(16);
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    // SRP

    static BigInteger x(BigInteger salt, String user, String password) {
        return new BigInteger(1, sha1(mag(salt), sha1(ascii(user + ":" + password))));
    }

    static BigInteger verifier(BigInteger salt, String user, String password) {
        return G.modPow(x(salt, user, password), N);
    }

    static BigInteger publicB(BigInteger b, BigInteger v) {
        return K3.multiply(v).add(G.modPow(b, N)).mod(N);
    }

    /** The session key K = H(S), S = (A v^u)^b, u = H(A | B) */
    static BigInteger sessionKey(BigInteger a, BigInteger bPub, BigInteger b, BigInteger v) {
        BigInteger u = new BigInteger(1, sha1(mag(a), mag(bPub)));
        BigInteger s = a.multiply(v.modPow(u, N)).mod(N).modPow(b, N);
        return new BigInteger(1, sha1(mag(s)));
    }

    /** M1 = H(H(N) xor H(g) | H(user) | salt | A | B | K) */
    static BigInteger m1(String user, BigInteger salt, BigInteger a, BigInteger bPub, BigInteger key) {
        byte[] hn = sha1(mag(N));
        byte[] hg = sha1(mag(G));
        for (int i = 0; i < hn.length; i++) hn[i] ^= hg[i];
        return new BigInteger(1, sha1(hn, sha1(ascii(user)), mag(salt), mag(a), mag(bPub), mag(key)));
    }

    /** M2 = H(A | M1 | K), as 40 hex digits */
    static String m2(BigInteger a, BigInteger m1, BigInteger key) {
        return String.format("%040x", new BigInteger(1, sha1(mag(a), mag(m1), mag(key))));
    }

    // OCRA and HMAC

    /** The OCRA key of an activation: H(hex of H(K) | device id) */
    static String ocraKey(BigInteger key, String deviceId) {
        return sha1Hex(ascii(sha1Hex(key.toByteArray())), ascii(deviceId));
    }

    static String pinHash(String pin) {
        return new BigInteger(1, sha1(ascii(pin))).toString(16).toUpperCase();
    }

    /** The RFC 6287 response of SUITE to a decimal challenge */
    static String ocra(String keyHex, long counter, String challenge, String pinHash) {
        String question = new BigInteger(challenge, 10).toString(16).toUpperCase();
        StringBuilder q = new StringBuilder(question);
        while (q.length() < 256) q.append('0');
        String data = String.format("%016x", counter) + q + String.format("%40s", pinHash).replace(' ', '0');
        byte[] suite = ascii(SUITE);
        byte[] rest = hex(data);
        byte[] msg = new byte[suite.length + 1 + rest.length];
        System.arraycopy(suite, 0, msg, 0, suite.length);
        System.arraycopy(rest, 0, msg, suite.length + 1, rest.length);
        byte[] h = mac("HmacSHA1", hex(keyHex), msg);
        int off = h[h.length - 1] & 0xf;
        int bin = ((h[off] & 0x7f) << 24) | ((h[off + 1] & 0xff) << 16) | ((h[off + 2] & 0xff) << 8) | (h[off + 3] & 0xff);
        return String.format("%08d", bin % 100_000_000);
    }

    /** The HMAC-SHA256 (lower-case hex) with which the key signs a request's data; leading zeros of the data go */
    static String hmac(String keyHex, String data) {
        String trimmed = data.replaceFirst("^0+", "");
        byte[] h = mac("HmacSHA256", mag(new BigInteger(keyHex, 16)), trimmed.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte x : h) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static byte[] mac(String algo, byte[] key, byte[] msg) {
        try {
            Mac m = Mac.getInstance(algo);
            m.init(new SecretKeySpec(key, algo));
            return m.doFinal(msg);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hex(String s) {
        if (s.length() % 2 != 0) s = "0" + s;
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    // RSA

    static synchronized KeyPair rsa() {
        if (rsa == null) {
            try {
                KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
                gen.initialize(1024, KeyServer.RNG);
                rsa = gen.generateKeyPair();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return rsa;
    }

    static RSAPublicKey publicKey() {
        return (RSAPublicKey) rsa().getPublic();
    }

    /** What the app encrypted with the public key (PKCS#1, the text left-padded with zero bytes) */
    static String decrypt(String hexCipher) {
        try {
            int len = (publicKey().getModulus().bitLength() + 7) / 8;
            byte[] c = mag(new BigInteger(hexCipher, 16));
            byte[] block = new byte[len];
            System.arraycopy(c, 0, block, len - c.length, c.length);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, rsa().getPrivate());
            return new String(trim(cipher.doFinal(block)), StandardCharsets.US_ASCII);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }
}
