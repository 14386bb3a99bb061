// Stand-in for the firm's trading server, which can't be had here: the alerts of the Book's accounts
// ("t", alerts/AlertsMessage). 6040=l lists an account's alerts and subscribes to their changes, d gives
// one alert's details and conditions, s creates or (with 11) modifies one, c deletes, a activates or
// deactivates. On every tick the active alerts' conditions (price, time, margin cushion, trade) are checked
// against the Book; one whose conditions hold is triggered, and stays active only when repeatable. Each
// session pushes what changed since it last looked (the alerts are the Book's, shared by all sessions).
package stubserver;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.Fix.Msg;

final class Alerts {
    static final int ALERT_SEND_MESSAGE = 6224, ALERT_MESSAGE = 6226, ALERT_SHOW_POPUP = 6227, ALERT_NAME = 6228,
            ALERT_TRIGGERED = 6229, ALERT_ACTIVE = 6241, ALERT_REPEATABLE = 6265, CONDITION_TYPE = 6222,
            CONDITION_VALUE = 6125, CONDITION_OPERATOR = 6126, CONDITION_TRIGGER_METHOD = 6127, CONDITION_LOGIC_BIND = 6137,
            CONDITION_TIME_ZONE = 6945, CONDITION_SIZE = 6136, QUERY_TYPE = 7135, TOOL_ID = 7253, MESSAGE_TITLE = 7145;
    static final DateTimeFormatter FIX_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HH:mm:ss");

    /** An alert: its own tags as the app sent them (name, account, tif, flags, message...) and its conditions. */
    static final class Alert {
        long id;
        String account;
        long time;
        int version, fired;
        boolean active = true, triggered;
        final Msg fields = new Msg("");
        final List<Msg> conditions = new ArrayList<>();

        boolean flag(int tag) {
            return "1".equals(fields.get(tag));
        }

        String status() {
            return triggered && !flag(ALERT_REPEATABLE) ? "Triggered" : active ? "Submitted" : "Inactive";
        }
    }

    private final Session session;
    private String listAccount;
    /** alert id -> the version last sent to this session, for the list and for subscribed details */
    private final Map<Long, Integer> listed = new HashMap<>(), detailed = new HashMap<>(), fired = new HashMap<>();

    Alerts(Session session) {
        this.session = session;
    }

    void handle(Book book, Msg m) {
        String sub = String.valueOf(m.get(Session.SUB_TYPE));
        Alert a = find(book, m.get(Session.ORDER_ID));
        switch (sub) {
            case "l" -> {
                listAccount = m.get(Session.ACCOUNT) == null || m.get(Session.ACCOUNT).isEmpty() ? null : m.get(Session.ACCOUNT);
                listed.clear();
                Msg r = Session.reply(m).add(Session.SUB_TYPE, "l");
                for (Alert x : book.alerts) {
                    if (x.account.equals(listAccount)) {
                        row(r, x);
                        listed.put(x.id, x.version);
                        fired.put(x.id, x.fired);
                    }
                }
                session.send(r);
            }
            case "d" -> {
                if (m.get(Session.ORDER_ID) == null && m.get(TOOL_ID) == null) {
                    detailed.clear(); // the details subscription ends
                } else if (a == null) {
                    session.fail(m, "Alert " + (m.get(TOOL_ID) != null ? "of tool " + m.get(TOOL_ID) : m.get(Session.ORDER_ID)) + " not found");
                } else {
                    if ("S".equals(m.get(QUERY_TYPE))) {
                        detailed.put(a.id, a.version);
                    }
                    session.send(details(Session.reply(m).add(Session.SUB_TYPE, "d"), a));
                }
            }
            case "s" -> save(book, m, a);
            case "c", "a" -> {
                if (a == null) {
                    session.fail(m, "Alert " + m.get(Session.ORDER_ID) + " not found");
                    return;
                }
                if ("c".equals(sub)) {
                    book.alerts.remove(a);
                } else {
                    a.active = "1".equals(m.get(ALERT_ACTIVE));
                    a.triggered &= a.active;
                    a.version++;
                }
                session.send(Session.reply(m).add(Session.ORDER_ID, a.id).add(Session.IS_OK, 1));
                push(book);
            }
            default -> session.fail(m, "Alert requests of type '" + sub + "' are not served by this stand-in server");
        }
    }

    private Alert find(Book book, String id) {
        for (Alert a : book.alerts) {
            if (String.valueOf(a.id).equals(id)) {
                return a;
            }
        }
        return null;
    }

    /** A new alert, or a modified one (11): its tags up to the first condition, then each condition from its 6222. */
    private void save(Book book, Msg m, Alert old) {
        Book.Account account = session.account(m);
        if (account == null || m.get(ALERT_NAME) == null || m.get(ALERT_NAME).isBlank()) {
            session.fail(m, account == null ? "Unknown account " + m.get(Session.ACCOUNT) : "An alert needs a name");
            return;
        }
        if (m.get(Session.ORDER_ID) != null && old == null) {
            session.fail(m, "Alert " + m.get(Session.ORDER_ID) + " not found");
            return;
        }
        Alert a = new Alert();
        Msg target = a.fields;
        for (int i = 0; i < m.tags.size(); i++) {
            int tag = m.tags.get(i);
            if (tag == CONDITION_TYPE) {
                a.conditions.add(target = new Msg(""));
            }
            if (tag != Session.REQUEST_ID && tag != Session.SUB_TYPE && tag != Session.ORDER_ID && tag != CONDITION_SIZE) {
                target.add(tag, m.values.get(i));
            }
        }
        String invalid = a.conditions.isEmpty() ? "An alert needs a condition" : null;
        for (Msg c : a.conditions) {
            String type = c.get(CONDITION_TYPE);
            if ("1".equals(type) && (book.byConidex(c.get(7094)) == null || Double.isNaN(c.num(CONDITION_VALUE, Double.NaN)))) {
                invalid = "Invalid price condition on " + c.get(7094);
            } else if ("5".equals(type) && book.instruments.values().stream().noneMatch(i -> trades(i, c))) {
                invalid = "Invalid trade condition on " + c.get(7094) + " " + c.get(CONDITION_VALUE);
            } else if (!"1".equals(type) && !"3".equals(type) && !"4".equals(type) && !"5".equals(type)) {
                invalid = "Conditions of type " + type + " are not served by this stand-in server";
            }
        }
        if (invalid != null) {
            session.fail(m, invalid);
            return;
        }
        a.account = account.id;
        if (old != null) {
            a.id = old.id;
            a.version = old.version + 1;
            a.active = old.active;
            book.alerts.set(book.alerts.indexOf(old), a);
        } else {
            a.id = 5001;
            book.alerts.forEach(x -> a.id = Math.max(a.id, x.id + 1));
            book.alerts.add(a);
        }
        a.time = System.currentTimeMillis();
        session.send(Session.reply(m).add(Session.ORDER_ID, a.id).add(Session.IS_OK, 1).add(Session.ORDER_STATUS, a.status()));
        push(book);
    }

    private static Msg row(Msg r, Alert a) {
        return r.add(Session.ACCOUNT, a.account).add(Session.ORDER_ID, a.id).add(ALERT_NAME, a.fields.get(ALERT_NAME))
                .add(ALERT_ACTIVE, a.active ? 1 : 0).add(Session.ORDER_TIME, Session.TIME.format(java.time.Instant.ofEpochMilli(a.time)))
                .add(ALERT_TRIGGERED, a.triggered ? 1 : 0);
    }

    private static Msg details(Msg r, Alert a) {
        row(r, a).add(Session.ORDER_STATUS, a.status());
        for (int i = 0; i < a.fields.tags.size(); i++) {
            int tag = a.fields.tags.get(i);
            if (tag != Session.ACCOUNT && tag != ALERT_NAME && tag != Session.ORDER_STATUS) {
                r.add(tag, a.fields.values.get(i));
            }
        }
        r.add(CONDITION_SIZE, a.conditions.size());
        for (Msg c : a.conditions) {
            r.tags.addAll(c.tags);
            r.values.addAll(c.values);
        }
        return r;
    }

    /** Fires the active alerts whose conditions hold (Book.tick); they stay active only when repeatable. */
    static void check(Book book) {
        for (Alert a : book.alerts) {
            if (a.active && holds(book, a)) {
                a.triggered = true;
                a.active = a.flag(ALERT_REPEATABLE);
                a.version++;
                a.fired++;
                a.time = System.currentTimeMillis();
            }
        }
    }

    /**
     * Sends this session's list and details subscriptions what changed: an alert's row, or its id alone once deleted;
     * an alert of the list that fired since, with its popup flag, also as a message (notify/AsyncNotifyMessage).
     */
    void push(Book book) {
        for (Alert a : book.alerts) {
            if (a.account.equals(listAccount) && !Integer.valueOf(a.version).equals(listed.get(a.id))) {
                listed.put(a.id, a.version);
                session.send(row(new Msg("t").add(Session.SUB_TYPE, "l"), a));
                if (a.fired > fired.getOrDefault(a.id, 0) && a.flag(ALERT_SHOW_POPUP)) {
                    session.send(new Msg("u").add(Session.SUB_TYPE, "M").add(MESSAGE_TITLE, a.fields.get(ALERT_NAME)).add(Session.TEXT,
                            a.fields.get(ALERT_MESSAGE) != null ? a.fields.get(ALERT_MESSAGE) : a.fields.get(ALERT_NAME)));
                }
                fired.put(a.id, a.fired);
            }
            if (detailed.containsKey(a.id) && detailed.get(a.id) != a.version) {
                detailed.put(a.id, a.version);
                session.send(details(new Msg("t").add(Session.SUB_TYPE, "d"), a));
            }
        }
        for (Long id : new ArrayList<>(listed.keySet())) {
            if (book.alerts.stream().noneMatch(a -> a.id == id)) {
                listed.remove(id);
                detailed.remove(id);
                fired.remove(id);
                session.send(new Msg("t").add(Session.SUB_TYPE, "l").add(Session.ORDER_ID, id));
            }
        }
    }

    /** The conditions from left to right, each joined to the next by its logic bind ("a" and, "o" or). */
    private static boolean holds(Book book, Alert a) {
        Boolean result = null;
        String bind = "a";
        for (Msg c : a.conditions) {
            boolean ok = holds(book, a, c);
            result = result == null ? ok : "o".equals(bind) ? result || ok : result && ok;
            bind = c.get(CONDITION_LOGIC_BIND);
        }
        return result != null && result;
    }

    private static boolean holds(Book book, Alert a, Msg c) {
        boolean above = !"<=".equals(c.get(CONDITION_OPERATOR));
        double value = c.num(CONDITION_VALUE, Double.NaN);
        switch (String.valueOf(c.get(CONDITION_TYPE))) {
            case "1" -> {
                Book.Instrument ins = book.byConidex(c.get(7094));
                // bid/ask methods (1, 4) compare the bid going up and the ask going down, the others the last price
                boolean bidAsk = "1".equals(c.get(CONDITION_TRIGGER_METHOD)) || "4".equals(c.get(CONDITION_TRIGGER_METHOD));
                double price = ins.price + (bidAsk ? (above ? -0.01 : 0.01) : 0);
                return above ? price >= value : price <= value;
            }
            case "3" -> {
                ZoneId zone = c.get(CONDITION_TIME_ZONE) != null ? ZoneId.of(c.get(CONDITION_TIME_ZONE)) : ZoneId.systemDefault();
                ZonedDateTime at = LocalDateTime.parse(c.get(CONDITION_VALUE), FIX_TIME).atZone(zone);
                return above == !ZonedDateTime.now(zone).isBefore(at);
            }
            case "5" -> {
                // a trade: a fill in the alert's account, since it was saved or last fired, of a contract the condition names
                return book.accounts.get(a.account).trades.stream().anyMatch(t -> t.time >= a.time && trades(t.order.ins, c));
            }
            default -> {
                // margin cushion: excess liquidity over net liquidation, in percent
                Book.Account acc = book.accounts.get(a.account);
                double equity = acc.cash;
                for (Book.Position p : acc.positions.values()) {
                    equity += p.qty * p.ins.price * p.ins.multiplier;
                }
                double cushion = equity == 0 ? 0 : book.freeCash(acc, null) / equity * 100;
                return above ? cushion >= value : cushion <= value;
            }
        }
    }

    /** A trade condition's contracts: 7094 "UNDERLYING@EXCHANGE" (a derivative's symbol is its underlying's) and the type as its value, "*" any. */
    private static boolean trades(Book.Instrument i, Msg c) {
        String[] at = String.valueOf(c.get(7094)).split("@", 2);
        return at.length == 2 && ("*".equals(at[0]) || at[0].equalsIgnoreCase(i.symbol)) && ("*".equals(at[1]) || at[1].equalsIgnoreCase(i.exchange))
                && ("*".equals(c.get(CONDITION_VALUE)) || String.valueOf(i.secType).equals(c.get(CONDITION_VALUE)));
    }
}
