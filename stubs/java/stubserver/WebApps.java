// Stand-in for the firm's trading server, which can't be had here: its "JP" JSON requests (payload in 8082). By
// 6040 sub-type: COLUMN is the web-app descriptor download (melneno/WebAppDescriptorsDownloadPayload), another
// sub-type a web-driven screen (activity/melneno/WebDrivenSubscription: its page's download, handshake and
// input); none the FYI notifications (Fyi); FEATURES the A/B features. A download ("DL") lists each asked file with
// its version, a hash of its content, and the content itself unless the app holds that version already: descriptors
// as JSON text ("JD") from the data directory, screen pages base64 ("FD") from its webapps/<SUB_TYPE>/ folder.
package stubserver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import stubserver.Fix.Msg;

final class WebApps {
    static final int JSON_SESSION_ID = 7721;

    private final Book book;
    private final Book.User user;
    private final Consumer<Msg> out;

    WebApps(Book book, Book.User user, Consumer<Msg> out) {
        this.book = book;
        this.user = user;
        this.out = out;
    }

    void handle(Msg m) throws IOException {
        String sub = m.get(Session.SUB_TYPE);
        if ("FEATURES".equals(sub)) { // the A/B features (utils/FeaturesHelper): those the data file's ab_features names are on
            List<Object> on = new ArrayList<>();
            for (String id : book.settings.getOrDefault("ab_features", "").split(",")) {
                on.add(Map.of("id", id.trim(), "state", 1));
            }
            out.accept(reply(m, Map.of("features", on, "SSO", List.of())));
            return;
        }
        if (m.get(Session.JSON_PAYLOAD) == null) {
            out.accept(new Msg("JP").add(Session.REQUEST_ID, m.get(Session.REQUEST_ID)).add(Session.IS_OK, 0)
                    .add(Session.TEXT, "Requests of type 'JP' " + sub + " are not served by this stand-in server"));
            return;
        }
        Map<String, Object> in = Json.object(m.get(Session.JSON_PAYLOAD));
        if (sub == null) {
            new Fyi(book, user, out).handle(m, in);
            return;
        }
        String type = String.valueOf(in.get("T"));
        Map<String, Object> answer = switch (type) {
            case "DL" -> download(sub, in);
            case "HS" -> Map.of("T", "HS", "P", Map.of()); // the handshake's acknowledgement
            case "IN" -> "BOT".equals(sub) ? new Assistant(book).answer(in) : null;
            default -> null; // "OFF" and the others need no answer
        };
        if (answer != null) {
            out.accept(reply(m, answer));
        }
    }

    /** The answer to m with its request id, sub-type and screen instance, so the app routes it back to the screen. */
    static Msg reply(Msg m, Map<String, Object> json) {
        return new Msg("JP").add(Session.REQUEST_ID, m.get(Session.REQUEST_ID)).add(Session.SUB_TYPE, m.get(Session.SUB_TYPE))
                .add(JSON_SESSION_ID, m.get(JSON_SESSION_ID)).add(Session.JSON_PAYLOAD, Json.write(json));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> download(String sub, Map<String, Object> in) throws IOException {
        boolean descriptors = "COLUMN".equals(sub);
        Path dir = descriptors ? book.dir : book.dir.resolve("webapps").resolve(sub);
        List<Object> files = new ArrayList<>();
        Map<String, Object> p = (Map<String, Object>) in.getOrDefault("P", Map.of());
        for (Object f : (List<Object>) p.getOrDefault("FL", List.of())) {
            String name = String.valueOf(((Map<String, Object>) f).get("FN"));
            Path file = dir.resolve(name).normalize();
            if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
                continue; // a file the server doesn't have isn't listed
            }
            byte[] content = Files.readAllBytes(file);
            String version = Integer.toHexString(java.util.Arrays.hashCode(content));
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("FN", name);
            entry.put("FV", version);
            if (!version.equals(((Map<String, Object>) f).get("FV"))) {
                entry.put(descriptors ? "JD" : "FD", descriptors ? new String(content, java.nio.charset.StandardCharsets.UTF_8)
                        : Base64.getEncoder().encodeToString(content));
            }
            files.add(entry);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("T", "DL");
        answer.put("P", Map.of("FL", files));
        return answer;
    }
}
