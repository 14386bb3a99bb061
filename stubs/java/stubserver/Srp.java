// Stand-in for the firm's trading server, which can't be had here: the server side of the SRP
// password exchange that com.connection.auth2.AuthenticationMessageXYZ runs on the client
// (XDR messages of class 777; SHA-1; k = 3; the client trims leading zero bytes before hashing).
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

final class Srp {
    /** The 1024-bit group of RFC 5054 with g = 2; the client takes N and g from message 2. */
    static final BigInteger N = new BigInteger("EEAF0AB9ADB38DD69C33F80AFA8FC5E86072618775FF3C0B9EA2314C9C256576"
            + "D674DF7496EA81D3383B4813D692C6E0E0D5D8E250B98BE48E495C1D6089DAD15DC7D7B46154D6B6CE8EF4AD69B15D4982559B"
            + "297BCF1885C529F566660E57EC68EDBC3C05726CC02FD4CBF4976EAA9AFD5138FE8376435B9FC61D2FC0EB06E3", 16);
    static final BigInteger G = BigInteger.valueOf(2);
    static final BigInteger K = BigInteger.valueOf(3);
    static final int CLASS_ID = 777;
    static final SecureRandom RNG = new SecureRandom();

    private final String user;
    private final BigInteger salt;
    private final BigInteger verifier;
    private BigInteger a;
    private BigInteger b;
    private BigInteger key;
    private BigInteger m1;
    /** Null while the exchange runs, then whether the client proved the password. */
    Boolean passed;

    /** A null password makes a verifier no password matches, so an unknown user fails like a wrong password. */
    Srp(String user, String password) {
        this.user = user;
        salt = new BigInteger(64, RNG).setBit(63);
        byte[] inner = sha1(bytes(user + ":" + (password != null ? password : new BigInteger(130, RNG).toString(32))));
        verifier = G.modPow(new BigInteger(1, sha1(trim(salt), inner)), N);
    }

    /** The session key, once the client's A has come. */
    BigInteger key() {
        return key;
    }

    /** Answers one client message of the exchange (1 hello, 3 A, 5 M1) with the next server message (2, 4, 6). */
    byte[] answer(byte[] xdr) throws IOException {
        String[] f = parse(xdr);
        int id = Integer.parseInt(f[0]);
        if (id == 1) {
            return message(CLASS_ID, 2, N.toString(16), G.toString(16), "", "", "", "", "", "", "");
        }
        if (id == 3 && b == null) {
            a = new BigInteger(f[6], 16);
            if (a.mod(N).signum() == 0) {
                throw new IOException("SRP: A = 0 mod N");
            }
            b = new BigInteger(256, RNG);
            BigInteger bPub = K.multiply(verifier).add(G.modPow(b, N)).mod(N);
            BigInteger u = new BigInteger(1, sha1(trim(a), trim(bPub)));
            BigInteger s = a.multiply(verifier.modPow(u, N)).modPow(b, N);
            key = new BigInteger(1, sha1(trim(s)));
            byte[] hn = sha1(trim(N));
            byte[] hg = sha1(trim(G));
            for (int i = 0; i < hn.length; i++) {
                hn[i] ^= hg[i];
            }
            m1 = new BigInteger(1, sha1(hn, sha1(bytes(user)), trim(salt), trim(a), trim(bPub), trim(key)));
            return message(CLASS_ID, 4, "", "", "", salt.toString(16), "", bPub.toString(16), "", "", "");
        }
        if (id == 5 && m1 != null && passed == null) {
            passed = m1.equals(new BigInteger(f[8].isEmpty() ? "0" : f[8], 16));
            String m2 = passed ? new BigInteger(1, sha1(trim(a), trim(m1), trim(key))).toString(16) : "";
            return message(CLASS_ID, 6, "", "", "", "", "", "", "", m2, passed ? "PASSED" : "FAILED");
        }
        throw new IOException("SRP: unexpected message " + id);
    }

    /**
     * The single-step sign-on response to the challenge (t, rnd) that only the holder of this exchange's session key
     * gives, hash(hash(t . rnd) . key) as com.connection.auth2.SingleStepStDataHolder computes it; null before the key.
     */
    BigInteger signOnResponse(long t, long rnd) {
        byte[] part = sha1(trim(BigInteger.valueOf(t)), trim(BigInteger.valueOf(rnd)));
        return key == null ? null : new BigInteger(1, sha1(trim(new BigInteger(1, part)), trim(key)));
    }

    /** Fields after the header: message id, user, n, g, h, s, a, b, m1, m2, result. */
    private static String[] parse(byte[] xdr) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(xdr));
        in.readInt();
        if (in.readInt() != CLASS_ID) {
            throw new IOException("SRP: not an XYZ message");
        }
        return fields(xdr);
    }

    /**
     * Fields of an auth message (SRP's 776, the challenge classes 772 and 775) after its version, class and class
     * version: the message id, then its strings (user first).
     */
    static String[] fields(byte[] xdr) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(xdr));
        in.skipBytes(12);
        List<String> f = new ArrayList<>(List.of(String.valueOf(in.readInt())));
        while (in.available() >= 4) {
            byte[] s = new byte[in.readInt()];
            in.readFully(s);
            in.skipBytes((4 - s.length % 4) % 4);
            f.add(new String(s, StandardCharsets.US_ASCII));
        }
        return f.toArray(new String[0]);
    }

    /** A version 1 message of the class, as AuthenticationMessageXYZ.toByteArray lays it out: id, empty user, fields. */
    static byte[] message(int classId, int id, String... fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeInt(classId);
        out.writeInt(1);
        out.writeInt(id);
        out.writeInt(0);
        for (String s : fields) {
            byte[] v = bytes(s);
            out.writeInt(v.length);
            out.write(v);
            out.write(new byte[(4 - v.length % 4) % 4]);
        }
        return bytes.toByteArray();
    }

    /** As com.connection.auth2.Util.trim: the magnitude without leading zero bytes. */
    static byte[] trim(BigInteger v) {
        byte[] b = v.toByteArray();
        int st = 0;
        while (b.length > 1 && st < b.length && b[st] == 0) {
            st++;
        }
        return java.util.Arrays.copyOfRange(b, st, b.length);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    static byte[] sha1(byte[]... parts) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-1");
            for (byte[] p : parts) {
                d.update(p);
            }
            return d.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
