// Stand-in for the firm's trading server, which can't be had here: the derivatives of the data file's
// instruments, made when the Book loads and priced from their underlying on every tick. Each stock gets
// calls and puts (setting option_months expiries, the third Fridays ahead; option_strikes strikes on each
// side of its price), priced by Black-Scholes with setting option_volatility and rate; each "future" line
// gives monthly futures of an instrument, priced at the underlying carried at setting rate to expiry, and
// the calendar spreads between their months (back less front).
package stubserver;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Derivatives {
    /** An expiry as the chain shows it ("JAN16'26") and a contract month ("JAN26"). */
    static final DateTimeFormatter LABEL = DateTimeFormatter.ofPattern("MMMdd''yy", Locale.US),
            MONTH = DateTimeFormatter.ofPattern("MMMyy", Locale.US);

    private Derivatives() {
    }

    static void build(Book book) {
        List<Book.Instrument> made = new ArrayList<>();
        int months = (int) book.setting("option_months", 3);
        int side = (int) book.setting("option_strikes", 5);
        for (Book.Instrument u : book.instruments.values()) {
            if (!"STK".equals(u.secType)) {
                continue;
            }
            double step = strikeStep(u.close);
            long atm = Math.round(u.close / step);
            List<LocalDate> expiries = expiries(months);
            for (int m = 0; m < expiries.size(); m++) {
                for (long k = Math.max(1, atm - side); k <= atm + side; k++) {
                    for (char right : new char[] {'C', 'P'}) {
                        Book.Instrument o = derivative(u, "OPT", "CBOE", 100);
                        o.conid = u.conid * 1000 + m * 100 + (int) (k - atm + side) * 2 + (right == 'P' ? 1 : 0);
                        o.expiry = expiries.get(m);
                        o.strike = k * step;
                        o.right = right;
                        o.company = u.symbol + " " + terms(o);
                        made.add(o);
                    }
                }
            }
        }
        for (String[] w : book.lines.getOrDefault("future", List.of())) {
            // future UNDERLYING FIRST_CONID MONTHS MULTIPLIER EXCHANGE
            Book.Instrument u = book.search(w[1]).stream().filter(i -> i.symbol.equals(w[1])).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("no instrument " + w[1] + " for its futures"));
            List<Book.Instrument> futures = new ArrayList<>();
            List<LocalDate> expiries = expiries(Integer.parseInt(w[3]));
            for (int m = 0; m < expiries.size(); m++) {
                Book.Instrument f = derivative(u, "FUT", w[5], Double.parseDouble(w[4]));
                f.conid = Integer.parseInt(w[2]) + m;
                f.expiry = expiries.get(m);
                f.company = u.symbol + " " + month(f.expiry);
                futures.add(f);
            }
            made.addAll(futures);
            made.addAll(spreads(futures));
        }
        for (Book.Instrument d : made) {
            book.instruments.put(d.conid, d);
        }
        price(book);
        for (Book.Instrument d : made) {
            d.close = d.high = d.low = d.price;
        }
    }

    private static List<Book.Instrument> spreads(List<Book.Instrument> futures) {
        List<Book.Instrument> spreads = new ArrayList<>();
        for (int i = 0; i < futures.size(); i++) {
            for (int j = i + 1; j < futures.size(); j++) {
                Book.Instrument front = futures.get(i), s = derivative(front, "BAG", front.exchange, front.multiplier);
                s.back = futures.get(j);
                s.conid = front.conid * 100 + j;
                s.expiry = front.expiry;
                s.company = s.symbol + " " + month(front.expiry) + "-" + month(s.back.expiry) + " Calendar Spread";
                spreads.add(s);
            }
        }
        return spreads;
    }

    private static Book.Instrument derivative(Book.Instrument u, String secType, String exchange, double multiplier) {
        Book.Instrument d = new Book.Instrument();
        d.underlying = u;
        d.symbol = u.symbol;
        d.secType = secType;
        d.exchange = exchange;
        d.currency = u.currency;
        d.multiplier = multiplier;
        return d;
    }

    /** The next n third Fridays, from this month's when it is still ahead. */
    static List<LocalDate> expiries(int n) {
        List<LocalDate> days = new ArrayList<>();
        LocalDate today = LocalDate.now();
        for (LocalDate m = today.withDayOfMonth(1); days.size() < n; m = m.plusMonths(1)) {
            LocalDate friday = m.with(TemporalAdjusters.dayOfWeekInMonth(3, DayOfWeek.FRIDAY));
            if (friday.isAfter(today)) {
                days.add(friday);
            }
        }
        return days;
    }

    /** The smallest of the usual strike steps that is at least 2.5% of the price. */
    static double strikeStep(double price) {
        for (double step : new double[] {0.5, 1, 2.5, 5, 10, 25, 50, 100}) {
            if (step >= price * 0.025) {
                return step;
            }
        }
        return 250;
    }

    static String label(LocalDate expiry) {
        return LABEL.format(expiry).toUpperCase(Locale.ROOT);
    }

    static String month(LocalDate expiry) {
        return MONTH.format(expiry).toUpperCase(Locale.ROOT);
    }

    /** An option's expiry, strike and right, as the app shows them after its symbol ("JAN16'26 45 Call") */
    static String terms(Book.Instrument o) {
        return label(o.expiry) + " " + strike(o.strike) + (o.right == 'C' ? " Call" : " Put");
    }

    /** A strike without trailing zeros ("42.5", "45"). */
    static String strike(double strike) {
        return java.math.BigDecimal.valueOf(strike).stripTrailingZeros().toPlainString();
    }

    /** Years to the expiry's end of day, at least one day. */
    static double years(Book.Instrument d) {
        return Math.max(1, ChronoUnit.DAYS.between(LocalDate.now(), d.expiry)) / 365.0;
    }

    /** Prices every derivative from its underlying's price (futures before their spreads). */
    static void price(Book book) {
        double r = book.setting("rate", 0.04);
        for (String type : new String[] {"OPT", "FUT", "BAG"}) {
            for (Book.Instrument d : book.instruments.values()) {
                if (d.underlying != null && type.equals(d.secType)) {
                    double p = switch (type) {
                        case "OPT" -> Math.max(0.01, greeks(book, d)[0]);
                        case "FUT" -> d.underlying.price * Math.exp(r * years(d));
                        default -> d.legs != null ? Combos.price(d, false) : d.back.price - d.underlying.price;
                    };
                    d.price = Math.round(p * 100) / 100.0;
                }
            }
        }
    }

    /** Black-Scholes value, delta, gamma, theta (a day) and vega (a volatility point) of an option. */
    static double[] greeks(Book book, Book.Instrument o) {
        double s = o.underlying.price, k = o.strike, t = years(o), v = book.setting("option_volatility", 0.3),
                r = book.setting("rate", 0.04);
        double d1 = (Math.log(s / k) + (r + v * v / 2) * t) / (v * Math.sqrt(t)), d2 = d1 - v * Math.sqrt(t);
        double pdf = Math.exp(-d1 * d1 / 2) / Math.sqrt(2 * Math.PI), disc = Math.exp(-r * t);
        boolean call = o.right == 'C';
        double value = call ? s * cnd(d1) - k * disc * cnd(d2) : k * disc * cnd(-d2) - s * cnd(-d1);
        double theta = -s * pdf * v / (2 * Math.sqrt(t)) + (call ? -r * k * disc * cnd(d2) : r * k * disc * cnd(-d2));
        return new double[] {value, call ? cnd(d1) : cnd(d1) - 1, pdf / (s * v * Math.sqrt(t)), theta / 365,
                s * pdf * Math.sqrt(t) / 100};
    }

    /** The standard normal distribution function (Abramowitz and Stegun 26.2.17). */
    static double cnd(double x) {
        double t = 1 / (1 + 0.2316419 * Math.abs(x));
        double p = Math.exp(-x * x / 2) / Math.sqrt(2 * Math.PI)
                * t * (0.319381530 + t * (-0.356563782 + t * (1.781477937 + t * (-1.821255978 + t * 1.330274429))));
        return x >= 0 ? 1 - p : p;
    }

    /** The options on an underlying, by expiry then strike, calls before puts. */
    static List<Book.Instrument> options(Book book, Book.Instrument u) {
        List<Book.Instrument> found = new ArrayList<>();
        for (Book.Instrument d : book.instruments.values()) {
            if (d.underlying == u && "OPT".equals(d.secType)) {
                found.add(d);
            }
        }
        return found;
    }
}
