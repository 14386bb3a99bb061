// Stand-in for the firm's trading server, which can't be had here: one client connection. It logs
// the user in ("A" login, SRP frames, login reply), answers the requests the app sends after login
// from the Book's state, and pushes quotes, order, trade and portfolio updates. The tags and
// layouts follow the app's parsers: login/LoginCommand, connect/Dispatcher, mktdata/MarketDataCommand,
// contract/ContractDetailsCommand and TypeMenuMessage, orders/*, trades/*, zalbevio/*, account/*, history/*,
// alrafen/*, beltevia/*.
package stubserver;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.Fix.Msg;

final class Session implements Runnable {
    static final int ACCOUNT = 1, ORDER_ID = 11, CUM_FILL = 14, EXEC_ID = 17, LAST = 31, PRICE = 44, SIDE = 54,
            SYMBOL = 55, TEXT = 58, TRADE_TIME = 60, POSITION = 72, MKT_VALUE = 73, AVG_PRICE = 74, UNREALIZED = 75,
            DAILY_PNL = 78, CHANGE = 82, CHANGE_PCT = 83, BID = 84, ASK_SIZE = 85, ASK = 86, VOLUME = 87,
            BID_SIZE = 88, CONMAN_ROUTING = 96, HB_INTERVAL = 108, SIZE = 151, REQUEST_ID = 320, EXCHANGE = 6004,
            CONID = 6008, SUB_TYPE = 6040, SEC_TYPE = 6070, REAL_PNL = 6099, SERVER_ID = 6119, SERVER_NAME = 6145,
            COMMISSION = 6506, MKT_DATA_AVAILABILITY = 6509, IS_OK = 7000, USERNAME = 7001, AUTH_PARAMS = 7003,
            ACCOUNT_LIST = 7005, ALLOWED_FEATURES = 7007, CHECK_AMOUNT = 7030, CHECK_EQUITY = 7031, CHECK_MARGIN = 7032,
            CHECK_MAINTENANCE = 7033, NET_AMOUNT = 7050,
            COMPANY = 7051, SUFFIX = 7056, SEARCH_KEY = 7077, HB_TIMEOUT = 7098, ORDER_DESC = 7099, ATTR_NAME = 7100,
            ATTR_VALUE = 7101, LIMIT = 7104, ORDER_STATUS = 7108, ORDER_TIME = 7109, TIF = 7110, ORDER_TYPE = 7113,
            COLUMN = 7121, SIZE_INCREMENT = 7122, AUTH_DATA_FLAG = 7186, PRICE_RULE = 7213, PRICE_RULE_VALUE = 7214,
            LOW_EDGE = 7215, PRICE_INCREMENT = 7216, DESC2 = 7220, LISTING_EXCH = 7221, LOCAL_ORDER_ID = 7228,
            URL_TYPE = 7258, URL = 7259, SEARCH_PATTERN = 7338, CASH_QTY = 7407, LINK_ID = 7492, COMPETING = 7500,
            CURRENCY = 7534, MARK = 7635, ALGO_ELIGIBLE = 7729, CHECK_POSITION = 7887, VERSION_RANGE = 8285,
            VIEWPORT_START = 9901, LIST_SIZE = 9905;
    /** Chart tags: the login reply's capabilities and the "w" time series request and reply (history/*). */
    static final int CHART_PERIODS = 6510, START_TIME = 7116, PRICE_FACTOR = 7127, DATA_POINTS = 7130, TIME_PERIOD = 7131,
            DATA_FORMAT = 7133, BAR_LENGTH = 7136, VOLUME_FACTOR = 7146, MSG_VERSION = 7233, VIEWPORT_HEIGHT = 9902,
            HOW_TO_SHOW = 9920;
    /** BookTrader tags: the "y" ladder reply (alrafen/AlraFenDataStorage, DataRow). */
    static final int MAX_ROWS = 7520, ROW_NUMBER = 7521, ROW_PRICE = 7523, ROW_BID = 7525, ROW_ASK = 7527,
            ROW_BID_ORDERS = 7255, ROW_ASK_ORDERS = 7256, ROW_BID_STATUS_COLOR = 7526, ROW_ASK_STATUS_COLOR = 7528;
    /** Order conditions: the quote's price trigger methods, exchange time zone and use in conditions (control/Record),
     *  the rules' json payload. */
    static final int EXCHANGE_TIMEZONE = 7953, TRIGGER_METHODS = 7954, ALLOW_IN_CONDITIONAL_ORDERS = 7984, JSON_PAYLOAD = 8082;
    /** Currency converter tags: "CP" cash positions, "CU" currency pairs and rates (beltevia/*). */
    static final int EXCHANGE_RATE = 7375, POSITION_PROPERTY = 7377, AVAILABLE_CURRENCY = 7378, TARGET_CURRENCY = 7379;
    /** Login reply: the server's build and revision (TradeServer.build), the sign-on server (Sso) and the cloud session
     *  of FYI and the web apps. */
    static final int SERVER_BUILD = 6036, SSO_BASE_URL = 6507, CCP_SESSION_ID = 8035;
    /** Orders (Orders, the "i" and "r" contracts): stop price, tool id (BookTrader), a conversion's amount, parent
     *  order, status fields; a contract's underlying and its Impact trade eligibility. */
    static final int STOP = 7105, TOOL_ID = 7253, FX_QUANTITY = 7382, PARENT_ORDER_ID = 7229, SIZE_AND_FILLS = 7316,
            TOTAL_SIZE = 7368, DESC1 = 7219, NOT_EDITABLE = 7096, CANNOT_CANCEL = 7616, DESC_WITH_CONTRACT = 7885,
            UNDERLYING_CONID = 6457, TRADE_ELIGIBLE = 7744;
    /** Portfolio: the positions' percents and the partitioned portfolio's request and partition holder (zalbevio/*, portfolio/*). */
    static final int DAILY_PNL_PCT = 7385, UNREALIZED_PCT = 80, FORMATTED_UNREALIZED = 77, ROW_TYPES_FLAGS = 7159,
            POSITIONS_HOLDER_ID = 7165, FORMATTED_POSITION = 76, PARTITION_ROW_TYPE = 7158;
    /** Contract details' related positions (7617) and the Impact ones' (7903), market data fields 91 and 580 */
    static final int RELATED_POSITIONS = 7617, RELATED_POSITIONS_ALL = 7903;
    /** Login: each account's allocation properties (account/AllocationProperties), bit 1: it may close all positions. */
    static final int ALLOCATION_PROPERTIES = 7606;
    /** Auth protocol version 38 (the client's minimum: plain XDR auth frames): password, then the user's second factor,
     *  or the read-only key (ReadOnlyAccess). */
    static final int AUTH_VERSION = 38;
    /** Token and read-only access tags: the login's held tokens and the acknowledgement's tokens to publish (7079), the
     *  "E" key reply's pc (7006), the read-only state (7012: 2 may use), 7013=2 switching to full access, stats info. */
    static final int AUTH_PARAMS_BIT_MASK = 7079, AUTH_MESSAGE = 7006, READ_ONLY_STATE = 7012, READ_ONLY_MANAGEMENT = 7013,
            STATS_INFO = 7701;
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HH:mm:ss").withZone(ZoneOffset.UTC);

    private final TradeServer server;
    private final Orders orders;
    private final Book book;
    private final Socket socket;
    private final OutputStream out;
    private final boolean verbose;
    private Book.User user;
    private String userName;
    private Srp srp;
    private SecondFactor secondFactor;
    /** The exchange of a login with a key, else null, and the key's token: 4 the read-only key, SignInKey.TOKEN */
    private ReadOnlyAccess keyLogin;
    private int keyToken;
    /** Authenticated, waiting for the acknowledgement of AUTH_COMPLETED */
    private boolean completing;
    private boolean readOnly;
    private String hardwareInfo;
    private volatile boolean loggedIn;
    /** market data server id -> conidex */
    private final Map<String, String> quotes = new LinkedHashMap<>();
    /** market data server id -> the fields its request asked (7176, a mask of control/MktDataField ids) */
    private final Map<String, BigInteger> fields = new LinkedHashMap<>();
    private final Alerts alerts = new Alerts(this);
    private final Scanners scanners = new Scanners(this);
    private final ProbabilityLab lab = new ProbabilityLab(this);
    private final CloseCurrencies closeCurrencies = new CloseCurrencies(this);
    private String tradesAccount, portfolioAccount, portfolioType;
    /** Live orders subscriptions by their 6119 server id (null: the "l" one): the account, and the order id and the 7094 contract asked, if any */
    private final Map<String, String[]> ordersSubs = new LinkedHashMap<>();
    private boolean partitioned;
    /** the account whose cash positions ("CP") are subscribed */
    private String cashAccount;
    /** the BookTrader ladder's request ("y"), answered again when an order of its contract changes */
    private Msg ladderRequest;
    /** the account the app selected ("b"), whose values the account pseudo-contracts quote */
    private String selectedAccount;

    Session(TradeServer server, Socket socket) throws IOException {
        this.server = server;
        this.orders = new Orders(this, server);
        this.book = server.book;
        this.socket = socket;
        this.out = socket.getOutputStream();
        verbose = book.setting("log", 0) > 0;
    }

    void start() {
        Thread t = new Thread(this, "TradeServer-session-" + socket.getPort());
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void run() {
        try (InputStream in = new BufferedInputStream(socket.getInputStream())) {
            if (miscUrls(in) || Sso.serve(server, in, out) || Rest.serve(server, in, out)) {
                return;
            }
            for (Msg m = Fix.read(in); m != null; m = Fix.read(in)) {
                if (verbose) {
                    TradeServer.log("<- " + (m.raw != null ? "auth frame" : m));
                }
                try {
                    Thread.sleep((long) book.setting("latency", 0)); // a network's delay, in ms, before each answer
                    handle(m);
                } catch (InterruptedException e) {
                    return;
                } catch (RuntimeException e) {
                    TradeServer.log("failed on " + m + ": " + e);
                    fail(m, "Server error: " + e.getMessage());
                }
            }
        } catch (IOException e) {
            if (!socket.isClosed()) {
                TradeServer.log("connection dropped: " + e.getMessage());
            }
        } finally {
            close();
        }
    }

    /**
     * The app's misc-URL check (connect/MiscUrls) sends "MMMM" on the farm's port and reads "key=value" lines
     * until the link closes; "nossl=1": this server takes plain TCP, which lets the app's SSL switch turn SSL off.
     * Settings named "misc.KEY" add their "KEY=value" lines.
     */
    private boolean miscUrls(InputStream in) throws IOException {
        in.mark(4);
        if (!"MMMM".equals(new String(in.readNBytes(4), StandardCharsets.ISO_8859_1))) {
            in.reset();
            return false;
        }
        StringBuilder answer = new StringBuilder("nossl=1\n");
        book.settings.forEach((k, v) -> answer.append(k.startsWith("misc.") ? k.substring(5) + "=" + v + "\n" : ""));
        send(answer.toString().getBytes(StandardCharsets.ISO_8859_1));
        return true;
    }

    void close() {
        loggedIn = false;
        server.sessions.remove(this);
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    void send(Msg m) {
        send(m.encode());
        if (verbose) {
            TradeServer.log("-> " + m);
        }
    }

    private void send(byte[] frame) {
        synchronized (out) {
            try {
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }
    }

    static Msg reply(Msg m) {
        return new Msg(m.type).add(REQUEST_ID, m.get(REQUEST_ID));
    }

    /** The failure the client's commands look for (BaseOkFailCommand): 7000=0 and the reason in 58. */
    void fail(Msg m, String text) {
        if (m.get(REQUEST_ID) != null) {
            send(reply(m).add(IS_OK, 0).add(TEXT, text));
        }
    }

    private void handle(Msg m) throws IOException {
        if (m.type.equals("X")) {
            auth(m);
        } else if (m.type.equals("A")) {
            login(m);
        } else if (m.type.equals("u")) {
            if ("H".equals(m.get(SUB_TYPE))) {
                send(new Msg("u").add(SUB_TYPE, "h").add(REQUEST_ID, m.get(REQUEST_ID)));
            } else if (loggedIn) {
                new Fyi(book, user, this::send).notify(m);
            }
        } else if (!loggedIn) {
            fail(m, "Not logged in");
        } else {
            synchronized (book) {
                switch (m.type) {
                    case "n" -> accountData(m);
                    case "E" -> readOnlyKey(m);
                    case "B" -> links(m);
                    case "b" -> setAccount(m);
                    case "i", "I" -> marketData(m);
                    case "g", "r" -> contract(m);
                    case "c" -> rules(m);
                    case "q" -> preview(m);
                    case "d" -> submit(m);
                    case "s" -> cancel(m);
                    case "l", "ll" -> orders(m);
                    case "j" -> trades(m);
                    case "O", "P", "OE", "OT" -> portfolio(m);
                    case "w" -> chart(m);
                    case "y" -> ladder(m);
                    case "CP" -> cashPositions(m);
                    case "CU" -> currencies(m);
                    case "CI" -> send(reply(m).add(SIZE_INCREMENT, 1)); // a currency's size increment
                    case "WS" -> Watchlists.handle(this, userName, m);
                    case "JP" -> new WebApps(book, user, this::send).handle(m);
                    case "W" -> send(Help.privateLabelInfo(book, m));
                    case "C" -> Options.combo(this, book, m);
                    case "OD" -> Options.chain(this, book, m);
                    case "f" -> Options.strikes(this, book, m);
                    case "t" -> alerts.handle(book, m);
                    case "p" -> scanners.instruments(book, m);
                    case "v" -> scanners.scan(book, m);
                    case "SD" -> Scanners.impact(book, this, m);
                    case "et" -> Scanners.mostActive(book, this, m);
                    case "SS" -> Scanners.storage(book, userName, this, m);
                    case "Q" -> Futures.spreads(this, book, m);
                    case "ca" -> Dividends.history(this, book, m);
                    case "PU", "PM", "PC", "PS", "PP" -> lab.handle(book, m);
                    case "m" -> orders.status(m);
                    case "k" -> orders.tradeDetails(m);
                    case "CL" -> {
                        if ("C".equals(m.get(SUB_TYPE))) closeCurrencies.preview(book, m); else orders.closeAll(m);
                    }
                    case "R" -> closeCurrencies.answer(book, server, m);
                    case "AP" -> orders.accountRelated(m);
                    case "N" -> StorageSign.handle(this, book, userName, m);
                    default -> fail(m, "Requests of type '" + m.type + "' are not served by this stand-in server");
                }
            }
        }
    }

    // ----- login -----

    private void login(Msg m) {
        if ("2".equals(m.get(COMPETING))) {
            TradeServer.log("logout of " + userName);
            close();
            return;
        }
        if (m.get(AUTH_DATA_FLAG) != null) {
            publish(m);
            return;
        }
        boolean toFullAccess = loggedIn && readOnly && "2".equals(m.get(READ_ONLY_MANAGEMENT));
        if ((loggedIn && !toFullAccess) || completing || (srp != null && srp.passed == null)
                || (keyLogin != null && keyLogin.passed == null) || (secondFactor != null && secondFactor.passed == null)) {
            return; // logged in or authenticating
        }
        userName = userName(m);
        String range = m.get(VERSION_RANGE);
        if (range != null && range.contains("..")) {
            String[] r = range.split("\\.\\.");
            if (Integer.parseInt(r[0]) > AUTH_VERSION || Integer.parseInt(r[1]) < AUTH_VERSION) {
                send(new Msg("A").add(IS_OK, 0).add(TEXT, "Client version range " + range + " is not supported"));
                return;
            }
        }
        user = book.users.get(userName);
        hardwareInfo = ReadOnlyAccess.hardwareInfo(m.get(STATS_INFO));
        // a key the app holds: a partner sign-in's (login mask 64), or the read-only key (2) if the server has published it
        long held = (long) m.num(AUTH_PARAMS_BIT_MASK, 0);
        BigInteger key = user == null ? null : (held & 64) != 0 ? SignInKey.fetch(book.settings.get("misc.ibroker_auth"), userName)
                : (held & 2) != 0 ? user.readOnlyKey : null;
        keyToken = key == null ? 0 : (held & 64) != 0 ? SignInKey.TOKEN : 4;
        boolean withKey = key != null;
        srp = withKey ? null : new Srp(userName, user != null ? user.password : null);
        keyLogin = withKey ? new ReadOnlyAccess(key) : null;
        secondFactor = null;
        TradeServer.log("login of " + userName + (user == null ? " (unknown user)" : withKey ? " with key " + keyToken : ""));
        // "A" replies carry no request id: the dispatcher routes them to the login processor by type.
        // AUTH_PARAMS: version;1;password;second factors;token;password lifespan;flags;pc
        send(new Msg("A").add(SERVER_NAME, farm()).add(USERNAME, userName)
                .add(AUTH_PARAMS, AUTH_VERSION + ";1;" + (withKey ? "0;;" + keyToken
                        : "1;" + SecondFactor.tokens(user != null ? user.devices : List.of()) + ";0")
                        + ";7776000000;1" + (user != null ? ";" + user.pc : "")));
    }

    /** The user from 96 conman_routing ("S" + name or "b64:" + base64, then "/17/" + server), else 7001. */
    static String userName(Msg m) {
        String r = m.get(CONMAN_ROUTING);
        String u = m.get(USERNAME);
        if (r != null) {
            u = r.lastIndexOf("/17/") >= 0 ? r.substring(0, r.lastIndexOf("/17/")) : r;
            u = u.startsWith("b64:") ? new String(Base64.getMimeDecoder().decode(u.substring(4)), StandardCharsets.UTF_8)
                    : u.startsWith("S") ? u.substring(1) : u;
        }
        return u == null ? "" : u.toLowerCase(Locale.ROOT);
    }

    private String farm() {
        return book.settings.getOrDefault("farm", "iserver");
    }

    private void auth(Msg m) throws IOException {
        if (SecondFactor.isMessage(m.raw, SecondFactor.CLASS_ID)) {
            secondFactor(m);
            return;
        }
        if (SecondFactor.isMessage(m.raw, ReadOnlyAccess.CLASS_ID)) {
            keyLogin(m);
            return;
        }
        if (srp == null || srp.passed != null) {
            TradeServer.log("auth frame out of turn from " + userName);
            return;
        }
        try {
            send(Fix.authFrame(srp.answer(m.raw)));
        } catch (RuntimeException e) {
            throw new IOException("malformed auth message from " + userName + ": " + e, e);
        }
        if (srp.passed == null) {
            return;
        }
        if (!srp.passed || user == null) {
            TradeServer.log("login of " + userName + " refused: wrong user name or password");
            return;
        }
        if (!user.devices.isEmpty()) {
            secondFactor = new SecondFactor(user.devices); // the login reply waits for the device's response
            return;
        }
        complete();
    }

    private void keyLogin(Msg m) throws IOException {
        if (keyLogin == null || keyLogin.passed != null) {
            TradeServer.log("key frame out of turn from " + userName);
            return;
        }
        send(Fix.authFrame(keyLogin.answer(m.raw)));
        if (Boolean.TRUE.equals(keyLogin.passed)) {
            complete();
        } else if (keyLogin.passed != null) {
            TradeServer.log("login of " + userName + " refused: wrong key");
        }
    }

    private void secondFactor(Msg m) throws IOException {
        if (secondFactor == null || secondFactor.passed != null) {
            TradeServer.log("second factor frame out of turn from " + userName);
            return;
        }
        send(Fix.authFrame(secondFactor.answer(m.raw)));
        if (Boolean.TRUE.equals(secondFactor.passed)) {
            complete();
        } else if (secondFactor.passed != null) {
            TradeServer.log("login of " + userName + " refused: wrong second factor response");
        }
    }

    /** Authenticated: says so; the app's acknowledgement names the tokens to publish (publish). */
    private void complete() {
        completing = true;
        send(new Msg("A").add(AUTH_DATA_FLAG, ReadOnlyAccess.AUTH_COMPLETED));
    }

    /** The acknowledgement of AUTH_COMPLETED: publishes the read-only key if asked (7079 bit 4) after a password. */
    private void publish(Msg m) {
        if (!completing) {
            return;
        }
        completing = false;
        if (((long) m.num(AUTH_PARAMS_BIT_MASK, 0) & 4) != 0 && srp != null && hardwareInfo != null && readOnlyAllowed()) {
            user.readOnlyKey = ReadOnlyAccess.key(srp.key(), hardwareInfo);
        }
        accept();
    }

    /** Users whose account allows read-only access (setting "read_only_access", comma-separated). */
    private boolean readOnlyAllowed() {
        return List.of(book.settings.getOrDefault("read_only_access", "").split(",")).contains(userName);
    }

    /** "E" 7013=1: the read-only access key: publishes the permanent token and gives the user's pc (7006). */
    private void readOnlyKey(Msg m) {
        if (srp == null || hardwareInfo == null || !readOnlyAllowed()) {
            fail(m, "Read-only access is not available");
            return;
        }
        user.readOnlyKey = ReadOnlyAccess.key(srp.key(), hardwareInfo);
        send(reply(m).add(IS_OK, 1).add(AUTH_MESSAGE, user.pc));
    }

    private void accept() {
        loggedIn = true;
        readOnly = keyLogin != null && keyToken == 4;
        TradeServer.log("login of " + userName + " accepted" + (readOnly ? " with read-only access" : ""));
        send(new Msg("A").add(IS_OK, 1).add(ACCOUNT, user.accounts.get(0)).add(ACCOUNT_LIST, String.join(";", user.accounts))
                .add(HB_INTERVAL, (int) book.setting("heartbeat", 30)).add(HB_TIMEOUT, (int) book.setting("heartbeat_timeout", 60))
                .add(SERVER_NAME, farm()).add(SERVER_BUILD, server.build).add(ALLOWED_FEATURES, features())
                .add(READ_ONLY_STATE, readOnlyAllowed() ? 2 : null)
                .add(CHART_PERIODS, book.settings.get("chart_capabilities"))
                .add(SSO_BASE_URL, "http://localhost:" + socket.getLocalPort() + Sso.PATH)
                .add(CCP_SESSION_ID, Long.toHexString(Srp.RNG.nextLong()))
                .add(ALLOCATION_PROPERTIES, String.join("\u001e", user.accounts.stream().map(id -> "1").toList()))
                .add(StorageSign.VENDOR_TYPE, book.settings.containsKey("storage_server") ? "S3" : null)
                .add(StorageSign.SERVER, book.settings.get("storage_server")).add(StorageSign.ACCESS_KEY, book.settings.get("storage_key")));
    }

    /** The single-step sign-on response of this session's login (Sso), if it is name's login. */
    BigInteger signOnResponse(String name, long t, long rnd) {
        return loggedIn && name.equals(userName) ? srp.signOnResponse(t, rnd) : null;
    }

    /**
     * Setting "features": comma-separated bit numbers of control.AllowedFeatures, sent as a decimal or "$"+base64 mask;
     * bit 1 (READ_ONLY_ACCESS) in a read-only session, 17 (ALLOW_SHA1_READ_ONLY: tokens derived by SHA-1) for a user
     * allowed read-only access.
     */
    private String features() {
        BigInteger mask = readOnly ? BigInteger.TWO : BigInteger.ZERO;
        mask = readOnlyAllowed() ? mask.setBit(17) : mask;
        for (String bit : book.settings.getOrDefault("features", "").split(",")) {
            if (!bit.isBlank()) {
                mask = mask.setBit(Integer.parseInt(bit.trim()));
            }
        }
        return mask.bitLength() < 63 ? mask.toString() : "$" + Base64.getEncoder().encodeToString(mask.toByteArray());
    }

    List<String> accounts() {
        return user.accounts;
    }

    Book.Account account(Msg m) {
        String id = m.get(ACCOUNT);
        if (id == null || id.isEmpty()) {
            id = user.accounts.get(0);
        }
        return user.accounts.contains(id) ? book.accounts.get(id) : null;
    }

    // ----- account, links -----

    private void accountData(Msg m) {
        Book.Account a = account(m);
        if (a == null) {
            fail(m, "Unknown account " + m.get(ACCOUNT));
            return;
        }
        Accounts values = new Accounts(book, a);
        if ("I".equals(m.get(SUB_TYPE))) {
            send(reply(m).add(IS_OK, 1).add(ACCOUNT, a.id).add(JSON_PAYLOAD, values.detailsJson()));
            return;
        }
        Object[] rows = values.rows(String.valueOf(m.get(SUB_TYPE)));
        Msg r = reply(m).add(IS_OK, 1).add(ACCOUNT, a.id).add(SUFFIX, a.currency).add(COLUMN, "Total");
        for (int i = 0; i < rows.length; i += 2) {
            r.add(ATTR_NAME, rows[i]).add(ATTR_VALUE, Book.money((Double) rows[i + 1]));
        }
        send(r);
    }

    private void links(Msg m) {
        Msg r = reply(m);
        for (int i = 0; i < m.tags.size(); i++) {
            if (m.tags.get(i) == URL_TYPE) {
                String type = m.values.get(i);
                String key = type.endsWith("/u") ? type.substring(0, type.length() - 2) : type;
                List<String[]> links = book.links.getOrDefault(key, List.of());
                for (int k = 0; k < links.size(); k++) {
                    // a link's own id, else its type's; a path is one of this server's own port (Rest), as the sign-on's
                    String[] l = links.get(k);
                    r.add(IS_OK, 1).add(URL_TYPE, key).add(LINK_ID, l[2] != null ? l[2] : key + (k > 0 ? "." + k : ""))
                            .add(TEXT, l[1]).add(URL, (l[0].startsWith("/") ? "http://localhost:" + socket.getLocalPort() : "") + l[0]);
                }
                if (links.isEmpty()) {
                    r.add(IS_OK, 0).add(URL_TYPE, key).add(TEXT, "No link of type " + key);
                }
            }
        }
        send(r);
    }

    private void setAccount(Msg m) {
        Book.Account a = account(m);
        if (a == null) {
            fail(m, "Unknown account " + m.get(ACCOUNT));
        } else {
            selectedAccount = a.id;
            send(reply(m).add(IS_OK, 1).add(ACCOUNT, a.id));
        }
    }

    // ----- market data and contracts -----

    /** "i" replaces the subscriptions, "I" adds to them; each request is [7094 conidex] 6119 server id. */
    private void marketData(Msg m) {
        Map<String, String> known = new LinkedHashMap<>(quotes);
        if ("i".equals(m.type)) {
            quotes.clear();
        }
        Msg r = new Msg("i");
        String conidex = null;
        for (int i = 0; i < m.tags.size(); i++) {
            if (m.tags.get(i) == 7094) {
                conidex = m.values.get(i);
            } else if (m.tags.get(i) == SERVER_ID) {
                String sid = m.values.get(i);
                String cx = conidex != null ? conidex : known.get(sid);
                conidex = null;
                String flags = i + 1 < m.tags.size() && m.tags.get(i + 1) == 7176 ? m.values.get(i + 1) : "";
                fields.put(sid, flags.isEmpty() ? fields.getOrDefault(sid, BigInteger.ZERO) : new BigInteger(Base64.getDecoder().decode(flags)));
                Book.Instrument ins = book.byConidex(cx);
                if (ins == null && accountValue(r, sid, cx)) {
                    quotes.put(sid, cx);
                } else if (ins == null) {
                    send(new Msg("i").add(SERVER_ID, sid).add(TEXT, "Unknown contract " + cx));
                } else {
                    quotes.put(sid, cx);
                    quote(r, sid, ins);
                    r.add(MKT_DATA_AVAILABILITY, "RB"); // realtime, BookTrader supported (control/MktDataAvailability)
                    // the contract's type, currency, underlying (a stock's own conid), the Impact build's trade eligibility
                    // and its use in conditions, which the rules offer for every contract (alerts too)
                    r.add(SEC_TYPE, ins.secType).add(CURRENCY, ins.currency).add(UNDERLYING_CONID, ins.conid).add(TRADE_ELIGIBLE, 1)
                            .add(ALLOW_IN_CONDITIONAL_ORDERS, 1);
                }
            }
        }
        if (!r.tags.isEmpty()) {
            send(r);
        }
    }

    /** An account value's quote (Accounts.value) of the selected account, if cx is an account pseudo-contract. */
    private boolean accountValue(Msg r, String sid, String cx) {
        Book.Account a = book.accounts.get(selectedAccount != null ? selectedAccount : user.accounts.get(0));
        String value = cx == null ? null : new Accounts(book, a).value(cx);
        if (value != null) {
            r.add(SERVER_ID, sid).add(LAST, value).add(ACCOUNT, a.id);
        }
        return value != null;
    }

    /** Quote updates carry no request id; the dispatcher groups them by 6119 server id. */
    private void quote(Msg r, String sid, Book.Instrument ins) {
        double change = ins.price - ins.close;
        r.add(SERVER_ID, sid).add(SYMBOL, ins.symbol).add(COMPANY, ins.company).add(DESC1, ins.symbol).add(LISTING_EXCH, ins.exchange).add(LAST, ins.price(ins.price))
                .add(BID, ins.price(ins.price - ins.tick())).add(ASK, ins.price(ins.price + ins.tick())).add(BID_SIZE, 100)
                .add(ASK_SIZE, 100).add(CHANGE, (change > 0 ? "+" : "") + Book.money(change))
                .add(CHANGE_PCT, Book.money(change / ins.close * 100) + "%").add(VOLUME, ins.volume)
                .add(MARK, ins.price(ins.price)).add(TRIGGER_METHODS, "DEFAULT;LAST;BID_ASK")
                .add(EXCHANGE_TIMEZONE, "America/New_York"); // the data's exchanges (NYSE, NASDAQ, ARCA) are all in New York
        MarketData.add(r, book, ins);
        // the selected account's position in it, also as its partition's (the partitioned portfolio's contract details)
        Book.Account a = book.accounts.get(selectedAccount != null ? selectedAccount : user.accounts.get(0));
        Book.Position p = a.positions.get(ins.conid);
        String qty = Book.qty(p == null ? 0 : p.qty);
        r.add(POSITION, qty).add(FORMATTED_POSITION, qty).add(7168, new Accounts(book, a).positionPartition(p));
        if (p != null) {
            positionValues(r, p);
        }
        // asked (fields 91, 580: contract details' related positions), the conids of its positions on the same underlying
        BigInteger asked = fields.getOrDefault(sid, BigInteger.ZERO);
        if (asked.testBit(91) || asked.testBit(580)) {
            Book.Instrument u = ins.underlying != null ? ins.underlying : ins;
            String related = String.join("\u001e", a.positions.values().stream()
                    .filter(h -> h.ins == u || h.ins.underlying == u).map(h -> String.valueOf(h.ins.conid)).toList());
            r.add(RELATED_POSITIONS, asked.testBit(91) ? related : null).add(RELATED_POSITIONS_ALL, asked.testBit(580) ? related : null);
        }
    }

    /** "g" with 7094: contract details; "r", or "g" without it, a symbol search on 55 (or 7051/7338/7077). */
    private void contract(Msg m) {
        String cx = m.get(7094);
        if (cx != null) {
            Book.Instrument ins = book.byConidex(cx);
            if (ins == null) {
                fail(m, "Unknown contract " + cx);
            } else {
                send(reply(m).add(IS_OK, 1).add(7094, cx).add(SYMBOL, ins.symbol).add(COMPANY, ins.company)
                        .add(LISTING_EXCH, ins.exchange).add(SEC_TYPE, ins.secType).add(CURRENCY, ins.currency)
                        .add(TEXT, ins.company + " (" + ins.exchange + ")"));
            }
            return;
        }
        String text = m.get(SYMBOL) != null ? m.get(SYMBOL) : m.get(7051) != null ? m.get(7051) : m.get(SEARCH_PATTERN) != null ? m.get(SEARCH_PATTERN) : m.get(SEARCH_KEY);
        // "SYMBOL:UNDERLYING_CONID" is the search for the contracts of a type-ahead row's company
        List<Book.Instrument> found = book.search(text == null ? "" : text.replaceFirst(":\\d+$", ""));
        if (found.isEmpty()) {
            fail(m, "No contract matches \"" + (text == null ? "" : text) + "\"");
            return;
        }
        Msg r = reply(m).add(IS_OK, 1);
        for (Book.Instrument i : found) {
            // the underlying conid (6457) belongs to the row, ahead of the security type that starts its section
            r.add(COMPANY, i.company).add(SYMBOL, i.symbol).add(UNDERLYING_CONID, i.conid).add(DESC2, i.exchange).add(SEC_TYPE, i.secType)
                    .add(CONID, i.conid).add(7094, i.conidex()).add(EXCHANGE, i.exchange);
        }
        send(r);
    }

    // ----- charts -----

    /**
     * "w" time series: bars up to now of a walk back from the instrument's price, seeded by contract and bar length,
     * each bar four steps of the Book's tick walk (setting volatility). A 7131 time period gets the first bar size
     * that the chart capabilities list for it, a 9920 bar size alone 9902 viewport_height bars. Each bar holds the
     * types of 7133 data_format between its first '%' and the next '#' (TimeSeriesData.initDataStructure): %b is
     * open/close/high/low, %t minutes after 7116 start_time; prices in cents (7127 price factor 100). No pan: 7233
     * version 1. A cancel (the request id alone) needs no answer.
     */
    private void chart(Msg m) {
        String cx = m.get(7094);
        if (cx == null) {
            return;
        }
        Book.Instrument ins = book.byConidex(cx);
        String period = m.get(TIME_PERIOD);
        String size = m.get(HOW_TO_SHOW) == null || "l".equals(m.get(HOW_TO_SHOW)) ? barSize(period) : m.get(HOW_TO_SHOW);
        long bar = seconds(size);
        if (ins == null || bar == 0) {
            fail(m, ins == null ? "Unknown contract " + cx : "No bars for period " + period + " and size " + size);
            return;
        }
        double n = period != null ? seconds(period) / bar : m.num(VIEWPORT_HEIGHT, 100);
        int count = n >= 1 ? (int) Math.min(1000, n) : 1;
        Random walk = new Random(ins.conid * 31L + bar);
        double step = book.setting("volatility", 0.002);
        long[][] bars = new long[count][];
        double p = ins.price;
        for (int i = count - 1; i >= 0; i--) {
            long close = Math.round(p * 100), high = close, low = close;
            for (int k = 0; k < 4; k++) {
                p = Math.max(0.01, p * (1 + walk.nextGaussian() * step));
                high = Math.max(high, Math.round(p * 100));
                low = Math.min(low, Math.round(p * 100));
            }
            bars[i] = new long[] {Math.round(p * 100), close, high, low, bar * (100 + walk.nextInt(300))};
        }
        String format = m.get(DATA_FORMAT) == null ? "%b/%t" : m.get(DATA_FORMAT);
        int from = Math.max(0, format.indexOf('%'));
        int to = format.indexOf('#', from);
        String[] types = format.substring(from, to < 0 ? format.length() : to).split("/");
        List<String> single = List.of("%o", "%c", "%h", "%l", "%v");
        StringBuilder points = new StringBuilder();
        for (int i = 0; i < count; i++) {
            long[] b = bars[i];
            for (String type : types) {
                int k = single.indexOf(type);
                points.append("%b".equals(type) ? b[0] + "/" + b[1] + "/" + b[2] + "/" + b[3]
                        : "%t".equals(type) ? String.valueOf(i * bar / 60) : k >= 0 ? String.valueOf(b[k]) : "-").append('/');
            }
            points.setCharAt(points.length() - 1, ';');
        }
        long start = (System.currentTimeMillis() / 1000 / bar - count + 1) * bar;
        send(reply(m).add(SYMBOL, ins.symbol).add(TIME_PERIOD, period).add(BAR_LENGTH, bar)
                .add(START_TIME, TIME.format(Instant.ofEpochSecond(start))).add(PRICE_FACTOR, 100).add(VOLUME_FACTOR, 1)
                .add(PRICE_RULE, 1).add(PRICE_RULE_VALUE, 2).add(MSG_VERSION, 1).add(DATA_POINTS, points));
    }

    /** The first bar size that the "#T" record of the period lists in the chart capabilities ("1d=1d:5min,15min": 5min). */
    private String barSize(String period) {
        boolean periods = false;
        for (String r : book.settings.getOrDefault("chart_capabilities", "").split("\\|")) {
            periods = r.startsWith("#") ? r.equals("#T") : periods;
            String[] f = r.split("[=:]");
            if (periods && f.length > 2 && f[1].equals(period)) {
                return f[2].split(",")[0];
            }
        }
        return null;
    }

    /** A bar size or period in seconds ("5min", "4h", "1d", "1w", "1m" 30 days, "1y" 365 days); 0 when unknown. */
    static long seconds(String s) {
        Matcher x = Pattern.compile("(\\d+)(min|h|d|w|m|y)").matcher(s == null ? "" : s);
        if (!x.matches()) {
            return 0;
        }
        long unit = switch (x.group(2)) {
            case "min" -> 60;
            case "h" -> 3600;
            case "d" -> 86400;
            case "w" -> 7 * 86400;
            case "m" -> 30 * 86400;
            default -> 365 * 86400;
        };
        return Long.parseLong(x.group(1)) * unit;
    }

    // ----- BookTrader -----

    /**
     * "y" BookTrader ladder (alrafen/AlraFenDataStorage): 7520 max_rows rows, numbered from 0 in 7521, of prices one
     * cent apart, descending and centred on the instrument's price, with the sizes of the Book's quote (as "i" gives)
     * at and below the bid and at and above the ask, and the account's working limit and stop orders at each price:
     * their ids (7255 buys, 7256 sells) and the order type's mark, the first of the cell's two colours (7526, 7528:
     * 00F000 limit, E60014 stop, as AlraFenBaseRow reads it); a change of an order of the contract answers the request
     * again. A cancel (the request id alone) needs no answer.
     */
    private void ladder(Msg m) {
        ladderRequest = m.get(CONID) == null ? null : m;
        if (m.get(CONID) == null) {
            return;
        }
        Book.Instrument ins = book.byConidex(m.get(CONID));
        if (ins == null) {
            fail(m, "Unknown contract " + m.get(CONID));
            return;
        }
        int rows = 21;
        long cents = Math.round(ins.price * 100);
        Msg r = reply(m).add(MAX_ROWS, rows).add(TOOL_ID, "BT" + m.get(REQUEST_ID)); // the ladder's id, which its orders carry
        Book.Account a = account(m);
        for (int i = 0; i < rows; i++) {
            long p = cents + rows / 2 - i;
            r.add(ROW_NUMBER, i).add(ROW_PRICE, Book.money(p / 100.0)).add(ROW_BID, p <= cents - 1 ? 100 : null)
                    .add(ROW_ASK, p >= cents + 1 ? 100 : null);
            ladderOrders(r, a, ins, p, 'B', ROW_BID_ORDERS, ROW_BID_STATUS_COLOR);
            ladderOrders(r, a, ins, p, 'S', ROW_ASK_ORDERS, ROW_ASK_STATUS_COLOR);
        }
        send(r);
    }

    /** The ids of the account's working orders of a side at a ladder row's price (in cents), and their type's mark. */
    private static void ladderOrders(Msg r, Book.Account a, Book.Instrument ins, long cents, char side, int ordersTag, int colorTag) {
        List<String> ids = new ArrayList<>();
        String mark = null;
        for (Book.Order o : a.orders) {
            double at = "LIMIT".equals(o.type) ? o.limit : "STOP".equals(o.type) ? o.stop : Double.NaN;
            if (o.open() && o.ins == ins && o.side == side && Math.round(at * 100) == cents) {
                ids.add(String.valueOf(o.id));
                mark = "LIMIT".equals(o.type) ? "00F000/" : "E60014/";
            }
        }
        if (!ids.isEmpty()) {
            r.add(ordersTag, String.join(";", ids)).add(colorTag, mark);
        }
    }

    // ----- currency converter -----

    /**
     * "CP" cash positions (beltevia/CashPositionsCommand): a 55 currency group per cash balance of the account, the
     * balance in 73, 7377=B on the base currency. The unsubscribe (no request id) needs no answer; a fill sends the
     * subscription the balances again.
     */
    private void cashPositions(Msg m) {
        cashAccount = m.get(REQUEST_ID) != null ? account(m).id : null;
        if (cashAccount != null) {
            send(cashRows(reply(m), account(m)));
        }
    }

    /** The account's cash in each currency it holds; after a fill the subscription gets them again, without the request id. */
    private static Msg cashRows(Msg r, Book.Account a) {
        r.add(SYMBOL, a.currency).add(MKT_VALUE, Book.money(a.cash)).add(POSITION_PROPERTY, "B");
        a.fxCash.forEach((currency, cash) -> r.add(SYMBOL, currency).add(MKT_VALUE, Book.money(cash)));
        return r;
    }

    /**
     * "CU" with 7379: the rate of the 55.7379 pair in 7375 (beltevia/ExchangeRateCommand). Else the pairs of the
     * 7378 currencies, comma-separated, or of the account's base currency without it (AvailableCurrenciesCommand):
     * each currency in 7378, then each pair holding one as 55 "AAA.BBB" and its 7094 conidex (the bare conid).
     */
    private void currencies(Msg m) {
        if (m.get(TARGET_CURRENCY) != null) {
            Book.FxPair p = book.fx.get(m.get(SYMBOL) + "." + m.get(TARGET_CURRENCY));
            if (p == null) {
                fail(m, "No rate for " + m.get(SYMBOL) + "." + m.get(TARGET_CURRENCY));
            } else {
                send(reply(m).add(EXCHANGE_RATE, p.rate));
            }
            return;
        }
        String list = m.get(AVAILABLE_CURRENCY) != null ? m.get(AVAILABLE_CURRENCY) : account(m).currency;
        List<String> asked = List.of(list.split(","));
        Msg r = reply(m);
        asked.forEach(c -> r.add(AVAILABLE_CURRENCY, c));
        for (Book.FxPair p : book.fx.values()) {
            String[] c = p.symbol.split("\\.");
            if (asked.contains(c[0]) || asked.contains(c[1])) {
                r.add(SYMBOL, p.symbol).add(7094, p.conid);
            }
        }
        send(r);
    }

    // ----- orders -----

    /**
     * The rules' json payload: no order presets ("DV" and "D" must be there for orders/OrderPresets), and the conditions
     * order entry offers, by the keys of OrderConditionType (AvailableConditionList).
     */
    private static final String CONDITIONS_PAYLOAD = "{\"DV\":{},\"D\":{\"TIF\":\"DAY\"},\"AVAIL_CONDS\":[{\"c\":\"LAST\"},"
            + "{\"c\":\"CHANGE_PCT\"},{\"c\":\"VOL\"},{\"c\":\"SS\"},{\"c\":\"FR\"},{\"c\":\"INST_TRADED\"},{\"c\":\"DAILY_PNL\"},"
            + "{\"c\":\"MARGIN_C\"},{\"c\":\"DATETIME\"}]}";

    private void rules(Msg m) {
        Book.Instrument ins = book.byConidex(m.get(7094));
        if (ins == null) {
            fail(m, "Unknown contract " + m.get(7094));
            return;
        }
        send(reply(m).add(IS_OK, 1).add(7094, m.get(7094)).add(ORDER_TYPE, "LIMIT/conds,condc;MARKET/conds,condc;STOP/conds,condc")
                .add(TIF, "DAY;GTC")
                .add(LIMIT, Book.money(ins.price)).add(PRICE_RULE, 1).add(PRICE_RULE_VALUE, 2).add(SIZE_INCREMENT, 1)
                .add(SIZE, 1).add(LOW_EDGE, 0).add(PRICE_INCREMENT, "0.01").add(CURRENCY, ins.currency)
                .add(ALGO_ELIGIBLE, 0).add(JSON_PAYLOAD, CONDITIONS_PAYLOAD));
    }

    Book.Order order(Msg m, Book.Account a) {
        Book.Order o = new Book.Order();
        o.account = a.id;
        o.conidex = m.get(7094);
        o.ins = book.byConidex(o.conidex);
        String side = m.get(SIDE);
        o.side = side == null || side.isEmpty() ? '?' : side.charAt(0);
        o.qty = m.num(SIZE, Double.NaN);
        o.type = m.get(ORDER_TYPE);
        o.limit = m.num(LIMIT, Double.NaN);
        o.stop = m.num(STOP, Double.NaN);
        o.tif = m.get(TIF) != null ? m.get(TIF) : "DAY";
        o.localId = m.get(LOCAL_ORDER_ID);
        o.id = (long) m.num(ORDER_ID, 0); // a modification: the order it changes
        o.toolId = m.get(TOOL_ID);
        o.conditions = Orders.conditions(m.get(JSON_PAYLOAD));
        if (o.ins != null && m.get(FX_QUANTITY) != null) {
            // a conversion given as the amount of the pair's second currency: what the amount buys, in whole cents
            // (none, refused, for an amount below a cent's price)
            o.qty = Math.floor(m.num(FX_QUANTITY, Double.NaN) / o.ins.price * 100 + 1e-6) / 100.0;
        }
        return o;
    }

    /** Null when the "q"/"d" request may go on, else why it is refused. */
    private String refusal(Msg m, Book.Account a, Book.Order o) {
        if (m.get(CASH_QTY) != null) {
            return "Cash quantity orders are not supported";
        }
        return book.check(a, o);
    }

    private void preview(Msg m) {
        Book.Account a = account(m);
        Book.Order o = a == null ? null : order(m, a);
        String why = a == null ? "Unknown account " + m.get(ACCOUNT) : refusal(m, a, o);
        if (why != null) {
            fail(m, why);
            return;
        }
        double price = "LIMIT".equals(o.type) && !book.marketable(o) ? o.limit : o.ins.price;
        double amount = o.qty * price * o.ins.multiplier;
        double commission = book.commission(o);
        if (Book.fx(o) && m.get(SUB_TYPE) != null) {
            // a conversion's impact (6040=C, BaseConverterSubscription.requestImpact): its amount, and the cash of the
            // currency it spends and of the one it buys, now and after it (ImpactCurrenciesData)
            String base = Book.base(o.ins);
            List<Object> currencies = new ArrayList<>();
            for (String c : o.side == 'B' ? List.of(o.ins.currency, base) : List.of(base, o.ins.currency)) {
                double change = (c.equals(base) ? o.qty : -amount) * (o.side == 'B' ? 1 : -1);
                currencies.add(Map.of("currency", c, "current", Math.round(book.cash(a, c) * 100) / 100.0,
                        "after_trade", Math.round((book.cash(a, c) + change) * 100) / 100.0));
            }
            send(reply(m).add(IS_OK, 1).add(SUB_TYPE, m.get(SUB_TYPE)).add(JSON_PAYLOAD, Json.write(Map.of("currencies", currencies)))
                    .add(CHECK_AMOUNT, Book.money(amount) + ";" + Book.money(commission) + ";" + Book.money(amount)));
            return;
        }
        double equity = a.cash;
        for (Book.Position p : a.positions.values()) {
            equity += p.qty * p.ins.price * p.ins.multiplier;
        }
        double held = book.heldQty(a, o.ins);
        double delta = o.side == 'B' ? o.qty : -o.qty;
        double after = held + (Book.fx(o) ? 0 : delta); // a conversion moves cash, no position
        send(reply(m).add(IS_OK, 1)
                .add(CHECK_AMOUNT, Book.money(amount) + ";" + Book.money(commission) + ";"
                        + Book.money(o.side == 'B' ? amount + commission : amount - commission))
                .add(CHECK_EQUITY, Book.money(equity) + ";" + Book.money(-commission) + ";" + Book.money(equity - commission))
                .add(CHECK_MARGIN, margins(a, o.ins, after, true)).add(CHECK_MAINTENANCE, margins(a, o.ins, after, false))
                .add(CHECK_POSITION, Book.qty(held) + ";" + Book.qty(delta) + ";" + Book.qty(held + delta)));
    }

    /** The account's initial (or maintenance) margin, the sum of its positions' (MarketData.margin), now, its change and
     *  after the order, with the contract then held at qty: "now;change;after" */
    private String margins(Book.Account a, Book.Instrument ins, double qty, boolean initial) {
        double now = 0, value = ins.price * ins.multiplier;
        for (Book.Position p : a.positions.values()) {
            now += MarketData.margin(book, p.qty * p.ins.price * p.ins.multiplier, initial);
        }
        double change = MarketData.margin(book, qty * value, initial)
                - MarketData.margin(book, book.heldQty(a, ins) * value, initial);
        return Book.money(now) + ";" + Book.money(change) + ";" + Book.money(now + change);
    }

    private void submit(Msg m) {
        if (m.get(ORDER_ID) != null || m.count(7094) > 1) {
            orders.submit(m); // a modification, or an order with attached orders
            return;
        }
        Book.Account a = account(m);
        Book.Order o = a == null ? null : order(m, a);
        String why = a == null ? "Unknown account " + m.get(ACCOUNT) : refusal(m, a, o);
        if (why != null) {
            TradeServer.log("order of " + userName + " refused: " + why);
            fail(m, why);
            return;
        }
        Book.Trade t = book.place(a, o);
        TradeServer.log("order " + o.id + " " + o.description() + " " + o.ins.symbol + " in " + a.id + ": " + o.status
                + (t != null ? " at " + o.ins.price(t.price) : ""));
        send(reply(m).add(IS_OK, 1).add(ORDER_ID, o.id).add(ORDER_STATUS, o.status).add(LOCAL_ORDER_ID, o.localId)
                .add(7094, o.conidex).add(SIDE, o.side).add(SIZE, Book.qty(o.qty)).add(ORDER_TYPE, o.type)
                .add(CUM_FILL, Book.qty(o.filled)).add(AVG_PRICE, t != null ? o.ins.price(t.price) : null));
        server.changed(o, t);
    }

    private void cancel(Msg m) {
        Book.Account a = account(m);
        if (a == null) {
            fail(m, "Unknown account " + m.get(ACCOUNT));
            return;
        }
        String id = m.get(ORDER_ID);
        Book.Order found = null;
        List<Book.Order> cancelled = new ArrayList<>();
        for (Book.Order o : a.orders) {
            if (id != null ? String.valueOf(o.id).equals(id) : o.conidex.equals(m.get(7094))) {
                found = o;
                if (book.cancel(o)) {
                    cancelled.add(o);
                }
            }
        }
        if (found == null) {
            fail(m, "Order " + (id != null ? id : "for " + m.get(7094)) + " not found");
        } else if (cancelled.isEmpty()) {
            fail(m, "Order " + found.id + " is " + found.status + " and can't be cancelled");
        } else {
            send(reply(m).add(IS_OK, 1).add(ORDER_ID, id));
            cancelled.forEach(o -> server.changed(o, null));
        }
    }

    /** Live orders (an order id: that order and the orders attached to it): the reply carries the request id; later
     *  updates come without it ("l", or "ll" by 6119). */
    private void orders(Msg m) {
        Book.Account a = account(m);
        if (a == null) {
            fail(m, "Unknown account " + m.get(ACCOUNT));
            return;
        }
        String serverId = m.get(SERVER_ID);
        if ("AA==".equals(m.get(7176))) { // the empty data flags mask: unsubscribe (orders/OrdersStorage.unsubscribeLiveOrders)
            ordersSubs.remove(serverId);
            send(reply(m).add(SERVER_ID, serverId));
            return;
        }
        boolean liveOnly = "LIVE".equals(m.get(ORDER_STATUS));
        String[] sub = {a.id, m.get(ORDER_ID), m.get(7094)}; // an order and the orders attached to it; a contract's orders
        ordersSubs.put(serverId, sub);
        Msg r = reply(m).add(SERVER_ID, serverId);
        for (Book.Order o : a.orders) {
            if ((!liveOnly || o.open()) && ofOrder(sub, o)) {
                orderRow(r, o);
            }
        }
        send(r);
    }

    /** Whether the order is the subscription's asked one (none: any) or attached to it, and of its contract (none: any) */
    private boolean ofOrder(String[] sub, Book.Order o) {
        return (sub[1] == null || sub[1].equals(String.valueOf((o.parent != null ? o.parent : o).id)))
                && (sub[2] == null || book.byConidex(sub[2]) == o.ins);
    }

    /** The order time as the order lists read it (portfolio/PortfolioOrderColumn), in UTC */
    private static final DateTimeFormatter ORDER_TIME_FORMAT = DateTimeFormatter.ofPattern("yyMMddHHmmss").withZone(ZoneOffset.UTC);

    /**
     * The status color the order lists pick the status icon by (liveorders/StatusView: black filled, dark red cancelled,
     * any other the working icon in that color), opaque, as TwsColor.parseColor reads it: the ARGB int in signed hex.
     */
    private static String statusColor(String status) {
        int argb = switch (status) {
            case "Filled" -> 0xFF000000;
            case "Cancelled" -> 0xFFAA0000;
            case "PreSubmitted" -> 0xFF0000AA;
            default -> 0xFF00AA00;
        };
        return Integer.toString(argb, 16);
    }

    static void orderRow(Msg r, Book.Order o) {
        r.add(ORDER_ID, o.id).add(SIDE, o.side).add(SIZE, Book.qty(o.qty)).add(SYMBOL, o.ins.symbol)
                .add(7094, o.conidex).add(SEC_TYPE, o.ins.secType).add(COMPANY, o.ins.company)
                .add(LISTING_EXCH, o.ins.exchange).add(ORDER_TYPE, o.type).add(TIF, o.tif)
                .add(LIMIT, "LIMIT".equals(o.type) ? Book.money(o.limit) : null).add(STOP, "STOP".equals(o.type) ? Book.money(o.stop) : null)
                .add(PARENT_ORDER_ID, o.parent != null ? o.parent.id : null).add(ORDER_STATUS, o.status)
                .add(CUM_FILL, Book.qty(o.filled)).add(AVG_PRICE, o.filled > 0 ? o.ins.price(o.avgPrice) : null)
                .add(ORDER_TIME, ORDER_TIME_FORMAT.format(Instant.ofEpochMilli(o.time))).add(ORDER_DESC, o.description())
                .add(LAST, o.ins.price(o.ins.price)).add(7114, statusColor(o.status)).add(7115, Integer.toString(0xFFFFFFFF, 16));
    }

    private void trades(Msg m) {
        Book.Account a = account(m);
        if (a == null) {
            fail(m, "Unknown account " + m.get(ACCOUNT));
            return;
        }
        tradesAccount = a.id;
        Book.Instrument only = book.byConidex(m.get(7094));
        String symbol = m.get(SYMBOL);
        Msg r = reply(m);
        for (Book.Trade t : a.trades) {
            if ((only == null || t.order.ins == only) && (symbol == null || symbol.equals(t.order.ins.symbol))) {
                tradeRow(r, t);
            }
        }
        send(r);
    }

    static void tradeRow(Msg r, Book.Trade t) {
        Book.Order o = t.order;
        double gross = t.qty * t.price;
        r.add(EXEC_ID, t.execId).add(SYMBOL, o.ins.symbol).add(SIDE, o.side).add(TRADE_TIME, TIME.format(Instant.ofEpochMilli(t.time)))
                .add(SIZE, Book.qty(t.qty)).add(PRICE, o.ins.price(t.price)).add(CURRENCY, o.ins.currency)
                .add(EXCHANGE, o.ins.exchange).add(COMMISSION, Book.money(t.commission))
                .add(NET_AMOUNT, Book.money(o.side == 'B' ? -gross - t.commission : gross - t.commission))
                .add(REAL_PNL, Book.money(t.realized)).add(ACCOUNT, o.account).add(7094, o.conidex)
                .add(ORDER_ID, o.id).add(COMPANY, o.ins.company).add(SEC_TYPE, o.ins.secType);
    }

    // ----- portfolio -----

    /** "O" 6040=S subscribes (snapshot with the request id); F/M re-send rows, J finds a symbol, U (or S with the empty
     *  data flags mask, as zalbevio/ZalbeVio.removePortfolioListener unsubscribes) stops. */
    private void portfolio(Msg m) {
        String sub = String.valueOf(m.get(SUB_TYPE));
        if ("U".equals(sub) || "AA==".equals(m.get(7176))) {
            portfolioAccount = m.type.equals(portfolioType) ? null : portfolioAccount;
            send(reply(m).add(SUB_TYPE, sub).add(IS_OK, 1));
            return;
        }
        Book.Account a = m.get(ACCOUNT) == null && portfolioAccount != null ? book.accounts.get(portfolioAccount) : account(m);
        if (a == null) {
            fail(m, "Unknown account " + m.get(ACCOUNT));
            return;
        }
        // "O" holds all positions, the exercise portfolio "OE" the options; the FX portfolio is answered empty, the
        // totals portfolio "OT" with the account's partition only.
        List<Book.Position> rows = Options.portfolio(m.type, a);
        if ("J".equals(sub)) {
            int at = 0;
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).ins.symbol.equalsIgnoreCase(m.get(SYMBOL))) {
                    at = i;
                }
            }
            send(reply(m).add(SUB_TYPE, "J").add(VIEWPORT_START, at));
            return;
        }
        if ("S".equals(sub) || "F".equals(sub)) {
            portfolioAccount = a.id;
            portfolioType = m.type;
        }
        if ("S".equals(sub)) {
            partitioned = m.get(ROW_TYPES_FLAGS) != null; // the partitioned portfolio (feature 24) asks for partition rows
            if (partitioned && "O".equals(m.type)) {
                Msg tree = new Msg(m.type).add(SUB_TYPE, "Z"); // the partition tree, ahead of the positions
                partition(tree, a, m.type);
                send(tree);
            }
        }
        Msg r = reply(m).add(SUB_TYPE, "M".equals(sub) || "F".equals(sub) ? sub : "S");
        int start = (int) Math.max(0, Math.min(m.num(VIEWPORT_START, 0), Math.max(0, rows.size() - 1)));
        Map<String, Double> cash = cash(a, m.type);
        r.add(VIEWPORT_START, start).add(LIST_SIZE, rows.size() + cash.size());
        partition(r, a, m.type);
        positionRows(r, rows, cash, a.currency);
        send(r);
    }

    private void positionRows(Msg r, List<Book.Position> rows, Map<String, Double> cash, String base) {
        for (int i = 0; i < rows.size(); i++) {
            Book.Position p = rows.get(i);
            Book.Instrument ins = p.ins;
            r.add(SERVER_ID, i).add(7094, ins.conidex()).add(SYMBOL, ins.symbol).add(SEC_TYPE, ins.secType)
                    .add(COMPANY, ins.company).add(LISTING_EXCH, ins.exchange).add(CURRENCY, ins.currency)
                    .add(POSITION, Book.qty(p.qty)).add(FORMATTED_POSITION, Book.qty(p.qty)).add(LAST, Book.money(ins.price))
                    .add(CHANGE, Book.money(ins.price - ins.close)).add(CHANGE_PCT, Accounts.pct((ins.price / ins.close - 1) * 100));
            positionValues(r, p);
            Options.exercise(r, ins);
        }
        int i = rows.size();
        for (Map.Entry<String, Double> c : cash.entrySet()) { // the cash rows (row type 16): 7377 T the total, B the base currency
            // a currency's row carries its cash conid, which a tap (the converter) needs; the total's none (a tap opens nothing)
            String currency = "BASE".equals(c.getKey()) ? base : c.getKey();
            r.add(SERVER_ID, i++).add(PARTITION_ROW_TYPE, 16).add(7094, "BASE".equals(c.getKey()) ? null : book.cashConid(currency))
                    .add(SYMBOL, c.getKey()).add(CURRENCY, currency)
                    .add(MKT_VALUE, Book.money(c.getValue())).add(POSITION_PROPERTY, "BASE".equals(c.getKey()) ? "T" : currency.equals(base) ? "B" : null);
        }
    }

    /** A position's values, in its portfolio row and in its contract's quotes */
    private static void positionValues(Msg r, Book.Position p) {
        Book.Instrument ins = p.ins;
        r.add(MKT_VALUE, Book.money(p.qty * ins.price * ins.multiplier)).add(AVG_PRICE, Book.money(p.avgPrice))
                .add(UNREALIZED, Book.money(p.qty * (ins.price - p.avgPrice) * ins.multiplier))
                .add(DAILY_PNL, Book.money(p.qty * (ins.price - ins.close) * ins.multiplier))
                .add(DAILY_PNL_PCT, Accounts.pct((ins.price / ins.close - 1) * 100))
                .add(UNREALIZED_PCT, Accounts.pct((ins.price / p.avgPrice - 1) * 100))
                .add(FORMATTED_UNREALIZED, Book.money(p.qty * (ins.price - p.avgPrice) * ins.multiplier));
    }

    /** The cash rows of the "O" portfolio: the account's cash in each currency it holds, and in more than one their total
     *  ("BASE", in the account's currency); none in the other portfolios. */
    private Map<String, Double> cash(Book.Account a, String type) {
        Map<String, Double> cash = new LinkedHashMap<>();
        if ("O".equals(type)) {
            if (!a.fxCash.isEmpty()) {
                Accounts values = new Accounts(book, a);
                cash.put("BASE", values.cash + values.fxCash);
            }
            cash.put(a.currency, a.cash);
            cash.putAll(a.fxCash);
        }
        return cash;
    }

    /** The account's partition row, ahead of the positions, when the portfolio is the partitioned one or the totals (Accounts.partitionRow). */
    private void partition(Msg r, Book.Account a, String type) {
        if (partitioned && "O".equals(type) || "OT".equals(type)) {
            new Accounts(book, a).partitionRow(r.add(POSITIONS_HOLDER_ID, a.id));
        }
    }

    private void pushPortfolio(String sub) {
        Book.Account a = book.accounts.get(portfolioAccount);
        List<Book.Position> rows = Options.portfolio(portfolioType, a);
        Map<String, Double> cash = cash(a, portfolioType);
        if ("P".equals(sub) && rows.isEmpty() && cash.isEmpty()) {
            return;
        }
        Msg r = new Msg(portfolioType).add(SUB_TYPE, sub);
        if ("F".equals(sub)) {
            r.add(VIEWPORT_START, 0).add(LIST_SIZE, rows.size() + cash.size());
        }
        partition(r, a, portfolioType);
        positionRows(r, rows, cash, a.currency);
        send(r);
    }

    // ----- pushes -----

    /** Prices moved: new quotes for the subscribed contracts, new values for the portfolio rows. */
    void onTick() {
        if (!loggedIn) {
            return;
        }
        synchronized (book) {
            Msg r = new Msg("i");
            for (Map.Entry<String, String> q : quotes.entrySet()) {
                Book.Instrument ins = book.byConidex(q.getValue());
                if (ins == null) {
                    accountValue(r, q.getKey(), q.getValue());
                } else {
                    quote(r, q.getKey(), ins);
                }
            }
            if (!r.tags.isEmpty()) {
                send(r);
            }
            if (portfolioAccount != null) {
                pushPortfolio("P");
            }
            alerts.push(book);
            scanners.onTick();
            lab.onTick();
        }
    }

    /** An order of some account changed (placed, filled or cancelled); t is the fill, if any. */
    void onAccountChange(Book.Order o, Book.Trade t) {
        if (!loggedIn) {
            return;
        }
        synchronized (book) {
            orders.onChange(o);
            for (Map.Entry<String, String[]> sub : ordersSubs.entrySet()) {
                if (o.account.equals(sub.getValue()[0]) && ofOrder(sub.getValue(), o)) {
                    Msg r = new Msg(sub.getKey() != null ? "ll" : "l").add(SERVER_ID, sub.getKey());
                    orderRow(r, o);
                    send(r);
                }
            }
            if (ladderRequest != null && o.ins == book.byConidex(ladderRequest.get(CONID))) {
                ladder(ladderRequest);
            }
            if (t != null && o.account.equals(tradesAccount)) {
                Msg r = new Msg("j");
                tradeRow(r, t);
                send(r);
            }
            if (t != null && o.account.equals(portfolioAccount)) {
                pushPortfolio("F");
            }
            if (t != null && o.account.equals(cashAccount)) {
                send(cashRows(new Msg("CP"), book.accounts.get(cashAccount)));
            }
        }
    }
}
