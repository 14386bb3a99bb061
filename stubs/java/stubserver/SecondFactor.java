// Stand-in for the firm's trading server, which can't be had here: the second factor of a login. A user's devices
// (the data file's "device" lines) are offered in the login's AUTH_PARAMS token list; after the password the chosen
// device is asked a challenge in the challenge/response exchange of class 775 that
// com.connection.auth2.AuthenticationMessageSWCR runs on the client (1 start with the device's subtype, 2 challenge,
// 3 response, 4 PASSED or FAILED). The response is checked by OCRA (RFC 6287) with the device's key, counter and PIN,
// the suite the app's key module (AlvoVik.IBKeyCore) answers with.
package stubserver;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class SecondFactor {
    static final int CLASS_ID = 775;
    static final String SUITE = "OCRA-1:HOTP-SHA1-8:C-QN06-PSHA1";

    /** "device USER TOKEN KEY PIN": a token such as 5.1 or 5.2a (5 = challenge/response, then the subtype). */
    static final class Device {
        final String token, key, pin;
        long counter;

        Device(String[] w) {
            token = w[2];
            key = w[3];
            pin = w[4];
        }
    }

    private final List<Device> devices;
    private Device device;
    private String challenge;
    /** Null while the exchange runs, then whether the device's response was right. */
    Boolean passed;

    SecondFactor(List<Device> devices) {
        this.devices = devices;
    }

    /** The tokens of the AUTH_PARAMS list, comma-separated; empty for a user without devices. */
    static String tokens(List<Device> devices) {
        return String.join(",", devices.stream().map(d -> d.token).toList());
    }

    static boolean isMessage(byte[] xdr, int classId) {
        return xdr.length >= 8 && ByteBuffer.wrap(xdr).getInt(4) == classId;
    }

    /** Answers the client's start (1) with a challenge (2) and its response (3) with the result (4). */
    byte[] answer(byte[] xdr) throws IOException {
        String[] f = Srp.fields(xdr);
        int id = Integer.parseInt(f[0]);
        if (id == 1 && device == null) {
            String token = f.length < 6 || f[5].isEmpty() ? "5" : "5." + f[5];
            device = devices.stream().filter(d -> d.token.equals(token) || token.equals("5")).findFirst()
                    .orElseThrow(() -> new IOException("no device " + token));
            challenge = String.valueOf(100000 + Srp.RNG.nextInt(900000));
            return Srp.message(CLASS_ID, 2, challenge, "", "");
        }
        if (id == 3 && device != null && passed == null) {
            passed = ocra(device.key, device.counter, challenge, device.pin).equals(f[3]);
            if (passed) {
                device.counter++;
            }
            return Srp.message(CLASS_ID, 4, "", "", passed ? "PASSED" : "FAILED");
        }
        throw new IOException("second factor: unexpected message " + id);
    }

    /** OCRA of RFC 6287 for SUITE: HMAC-SHA1 over the suite, 0, counter C, numeric question Q and PIN hash P. */
    static String ocra(String keyHex, long counter, String challenge, String pin) {
        try {
            String q = new BigInteger(challenge).toString(16);
            ByteBuffer data = ByteBuffer.allocate(SUITE.length() + 1 + 8 + 128 + 20);
            data.put(SUITE.getBytes(StandardCharsets.US_ASCII)).put((byte) 0).putLong(counter)
                    .put(HexFormat.of().parseHex((q + "0".repeat(256)).substring(0, 256)))
                    .put(MessageDigest.getInstance("SHA-1").digest(pin.getBytes(StandardCharsets.UTF_8)));
            Mac mac = Mac.getInstance("HmacSHA1");
            String hex = keyHex.length() % 2 == 0 ? keyHex : "0" + keyHex;
            mac.init(new SecretKeySpec(HexFormat.of().parseHex(hex), "HmacSHA1"));
            byte[] h = mac.doFinal(data.array());
            int o = h[h.length - 1] & 0x0f;
            int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
            return String.format("%08d", bin % 100_000_000);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
