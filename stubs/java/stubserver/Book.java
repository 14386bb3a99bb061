// Stand-in for the firm's trading server, which can't be had here: its state (users, accounts with
// cash, positions, orders and trades, the instruments and their moving prices), loaded from the
// data file, and the order checks and fills. Callers lock the Book while they read or change it.
package stubserver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

final class Book {
    static final class User {
        String name, password;
        List<String> accounts;
        final List<SecondFactor.Device> devices = new ArrayList<>();
        /** The pc the app stores this user's tokens under, and the published read-only key (ReadOnlyAccess) */
        final java.math.BigInteger pc = new java.math.BigInteger(62, Srp.RNG);
        java.math.BigInteger readOnlyKey;
    }

    static final class Account {
        String id, currency;
        double cash, realized;
        /** currency -> cash in currencies other than the account's own (conversions in fx pairs) */
        final Map<String, Double> fxCash = new LinkedHashMap<>();
        final Map<Integer, Position> positions = new LinkedHashMap<>();
        final List<Order> orders = new ArrayList<>();
        final List<Trade> trades = new ArrayList<>();
    }

    static final class Instrument {
        String symbol, exchange, secType, currency, company;
        int conid;
        double close, price, high, low, multiplier = 1;
        long volume;
        /** Derivatives (Derivatives.java): the underlying (a spread's front month), expiry, strike, right 'C'/'P' */
        Instrument underlying, back;
        java.time.LocalDate expiry;
        double strike;
        char right;
        /** A combo's legs and their ratios (Combos) */
        Map<Instrument, Integer> legs;

        String conidex() {
            return conid + "@" + exchange;
        }

        /** The price step: a cent, a hundredth of a cent for a currency pair */
        double tick() {
            return "CASH".equals(secType) ? 0.0001 : 0.01;
        }

        /** A price to the step */
        String price(double v) {
            return String.format(Locale.ROOT, "CASH".equals(secType) ? "%.4f" : "%.2f", v);
        }
    }

    /** A currency pair "AAA.BBB" and its rate: the price of one AAA in BBB. */
    static final class FxPair {
        String symbol;
        int conid;
        double rate;
    }

    static final class Position {
        Instrument ins;
        double qty, avgPrice;
    }

    static final class Order {
        long id, time;
        String account, localId, conidex, type, tif, status, toolId;
        Instrument ins;
        char side;
        double qty, limit, stop, filled, avgPrice;
        /** The order an attached order (profit taker, stop loss) waits on; its siblings cancel each other. */
        Order parent;
        final List<Order> children = new ArrayList<>();
        /** Its conditions (Orders.conditions), until they hold: it waits (PreSubmitted) for them, or works until they cancel it */
        Map<String, Object> conditions;

        boolean working() {
            return "Submitted".equals(status);
        }

        /** Working, or attached and waiting for its parent's fill: it can still be modified or cancelled. */
        boolean open() {
            return working() || "PreSubmitted".equals(status);
        }

        String description() {
            return (side == 'B' ? "BUY " : "SELL ") + qty(qty) + " " + type
                    + ("LIMIT".equals(type) ? " " + money(limit) : "STOP".equals(type) ? " " + money(stop) : "") + " " + tif;
        }
    }

    static final class Trade {
        String execId;
        Order order;
        double qty, price, commission, realized;
        long time;
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<Integer, Instrument> instruments = new LinkedHashMap<>();
    /** pair symbol -> pair */
    final Map<String, FxPair> fx = new LinkedHashMap<>();
    /** url type -> its links, each {url, title, id or null} */
    final Map<String, List<String[]>> links = new LinkedHashMap<>();
    final Map<String, String> settings = new LinkedHashMap<>();
    /** The data file's folder, which also holds the files the "JP" downloads serve (WebApps). */
    Path dir;
    final List<Alerts.Alert> alerts = new ArrayList<>();
    /** user -> scanner id -> its id, name and json payload (Scanners' cloud storage) */
    final Map<String, Map<String, String[]>> scanners = new LinkedHashMap<>();
    /** Lines that other classes read ("fundamentals", "future"), by their first word */
    final Map<String, List<String[]>> lines = new LinkedHashMap<>();
    private final Random random = new Random();
    private long nextOrderId = 1001;
    private long nextExecId = 1;

    /**
     * Lines of the data file: "user NAME PASSWORD ACCOUNT[,ACCOUNT...]", "device USER TOKEN KEY PIN" (a user's second
     * factor), "account ID CURRENCY CASH",
     * "instrument SYMBOL CONID EXCHANGE TYPE PRICE COMPANY NAME...", "fx PAIR CONID RATE", "link URL_TYPE[#ID] URL [TITLE...]",
     * "setting NAME VALUE", "currency CODE CONID" (cashConid), and the lines that Derivatives, MarketData and Rest read
     * ("future", "fundamentals", "rights");
     * '#' starts a comment.
     */
    static Book load(Path file) throws IOException {
        Book book = new Book();
        book.dir = file.toAbsolutePath().getParent();
        int lineNo = 0;
        for (String line : Files.readAllLines(file)) {
            lineNo++;
            String[] w = line.trim().split("\\s+", 7);
            if (w[0].isEmpty() || w[0].startsWith("#")) {
                continue;
            }
            try {
                switch (w[0]) {
                    case "user":
                        User u = new User();
                        u.name = w[1].toLowerCase(Locale.ROOT);
                        u.password = w[2];
                        u.accounts = Arrays.asList(w[3].split(","));
                        book.users.put(u.name, u);
                        break;
                    case "device":
                        book.users.get(w[1].toLowerCase(Locale.ROOT)).devices.add(new SecondFactor.Device(w));
                        break;
                    case "account":
                        Account a = new Account();
                        a.id = w[1];
                        a.currency = w[2];
                        a.cash = Double.parseDouble(w[3]);
                        book.accounts.put(a.id, a);
                        break;
                    case "instrument":
                        Instrument i = new Instrument();
                        i.symbol = w[1];
                        i.conid = Integer.parseInt(w[2]);
                        i.exchange = w[3];
                        i.secType = w[4];
                        i.close = i.price = i.high = i.low = Double.parseDouble(w[5]);
                        i.company = w.length > 6 ? w[6] : w[1];
                        i.currency = "USD";
                        book.instruments.put(i.conid, i);
                        break;
                    case "fx":
                        FxPair f = new FxPair();
                        f.symbol = w[1];
                        f.conid = Integer.parseInt(w[2]);
                        f.rate = Double.parseDouble(w[3]);
                        book.fx.put(f.symbol, f);
                        // the pair is also a contract that converter orders trade, at the rate, in its second currency
                        Instrument pair = new Instrument();
                        pair.symbol = pair.company = f.symbol;
                        pair.conid = f.conid;
                        pair.exchange = "IDEALPRO";
                        pair.secType = "CASH";
                        pair.currency = f.symbol.substring(f.symbol.indexOf('.') + 1);
                        pair.close = pair.price = f.rate;
                        book.instruments.put(pair.conid, pair);
                        break;
                    case "link":
                        String[] l = line.trim().split("\\s+", 4);
                        String[] type = l[1].split("#", 2); // URL_TYPE#LINK_ID: a link with an id of its own
                        book.links.computeIfAbsent(type[0], k -> new ArrayList<>())
                                .add(new String[] {l[2], l.length > 3 ? l[3] : type[0], type.length > 1 ? type[1] : null});
                        break;
                    case "setting":
                        book.settings.put(w[1], w[2]);
                        break;
                    case "fundamentals", "future", "rights", "currency":
                        book.lines.computeIfAbsent(w[0], k -> new ArrayList<>()).add(w);
                        break;
                    default:
                        throw new IllegalArgumentException("unknown entry " + w[0]);
                }
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + lineNo + ": " + e.getMessage(), e);
            }
        }
        for (User u : book.users.values()) {
            for (String id : u.accounts) {
                if (!book.accounts.containsKey(id)) {
                    throw new IOException(file + ": user " + u.name + " has no account line for " + id);
                }
            }
        }
        Derivatives.build(book);
        return book;
    }

    double setting(String name, double otherwise) {
        return settings.containsKey(name) ? Double.parseDouble(settings.get(name)) : otherwise;
    }

    /** "conid@exchange" or a bare conid. */
    Instrument byConidex(String conidex) {
        if (conidex == null) {
            return null;
        }
        if (conidex.contains(";")) {
            return Combos.of(this, conidex);
        }
        int at = conidex.indexOf('@');
        try {
            return instruments.get(Integer.parseInt(at < 0 ? conidex : conidex.substring(0, at)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Symbols starting with the text or names holding it; "SYMBOL:conid" (an underlying's derivatives) the symbol's contracts. */
    List<Instrument> search(String text) {
        String t = text.trim().toUpperCase(Locale.ROOT);
        int colon = t.indexOf(':');
        List<Instrument> found = new ArrayList<>();
        for (Instrument i : instruments.values()) {
            if (!t.isEmpty() && !"OPT".equals(i.secType) && !"BAG".equals(i.secType) && (colon > 0 ? i.symbol.equalsIgnoreCase(t.substring(0, colon))
                    : i.symbol.toUpperCase(Locale.ROOT).startsWith(t) || i.company.toUpperCase(Locale.ROOT).contains(t))) {
                found.add(i);
            }
        }
        return found;
    }

    double commission(double qty) {
        return Math.max(setting("min_commission", 1.0), qty * setting("commission_per_share", 0.005));
    }

    /** The account's cash in a currency */
    double cash(Account a, String currency) {
        return a.currency.equals(currency) ? a.cash : a.fxCash.getOrDefault(currency, 0.0);
    }

    /** The conid of a currency's cash (the data file's "currency" lines), or null */
    String cashConid(String currency) {
        for (String[] w : lines.getOrDefault("currency", List.of())) {
            if (w[1].equals(currency)) {
                return w[2];
            }
        }
        return null;
    }

    void addCash(Account a, String currency, double amount) {
        if (a.currency.equals(currency)) {
            a.cash += amount;
        } else {
            a.fxCash.merge(currency, amount, Double::sum);
        }
    }

    double heldQty(Account a, Instrument ins) {
        Position p = a.positions.get(ins.conid);
        return p == null ? 0 : p.qty;
    }

    /** Cash less what working buy orders of the account would spend at their price. */
    double freeCash(Account a, Order except) {
        double cash = a.cash;
        for (Order o : a.orders) {
            if (!same(o, except) && o.working() && o.side == 'B' && !fx(o)) {
                cash -= o.qty * refPrice(o) + commission(o.qty);
            }
        }
        return cash;
    }

    double freeQty(Account a, Instrument ins, Order except) {
        double qty = heldQty(a, ins);
        for (Order o : a.orders) {
            // an attached order's siblings sell the same shares: only one of them can fill
            if (!same(o, except) && o.working() && o.side == 'S' && o.ins == ins && (o.parent == null || except == null || o.parent != except.parent)) {
                qty -= o.qty;
            }
        }
        return qty;
    }

    /** The order itself, or the working order that a modification of it (holding its id) replaces */
    private static boolean same(Order o, Order other) {
        return other != null && (o == other || o.id == other.id);
    }

    private static double refPrice(Order o) {
        return ("LIMIT".equals(o.type) ? o.limit : "STOP".equals(o.type) ? o.stop : o.ins.price) * o.ins.multiplier;
    }

    /** An order in a currency pair: it converts cash between the pair's currencies. */
    static boolean fx(Order o) {
        return "CASH".equals(o.ins.secType);
    }

    /** The currency a pair's quantity is in (EUR of EUR.USD); its price is in the pair's currency */
    static String base(Instrument pair) {
        return pair.symbol.substring(0, pair.symbol.indexOf('.'));
    }

    /** The commission of an order's fill: a conversion takes none */
    double commission(Order o) {
        return fx(o) ? 0 : commission(o.qty);
    }

    /** Null when the order may be placed, else the reason it is refused. */
    String check(Account a, Order o) {
        if (o.ins == null) {
            return "Unknown contract " + o.conidex;
        }
        if (o.side != 'B' && o.side != 'S') {
            return "Invalid side";
        }
        if (!(o.qty > 0) || (o.qty != Math.rint(o.qty) && !fx(o))) {
            return "Invalid quantity " + o.qty;
        }
        if (!"MARKET".equals(o.type) && !"LIMIT".equals(o.type) && !"STOP".equals(o.type)) {
            return "Order type " + o.type + " is not supported";
        }
        // a combo's limit may be negative: a credit (its sold legs worth more than its bought ones)
        if ("LIMIT".equals(o.type) && !(o.limit > 0 || o.ins.legs != null && !Double.isNaN(o.limit))) {
            return "Invalid limit price";
        }
        if ("STOP".equals(o.type) && !(o.stop > 0)) {
            return "Invalid stop price";
        }
        if (!"DAY".equals(o.tif) && !"GTC".equals(o.tif)) {
            return "Time in force " + o.tif + " is not supported";
        }
        String unserved = o.conditions == null ? null : Orders.unserved(o.conditions);
        if (unserved != null) {
            return unserved;
        }
        if (o.parent != null && !"Filled".equals(o.parent.status)) {
            return null; // an attached order is checked once its parent has filled
        }
        if (fx(o)) {
            String base = base(o.ins);
            double need = o.side == 'B' ? o.qty * refPrice(o) : o.qty;
            String in = o.side == 'B' ? o.ins.currency : base;
            return need > cash(a, in) + 1e-9 ? "Insufficient funds: " + money(cash(a, in)) + " " + in + " available" : null;
        }
        if (o.side == 'B' && o.qty * refPrice(o) + commission(o.qty) > freeCash(a, o) + 1e-9) {
            return "Insufficient funds: " + money(freeCash(a, o)) + " " + a.currency + " available";
        }
        if (o.side == 'S' && o.ins.legs == null && o.qty > freeQty(a, o.ins, o)) {
            return "Insufficient position: " + qty(freeQty(a, o.ins, o)) + " " + o.ins.symbol + " available";
        }
        return null;
    }

    /** Places a checked order and fills it at once when it is marketable; returns the fill or null. */
    Trade place(Account a, Order o) {
        o.id = nextOrderId++;
        o.time = System.currentTimeMillis();
        o.status = (o.parent != null && !"Filled".equals(o.parent.status)) || Orders.waits(o) ? "PreSubmitted" : "Submitted";
        a.orders.add(o);
        return o.working() && marketable(o) ? fill(a, o) : null;
    }

    /** A stop triggers once the price reaches it, then trades at the market. */
    boolean marketable(Order o) {
        if ("STOP".equals(o.type)) {
            return o.side == 'B' ? o.ins.price >= o.stop : o.ins.price <= o.stop;
        }
        return "MARKET".equals(o.type) || (o.side == 'B' ? o.ins.price <= o.limit : o.ins.price >= o.limit);
    }

    /** Fills the whole order at the instrument's price: position, cash, trade and order change. */
    Trade fill(Account a, Order o) {
        double price = o.ins.price;
        Trade t = new Trade();
        t.execId = String.format("%08x.%d.01", o.time / 1000, nextExecId++);
        t.order = o;
        t.qty = o.qty;
        t.price = price;
        t.commission = commission(o);
        t.time = System.currentTimeMillis();
        if (fx(o)) {
            String base = base(o.ins);
            double sign = o.side == 'B' ? 1 : -1;
            addCash(a, base, sign * o.qty);
            addCash(a, o.ins.currency, -sign * o.qty * price);
            return filled(a, o, t);
        }
        if (o.ins.legs != null) {
            Combos.fill(a, o, t);
            return filled(a, o, t);
        }
        Position p = a.positions.get(o.ins.conid);
        if (p == null) {
            p = new Position();
            p.ins = o.ins;
            a.positions.put(o.ins.conid, p);
        }
        if (o.side == 'B') {
            p.avgPrice = (p.qty * p.avgPrice + o.qty * price) / (p.qty + o.qty);
            p.qty += o.qty;
            a.cash -= o.qty * price * o.ins.multiplier + t.commission;
        } else {
            t.realized = (price - p.avgPrice) * o.qty * o.ins.multiplier - t.commission;
            a.realized += t.realized;
            p.qty -= o.qty;
            a.cash += o.qty * price * o.ins.multiplier - t.commission;
            if (p.qty == 0) {
                a.positions.remove(o.ins.conid);
            }
        }
        return filled(a, o, t);
    }

    /** The order and its attached orders once it has filled: the children start working, the siblings are cancelled. */
    private Trade filled(Account a, Order o, Trade t) {
        o.filled = o.qty;
        o.avgPrice = t.price;
        o.status = "Filled";
        o.ins.volume += (long) o.qty;
        a.trades.add(t);
        for (Order child : o.children) {
            child.status = "Submitted";
        }
        if (o.parent != null) {
            for (Order sibling : o.parent.children) {
                cancel(sibling);
            }
        }
        return t;
    }

    /** The order and the orders that change with it: those attached to it and, for an attached order, its siblings. */
    static List<Order> family(Order o) {
        List<Order> all = new ArrayList<>(List.of(o));
        all.addAll(o.children);
        if (o.parent != null) {
            o.parent.children.stream().filter(c -> c != o).forEach(all::add);
        }
        return all;
    }

    /** Cancels an open order and the orders attached to it. */
    boolean cancel(Order o) {
        if (!o.open()) {
            return false;
        }
        o.status = "Cancelled";
        o.children.forEach(this::cancel);
        return true;
    }

    /**
     * Moves every price one step of a random walk, works or cancels the orders whose conditions now hold and fills the
     * working orders it reaches; returns the orders changed, each with its fill or null.
     */
    Map<Order, Trade> tick() {
        double step = setting("volatility", 0.002);
        for (Instrument i : instruments.values()) {
            if ("CASH".equals(i.secType)) {
                continue; // currency pairs keep the data file's rate
            }
            if (i.underlying == null) {
                i.price = Math.max(0.01, Math.round(i.price * (1 + random.nextGaussian() * step) * 100) / 100.0);
            }
            i.volume += random.nextInt(500);
        }
        Derivatives.price(this);
        Alerts.check(this);
        for (Instrument i : instruments.values()) {
            i.high = Math.max(i.high, i.price);
            i.low = Math.min(i.low, i.price);
        }
        Map<Order, Trade> changes = new LinkedHashMap<>();
        for (Account a : accounts.values()) {
            for (Order o : new ArrayList<>(a.orders)) {
                if (o.conditions != null && o.open() && Orders.conditionsHold(this, o)) {
                    if (Orders.waits(o)) {
                        o.status = "Submitted";
                    } else {
                        cancel(o);
                    }
                    o.conditions = null;
                    changes.put(o, null);
                }
                if (o.working() && marketable(o) && check(a, o) == null) {
                    changes.put(o, fill(a, o));
                }
            }
        }
        return changes;
    }

    static String money(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    static String qty(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }
}
