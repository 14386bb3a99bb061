/*
 * Checks the SRP client helpers of ProtocolUtilWeb with the RFC 5054 1024-bit group, salt,
 * credentials and private values. The first test compares x and A with the published values. The
 * second rebuilds the server side here (verifier, B, u, shared secret, K, M1, M2), expects the
 * helpers to return the same K, M1 and M2, and expects verifyM2 to accept only the matching server
 * proof.
 */
package AlvoVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;

/**
 * The SRP client of ProtocolUtilWeb, called as the key's activation calls it: x and A against RFC 5054
 * Appendix B; K, M1 and M2 against the server side of SRP-6 (k = 3) worked out here with BigInteger.
 */
public class SRPTest {
    private static final String N = "EEAF0AB9ADB38DD69C33F80AFA8FC5E86072618775FF3C0B9EA2314C9C256576D674DF7496EA81D3"
            + "383B4813D692C6E0E0D5D8E250B98BE48E495C1D6089DAD15DC7D7B46154D6B6CE8EF4AD69B15D4982559B297BCF1885C529F566"
            + "660E57EC68EDBC3C05726CC02FD4CBF4976EAA9AFD5138FE8376435B9FC61D2FC0EB06E3";
    private static final String SALT = "BEB25379D1A8581EB5A727673A2441EE";
    private static final BigInteger A_PRIVATE = new BigInteger("60975527035CF2AD1989806F0407210BC81EDC04E2762A56AFD529DDDA2D4393", 16);
    private static final BigInteger B_PRIVATE = new BigInteger("E487CB59D31AC550471E81F00F6928E01DDA08E974A004F49E61F5D105284D20", 16);
    private static final String A_PUBLIC = "61D5E490F6F1B79547B0704C436F523DD0E560F0C64115BB72557EC44352E8903211C04692272D8B"
            + "2D1A5358A2CF1B6E0BFCF99F921530EC8E39356179EAE45E42BA92AEACED825171E1E8B9AF6D9C03E1327F44BE087EF06530E69F"
            + "66615261EEF54073CA11CF5858F0EDFDFE15EFEAB349EF5D76988A3672FAC47B0769447B";
    private static final String X = "94B7555AABE9127CC58CCF4993DB6CF84D16C124";

    /**
     * Unsigned big-endian magnitude without the zero sign byte, so the hashes below see the same
     * bytes the client hashes; zero becomes an empty array.
     */
    private static byte[] mag(BigInteger v) {
        byte[] b = v.toByteArray();
        return b[0] == 0 ? java.util.Arrays.copyOfRange(b, 1, b.length) : b;
    }

    private static byte[] sha1(byte[]... parts) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        for (byte[] p : parts) md.update(p);
        return md.digest();
    }

    @Test
    public void derivesXAndAAsInRfc5054() throws Exception {
        byte[] salt = mag(new BigInteger(SALT, 16));
        assertEquals(new BigInteger(X, 16), new BigInteger(1, ProtocolUtilWeb.computeX(salt, "alice", "password123")));
        // generateA takes g and N as hex text and returns A as lowercase hex, hence toLowerCase.
        assertEquals(A_PUBLIC.toLowerCase(), ProtocolUtilWeb.generateA(A_PRIVATE, "2", N));
    }

    @Test
    public void sessionKeyAndProofsAgreeWithTheServer() throws Exception {
        BigInteger n = new BigInteger(N, 16), g = BigInteger.valueOf(2), a = new BigInteger(A_PUBLIC, 16);
        BigInteger v = g.modPow(new BigInteger(X, 16), n);
        // B = k·v + g^b mod N with the SRP-6 multiplier k = 3.
        BigInteger b = v.multiply(BigInteger.valueOf(3)).add(g.modPow(B_PRIVATE, n)).mod(n);
        // u = SHA-1(A | B) over unpadded magnitudes; the client must hash them the same way for K
        // to agree.
        BigInteger u = new BigInteger(1, sha1(mag(a), mag(b)));
        // Server's shared secret S = (A·v^u)^b mod N, and K = SHA-1(S).
        BigInteger k = new BigInteger(1, sha1(mag(a.multiply(v.modPow(u, n)).modPow(B_PRIVATE, n))));
        byte[] hnXorHg = sha1(mag(n));
        byte[] hg = sha1(mag(g));
        for (int i = 0; i < hg.length; i++) hnXorHg[i] ^= hg[i];
        // M1 = SHA-1(H(N) xor H(g) | H(user) | salt | A | B | K).
        BigInteger m1 = new BigInteger(1, sha1(hnXorHg, sha1("alice".getBytes(StandardCharsets.US_ASCII)),
                mag(new BigInteger(SALT, 16)), mag(a), mag(b), mag(k)));
        // M2 = SHA-1(A | M1 | K), the proof the server sends back.
        BigInteger m2 = new BigInteger(1, sha1(mag(a), mag(m1), mag(k)));

        // argument order as in IBKeyActivate.srpComplete
        String aPriv = A_PRIVATE.toString(16), aPub = a.toString(16), bPub = b.toString(16);
        assertEquals(k, ProtocolUtilWeb.generateK("alice", "password123", aPriv, aPub, SALT, N, "2", bPub, "SHA-1"));
        assertEquals(m1, ProtocolUtilWeb.generateM1("alice", "password123", aPriv, aPub, SALT, N, "2", bPub, "SHA-1", null));
        assertEquals(m2, ProtocolUtilWeb.generateM2(aPub, k, m1, "SHA-1", null));
        // The server proof as 40 zero-padded hex digits, the width of a SHA-1 digest.
        String serverM2 = String.format("%040x", m2);
        assertTrue(ProtocolUtilWeb.verifyM2(serverM2, aPub, k, m1, "SHA-1", null));
        // A proof one greater must be rejected.
        assertFalse(ProtocolUtilWeb.verifyM2(String.format("%040x", m2.add(BigInteger.ONE)), aPub, k, m1, "SHA-1", null));
    }
}
