// Stand-in for the firm's trading server, which can't be had here: the cloud storage that its login reply names (Session:
// vendor "S3", the data file's setting storage_server as base URL and storage_key as access key, of which
// control/ControlLoginProcessor makes a storage/manager/S3StorageManager), and its signing of the app's storage requests
// ("N", storage/FixSignMessage). Each 6384 payload is a string to sign (method, Content-MD5, content type, seconds to
// expiry, bucket and path); a path under the logged-in user's own name (CloudStorageManager.makeObfuscatedLogin) is
// signed with the secret storage_secret for an expiry that many seconds from now, and the answer gives the signature
// (6384, URL-encoded Base64 of the HMAC-SHA1) and the expiry (6383, seconds since the epoch), as the storage stand-in
// (stubs/java/storageserver) checks them; any other path gets a 58 error instead.
package stubserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubserver.Fix.Msg;

final class StorageSign {
    static final int VENDOR_TYPE = 6382, SIGN_EXPIRE = 6383, SIGN_PAYLOAD = 6384, ACCESS_KEY = 6386, SERVER = 6387;

    private StorageSign() {
    }

    static void handle(Session session, Book book, String user, Msg m) {
        Msg r = Session.reply(m);
        String own = "/" + obfuscated(user) + ".";
        for (int i = 0; i < m.tags.size(); i++) {
            if (m.tags.get(i) != SIGN_PAYLOAD) {
                continue;
            }
            String[] f = m.values.get(i).split("\n", -1);
            String path = f.length == 5 ? f[4] : "";
            int bucketEnd = path.indexOf('/', 1);
            if (bucketEnd < 0 || !path.startsWith(own, bucketEnd)) {
                r.add(Session.TEXT, "Not a file of " + user + ": " + path);
                continue;
            }
            long expires = System.currentTimeMillis() / 1000 + Long.parseLong(f[3]);
            String toSign = f[0] + "\n" + f[1] + "\n" + f[2] + "\n" + expires + "\n" + path;
            r.add(SIGN_PAYLOAD, URLEncoder.encode(sign(book.settings.get("storage_secret"), toSign), StandardCharsets.UTF_8))
                    .add(SIGN_EXPIRE, expires);
        }
        session.send(r);
    }

    /** Base64 of the HMAC-SHA1 of the text under the secret, as S3's query-string authentication signs. */
    static String sign(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user's name in storage paths: each half-byte of its SHA-1 as a letter from 'a' to 'p'. */
    static String obfuscated(String user) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(user.getBytes(StandardCharsets.UTF_8))) {
                b.append((char) ('a' + ((x >> 4) & 0xF))).append((char) ('a' + (x & 0xF)));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
