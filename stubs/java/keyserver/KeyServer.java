// Stand-in for the firm's key server (the sign-in service behind .../sso/AuthenticatorMgr), which can't be
// had here: a small HTTP server on localhost that answers the form POSTs of the app's key module (AlvoVik)
// from its own state: users, phones, debit cards and bank accounts in stubs/data/keyserver.txt, the keys it
// activates in memory. It runs the SRP exchange, hands out the OCRA parameters and checks the OCRA and HMAC
// answers the key computes; an SMS it would send (activation, second factor, recovery code) and a push
// (customer verification, card pre-authorization) is printed instead.
// It reads and writes HTTP/1.1 itself: com.sun.net.httpserver sends header names as "Set-cookie", and the key
// module looks its session cookie up as "Set-Cookie" in the header map, which on the JVM is case-sensitive.
// Run: java -cp OUT keyserver.KeyServer [--port 8080] [--data stubs/data/keyserver.txt]
package keyserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public final class KeyServer {
    public static final int DEFAULT_PORT = 8080;
    public static final String DEFAULT_DATA = "stubs/data/keyserver.txt";
    public static final String PATH = "/sso/AuthenticatorMgr";
    static final SecureRandom RNG = new SecureRandom();

    final Directory dir;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Enrollment enrollment;
    private final Banking banking;
    private ServerSocket socket;

    public KeyServer(Path dataFile) throws IOException {
        dir = Directory.load(dataFile);
        enrollment = new Enrollment(dir);
        banking = new Banking(dir);
    }

    /** Listens on 127.0.0.1; port 0 takes a free port. Returns the bound port. */
    public synchronized int start(int port) throws IOException {
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        socket = ss;
        Thread acceptor = new Thread(() -> {
            while (!ss.isClosed()) {
                try (Socket client = ss.accept()) {
                    serve(client);
                } catch (IOException e) {
                    if (!ss.isClosed()) log("connection failed: " + e);
                }
            }
        }, "KeyServer-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        log("listening on " + url(ss.getLocalPort()));
        return ss.getLocalPort();
    }

    public synchronized void stop() throws IOException {
        if (socket != null) socket.close();
    }

    /** The URL the app is pointed at, for a server started on port */
    public static String url(int port) {
        return "http://localhost:" + port + PATH;
    }

    // What a user gets on the phone: the last SMS code and push the server "sent" to a user

    /** The last code sent to the user by SMS (activation, second factor or recovery) */
    public synchronized String lastSms(String user) {
        return dir.user(user).lastSms;
    }

    /** A customer-service check of the user's identity: the push that asks the key to confirm it */
    public synchronized Map<String, String> requestCustomerVerification(String user) {
        return banking.requestCustomerVerification(dir.user(user));
    }

    /** A merchant asks to pre-authorize a card payment: the push that asks the key to authorize it */
    public synchronized Map<String, String> requestPreauthorization(String prn, String merchant, String amount, String currency) {
        return banking.requestPreauthorization(prn, merchant, amount, currency);
    }

    /** How a login's second factor checks a response the key signed: true once per response */
    public synchronized boolean checkSignedResponse(String user, String challenge, String response) {
        return enrollment.checkSignedResponse(dir.user(user), challenge, response);
    }

    /** One request a connection: a POST to PATH, its fields in the form body or (JSON requests) the query */
    private void serve(Socket client) throws IOException {
        InputStream in = new BufferedInputStream(client.getInputStream());
        String[] requestLine = line(in).split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String h = line(in); !h.isEmpty(); h = line(in)) {
            int colon = h.indexOf(':');
            if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
        }
        String body = new String(in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))), StandardCharsets.UTF_8);
        String target = requestLine.length > 1 ? requestLine[1] : "";
        int q = target.indexOf('?');
        String query = q < 0 ? null : target.substring(q + 1);
        String answer;
        Session session = null;
        boolean fresh = false;
        if (!target.startsWith(PATH)) {
            answer = Json.obj("ERROR", "NOT_FOUND");
        } else {
            // a JSON request carries its fields in the query and its attachments in the body
            Map<String, String> p = form(query != null ? query : body);
            String action = p.getOrDefault("ACTION", "");
            synchronized (this) {
                String id = cookie(headers.get("cookie"));
                fresh = "INIT".equals(action) || id == null || !sessions.containsKey(id);
                if (fresh) {
                    session = new Session(Long.toString(RNG.nextLong() & Long.MAX_VALUE, 36) + "x" + sessions.size());
                    sessions.put(session.id, session);
                } else {
                    session = sessions.get(id);
                }
                try {
                    answer = dispatch(action, p, query != null ? body : null, session, "http://" + headers.get("host") + PATH,
                            client.getInetAddress().getHostAddress());
                } catch (RuntimeException e) {
                    log(action + " failed: " + e);
                    answer = Json.obj("ERROR", "WEB_SERVER_ERROR");
                }
                if ("JSONP".equals(p.get("RESP_TYPE"))) {
                    answer = "null(" + answer + ");";
                }
            }
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\n");
        if (fresh) head.append("Set-Cookie: JSESSIONID=").append(session.id).append("; Path=/sso\r\n");
        head.append("Content-Length: ").append(out.length).append("\r\nConnection: close\r\n\r\n");
        OutputStream os = client.getOutputStream();
        os.write(head.toString().getBytes(StandardCharsets.US_ASCII));
        os.write(out);
        os.flush();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') b.write(c);
        }
        return b.toString(StandardCharsets.US_ASCII);
    }

    private String dispatch(String action, Map<String, String> p, String attachments, Session s, String base, String ip) {
        switch (action) {
            case "INIT":
                return p.containsKey("USER") ? enrollment.srpInit(s, p) : enrollment.init(s, p, base, ip);
            case "COMPLETEAUTH": return enrollment.completeAuth(s, p);
            case "COMPLETEAUTH_1": return enrollment.secondFactorChallenge(s, p);
            case "SECOND_FACTOR_CONFIG": return enrollment.secondFactorConfig(s);
            case "COMPLETETWOFACT": return enrollment.completeTwoFactor(s, p);
            case "IS_USER_ENABLED": return enrollment.isUserEnabled(s);
            case "GET_PHONE_DATA": return enrollment.getPhoneData(s);
            case "SET_PHONE_DATA": return enrollment.setPhoneData(s, p);
            case "VALIDATE_AC": return enrollment.validateActivationCode(s, p);
            case "GET_PARAMS": return enrollment.ocraParams(s);
            case "COMPLETE_SETUP": return enrollment.completeSetup(s, p, false);
            case "PIN_CHANGE": return enrollment.pinChange(s, p);
            case "PHONE_CURRENTLY_ENABLED": return enrollment.phoneEnabled(p);
            case "INIT_RECOVER_AUTH_DATA_LOSS":
            case "INIT_RECOVER_AUTH": return enrollment.startRecovery(s);
            case "COMPLETE_RECOVER_AUTH": return enrollment.completeSetup(s, p, true);
            case "PUSH_MGMT":
            case "RECORD_PHONE_INFO_2": return banking.recordPhone(p);
            case "CHECK_BANKING": return banking.checkBanking(p);
            case "VALIDATE_CUST": return banking.validateCustomer(p);
            case "AUTHORIZE_DC2": return banking.authorizeCard(p);
            case "DC_BALANCE_INQ": return banking.cardBalance(p);
            case "MERCHANTS_DC3": return banking.merchants();
            case "DD_GET_TRANSACTIONS":
            case "DDCS_GET_TRANSACTIONS": return banking.directDebits(s, p, action.startsWith("DDCS"));
            case "DD_GET_TRANSACTION": return banking.directDebit(s, p);
            case "DD_RECORD_DECISION": return banking.recordDecision(p);
            case "SEND_IMAGE_VERIFY": return banking.depositCheck(p, attachments);
            case "GET_CHECK_DETAILS": return banking.checkDetails(p);
            case "CS_DISCLAIMER_REVIEWED": return banking.disclaimerReviewed(p);
            default:
                log("unknown action " + action);
                return Json.obj("ERROR", "UNKNOWN_ACTION");
        }
    }

    private static String cookie(String header) {
        if (header == null) return null;
        for (String part : header.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("JSESSIONID")) return kv[1];
        }
        return null;
    }

    static Map<String, String> form(String s) {
        Map<String, String> p = new HashMap<>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return p;
    }

    static void log(String s) {
        System.out.println("[keyserver] " + s);
    }

    public static void main(String[] args) throws Exception {
        int port = DEFAULT_PORT;
        String data = DEFAULT_DATA;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--data")) data = args[i + 1];
        }
        new KeyServer(Path.of(data)).start(port);
        Thread.currentThread().join(); // serves until stopped (its acceptor thread is a daemon)
    }
}
