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
        final Map<Integer, Position> positions = new LinkedHashMap<>();
        final List<Order> orders = new ArrayList<>();
        final List<Trade> trades = new ArrayList<>();
    }

    static final class Instrument {
        String symbol, exchange, secType, currency, company;
        int conid;
        double close, price;
        long volume;

        String conidex() {
            return conid + "@" + exchange;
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
        String account, localId, conidex, type, tif, status;
        Instrument ins;
        char side;
        double qty, limit, filled, avgPrice;

        boolean working() {
            return "Submitted".equals(status);
        }

        String description() {
            return (side == 'B' ? "BUY " : "SELL ") + qty(qty) + " " + type
                    + ("LIMIT".equals(type) ? " " + money(limit) : "") + " " + tif;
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
    /** url type -> url */
    final Map<String, String> links = new LinkedHashMap<>();
    final Map<String, String> settings = new LinkedHashMap<>();
    private final Random random = new Random();
    private long nextOrderId = 1001;
    private long nextExecId = 1;

    /**
     * Lines of the data file: "user NAME PASSWORD ACCOUNT[,ACCOUNT...]", "device USER TOKEN KEY PIN" (a user's second
     * factor), "account ID CURRENCY CASH",
     * "instrument SYMBOL CONID EXCHANGE TYPE PRICE COMPANY NAME...", "fx PAIR CONID RATE", "link URL_TYPE URL",
     * "setting NAME VALUE";
     * '#' starts a comment.
     */
    static Book load(Path file) throws IOException {
        Book book = new Book();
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
                        i.close = i.price = Double.parseDouble(w[5]);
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
                        break;
                    case "link":
                        book.links.put(w[1], w[2]);
                        break;
                    case "setting":
                        book.settings.put(w[1], w[2]);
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
        int at = conidex.indexOf('@');
        try {
            return instruments.get(Integer.parseInt(at < 0 ? conidex : conidex.substring(0, at)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    List<Instrument> search(String text) {
        String t = text.trim().toUpperCase(Locale.ROOT);
        List<Instrument> found = new ArrayList<>();
        for (Instrument i : instruments.values()) {
            if (!t.isEmpty() && (i.symbol.toUpperCase(Locale.ROOT).startsWith(t)
                    || i.company.toUpperCase(Locale.ROOT).contains(t))) {
                found.add(i);
            }
        }
        return found;
    }

    double commission(double qty) {
        return Math.max(setting("min_commission", 1.0), qty * setting("commission_per_share", 0.005));
    }

    double heldQty(Account a, Instrument ins) {
        Position p = a.positions.get(ins.conid);
        return p == null ? 0 : p.qty;
    }

    /** Cash less what working buy orders of the account would spend at their price. */
    double freeCash(Account a, Order except) {
        double cash = a.cash;
        for (Order o : a.orders) {
            if (o != except && o.working() && o.side == 'B') {
                cash -= o.qty * refPrice(o) + commission(o.qty);
            }
        }
        return cash;
    }

    double freeQty(Account a, Instrument ins, Order except) {
        double qty = heldQty(a, ins);
        for (Order o : a.orders) {
            if (o != except && o.working() && o.side == 'S' && o.ins == ins) {
                qty -= o.qty;
            }
        }
        return qty;
    }

    private static double refPrice(Order o) {
        return "LIMIT".equals(o.type) ? o.limit : o.ins.price;
    }

    /** Null when the order may be placed, else the reason it is refused. */
    String check(Account a, Order o) {
        if (o.ins == null) {
            return "Unknown contract " + o.conidex;
        }
        if (o.side != 'B' && o.side != 'S') {
            return "Invalid side";
        }
        if (!(o.qty > 0) || o.qty != Math.rint(o.qty)) {
            return "Invalid quantity " + o.qty;
        }
        if (!"MARKET".equals(o.type) && !"LIMIT".equals(o.type)) {
            return "Order type " + o.type + " is not supported";
        }
        if ("LIMIT".equals(o.type) && !(o.limit > 0)) {
            return "Invalid limit price";
        }
        if (!"DAY".equals(o.tif) && !"GTC".equals(o.tif)) {
            return "Time in force " + o.tif + " is not supported";
        }
        if (o.side == 'B' && o.qty * refPrice(o) + commission(o.qty) > freeCash(a, o) + 1e-9) {
            return "Insufficient funds: " + money(freeCash(a, o)) + " " + a.currency + " available";
        }
        if (o.side == 'S' && o.qty > freeQty(a, o.ins, o)) {
            return "Insufficient position: " + qty(freeQty(a, o.ins, o)) + " " + o.ins.symbol + " available";
        }
        return null;
    }

    /** Places a checked order and fills it at once when it is marketable; returns the fill or null. */
    Trade place(Account a, Order o) {
        o.id = nextOrderId++;
        o.time = System.currentTimeMillis();
        o.status = "Submitted";
        a.orders.add(o);
        return marketable(o) ? fill(a, o) : null;
    }

    boolean marketable(Order o) {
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
        t.commission = commission(o.qty);
        t.time = System.currentTimeMillis();
        Position p = a.positions.get(o.ins.conid);
        if (p == null) {
            p = new Position();
            p.ins = o.ins;
            a.positions.put(o.ins.conid, p);
        }
        if (o.side == 'B') {
            p.avgPrice = (p.qty * p.avgPrice + o.qty * price) / (p.qty + o.qty);
            p.qty += o.qty;
            a.cash -= o.qty * price + t.commission;
        } else {
            t.realized = (price - p.avgPrice) * o.qty - t.commission;
            a.realized += t.realized;
            p.qty -= o.qty;
            a.cash += o.qty * price - t.commission;
            if (p.qty == 0) {
                a.positions.remove(o.ins.conid);
            }
        }
        o.filled = o.qty;
        o.avgPrice = price;
        o.status = "Filled";
        o.ins.volume += (long) o.qty;
        a.trades.add(t);
        return t;
    }

    boolean cancel(Order o) {
        if (!o.working()) {
            return false;
        }
        o.status = "Cancelled";
        return true;
    }

    /** Moves every price one step of a random walk and fills the working orders it reaches. */
    List<Trade> tick() {
        double step = setting("volatility", 0.002);
        for (Instrument i : instruments.values()) {
            i.price = Math.max(0.01, Math.round(i.price * (1 + random.nextGaussian() * step) * 100) / 100.0);
            i.volume += random.nextInt(500);
        }
        List<Trade> fills = new ArrayList<>();
        for (Account a : accounts.values()) {
            for (Order o : new ArrayList<>(a.orders)) {
                if (o.working() && marketable(o) && check(a, o) == null) {
                    fills.add(fill(a, o));
                }
            }
        }
        return fills;
    }

    static String money(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    static String qty(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }
}
