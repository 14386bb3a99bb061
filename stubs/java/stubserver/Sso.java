// Stand-in for the firm's single sign-on server, which can't be had here. The login reply's sso_base_url (6507)
// points at this server's own port, where it takes the app's sign-on request (an HTTP POST of form fields,
// com/lannelor/shared/ssoserver/AssoAuthenticator.getSsoResult) for a user logged in to it: the single-step
// "response" must be the one that the user's SRP session key gives to the "challenge" {"t":..,"rnd":hex}
// (Srp.signOnResponse). It answers the XML that AssoResponseHandler reads: a <Session USERID XYZAB> whose token it
// makes up per sign-on (and keeps: the REST requests carry it, Rest), holding a <Token value/> with the page of the
// action on the data file's setting sso_portal (what web access opens), else an <ERROR type/>.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

final class Sso {
    static final String PATH = "/sso/Dispatcher";

    private Sso() {
    }

    /** Serves one sign-on request when the link starts with one ("POST /sso/Dispatcher"); false, and nothing read, otherwise. */
    static boolean serve(TradeServer server, InputStream in, OutputStream out) throws IOException {
        String start = "POST " + PATH;
        in.mark(start.length());
        if (!start.equals(new String(in.readNBytes(start.length()), StandardCharsets.ISO_8859_1))) {
            in.reset();
            return false;
        }
        int length = Integer.parseInt(headers(in).getOrDefault("content-length", "0"));
        Map<String, String> form = new HashMap<>();
        pairs(new String(in.readNBytes(length), StandardCharsets.UTF_8), form::put);
        String xml = answer(server, form);
        TradeServer.log("sign-on of " + form.get("user_name") + " for " + form.get("action") + ": " + xml);
        respond(out, "200 OK", "text/xml; charset=utf-8", xml);
        return true;
    }

    /** The header lines of an HTTP request, by their lower-case names, up to the empty line */
    static Map<String, String> headers(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (String line = line(in); !line.isEmpty(); line = line(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    /** Hands on each name=value pair of a form or query string (none for null), decoded */
    static void pairs(String s, BiConsumer<String, String> each) {
        for (String pair : s == null ? new String[0] : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                each.accept(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** Writes an HTTP response of the status ("200 OK") with the body, and closes the exchange */
    static void respond(OutputStream out, String status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    private static String answer(TradeServer server, Map<String, String> form) {
        String user = String.valueOf(form.get("user_name")).toLowerCase(Locale.ROOT);
        Map<String, Object> challenge;
        BigInteger response;
        try {
            challenge = Json.object(form.get("challenge"));
            response = new BigInteger(form.get("response"), 16);
        } catch (RuntimeException e) {
            return error("single-step challenge and response missing");
        }
        long t = ((Double) challenge.get("t")).longValue();
        long rnd = Long.parseUnsignedLong(String.valueOf(challenge.get("rnd")), 16);
        boolean signedOn = false;
        for (Session s : server.sessions) {
            signedOn |= response.equals(s.signOnResponse(user, t, rnd));
        }
        if (!signedOn) {
            return error("not logged in");
        }
        String portal = server.book.settings.get("sso_portal");
        String page = portal == null ? "" : "<Token value=\"" + attribute(portal + "?action="
                + URLEncoder.encode(String.valueOf(form.get("action")), StandardCharsets.UTF_8)) + "\"/>";
        String token = new BigInteger(128, Srp.RNG).toString(16);
        server.signOns.put(token, user);
        return "<Session USERID=\"" + attribute(user) + "\" XYZAB=\"" + token + "\">" + page + "</Session>";
    }

    private static String error(String type) {
        return "<ERROR type=\"" + attribute(type) + "\"/>";
    }

    private static String attribute(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                b.write(c);
            }
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }
}
