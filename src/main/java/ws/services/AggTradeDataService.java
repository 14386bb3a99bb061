/*
 * Requests a snapshot of the current account's trades over a date range through a STOMP web-socket
 * service, and turns each reply into AggTradeData objects for a caller's listener.
 * requestTradesForDateRange formats the two dates as yyyyMMdd strings and fills in the account,
 * the time zone, a 10000-trade limit and the full field mask before calling requestTrades.
 * requestTrades builds the JSON body and hands it, with a new TradesSnapshotCommand, to the base
 * class's sendMessage. When a reply arrives, the base class looks up that command by the frame's
 * subscription header, and the command's onMessage parses the reply and calls the listener. Every
 * path through onMessage returns true, so the first frame the command handles ends the request and
 * removes the command.
 */
package ws.services;

import account.Account;

import com.connection.util.BaseUtils;
import com.connection.util.ILog;

import contract.SecType;

import control.Control;
import control.Side;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.StompMessage;
import ws.StompRequest;

public class AggTradeDataService extends BaseWebSocketService{

    /**
     * SimpleDateFormat is not thread-safe, so this shared static instance is only used while
     * holding its own lock. It formats in the JVM default time
     * zone, e.g. "20240105".
     */
    private static final DateFormat s_dateFormatter =
        new SimpleDateFormat("yyyyMMdd", Locale.US);
    private static volatile AggTradeDataService s_instance = null;

    /**
     * Double-checked lazy init. s_instance is volatile, so the outer unsynchronized read sees a
     * fully constructed instance.
     */
    public static AggTradeDataService getInstance() {
        if (s_instance == null) {
            synchronized (AggTradeDataService.class) {
                if (s_instance == null) {
                    s_instance = new AggTradeDataService();
                }
            }
        }
        return s_instance;
    }


    /**
     * The constructor is private, so getInstance is the only way to get an instance. The name
     * "agg-trade-data" becomes serviceName(), which the base class puts into both the STOMP
     * connect request and every message request.
     */
    private AggTradeDataService() {
        super("agg-trade-data");
        if (Control.logAll()) {
            logger().log(".created");
        }
    }

    /**
     * Callback for one trades request. onTrades is called once per MESSAGE reply. onError is
     * called when a STOMP ERROR frame, an unknown frame or an unreadable reply reaches this command.
     */
    public interface IAggTradeDataListener{
        /**
         * trades has one entry per element of the reply's "trades" array, in array order, and may
         * be empty. hasMore is the reply's "has_more" flag, passed on unchanged.
         */
        void onTrades(List<AggTradeData> trades, boolean hasMore);

        /**
         * error is one of three things: the ERROR frame's "message" header, the toString of a
         * parse exception, or an "Unknown message type=" notice.
         */
        void onError(String error);
    }

    /**
     * Each instance serves exactly one request and is registered under that request's id. Its
     * return value tells the base class whether to drop it from the command map.
     */
    private static class TradesSnapshotCommand extends AbstractCommand {

        private final IAggTradeDataListener m_listener;

        public TradesSnapshotCommand(ILog logger, IAggTradeDataListener listener){
            super(logger, "TradesSnapshotCommand");
            m_listener = listener;
        }

        @Override
        public boolean onMessage(StompMessage message) {
            String type = message.getAction();
            logger().log(".onMessage action=" + type);

            // getByName returns null for any action other than CONNECTED, MESSAGE or ERROR, and
            // that case is handled just below.
            MessageType messageType = MessageType.getByName(type);
            if (messageType == null) {
                logger().err(".onMessage Unknown message type=" + type);
                // Unknown frame types also return true, which removes the command. The listener is
                // told through onError first.
                m_listener.onError("Unknown message type=" + type);
                return true;
            }

            switch (messageType) {
                // A CONNECTED frame leaves the listener untouched. The break still reaches the
                // final return true, so the command is removed anyway.
                case CONNECTED:
                    break;
                case MESSAGE:
                    String body = message.getBody();
                    if (Control.logAll()) {
                        logger().log(" body=" + body);
                    }
                    try {
                        JSONObject content = new JSONObject(body);
                        // "trades" and "has_more" are required, and getJSONArray/getBoolean throw
                        // if they are missing. Any failure here, including a throw from
                        // AggTradeData, is logged and reported to the listener through
                        // onError.
                        JSONArray tradesJson = content.getJSONArray("trades");
                        int length = tradesJson.length();
                        // For a body such as {"trades":[{…},{…}],"has_more":true}, the loop builds
                        // two AggTradeData objects in array order and the listener receives (list
                        // of 2, true). An empty array gives an empty list.
                        List<AggTradeData> trades = new ArrayList<>();
                        for (int i = 0; i < length; i++) {
                            JSONObject tradeJson = tradesJson.getJSONObject(i);
                            trades.add(new AggTradeData(tradeJson));
                        }
                        // has_more is read only after every trade has parsed. If any trade fails,
                        // the listener gets onError instead of onTrades and never sees a partial
                        // list.
                        boolean hasMore = content.getBoolean("has_more");
                        m_listener.onTrades(trades, hasMore);
                    } catch (Exception ex) {
                        logger().err(".onMessage error: " + ex, ex);
                        m_listener.onError(ex.toString());
                    }
                    // Returning true after either outcome removes the command, so a single MESSAGE
                    // frame completes the request.
                    return true;
                // After the listener call, this case falls through to default and returns true,
                // which removes the command.
                case ERROR:
                    String errorMessage = message.getHeader("message");
                    logger().err(".onMessage errorMessage=" + errorMessage);
                    m_listener.onError(errorMessage);
                default:
                    return true;
            }
            return true;
        }
    }

    /**
     * Builds a request for the account Control currently holds. Returns the request id from
     * requestTrades, or null when no account is set or the JSON could not be built. In both null
     * cases the listener is never called.
     */
    public String requestTradesForDateRange(Date dateFrom, Date dateTo,
                                      IAggTradeDataListener listener) {
        Account account = Control.instance().account();
        if (account == null) {
            logger().err(".requestTrades Account is null");
            return null;
        }
        List<String> accounts = Collections.singletonList(account.account());
        // The zone id comes from the JVM default zone, which is also the zone the shared formatter
        // was created with. It is sent as "time_zone" alongside the two date strings.
        String timeZoneId = TimeZone.getDefault().toZoneId().getId();
        String from;
        String to;
        // Both dates are formatted within one hold of the lock. Each Date becomes eight digits: a
        // four-digit year, then a two-digit month and a two-digit day.
        synchronized (s_dateFormatter) {
            from = s_dateFormatter.format(dateFrom);
            to = s_dateFormatter.format(dateTo);
        }
        // This is a fixed cap sent as "limit". A caller that needs another cap or only some fields
        // can call requestTrades directly.
        int maxTrades = 10000;
        List<AggTradeDataFields> fields = AggTradeDataFields.allFields();
        return requestTrades(accounts, timeZoneId, from, to, maxTrades, fields,
                listener);
    }

    /**
     * Serializes the arguments into the JSON body, registers a TradesSnapshotCommand under a new
     * request id, and sends or queues the request through sendMessage. Returns that id, which a
     * caller can pass to removeCommand to stop listening. Returns null if building the JSON fails,
     * in which case nothing is registered or sent.
     */
    public String requestTrades(List<String> accounts, String timeZoneId,
                                String fromDate, String toDate, int maxTrades,
                                List<AggTradeDataFields> fields,
                                IAggTradeDataListener listener) {
        logger().log(".requestTrades" + ": accounts=" + accounts
                + "; timeZone=" + timeZoneId + "; from=" + fromDate
                + "; to=" + toDate + "; limit=" + maxTrades + "; fields=" + fields
        );

        try {
            JSONObject content = new JSONObject();
            JSONArray accountsArray = new JSONArray();
            // Account ids go into a JSON array in list order. An empty list sends an empty array.
            accounts.forEach(accountsArray::put);
            content.put("accounts", accountsArray);
            JSONArray fieldMaskArray = new JSONArray();
            // Each enum constant becomes its wire name, so the mask lists the JSON keys that
            // AggTradeData later reads from each trade.
            fields.stream()
                  .map(AggTradeDataFields::getName)
                  .forEach(fieldMaskArray::put);
            content.put("field_mask", fieldMaskArray);
            content.put("from", fromDate);
            content.put("to", toDate);
            content.put("time_zone", timeZoneId);
            content.put("limit", maxTrades);
            String message = content.toString();
            if (Control.logAll()) {
                logger().log(" content=" + message);
            }

            // nextRequestId gives "transactions-trades-N", where N is the base counter; the first
            // request after startup or after cleanup is "transactions-trades-0". The same id is
            // the key under which the command is registered.
            StompRequest.MessageRequest connectionRequest =
                    new AggTradeServiceRequest(
                            nextRequestId(), serviceName(), message);
            // sendMessage registers the command before it sends anything, so a reply can never
            // arrive for an id that has no command yet.
            sendMessage(connectionRequest, new TradesSnapshotCommand(logger(),
                    listener));
            return connectionRequest.requestId();
        } catch (JSONException ex) {
            logger().err(".requestTrades" +
                    " request was not sent." +
                    " JSON error: " + ex.getMessage(), ex);
        }
        return null;
    }

    @Override
    protected String requestPrefix() {
        return "transactions-trades";
    }

    /**
     * A message request whose "destination" header is always "/trades/snapshot". Body and service
     * name come from the constructor arguments.
     */
    private static class AggTradeServiceRequest
            extends StompRequest.MessageRequest {
        public AggTradeServiceRequest(String id, String serviceName,
                                      String content) {
            super(id, serviceName, content);
            addHeader("destination","/trades/snapshot");
        }
    }

    /**
     * Trade fields that can be requested in the field mask of a trades request.
     */
    public enum AggTradeDataFields {
        trade_id("trade_id"),
        exchange_trade_id("exchange_trade_id"),
        account_id("account_id"),
        conid_ex("conid_ex"),
        order_type("order_type"),
        description("description"),
        side("side"),
        symbol("symbol"),
        currency("currency"),
        sec_type("sec_type"),
        put_or_call("put_or_call"),
        is_event_contract("is_event_contract"),
        trade_time("trade_time"),
        exchange("exchange"),
        size("size"),
        price("price"),
        commission("commission"),
        net_amount("net_amount"),
        realized_pnl("realized_pnl"),
        order_id("order_id"),
        contract_clarification_type("contract_clarification_type");

        /**
         * The wire name of the field. For every constant it equals the constant's own name, and
         * AggTradeData reads its JSON keys through this field.
         */
        private final String m_name;

        AggTradeDataFields(String name) {
            m_name = name;
        }

        /**
         * Returns a fixed-size list view in declaration order. Adding or removing entries throws
         * UnsupportedOperationException.
         */
        public static List<AggTradeDataFields> allFields() {
            return Arrays.asList(AggTradeDataFields.values());
        }

        public String getName() {
            return m_name;
        }
    }

    /**
     * An immutable record of one element of a reply's "trades" array. It is built only from JSON,
     * and all fields are final.
     */
    public static class AggTradeData {
        private final String m_tradeId;
        private final String m_exchangeTradeId;
        private final String m_accountId;
        private final String m_conidEx;
        private final String m_orderType;
        private final String m_description;
        private final Side m_side;
        private final String m_symbol;
        private final String m_currency;
        private final SecType m_secType;
        private final String m_putOrCall;
        private final Boolean m_isEventContract;
        private final Date m_tradeTime;
        private final String m_exchange;
        private final double m_size;
        private final double m_price;
        private final double m_commission;
        private final double m_netAmount;
        private final double m_realizedPnl;
        private final long m_orderId;
        private final String m_contractClarificationType;

        /**
         * account_id and trade_time are required and throw JSONException when missing, which makes
         * the whole reply go to onError. Every other field falls back to the org.json opt default:
         * an empty string for text, false for is_event_contract, NaN for the doubles and 0 for
         * order_id.
         */
        public AggTradeData(JSONObject json) throws JSONException {
            m_tradeId = json.optString(AggTradeDataFields.trade_id.m_name);
            m_exchangeTradeId = json.optString(AggTradeDataFields.exchange_trade_id.m_name);
            m_accountId = json.getString(AggTradeDataFields.account_id.m_name);
            m_conidEx = json.optString(AggTradeDataFields.conid_ex.m_name);
            m_orderType = json.optString(AggTradeDataFields.order_type.m_name);
            m_description = json.optString(AggTradeDataFields.description.m_name);
            m_side = Side.get(json.optString(AggTradeDataFields.side.m_name));
            m_symbol = json.optString(AggTradeDataFields.symbol.m_name);
            m_currency = json.optString(AggTradeDataFields.currency.m_name);
            m_secType = SecType.get(json.optString(AggTradeDataFields.sec_type.m_name));
            m_putOrCall = json.optString(AggTradeDataFields.put_or_call.m_name);
            // optBoolean returns a primitive that is boxed here, so when the key is absent this
            // field holds false rather than null.
            m_isEventContract = json.optBoolean(AggTradeDataFields.is_event_contract.m_name);
            // trade_time is read as a long and taken by the Date constructor as milliseconds since
            // the epoch. For example, 1000 is one second after the epoch.
            m_tradeTime = new Date(json.getLong(AggTradeDataFields.trade_time.m_name));
            m_exchange = json.optString(AggTradeDataFields.exchange.m_name);
            m_size = json.optDouble(AggTradeDataFields.size.m_name);
            m_price = json.optDouble(AggTradeDataFields.price.m_name);
            m_commission = json.optDouble(AggTradeDataFields.commission.m_name);
            m_netAmount = json.optDouble(AggTradeDataFields.net_amount.m_name);
            m_realizedPnl = json.optDouble(AggTradeDataFields.realized_pnl.m_name);
            m_orderId = json.optLong(AggTradeDataFields.order_id.m_name);
            m_contractClarificationType =
                    json.optString(AggTradeDataFields.contract_clarification_type.m_name);
        }

        public String tradeId() {
            return m_tradeId;
        }

        public String exchangeTradeId() {
            return m_exchangeTradeId;
        }

        public String accountId() {
            return m_accountId;
        }

        public String conidEx() {
            return m_conidEx;
        }

        public String orderType() {
            return m_orderType;
        }

        public String description() {
            return m_description;
        }

        public Side side() {
            return m_side;
        }

        public String symbol() {
            return m_symbol;
        }

        public String currency() {
            return m_currency;
        }

        public SecType secType() {
            return m_secType;
        }

        public String putOrCall() {
            return m_putOrCall;
        }

        public Boolean isEventContract() {
            return m_isEventContract;
        }

        public Date tradeTime() {
            return m_tradeTime;
        }

        public String exchange() {
            return m_exchange;
        }

        public double size() {
            return m_size;
        }

        public double price() {
            return m_price;
        }

        public double commission() {
            return m_commission;
        }

        public double netAmount() {
            return m_netAmount;
        }

        public double realizedPnl() {
            return m_realizedPnl;
        }

        public long orderId() {
            return m_orderId;
        }

        public String contractClarificationType() {
            return m_contractClarificationType;
        }

        @Override
        public String toString() {
            // Builds "AggTradeData[key=value;…]" with keys in field order. Text fields for which
            // BaseUtils.isNotNull is false are skipped, and so are numbers equal to zero; side,
            // sec_type and trade_time are written in every case.
            StringBuilder sb = new StringBuilder();
            sb.append("AggTradeData[");

            String tradeId = tradeId();
            if (BaseUtils.isNotNull(tradeId)) {
                sb.append("trade_id=");
                sb.append(tradeId);
                sb.append(';');
            }

            String exchangeTradeId = exchangeTradeId();
            if (BaseUtils.isNotNull(exchangeTradeId)) {
                sb.append("exchange_trade_id=");
                sb.append(exchangeTradeId);
                sb.append(';');
            }

            String accountId = accountId();
            if (BaseUtils.isNotNull(accountId)) {
                sb.append("account_id=");
                sb.append(accountId);
                sb.append(';');
            }

            String conidEx = conidEx();
            if (BaseUtils.isNotNull(conidEx)) {
                sb.append("conid_ex=");
                sb.append(conidEx);
                sb.append(';');
            }

            String orderType = orderType();
            if (BaseUtils.isNotNull(orderType)) {
                sb.append("order_type=");
                sb.append(orderType);
                sb.append(';');
            }

            String description = description();
            if (BaseUtils.isNotNull(description)) {
                sb.append("description=");
                sb.append(description);
                sb.append(';');
            }

            sb.append("side=");
            sb.append(side().name());
            sb.append(';');


            String symbol = symbol();
            if (BaseUtils.isNotNull(symbol)) {
                sb.append("symbol=");
                sb.append(symbol);
                sb.append(';');
            }

            String currency = currency();
            if (BaseUtils.isNotNull(currency)) {
                sb.append("currency=");
                sb.append(currency);
                sb.append(';');
            }

            sb.append("sec_type=");
            sb.append(secType().toString());
            sb.append(';');

            String putOrCall = putOrCall();
            if (BaseUtils.isNotNull(putOrCall)) {
                sb.append("put_or_call=");
                sb.append(putOrCall);
                sb.append(';');
            }

            Boolean isEventContract = isEventContract();
            if (isEventContract != null) {
                sb.append("is_event_contract=");
                sb.append(isEventContract);
                sb.append(';');
            }

            sb.append("trade_time=");
            sb.append(tradeTime());
            sb.append(';');

            String exchange = exchange();
            if (BaseUtils.isNotNull(exchange)) {
                sb.append("exchange=");
                sb.append(exchange);
                sb.append(';');
            }

            double size = size();
            // An absent size reads as NaN, and NaN != 0 is true, so it prints as "size=NaN;". Only
            // an explicit 0 is left out. The same holds for price, commission, net_amount and
            // realized_pnl.
            if (size != 0d) {
                sb.append("size=");
                sb.append(size);
                sb.append(';');
            }

            double price = price();
            if (price != 0d) {
                sb.append("price=");
                sb.append(price);
                sb.append(';');
            }


            double commission = commission();
            if (commission != 0d) {
                sb.append("commission=");
                sb.append(commission);
                sb.append(';');
            }

            double netAmount = netAmount();
            if (netAmount != 0d) {
                sb.append("net_amount=");
                sb.append(netAmount);
                sb.append(';');
            }

            double realizedPnl = realizedPnl();
            if (realizedPnl != 0d) {
                sb.append("realized_pnl=");
                sb.append(realizedPnl);
                sb.append(';');
            }

            // An absent order_id reads as 0, so it is left out exactly like an explicit 0.
            long orderId = orderId();
            if (orderId != 0L) {
                sb.append("order_id=");
                sb.append(orderId);
                sb.append(';');
            }

            String contractClarificationType = contractClarificationType();
            if (BaseUtils.isNotNull(contractClarificationType)) {
                sb.append("contract_clarification_type=");
                sb.append(contractClarificationType);
                sb.append(';');
            }
            sb.append(']');
            return sb.toString();
        }

    }
}
