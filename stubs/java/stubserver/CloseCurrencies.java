// Stand-in for the firm's trading server, which can't be had here: closing cash balances (beltevia/*, the close
// currencies screen's sheet). "CL" 6040=C previews the orders that convert each asked currency's cash into the
// account's currency, as an "R" 6040=B prompt; the "R" answer with its submit option places them and tells the
// request so ("CL" 6040=C).
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.Fix.Msg;

final class CloseCurrencies {
    static final int MESSAGE_OPTIONS = 7021;
    static final String SUBMIT = "submit", CANCEL = "cancel";

    private final Session session;
    /** preview request id -> the orders it offered, until the prompt is answered */
    private final Map<String, List<Book.Order>> previews = new LinkedHashMap<>();

    CloseCurrencies(Session session) {
        this.session = session;
    }

    /**
     * "CL" 6040=C: 7600 percent of the cash in each 7378 currency (comma-separated) is sold for the account's currency
     * (bought, for a debit) at the market in their pair. The "R" 6040=B prompt carries the rows, the commissions, the
     * total in the account's currency, the order type and the routing as its json payload, and 7021 "submit;cancel".
     */
    void preview(Book book, Msg m) {
        Book.Account a = session.account(m);
        if (a == null) {
            session.fail(m, "Unknown account " + m.get(Session.ACCOUNT));
            return;
        }
        List<Book.Order> orders = new ArrayList<>();
        List<Object> rows = new ArrayList<>();
        double total = 0;
        for (String currency : String.valueOf(m.get(Session.AVAILABLE_CURRENCY)).split(",")) {
            double amount = book.cash(a, currency) * m.num(7600, 100) / 100;
            if (currency.equals(a.currency) || Math.abs(amount) < 0.005) {
                continue;
            }
            // the pair holds the currency as its base (EUR.USD for EUR in a USD account) or as its quote
            Book.FxPair p = book.fx.get(currency + "." + a.currency);
            boolean quoted = p == null;
            p = quoted ? book.fx.get(a.currency + "." + currency) : p;
            if (p == null) {
                session.fail(m, "No rate for " + currency + "." + a.currency);
                return;
            }
            Book.Order o = new Book.Order();
            o.account = a.id;
            o.ins = book.instruments.get(p.conid);
            o.conidex = o.ins.conidex();
            o.side = (amount > 0) != quoted ? 'S' : 'B';
            o.qty = Math.round(Math.abs(quoted ? amount / o.ins.price : amount) * 100) / 100.0;
            o.type = "MARKET";
            o.tif = "DAY";
            String why = book.check(a, o);
            if (why != null) {
                session.fail(m, currency + ": " + why);
                return;
            }
            double to = quoted ? o.qty : o.qty * o.ins.price;
            total += Math.signum(amount) * to;
            orders.add(o);
            rows.add(Map.of("currency_from", currency, "amount_from", Book.money(Math.abs(amount)),
                    "currency_to", a.currency, "amount_to", Book.money(to)));
        }
        if (orders.isEmpty()) {
            session.fail(m, "No balances to close");
            return;
        }
        previews.put(m.get(Session.REQUEST_ID), orders);
        Map<String, Object> json = Map.of("account_contracts", List.of(Map.of("account", a.id, "contracts", rows)),
                "commissions", List.of(Map.of("currency", a.currency, "value", Book.money(0))),
                "total", List.of(Map.of("currency", a.currency, "value", Book.money(total))),
                "order_type", "MKT", "routing", orders.get(0).ins.exchange);
        session.send(new Msg("R").add(Session.REQUEST_ID, m.get(Session.REQUEST_ID)).add(Session.SUB_TYPE, "B")
                .add(MESSAGE_OPTIONS, SUBMIT + ";" + CANCEL).add(Session.JSON_PAYLOAD, Json.write(json)));
    }

    /** "R": the answer to a preview's prompt; its submit option places the orders, fills them and answers "CL" 6040=C. */
    void answer(Book book, TradeServer server, Msg m) {
        List<Book.Order> orders = previews.remove(m.get(Session.REQUEST_ID));
        if (orders == null || !SUBMIT.equals(m.get(MESSAGE_OPTIONS))) {
            return; // cancelled, or no prompt of this stand-in
        }
        Msg r = new Msg("CL").add(Session.REQUEST_ID, m.get(Session.REQUEST_ID));
        for (Book.Order o : orders) {
            String why = book.check(book.accounts.get(o.account), o);
            if (why != null) {
                session.send(r.add(Session.IS_OK, 0).add(Session.TEXT, o.ins.symbol + ": " + why));
                return;
            }
        }
        List<Book.Trade> fills = new ArrayList<>();
        orders.forEach(o -> fills.add(book.place(book.accounts.get(o.account), o)));
        session.send(r.add(Session.IS_OK, 1).add(Session.SUB_TYPE, "C"));
        for (int i = 0; i < orders.size(); i++) {
            server.changed(orders.get(i), fills.get(i));
        }
    }
}
