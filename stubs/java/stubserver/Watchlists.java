// Stand-in for the firm's trading server, which can't be had here: each user's watchlists in its cloud storage
// ("WS", fenlemex/WatchlistStorageMessage, read back by WatchlistToCcpStorageMgr.parseWatchlistResponse). A save
// gives a new page its id, so the app's pages are found by id afterwards; "L" lists the pages (a removed page's
// hash is "-"), "G" sends a page with its items, "U" with flag 4 removes pages, "I" (the first login) lists the
// pages kept for the user. The pages live as long as the server.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.Fix.Msg;

final class Watchlists {
    static final int ACTION = 7187, NAME = 7188, HASH = 7190, ID = 7192, FLAGS = 7193;
    /** user -> page id -> its id, name and json payload */
    private static final Map<String, Map<String, String[]>> PAGES = new ConcurrentHashMap<>();
    /** the next new page's id; 1..99 are the ids the app keeps for the region's default pages */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(100);

    private Watchlists() {
    }

    static void handle(Session session, String user, Msg m) {
        Map<String, String[]> saved = PAGES.computeIfAbsent(user, k -> new LinkedHashMap<>());
        String action = String.valueOf(m.get(ACTION));
        // the pages the message names, each {id, name, hash, payload}; a page is opened by its id, or by its name
        // when it has none yet
        List<String[]> asked = new ArrayList<>();
        String[] page = null;
        for (int i = 0; i < m.tags.size(); i++) {
            int tag = m.tags.get(i);
            String v = m.values.get(i);
            if (tag == ID || tag == NAME && (page == null || page[1] != null)) {
                page = new String[4];
                asked.add(page);
            }
            if (page != null && (tag == ID || tag == NAME || tag == HASH || tag == Session.JSON_PAYLOAD)) {
                page[tag == ID ? 0 : tag == NAME ? 1 : tag == HASH ? 2 : 3] = v;
            }
        }
        Msg r = Session.reply(m).add(Session.IS_OK, 1).add(ACTION, action);
        switch (action) {
            case "S" -> {
                for (String[] p : asked) {
                    String id = p[0] == null || p[0].isEmpty() ? String.valueOf(NEXT_ID.getAndIncrement()) : p[0];
                    String[] old = saved.get(id);
                    String[] kept = {id, p[1] != null ? p[1] : old != null ? old[1] : null, p[3] != null ? p[3] : old != null ? old[2] : null};
                    saved.put(id, kept);
                    r.add(ID, id).add(NAME, kept[1]).add(HASH, hash(kept));
                }
            }
            case "G" -> {
                for (String[] p : asked) {
                    String[] kept = saved.get(p[0]);
                    if (kept != null) {
                        r.add(ID, kept[0]).add(NAME, kept[1]).add(HASH, hash(kept)).add(Session.JSON_PAYLOAD, kept[2]);
                    }
                }
            }
            case "L", "I" -> {
                Map<String, String> hashes = new LinkedHashMap<>();
                asked.forEach(p -> hashes.put(p[0], p[2]));
                for (String[] kept : saved.values()) {
                    // a page the app holds with the same hash goes without its items
                    boolean same = hash(kept).equals(hashes.get(kept[0]));
                    r.add(ID, kept[0]).add(NAME, kept[1]).add(HASH, hash(kept)).add(Session.JSON_PAYLOAD, same ? null : kept[2]);
                }
                hashes.keySet().stream().filter(id -> id != null && !saved.containsKey(id)).forEach(id -> r.add(ID, id).add(HASH, "-"));
            }
            case "U" -> {
                if ("4".equals(m.get(FLAGS))) {
                    asked.forEach(p -> saved.remove(p[0]));
                }
            }
            default -> {
                session.fail(m, "Unknown watchlist action " + action);
                return;
            }
        }
        session.send(r);
    }

    private static String hash(String[] page) {
        return Integer.toHexString((page[1] + page[2]).hashCode());
    }
}
