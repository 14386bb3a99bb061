/*
 * Checks PBKDF.pbkdf2 against the RFC 6070 HMAC-SHA1 vectors and against the JDK's
 * PBKDF2WithHmacSHA256 for an output that ends partway through a block. The helper keys a Mac with
 * the password, so pbkdf2 receives a ready PRF and writes the derived bytes into an array the
 * caller supplies.
 */
package AlvoVik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** PBKDF.pbkdf2 against RFC 6070 and the JDK's own PBKDF2. */
public class PBKDFTest {
    private static byte[] derive(String mac, String password, String salt, int iterations, int length) throws Exception {
        Mac prf = Mac.getInstance(mac);
        prf.init(new SecretKeySpec(password.getBytes(StandardCharsets.UTF_8), mac));
        byte[] out = new byte[length];
        // Output array and length are passed separately; here they are always equal.
        PBKDF.pbkdf2(prf, salt.getBytes(StandardCharsets.UTF_8), iterations, out, length);
        return out;
    }

    private static String hex(byte[] bytes) {
        // Zero-pads to two digits per byte, because BigInteger drops leading zeros; a 20-byte
        // result always gives 40 characters.
        return String.format("%0" + bytes.length * 2 + "x", new BigInteger(1, bytes));
    }

    @Test
    public void reproducesTheRfc6070Vectors() throws Exception {
        assertEquals("0c0420aeb2698345cf5eac70bf2d83c965ad8ee6", hex(derive("HmacSHA1", "password", "salt", 1, 20)));
        assertEquals("ea600e44311f192490414fa62d3027f05da0c066", hex(derive("HmacSHA1", "password", "salt", 2, 20)));
        assertEquals("4b26e5f19ecd8cad1b1bff6b7839d8b12183b633", hex(derive("HmacSHA1", "password", "salt", 4096, 20)));
        assertEquals("3d2eec4fe41c849b80c8d83662c0e44a8b291a964cf2f07038",
                hex(derive("HmacSHA1", "passwordPASSWORDpassword", "saltSALTsaltSALTsaltSALTsaltSALTsalt", 4096, 25)));
        // Embedded NULs check that password and salt are used by their full byte length, not cut
        // at the first zero.
        assertEquals("56fa6aa75548099dcc37d7f03425e0c3", hex(derive("HmacSHA1", "pass\0word", "sa\0lt", 4096, 16)));
    }

    /** A length that is not a whole number of blocks, with another PRF. */
    @Test
    public void matchesTheJdkPbkdf2ForAPartialLastBlock() throws Exception {
        // 45 bytes is one full 32-byte SHA-256 block plus 13 bytes of a second; PBEKeySpec takes
        // the length in bits, hence 45 * 8.
        byte[] expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec("pin-1234".toCharArray(), "user".getBytes(StandardCharsets.UTF_8), 1000, 45 * 8))
                .getEncoded();
        assertArrayEquals(expected, derive("HmacSHA256", "pin-1234", "user", 1000, 45));
    }
}
