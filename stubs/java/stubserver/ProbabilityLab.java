// Stand-in for the firm's trading server, which can't be had here: the Probability Lab (pdf/PdfManager's
// requests). PU picks a stock and lists its option expiries, PM gives the market's probability distribution
// of its price at an expiry (the lognormal of the option pricing: setting option_volatility, the forward at
// setting rate), PC the user's own forecast (another volatility, a shifted forward, or a bar drawn to a new
// height), PS the option strategies of the expiry ranked by their expected profit under that forecast, PP a
// strategy's profit at expiry over the prices, PR the stock's price as it moves. One forecast per session.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.Fix.Msg;

final class ProbabilityLab {
    static final int EXPIRIES = 9801, STRIKE_WIDTH = 9802, FORWARD = 9803, VOLATILITY = 9804, VOL_INCREMENT = 9805,
            FORWARD_INCREMENT = 9806, PROBABILITIES = 9807, MULTIPLIER = 9808, MODIFICATION = 9809, LEGS = 9811,
            ROW_ID = 9814, ROW_CONTENT = 9815, SCANNER_TYPE = 9816, CUSTOM_FORWARD = 9817, CUSTOM_VOLATILITY = 9818,
            CUMULATIVE_START = 9819, SYMBOL_ENTERED = 9820, SCALE = 6;
    static final String HEADER = "PS_STRATEGY|PS_EXPECTED_PROFIT|PS_SHARPE_RATIO|PS_PRICE|PS_PROBPROFIT|PS_MAXIMUM_RETURN"
            + "|PS_MAXIMUM_LOSS|PS_BREAK_EVEN";

    private final Session session;
    private Book.Instrument stock;
    private String expiry;
    /** the user's forecast: volatility, forward shift, and bars drawn (strike -> density); null: the market's */
    private Double volatility, shift;
    private final Map<Double, Double> bars = new LinkedHashMap<>();
    /** the last strategies sent, by row id: legs of (sign * quantity, option or null for the stock) */
    private final Map<String, List<Object[]>> strategies = new LinkedHashMap<>();

    ProbabilityLab(Session session) {
        this.session = session;
    }

    void handle(Book book, Msg m) {
        switch (m.type) {
            case "PU" -> contract(book, m);
            case "PM", "PC" -> {
                if (stock == null) {
                    session.fail(m, "No underlying chosen");
                    return;
                }
                if ("PM".equals(m.type)) {
                    expiry = m.get(Options.REGULAR_EXPIRY);
                    volatility = shift = null;
                    bars.clear();
                } else {
                    modify(book, String.valueOf(m.get(MODIFICATION)));
                }
                chart(book, m);
            }
            case "PS" -> strategies(book, m);
            case "PP" -> performance(book, m);
            default -> session.fail(m, "Probability Lab requests of type '" + m.type + "' are not served by this stand-in server");
        }
    }

    /** "PU" 55: the stock and its expiries ("label#dr" for the default, regular first one); an empty symbol ends. */
    private void contract(Book book, Msg m) {
        String symbol = String.valueOf(m.get(Session.SYMBOL)).trim().toUpperCase(Locale.ROOT);
        stock = null;
        if (symbol.isEmpty()) {
            return;
        }
        for (Book.Instrument i : book.search(symbol)) {
            stock = "STK".equals(i.secType) && i.symbol.equals(symbol) ? i : stock;
        }
        if (stock == null || Derivatives.options(book, stock).isEmpty()) {
            stock = null;
            session.fail(m, "No options for " + symbol);
            return;
        }
        List<String> expiries = new ArrayList<>();
        for (Book.Instrument o : Derivatives.options(book, stock)) {
            String label = Derivatives.label(o.expiry);
            if (expiries.stream().noneMatch(e -> e.startsWith(label))) {
                expiries.add(expiries.isEmpty() ? label + "#dr" : label + "#r");
            }
        }
        session.send(Session.reply(m).add(Session.SYMBOL, stock.symbol).add(SYMBOL_ENTERED, m.get(Session.SYMBOL))
                .add(EXPIRIES, String.join(",", expiries)));
    }

    /**
     * "vol:0.25", "shift:1.5", "vol:..|shift:.." (changes of the forecast shown, as the chart is dragged),
     * "bar:STRIKE#DENSITY" (DENSITY scaled, "null" to undo), "reset".
     */
    private void modify(Book book, String data) {
        for (String part : data.split("\\|")) {
            String[] kv = part.split(":", 2);
            switch (kv[0]) {
                case "vol" -> volatility = (volatility != null ? volatility : book.setting("option_volatility", 0.3)) + Double.parseDouble(kv[1]);
                case "shift" -> shift = (shift != null ? shift : 0) + Double.parseDouble(kv[1]);
                case "bar" -> {
                    String[] b = kv[1].split("#");
                    if ("null".equals(b[1])) {
                        bars.remove(Double.parseDouble(b[0]));
                    } else {
                        bars.put(Double.parseDouble(b[0]), Double.parseDouble(b[1]) / Math.pow(10, SCALE));
                    }
                }
                default -> {
                    volatility = shift = null;
                    bars.clear();
                }
            }
        }
    }

    private Book.Instrument firstOption(Book book) {
        return Derivatives.options(book, stock).stream().filter(o -> Derivatives.label(o.expiry).equals(expiry)).findFirst().orElse(null);
    }

    /** The price grid of the chart: strikes one strike step apart over four standard deviations around the forward. */
    private double[] grid(Book book, Book.Instrument o) {
        double step = Derivatives.strikeStep(stock.close), forward = forward(book, o, false);
        double sd = forward * book.setting("option_volatility", 0.3) * Math.sqrt(Derivatives.years(o));
        int n = (int) Math.ceil(4 * sd / step);
        long mid = Math.round(forward / step);
        double[] strikes = new double[2 * n + 1];
        for (int i = 0; i < strikes.length; i++) {
            strikes[i] = Math.max(step, (mid - n + i) * step);
        }
        return strikes;
    }

    private double forward(Book book, Book.Instrument o, boolean custom) {
        double f = stock.price * Math.exp(book.setting("rate", 0.04) * Derivatives.years(o));
        return custom && shift != null ? f + shift : f;
    }

    /** The lognormal density at price x for the forward and volatility (the user's when custom). */
    private double density(Book book, Book.Instrument o, double x, boolean custom) {
        Double drawn = custom ? bars.get(x) : null;
        if (drawn != null) {
            return drawn;
        }
        double v = custom && volatility != null ? volatility : book.setting("option_volatility", 0.3), t = Derivatives.years(o);
        double s = v * Math.sqrt(t), mu = Math.log(forward(book, o, custom)) - s * s / 2;
        return Math.exp(-Math.pow(Math.log(x) - mu, 2) / (2 * s * s)) / (x * s * Math.sqrt(2 * Math.PI));
    }

    private void chart(Book book, Msg m) {
        Book.Instrument o = firstOption(book);
        if (o == null) {
            session.fail(m, "No expiry " + expiry + " for " + stock.symbol);
            return;
        }
        // each bar is "strike|market density|forecast density" (the forecast is the market's until the user changes it)
        boolean custom = volatility != null || shift != null || !bars.isEmpty();
        double[] strikes = grid(book, o);
        StringBuilder p = new StringBuilder();
        for (double k : strikes) {
            p.append(p.length() > 0 ? " " : "").append(Derivatives.strike(k)).append('|').append(scaled(density(book, o, k, false)))
                    .append('|').append(scaled(density(book, o, k, true)));
        }
        double v = book.setting("option_volatility", 0.3);
        Msg r = Session.reply(m).add(Session.SYMBOL, stock.symbol).add(Options.REGULAR_EXPIRY, expiry)
                .add(STRIKE_WIDTH, Derivatives.strikeStep(stock.close)).add(FORWARD, Book.money(forward(book, o, false)))
                .add(VOLATILITY, v).add(VOL_INCREMENT, 0.01).add(FORWARD_INCREMENT, Derivatives.strikeStep(stock.close) / 5)
                .add(PROBABILITIES, p).add(MULTIPLIER, SCALE).add(CUMULATIVE_START, 0);
        if (custom) {
            r.add(CUSTOM_FORWARD, Book.money(forward(book, o, true))).add(CUSTOM_VOLATILITY, volatility != null ? volatility : v);
        }
        session.send(r);
    }

    private static long scaled(double v) {
        return Math.round(v * Math.pow(10, SCALE));
    }

    /** The probability of each grid price under the forecast (density times strike step), summing to 1. */
    private double[] probabilities(Book book, Book.Instrument o, double[] strikes) {
        double[] p = new double[strikes.length];
        double sum = 0;
        for (int i = 0; i < strikes.length; i++) {
            sum += p[i] = density(book, o, strikes[i], true);
        }
        for (int i = 0; i < p.length; i++) {
            p[i] /= sum;
        }
        return p;
    }

    /**
     * "PS": single options bought or sold and, with 9811 over one leg, vertical spreads of neighbouring strikes,
     * each valued at the options' prices and the forecast's outcomes; the ten of best expected profit, after a
     * header row of their columns. Values are for one contract.
     */
    private void strategies(Book book, Msg m) {
        Book.Instrument first = stock == null ? null : firstOption(book);
        if (first == null) {
            session.fail(m, "No chart chosen");
            return;
        }
        List<Book.Instrument> options = new ArrayList<>();
        for (Book.Instrument o : Derivatives.options(book, stock)) {
            if (o.expiry.equals(first.expiry)) {
                options.add(o);
            }
        }
        List<List<Object[]>> candidates = new ArrayList<>();
        for (Book.Instrument o : options) {
            candidates.add(List.<Object[]>of(new Object[] {1, o}));
            candidates.add(List.<Object[]>of(new Object[] {-1, o}));
            Book.Instrument next = book.instruments.get(o.conid + 2);
            if (m.num(LEGS, 1) > 1 && next != null && next.expiry.equals(o.expiry) && next.right == o.right) {
                candidates.add(List.of(new Object[] {1, o}, new Object[] {-1, next}));
                candidates.add(List.of(new Object[] {-1, o}, new Object[] {1, next}));
            }
        }
        double[] strikes = grid(book, first), p = probabilities(book, first, strikes);
        candidates.sort((a, b) -> Double.compare(stats(b, strikes, p)[0], stats(a, strikes, p)[0]));
        strategies.clear();
        Msg r = Session.reply(m).add(Session.SYMBOL, stock.symbol).add(Options.REGULAR_EXPIRY, expiry)
                .add(ROW_ID, "-1").add(ROW_CONTENT, HEADER);
        for (List<Object[]> s : candidates.subList(0, Math.min(10, candidates.size()))) {
            String id = String.valueOf(strategies.size() + 1);
            strategies.put(id, s);
            double[] st = stats(s, strikes, p);
            r.add(ROW_ID, id).add(ROW_CONTENT, describe(s) + "|" + Book.money(st[0]) + "|" + fmt(st[1]) + "|" + Book.money(st[2])
                    + "|" + MarketData.pct(st[3]) + "|" + Book.money(st[4]) + "|" + Book.money(st[5]) + "|" + Book.money(st[6]));
        }
        session.send(r);
    }

    private static String describe(List<Object[]> legs) {
        StringBuilder b = new StringBuilder();
        for (Object[] leg : legs) {
            Book.Instrument o = (Book.Instrument) leg[1];
            b.append(b.length() > 0 ? ", " : "").append((Integer) leg[0] > 0 ? "Buy " : "Sell ").append(Derivatives.strike(o.strike))
                    .append(o.right == 'C' ? " Call" : " Put");
        }
        return b.toString();
    }

    /** A strategy's profit for one contract when the stock ends at x, its legs bought at the ask and sold at the bid. */
    private static double profit(List<Object[]> legs, double x) {
        double total = 0;
        for (Object[] leg : legs) {
            int sign = (Integer) leg[0];
            Book.Instrument o = (Book.Instrument) leg[1];
            double paid = sign > 0 ? o.price + 0.01 : Math.max(0, o.price - 0.01);
            double value = Math.max(0, o.right == 'C' ? x - o.strike : o.strike - x);
            total += sign * (value - paid) * o.multiplier;
        }
        return total;
    }

    /** Expected profit, its ratio to the profit's spread, price, chance of a gain, max gain, max loss, a break-even. */
    private static double[] stats(List<Object[]> legs, double[] strikes, double[] p) {
        double mean = 0, win = 0, max = -Double.MAX_VALUE, min = Double.MAX_VALUE, even = 0, price = 0;
        for (int i = 0; i < strikes.length; i++) {
            double y = profit(legs, strikes[i]);
            mean += p[i] * y;
            win += y > 0 ? p[i] : 0;
            max = Math.max(max, y);
            min = Math.min(min, y);
            if (i > 0 && Math.signum(y) != Math.signum(profit(legs, strikes[i - 1]))) {
                even = strikes[i];
            }
        }
        double var = 0;
        for (int i = 0; i < strikes.length; i++) {
            var += p[i] * Math.pow(profit(legs, strikes[i]) - mean, 2);
        }
        for (Object[] leg : legs) {
            price += (Integer) leg[0] * ((Book.Instrument) leg[1]).price;
        }
        return new double[] {mean, var > 0 ? mean / Math.sqrt(var) : 0, price, win, max, min, even};
    }

    private static String fmt(double v) {
        return String.format(Locale.ROOT, "%.3f", v);
    }

    /** "PP": the profit at expiry of the 9814 strategies over the chart's prices ("price#profit|...", as PdfPerformanceChart charts them); type 1 only. */
    private void performance(Book book, Msg m) {
        List<Object[]> legs = strategies.get(m.get(ROW_ID));
        if (legs == null || !"1".equals(m.get(SCANNER_TYPE))) {
            session.fail(m, legs == null ? "No strategy " + m.get(ROW_ID) : "Only the profit and loss of a strategy is served");
            return;
        }
        StringBuilder points = new StringBuilder();
        for (double k : grid(book, firstOption(book))) {
            points.append(points.length() > 0 ? "|" : "").append(Derivatives.strike(k)).append('#').append(Book.money(profit(legs, k)));
        }
        session.send(Session.reply(m).add(Session.SYMBOL, stock.symbol).add(Options.REGULAR_EXPIRY, expiry)
                .add(ROW_ID, m.get(ROW_ID)).add(SCANNER_TYPE, "1").add(ROW_CONTENT, points));
    }

    /** "PR": the chosen stock's price, pushed every tick. */
    void onTick() {
        if (stock != null) {
            double change = stock.price - stock.close;
            session.send(new Msg("PR").add(Session.SYMBOL, stock.symbol).add(Session.LAST, Book.money(stock.price))
                    .add(Session.CHANGE, (change > 0 ? "+" : "") + Book.money(change))
                    .add(Session.CHANGE_PCT, Book.money(change / stock.close * 100) + "%").add(Session.MKT_DATA_AVAILABILITY, "R"));
        }
    }
}
