// Stand-in for the firm's FYI notification server, which can't be had here. It answers the app's FYI requests
// ("JP" without a sub-type, {"T":type,"V":1,"P":{"S":subtype,...}}, feature/fyi/lib: JSONServerReplyHandler reads
// the answers) from the data directory's fyi.json (the FYI types with their disclaimers, and the notifications of
// every user) and each user's state here: which notifications are read and which types are switched off. Start
// ("S" I) and more ("S" M) page the notifications of enabled types, newest first, with the unread count; the meta
// ("S" L) and user ("S" R) configurations list the types and their enabled state, "S" SL sets it; "M" marks a
// notification read (then a new unread badge), "D" R gives the types' disclaimers. The FYI counter ("u" 6040=F)
// gives the unread count, followed by fyi.json's bulletins that the user hasn't acknowledged.
package stubserver;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import stubserver.Fix.Msg;

final class Fyi {
    /** What each user has read and switched off, kept while the server runs. */
    private static final Map<Book.User, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private static final class State {
        final Set<String> read = new HashSet<>();
        final Set<String> disabled = new HashSet<>();
        final Set<String> acknowledged = new HashSet<>();
    }

    private final Consumer<Msg> out;
    private final State state;
    private final Map<String, Object> data;

    Fyi(Book book, Book.User user, Consumer<Msg> out) throws IOException {
        this.out = out;
        state = STATES.computeIfAbsent(user, u -> new State());
        data = Files.exists(book.dir.resolve("fyi.json")) ? Json.object(Files.readString(book.dir.resolve("fyi.json"))) : Map.of();
    }

    /**
     * "u" notifications: 6040=F asks the FYI counter, answered with the unread count (9905), and the bulletins the
     * user hasn't acknowledged follow ("u" 6040=B: 6119 id, 7145 title, 7118 info type, 58 text, 6004 exchanges);
     * 6040=B with 6119 acknowledges a bulletin.
     */
    void notify(Msg m) {
        synchronized (state) {
            if ("B".equals(m.get(Session.SUB_TYPE))) {
                state.acknowledged.add(m.get(Session.SERVER_ID));
            } else if ("F".equals(m.get(Session.SUB_TYPE))) {
                out.accept(new Msg("u").add(Session.REQUEST_ID, m.get(Session.REQUEST_ID)).add(Session.SUB_TYPE, "F")
                        .add(Session.LIST_SIZE, unread()));
                for (Map<String, Object> b : list("bulletins")) {
                    String id = Json.write(b.get("id"));
                    if (!state.acknowledged.contains(id)) {
                        out.accept(new Msg("u").add(Session.SUB_TYPE, "B").add(Session.SERVER_ID, id).add(7145, b.get("title"))
                                .add(7118, b.get("type")).add(Session.TEXT, b.get("text")).add(Session.EXCHANGE, b.get("exchanges")));
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    void handle(Msg m, Map<String, Object> in) {
        String type = String.valueOf(in.get("T"));
        Map<String, Object> p = (Map<String, Object>) in.getOrDefault("P", Map.of());
        String sub = String.valueOf(p.get("S"));
        synchronized (state) {
            switch (type + " " + sub) {
                case "S I", "S 1" -> send(m, notifications(null, false));
                case "S M", "S 11" -> {
                    Map<String, Object> more = notifications(String.valueOf(p.get("ID")), true);
                    if (((List<?>) ((Map<String, Object>) more.get("P")).get("E")).isEmpty()) {
                        out.accept(new Msg("JP").add(Session.REQUEST_ID, m.get(Session.REQUEST_ID)).add(Session.IS_OK, 0)
                                .add(Session.TEXT, "No more responses"));
                    } else {
                        send(m, more);
                    }
                }
                case "S L", "S 21", "S R", "S 23" -> send(m, configurations(sub.equals("L") || sub.equals("21") ? "L" : "R"));
                case "S SL", "S 25" -> {
                    for (Map<String, Object> e : (List<Map<String, Object>>) p.getOrDefault("E", List.of())) {
                        String code = String.valueOf(e.get("FC"));
                        if (isTrue(e.get("A"))) {
                            state.disabled.remove(code);
                        } else {
                            state.disabled.add(code);
                        }
                    }
                    send(m, ok("S", "SL"));
                }
                case "M null" -> {
                    if (p.get("ID") != null && !isFalse(p.get("R"))) {
                        state.read.add(String.valueOf(p.get("ID")));
                    }
                    send(m, ok("M", null));
                    send(m, message("BN", Map.of("BN", unread())));
                }
                case "D R", "D 7" -> send(m, disclaimers(p));
                default -> send(m, ok(type, p.get("S") == null ? null : sub)); // stop, disclaimer read and the others
            }
        }
    }

    private void send(Msg m, Map<String, Object> json) {
        out.accept(new Msg("JP").add(Session.REQUEST_ID, m.get(Session.REQUEST_ID)).add(Session.JSON_PAYLOAD, Json.write(json)));
    }

    private static Map<String, Object> message(String type, Map<String, Object> payload) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("T", type);
        json.put("V", 1);
        json.put("P", payload);
        return json;
    }

    private static Map<String, Object> ok(String type, String sub) {
        Map<String, Object> json = message(type, sub == null ? Map.of() : Map.of("S", sub));
        json.put("OK", 1);
        return json;
    }

    private static boolean isTrue(Object v) {
        return Boolean.TRUE.equals(v) || "true".equals(v) || Double.valueOf(1).equals(v);
    }

    private static boolean isFalse(Object v) {
        return Boolean.FALSE.equals(v) || "false".equals(v) || Double.valueOf(0).equals(v);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> list(String key) {
        return (List<Map<String, Object>>) data.getOrDefault(key, List.of());
    }

    private Map<String, Object> type(String code) {
        for (Map<String, Object> t : list("types")) {
            if (code.equals(t.get("code"))) {
                return t;
            }
        }
        return Map.of();
    }

    /** The notifications of enabled types, newest first. */
    private List<Map<String, Object>> shown() {
        List<Map<String, Object>> shown = new ArrayList<>();
        for (Map<String, Object> n : list("notifications")) {
            if (!state.disabled.contains(String.valueOf(n.get("type")))) {
                shown.add(n);
            }
        }
        shown.sort((a, b) -> Double.compare((Double) b.get("date"), (Double) a.get("date")));
        return shown;
    }

    private int unread() {
        int n = 0;
        for (Map<String, Object> e : shown()) {
            n += state.read.contains(String.valueOf(e.get("id"))) ? 0 : 1;
        }
        return n;
    }

    /** The shown notifications (all, or those after the one with id after) and the unread count. */
    private Map<String, Object> notifications(String after, boolean more) {
        List<Object> elements = new ArrayList<>();
        boolean past = after == null;
        for (Map<String, Object> n : shown()) {
            if (past) {
                Map<String, Object> t = type(String.valueOf(n.get("type")));
                Map<String, Object> e = new LinkedHashMap<>();
                e.put("ID", n.get("id"));
                e.put("D", n.get("date"));
                e.put("FC", n.get("type"));
                e.put("FN", t.get("name"));
                e.put("FD", t.get("description"));
                e.put("MS", n.get("summary"));
                e.put("MD", n.get("details"));
                e.put("R", state.read.contains(String.valueOf(n.get("id"))) ? 1 : 0);
                elements.add(e);
            }
            past |= String.valueOf(n.get("id")).equals(after);
        }
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("E", elements);
        p.put("BN", unread());
        p.put("MO", more ? 1 : 0);
        return message("N", p);
    }

    private Map<String, Object> configurations(String sub) {
        List<Object> elements = new ArrayList<>();
        for (Map<String, Object> t : list("types")) {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("FC", t.get("code"));
            if (sub.equals("L")) {
                e.put("FN", t.get("name"));
                e.put("FD", t.get("description"));
            } else {
                e.put("A", state.disabled.contains(String.valueOf(t.get("code"))) ? 0 : 1);
                e.put("H", 1);
            }
            elements.add(e);
        }
        return message("S", Map.of("S", sub, "E", elements));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> disclaimers(Map<String, Object> p) {
        List<Object> elements = new ArrayList<>();
        for (Map<String, Object> asked : (List<Map<String, Object>>) p.getOrDefault("E", List.of())) {
            Map<String, Object> t = type(String.valueOf(asked.get("FC")));
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("FC", asked.get("FC"));
            e.put("DT", t.getOrDefault("disclaimer", ""));
            elements.add(e);
        }
        return message("D", Map.of("S", "D", "E", elements));
    }
}
