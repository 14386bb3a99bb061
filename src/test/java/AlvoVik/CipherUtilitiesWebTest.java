/*
 * Checks CipherUtilitiesWeb's byte helpers and hashing, and ProtocolUtilWeb's AES and RSA helpers,
 * against fixed digests or against the JDK's own javax.crypto ciphers doing the opposite
 * direction. The AES helpers get a dynamic-proxy IPlatformAccessor that implements only URL-safe
 * Base64, so any other accessor call they make answers null or false.
 */
package AlvoVik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The key's cipher utilities (CipherUtilitiesWeb and the AES/RSA helpers of ProtocolUtilWeb) against javax.crypto. */
public class CipherUtilitiesWebTest {
    /** Accessor that only does URL-safe Base64; everything else answers null/false. */
    private static final IPlatformAccessor BASE64 = (IPlatformAccessor) Proxy.newProxyInstance(
            IPlatformAccessor.class.getClassLoader(), new Class<?>[] {IPlatformAccessor.class}, (p, m, args) -> {
                // Dispatches on the method name alone; a boolean-returning method must get
                // Boolean.FALSE, because a proxy that returns null for a primitive boolean throws
                // NullPointerException.
                switch (m.getName()) {
                    case "encodeBase64URLSafe": return Base64.getUrlEncoder().encodeToString((byte[]) args[0]);
                    case "decodeBase64URLSafe": return Base64.getUrlDecoder().decode((String) args[0]);
                    default: return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }
            });

    private static byte[] sha256(String s) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void trimsLeadingZerosPadsToBlocksAndXors() {
        // trim drops only leading zero bytes: {0,0,5,0} keeps its trailing zero, and an input of
        // zeros alone becomes empty.
        assertArrayEquals(new byte[] {5, 0}, CipherUtilitiesWeb.trim(new byte[] {0, 0, 5, 0}));
        assertArrayEquals(new byte[0], CipherUtilitiesWeb.trim(new byte[] {0, 0}));
        byte[] twenty = new byte[20];
        Arrays.fill(twenty, (byte) 7);
        // pad left-pads with zeros to a multiple of 16: 20 bytes become 32 with 12 zeros in front,
        // while 16 bytes stay 16.
        byte[] padded = CipherUtilitiesWeb.pad(twenty);
        assertEquals(32, padded.length);
        assertArrayEquals(new byte[12], Arrays.copyOf(padded, 12));
        assertArrayEquals(twenty, Arrays.copyOfRange(padded, 12, 32));
        assertEquals(16, CipherUtilitiesWeb.pad(new byte[16]).length);
        // Only the first n bytes, n being the third argument, are combined: 0xFF^0x0F = 0xF0 and
        // 0x0F^0 = 0x0F, and the third pair is left out.
        assertArrayEquals(new byte[] {(byte) 0xF0, 0x0F}, CipherUtilitiesWeb.xor(new byte[] {(byte) 0xFF, 0x0F, 1}, new byte[] {0x0F, 0, 2}, 2));
        // Two lowercase digits per byte, keeping the leading zero of 0x0A.
        assertEquals("0aff", CipherUtilitiesWeb.bytesToHex(new byte[] {0x0A, (byte) 0xFF}));
    }

    /** Expected digests computed outside Java: SHA-1 of 05 00, and SHA-1 of 12ab31323334 (challenge, then "1234" in hex). */
    @Test
    public void hashesTheTrimmedPayloadAndTheIbtk() {
        // The input has two leading zero bytes, so matching the digest of 05 00 shows that
        // getHashForAlgo trims before hashing.
        assertEquals("6b91749ecea9f52797d5d7575432f93da98ed9b6",
                CipherUtilitiesWeb.bytesToHex(CipherUtilitiesWeb.getHashForAlgo("SHA-1", new byte[] {0, 0, 5, 0})));
        // The challenge "0012ab" loses its leading zero byte before the PIN part is appended, as
        // the expected digest of 12ab... shows.
        assertEquals("33f4dc96a7179eef4888e3a490a6ecb1ff640cae", CipherUtilitiesWeb.OCRAcalculateIBTK("0012ab", "1234"));
    }

    @Test
    public void aesGcmAndCbcUseSha256OfKeyAndSalt() throws Exception {
        // Key and IV are rebuilt here on their own: the first 16 bytes of SHA-256 of the key text
        // and of the salt. Any difference makes the decryption below fail.
        SecretKeySpec key = new SecretKeySpec(sha256("stretched"), 0, 16, "AES");
        byte[] iv = Arrays.copyOf(sha256("salt-1"), 16);

        String sealed = ProtocolUtilWeb.getAESEncryptedValue("stretched", "{\"k\":1}", "salt-1", BASE64);
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag; GCM decryption throws AEADBadTagException if the key, IV or ciphertext
        // differ.
        gcm.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        assertEquals("{\"k\":1}", new String(gcm.doFinal(Base64.getUrlDecoder().decode(sealed)), StandardCharsets.UTF_8));
        // A null key gives null rather than an exception.
        assertNull(ProtocolUtilWeb.getAESEncryptedValue(null, "x", "salt-1", BASE64));

        gcm.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        String gcmText = Base64.getUrlEncoder().encodeToString(gcm.doFinal("file A".getBytes(StandardCharsets.UTF_8)));
        // With 2 as the fourth argument the helper reads GCM text; with null, below, it reads CBC
        // text with PKCS5 padding.
        assertEquals("file A", ProtocolUtilWeb.getDecryptedAESValueForFile("stretched", "salt-1", gcmText, 2, BASE64));

        Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cbc.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        String cbcText = Base64.getUrlEncoder().encodeToString(cbc.doFinal("file B".getBytes(StandardCharsets.UTF_8)));
        assertEquals("file B", ProtocolUtilWeb.getDecryptedAESValueForFile("stretched", "salt-1", cbcText, null, BASE64));
    }

    /** RSA/PKCS#1 under the given modulus and exponent, of the value zero-padded to 16 bytes. */
    @Test
    public void rsaEncryptsThePaddedValueForTheServerKey() throws Exception {
        // A new key pair each run makes the ciphertext differ every time, so only the decrypted
        // value is compared.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        KeyPair pair = gen.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
        String hex = ProtocolUtilWeb.encryptWithModulusAndExponent("secret", pub.getModulus(), pub.getPublicExponent());

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        // Drops the zero sign byte that toByteArray adds when the top bit is set, so the block is
        // not one byte longer than the modulus.
        byte[] sealed = new java.math.BigInteger(hex, 16).toByteArray();
        byte[] plain = rsa.doFinal(sealed[0] == 0 ? Arrays.copyOfRange(sealed, 1, sealed.length) : sealed);
        byte[] expected = new byte[16];
        // Expected plaintext is the value right-aligned in 16 bytes: 10 zero bytes, then its 6
        // ASCII bytes.
        System.arraycopy("secret".getBytes(StandardCharsets.US_ASCII), 0, expected, 10, 6);
        assertArrayEquals(expected, plain);
    }
}
