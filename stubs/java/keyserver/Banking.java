// Stand-in key server (see KeyServer): the banking a key signs for: what the key may do (CHECK_BANKING),
// customer verification, debit card pre-authorization and balance, direct debit decisions and check
// deposits. Each signed request carries the HMAC of its data and the key's counter, checked here.
package keyserver;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Banking {
    private final Directory dir;
    /** Customer verifications asked for and not yet answered: code to user */
    private final Map<String, Directory.User> verifications = new LinkedHashMap<>();

    Banking(Directory dir) {
        this.dir = dir;
    }

    /** Push registration and the phone's report: accepted for a known key */
    String recordPhone(Map<String, String> p) {
        boolean known = false;
        for (Directory.Device d : dir.devices) known |= d.hashedDeviceId.equals(p.get("H_UUID"));
        return known ? Json.obj("RESULT", true) : Json.obj("ERROR", "UNKNOWN_USER");
    }

    String checkBanking(Map<String, String> p) {
        Directory.Device d = dir.device(p.get("SERIAL_NO"), p.get("H_UUID"));
        if (d == null) return Json.obj("ERROR", "UNKNOWN_USER");
        Directory.User u = d.user;
        Map<String, Object> services = new LinkedHashMap<>();
        if (!u.cards.isEmpty()) {
            List<Object> prns = new ArrayList<>();
            for (Directory.Card c : u.cards) prns.add(List.of(c.prn, c.locked));
            services.put("DEBIT_CARD", Map.of("DC_PRN", prns, "DC_MERCHANTS", merchantList()));
        }
        List<Object> dd = new ArrayList<>();
        List<Object> cs = new ArrayList<>();
        for (Directory.Account a : u.accounts) {
            dd.add(Map.of("acct_id", a.id, "ib_acct_id", a.ibAccount, "routing_num", a.routing, "enrolled", true));
            cs.add(Map.of("ib_acct_id", a.ibAccount, "enrolled", true, "is_disclaimer_signed", a.disclaimerSigned,
                    "acct_limit_html", "Daily limit: " + String.format("%.2f", a.checkLimit) + " USD"));
        }
        if (!dd.isEmpty()) {
            services.put("DIRECT_DEBIT", Map.of("ACCOUNT_LIST", dd));
            services.put("CHECK_SCAN", Map.of("ACCOUNT_LIST", cs,
                    "disclaimer_html", dir.settings.getOrDefault("disclaimer_html", "")));
        }
        return Json.obj("BANKING", !services.isEmpty(), "SERVICES", services);
    }

    String merchants() {
        return Json.obj("DC_MERCHANTS", Json.value(merchantList()));
    }

    private List<Object> merchantList() {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, Integer> m : dir.merchants.entrySet()) {
            list.add(Map.of("NAME", m.getKey(), "TIMEOUT", m.getValue(), "TRANSLATE_NAME", false));
        }
        return list;
    }

    Map<String, String> requestCustomerVerification(Directory.User u) {
        String code = Integer.toString(100_000 + KeyServer.RNG.nextInt(900_000));
        verifications.put(code, u);
        Map<String, String> push = new LinkedHashMap<>();
        push.put("custVerify.custVerifyCode", code);
        push.put("custVerify.timestampForHash", Long.toString(System.currentTimeMillis() / 1000));
        push.put("custVerify.user_id", u.name);
        KeyServer.log("push to " + u.name + ": " + push);
        return push;
    }

    /** The key confirms a pending verification of its user: HMAC of code:timestamp:user:counter */
    String validateCustomer(Map<String, String> p) {
        Directory.Device d = dir.device(p.get("SERIAL_NO"), p.get("H_UUID"));
        if (d == null) return Json.obj("ERROR", "101");
        Directory.User asked = verifications.get(p.get("CODE"));
        if (asked != d.user || !d.user.name.equals(p.get("ID"))) return Json.obj("RESULT", false);
        String data = p.get("CODE") + ":" + p.get("NONCE") + ":" + p.get("ID") + ":";
        if (!signed(d, data, p.get("H"))) return Json.obj("ERROR", "103");
        verifications.remove(p.get("CODE"));
        KeyServer.log("identity of " + d.user.name + " verified");
        return Json.obj("RESULT", true);
    }

    Map<String, String> requestPreauthorization(String prn, String merchant, String amount, String currency) {
        Map<String, String> push = new LinkedHashMap<>();
        push.put("debitcard.AMOUNT", amount);
        push.put("debitcard.CURRENCY", currency);
        push.put("debitcard.MERCHANT_NAME", merchant);
        push.put("debitcard.PRN", prn);
        push.put("debitcard.TIME_SENT", Long.toString(System.currentTimeMillis() / 1000));
        KeyServer.log("push: " + push);
        return push;
    }

    /** A payment up to the card's unspent limit is authorized until the merchant's timeout */
    String authorizeCard(Map<String, String> p) {
        Directory.Device d = dir.device(p.get("SERIAL_NO"), p.get("H_UUID"));
        if (d == null) return Json.obj("ERROR", "101");
        Directory.Card card = card(d.user, p.get("PRN"));
        if (card == null) return Json.obj("ERROR", "102");
        if (!signed(d, p.get("AMOUNT") + ":" + p.get("CURRENCY") + ":" + p.get("PRN") + ":", p.get("H"))) {
            return Json.obj("ERROR", "103");
        }
        double amount = Double.parseDouble(p.get("AMOUNT"));
        if (card.locked || !card.currency.equals(p.get("CURRENCY")) || card.spent + amount > card.limit) {
            return Json.obj("ERROR", "01");
        }
        card.spent += amount;
        int timeout = dir.merchants.getOrDefault(p.get("MERCHANT"), dir.merchants.values().iterator().next());
        long expiration = System.currentTimeMillis() + timeout * 1000L;
        KeyServer.log("authorized " + p.get("AMOUNT") + " " + p.get("CURRENCY") + " at " + p.get("MERCHANT") + " on card " + card.prn);
        return Json.obj("RESULT", true, "EXPIRATION", Long.toString(expiration));
    }

    String cardBalance(Map<String, String> p) {
        Directory.Device d = dir.device(p.get("SERIAL_NO"), p.get("H_UUID"));
        if (d == null) return Json.obj("ERROR", "101");
        Directory.Card card = card(d.user, p.get("PRN"));
        if (card == null) return Json.obj("ERROR", "102");
        if (!signed(d, p.get("PRN") + ":", p.get("H"))) return Json.obj("ERROR", "103");
        return Json.obj("DEBIT_CARD", Map.of("SPENDING_AMOUNT", (int) (card.limit - card.spent),
                "SPENDING_CURRENCY", card.currency, "SPENDING_INFO_TIMESTAMP", System.currentTimeMillis()));
    }

    private static Directory.Card card(Directory.User u, String prn) {
        for (Directory.Card c : u.cards) if (c.prn.equals(prn)) return c;
        return null;
    }

    /**
     * The accounts' direct debits (and deposited checks) of the key's user; without a key, of the user whose
     * key last asked in this session
     */
    String directDebits(Session s, Map<String, String> p, boolean withChecks) {
        Directory.User u = sessionUser(s, p);
        if (u == null) return Json.obj("ERROR", "No existing session");
        long now = System.currentTimeMillis() / 1000;
        int days = Integer.parseInt(p.getOrDefault("DAYS", "30"));
        List<Object> result = new ArrayList<>();
        for (Directory.Account a : u.accounts) {
            List<Object> requests = new ArrayList<>();
            for (Directory.Debit dd : a.debits) {
                if (dd.requested >= now - days * 86400L) requests.add(debit(dd, now));
            }
            Map<String, Object> acct = new LinkedHashMap<>();
            acct.put("acct_id", a.id);
            acct.put("ib_acct_id", a.ibAccount);
            acct.put("routing_num", a.routing);
            acct.put("enrolled", true);
            acct.put("days_back", days);
            acct.put("request_list", requests);
            if (withChecks) {
                List<Object> checks = new ArrayList<>();
                for (Directory.Deposit dep : a.deposits) checks.add(deposit(dep));
                acct.put("cs_enabled", true);
                acct.put("cs_request_list", checks);
            }
            result.add(acct);
        }
        return Json.obj("code", 0, "result", result);
    }

    String directDebit(Session s, Map<String, String> p) {
        Directory.User u = sessionUser(s, p);
        if (u == null) return Json.obj("ERROR", "No existing session");
        Directory.Debit dd = debit(u, p.get("REQUEST_ID"));
        if (dd == null) return Json.obj("code", 3);
        return Json.obj("code", 0, "result", debit(dd, System.currentTimeMillis() / 1000));
    }

    /** Approve or reject a pending direct debit: HMAC of id:APR|REJ:counter */
    String recordDecision(Map<String, String> p) {
        Directory.Device d = dir.device(p.get("SERIAL_NO"), p.get("H_UUID"));
        if (d == null) return Json.obj("ERROR", "UNKNOWN_USER");
        Directory.Debit dd = debit(d.user, p.get("REQUEST_ID"));
        if (dd == null || !dd.state.equals("PENDING")) return Json.obj("code", 3);
        if (dd.deadline < System.currentTimeMillis() / 1000) return Json.obj("code", 2);
        boolean approve = "APPROVE".equals(p.get("METHOD"));
        if (!signed(d, dd.id + (approve ? ":APR:" : ":REJ:"), p.get("H"))) return Json.obj("ERROR", "INVALID_HMAC");
        dd.state = approve ? "AFFIRMED" : "REJECTED";
        KeyServer.log("direct debit " + dd.id + " " + dd.state);
        return Json.obj("code", 0, "csr_review_required", false);
    }

    private Directory.User sessionUser(Session s, Map<String, String> p) {
        if (p.containsKey("SERIAL_NO")) {
            Directory.Device d = dir.device(p.get("SERIAL_NO"), p.get("H_UUID"));
            s.user = d == null ? null : d.user;
            s.bankingKey = d != null;
        }
        return s.bankingKey ? s.user : null;
    }

    private static Directory.Debit debit(Directory.User u, String id) {
        for (Directory.Account a : u.accounts) {
            for (Directory.Debit dd : a.debits) if (Long.toString(dd.id).equals(id)) return dd;
        }
        return null;
    }

    private static Map<String, Object> debit(Directory.Debit dd, long now) {
        boolean open = dd.state.equals("PENDING") && dd.deadline >= now;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("request_id", dd.id);
        m.put("state", dd.state);
        m.put("amount", dd.amount);
        m.put("currency", dd.currency);
        m.put("from_bank", dd.fromBank);
        m.put("request_date", dd.requested);
        m.put("update_deadline", dd.deadline);
        m.put("update_allowed", open);
        m.put("update_required", open);
        m.put("allow_auth_action", open);
        m.put("allow_deny_action", open);
        return m;
    }

    /** A check deposited by its photos into an account: HMAC of account:CHSC:counter; both photos must be images */
    String depositCheck(Map<String, String> p, String attachments) {
        Directory.Device d = dir.device(p.get("SERIAL_NO"), p.get("H_UUID"));
        if (d == null) return Json.obj("ERROR", "UNKNOWN_USER");
        Directory.Account account = null;
        for (Directory.Account a : d.user.accounts) if (a.ibAccount.equals(p.get("ACCOUNT_ID"))) account = a;
        if (account == null) return Json.obj("ERROR", "UNKNOWN_ACCOUNT");
        if (!signed(d, p.get("ACCOUNT_ID") + ":CHSC:", p.get("H"))) return Json.obj("ERROR", "INVALID_HMAC");
        Map<String, String> images = Json.strings(attachments);
        byte[] front = Base64.getDecoder().decode(images.getOrDefault("FRONT", ""));
        byte[] back = Base64.getDecoder().decode(images.getOrDefault("BACK", ""));
        Directory.Deposit dep = new Directory.Deposit(dir.nextId++, Long.toString(KeyServer.RNG.nextLong() & Long.MAX_VALUE, 36),
                p.get("AMOUNT"), System.currentTimeMillis() / 1000, image(front), image(back));
        account.deposits.add(dep);
        KeyServer.log("check deposit " + dep.id + " of " + dep.amount + " into " + account.ibAccount);
        return Json.obj("key", dep.key);
    }

    /** A JPEG or PNG's size in bytes, 0 for anything else */
    private static int image(byte[] b) {
        boolean jpeg = b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
        boolean png = b.length > 8 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
        return jpeg || png ? b.length : 0;
    }

    /** The deposit is pending at the first look; then accepted for processing, or refused for a photo that is no image */
    String checkDetails(Map<String, String> p) {
        for (Directory.User u : dir.users.values()) {
            for (Directory.Account a : u.accounts) {
                for (Directory.Deposit dep : a.deposits) {
                    if (!dep.key.equals(p.get("KEY"))) continue;
                    if (dep.polls++ == 0) return Json.obj("state", "PENDING", "request_id", dep.id);
                    if (dep.frontBytes == 0 || dep.backBytes == 0) {
                        String side = dep.frontBytes == 0 ? "front" : "back";
                        return Json.obj("ERROR", List.of(Map.of("code", 1, "description", "no image of the " + side,
                                "localized_description", "The photo of the check's " + side + " is not an image")));
                    }
                    return Json.value(deposit(dep));
                }
            }
        }
        return Json.obj("ERROR", "UNKNOWN_KEY");
    }

    private static Map<String, Object> deposit(Directory.Deposit dep) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("request_id", dep.id);
        m.put("state", dep.frontBytes > 0 && dep.backBytes > 0 ? "PROCESSING" : "REJECTED");
        m.put("amount", dep.amount);
        m.put("currency", "USD");
        m.put("request_date", dep.date);
        return m;
    }

    String disclaimerReviewed(Map<String, String> p) {
        Directory.Device d = dir.device(p.get("SERIAL_NO"), p.get("H_UUID"));
        if (d == null) return Json.obj("ERROR", "UNKNOWN_USER");
        for (Directory.Account a : d.user.accounts) a.disclaimerSigned = true;
        return Json.obj("RESULT", true);
    }

    /** Whether h is the key's HMAC of data + counter at a counter it may be at; the counter then moves on */
    private static boolean signed(Directory.Device d, String data, String h) {
        long c = Directory.match(d, n -> Crypto.hmac(d.ocraKey, data + n), h == null ? "" : h);
        if (c < 0) return false;
        d.counter = c + 1;
        return true;
    }
}
