// Stand-in for the firm's trading server, which can't be had here: read-only access ("express login"). Once a login
// has authenticated, the server says so ("A" with 7186 auth_data_flag AUTH_COMPLETED) and the app's acknowledgement
// names the tokens to publish (7079); the server publishes the permanent one (4), the read-only key, derived from the
// session key as com.connection.auth2 derives it: the SHA-1 of the trimmed number of the device's hardware info
// ("uid|mac", from the login's stats info) and of the trimmed key. The app's "E" request publishes it too; its reply
// gives the user's pc, under which the app stores the key (AUTH_PARAMS sends the pc as well). A later login with the
// key (login mask 2) answers the challenge of class 772 (AuthenticationMessageST: 1 start, 2 challenge, 3 SHA-1 of
// challenge and key, 4 PASSED or FAILED) and is a read-only session; a login with a partner sign-in's key (SignInKey)
// answers the same challenge. Soft tokens (4's sibling 2, a reconnect without the password) are not kept: a reconnect
// logs in again, with the read-only key if the app holds it.
package stubserver;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

final class ReadOnlyAccess {
    static final int CLASS_ID = 772;
    /** "A" 7186: base64 of the flag mask with bit 0, AUTH_COMPLETED */
    static final String AUTH_COMPLETED = "AQ==";
    /** The key of the stats info's coding: Control.encryptionSeed() */
    private static final byte[] STATS_KEY = "SEED_PLACEHOLDER".getBytes(StandardCharsets.US_ASCII);

    private final BigInteger token;
    private BigInteger challenge;
    /** Null while the exchange runs, then whether the app proved the token. */
    Boolean passed;

    ReadOnlyAccess(BigInteger token) {
        this.token = token;
    }

    /** The read-only key (the permanent token) derived from the session key for the device. */
    static BigInteger key(BigInteger sessionKey, String hardwareInfo) {
        BigInteger suffix = new BigInteger(1, hardwareInfo.getBytes(StandardCharsets.US_ASCII));
        return new BigInteger(1, Srp.sha1(Srp.trim(suffix), Srp.trim(sessionKey)));
    }

    /**
     * The device's hardware info from the login's stats info (7701): "$" and the base64 of its "key=value;" list coded
     * as the app codes it (EncodedString64Tag, KsmaCrypt: 4 random bytes first, each byte less the coded one before it,
     * xor the key); "u" the device's uid, "m" its MAC address.
     */
    static String hardwareInfo(String stats) {
        if (stats == null || !stats.startsWith("$")) {
            return null;
        }
        byte[] in = Base64.getMimeDecoder().decode(stats.substring(1));
        StringBuilder text = new StringBuilder();
        byte prev = STATS_KEY[7];
        for (int i = 0; i < in.length; i++) {
            text.append((char) (byte) ((in[i] ^ STATS_KEY[i % 8]) + prev));
            prev = in[i];
        }
        String uid = null, mac = null;
        for (String field : text.substring(Math.min(4, text.length())).split(";")) {
            uid = field.startsWith("u=") ? field.substring(2) : uid;
            mac = field.startsWith("m=") ? field.substring(2) : mac;
        }
        return uid != null && mac != null ? uid + "|" + mac : null;
    }

    /** Answers the app's start (1) with a challenge (2) and its response (3) with the result (4). */
    byte[] answer(byte[] xdr) throws IOException {
        String[] f = Srp.fields(xdr);
        int id = Integer.parseInt(f[0]);
        if (id == 1 && challenge == null) {
            challenge = new BigInteger(128, Srp.RNG).setBit(127);
            return Srp.message(CLASS_ID, 2, challenge.toString(16), "", "");
        }
        if (id == 3 && challenge != null && passed == null) {
            BigInteger expected = new BigInteger(1, Srp.sha1(Srp.trim(challenge), Srp.trim(token)));
            passed = f[3].matches("[0-9a-fA-F]+") && expected.equals(new BigInteger(f[3], 16));
            return Srp.message(CLASS_ID, 4, "", "", passed ? "PASSED" : "FAILED");
        }
        throw new IOException("read-only login: unexpected message " + id);
    }
}
