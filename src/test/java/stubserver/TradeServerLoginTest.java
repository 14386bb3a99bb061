package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import chart.CapabilityRecords;
import chart.ChartType;
import chart.TickData;
import chart.TimeSeriesKey;

import com.connection.connect.UserType;
import com.connection.util.BaseError;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.LoginSubscription;
import com.lannelor.handydsa.TwsApp;
import com.lannelor.shared.activity.base.ChartSubscription;
import com.lannelor.shared.activity.orders.OrderFailResponse;
import com.lannelor.shared.app.AWorker;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.app.ConnectionStatusListener;
import com.lannelor.shared.app.MiscUrlsProcessor;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;

import contract.ConidEx;

import control.Control;
import control.ErrorReason;
import control.IRecordListener;
import control.MktDataChangesSet;
import control.Record;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import history.ITimeSeriesDataProcessor;
import history.SourceWidget;
import history.TimeSeriesData;
import history.TimeSeriesPan;

import login.ILoginListener;

import messages.BaseMessage;
import messages.tags.FixTags;
import login.UserCredentials;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import orders.ConfirmOrderRequest;
import orders.CreateOrderRequest;
import orders.IOrderSubmitResponseProcessor;
import orders.IOrdersProcessor;
import orders.OrderSubmitMessage;
import orders.OrderTypeToken;
import orders.OrdersReplyMessage;
import orders.TimeInForceToken;

import portfolio.Partition;
import portfolio.Position;

import zalbevio.IUPortfolioListener;
import zalbevio.ZalbeVio;
import zalbevio.ZalbeVioType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's own Client and Control, joined as the program joins them, against the stand-in trading server:
 * login with a good and a bad password, a quote, an order that becomes a position, attached orders, a chart. The
 * login screen is not in the build yet, so the test calls Client.login as the screen does.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = TwsApp.class)
public class TradeServerLoginTest {
    private static final long WAIT_MS = 30000;
    private static final String NRTH = "710001@NYSE";

    private TradeServer m_server;
    private final CountDownLatch m_loggedIn = new CountDownLatch(1);
    private final CountDownLatch m_refused = new CountDownLatch(1);
    private volatile BaseError m_error;

    @Before
    public void setUp() throws Exception {
        // TwsApp's TwsUncaughtExceptionHandler would end the VM on a background crash
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        SharedFactory.initPlatformIfNeeded(BaseTwsPlatform.PlatformContext.TwsApp);
        m_server = new TradeServer(Path.of("stubs/data/tradeserver.txt"), 1000);
        int port = m_server.start(0);
        // the app's settings: the custom farm, no NS secure connect
        Config.INSTANCE.farm("localhost:" + port);
        Config.INSTANCE.useSecureConnect(false);
        // the farm's misc URLs as the app keeps them once fetched: "nossl" says the farm takes plain TCP,
        // which shows the login screen's SSL switch; the user turns it off
        new MiscUrlsProcessor.MiscUrlsCallback(MiscUrlsProcessor.findHostToCheck(null).hostPort(), null, null)
                .onMiscUrls(Collections.singletonMap("nossl", "1"));
        Config.INSTANCE.miscUrlsUpdateTime(System.currentTimeMillis());
        Config.INSTANCE.useSsl(false);
        // the login outcome, seen on its way to the app's own login subscription
        Control.instance().loginListener(watching(Client.instance().m_loginSubscription));
    }

    @After
    public void tearDown() throws Exception {
        try {
            // the login flow goes on, on the app's worker threads, after the login reply up to its last step: cut short
            // by a logout, it would run on past the test, whose app is gone by then, and break the next test's login
            if (m_loggedIn.getCount() == 0) {
                LoginSubscription flow = Client.instance().m_loginSubscription;
                await(() -> flow.currentState() == flow.m_finishLoginState, "end of the login flow");
            }
            // the app's logout, on its worker thread as the app runs it
            CountDownLatch out = new CountDownLatch(1);
            AWorker.instance().addTask(() -> {
                try {
                    Client.instance().m_logoutAndDisconnectTask.run();
                } finally {
                    out.countDown();
                }
            });
            await(out, "logout");
            // a login while the app still counts itself logged in only finishes that old login
            await(() -> !Control.instance().isLoggedIn(), "logged out state");
        } finally {
            Control.instance().loginListener(Client.instance().m_loginSubscription);
            m_server.stop();
        }
    }

    @Test
    public void goodPasswordLogsIn() throws Exception {
        login("demo-pass-1");
        assertTrue(Control.instance().isLoggedIn());
        assertEquals("U1000101", Control.instance().account().accountOrAllocId());
    }

    @Test
    public void badPasswordIsRefused() throws Exception {
        startLogin("wrong-pass");
        await(m_refused, "refusal");
        assertEquals(ErrorReason.INVALID_USR_OR_PWD.code(), m_error.code());
        assertFalse(Control.instance().isLoggedIn());
    }

    @Test
    public void quoteBringsItsPrice() throws Exception {
        login("demo-pass-1");
        CountDownLatch priced = new CountDownLatch(1);
        String[] price = new String[1];
        Record record = Control.instance().getRecord(new ConidEx(NRTH));
        record.subscribe(new IRecordListener() {
            @Override public FlagsHolder flags() {
                return new FlagsHolder(MktDataField.LAST_PRICE);
            }

            @Override public void onRecordChanged(Record r, MktDataChangesSet changes) {
                if (changes != null && r.lastPrice() != null) {
                    price[0] = r.lastPrice();
                    priced.countDown();
                }
            }
        });
        await(priced, "quote");
        // the data file's 42.10, moved by a few ticks at most
        assertEquals(42.10, Double.parseDouble(price[0]), 4.2);
    }

    @Test
    public void submittedOrderBecomesAPosition() throws Exception {
        login("demo-pass-1");
        Control control = Control.instance();
        CreateOrderRequest order = CreateOrderRequest.createBasicOrderRequest(control.account().accountOrAllocId(), NRTH, 10.0,
                null, null, null, OrderTypeToken.MARKET, 'B', Double.MAX_VALUE, Double.MAX_VALUE,
                String.valueOf(System.currentTimeMillis()), null, TimeInForceToken.DAY.key(), false, null, null, false, false);
        assertEquals("Filled", submit(order).orderStatus());

        CountDownLatch shown = new CountDownLatch(1);
        Position[] held = new Position[1];
        ZalbeVio portfolio = control.zalbeVio(control.account(), ZalbeVioType.COMMON);
        portfolio.addPortfolioListener(new IUPortfolioListener() {
            @Override public void onPortfolio(ZalbeVio p, Position[] positions, int viewportSize, boolean fullyLoaded) {
                for (Position position : positions) {
                    if (NRTH.equals(position.conidex())) {
                        held[0] = position;
                        shown.countDown();
                    }
                }
            }

            @Override public void onPartitionChanged(ZalbeVio zalbevio, Partition partition) { }

            @Override public void onVisibilityChanged(ZalbeVio zalbevio, boolean visible) { }
        });
        portfolio.requestPortfolio(new FlagsHolder(MktDataField.SYMBOL, MktDataField.POSITION), 20, 0, null, null, null, null,
                null, null, null, null, null, null, null, null);
        await(shown, "position");
        assertEquals(710001, held[0].conid());
        assertEquals(10.0, Double.parseDouble(held[0].position()), 0);
    }

    /**
     * A market buy with a stop loss and a profit taker attached, as order entry's bracket attaches them (each child a
     * sell of the same size naming the parent's local order id): the parent fills, and both children then work,
     * attached to it, among the parent's orders that the app's orders storage asks for.
     */
    @Test
    public void attachedOrdersWorkOnceTheParentFills() throws Exception {
        login("demo-pass-1");
        String account = Control.instance().account().accountOrAllocId();
        String localId = String.valueOf(System.currentTimeMillis());
        CreateOrderRequest parent = CreateOrderRequest.createBasicOrderRequest(account, NRTH, 10.0, null, null, null,
                OrderTypeToken.MARKET, 'B', Double.MAX_VALUE, Double.MAX_VALUE, localId, null, TimeInForceToken.DAY.key(), false,
                null, null, false, false);
        parent.addAttachedOrder(CreateOrderRequest.createBasicOrderRequest(account, NRTH, 10.0, null, null, null,
                OrderTypeToken.STOP, 'S', 0.0, 30.0, null, localId, TimeInForceToken.GTC.key(), false, false, null, null, false));
        parent.addAttachedOrder(CreateOrderRequest.createBasicOrderRequest(account, NRTH, 10.0, null, null, null,
                OrderTypeToken.LIMIT, 'S', 60.0, 0.0, null, localId, TimeInForceToken.GTC.key(), false, false, null, null, false));
        OrderSubmitMessage placed = submit(parent);
        assertEquals("Filled", placed.orderStatus());

        List<BaseMessage> orders = new CopyOnWriteArrayList<>();
        Control.instance().createOrdersStorage(null).requestLiveOrdersInt(account, placed.orderId(), null, null, -1, null, null, null,
                new IOrdersProcessor() {
                    @Override public void fail(String reason) { }

                    @Override public void onOrders(OrdersReplyMessage reply) {
                        orders.addAll(reply.orders());
                    }
                });
        await(() -> orders.size() == 3, "the order and its attached orders");
        Set<String> children = new HashSet<>();
        for (BaseMessage o : orders) {
            if (FixTags.PARENT_ORDER_ID.get(o) != null) {
                assertEquals(String.valueOf(placed.orderId()), FixTags.PARENT_ORDER_ID.get(o));
                assertEquals("Submitted", FixTags.ORDER_STATUS.get(o));
                children.add(FixTags.ORDER_TYPE.get(o) + " " + FixTags.ORDER_DESCRIPTION.get(o));
            }
        }
        assertEquals(Set.of("STOP SELL 10 STOP 30.00 GTC", "LIMIT SELL 10 LIMIT 60.00 GTC"), children);
    }

    @Test
    public void chartBringsBars() throws Exception {
        login("demo-pass-1");
        // a chart is asked for once the app's login flow has ended: the flow resets the charts just before
        await(() -> Client.instance().connectionListener().m_state == ConnectionStatusListener.LOGGEDIN, "end of the login flow");
        // the login reply's chart capabilities, read for a stock as ChartSubscription reads them
        CapabilityRecords capabilities = Control.instance().chartCapabilities();
        List<String> barSizes = capabilities.getBarSizes("STK");
        String barSize = ChartSubscription.getNearestBarSize("1h", barSizes);
        assertEquals("1h", barSize);
        TimeSeriesKey key = new TimeSeriesKey(new ConidEx(NRTH), capabilities.getDefaultSourcePrice("STK"), null, barSize,
                ChartType.BAR, capabilities.getIndicators("STK").toStrArray(), null, null, false, false, TimeSeriesPan.NONE);
        Object[] answer = chart(key);
        assertNull(answer[1]);
        TimeSeriesData data = (TimeSeriesData) answer[0];
        assertEquals(50, data.size());
        for (int i = 0; i < data.size(); i++) {
            TickData bar = data.m_priceData.tickData(i);
            assertTrue(bar.toString(), bar.low() > 0 && bar.low() <= Math.min(bar.open(), bar.close())
                    && bar.high() >= Math.max(bar.open(), bar.close()) && bar.volume() > 0);
            assertEquals(data.startTime().time() + i * 3600_000L, bar.time());
        }
        // the last close is the data file's 42.10, moved by a few ticks at most (prices in cents)
        assertEquals(4210, data.m_priceData.tickData(49).close(), 420);
        // a contract the server doesn't know gets the error the chart shows
        Object[] unknown = chart(new TimeSeriesKey(new ConidEx("999999@NYSE"), "TRADES", "1d", null, ChartType.LINE,
                null, null, null, false, false, TimeSeriesPan.NONE));
        assertEquals("Unknown contract 999999@NYSE", unknown[1]);
    }

    /** Submits the order as order entry does; its answer. */
    private static OrderSubmitMessage submit(CreateOrderRequest order) throws InterruptedException {
        CountDownLatch answered = new CountDownLatch(1);
        Object[] outcome = new Object[1];
        Control.instance().submitOrder(order, new IOrderSubmitResponseProcessor() {
            @Override public void onConfirmation(ConfirmOrderRequest bean) {
                answer("confirmation asked");
            }

            @Override public void onOrderSubmitted(OrderSubmitMessage message) {
                answer(message);
            }

            @Override public void fail(String error, OrderFailResponse failResponse) {
                answer("failed: " + error);
            }

            @Override public void failOnTimeout() {
                answer("timed out");
            }

            private void answer(Object answer) {
                outcome[0] = answer;
                answered.countDown();
            }
        });
        await(answered, "order answer");
        assertTrue(String.valueOf(outcome[0]), outcome[0] instanceof OrderSubmitMessage);
        return (OrderSubmitMessage) outcome[0];
    }

    /** Asks for 50 bars as ChartSubscription does; the data or the error text. */
    private static Object[] chart(TimeSeriesKey key) throws InterruptedException {
        CountDownLatch answered = new CountDownLatch(1);
        Object[] answer = new Object[2];
        Control.instance().timeSeriesManager().subscribeTimeSeries(key, 50, SourceWidget.QUOTE_DETAILS, new ITimeSeriesDataProcessor() {
            @Override public void onTimeSeriesDataReceived(TimeSeriesKey k, TimeSeriesData data) {
                answer[0] = data;
                answered.countDown();
            }

            @Override public void fail(TimeSeriesKey k, TimeSeriesKey oldKey, String text) {
                answer[1] = text;
                answered.countDown();
            }
        });
        await(answered, "chart");
        return answer;
    }

    /** Logs demo1 in and waits until the app is told. */
    private void login(String password) throws Exception {
        startLogin(password);
        await(m_loggedIn, "login");
        assertNull(m_error);
    }

    /** Logs demo1 in as the login screen does. */
    private static void startLogin(String password) throws InterruptedException {
        // the client drops a login that comes within a second of the one before (a double tap)
        long pause = Client.instance().lastLoginTime() + 1000 - System.currentTimeMillis();
        if (pause > 0) {
            Thread.sleep(pause);
        }
        SharedFactory.getClient().login(new UserCredentials("demo1@example.com", password), UserType.PROD_USER);
    }

    /** The app's login subscription, with the outcome noted before it is passed on. */
    private ILoginListener watching(ILoginListener app) {
        return (ILoginListener) Proxy.newProxyInstance(ILoginListener.class.getClassLoader(), new Class<?>[] {ILoginListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onLogin")) {
                        m_loggedIn.countDown();
                    } else if (method.getName().equals("error") && m_error == null) {
                        m_error = (BaseError) args[0];
                        m_refused.countDown();
                    }
                    try {
                        return method.invoke(app, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    /** Waits a bounded time for the latch, running meanwhile what the app posts to the main thread. */
    private static void await(CountDownLatch latch, String what) throws InterruptedException {
        await(() -> latch.getCount() == 0, what);
    }

    /** Waits a bounded time until done, running meanwhile what the app posts to the main thread, delayed posts too. */
    private static void await(BooleanSupplier done, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!done.getAsBoolean()) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (System.currentTimeMillis() > end) {
                fail("no " + what + " within " + WAIT_MS + " ms");
            }
        }
    }
}
