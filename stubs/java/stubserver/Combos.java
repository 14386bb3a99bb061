// Stand-in for the firm's trading server, which can't be had here: the combos that the option chain builds from
// its selected legs (combo/SelectedLegsModel's conidex "UNDERLYING;;;LEG/RATIO,LEG/RATIO"). Each is a contract
// of the Book (BAG) made on first use and priced from its legs (the sum of ratio times price, per combo unit of
// its option legs' multiplier); "C" with such a conidex answers the combo as ComboCommand's onValidCombo reads
// it, and it is quoted and ordered as any contract. A fill moves each leg's position by the order's size times
// the leg's ratio at the leg's price; a combo's legs may go short, its other legs covering them.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.Fix.Msg;

final class Combos {
    static final int COMBO_DESCRIPTION = 7222, COMBO_NAME = 7225, COMBO_PREMIUM = 7223, COMBO_MULTIPLIER = 7231;
    /** Combos get conids from here up, above those of the data file and the derivatives */
    private static final int FIRST_CONID = 2_000_000_000;

    private Combos() {
    }

    /** The combo of a conidex with legs: the one made before with the same legs, else a new one; null when a leg is
     *  unknown, not an option or the stock of the underlying, or its ratio is not a whole number. */
    static Book.Instrument of(Book book, String conidex) {
        String[] parts = conidex.split(";", -1);
        Book.Instrument u = parts.length == 4 ? book.byConidex(parts[0]) : null;
        Map<Book.Instrument, Integer> legs = new LinkedHashMap<>();
        for (String leg : parts.length == 4 ? parts[3].split(",") : new String[0]) {
            int slash = leg.indexOf('/');
            Book.Instrument ins = slash > 0 ? book.byConidex(leg.substring(0, slash)) : null;
            if (ins == null || u == null || (ins != u && ins.underlying != u) || !leg.substring(slash + 1).matches("[+-]?[1-9]\\d*")) {
                return null;
            }
            legs.merge(ins, Integer.parseInt(leg.substring(slash + 1).replace("+", "")), Integer::sum);
        }
        if (legs.isEmpty()) {
            return null;
        }
        int conid = FIRST_CONID;
        for (Book.Instrument c : book.instruments.values()) {
            if (c.legs != null && c.legs.equals(legs)) {
                return c;
            }
            conid = Math.max(conid, c.legs != null ? c.conid + 1 : conid);
        }
        Book.Instrument c = new Book.Instrument();
        c.conid = conid;
        c.underlying = u;
        c.legs = legs;
        c.symbol = u.symbol;
        c.secType = "BAG";
        c.exchange = "SMART";
        c.currency = u.currency;
        List<String> names = new ArrayList<>();
        for (Map.Entry<Book.Instrument, Integer> leg : legs.entrySet()) {
            c.multiplier = "OPT".equals(leg.getKey().secType) ? leg.getKey().multiplier : c.multiplier;
            names.add((leg.getValue() > 0 ? "+" : "") + leg.getValue() + " " + leg.getKey().company);
        }
        c.company = String.join(", ", names);
        c.close = c.high = c.low = c.price = price(c, true);
        book.instruments.put(c.conid, c);
        return c;
    }

    /** The combo's price from its legs' prices (or their closes) */
    static double price(Book.Instrument c, boolean close) {
        double sum = 0;
        for (Map.Entry<Book.Instrument, Integer> leg : c.legs.entrySet()) {
            sum += leg.getValue() * (close ? leg.getKey().close : leg.getKey().price) * leg.getKey().multiplier;
        }
        return Math.round(sum / c.multiplier * 100) / 100.0;
    }

    /** "C" with a combo conidex: the combo, its description, premium and multiplier; a failure when its legs are not. */
    static void combo(Session s, Book book, Msg m) {
        Book.Instrument c = book.byConidex(m.get(7094));
        if (c == null || c.legs == null || c.legs.size() < 2) {
            s.send(Session.reply(m).add(Session.IS_OK, 0).add(Session.TEXT, "Invalid combo " + m.get(7094)).add(Options.ERROR_CODE, 0));
            return;
        }
        s.send(Session.reply(m).add(7094, m.get(7094)).add(Options.DESC2, c.symbol).add(COMBO_DESCRIPTION, c.symbol + " Combo")
                .add(COMBO_NAME, c.company).add(COMBO_PREMIUM, Book.money(c.price)).add(COMBO_MULTIPLIER, Book.qty(c.multiplier)));
    }

    /** A combo order's fill: each leg's position, the cash and the realized profit (at the legs' prices) */
    static void fill(Book.Account a, Book.Order o, Book.Trade t) {
        for (Map.Entry<Book.Instrument, Integer> leg : o.ins.legs.entrySet()) {
            Book.Instrument ins = leg.getKey();
            double q = (o.side == 'B' ? 1 : -1) * leg.getValue() * o.qty;
            Book.Position p = a.positions.computeIfAbsent(ins.conid, k -> new Book.Position());
            p.ins = ins;
            // the part of q that closes the position, and what it realizes
            double closing = p.qty * q < 0 ? Math.signum(q) * Math.min(Math.abs(q), Math.abs(p.qty)) : 0;
            t.realized += (p.avgPrice - ins.price) * closing * ins.multiplier;
            p.avgPrice = closing == 0 ? (p.qty * p.avgPrice + q * ins.price) / (p.qty + q) : closing == q ? p.avgPrice : ins.price;
            p.qty += q;
            a.cash -= q * ins.price * ins.multiplier;
            if (p.qty == 0) {
                a.positions.remove(ins.conid);
            }
        }
        a.cash -= t.commission;
        a.realized += t.realized;
    }
}
