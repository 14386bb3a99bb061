/*
 * Turns an order rules JSON payload into default order settings: a default order preset read from
 * "DV", and time in force, sizes, default account, algo choice, messages and feature flags read
 * from "D" and the top level. While parsing, it collects the ids of fields the payload marks
 * invalid into m_invalidFields. The static helpers build a secondary order rules request in the
 * same "D"/"DV" shape and fold later responses into an existing instance. The merges either
 * overwrite only the values the new response carries or fill in an attached profit taker or stop
 * loss. invalidFields() hands out the live set, and the merges add to it through that reference.
 */
package orders;

import account.Account;
import account.AllocationDataHolder;

import com.connection.util.BaseUtils;

import control.AllowedFeatures;
import control.Control;
import control.Price;
import control.PriceRule;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.S;

public class OrderPresets {
	/**
	 * The three numbers given here for TIF are the same ids that optTIF adds literally, so
	 * changing them here needs the same change there.
	 */
	public static final OrderPreset.FieldDescription TIF = new OrderPreset.FieldDescription("TIF", 8, 14, 15);
	/**
	 * SIZE and CASH_SIZE are both built with the number 2.
	 */
	public static final OrderPreset.FieldDescription SIZE = new OrderPreset.FieldDescription("SIZE", 2);
	public static final OrderPreset.FieldDescription CASH_SIZE = new OrderPreset.FieldDescription("CASH_SIZE", 2);
	public static final OrderPreset.FieldDescription DISPLAY_SIZE = new OrderPreset.FieldDescription("DSZ", 3);
    /**
     * Stays null unless "DV" holds a recognised order type, or an invalid marker in its place.
     */
    public OrderPreset m_defaultOrderPreset;
    public TimeInForceToken m_tif;
    public String m_paxTifCancelTimeMins;
    public String m_mktTif;
    public String m_defaultAccountAllocationId;
    public boolean m_differentDefAccounts;
    /**
     * For m_size, m_cashSize and m_displaySize, null means optSize found no usable text, and
     * Double.MAX_VALUE means the text was an invalid or empty marker.
     */
    public Double m_size;
    public Double m_cashSize;
    public Double m_displaySize;
    /**
     * Three states: null when "PMALGO" is JSON null or absent, otherwise the boolean the server
     * sent.
     */
    public Boolean m_usePriceManagementAlgo;
    public String m_ibalgoStrategy;
    public String m_errorMessage;
    public String m_presetsName;
    public boolean m_isIbkrEuCostReportEligible;
    public String m_displayMessageUrl;
    /**
     * Null when the payload had no "FG" array, FALSE when the array exists without "BLK", TRUE
     * when it contains "BLK".
     */
    public Boolean m_blankPreset;
    public boolean m_receivedClassBError;
    public boolean m_supportsClosePosition;
    public boolean m_supportsSecondaryOrderRules;
    public boolean m_supportsPresetName;
    public boolean m_blockChildOrders;
    /**
     * Insertion-ordered set of field ids, filled by the constructor, optSize, optTIF and both
     * merge methods.
     */
    public Set m_invalidFields = new LinkedHashSet();

    /**
     * If json is rejected by BaseUtils.isNotNull, only an error is logged and every field keeps
     * its initial value. Any JSONException stops parsing at that point, so the fields not yet
     * assigned also keep their initial values.
     */
    public OrderPresets(String json, PriceRule priceRule) {
        if (BaseUtils.isNotNull(json)) {
            try {
            	JSONObject jo = new JSONObject(json);
                if (Control.logAll()) {
                    S.log("OrderPresets<> json=" + jo);
                }
                JSONObject jv = jo.optJSONObject("DV");
                // Only the first key of "DV" is read, so a payload with several order types keeps
                // just one of them. A missing "DV" object leaves the default preset null.
                Iterator it = jv == null? null: jv.keys();
                if (it != null && it.hasNext()) {
                    String ordTypeKey = (String)it.next();
                    OrderTypeToken orderTypeToken = OrderTypeToken.getByShortName(ordTypeKey);
                    // An unrecognised order type key is recorded only when OrderPreset.isInvalid
                    // accepts it. In that case a placeholder preset with a NULL order type is
                    // stored, id 16 is recorded and the class B error flag is set. Any other
                    // unknown key leaves the default preset null.
                    if (OrderTypeToken.NULL.equals(orderTypeToken)) {
                        if (OrderPreset.isInvalid(ordTypeKey)) {
                            OrderPreset orderPrice = new OrderPreset();
                            orderPrice.orderType(OrderTypeToken.NULL);
                            defaultOrderPreset(orderPrice);
                            m_invalidFields.add(16);
                            m_receivedClassBError = true;
                        }
                    } else {
                        // getJSONObject throws if the value under the key is not an object, which
                        // skips all of "D" and the top-level keys as well.
                        OrderPreset orderPreset = OrderPreset.createFromJSON(orderTypeToken, jv.getJSONObject(ordTypeKey), priceRule);
                        if (orderPreset != null) {
                            defaultOrderPreset(orderPreset);
                            m_invalidFields.addAll(orderPreset.invalidFields());
                        }
                    }
                    if (Control.logAll()) {
                        S.log(" invalidFields=" + m_invalidFields);
                    }
                }
                // A missing "D" object throws a JSONException here, so the later fields keep their
                // defaults.
                JSONObject d = jo.getJSONObject("D");
                m_tif = optTIF(d);
                // "5" is used when "PAX" is missing.
                m_paxTifCancelTimeMins = d.optString("PAX", "5");
                m_mktTif = d.optString("MKT_TIF");
                // With preferred accounts disabled, the payload's account values are ignored: the
                // allocation id becomes null and the different-accounts flag false.
                boolean preferredAccountsRemoved = !AllowedFeatures.allowPreferredAccount();
                m_defaultAccountAllocationId = preferredAccountsRemoved? null: d.optString("DEFAULT_ACCT");
                m_differentDefAccounts = !preferredAccountsRemoved && d.optBoolean("HAS_DIFFERENT_DEFAULT_ACCT");
                m_size = optSize(d, SIZE);
                m_cashSize = optSize(d, CASH_SIZE);
                m_displaySize = optSize(d, DISPLAY_SIZE);
                // getBoolean throws when "PMALGO" holds a value that is not a boolean, so that
                // payload loses every field read after this line.
                m_usePriceManagementAlgo = d.isNull("PMALGO")? null: Boolean.valueOf(d.getBoolean("PMALGO"));
                m_ibalgoStrategy = d.optString("STRATEGY");
                m_errorMessage = jo.optString("ERR");
                m_presetsName = jo.optString("PN");
                // The simulation switch forces eligibility regardless of "COST_REPORT".
                m_isIbkrEuCostReportEligible = AllowedFeatures.s_simulateIbkrEuCostReport.get() || jo.optBoolean("COST_REPORT");
                JSONObject displayMessage = jo.optJSONObject("displayMessage");
                if (displayMessage != null) {
                    m_displayMessageUrl = displayMessage.optString("url");
                }
                JSONArray flags = jo.optJSONArray("FG");
                if (Control.logAll()) {
                    S.log(" FLAGS=" + flags);
                }
                if (flags != null) {
                    m_blankPreset = Boolean.FALSE;
                    // Order does not matter here, because each known flag only ever sets its field
                    // to true. Unknown flags are ignored, and duplicates have no further effect.
                    for(int i = flags.length() - 1; i >= 0; i--) {
                        String s = flags.getString(i);
                        if (BaseUtils.equals(s, "BLK")) {
                            m_blankPreset = Boolean.TRUE;
                        } else if (BaseUtils.equals(s, "CLS")) {
                            m_supportsClosePosition = true;
                        } else if (BaseUtils.equals(s, "SCN")) {
                            m_supportsSecondaryOrderRules = true;
                        } else if (BaseUtils.equals(s, "PNS")) {
                            m_supportsPresetName = true;
                        } else if (BaseUtils.equals(s, "NOCHILD")) {
                            m_blockChildOrders = true;
                        }
                    }
                }
            } catch (JSONException e) {
                S.err("Could not parse json payload (8082) from OrderRulesResponse message.");
            }
        } else {
            S.err("JSON payload (8082) in OrderRulesResponse message is null. Cannot create Order Presets.");
        }
    }

    public boolean blockChildOrders() {
        return m_blockChildOrders;
    }

    public Double cashSize() {
        return m_cashSize;
    }

    public void cashSize(Double cashSize) {
        m_cashSize = cashSize;
    }

    /**
     * The lookup runs on every call, so the result follows whatever AllocationDataHolder holds at
     * that moment.
     */
    public Account defaultAccount() {
    	return BaseUtils.isNull(m_defaultAccountAllocationId)? null: AllocationDataHolder.findAccountByAllocId(m_defaultAccountAllocationId);
    }

    public OrderPreset defaultOrderPreset() {
        return m_defaultOrderPreset;
    }

    public void defaultOrderPreset(OrderPreset orderPreset) {
        m_defaultOrderPreset = orderPreset;
    }

    public boolean differentDefAccounts() {
        return m_differentDefAccounts;
    }

    public String displayMessageUrl() {
        return m_displayMessageUrl;
    }

    /**
     * There are five outcomes. Text that BaseUtils.isNull rejects gives null. An invalid marker
     * records fieldDescription's id and gives Double.MAX_VALUE. An empty marker gives
     * Double.MAX_VALUE without recording an id. Otherwise the text is parsed as a number, and text
     * that does not parse gives null. For example, "SIZE":"100" yields 100.0.
     */
    public final Double optSize(JSONObject json, OrderPreset.FieldDescription fieldDescription) {
        String size = json.optString(fieldDescription.getJsonKey());
        if (BaseUtils.isNull(size)) {
            return null;
        }
        if (OrderPreset.isInvalid(size)) {
            m_invalidFields.add(fieldDescription.fieldId());
            return Double.MAX_VALUE;
        }
        if (OrderPreset.isEmpty(size)) {
            return Double.MAX_VALUE;
        }
        try {
            // Double.valueOf also accepts forms such as "1e3", which yields 1000.0.
            return Double.valueOf(size);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Double displaySize() {
        return m_displaySize;
    }

    public void displaySize(Double displaySize) {
        m_displaySize = displaySize;
    }

    public String errorMessage() {
        return m_errorMessage;
    }

    public void errorMessage(String errorMessage) {
        m_errorMessage = errorMessage;
    }

    public String ibalgoStrategy() {
        return m_ibalgoStrategy;
    }

    /**
     * Returns the field itself, not a copy, so callers that add to it change this instance.
     */
    public Set invalidFields() {
        return m_invalidFields;
    }

    public Boolean isBlankPreset() {
        return m_blankPreset;
    }

    public boolean isIbkrEuCostReportEligible() {
        return m_isIbkrEuCostReportEligible;
    }

    public String mktTif() {
        return m_mktTif;
    }

    public void receivedClassBError(boolean receivedClassBError) {
        m_receivedClassBError = receivedClassBError;
    }

    public boolean receivedClassBError() {
        return m_receivedClassBError;
    }

    public Double size() {
        return m_size;
    }

    public void size(Double size) {
        m_size = size;
    }

    public boolean supportsClosePosition() {
        return m_supportsClosePosition;
    }

    public boolean supportsPresetName() {
        return m_supportsPresetName;
    }

    public boolean supportsSecondaryOrderRules() {
        return m_supportsSecondaryOrderRules;
    }

    public TimeInForceToken tif() {
        return m_tif;
    }

    public void tif(TimeInForceToken timeInForce) {
        m_tif = timeInForce;
    }

    public Boolean usePriceManagementAlgo() {
        return m_usePriceManagementAlgo;
    }

    public void usePriceManagementAlgo(Boolean usePriceManagementAlgo) {
        m_usePriceManagementAlgo = usePriceManagementAlgo;
    }

    /**
     * An invalid marker records all three TIF ids and yields INVALID. An empty marker yields
     * INVALID without recording ids. convertToDefaultLimitOrderWithInitialPrice later replaces
     * INVALID with DAY.
     */
    public TimeInForceToken optTIF(JSONObject json) {
        String tif = json.optString(TIF.getJsonKey());
        if (OrderPreset.isInvalid(tif)) {
            m_invalidFields.add(8);
            m_invalidFields.add(14);
            m_invalidFields.add(15);
            return TimeInForceToken.INVALID;
        }
        if (OrderPreset.isEmpty(tif)) {
            return TimeInForceToken.INVALID;
        }
        return TimeInForceToken.getByKey(tif, false);
    }

    public String presetsName() {
        return BaseUtils.notNull(m_presetsName);
    }

    public String paxTifCancelTimeMins() {
        return BaseUtils.notNull(m_paxTifCancelTimeMins);
    }

    /**
     * Unlike the constructor, which only logs on a rejected payload, this returns null so callers
     * can tell that nothing was built.
     */
    public static OrderPresets createFromJSON(String jsonPayload, PriceRule priceRule) {
        if (BaseUtils.isNull(jsonPayload)) {
            return null;
        }
        return new OrderPresets(jsonPayload, priceRule);
    }

    /**
     * Create a secondary order rules request from provided parameters
     * @param priceRule price rule used for formatting Double prices into server strings
     * @param orderRulesType order rules type of order sent to server
     * @param forEmptyResponse true to leave the price, offset and trailing fields out of the request
     * @param size size
     * @param cashSize cash size
     * @param displaySize display size
     * @param orderTypeKey order type
     * @param limitPrice limit price
     * @param stopPrice stop price
     * @param touchTriggerPrice touch trigger price
     * @param relativeOffsetAmount relative offset amount
     * @param trailingAmount trailing amount
     * @param tif time in force
     * @param orth outside regular trading hours
     * @param trailingUnit trailing unit
     * @param slodType stop loss order detail order type, or null
     * @param slStopPrice stop loss order detail stop price
     * @param slLimitPrice stop loss order detail limit price
     * @return request JSON
     */
    public static JSONObject createSecondaryOrderRulesRequest(
    		PriceRule priceRule,
    		OrderRulesType orderRulesType,
    		boolean forEmptyResponse,
    		Object size,
    		Object cashSize,
    		Object displaySize,
    		String orderTypeKey,
    		Object limitPrice,
    		Object stopPrice,
    		Object touchTriggerPrice,
    		Object relativeOffsetAmount,
    		Object trailingAmount,
    		Object tif,
    		Object orth,
    		Object trailingUnit,
            String slodType,
            Object slStopPrice,
            Object slLimitPrice) {
    	// Builds {"D":{sizes, TIF}, "DV":{orderTypeKey:{prices, ORTH, PTOD, SLOD}}}, the same
    	// layout the constructor reads. Each absent argument leaves its key out.
    	try {
            JSONObject json = new JSONObject();
            JSONObject jd = new JSONObject();
            putNotNull(jd, SIZE.getJsonKey(), size);
            putNotNull(jd, CASH_SIZE.getJsonKey(), cashSize);
            putNotNull(jd, DISPLAY_SIZE.getJsonKey(), displaySize);
            putNotNull(jd, TIF.getJsonKey(), tif);
            json.put("D", jd);
            JSONObject jv = new JSONObject();
            JSONObject jvv = new JSONObject();
            if (!forEmptyResponse) {
                // Only the limit, stop and touch trigger prices go through formatPrice. The
                // offset, trailing amount and trailing unit are sent as given.
                putNotNull(jvv, OrderPreset.LIMIT_PRICE.getJsonKey(), formatPrice(priceRule, limitPrice));
                putNotNull(jvv, OrderPreset.STOP_PRICE.getJsonKey(), formatPrice(priceRule, stopPrice));
                putNotNull(jvv, OrderPreset.RELATIVE_OFFSET_AMOUNT.getJsonKey(), relativeOffsetAmount);
                putNotNull(jvv, OrderPreset.TRAILING_AMOUNT.getJsonKey(), trailingAmount);
            	putNotNull(jvv, OrderPreset.TRAILING_UNIT.getJsonKey(), trailingUnit);
                putNotNull(jvv, OrderPreset.TOUCH_TRIGGER_PRICE.getJsonKey(), formatPrice(priceRule, touchTriggerPrice));
            }
            // ORTH is written even when forEmptyResponse is true.
            putNotNull(jvv, "ORTH", orth);
            // A profit taker request holds only an empty object under the limit order short name;
            // no prices are sent for it.
            if (orderRulesType == OrderRulesType.ATTACH_PROFIT_TAKER || orderRulesType == OrderRulesType.ATTACH_BRACKET) {
                JSONObject ptod = new JSONObject();
                JSONObject limit = new JSONObject();
                ptod.put(OrderTypeToken.LIMIT.displayShortName(), limit);
                jvv.put("PTOD", ptod);
            }
            // A bracket gets both PTOD and SLOD. Without slodType, SLOD holds an empty object
            // under the key "invalid". With slodType, the formatted stop loss prices are keyed
            // under that type.
            if (orderRulesType == OrderRulesType.ATTACH_STOP_LOSS || orderRulesType == OrderRulesType.ATTACH_BRACKET) {
            	String noTif = "invalid";
                JSONObject slod = new JSONObject();
                if (slodType != null) {
                    putNotNull(slod, OrderPreset.LIMIT_PRICE.getJsonKey(), formatPrice(priceRule, slLimitPrice));
                    putNotNull(slod, OrderPreset.STOP_PRICE.getJsonKey(), formatPrice(priceRule, slStopPrice));
                    noTif = slodType;
                }
                JSONObject twoPartRequest = new JSONObject();
                twoPartRequest.put(noTif, slod);
                jvv.put("SLOD", twoPartRequest);
            }
			jv.put(orderTypeKey, jvv);
			json.put("DV", jv);
			return json; 
        } catch(JSONException e) {
            S.err("Could not create secondary order rules request");
        }
        return null;
    }

    /**
     * Only a Double with a non-null PriceRule is converted, and only when getPrice returns a
     * Price. Anything else is returned unchanged; a String such as "12.5", for instance, passes
     * through as is.
     */
    public static Object formatPrice(PriceRule priceRule, Object price) {
    	if (priceRule != null && price != null && price instanceof Double) {
        	Price p = priceRule.getPrice((Double)price);
        	if (p != null) {
        		return p.toServerString();
        	}
    	}
    	return price;
    }

    /**
     * Skipping null keeps absent arguments out of the request entirely, so no key is written for
     * them.
     */
    public static void putNotNull(JSONObject json, String jsonKey, Object value) throws JSONException {
        if (value != null) {
            json.put(jsonKey, value);
        }
    }

    /**
     * Nothing happens unless both instances are non-null. If original has no default preset, only
     * the error message is copied. An order rules type other than profit taker or stop loss
     * attaches nothing but still copies invalid fields and the message.
     */
    public static void mergeWithAttachedOrdersResponse(OrderRulesType ordType, OrderPresets original, OrderPresets forMerge) {
        if (original != null && forMerge != null) {
            OrderPreset defaultOrderPreset = original.defaultOrderPreset();
            if (defaultOrderPreset != null) {
                OrderPreset response = forMerge.defaultOrderPreset();
                if (OrderRulesType.ATTACH_PROFIT_TAKER == ordType) {
                    OrderPreset payload = response == null? null: response.profitTaker();
                    // Falls back to a plain limit profit taker when the response carries none.
                    defaultOrderPreset.profitTaker(payload == null? getDefaultProfitTaker(): payload);
                } else if (OrderRulesType.ATTACH_STOP_LOSS == ordType) {
                    OrderPreset payload = response == null? null: response.stopLoss();
                    // Falls back to a stop loss with a NULL order type and id 11 marked invalid.
                    defaultOrderPreset.stopLoss(payload == null? getDefaultStopLoss(): payload);
                }
                // Copies the default preset's invalid ids into the shared set after the attachment
                // is set.
                original.invalidFields().addAll(defaultOrderPreset.invalidFields());
            }
            // The message is overwritten whatever forMerge holds, clearing any earlier error.
            original.errorMessage(forMerge.errorMessage());
        }
    }

    public static OrderPreset getDefaultProfitTaker() {
        OrderPreset profitTaker = new OrderPreset();
        profitTaker.orderType(OrderTypeToken.LIMIT);
        return profitTaker;
    }

    /**
     * Id 11 is put into this new preset's own invalid set, from which
     * mergeWithAttachedOrdersResponse copies it into the shared set.
     */
    public static OrderPreset getDefaultStopLoss() {
        OrderPreset stopLoss = new OrderPreset();
        stopLoss.orderType(OrderTypeToken.NULL);
        stopLoss.invalidFields().add(11);
        return stopLoss;
    }

    /**
     * A null value in forMerge means "keep the original value", so each top-level setting is
     * copied only when forMerge has one. receivedClassBError can be switched on here but never
     * off.
     */
    public static void mergeWithSecondaryOrderRulesResponse(OrderPresets original, OrderPresets forMerge) {
        if (original != null && forMerge != null) {
            if (forMerge.size() != null) {
                original.size(forMerge.size());
            }
            if (forMerge.cashSize() != null) {
                original.cashSize(forMerge.cashSize());
            }
            if (forMerge.tif() != null) {
                original.tif(forMerge.tif());
            }
            if (forMerge.displaySize() != null) {
                original.displaySize(forMerge.displaySize());
            }
            if (forMerge.usePriceManagementAlgo() != null) {
                original.usePriceManagementAlgo(forMerge.usePriceManagementAlgo());
            }
            if (forMerge.receivedClassBError()) {
                original.receivedClassBError(true);
            }
            OrderPreset original_defaultOrderPreset = original.defaultOrderPreset();
            OrderPreset forMerge_defaultOrderPreset = forMerge.defaultOrderPreset();
            // There are three cases. With both presets present, each non-null value from forMerge
            // overwrites the original's. If forMerge has no default preset, the original keeps its
            // prices but its order type becomes NULL. If the original has no default preset, it
            // adopts forMerge's, which may itself be null.
            if (original_defaultOrderPreset != null) {
                if (forMerge_defaultOrderPreset != null) {
                    if (forMerge_defaultOrderPreset.orderType() != null) {
                    	original_defaultOrderPreset.orderType(forMerge_defaultOrderPreset.orderType());
                    }
                    if (forMerge_defaultOrderPreset.limitPrice() != null) {
                        original_defaultOrderPreset.limitPrice(forMerge_defaultOrderPreset.limitPrice());
                    }
                    if (forMerge_defaultOrderPreset.priceCap() != null) {
                        original_defaultOrderPreset.priceCap(forMerge_defaultOrderPreset.priceCap());
                    }
                    if (forMerge_defaultOrderPreset.stopPrice() != null) {
                        original_defaultOrderPreset.stopPrice(forMerge_defaultOrderPreset.stopPrice());
                    }
                    if (forMerge_defaultOrderPreset.trailingAmount() != null) {
                        original_defaultOrderPreset.trailingAmount(forMerge_defaultOrderPreset.trailingAmount());
                    }
                    if (forMerge_defaultOrderPreset.trailingUnit() != null) {
                        original_defaultOrderPreset.trailingUnit(forMerge_defaultOrderPreset.trailingUnit());
                    }
                    if (forMerge_defaultOrderPreset.relativeOffsetAmount() != null) {
                        original_defaultOrderPreset.relativeOffsetAmount(forMerge_defaultOrderPreset.relativeOffsetAmount());
                    }
                    if (forMerge_defaultOrderPreset.touchTriggerPrice() != null) {
                        original_defaultOrderPreset.touchTriggerPrice(forMerge_defaultOrderPreset.touchTriggerPrice());
                    }
                } else {
                    original_defaultOrderPreset.orderType(OrderTypeToken.NULL);
                }
            } else {
                original.defaultOrderPreset(forMerge_defaultOrderPreset);
            }
            // Invalid ids are added to the existing set and never removed, so ids from earlier
            // responses stay.
            if (forMerge_defaultOrderPreset != null) {
                original.invalidFields().addAll(forMerge_defaultOrderPreset.invalidFields());
            }
            // As in the attached-orders merge, the error message is always replaced.
            original.errorMessage(forMerge.errorMessage());
        }
    }

    /**
     * orderRulesResponse is dereferenced unchecked, so it must be non-null whenever orderPresets
     * is.
     */
    public static void convertToDefaultLimitOrderWithInitialPrice(
    		OrderPresets orderPresets, Double marketPrice, OrderRulesResponse orderRulesResponse) {
        // Switches the default order to a limit order at the given price and replaces an invalid tif with DAY
        if (orderPresets == null) {
        	return;
        }
        String ordTypeKey = OrderTypeToken.LIMIT.key();
        AbstractCollection ordTypes = orderRulesResponse.getOrderTypes(true);
        // Support is checked by comparing an OrderType built from the limit key against the
        // response's list. When limit is absent, a warning is logged and nothing changes,
        // including the error message and the time in force.
        if (!ordTypes.contains(new OrderType(ordTypeKey))) {
            S.warning(String.format("OrderPresets.convertToDefaultLimitOrderWithInitialPrice->%s failed, %s is NOT supported(%s)", marketPrice, ordTypeKey, ordTypes));
            return;
        }
        OrderPreset defaultOrderPreset = orderPresets.defaultOrderPreset();
        // A missing default preset is skipped, yet the message and time in force below are still
        // updated. A null marketPrice gives a limit order with a null price.
        if (defaultOrderPreset != null) {
            defaultOrderPreset.orderType(OrderTypeToken.LIMIT);
            defaultOrderPreset.limitPrice(marketPrice);
        }
        orderPresets.errorMessage("");
        // Only INVALID is replaced; any other time in force, including null, is kept.
        if (TimeInForceToken.INVALID.equals(orderPresets.tif())) {
            orderPresets.tif(TimeInForceToken.DAY);
        }
    }
}
