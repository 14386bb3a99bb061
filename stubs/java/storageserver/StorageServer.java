// Stand-in for the S3-style cloud storage that the app keeps its watchlist files in (storage/manager/S3StorageManager),
// which can't be had here: a plain HTTP server on localhost (JDK com.sun.net.httpserver) that keeps the files put to
// it, in memory, as long as it runs. A request's URL is the bucket and path with the query Signature, Expires and
// AWSAccessKeyId that the trading server (stubs/java/stubserver/StorageSign) signed; the storage checks the key, the
// expiry and the signature over method, Content-MD5, Content-Type, expiry and path, with the key and secret of the
// trading server's data file (settings storage_key, storage_secret), and answers 403 on a mismatch. PUT keeps a file
// (400 when the body's MD5 is not its Content-MD5) and answers 200, GET gives it with its Last-Modified time or 404,
// DELETE removes it and answers 204.
// Run: java -cp OUT storageserver.StorageServer [--port 7780] [--data stubs/data/tradeserver.txt]
package storageserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StorageServer {
    public static final int DEFAULT_PORT = 7780;
    public static final String DEFAULT_DATA = "stubs/data/tradeserver.txt";

    /** A kept file: its bytes and when it was put, in milliseconds */
    private record StoredFile(byte[] data, long modified) {
    }

    private final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    private final String key;
    private final String secret;
    private HttpServer server;

    /** Reads the key and secret from the trading server's data file (lines "setting storage_key ..." and "setting storage_secret ...") */
    public StorageServer(Path dataFile) throws IOException {
        Map<String, String> settings = new HashMap<>();
        for (String line : Files.readAllLines(dataFile)) {
            String[] w = line.trim().split("\\s+");
            if (w.length >= 3 && w[0].equals("setting")) {
                settings.put(w[1], w[2]);
            }
        }
        key = settings.get("storage_key");
        secret = settings.get("storage_secret");
    }

    /** Listens on 127.0.0.1; port 0 takes a free port. Returns the bound port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        log("listening on 127.0.0.1:" + server.getAddress().getPort());
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void handle(HttpExchange x) {
        try {
            String method = x.getRequestMethod();
            String path = x.getRequestURI().getRawPath();
            Map<String, String> query = new HashMap<>();
            String raw = x.getRequestURI().getRawQuery();
            for (String p : raw == null ? new String[0] : raw.split("&")) {
                int eq = p.indexOf('=');
                if (eq > 0) {
                    query.put(p.substring(0, eq), URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String md5 = header(x, "Content-MD5");
            long expires = parseLong(query.get("Expires"));
            String toSign = method + "\n" + md5 + "\n" + header(x, "Content-Type") + "\n" + query.get("Expires") + "\n" + path;
            byte[] body = x.getRequestBody().readAllBytes();
            if (!String.valueOf(key).equals(query.get("AWSAccessKeyId")) || expires * 1000 < System.currentTimeMillis()
                    || !sign(toSign).equals(query.get("Signature"))) {
                log(method + " " + path + " refused: key, expiry or signature do not match");
                answer(x, 403, null);
                return;
            }
            switch (method) {
                case "PUT" -> {
                    if (!md5.isEmpty() && !md5.equals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body)))) {
                        answer(x, 400, null);
                        return;
                    }
                    files.put(path, new StoredFile(body, System.currentTimeMillis()));
                    answer(x, 200, null);
                }
                case "GET" -> {
                    StoredFile f = files.get(path);
                    if (f == null) {
                        answer(x, 404, null);
                        return;
                    }
                    x.getResponseHeaders().set("Last-Modified",
                            DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(f.modified()).atZone(ZoneOffset.UTC)));
                    answer(x, 200, f.data());
                }
                case "DELETE" -> {
                    files.remove(path);
                    answer(x, 204, null);
                }
                default -> answer(x, 405, null);
            }
            log(method + " " + path + " done");
        } catch (Exception e) {
            log("failed: " + e);
        } finally {
            x.close();
        }
    }

    private static String header(HttpExchange x, String name) {
        String v = x.getRequestHeaders().getFirst(name);
        return v == null ? "" : v.trim();
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void answer(HttpExchange x, int code, byte[] body) throws IOException {
        x.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            x.getResponseBody().write(body);
        }
    }

    /** Base64 of the HMAC-SHA1 of the text under the secret */
    private String sign(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(String.valueOf(secret).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    static void log(String s) {
        System.err.println("[storageserver] " + s);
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
        new StorageServer(Path.of(data)).start(port);
        Thread.currentThread().join();
    }
}
