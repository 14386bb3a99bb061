// Stand-in for the firm's trading server, which can't be had here: the future spreads of a future's months
// ("Q", caltelor/CalteLorMessage), as caltelor/CalteLorCommand reads them: a json string (7045) whose payload
// lists each front month with the back months that have a calendar spread on it (Derivatives), each spread
// contract with its conid and the months of its legs; spreads between adjacent months are the regular ones.
package stubserver;

import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import stubserver.Fix.Msg;

final class Futures {
    static final int JSON_STRING = 7045;

    private Futures() {
    }

    /** 7094: a future, or the instrument that its futures are on, at the exchange that they trade on (or any). */
    static void spreads(Session s, Book book, Msg m) {
        Book.Instrument asked = book.byConidex(m.get(7094));
        Book.Instrument u = asked != null && "FUT".equals(asked.secType) ? asked.underlying : asked;
        String cx = String.valueOf(m.get(7094)), exchange = cx.substring(cx.indexOf('@') + 1);
        List<Book.Instrument> futures = new ArrayList<>();
        for (Book.Instrument f : book.instruments.values()) {
            if ("FUT".equals(f.secType) && f.underlying == u && (!cx.contains("@") || exchange.isEmpty() || exchange.equals(f.exchange))) {
                futures.add(f);
            }
        }
        StringBuilder fronts = new StringBuilder();
        for (int i = 0; i < futures.size(); i++) {
            StringBuilder backs = new StringBuilder();
            for (Book.Instrument sp : book.instruments.values()) {
                if ("BAG".equals(sp.secType) && sp.underlying == futures.get(i)) {
                    int j = futures.indexOf(sp.back);
                    backs.append(backs.length() > 0 ? "," : "").append("{\"expiry\":").append(millis(sp.back))
                            .append(",\"desc\":\"").append(Derivatives.month(sp.back.expiry)).append("\",\"contracts\":[{\"conid\":\"")
                            .append(sp.conid).append("\",\"ldesc\":\"").append(Derivatives.month(sp.underlying.expiry))
                            .append("\",\"rdesc\":\"").append(Derivatives.month(sp.back.expiry)).append("\",\"regular\":")
                            .append(j == i + 1).append(",\"strategy\":\"Calendar\"}]}");
                }
            }
            if (backs.length() > 0) {
                fronts.append(fronts.length() > 0 ? "," : "").append("{\"expiry\":").append(millis(futures.get(i)))
                        .append(",\"back\":[").append(backs).append("]}");
            }
        }
        if (fronts.length() == 0) {
            s.fail(m, "No future spreads for " + m.get(7094));
        } else {
            s.send(Session.reply(m).add(Session.IS_OK, 1).add(JSON_STRING, "{\"P\":{\"expiries\":[" + fronts + "]}}"));
        }
    }

    private static long millis(Book.Instrument f) {
        return f.expiry.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }
}
