// Stand-in for the firm's trading server, which can't be had here: market scanners over the Book's stocks.
// "p" lists what can be scanned (scanner/ScannerInstrumentResponseMessage: the instrument, its scan types,
// price filters and exchanges, then the predefined scanners), "v" runs a scan (control/ScanDataMessage) and
// then moves its rows' prices on every tick as market data of their server ids ('S'..., which the
// dispatcher hands to the scanner), "SD" gives the Impact search scanners' filters and matching stocks
// (search/scanner/*: json payloads), "SS" keeps each user's scanners in the cloud storage
// (fenlemex/ScannerStorageMessage), "et" lists the most active stocks (the search's Most active).
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.Fix.Msg;

final class Scanners {
    static final int INSTRUMENT_TYPE = 7119, SCAN_TYPE = 7120, COLUMN_NAME = 7121, SCAN_DATA = 7124, FILTER_TYPE = 7125,
            EXCHANGE_TYPE = 7126, FILTER_LIST = 7128, PREDEFINED = 7137, DELIVERY = 7138, BLOB = 7043, MAX_ROWS = 7520;
    /** scan type -> its name, which also names its predefined scanner (the app adds the instrument: "Top % Gainers -
     *  US Stocks", scanner/LocalScanner), and column */
    static final String[][] SCANS = {{"TOP_PERC_GAIN", "Top % Gainers", "% Change"}, {"TOP_PERC_LOSE", "Top % Losers", "% Change"},
            {"MOST_ACTIVE", "Most Active", "Volume"}};
    static final String PRICES = "0;Any;true|10;10|25;25|50;50|100;100|250;250";

    private final Session session;
    /** the rows of the running scan: server id -> instrument, and its scan type */
    private final Map<String, Book.Instrument> rows = new LinkedHashMap<>();
    private String scan;

    Scanners(Session session) {
        this.session = session;
    }

    /** "p": the stock instrument with its scan types, filters and exchanges; with 7137=1 the predefined scanners. */
    void instruments(Book book, Msg m) {
        Msg r = Session.reply(m).add(INSTRUMENT_TYPE, "STK").add(Session.TEXT, "US Stocks");
        for (String[] s : SCANS) {
            r.add(SCAN_TYPE, s[0]).add(Session.TEXT, s[1]);
        }
        r.add(FILTER_TYPE, "priceAbove").add(Session.TEXT, "Price above").add(FILTER_LIST, PRICES)
                .add(FILTER_TYPE, "priceBelow").add(Session.TEXT, "Price below").add(FILTER_LIST, PRICES);
        r.add(EXCHANGE_TYPE, "STK.US").add(Session.TEXT, "US Stocks").add(DELIVERY, "realtime");
        for (String exchange : exchanges(book)) {
            r.add(EXCHANGE_TYPE, "STK." + exchange).add(Session.TEXT, exchange).add(DELIVERY, "realtime");
        }
        if ("1".equals(m.get(PREDEFINED))) {
            r.add(PREDEFINED, 1);
            for (String[] s : SCANS) {
                r.add(Session.TEXT, s[1]).add(INSTRUMENT_TYPE, "STK").add(SCAN_TYPE, s[0]).add(EXCHANGE_TYPE, "STK.US");
            }
        }
        session.send(r);
    }

    private static List<String> exchanges(Book book) {
        List<String> found = new ArrayList<>();
        for (Book.Instrument i : book.instruments.values()) {
            if ("STK".equals(i.secType) && !found.contains(i.exchange)) {
                found.add(i.exchange);
            }
        }
        return found;
    }

    /**
     * "v": the stocks of the 7126 exchange type that pass the 7125 filters ("priceAbove=10;priceBelow=50"), ordered by
     * the 7120 scan type, at most 7520 rows; 6040=B runs the predefined scanner named in 7043. Without a scan type it
     * ends the scan.
     */
    void scan(Book book, Msg m) {
        String type = m.get(SCAN_TYPE), exchanges = m.get(EXCHANGE_TYPE), filters = m.get(FILTER_TYPE);
        if ("B".equals(m.get(Session.SUB_TYPE))) {
            for (String[] s : SCANS) {
                if (s[1].equals(m.get(BLOB))) {
                    type = s[0];
                    exchanges = "STK.US";
                }
            }
        }
        rows.clear();
        scan = null;
        String[] found0 = null;
        for (String[] x : SCANS) {
            found0 = x[0].equals(type) ? x : found0;
        }
        final String[] s = found0;
        if (s == null) {
            if (type != null || m.get(BLOB) != null) {
                session.fail(m, "No scanner " + (type != null ? type : m.get(BLOB)));
            }
            return;
        }
        double above = 0, below = Double.MAX_VALUE;
        for (String f : String.valueOf(filters).split(";")) {
            String[] kv = f.split("=");
            if (kv.length == 2 && kv[0].equals("priceAbove")) {
                above = Double.parseDouble(kv[1]);
            } else if (kv.length == 2 && kv[0].equals("priceBelow") && Double.parseDouble(kv[1]) > 0) {
                below = Double.parseDouble(kv[1]);
            }
        }
        List<Book.Instrument> found = new ArrayList<>();
        for (Book.Instrument i : book.instruments.values()) {
            if ("STK".equals(i.secType) && ("STK.US".equals(exchanges) || ("STK." + i.exchange).equals(exchanges))
                    && i.price >= above && i.price <= below) {
                found.add(i);
            }
        }
        Comparator<Book.Instrument> order = "MOST_ACTIVE".equals(s[0]) ? Comparator.comparingLong(i -> -i.volume)
                : Comparator.comparingDouble(i -> (s[0].equals("TOP_PERC_LOSE") ? 1 : -1) * (i.price - i.close) / i.close);
        found.sort(order);
        scan = s[0];
        Msg r = Session.reply(m).add(COLUMN_NAME, s[2]);
        for (Book.Instrument i : found.subList(0, (int) Math.min(found.size(), m.num(MAX_ROWS, 50)))) {
            String sid = "S" + (rows.size() + 1);
            rows.put(sid, i);
            row(r.add(Session.SERVER_ID, sid).add(7094, i.conidex()).add(Session.SYMBOL, i.symbol).add(Session.SEC_TYPE, i.secType)
                    .add(Session.COMPANY, i.company).add(Session.LISTING_EXCH, i.exchange), i);
        }
        session.send(r);
    }

    private Msg row(Msg r, Book.Instrument i) {
        double change = (i.price - i.close) / i.close * 100;
        return r.add(Session.LAST, Book.money(i.price)).add(Session.BID, Book.money(i.price - 0.01))
                .add(Session.ASK, Book.money(i.price + 0.01)).add(Session.MKT_DATA_AVAILABILITY, "R")
                .add(SCAN_DATA, "MOST_ACTIVE".equals(scan) ? String.valueOf(i.volume) : (change > 0 ? "+" : "") + Book.money(change) + "%");
    }

    /** The running scan's rows at their new prices. */
    void onTick() {
        Msg r = new Msg("i");
        rows.forEach((sid, i) -> row(r.add(Session.SERVER_ID, sid), i));
        if (!rows.isEmpty()) {
            session.send(r);
        }
    }

    /**
     * "SD", by its 6040: the filters of the Impact stock (SM) or ETF (EM) scanner, a price and a day's change filter;
     * or the stocks (SQ) or ETFs (EQ, listed on ARCA) whose price and change match the chosen option ids of the
     * payload ("p:10:50" a price from 10 to 50, "c:up"/"c:down" the day's change).
     */
    static void impact(Book book, Session session, Msg m) {
        String sub = String.valueOf(m.get(Session.SUB_TYPE));
        if (sub.equals("SM") || sub.equals("EM")) {
            session.send(Session.reply(m).add(Session.JSON_PAYLOAD, "{\"filters\":[{\"name\":\"Price\",\"options\":["
                    + "{\"id\":\"p:0:10\",\"name\":\"Under 10\"},{\"id\":\"p:10:50\",\"name\":\"10 to 50\"},"
                    + "{\"id\":\"p:50:250\",\"name\":\"50 to 250\"},{\"id\":\"p:250:0\",\"name\":\"Over 250\"}]},"
                    + "{\"name\":\"Change\",\"options\":[{\"id\":\"c:up\",\"name\":\"Up today\"},{\"id\":\"c:down\",\"name\":\"Down today\"}]}]}"));
        } else if (sub.equals("SQ") || sub.equals("EQ")) {
            String options = String.valueOf(m.get(Session.JSON_PAYLOAD));
            StringBuilder found = new StringBuilder();
            for (Book.Instrument i : book.instruments.values()) {
                if ("STK".equals(i.secType) && sub.equals("EQ") == "ARCA".equals(i.exchange) && matches(options, i)) {
                    found.append(found.length() > 0 ? "," : "").append("{\"conid\":").append(i.conid).append('}');
                }
            }
            session.send(Session.reply(m).add(Session.JSON_PAYLOAD, "{\"instruments\":[" + found + "]}"));
        } else {
            session.fail(m, "Scanner data of type '" + sub + "' is not served by this stand-in server");
        }
    }

    /**
     * "et", the most active contracts (impact/search/MostActiveCommand): 6040=V the stocks by their day's volume, O those
     * whose options trade most (by the volume of all their options).
     */
    static void mostActive(Book book, Session session, Msg m) {
        String sub = String.valueOf(m.get(Session.SUB_TYPE));
        if (!sub.equals("V") && !sub.equals("O")) {
            session.fail(m, "Top list of type '" + sub + "' is not served by this stand-in server");
            return;
        }
        Map<Book.Instrument, Long> volume = new LinkedHashMap<>();
        for (Book.Instrument i : book.instruments.values()) {
            if (sub.equals("V") && "STK".equals(i.secType)) {
                volume.merge(i, i.volume, Long::sum);
            } else if (sub.equals("O") && "OPT".equals(i.secType)) {
                volume.merge(i.underlying, i.volume, Long::sum);
            }
        }
        StringBuilder found = new StringBuilder();
        volume.entrySet().stream().sorted(Map.Entry.<Book.Instrument, Long>comparingByValue().reversed()).forEach(e ->
                found.append(found.length() > 0 ? "," : "").append("{\"conidEx\":\"").append(e.getKey().conidex())
                        .append("\",\"symbol\":\"").append(e.getKey().symbol).append("\",\"description\":\"")
                        .append(e.getKey().company).append("\",\"secType\":\"").append(e.getKey().secType).append("\"}"));
        session.send(Session.reply(m).add(Session.JSON_PAYLOAD, "{\"contracts\":[" + found + "]}"));
    }

    private static boolean matches(String options, Book.Instrument i) {
        boolean price = !options.contains("\"p:"), priceOk = false;
        for (String[] range : new String[][] {{"0", "10"}, {"10", "50"}, {"50", "250"}, {"250", "0"}}) {
            if (options.contains("\"p:" + range[0] + ":" + range[1] + "\"")) {
                priceOk |= i.price >= Double.parseDouble(range[0]) && ("0".equals(range[1]) || i.price < Double.parseDouble(range[1]));
            }
        }
        boolean up = options.contains("\"c:up\""), down = options.contains("\"c:down\"");
        return (price || priceOk) && (up == down || up == i.price >= i.close);
    }

    /**
     * "SS" (fenlemex/ScannerStorageMessage; 7187 action), the user's scanners in the cloud: S saves the 7192 scanners
     * (a new one, without id, gets one) with their 7188 name and json payload, G gives one with its payload, U deletes,
     * L answers the client's list of (id, hash): each stored scanner, with its payload where the client's hash differs,
     * and each id it no longer holds with the hash "-". A scanner's hash is its content's.
     */
    static void storage(Book book, String user, Session session, Msg m) {
        Map<String, String[]> saved = book.scanners.computeIfAbsent(user, k -> new LinkedHashMap<>());
        String action = String.valueOf(m.get(7187));
        Map<String, String> asked = new LinkedHashMap<>();
        String id = null;
        for (int i = 0; i < m.tags.size(); i++) {
            int tag = m.tags.get(i);
            String v = m.values.get(i);
            if (tag == 7192) {
                id = v.isEmpty() || "null".equals(v) ? "SC" + (saved.size() + 1) + "." + user.hashCode() : v;
                asked.put(id, null);
                if ("S".equals(action)) {
                    saved.put(id, new String[] {id, null, null});
                } else if ("U".equals(action)) {
                    saved.remove(id);
                }
            } else if (tag == 7190 && id != null) {
                asked.put(id, v);
            } else if (tag == 7188 && "S".equals(action)) {
                saved.get(id)[1] = v;
            } else if (tag == Session.JSON_PAYLOAD && "S".equals(action)) {
                saved.get(id)[2] = v;
            }
        }
        if ("G".equals(action) && !saved.containsKey(id)) {
            session.fail(m, "No scanner " + id);
            return;
        }
        Msg r = Session.reply(m).add(Session.IS_OK, 1).add(7187, action);
        for (String[] x : saved.values()) {
            String hash = Integer.toHexString((x[1] + x[2]).hashCode());
            if ("L".equals(action) || asked.containsKey(x[0]) && !"U".equals(action)) {
                r.add(7192, x[0]).add(7188, x[1]).add(7190, hash)
                        .add(Session.JSON_PAYLOAD, "L".equals(action) && hash.equals(asked.get(x[0])) ? null : x[2]);
            }
        }
        if ("L".equals(action)) {
            asked.keySet().stream().filter(k -> !saved.containsKey(k)).forEach(k -> r.add(7192, k).add(7190, "-"));
        }
        session.send(r);
    }
}
