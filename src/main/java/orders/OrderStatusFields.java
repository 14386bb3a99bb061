/*
 * Keeps the registry of order status fields and turns a raw order status reply into tags on an
 * OrderStatusMessage. Each static constant is an OrderStatusField whose constructor appends itself
 * to s_fields, so class initialization fills the list in declaration order. parseMessage splits
 * the proxy's raw message into groups keyed by FIX id, walks s_fields, and adds a tag for each
 * field whose id occurs exactly once. The list must exist before the first constant is built,
 * which its position at the top of the class ensures.
 */
package orders;

import java.util.Hashtable;

import messages.FixParsingHelper;
import messages.MessageProxy;
import messages.tags.FixTags;

import utils.ArrayList;

/**
 * Declared abstract and used only through its static members.
 */
abstract public class OrderStatusFields {

    /**
     * Every registered OrderStatusField in construction order. It must be declared above the
     * constants, because static initializers run top to bottom and add would otherwise find a null
     * list.
     */
    public static final ArrayList s_fields = new ArrayList();

    /**
     * Each constant registers itself as a side effect of construction, so a new declaration here
     * is all that parsing needs to pick up another tag; removing one stops parseMessage from
     * reading that tag.
     */
    public static final OrderStatusField ORDER_ID = new OrderStatusField("order id", FixTags.ORDER_ID);
    public static final OrderStatusField CONIDEX = new OrderStatusField("conidex", FixTags.CONIDEX);
    public static final OrderStatusField SYMBOL = new OrderStatusField("symbol", FixTags.SYMBOL);
    public static final OrderStatusField SIDE = new OrderStatusField("side", FixTags.SIDE);
    public static final OrderStatusField CONTRACT_DESCRIPTION_1 = new OrderStatusField("description1", FixTags.CONTRACT_DESCRIPTION_1);
    public static final OrderStatusField CONTRACT_DESCRIPTION_2 = new OrderStatusField("description2", FixTags.CONTRACT_DESCRIPTION_2);
    public static final OrderStatusField LISTING_EXCHANGE = new OrderStatusField("listingExchange", FixTags.LISTING_EXCHANGE);
    public static final OrderStatusField OPTION_ACCOUNT = new OrderStatusField("option_acct", FixTags.OPTION_ACCT);
    public static final OrderStatusField COMPANY_NAME = new OrderStatusField("company", FixTags.COMPANY_NAME);
    public static final OrderStatusField SIZE = new OrderStatusField("size", FixTags.SIZE);
    public static final OrderStatusField CASH_QUANTITY = new OrderStatusField("cash quantity", FixTags.CASH_QUANTITY);
    public static final OrderStatusField TOTAL_SIZE = new OrderStatusField("total size", FixTags.TOTAL_SIZE);
    public static final OrderStatusField TOTAL_CASH_SIZE = new OrderStatusField("total cash size", FixTags.TOTAL_CASH_SIZE);
    public static final OrderStatusField DISPLAY_SIZE = new OrderStatusField("display", FixTags.DISPLAY_SIZE);
    public static final OrderStatusField ORDER_ACCOUNT = new OrderStatusField("account", FixTags.ACCOUNT);
    public static final OrderStatusField ORDER_TYPE = new OrderStatusField("type", FixTags.ORDER_TYPE);
    public static final OrderStatusField LIMIT_PRICE = new OrderStatusField("limit", FixTags.LIMIT_PRICE_STR);
    public static final OrderStatusField STOP_PRICE = new OrderStatusField("stop", FixTags.STOP_PRICE_STR);
    public static final OrderStatusField OFFSET_AMOUNT = new OrderStatusField("offset amt", FixTags.OFFSET_AMOUNT);
    public static final OrderStatusField OFFSET_PCT = new OrderStatusField("offset pct", FixTags.OFFSET_PCT);
    public static final OrderStatusField TRAILING_AMOUNT = new OrderStatusField("trailing amt", FixTags.TRAILING_AMOUNT);
    public static final OrderStatusField TRAILING_AMOUNT_UNIT = new OrderStatusField("trailing amt unit", FixTags.TRAILING_AMOUNT_UNIT);
    public static final OrderStatusField CUM_FILL = new OrderStatusField("cum fill", FixTags.CUM_FILL);
    public static final OrderStatusField SIZE_AND_FILLS = new OrderStatusField("size and fills", FixTags.SIZE_AND_FILLS);
    public static final OrderStatusField ORDER_STATUS = new OrderStatusField("ord status", FixTags.ORDER_STATUS);
    public static final OrderStatusField ORDER_STATUS_DESCRIPTION = new OrderStatusField("ord status description", FixTags.ORDER_STATUS_DESCRIPTION);
    public static final OrderStatusField TIF = new OrderStatusField("tif", FixTags.TIF);
    public static final OrderStatusField START_TIME = new OrderStatusField("start time", FixTags.START_TIME);
    public static final OrderStatusField END_TIME = new OrderStatusField("end time", FixTags.END_TIME);
    public static final OrderStatusField FG_COLOR = new OrderStatusField("fg color", FixTags.FG_COLOR);
    public static final OrderStatusField BG_COLOR = new OrderStatusField("bg color", FixTags.BG_COLOR);
    public static final OrderStatusField ORDER_NOT_EDITABLE = new OrderStatusField("not editable", FixTags.ORDER_NOT_EDITABLE);
    public static final OrderStatusField CANNOT_CANCEL_ORDER = new OrderStatusField("cannot cancel", FixTags.CANNOT_CANCEL_ORDER);
    public static final OrderStatusField OUTSIDE_RTH = new OrderStatusField("outside rth", FixTags.OUTSIDE_RTH);
    public static final OrderStatusField SEC_TYPE = new OrderStatusField("security type", FixTags.SEC_TYPE);
    public static final OrderStatusField AVAILABLE_CHART_PERIODS = new OrderStatusField("avail chart periods", FixTags.AVAILABLE_CHART_PERIODS);
    public static final OrderStatusField ORDER_ACTIVE = new OrderStatusField("order active", FixTags.ALERT_ACTIVE);
    public static final OrderStatusField PARENT_ORDER_ID = new OrderStatusField("parent_order_id", FixTags.PARENT_ORDER_ID);
    public static final OrderStatusField LIMIT_PRICE_OFFSET = new OrderStatusField("lmt price offset", FixTags.LIMIT_PRICE_OFFSET);
    public static final OrderStatusField WORKING_INDICATOR = new OrderStatusField("working indicator", FixTags.WORKING_INDICATOR);
    /**
     * The display name is taken from the tag description itself rather than from a literal.
     */
    public static final OrderStatusField ATTACH_ORDER_TYPES = new OrderStatusField(FixTags.ATTACH_ORDER_TYPES.tag(), FixTags.ATTACH_ORDER_TYPES);
    public static final OrderStatusField ALLOCATION_METHOD = new OrderStatusField("allocation method", FixTags.ALLOCATION_METHOD);
    public static final OrderStatusField ALLOCATION_PERCENTAGE = new OrderStatusField("allocation percentage", FixTags.ALLOCATION_PERCENTAGE);
    public static final OrderStatusField ORDER_SUBTYPE = new OrderStatusField("order subtype", FixTags.ORDER_SUBTYPE);
    public static final OrderStatusField ALGO_ATTRIBUTES = new OrderStatusField("algo attributes", FixTags.ALGO_ATTRIBS);
    public static final OrderStatusField EDITABLE_FIELDS = new OrderStatusField("editable fields", FixTags.EDITABLE_FIELDS);
    public static final OrderStatusField USE_PRICE_MANAGEMENT_ALGO = new OrderStatusField("use price management algo", FixTags.USE_PRICE_MANAGEMENT_ALGO);
    public static final OrderStatusField MANUAL_ORDER_TIME = new OrderStatusField("manual_order_time",FixTags.MANUAL_ORDER_TIME);
    public static final OrderStatusField ORDER_DESCRIPTION = new OrderStatusField("order_description",FixTags.ORDER_DESCRIPTION);
    public static final OrderStatusField ORDER_DESCRIPTION_WITH_CONTRACT = new OrderStatusField("order_description_with_contract",FixTags.ORDER_DESCRIPTION_WITH_CONTRACT);
    public static final OrderStatusField ORDER_CURRENCY = new OrderStatusField("order_currency",FixTags.CURRENCY);
    public static final OrderStatusField DECISION_MAKER = new OrderStatusField("decision_maker",FixTags.DECISION_MAKER);
    public static final OrderStatusField HAS_MANUAL_ORDER_TIME_UI = new OrderStatusField("has_manual_order_time_ui",FixTags.HAS_MANUAL_ORDER_TIME_UI);
    public static final OrderStatusField MUNI_COMPLIANCE_STR = new OrderStatusField("muni_compliance_str",FixTags.MUNI_COMPLIANCE_STR);
    public static final OrderStatusField ORDER_ORIGIN = new OrderStatusField("order_origin",FixTags.ORDER_ORIGIN);
    public static final OrderStatusField CHILDREN_ORDER_IDS = new OrderStatusField("children_order_ids",FixTags.CHILDREN_ORDER_IDS);
    public static final OrderStatusField EXIT_STRATEGY_CHART_DESCRIPTION = new OrderStatusField("exit_strategy_chart_description",FixTags.EXIT_STRATEGY_CHART_DESCRIPTION);
    public static final OrderStatusField EXIT_STRATEGY_TOOL_AVAILABILITY = new OrderStatusField("exit_strategy_tool_availability",FixTags.EXIT_STRATEGY_TOOL_AVAILABILITY);
    public static final OrderStatusField ALLOW_DUPLICATE_OPPOSITE = new OrderStatusField("allow_duplicate_opposite",FixTags.ALLOW_DUPLICATE_OPPOSITE);
    public static final OrderStatusField ALGO_STRATEGY = new OrderStatusField("algo_strategy",FixTags.ALGO_STRATEGY);
    public static final OrderStatusField ALGO_STRATEGY_PARAMS = new OrderStatusField("algo_strategy_params",FixTags.ALGO_STRATEGY_PARAMATERS); // the tag constant name is misspelled
    public static final OrderStatusField TIF_DURATION = new OrderStatusField("tif_duration",FixTags.TIF_DURATION);
    public static final OrderStatusField IS_EVENT_TRADING = new OrderStatusField("is_event_trading",FixTags.IS_EVENT_TRADING);
    /**
     * The last field registered, so it is the last tag parseMessage checks and adds.
     */
    public static final OrderStatusField JSON_PAYLOAD = new OrderStatusField("order_json_payload",FixTags.ORDER_JSON_PAYLOAD);

    /**
     * Adds one tag to msg for each registered field found exactly once in the proxy's raw message,
     * in s_fields order; msg is changed only by adding, and nothing is returned.
     */
    public static void parseMessage(MessageProxy proxy, OrderStatusMessage msg) {
        // Groups the raw message by FIX id; each value is a list holding the string values found
        // for that id.
        Hashtable hash = FixParsingHelper.splitToGroups(proxy.message());
        // The size is captured before the loop, so a field registered while parsing is not visited
        // in this pass.
        int numFields = s_fields.size();
        for (int i = 0; i < numFields; i++) {
            OrderStatusField field = (OrderStatusField) s_fields.get(i);
            // Keys are boxed Integers, so the lookup relies on Integer equality; an id absent from
            // the message yields null.
            ArrayList found = (ArrayList) hash.get(new Integer(field.fixId()));
            // Absent fields and fields that occur more than once are skipped. For example, a
            // single SIDE value becomes one tag, while two SIDE values add nothing for SIDE.
            if (found != null && found.size() == 1) {
                // fromString builds the typed tag from the raw string through the field's FIX
                // description.
                msg.add(field.fromString((String) found.get(0)));
            }
        }
    }

    /**
     * Called from each OrderStatusField constructor, which is how s_fields gets filled.
     */
    static public void add(OrderStatusField field) {
        s_fields.add(field);
    }
}
