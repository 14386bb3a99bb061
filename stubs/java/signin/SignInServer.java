// Stand-in for the partner bank's sign-in service (OAuth 2.0 with a Diffie-Hellman session), which can't be had
// here: a small HTTP server on localhost for the app's OauthDhRestAPI, under /auth/api/v1 (the app's misc URL
// "ibroker_auth", which the trading stand-in serves):
//   POST /authorizations           starts an authorization: its id and the URL the partner app opens
//   GET  /partner/authorize?authorizationId=ID&customer=C
//                                  the partner app's sign-in of its customer: redirects to the app's return link
//                                  (comhsbchsbcuaeworldtrader://auth/CODE) with a one-time code
//   POST /userinfo                 the code for the customer's trading user name and the DH parameters p, g, A, c
//   POST /dh/sessions              the app's B and challenge response CR: checked, the session key K kept for the user
//   GET  /dh/keys?userName=U       the kept K (hex), for the trading stand-in's login with it
// K is the SHA-256 of the trimmed shared secret, CR the SHA-256 of the trimmed c and K, as the app computes them.
// Customers come from the data file (stubs/data/signin.txt).
// Run: java -cp OUT signin.SignInServer [--port 7779] [--data stubs/data/signin.txt]
package signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SignInServer {
    public static final int DEFAULT_PORT = 7779;
    public static final String DEFAULT_DATA = "stubs/data/signin.txt";
    static final String API = "/auth/api/v1";
    static final String RETURN_LINK = "comhsbchsbcuaeworldtrader://auth/";
    static final SecureRandom RNG = new SecureRandom();

    /** An authorization's DH exchange: its private a, the public A, the challenge c, and the customer's user. */
    static final class Authorization {
        final BigInteger a = new BigInteger(256, RNG);
        final BigInteger c = new BigInteger(128, RNG);
        String userName;
    }

    /** customer id -> the trading user name it signs in as */
    private final Map<String, String> customers = new HashMap<>();
    private final Map<String, Authorization> authorizations = new ConcurrentHashMap<>();
    /** one-time code -> customer's user name */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    /** user name -> session key K */
    private final Map<String, BigInteger> keys = new ConcurrentHashMap<>();
    private final BigInteger p = BigInteger.probablePrime(512, RNG);
    private final BigInteger g = BigInteger.TWO;
    private HttpServer http;

    /** Data file lines "customer ID USER_NAME"; '#' starts a comment. */
    public SignInServer(Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile)) {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("customer")) {
                customers.put(w[1], w[2]);
            } else if (!w[0].isEmpty() && !w[0].startsWith("#")) {
                throw new IOException(dataFile + ": unknown entry " + w[0]);
            }
        }
    }

    /** Listens on 127.0.0.1; port 0 takes a free port. Returns the bound port. */
    public synchronized int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        log("listening on 127.0.0.1:" + http.getAddress().getPort());
        return http.getAddress().getPort();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        Map<String, String> query = query(x.getRequestURI().getRawQuery());
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int port = http.getAddress().getPort();
        try {
            switch (path) {
                case API + "/authorizations" -> {
                    String id = UUID.randomUUID().toString();
                    authorizations.put(id, new Authorization());
                    reply(x, 201, "{\"authorizationId\":\"" + id + "\",\"authorizationUrl\":\"http://localhost:" + port
                            + "/partner/authorize?authorizationId=" + id + "\",\"providerName\":\"" + field(body, "providerName") + "\"}");
                }
                case "/partner/authorize" -> {
                    String user = customers.get(query.get("customer"));
                    if (user == null || !authorizations.containsKey(query.get("authorizationId"))) {
                        reply(x, 403, "{\"error\":\"unknown customer or authorization\"}");
                        return;
                    }
                    String code = new BigInteger(128, RNG).toString(16);
                    codes.put(code, user);
                    x.getResponseHeaders().add("Location", RETURN_LINK + code);
                    reply(x, 302, "");
                }
                case API + "/userinfo" -> {
                    String user = codes.remove(field(body, "authorizationCode"));
                    Authorization auth = authorizations.get(field(body, "authorizationId"));
                    if (user == null || auth == null) {
                        reply(x, 401, "{\"error\":\"invalid authorization code\"}");
                        return;
                    }
                    auth.userName = user;
                    reply(x, 200, "{\"userInfo\":{\"userName\":\"" + user + "\"},\"dhInitParameters\":{\"alg\":\"SHA-256\",\"p\":\""
                            + p.toString(16) + "\",\"g\":\"" + g.toString(16) + "\",\"A\":\"" + g.modPow(auth.a, p).toString(16)
                            + "\",\"c\":\"" + auth.c.toString(16) + "\"}}");
                }
                case API + "/dh/sessions" -> {
                    Authorization auth = authorizations.remove(field(body, "authorizationId"));
                    String user = field(body, "userName");
                    if (auth == null || auth.userName == null || !auth.userName.equals(user)) {
                        reply(x, 401, "{\"error\":\"no such authorization\"}");
                        return;
                    }
                    BigInteger k = new BigInteger(1, sha256(trim(new BigInteger(field(body, "B"), 16).modPow(auth.a, p))));
                    if (!new BigInteger(1, sha256(trim(auth.c), trim(k))).equals(new BigInteger(field(body, "CR"), 16))) {
                        reply(x, 401, "{\"error\":\"wrong challenge response\"}");
                        return;
                    }
                    keys.put(user, k);
                    log("DH session of " + user);
                    reply(x, 201, "{\"userName\":\"" + user + "\"}");
                }
                case API + "/dh/keys" -> {
                    BigInteger k = keys.get(query.get("userName"));
                    reply(x, k != null ? 200 : 404, k != null ? k.toString(16) : "");
                }
                default -> reply(x, 404, "{\"error\":\"not found\"}");
            }
        } catch (RuntimeException e) {
            log(path + " failed: " + e);
            reply(x, 400, "{\"error\":\"bad request\"}");
        }
    }

    /** A string field of a flat JSON object, or null. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static void reply(HttpExchange x, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().add("Content-Type", "application/json");
        x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(b);
        }
    }

    /** The magnitude without leading zero bytes, as com.connection.auth2.Util.trim. */
    static byte[] trim(BigInteger v) {
        byte[] b = v.toByteArray();
        int st = 0;
        while (b.length - st > 1 && b[st] == 0) {
            st++;
        }
        return Arrays.copyOfRange(b, st, b.length);
    }

    private static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                d.update(part);
            }
            return d.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static void log(String s) {
        System.err.println("[signin] " + s);
    }

    public static void main(String[] args) throws Exception {
        int port = DEFAULT_PORT;
        String data = DEFAULT_DATA;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--data" -> data = args[i + 1];
                default -> throw new IllegalArgumentException("unknown setting " + args[i] + "; use --port N, --data FILE");
            }
        }
        new SignInServer(Path.of(data)).start(port);
        Thread.currentThread().join();
    }
}
