package orders.preview;

import com.lannelor.shared.activity.orders.OrderFailResponse;
import com.connection.util.BaseUtils;

import control.Control;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import messages.FixParsingHelper;
import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTags;

import orders.OrderSubmitMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.S;
import utils.StringUtils;

public class OrderPreviewMessage extends OrderSubmitMessage {
    /**
     * Shared by all responses in the process. incrementAndGet runs before each wrap, so after a
     * reset to 0 the first wrapped report gets ID 1, the next ID 2, and so on.
     */
    public static final AtomicInteger s_euCostsRequestId = new AtomicInteger(0);

    @Override public String obfuscateForLog(String s) { return obfuscateForPiiMsg(s); }

    /**
     * Passes "q" to the superclass, then adds a request id and the version tag. The version is
     * read from getVersion once, when the message is built, so later feature changes don't alter a
     * message that already exists.
     */
    public OrderPreviewMessage() {
        super("q");
        addRequestId();
        add(FixTags.CHECK_MARGIN_MSG_VERSION.mkTag(getVersion()));
    }

    /**
     * Returns 3 when cash-account preview is allowed, otherwise 1. The feature flags are checked
     * on every call, not cached.
     */
    public static int getVersion() {
        final int DEFAULT_VERSION = 1;

        if (Control.instance().allowedFeatures().allowCashAcctPreview()) {
            return 3;
        }
        return DEFAULT_VERSION;
    }

    /**
     * After this call the next wrapped EU cost report is numbered 1 again.
     */
    public static void clear() {
        // Reset EU Costs requestId
        s_euCostsRequestId.set(0);
    }

    @Override public boolean isEncryptRequired() {
        return true;
    }

    @Override public long timeout() {
        return 30000;
    }

    // Format is Code/Message, the Code part being optional
    public static class Warning {
        public String m_message, m_code;

        /**
         * The trailing slash is rejected first because String.split drops trailing empty strings,
         * so "W12/" would otherwise pass as a one-part message. Example: "Low margin" gives no
         * code and message "Low margin", while "W12/Low margin" gives code "W12" and message "Low
         * margin". "/msg" splits to ["", "msg"], so the code is empty. A value with three or more
         * parts, such as "a/b/c", matches no case and leaves the message null, so the check below
         * throws.
         */
        public Warning(String value) {
            if (value.endsWith("/")) {
                throw new IllegalArgumentException();
            }
            String[] split = value.split("/");
            switch (split.length) {
                case 1:
                    m_message = value;
                    break;
                case 2:
                    m_code = split[0];
                    m_message = split[1];
                    break;
            }

            if (BaseUtils.isNull(m_message)) {
                throw new IllegalArgumentException();
            }
        }

        public String message() {
            return m_message;
        }
    }

    public static class OrderPreviewMessageResponse {
        public final boolean m_okResponse;
        public String m_orderJsonPayload;
        public final List/*<String>*/ m_amount = new ArrayList();
        public final List/*<String>*/ m_equity = new ArrayList();
        public final List/*<String>*/ m_margin = new ArrayList();
        public final List/*<String>*/ m_maintenance = new ArrayList();
        public final List/*<String>*/ m_position = new ArrayList();
        public final List/*<Warning>*/ m_warnings = new ArrayList();
        public final List/*<String>*/ m_comments = new ArrayList();
        public final List/*<String>*/ m_errors = new ArrayList();
        public final List/*<String>*/ m_allocationId = new ArrayList();
        public final List/*<String>*/ m_allocationDesired = new ArrayList();
        public final List/*<String>*/ m_allocationActual = new ArrayList();
        public ImpactCurrenciesData m_impactCurrencies;
        public OrderData m_jsonOrderData;
        public CashAccountData m_cashAccountData; // Can be null
        public JSONObject m_euCostReport;
        public Integer m_costsTimeout;
        public boolean m_isFundSwapTaxFree;
        public OrderFailResponse m_cqeResponse;

        public List m_impactEffectData;
        public List m_impactFlagsData;
        public List m_financialEffectData;
        public List m_financialFlagsData;

        public String m_swapHeader;
        public String m_contractClarificationText;

        /**
         * Used when there is no reply. The ok flag is false, every list is empty, and every other
         * field is null or false.
         */
        public OrderPreviewMessageResponse() {
            m_okResponse = false;
        }

        /**
         * The ok flag and the costs timeout are always read. The payload, amounts and allocations
         * are read only for an ok reply. Comments, warnings, errors, the CQE reject, the impact
         * lists and the text fields are read in both cases, so a failed reply still carries its
         * errors.
         */
        public OrderPreviewMessageResponse(final MessageProxy response) {
            final MapIntToString message = response.idMap();
            m_okResponse = FixTags.IS_OK.fromStream(message);
            m_costsTimeout = FixTags.EUCOSTS_TIMEOUT.fromStream(message);

            if (m_okResponse) {
                m_orderJsonPayload = FixTags.ORDER_JSON_PAYLOAD.fromStream(message);
                String json = FixTags.JSON_PAYLOAD.fromStream(message);

                // When a submessage type is present, the JSON payload holds the currency-impact
                // format rather than order data, and only the amount tag is read from the margin
                // tags.
                if (BaseUtils.isNotNull(FixTags.SUBMSG_TYPE.fromStream(message))) {
                    // Process Impact currencies, with a different json format
                    if (BaseUtils.isNotNull(json)) {
                        m_impactCurrencies = new ImpactCurrenciesData(json);
                    }

                    String amountValue = FixTags.CHECK_MARGIN_AMOUNT.fromStream(message);
                    if (BaseUtils.isNotNull(amountValue)) {
                        m_amount.addAll(StringUtils.split(amountValue, ";"));
                    }

                } else { // Regular order preparation operation
                    if (json != null) {
                        try {
                            // A parse failure is logged and caught here, leaving the order data
                            // and cash-account data null. The fallback reads below then take the
                            // values from the plain tags instead.
                            JSONObject jso = new JSONObject(json);

                            m_jsonOrderData = OrderData.createFromJson(jso);
                            m_cashAccountData = CashAccountData.createFromJson(jso);
                            m_euCostReport = jso.optJSONObject("eu_cost_report");
                            // When EU cost reports are allowed, the report is replaced by a
                            // wrapper with a fresh ID. The counter advances only when a report is
                            // present. When the feature is off, the raw report is kept unwrapped.
                            if (Control.instance().allowedFeatures().allowEuCostReport()) {
                                // Wrap the report together with a new request ID
                                if (m_euCostReport != null) {
                                    m_euCostReport = wrapEUCostsData(m_euCostReport, s_euCostsRequestId.incrementAndGet());
                                } else {
                                    m_euCostReport = null;
                                }
                            }
                            m_isFundSwapTaxFree = jso.optBoolean("fund_swap_tax_free");
                        } catch (JSONException jx) {
                            S.err("OrderPreviewMessageResponse has data in FIX(8082), but failed to parse it as JSON.", jx);
                        }
                    }
                    // Tags are read only when the JSON did not supply the data. The amount comes
                    // from the tag when there is no order data. Equity, margin, maintenance and
                    // position come from tags when there is no cash-account data. The
                    // semicolon-separated values are appended in order, for example "100;250"
                    // becomes two list entries.
                    if (m_jsonOrderData == null) {
                        String amountValue = FixTags.CHECK_MARGIN_AMOUNT.fromStream(message);
                        if (BaseUtils.isNotNull(amountValue)) {
                            m_amount.addAll(StringUtils.split(amountValue, ";"));
                        }
                    }
                    if (m_cashAccountData == null) {
                        String equityValue = FixTags.CHECK_MARGIN_EQUITY.fromStream(message);
                        if (BaseUtils.isNotNull(equityValue)) {
                            m_equity.addAll(StringUtils.split(equityValue, ";"));
                        }
                        String marginValue = FixTags.CHECK_MARGIN_MARGIN.fromStream(message);
                        if (BaseUtils.isNotNull(marginValue)) {
                            m_margin.addAll(StringUtils.split(marginValue, ";"));
                        }
                        String maintenanceValue = FixTags.CHECK_MARGIN_MAINTENANCE.fromStream(message);
                        if (BaseUtils.isNotNull(maintenanceValue)) {
                            m_maintenance.addAll(StringUtils.split(maintenanceValue, ";"));
                        }
                        String positionValue = FixTags.CHECK_MARGIN_POSITION.fromStream(message);
                        if (BaseUtils.isNotNull(positionValue)) {
                            m_position.addAll(StringUtils.split(positionValue, ";"));
                        }
                    }
                }

                {
                    // Allocations are repeating groups, each starting at the ACCOUNT tag. Desired
                    // and actual values are added for every group with an account, even when blank,
                    // so indexes across the three lists line up.
                    final utils.ArrayList allocations = FixParsingHelper.splitByMarkersMap(FixTags.ACCOUNT.fixId(), response.message());
                    for (int i = 0; i < allocations.size(); i++) {
                        final MapIntToString alloc = (MapIntToString) allocations.get(i);
                        // A group with no account adds nothing to any of the three lists, so the
                        // lists can be shorter than the number of groups.
                        String a = FixTags.ACCOUNT.fromStream(alloc);
                        if (BaseUtils.isNotNull(a)) {
                            m_allocationId.add(a);
                            m_allocationDesired.add(FixTags.DESIRED_ALLOCATION.fromStream(alloc));
                            m_allocationActual.add(FixTags.ACTUAL_ALLOCATION_PERCENTAGE.fromStream(alloc));
                        }
                    }
                }
            }

            // processing comments, warnings and errors
            final MapIntToString arrays = FixParsingHelper.splitToGroups(response.message());
            // When the message has no repeating groups, the comments, warnings and errors lists
            // all stay empty.
            if (!arrays.isEmpty()) {
                for (String row : (List<String>) arrays.getArr(FixTags.TEXT.fixId())) {
                    if (BaseUtils.isNotNull(row)) m_comments.add(row);
                }
                // A malformed warning (see Warning) is logged and skipped. Because of this,
                // m_warnings can hold fewer entries than the raw tag values.
                for (String warning : (List<String>) arrays.getArr(FixTags.CHECK_MARGIN_WARNING.fixId())) {
                    if (BaseUtils.isNotNull(warning)) {
                        try {
                            m_warnings.add(new Warning(warning));
                        } catch (IllegalArgumentException ex) {
                            S.err("Malformed warning in tag '7035', no message text: " + warning);
                        }
                    }
                }
                for (String row : (List<String>) arrays.getArr(FixTags.CHECK_MARGIN_ERROR.fixId())) {
                    if (BaseUtils.isNotNull(row)) m_errors.add(row);
                }
            }

            // A CQE reject reason builds an OrderFailResponse from the whole reply, whether or not
            // the ok flag is set.
            String cqeCode = FixTags.CQE_REJECT_REASON.fromStream(message);
            if (BaseUtils.isNotNull(cqeCode)) {
                m_cqeResponse = new OrderFailResponse(response);
            }

            // Each of these four lists is null when its tag is absent and non-null when the tag
            // has a value. hasAlignmentData relies on that difference.
            m_impactEffectData = ImpactEffectData.createImpactEffectDataList(response);
            m_impactFlagsData = ImpactFlagsData.createImpactFlagsDataList(response);
            m_financialEffectData = ImpactEffectData.createFinancialEffectDataList(response);
            m_financialFlagsData = ImpactFlagsData.createFinancialFlagsDataList(response);

            m_swapHeader = FixTags.ORDER_DESCRIPTION.fromStream(message);
            m_contractClarificationText = FixTags.CHECK_CONTRACT_CLARIFICATION_TEXT.fromStream(message);

        }

        /**
         * True only when the ok flag is set and S.isNull accepts the error list. A reply marked ok
         * that still carries error rows fails this check.
         */
        public boolean isSucceeded() {
            return isOK() && S.isNull(errors());
        }

        /**
         * Builds a wrapper holding the ID and the original report. For example, ID 5 gives
         * {"requestID":"5","data":{...}}. The ID is stored as a string, not a number.
         */
        public final JSONObject wrapEUCostsData(final JSONObject euCostEstimation, final int requestID) throws JSONException {
            // Wraps the costs data together with its request ID
            final JSONObject result = new JSONObject();
            result.put("requestID", Integer.toString(requestID));
            result.put("data", euCostEstimation);
            return result;
        }

        /**
         * Amount, equity, margin and maintenance are always printed, even when empty. The other
         * lists appear only when non-empty. The output always ends with a trailing ", ".
         */
        @Override public String toString() {
            final StringBuilder buffer = new StringBuilder();
            buffer.append("Order Preview Response(").append(m_okResponse ? "OK" : "Failed").append(") ");
            buffer.append("Amount=").append(m_amount).append(", ");
            buffer.append("Equity=").append(m_equity).append(", ");
            buffer.append("Margin=").append(m_margin).append(", ");
            buffer.append("Maintenance=").append(m_maintenance).append(", ");
            if (!m_position.isEmpty()) {
                buffer.append("Position=").append(m_position).append(", ");
            }
            if (!m_comments.isEmpty()) {
                buffer.append("Comments=").append(m_comments).append(", ");
            }
            if (!m_warnings.isEmpty()) {
                buffer.append("Warnings=").append(m_warnings).append(", ");
            }
            if (!m_errors.isEmpty()) {
                buffer.append("Errors=").append(m_errors).append(", ");
            }
            return buffer.toString();
        }

        /**
         * Only checks for null, so a present but empty list also counts as alignment data. A null
         * response returns false.
         */
        public static boolean hasAlignmentData(OrderPreviewMessageResponse resp) {
            return resp != null &&
                    (resp.impactEffectData() != null ||
                            resp.impactFlagsData() != null ||
                            resp.financialEffectData() != null ||
                            resp.financialFlagsData() != null);
        }

        /**
         * Returns the list held in the field itself, so any change a caller makes to it shows up
         * in this response.
         */
        public List<String> allocationActual() {
            return m_allocationActual;
        }

        public List<String> allocationDesired() {
            return m_allocationDesired;
        }

        public List allocationId() {
            return m_allocationId;
        }

        public List amount() {
            return m_amount;
        }

        public CashAccountData cashAccountData() {
            return m_cashAccountData;
        }

        public List comments() {
            return m_comments;
        }

        public String contractClarificationText() {
            return m_contractClarificationText;
        }

        public Integer costsTimeout() {
            return m_costsTimeout;
        }

        public OrderFailResponse cqeResponse() {
            return m_cqeResponse;
        }

        public List equity() {
            return m_equity;
        }

        public List errors() {
            return m_errors;
        }

        public JSONObject euCostReport() {
            return m_euCostReport;
        }

        /**
         * Replaces the stored report, for example with a wrapped or updated version. It does not
         * touch the request counter.
         */
        public void euCostReport(JSONObject euCostReport) {
            m_euCostReport = euCostReport;
        }

        public List financialEffectData() {
            return m_financialEffectData;
        }

        public List financialFlagsData() {
            return m_financialFlagsData;
        }

        public ImpactCurrenciesData impactCurrencies() {
            return m_impactCurrencies;
        }

        public List impactEffectData() {
            return m_impactEffectData;
        }

        public List impactFlagsData() {
            return m_impactFlagsData;
        }

        public boolean isFundSwapTaxFree() {
            return m_isFundSwapTaxFree;
        }

        public boolean isOK() {
            return m_okResponse;
        }

        public OrderData jsonOrderData() {
            return m_jsonOrderData;
        }

        public String jsonPayload() {
            return m_orderJsonPayload;
        }

        public List maintenance() {
            return m_maintenance;
        }

        public List margin() {
            return m_margin;
        }

        public List position() {
            return m_position;
        }

        public String swapHeader() {
            return m_swapHeader;
        }

        public List warnings() {
            return m_warnings;
        }
    }

    public static class ImpactFlagsData {
        /**
         * A shared sentinel for an empty entry. isNull compares by identity, so only this
         * instance, or null, counts as empty.
         */
        public static final ImpactFlagsData EMPTY = new ImpactFlagsData();

        public static List createImpactFlagsDataList(MessageProxy response) {
            return createFlagsDataList(FixTags.IMPACT_FLAG_ORDER_PREVIEW, response);
        }

        public static List createFinancialFlagsDataList(MessageProxy response) {
            return createFlagsDataList(FixTags.FINANCIAL_LENS_ORDER_PREVIEW_FLAGS, response);
        }

        public static List createFlagsDataList(FixTags.StringTagDescription tag, MessageProxy response) {
            String impactFlags = tag.fromStream(response.idMap());
            if (BaseUtils.isNotNull(impactFlags)) {
                List list = new ArrayList();
                if (impactFlags.contains(";")) {
                    String[] effectData = impactFlags.split(";");

                    // handle empty string
                    if (effectData.length == 1 && impactFlags.startsWith(";")) {
                        list.add(EMPTY);
                    }

                    for (String element : effectData) {
                        ImpactFlagsData data = createImpactFlagsData(element);
                        if (data != null) {
                            list.add(data);
                        }
                    }

                    // handle empty string
                    if (effectData.length == 1 && impactFlags.endsWith(";")) {
                        list.add(EMPTY);
                    }
                } else {
                    ImpactFlagsData data = createImpactFlagsData(impactFlags);
                    if (data != null) {
                        list.add(data);
                    }
                }
                return list;
            }
            return null;
        }

        public static ImpactFlagsData createImpactFlagsData(String impactFlag) {
            if (BaseUtils.isNull(impactFlag)) {
                return EMPTY;
            }

            List flagsParts = StringUtils.split(impactFlag, "\u001e");
            if (flagsParts.size() == 2) {
                final ImpactFlagsData impactFlagsData = new ImpactFlagsData();
                impactFlagsData.m_flagsCount = (String) flagsParts.get(0);
                impactFlagsData.m_flagsMessage = (String) flagsParts.get(1);
                return impactFlagsData;
            } else {
                S.err("Malformed Impact Flags Data in preview message: " + impactFlag);
                return null;
            }
        }

        public static boolean isNull(ImpactFlagsData value) {
            return value == null || value == EMPTY;
        }

        public String m_flagsCount;
        public String m_flagsMessage;

        public String flagsCount() {
            return m_flagsCount;
        }

        public String flagsMessage() {
            return m_flagsMessage;
        }
    }

    /**
     * Mirrors ImpactFlagsData with code and message fields, so the same rules apply: the same
     * splitting, the EMPTY sentinel, and null for a malformed entry.
     */
    public static class ImpactEffectData {
        public static final ImpactEffectData EMPTY = new ImpactEffectData();

        public static List createImpactEffectDataList(MessageProxy response) {
            return createEffectDataList(FixTags.IMPACT_EFFECT_ORDER_PREVIEW, response);
        }

        public static List createFinancialEffectDataList(MessageProxy response) {
            return createEffectDataList(FixTags.FINANCIAL_LENS_ORDER_PREVIEW_ALIGNMENT, response);
        }

        /**
         * Same algorithm as createFlagsDataList. It returns null for an absent tag, drops
         * malformed entries, and appends EMPTY after a single entry followed by a trailing
         * semicolon.
         */
        public static List createEffectDataList(FixTags.StringTagDescription tag, MessageProxy response) {
            String impactEffect = tag.fromStream(response.idMap());
            if (BaseUtils.isNotNull(impactEffect)) {
                List list = new ArrayList();
                if (impactEffect.contains(";")) {
                    String[] effectData = impactEffect.split(";");

                    // handle empty string
                    if (effectData.length == 1 && impactEffect.startsWith(";")) {
                        list.add(EMPTY);
                    }

                    for (String element : effectData) {
                        ImpactEffectData data = createImpactEffect(element);
                        if (data != null) {
                            list.add(data);
                        }
                    }

                    // handle empty string
                    if (effectData.length == 1 && impactEffect.endsWith(";")) {
                        list.add(EMPTY);
                    }
                } else {
                    ImpactEffectData data = createImpactEffect(impactEffect);
                    if (data != null) {
                        list.add(data);
                    }
                }
                return list;
            }
            return null;
        }

        public static ImpactEffectData createImpactEffect(String impactEffect) {
            if (BaseUtils.isNull(impactEffect)) {
                return EMPTY;
            }

            final List list = StringUtils.split(impactEffect, "\u001e");
            if (list.size() == 2) {
                final ImpactEffectData effectData = new ImpactEffectData();
                effectData.m_effectCode = (String) list.get(0);
                effectData.m_effectMessage = (String) list.get(1);
                return effectData;
            } else {
                S.err("Malformed Impact Effect Data in preview message: " + impactEffect);
                return null;
            }
        }

        public static boolean isNull(ImpactEffectData value) {
            return value == null || value == EMPTY;
        }

        public String m_effectCode;
        public String m_effectMessage;

        public String effectCode() {
            return m_effectCode;
        }

        public String effectMessage() {
            return m_effectMessage;
        }
    }

    public static class ImpactCurrenciesData {
        public ImpactCurrency m_fromCurrency;
        public ImpactCurrency m_toCurrency;

        /**
         * Expects a "currencies" array of exactly two objects, with the first read as the source
         * currency and the second as the target. With the wrong count, or on a JSON or number
         * error, the error is logged and the fields not yet set stay null. isValid then reports
         * the object invalid.
         */
        public ImpactCurrenciesData(String json) {
            try {
                JSONObject jso = new JSONObject(json);
                final JSONArray array = jso.getJSONArray("currencies");
                if (array.length() == 2) {
                    final JSONObject fromCurrency = array.getJSONObject(0);
                    m_fromCurrency = new ImpactCurrency(fromCurrency);
                    final JSONObject toCurrency = array.getJSONObject(1);
                    m_toCurrency = new ImpactCurrency(toCurrency);
                } else {
                    S.err("Malformed Impact json. Should be 2 currencies. json=" + json);
                }
            } catch (JSONException | NumberFormatException x) {
                S.err("Could not parse OrderPreviewMessageResponse impact data", x);
            }
        }

        public static boolean isValid(ImpactCurrenciesData d) {
            return d != null && ImpactCurrency.isValid(d.fromCurrency()) && ImpactCurrency.isValid(d.toCurrency());
        }

        public ImpactCurrency fromCurrency() {
            return m_fromCurrency;
        }

        public ImpactCurrency toCurrency() {
            return m_toCurrency;
        }
    }

    public static class ImpactCurrency {

        /**
         * The "currency" and "current" values are required, and getString and getDouble throw
         * JSONException when they are missing. The after-trade values are optional: optDouble
         * yields NaN when a key is absent, and the isValid helpers treat NaN as missing.
         */
        public ImpactCurrency(JSONObject data) throws JSONException {
            m_currency = data.getString("currency");
            m_current = data.getDouble("current");
            m_afterTrade = data.optDouble("after_trade");
            m_afterTradeMin = data.optDouble("after_trade_min");
            m_afterTradeMax = data.optDouble("after_trade_max");
        }

        /**
         * Both bounds are formatted with the caller's NumberFormat. If they format the same, one
         * value is returned. For example, with no fraction digits, 10.2 and 10.4 both format as
         * "10", giving "10". Otherwise the result is "min ~ max" with a non-breaking space before
         * the max. NaN bounds are formatted as given, so callers check isRange first.
         */
        public String getAfterTradeRange(NumberFormat nf) {
            String minFormatted = nf.format(m_afterTradeMin);
            String maxFormatted = nf.format(m_afterTradeMax);
            if (BaseUtils.equals(minFormatted, maxFormatted)) {
                return minFormatted;
            }
            return minFormatted + " ~\u00a0" + maxFormatted;
        }

        /**
         * True only when both bounds are present and not NaN. A single after-trade value alone
         * does not make a range.
         */
        public boolean isRange() {
            return isValid(m_afterTradeMin) && isValid(m_afterTradeMax);
        }

        /**
         * Valid when the currency code and the current value are present, and either a single
         * after-trade value or both range bounds are usable.
         */
        public static boolean isValid(ImpactCurrency c) {
            return c != null &&
                    BaseUtils.isNotNull(c.currency()) &&
                    c.current() != null &&
                    (isValid(c.afterTrade()) || (isValid(c.afterTradeMin()) && isValid(c.afterTradeMax())));
        }

        /**
         * Null and NaN both count as missing, which covers values that optDouble defaulted to NaN.
         */
        public static boolean isValid(Double value) {
            return value != null && !value.isNaN();
        }

        public String m_currency;
        public Double m_current;
        public Double m_afterTrade;
        public Double m_afterTradeMin;
        public Double m_afterTradeMax;

        public Double afterTrade() {
            return m_afterTrade;
        }

        public Double afterTradeMax() {
            return m_afterTradeMax;
        }

        public Double afterTradeMin() {
            return m_afterTradeMin;
        }

        public String currency() {
            return m_currency;
        }

        public Double current() {
            return m_current;
        }
    }
}
