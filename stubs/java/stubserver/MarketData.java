// Stand-in for the firm's trading server, which can't be had here: the quote fields beyond the price that
// the contract details' market data section shows (contractdetails2/ContractDetailsMarketField, read by
// control/Record), from the Book's state and the data file's "fundamentals" lines. The day starts at the
// previous close; volatilities follow the price walk (setting volatility, four steps a daily bar as the
// charts draw it) and the option pricing (option_volatility), as do an option's greeks, break-even points and
// chances of profit; margins are settings margin_initial and margin_maintenance of the contract's value. An
// option's open interest is the setting option_open_interest and the contracts the accounts hold in it; a
// stock's ex-dividend date is the next of its dividends (Dividends).
package stubserver;

import java.util.List;
import java.util.Locale;

import stubserver.Fix.Msg;

final class MarketData {
    static final int HIGH = 70, LOW = 71, AVG_DAILY_VOLUME = 7282, OPTIONS_IMPL_VOL = 7283, HISTORIC_VOL = 7284, DIVIDEND = 7286,
            DIVIDEND_YIELD = 7287, MKT_CAP = 7289, PE = 7290, EPS = 7291, HIGH_52 = 7293, LOW_52 = 7294, OPEN = 7295,
            CLOSE = 7296, UNDERLYING_CONID = 6457, MULTIPLIER = 7538, IV_LAST = 7608, MARGIN = 7764, FUTURES_EXCHANGES = 7950,
            MAX_RETURN = 7694, BREAK_EVEN = 7695, PROFIT_PROBABILITY = 7703, MAX_LOSS = 7726, BREAK_EVEN_PCT = 7879,
            BREAK_EVEN_SELL = 7880, PROFIT_PROBABILITY_SELL = 7881, BREAK_EVEN_PCT_SELL = 7882, COMBO_TYPES = 6078,
            IMPLIED_VOL = 7633, OPEN_INTEREST = 7638;

    private MarketData() {
    }

    /** The data file's "fundamentals SYMBOL EPS SHARES ANNUAL_DIVIDEND HIGH_52W LOW_52W AVG_DAILY_VOLUME" of a stock. */
    static String[] fundamentals(Book book, Book.Instrument ins) {
        for (String[] w : book.lines.getOrDefault("fundamentals", List.of())) {
            if (w[1].equals(ins.symbol) && ins.underlying == null) {
                return String.join(" ", java.util.Arrays.copyOfRange(w, 2, w.length)).split("\\s+");
            }
        }
        return null;
    }

    static void add(Msg r, Book book, Book.Instrument ins) {
        double value = ins.price * ins.multiplier;
        String margin = "{\"i\":\"" + Book.money(margin(book, value, true)) + "\",\"m\":\""
                + Book.money(margin(book, value, false)) + "\"}";
        r.add(OPEN, Book.money(ins.close)).add(CLOSE, Book.money(ins.close)).add(HIGH, Book.money(ins.high))
                .add(LOW, Book.money(ins.low)).add(MARGIN, "{\"x\":" + margin + ",\"l\":" + margin + ",\"s\":" + margin + "}")
                .add(HISTORIC_VOL, pct(book.setting("volatility", 0.002) * 2 * Math.sqrt(252)));
        if (ins.underlying != null) {
            r.add(UNDERLYING_CONID, ins.underlying.conid).add(MULTIPLIER, Book.qty(ins.multiplier));
        }
        boolean options = !Derivatives.options(book, ins).isEmpty();
        Book.Instrument future = null;
        for (Book.Instrument f : book.instruments.values()) {
            if ("FUT".equals(f.secType) && (f == ins || f.underlying == ins)) {
                future = future == null ? f : future;
            }
        }
        // the combos its options and futures make (the option chain, the future spreads: control/Record's available combo types)
        if (options || future != null) {
            r.add(COMBO_TYPES, options && future != null ? "OPT,FUT" : options ? "OPT" : "FUT");
        }
        if (options || "OPT".equals(ins.secType)) {
            String iv = pct(book.setting("option_volatility", 0.3));
            r.add(OPTIONS_IMPL_VOL, iv).add(IV_LAST, iv).add(IMPLIED_VOL, iv);
        }
        if ("BAG".equals(ins.secType)) {
            // a combo's description as the app puts it together (ContractInfo.getDescription): the symbol, then 7225, the
            // legs (or the spread) without the symbol
            r.add(Combos.COMBO_NAME, ins.company.replace(ins.symbol + " ", ""));
        }
        if ("OPT".equals(ins.secType)) {
            // its description as the app puts it together (ContractInfo.getDescription): the symbol (sent with every quote),
            // then expiry, strike and right
            r.add(Session.DESC2, Derivatives.terms(ins));
            long open = (long) book.setting("option_open_interest", 0);
            for (Book.Account a : book.accounts.values()) {
                open += a.positions.containsKey(ins.conid) ? (long) Math.abs(a.positions.get(ins.conid).qty) : 0;
            }
            r.add(OPEN_INTEREST, open);
            double[] g = Derivatives.greeks(book, ins);
            r.add(Options.DELTA, fmt(g[1])).add(Options.GAMMA, fmt(g[2])).add(Options.THETA, fmt(g[3])).add(Options.VEGA, fmt(g[4]))
                    .add(Options.IN_THE_MONEY, Book.money(Options.intrinsic(ins)));
            // break-even at expiry of a buy at the ask and a sell at the bid, and how likely the price ends beyond it
            double sign = ins.right == 'C' ? 1 : -1, buy = ins.strike + sign * (ins.price + 0.01),
                    sell = ins.strike + sign * Math.max(0, ins.price - 0.01), s0 = ins.underlying.price;
            double beyond = beyond(book, ins, buy);
            r.add(BREAK_EVEN, Book.money(buy)).add(BREAK_EVEN_PCT, pct((buy - s0) / s0)).add(BREAK_EVEN_SELL, Book.money(sell))
                    .add(BREAK_EVEN_PCT_SELL, pct((sell - s0) / s0)).add(PROFIT_PROBABILITY, pct(beyond))
                    .add(PROFIT_PROBABILITY_SELL, pct(1 - beyond(book, ins, sell)))
                    .add(MAX_LOSS, Book.money((ins.price + 0.01) * ins.multiplier))
                    .add(MAX_RETURN, ins.right == 'C' ? "Unlimited" : Book.money((buy) * ins.multiplier));
        }
        if (future != null) {
            r.add(FUTURES_EXCHANGES, future.exchange);
        }
        String[] f = fundamentals(book, ins);
        if (f != null) {
            double eps = Double.parseDouble(f[0]), dividend = Double.parseDouble(f[2]);
            r.add(EPS, f[0]).add(PE, Book.money(ins.price / eps)).add(MKT_CAP, String.format(Locale.ROOT, "%.2fB",
                    Double.parseDouble(f[1]) * ins.price / 1e9)).add(DIVIDEND, Book.money(dividend))
                    .add(DIVIDEND_YIELD, pct(dividend / ins.price)).add(HIGH_52, Book.money(Math.max(ins.high, Double.parseDouble(f[3]))))
                    .add(LOW_52, Book.money(Math.min(ins.low, Double.parseDouble(f[4])))).add(AVG_DAILY_VOLUME, f[5]);
            if (dividend > 0) {
                r.add(Dividends.EX_DATE, java.time.format.DateTimeFormatter.BASIC_ISO_DATE.format(Dividends.lastExDate().plusMonths(3)));
            }
        }
    }

    /** The initial (or maintenance) margin of a value, long or short: setting margin_initial (margin_maintenance) of it */
    static double margin(Book book, double value, boolean initial) {
        return Math.abs(value) * (initial ? book.setting("margin_initial", 0.5) : book.setting("margin_maintenance", 0.25));
    }

    /** The chance, under the option pricing's lognormal walk, that the underlying ends beyond price (above for a call). */
    static double beyond(Book book, Book.Instrument o, double price) {
        double t = Derivatives.years(o), v = book.setting("option_volatility", 0.3), r = book.setting("rate", 0.04);
        double d2 = (Math.log(o.underlying.price / Math.max(0.01, price)) + (r - v * v / 2) * t) / (v * Math.sqrt(t));
        return Derivatives.cnd(o.right == 'C' ? d2 : -d2);
    }

    static String pct(double v) {
        return String.format(Locale.ROOT, "%.1f%%", v * 100);
    }

    static String fmt(double v) {
        return String.format(Locale.ROOT, "%.4f", v);
    }
}
