// Stand-in for the firm's trading server, which can't be had here: a login with the key of a partner bank sign-in
// (token ZENITH_KEY, login mask 64). The app got the key from the sign-in service's Diffie-Hellman session
// (stubs/java/signin, the misc URL "ibroker_auth"); the trading server asks that service for the user's key and checks
// the app's answer to its challenge with it, as for the read-only key (ReadOnlyAccess).
package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

final class SignInKey {
    /** AUTH_PARAMS token code of the key (AuthTokenType.ZENITH_KEY) */
    static final int TOKEN = 1024;

    private SignInKey() {
    }

    /** The user's session key at the sign-in service (its API URL), or null when it has none. */
    static BigInteger fetch(String api, String userName) {
        try {
            HttpURLConnection c = (HttpURLConnection) URI.create(api + "/dh/keys?userName="
                    + URLEncoder.encode(userName, StandardCharsets.UTF_8)).toURL().openConnection();
            if (c.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = c.getInputStream()) {
                return new BigInteger(new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim(), 16);
            }
        } catch (IOException | RuntimeException e) {
            TradeServer.log("no sign-in key of " + userName + ": " + e);
            return null;
        }
    }
}
