/*
 * Static byte-array helpers for RSA public keys, message digests, hex conversion, XOR and zero
 * handling. getHashForAlgo strips leading zero bytes before hashing, and OCRAcalculateIBTK chains
 * several helpers into a SHA-1 value derived from key data and a PIN. The only shared state is the
 * constant hex digit table.
 */
package AlvoVik;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

public abstract class CipherUtilitiesWeb {
    public final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Builds an RSA public key from its modulus and public exponent through the platform
     * KeyFactory.
     */
    public static PublicKey generatePublicKeyFromModAndExp(BigInteger modulus, BigInteger publicExponent) throws NoSuchAlgorithmException, InvalidKeySpecException {
        RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, publicExponent);

        KeyFactory factory = KeyFactory.getInstance("RSA");
        return factory.generatePublic(spec);
    }

    /**
     * Leading zero bytes are trimmed before hashing, so {0, 1} and {1} produce the same digest. An
     * unknown algorithm name is rethrown unchecked through sneakyThrow.
     */
    public static byte[] getHashForAlgo(final String algorithm, final byte[] extendedPayload) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(trim(extendedPayload));
            return md.digest();
        } catch (final NoSuchAlgorithmException nsae) {
            throw sneakyThrow(nsae);
        }
    }

    /**
     * Trims leading 0s from a given byte array.
     * @param array
     * @return {@code array}, with leading 0 bytes trimmed
     */
    public static byte[] trim(final byte[] array) {
        // Empty input, or input without a leading zero, is returned as the same array instead of a
        // copy.
        if (array.length == 0 || array[0] != 0) {
            return array;
        }
        int i;
        for (i = 1; i < array.length; i++) {
            if (array[i] != 0)
                break;
        }
        // i is now the index of the first non-zero byte. For {0, 0, 5}, i is 2 and rv is {5}. An
        // all-zero array leaves i equal to its length and yields an empty array.
        final byte[] rv = new byte[array.length - i];
        System.arraycopy(array, i, rv, 0, rv.length);

        return rv;
    }

    // Pad to normal block size with zeros at the beginning.
    public static byte[] pad(final byte[] array) {
        // Lengths that are already a multiple of 16, including 0, return the same array unchanged.
        if (array.length % 16 == 0) {
            return array;
        }
        int blockSize = 16;
        // For a 20-byte input, 16 - 4 + 20 = 32, so the data is copied to indexes 12 to 31 and
        // indexes 0 to 11 hold zeros.
        int expectedSize = blockSize - (array.length % 16) + array.length;
        int targetIndex = expectedSize - array.length;
        byte[] result = new byte[expectedSize];
        for (int i = 0; i < array.length; i++, targetIndex++) {
            result[targetIndex] = array[i];
        }
        for (int i = expectedSize - array.length - 1; i > -1; i--) {
            result[i] = 0;
        }
        return result;
    }

    /**
     * Both operands must be at least size bytes long, or the loop throws
     * ArrayIndexOutOfBoundsException.
     */
    public static byte[] xor(byte[] leftOperant, byte[] rightOperant, int size) {
        byte[] res = new byte[size];
        for (int i = 0; i < size; i++) {
            res[i] = (byte) (leftOperant[i] ^ rightOperant[i]);
        }
        return res;
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF stops a negative byte from sign-extending. Byte -1 gives 255,
            // which is written as "FF" and then lowercased to "ff".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars).toLowerCase();
    }

    public static String OCRAcalculateIBTK(String kData, final String pin) {
        // Concatenates the srpTrim'd key data and the hex form of the PIN, parses the result as
        // one hex number, drops leading zero bytes, hashes it with SHA-1 and applies srpTrim to
        // the digest.
        return ProtocolUtilWeb.srpTrim(ProtocolUtilWeb.messageDigestFromBytes("SHA-1", new byte[][]{CipherUtilitiesWeb.trim(CipherUtilitiesWeb.OCRAhexToBytes(ProtocolUtilWeb.srpTrim(kData)+ProtocolUtilWeb.srpTrim(CipherUtilitiesWeb.OCRAstringToHex(pin))))}));
    }

    public static String OCRAstringToHex(String sData) {
        // Reads the UTF-8 bytes as a positive number and prints it in hex, zero-padded to at least
        // 40 digits. "A" becomes 38 zeros followed by "41".
        return String.format( "%040x", new BigInteger( 1, sData.getBytes( StandardCharsets.UTF_8 ) ));
    }

    public static byte[] OCRAhexToBytes(String hex) {
        // toByteArray uses two's complement, so "ff" gives {0x00, 0xFF}. The sign byte is later
        // removed by trim.
        return new BigInteger(hex, 16).toByteArray();
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
