// Stand-in for the firm's trading server, which can't be had here: the option chains of the Book's
// stocks (Derivatives). "C" builds the chain as combo/ComboCommand reads it (expiries, strikes, leg
// contracts with their quotes, then their greeks), "OD" serves the Impact chain's expirations and
// contracts as chain/OptionChain*Command read them and an option's or combo's performance chart (chain/PerformanceChartCommand)
// and details (chain/OptionChainPerformanceDetailsBasicCommand), "f" the strikes of a month (contract/StrikesClientCommand).
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import stubserver.Fix.Msg;

final class Options {
    static final int ERROR_CODE = 7014, MONTHS = 6072, REGULAR_EXPIRY = 6073, RIGHT = 201, STRIKE = 202, ATM_STRIKE = 203,
            STRIKES_PUT = 7092, STRIKES_CALL = 7093, LEG_CONIDEX = 7095, DESC1 = 7219, DESC2 = 7220, LEG_MULTIPLIER = 7226,
            STRIKE_COUNT = 7620, DAYS_TO_EXPIRATION = 7630, IN_THE_MONEY = 7609, TIME_VALUE = 7631, DELTA = 7308,
            GAMMA = 7309, THETA = 7310, VEGA = 7311;

    private Options() {
    }

    /**
     * "C" 6040=I, told apart by what it carries: 55 without 6072 asks for the chain's expiries, 6072 without 201
     * the strikes of an expiry (the 7620 strikes nearest the money), 6072 with 201 and 202 the leg contracts of
     * those strikes ("a-b" ranges or single strikes), 6070=STK without 6072 the stock leg; a combo built from the
     * legs (7094 with ';') is answered by Combos. Failures carry 7014: 1 when the chain settings leave
     * nothing (InitialProcessor then offers the settings), else 0.
     */
    static void combo(Session s, Book book, Msg m) {
        String cx = m.get(7094);
        if (cx != null && cx.contains(";")) {
            Combos.combo(s, book, m);
            return;
        }
        Book.Instrument u = book.byConidex(cx);
        if (u == null || !"STK".equals(u.secType)) {
            failCode(s, m, "No options for " + cx, 0);
            return;
        }
        String months = m.get(MONTHS);
        Msg r = Session.reply(m).add(7094, u.conid + "@SMART");
        if ("STK".equals(m.get(Session.SEC_TYPE)) && months == null) {
            leg(r.add(Session.SEC_TYPE, "STK"), u);
            s.send(r);
        } else if (months == null) {
            List<String> labels = new ArrayList<>(), days = new ArrayList<>();
            for (Book.Instrument o : Derivatives.options(book, u)) {
                if (!labels.contains(Derivatives.label(o.expiry))) {
                    labels.add(Derivatives.label(o.expiry));
                    days.add(String.valueOf(Math.round(Derivatives.years(o) * 365)));
                }
            }
            s.send(r.add(MONTHS, String.join(";", labels)).add(REGULAR_EXPIRY, labels.get(0)).add(Session.EXCHANGE, "SMART")
                    .add(DAYS_TO_EXPIRATION, String.join(";", days)));
        } else if (m.get(RIGHT) == null) {
            List<String> strikes = strikes(book, u, months, (int) m.num(STRIKE_COUNT, 0));
            if (strikes.isEmpty()) {
                failCode(s, m, "No strikes for " + months, 1);
                return;
            }
            String all = String.join(";", strikes);
            s.send(r.add(MONTHS, months).add(STRIKES_CALL, all).add(STRIKES_PUT, all)
                    .add(ATM_STRIKE, Derivatives.strike(Math.round(u.price / Derivatives.strikeStep(u.close)) * Derivatives.strikeStep(u.close)))
                    .add(DESC1, "OPT").add(DESC2, u.symbol));
        } else {
            List<Book.Instrument> legs = new ArrayList<>();
            for (String range : String.valueOf(m.get(STRIKE)).split(",")) {
                String[] ab = range.split("(?<=\\d)-");
                double lo = Double.parseDouble(ab[0]), hi = Double.parseDouble(ab[ab.length - 1]);
                for (Book.Instrument o : Derivatives.options(book, u)) {
                    if (Derivatives.label(o.expiry).equals(months) && o.right == m.get(RIGHT).charAt(0)
                            && o.strike >= Math.min(lo, hi) && o.strike <= Math.max(lo, hi)) {
                        legs.add(o);
                    }
                }
            }
            r.add(MONTHS, months).add(RIGHT, m.get(RIGHT));
            Msg greeks = Session.reply(m).add(7094, r.get(7094)).add(MONTHS, months).add(RIGHT, m.get(RIGHT));
            for (Book.Instrument o : legs) {
                leg(r.add(STRIKE, Derivatives.strike(o.strike)), o);
                double[] g = Derivatives.greeks(book, o);
                greeks.add(STRIKE, Derivatives.strike(o.strike)).add(DELTA, fmt(g[1])).add(GAMMA, fmt(g[2]))
                        .add(THETA, fmt(g[3])).add(VEGA, fmt(g[4])).add(IN_THE_MONEY, Book.money(intrinsic(o)));
            }
            s.send(r);
            if (!legs.isEmpty()) {
                s.send(greeks);
            }
        }
    }

    /** A leg's contract and quote, as LegContractDescription and LegSnapshotData read them. */
    private static Msg leg(Msg r, Book.Instrument i) {
        double change = i.price - i.close;
        return r.add(LEG_CONIDEX, i.conidex()).add(Session.CONID, i.conid).add(Session.SEC_TYPE, i.secType).add(Session.SYMBOL, i.symbol)
                .add(DESC1, i.symbol).add(DESC2, i.company).add(LEG_MULTIPLIER, Book.qty(i.multiplier))
                .add(Session.LISTING_EXCH, i.exchange).add(Session.LAST, Book.money(i.price))
                .add(Session.CHANGE, (change > 0 ? "+" : "") + Book.money(change)).add(Session.BID, Book.money(Math.max(0, i.price - 0.01)))
                .add(Session.ASK, Book.money(i.price + 0.01)).add(Session.BID_SIZE, 10).add(Session.ASK_SIZE, 10)
                .add(Session.MKT_DATA_AVAILABILITY, "RB")
                .add(TIME_VALUE, i.strike > 0 ? Book.money((i.price - intrinsic(i)) / i.price * 100) + "%" : null);
    }

    static double intrinsic(Book.Instrument o) {
        return o.strike == 0 ? 0 : Math.max(0, o.right == 'C' ? o.underlying.price - o.strike : o.strike - o.underlying.price);
    }

    private static String fmt(double v) {
        return String.format(Locale.ROOT, "%.4f", v);
    }

    /** The strikes of the expiry (label or month), all, or the count nearest the underlying's price. */
    private static List<String> strikes(Book book, Book.Instrument u, String expiry, int count) {
        List<Double> found = new ArrayList<>();
        for (Book.Instrument o : Derivatives.options(book, u)) {
            if ((Derivatives.label(o.expiry).equals(expiry) || Derivatives.month(o.expiry).equals(expiry))
                    && !found.contains(o.strike)) {
                found.add(o.strike);
            }
        }
        if (count > 0 && found.size() > count) {
            List<Double> near = new ArrayList<>(found);
            near.sort((a, b) -> Double.compare(Math.abs(a - u.price), Math.abs(b - u.price)));
            found.retainAll(near.subList(0, count));
        }
        List<String> strikes = new ArrayList<>();
        found.forEach(k -> strikes.add(Derivatives.strike(k)));
        return strikes;
    }

    private static void failCode(Session s, Msg m, String text, int code) {
        s.send(Session.reply(m).add(Session.IS_OK, 0).add(Session.TEXT, text).add(ERROR_CODE, code));
    }

    /**
     * "OD" E: the expirations of the 7094 underlying as a json payload (exchanges, expirations with their id, date
     * (yyyyMMdd) and regularity, the current ones); R (the rollover chain): those of the 7094 option's underlying, the
     * option's current; I: the combo of the legs (7094 and 151 ratio pairs, as Combos makes it), its conidex, name,
     * premium and multiplier; C: the strikes of the 6119 expiration with their call and put conidexes;
     * P: the performance chart of the 7094 option or combo (performance); S: its performance details (details).
     */
    static void chain(Session s, Book book, Msg m) {
        String sub = String.valueOf(m.get(Session.SUB_TYPE));
        if ("C".equals(sub)) {
            String id = String.valueOf(m.get(Session.SERVER_ID));
            Book.Instrument u = book.byConidex(id.substring(0, Math.max(0, id.indexOf(':'))));
            StringBuilder rows = new StringBuilder();
            if (u != null) {
                for (Book.Instrument o : Derivatives.options(book, u)) {
                    if (o.right == 'C' && id.endsWith(":" + Derivatives.label(o.expiry))) {
                        Book.Instrument put = book.instruments.get(o.conid + 1);
                        rows.append(rows.length() > 0 ? "," : "").append("{\"strike\":\"").append(Derivatives.strike(o.strike))
                                .append("\",\"call\":\"").append(o.conidex()).append("\",\"put\":\"").append(put.conidex()).append("\"}");
                    }
                }
            }
            if (rows.length() == 0) {
                s.fail(m, "No contracts for expiration " + id);
            } else {
                s.send(Session.reply(m).add(Session.JSON_PAYLOAD, "{\"currency\":\"" + u.currency + "\",\"contracts\":[" + rows + "]}"));
            }
        } else if ("E".equals(sub) || "R".equals(sub)) {
            Book.Instrument held = book.byConidex(m.get(7094)), u = "R".equals(sub) && held != null ? held.underlying : held;
            List<Book.Instrument> options = u == null ? List.of() : Derivatives.options(book, u);
            if (options.isEmpty()) {
                s.fail(m, "No options for " + m.get(7094));
                return;
            }
            StringBuilder exp = new StringBuilder();
            for (Book.Instrument o : options) {
                String id = u.conid + ":" + Derivatives.label(o.expiry);
                if (exp.indexOf("\"" + id + "\"") < 0) {
                    exp.append(exp.length() > 0 ? "," : "").append("{\"id\":\"").append(id).append("\",\"date\":\"")
                            .append(java.time.format.DateTimeFormatter.BASIC_ISO_DATE.format(o.expiry)).append("\",\"regular\":true,\"trading_class\":\"").append(u.symbol).append("\"}");
                }
            }
            s.send(Session.reply(m).add(Session.JSON_PAYLOAD, "{\"exchanges\":[\"SMART\"],\"current_exchange\":\"SMART\",\"expirations\":["
                    + exp + "],\"current_expiration\":\"" + u.conid + ":" + Derivatives.label((held != u ? held : options.get(0)).expiry) + "\"}"));
        } else if ("I".equals(sub)) {
            StringBuilder legs = new StringBuilder();
            for (int i = 0; i + 1 < m.tags.size(); i++) {
                if (m.tags.get(i) == 7094 && m.tags.get(i + 1) == Session.SIZE) {
                    long ratio = Math.round(Double.parseDouble(m.values.get(i + 1)));
                    legs.append(legs.length() > 0 ? "," : "").append(m.values.get(i)).append(ratio > 0 ? "/+" : "/").append(ratio);
                }
            }
            Book.Instrument leg = book.byConidex(m.get(7094));
            String conidex = leg == null || leg.underlying == null ? null : leg.underlying.conid + "@SMART;;;" + legs;
            Book.Instrument c = conidex == null ? null : book.byConidex(conidex);
            if (c == null) {
                s.fail(m, "No combo of " + legs);
            } else {
                s.send(Session.reply(m).add(7094, conidex).add(DESC2, c.symbol)
                        .add(Combos.COMBO_NAME, c.company).add(Combos.COMBO_PREMIUM, Book.money(c.price)).add(Combos.COMBO_MULTIPLIER, Book.qty(c.multiplier)));
            }
        } else if ("P".equals(sub)) {
            performance(s, book, m);
        } else if ("S".equals(sub)) {
            details(s, book, m);
        } else {
            s.fail(m, "Option chain requests of type '" + sub + "' are not served by this stand-in server");
        }
    }

    /**
     * The profit at expiry of 151 of the 7094 option or combo (a negative size sold), each leg bought at its ask (sold at
     * its bid), by the underlying's price then: the json payload's series of x (price) and y (profit), over three standard
     * deviations of the option pricing's walk to the first expiry of its legs on each side of the underlying's price.
     */
    private static void performance(Session s, Book book, Msg m) {
        Book.Instrument o = book.byConidex(m.get(7094));
        Map<Book.Instrument, Integer> legs = legs(o);
        Book.Instrument first = firstToExpire(legs);
        if (first == null) {
            s.fail(m, "No performance chart for " + m.get(7094));
            return;
        }
        double size = m.num(Session.SIZE, 1), s0 = o.underlying.price;
        double width = 3 * book.setting("option_volatility", 0.3) * Math.sqrt(Derivatives.years(first));
        StringBuilder series = new StringBuilder();
        for (int i = 0; i <= 40; i++) {
            double x = Math.max(0, s0 * (1 - width + 2 * width * i / 40));
            series.append(i > 0 ? "," : "").append("{\"x\":").append(Book.money(x)).append(",\"y\":")
                    .append(Book.money(profit(legs, size, x))).append('}');
        }
        s.send(Session.reply(m).add(Session.JSON_PAYLOAD, "{\"series\":[" + series + "]}"));
    }

    /** The legs of an option (itself, once) or a combo (with their ratios); none of another contract. */
    private static Map<Book.Instrument, Integer> legs(Book.Instrument o) {
        return o == null ? Map.of() : o.legs != null ? o.legs : "OPT".equals(o.secType) ? Map.of(o, 1) : Map.of();
    }

    /** The option leg that expires first, null with none. */
    private static Book.Instrument firstToExpire(Map<Book.Instrument, Integer> legs) {
        Book.Instrument first = null;
        for (Book.Instrument leg : legs.keySet()) {
            first = leg.expiry == null || first != null && Derivatives.years(first) <= Derivatives.years(leg) ? first : leg;
        }
        return first;
    }

    /** The profit at expiry of size of the legs (times their ratio), each bought at its ask (sold at its bid), at price x. */
    private static double profit(Map<Book.Instrument, Integer> legs, double size, double x) {
        double y = 0;
        for (Map.Entry<Book.Instrument, Integer> leg : legs.entrySet()) {
            Book.Instrument l = leg.getKey();
            double q = size * leg.getValue(), paid = l.price + (q < 0 ? -0.01 : 0.01);
            double payoff = l.expiry == null ? x : Math.max(0, l.right == 'C' ? x - l.strike : l.strike - x);
            y += q * (payoff - paid) * l.multiplier;
        }
        return y;
    }

    /**
     * 151 of the 7094 option or combo as performance charts it: the break-evens at expiry (where its profit crosses 0,
     * between its legs' strikes or beyond the last), the chance that the underlying ends where it profits (at the first
     * expiry of its legs), the loss and the return at most (at a price of 0 or a strike, unlimited where it slopes on).
     */
    private static void details(Session s, Book book, Msg m) {
        Map<Book.Instrument, Integer> legs = legs(book.byConidex(m.get(7094)));
        Book.Instrument first = firstToExpire(legs);
        TreeSet<Double> prices = new TreeSet<>(List.of(0.0));
        for (Book.Instrument leg : legs.keySet()) {
            prices.add(leg.expiry == null ? 0 : leg.strike);
        }
        if (first == null) {
            s.fail(m, "No performance details for " + m.get(7094));
            return;
        }
        double size = m.num(Session.SIZE, 1), last = prices.last(), slope = Math.rint(100 * (profit(legs, size, last + 1) - profit(legs, size, last))) / 100;
        prices.add(last + (slope == 0 ? 1 : Math.abs(profit(legs, size, last) / slope) + 1));
        double a = 0, ya = profit(legs, size, 0), low = ya, high = ya, chance = ya > 0 ? 1 : 0;
        StringBuilder breakEven = new StringBuilder();
        for (double b : prices) {
            double yb = profit(legs, size, b);
            if ((ya > 0) != (yb > 0)) {
                double x = a + (b - a) * ya / (ya - yb), beyond = MarketData.beyond(book, first, x);
                breakEven.append(breakEven.length() > 0 ? ", " : "").append(Book.money(x));
                chance += (yb > 0 ? 1 : -1) * (first.right == 'C' ? beyond : 1 - beyond);
            }
            low = Math.min(low, yb);
            high = Math.max(high, yb);
            a = b;
            ya = yb;
        }
        s.send(Session.reply(m).add(MarketData.BREAK_EVEN, breakEven.toString()).add(MarketData.PROFIT_PROBABILITY, MarketData.pct(chance))
                .add(MarketData.MAX_LOSS, slope < 0 ? "Unlimited" : Book.money(-low)).add(MarketData.MAX_RETURN, slope > 0 ? "Unlimited" : Book.money(high)));
    }

    /** The positions of portfolio type "O" (all) or "OE" (the options, which may be exercised); none of the others. */
    static List<Book.Position> portfolio(String type, Book.Account a) {
        List<Book.Position> rows = new ArrayList<>();
        for (Book.Position p : a.positions.values()) {
            if ("O".equals(type) || "OE".equals(type) && "OPT".equals(p.ins.secType)) {
                rows.add(p);
            }
        }
        return rows;
    }

    /** An option's row in the exercise list: its short description, expiration, calendar days to it and contract description (portfolio/Position). */
    static void exercise(Msg r, Book.Instrument o) {
        if ("OPT".equals(o.secType)) {
            r.add(7875, o.symbol + " " + Derivatives.label(o.expiry) + " " + Derivatives.strike(o.strike) + " " + o.right)
                    .add(DESC1, o.symbol).add(DESC2, o.company.substring(o.symbol.length() + 1))
                    .add(7876, java.time.format.DateTimeFormatter.BASIC_ISO_DATE.format(o.expiry))
                    .add(7242, java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.now(), o.expiry));
        }
    }

    /** "f": the strikes of the 7094 underlying's options of the 6072 month, for calls and puts alike. */
    static void strikes(Session s, Book book, Msg m) {
        Book.Instrument u = book.byConidex(m.get(7094));
        List<String> strikes = u == null ? List.of() : strikes(book, u, String.valueOf(m.get(MONTHS)).toUpperCase(Locale.ROOT), 0);
        if (strikes.isEmpty()) {
            s.fail(m, "No strikes for " + m.get(7094) + " in " + m.get(MONTHS));
        } else {
            s.send(Session.reply(m).add(STRIKES_CALL, String.join(";", strikes)).add(STRIKES_PUT, String.join(";", strikes)));
        }
    }
}
