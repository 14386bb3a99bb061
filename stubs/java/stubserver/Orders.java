// Stand-in for the firm's trading server, which can't be had here: the order answers beyond a plain submit, from
// the Book's state. The status of one order ("m", orders/OrderStatusMessage, OrderStatusFields) with its changes
// pushed to the subscribed order; modifications and orders with attached orders ("d" with 11, or several orders
// each starting at 7094, orders/CreateOrderRequest); trade details ("k", trades/TradeDetailsMessage); close all
// positions ("CL", orders/melrelia/MelreLiaMessage); buying power and a contract's position ("AP",
// orders/AccountRelatedDataMessage, PositionForAccountMessage), pushed as the account changes; an order's conditions
// (the "d" json payload's condition_list), checked on the tick.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.Fix.Msg;

final class Orders {
    private final Session session;
    private final Book book;
    private final TradeServer server;
    /** the order whose status "m" is subscribed, if any */
    private Long statusOrderId;
    /** account -> its "AP" 6040=A subscription: the asked keys and currency */
    private final Map<String, String[]> related = new LinkedHashMap<>();

    Orders(Session session, TradeServer server) {
        this.session = session;
        this.server = server;
        this.book = server.book;
    }

    private Book.Order find(Book.Account a, String id) {
        for (Book.Order o : a.orders) {
            if (String.valueOf(o.id).equals(id)) {
                return o;
            }
        }
        return null;
    }

    private Book.Order findAny(String id) {
        for (String account : session.accounts()) {
            Book.Order o = find(book.accounts.get(account), id);
            if (o != null) {
                return o;
            }
        }
        return null;
    }

    // ----- order status -----

    /**
     * "m": 6040=S subscribes to the status of order 11 (one order at a time; S without 11 ends it), Q asks once. The
     * answer is a snapshot (6040=C) of the order's status fields; a subscription gets each change the same way,
     * without the request id.
     */
    void status(Msg m) {
        String id = m.get(Session.ORDER_ID);
        boolean subscribe = "S".equals(m.get(Session.SUB_TYPE));
        if (id == null) {
            if (subscribe) {
                statusOrderId = null; // the app removes the command at once: no answer
            }
            return;
        }
        Book.Order o = findAny(id);
        if (o == null) {
            session.fail(m, "Order " + id + " not found");
            return;
        }
        if (subscribe) {
            statusOrderId = o.id;
        }
        session.send(statusRow(Session.reply(m).add(Session.IS_OK, 1), o));
    }

    private static Msg statusRow(Msg r, Book.Order o) {
        boolean done = !o.open();
        return r.add(Session.SUB_TYPE, "C").add(Session.ORDER_ID, o.id).add(7094, o.conidex).add(Session.SYMBOL, o.ins.symbol)
                .add(Session.SIDE, o.side).add(Session.DESC1, o.ins.symbol).add(Session.LISTING_EXCH, o.ins.exchange)
                .add(Session.COMPANY, o.ins.company).add(Session.SIZE, Book.qty(o.qty - o.filled))
                .add(Session.TOTAL_SIZE, Book.qty(o.qty)).add(Session.ACCOUNT, o.account).add(Session.ORDER_TYPE, o.type)
                .add(Session.LIMIT, "LIMIT".equals(o.type) ? Book.money(o.limit) : null)
                .add(Session.STOP, "STOP".equals(o.type) ? Book.money(o.stop) : null).add(Session.CUM_FILL, Book.qty(o.filled))
                .add(Session.SIZE_AND_FILLS, Book.qty(o.filled) + "/" + Book.qty(o.qty)).add(Session.ORDER_STATUS, o.status)
                .add(Session.TIF, o.tif).add(Session.SEC_TYPE, o.ins.secType).add(Session.ORDER_DESC, o.description())
                .add(Session.DESC_WITH_CONTRACT, withContract(o)).add(Session.CURRENCY, o.ins.currency)
                .add(Session.PARENT_ORDER_ID, o.parent != null ? o.parent.id : null)
                // its conditions (order_json, orders/OrderStatusRecord), which order entry offers to modify
                .add(7952, o.conditions != null ? Json.write(Map.of("condition_list", o.conditions)) : null)
                .add(Session.NOT_EDITABLE, done ? 1 : 0).add(Session.CANNOT_CANCEL, done ? 1 : 0);
    }

    /** "BUY 10 NRTH LIMIT 41.50 DAY"; an option's with its expiry, strike and right after the symbol, as the app shows
     *  options: "BUY 2 NRTH JAN16'26 45 Call LIMIT 0.50 DAY" */
    static String withContract(Book.Order o) {
        String d = o.description();
        int at = d.indexOf(' ', d.indexOf(' ') + 1);
        String contract = o.ins.symbol + ("OPT".equals(o.ins.secType) ? " " + Derivatives.terms(o.ins) : "");
        return d.substring(0, at) + " " + contract + d.substring(at);
    }

    /** An order of some account changed: the status subscription and the account's "AP" subscription hear of it. */
    void onChange(Book.Order o) {
        if (statusOrderId != null && statusOrderId == o.id) {
            session.send(statusRow(new Msg("m"), o));
        }
        String[] keys = related.get(o.account);
        if (keys != null) {
            session.send(new Accounts(book, book.accounts.get(o.account)).relatedData(new Msg("AP"), book, keys[0], keys[1]));
        }
    }

    // ----- modify, attached orders -----

    /**
     * "d" holding several orders, each starting at its 7094: the first is the parent, the others are attached to
     * the order that their 7229 names (its local order id, or its order id once it was placed). An order with 11
     * modifies that order: size, type, prices, time in force and conditions. Attached orders wait (PreSubmitted) until
     * their parent fills; then they work, and the first of them that fills cancels the others.
     */
    void submit(Msg m) {
        Book.Account a = session.account(m);
        if (a == null) {
            session.fail(m, "Unknown account " + m.get(Session.ACCOUNT));
            return;
        }
        List<Book.Order> placed = new ArrayList<>();
        List<Book.Order> all = new ArrayList<>(); // in the request's order: the first is the parent
        for (Msg group : groups(m)) {
            Book.Order o = session.order(group, a);
            String parentId = group.get(Session.PARENT_ORDER_ID);
            if (parentId != null) {
                for (Book.Order p : placed) {
                    o.parent = parentId.equals(p.localId) ? p : o.parent;
                }
                o.parent = o.parent != null ? o.parent : find(a, parentId);
                if (o.parent == null) {
                    session.fail(m, "Parent order " + parentId + " not found");
                    return;
                }
            }
            String why = o.id != 0 ? modify(a, o) : book.check(a, o);
            if (why != null) {
                TradeServer.log("order of " + a.id + " refused: " + why);
                session.fail(m, why);
                return;
            }
            all.add(o.id != 0 ? find(a, String.valueOf(o.id)) : o);
            if (o.id == 0) {
                placed.add(o);
            }
        }
        for (Book.Order o : placed) {
            if (o.parent != null) {
                o.parent.children.add(o);
            }
        }
        List<Book.Trade> fills = new ArrayList<>();
        for (Book.Order o : all) {
            boolean isNew = placed.contains(o);
            fills.add(isNew ? book.place(a, o) : o.working() && book.marketable(o) ? book.fill(a, o) : null);
            TradeServer.log("order " + o.id + (isNew ? " " : " modified: ") + o.description() + " " + o.ins.symbol + " in " + a.id
                    + ": " + o.status + (o.parent != null ? ", attached to " + o.parent.id : ""));
        }
        Book.Order first = all.get(0);
        session.send(Session.reply(m).add(Session.IS_OK, 1).add(Session.ORDER_ID, first.id).add(Session.ORDER_STATUS, first.status)
                .add(Session.LOCAL_ORDER_ID, first.localId).add(7094, first.conidex).add(Session.SIDE, first.side)
                .add(Session.SIZE, Book.qty(first.qty)).add(Session.ORDER_TYPE, first.type).add(Session.CUM_FILL, Book.qty(first.filled))
                .add(Session.PARENT_ORDER_ID, first.parent != null ? first.parent.id : null));
        for (int i = 0; i < all.size(); i++) {
            server.changed(all.get(i), fills.get(i));
        }
    }

    /** Applies a modification to the open order it names, if the order may take it; else why not. */
    private String modify(Book.Account a, Book.Order change) {
        Book.Order o = find(a, String.valueOf(change.id));
        if (o == null || !o.open()) {
            return o == null ? "Order " + change.id + " not found" : "Order " + o.id + " is " + o.status + " and can't be modified";
        }
        if (change.ins != o.ins || change.side != o.side) {
            return "The contract and side of order " + o.id + " can't be modified";
        }
        change.parent = o.parent;
        String why = book.check(a, change);
        if (why == null) {
            o.qty = change.qty;
            o.type = change.type;
            o.limit = change.limit;
            o.stop = change.stop;
            o.tif = change.tif;
            o.conditions = change.conditions; // as when placed: it waits for the conditions sent, none: it works
            o.status = (o.parent != null && !"Filled".equals(o.parent.status)) || waits(o) ? "PreSubmitted" : "Submitted";
        }
        return why;
    }

    /** The orders of a "d" request: each starts at its 7094 conidex. */
    private static List<Msg> groups(Msg m) {
        List<Msg> groups = new ArrayList<>();
        Msg head = new Msg(m.type);
        for (int i = 0; i < m.tags.size(); i++) {
            if (m.tags.get(i) == 7094) {
                groups.add(new Msg(m.type));
            }
            (groups.isEmpty() ? head : groups.get(groups.size() - 1)).add(m.tags.get(i), m.values.get(i));
        }
        for (Msg g : groups) {
            for (int i = 0; i < head.tags.size(); i++) {
                if (g.get(head.tags.get(i)) == null) {
                    g.add(head.tags.get(i), head.values.get(i)); // the request's own tags (account, request id)
                }
            }
        }
        return groups;
    }

    // ----- order conditions -----

    /** The conditions of the "d" json payload (orders/OrderRequestPayload: condition_list, OrderConditionDetails), or null */
    @SuppressWarnings("unchecked")
    static Map<String, Object> conditions(String payload) {
        return payload == null ? null : (Map<String, Object>) Json.object(payload).get("condition_list");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> conditions) {
        return (List<Map<String, Object>>) conditions.get("list");
    }

    /** Whether the order waits for its conditions to work; with cancel_order it works until they cancel it. */
    static boolean waits(Book.Order o) {
        return o.conditions != null && !Boolean.TRUE.equals(o.conditions.get("cancel_order"));
    }

    /** Null when the stand-in can check each condition, else why it refuses the order */
    static String unserved(Map<String, Object> conditions) {
        for (Map<String, Object> c : list(conditions)) {
            if (!List.of("LAST", "CHANGE_PCT", "VOL", "INST_TRADED", "DAILY_PNL", "MARGIN_C", "DATETIME").contains(c.get("c"))) {
                return "Conditions of type " + c.get("c") + " are not served by this stand-in server";
            }
        }
        return null;
    }

    /** Whether the order's conditions hold (checked on the tick): those joined by "and" together, or any such group. */
    static boolean conditionsHold(Book book, Book.Order o) {
        boolean any = false, all = true;
        for (Map<String, Object> c : list(o.conditions)) {
            if ("or".equalsIgnoreCase(String.valueOf(c.get("logic_op")))) {
                any |= all;
                all = true;
            }
            all &= holds(book, o, c);
        }
        return any || all;
    }

    /** One condition (OrderConditionParam): the value now against the param's, by its value_op (<= or >=) */
    @SuppressWarnings("unchecked")
    private static boolean holds(Book book, Book.Order o, Map<String, Object> c) {
        Map<String, Object> p = (Map<String, Object>) c.get("param");
        Book.Instrument ins = book.byConidex((String) p.get("conid_ex"));
        ins = ins != null ? ins : o.ins;
        Book.Account a = book.accounts.get(o.account);
        Accounts values = new Accounts(book, a);
        String type = String.valueOf(c.get("c"));
        double now = switch (type) {
            case "LAST" -> ins.price;
            case "CHANGE_PCT" -> (ins.price / ins.close - 1) * 100;
            case "VOL" -> ins.volume;
            case "DAILY_PNL" -> values.daily;
            case "MARGIN_C" -> values.netLiq == 0 ? 0 : values.free / values.netLiq * 100;
            case "DATETIME" -> System.currentTimeMillis();
            default -> a.trades.stream().anyMatch(t -> t.time >= o.time && t.order.ins.symbol.equals(p.get("trade_symbol"))) ? 1 : 0;
        };
        String key = switch (type) {
            case "LAST" -> "price";
            case "CHANGE_PCT" -> "change_pct";
            case "VOL" -> "volume";
            case "DAILY_PNL" -> "pnl";
            case "MARGIN_C" -> "margin_cushion_pct";
            case "DATETIME" -> "datetime";
            default -> null; // an instrument traded since the order was placed
        };
        double value = key == null ? 1 : ((Number) p.get(key)).doubleValue();
        // at the date/time: from then on, whatever its value_op
        return "<=".equals(p.get("value_op")) && !"DATETIME".equals(type) ? now <= value : now >= value;
    }

    // ----- trade details -----

    /** "k": the trade of execution id 17 with the fields of the trades list, its order's id (37) and description. */
    void tradeDetails(Msg m) {
        for (String account : session.accounts()) {
            for (Book.Trade t : book.accounts.get(account).trades) {
                if (t.execId.equals(m.get(Session.EXEC_ID))) {
                    Msg r = Session.reply(m).add(Session.IS_OK, 1);
                    Session.tradeRow(r, t);
                    session.send(r.add(37, t.order.id).add(Session.ORDER_DESC, t.order.description())
                            .add(Session.DESC_WITH_CONTRACT, withContract(t.order)).add(Session.DESC1, t.order.ins.symbol)
                            .add(Session.LISTING_EXCH, t.order.ins.exchange).add(Session.POSITION, Book.qty(book.heldQty(
                                    book.accounts.get(account), t.order.ins))));
                    return;
                }
            }
        }
        session.fail(m, "Trade " + m.get(Session.EXEC_ID) + " not found");
    }

    // ----- close all positions -----

    /**
     * "CL" (shared/activity/melrelia/MelreLiaSubscription): 6040=R opens the screen (no cost report here), P closes
     * 7600 percent of each position of the 6070 security type filter and the 7601 side filter with orders of type
     * 7113 (MKT, or LMT priced at the 7603 bid, ask or midpoint plus the 7604 offset) and time in force 7110.
     */
    void closeAll(Msg m) {
        String sub = String.valueOf(m.get(Session.SUB_TYPE));
        Book.Account a = session.account(m);
        if ("R".equals(sub)) {
            session.send(Session.reply(m).add(Session.IS_OK, 1).add(Session.SUB_TYPE, "R")
                    .add(Session.JSON_PAYLOAD, "{\"COST_REPORT\":false}"));
            return;
        }
        if (!"P".equals(sub) || a == null) {
            session.fail(m, a == null ? "Unknown account " + m.get(Session.ACCOUNT) : "No cost report for closing positions");
            return;
        }
        String type = switch (String.valueOf(m.get(Session.ORDER_TYPE))) {
            case "MKT" -> "MARKET";
            case "LMT" -> "LIMIT";
            default -> null;
        };
        if (type == null) {
            session.fail(m, "Order type " + m.get(Session.ORDER_TYPE) + " is not supported");
            return;
        }
        String secType = switch (String.valueOf(m.get(Session.SEC_TYPE))) {
            case "Stock" -> "STK";
            case "Option" -> "OPT";
            case "Futures" -> "FUT";
            case "Futures_Option" -> "FOP";
            case "Warrant" -> "WAR";
            case "Bond" -> "BOND";
            case "Crypto" -> "CRYPTO";
            default -> null; // ALL
        };
        String sides = String.valueOf(m.get(7601));
        List<Book.Order> orders = new ArrayList<>();
        for (Book.Position p : a.positions.values()) {
            double qty = Math.floor(Math.abs(p.qty) * m.num(7600, 100) / 100);
            boolean longPos = p.qty > 0;
            if (qty == 0 || (secType != null && !secType.equals(p.ins.secType)) || ("LONG".equals(sides) && !longPos)
                    || ("SHORT".equals(sides) && longPos)) {
                continue;
            }
            Book.Order o = new Book.Order();
            o.account = a.id;
            o.ins = p.ins;
            o.conidex = p.ins.conidex();
            o.side = longPos ? 'S' : 'B';
            o.qty = qty;
            o.type = type;
            o.tif = m.get(Session.TIF) != null ? m.get(Session.TIF) : "DAY";
            o.limit = "LIMIT".equals(type) ? closePrice(p.ins, o.side, m.get(7603), m.num(7604, 0)) : Double.NaN;
            String why = book.check(a, o);
            if (why != null) {
                session.fail(m, p.ins.symbol + ": " + why);
                return;
            }
            orders.add(o);
        }
        if (orders.isEmpty()) {
            session.fail(m, "No positions to close");
            return;
        }
        List<Book.Trade> fills = new ArrayList<>();
        orders.forEach(o -> fills.add(book.place(a, o)));
        TradeServer.log("close all of " + a.id + ": " + orders.size() + " orders");
        session.send(Session.reply(m).add(Session.IS_OK, 1).add(Session.SUB_TYPE, "P"));
        for (int i = 0; i < orders.size(); i++) {
            server.changed(orders.get(i), fills.get(i));
        }
    }

    /** A closing limit price: the sell side's BID, ASK or BIDASK_MIDPOINT (a buy takes the other side) plus the offset. */
    private static double closePrice(Book.Instrument ins, char side, String sellType, double offset) {
        double bid = ins.price - 0.01, ask = ins.price + 0.01; // the quote's bid and ask (Session.quote)
        double price = "BIDASK_MIDPOINT".equals(sellType) ? ins.price
                : "ASK".equals(sellType) == (side == 'S') ? ask : bid;
        return Math.round((price + (side == 'S' ? offset : -offset)) * 100) / 100.0;
    }

    // ----- account related data, position -----

    /**
     * "AP" 6040=A subscribes to the asked values of account 7719 (a 7384 unsubscribe ends it, unanswered); "AP"
     * without it asks the account's position and market value in contract 7094.
     */
    void accountRelated(Msg m) {
        String id = m.get(7719) != null && !m.get(7719).isEmpty() ? m.get(7719) : session.accounts().get(0);
        Book.Account a = session.accounts().contains(id) ? book.accounts.get(id) : null;
        if (a == null) {
            session.fail(m, "Unknown account " + id);
            return;
        }
        if (!"A".equals(m.get(Session.SUB_TYPE))) {
            Book.Instrument ins = book.byConidex(m.get(7094));
            double held = ins == null ? 0 : book.heldQty(a, ins);
            session.send(Session.reply(m).add(Session.IS_OK, 1).add(Session.POSITION, Book.qty(held))
                    .add(Session.MKT_VALUE, Book.money(ins == null ? 0 : held * ins.price)));
            return;
        }
        if ("1".equals(m.get(7384)) || "true".equals(m.get(7384))) {
            related.remove(a.id);
            return;
        }
        String[] keys = {m.get(7305), m.get(7780)};
        related.put(a.id, keys);
        session.send(new Accounts(book, a).relatedData(Session.reply(m).add(Session.IS_OK, 1), book, keys[0], keys[1]));
    }
}
