/*
 * Provides the order-type field of the order entry editor, offering a list of order types taken
 * from the order rules. For a new order the list holds only limit, market and stop. For a modified
 * working order it holds the original type plus the one type the modify map allows, and a crypto
 * order keeps only its original type. orderRules rebuilds the list through allowedValues and
 * createTypesRange, and update maps incoming order data (an OrderType, a token or a string) onto
 * an entry of that list. syncWithRange snaps every value shown or set to a list entry, falling
 * back to a NULL type.
 */
package com.lannelor.impact.orders.params;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.orders.BaseOrderEntryDataHolder;
import com.lannelor.shared.activity.orders.OrderParamUiHolder;
import com.lannelor.shared.activity.orders.OrderParamUiResParams;
import com.lannelor.shared.activity.orders.OrderParamValueHolder;
import com.lannelor.shared.activity.orders.oe2.IOe2OrderEditActionProvider;
import com.lannelor.shared.activity.orders.oe2.Oe2EditorType;
import com.connection.util.BaseUtils;

import contract.SecType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import orders.AbstractOrderData;
import orders.OrderParamItemDescription;
import orders.OrderRulesResponse;
import orders.OrderType;
import orders.OrderTypeToken;

import utils.ArrayUtils;
import utils.ICriteria;
import utils.S;

public class ImpactOrderType extends ImpactBaseOrderParamItem<OrderParamValueHolder<OrderType>>
{

    /**
     * Maps an original order type to the one other type a pending order may be changed to while
     * being modified; types absent from the map have no allowed change.
     */
    public static final Map<OrderTypeToken, OrderTypeToken> ORDER_TYPE_PEND_ORDER_MODIFY_MAP = createOrderTypeChangeRuleMap();

    /**
     * Placeholder type built from the NULL token; syncWithRange returns it when a value is not in
     * the list.
     */
    public static final OrderType NULL = new OrderType(OrderTypeToken.NULL.key());
    public static final List<OrderTypeToken> ALLOWED = Arrays.asList(
            OrderTypeToken.LIMIT,
            OrderTypeToken.MARKET,
            OrderTypeToken.STOP
    );

    /**
     * Adapts isAllowedOrderType to the criteria interface that ArrayUtils.filter takes in
     * allowedValues; each value passed in is cast to OrderType.
     */
    public final ICriteria m_allowedOrderTypeCriteria = new ICriteria()
    {
        @Override
        public boolean accept(Object val)
        {
            return isAllowedOrderType((OrderType) val);
        }
    };

    public ImpactOrderType(IOe2OrderEditActionProvider editActionProvider, OrderParamUiResParams resParams)
    {
        super(editActionProvider, resParams);
    }

    /**
     * In edit mode with a known original type: the same token is always accepted, crypto accepts
     * nothing else, and otherwise only the mapped type is accepted. For example, original LIMIT
     * accepts MARKET (the map sends LIMIT to MARKET) but rejects STOP. Outside edit mode, or with
     * a null original, only tokens in ALLOWED pass.
     */
    private boolean isAllowedOrderType(OrderType orderType)
    {

        OrderParamValueHolder<OrderType> origValue = getOrigValue();

        final SecType secType = oeProvider().secType();

        if (inEditMode() && !OrderParamValueHolder.isNull(origValue))
        {
            OrderType origOrderType = origValue.paramValue();
            // A holder whose wrapped type is null is compared as the NULL token, which has no
            // entry in the modify map.
            OrderTypeToken origToken = origOrderType != null ? origOrderType.token() : OrderTypeToken.NULL;
            if (BaseUtils.equals(origToken, orderType.token()))
            {
                return true;
            }

            // crypto orders keep their original order type when modified
            if (SecType.isCrypto(secType))
            {
                return false;
            }

            return BaseUtils.equals(ORDER_TYPE_PEND_ORDER_MODIFY_MAP.get(origToken), orderType.token());
        }

        return ALLOWED.contains(orderType.token());
    }

    @Override
    public OrderParamItemDescription getFieldDescription()
    {
        return BaseOrderEntryDataHolder.FIELD_ORDER_TYPE;
    }

    @Override
    public void checkVisibility()
    {
        // The field is hidden for exercise or lapse orders.
        setContainerVisible(!oeProvider().isExerciseOrLapse());
    }

    @Override
    public OrderParamUiHolder createOrderParamUiHolder(OrderParamUiResParams resParams)
    {
        return new ImpactListUiHolder(Oe2EditorType.ORDER_TYPE, this, resParams);
    }

    @Override
    public String getString(OrderParamValueHolder<OrderType> orderTypeValueHolder)
    {
        OrderType ot = orderTypeValueHolder.paramValue();
        return ot != null ? ot.token().displayName() : "";
    }

    @Override
    public void setEditorValue(OrderParamValueHolder<OrderType> value)
    {
        // The value is snapped to the current list before it is stored, so the editor text below
        // always shows a list entry's name or the fallback.
        value = syncWithRange(value);
        super.setEditorValue(value);

        OrderType orderType = value != null ? value.paramValue() : null;
        ImpactOrderParamUiHolder holder = uiHolder();
        if (holder != null)
        {
            // A null type shows as empty text; the UI holder may not exist yet, in which case only
            // the stored value changes.
            holder.updateEditor(orderType != null ? orderType.token().displayName() : "");
        }
    }

    @Override
    public void orderRules(OrderRulesResponse orderRules)
    {
        super.orderRules(orderRules);
        // New rules can change which types are allowed, so the list is rebuilt each time rules
        // arrive.
        setData(createTypesRange());
    }

    public final List<OrderParamValueHolder<OrderType>> createTypesRange()
    {
        List<OrderParamValueHolder<OrderType>> ret = new ArrayList<OrderParamValueHolder<OrderType>>();
        for (Object t : allowedValues())
        {
            ret.add(new OrderParamValueHolder<OrderType>((OrderType) t));
        }
        return ret;
    }

    @Override
    public List allowedValues()
    {
        // Asks the rules for their order types and keeps only those that pass isAllowedOrderType,
        // so the result depends on edit mode and the original order.
        return ArrayUtils.filter(orderRules().getOrderTypes(true), m_allowedOrderTypeCriteria);
    }

    @Override
    public void setData(List data)
    {
        super.setData(data);
        S.log("ImpactOrderType.setData:" + data);
    }

    @Override
    public void update(AbstractOrderData orderData)
    {
        // Builds the list on first use, when rules have not already filled it, so the lookups
        // below have entries to match against.
        if (S.isNull(getData()))
        {
            setData(createTypesRange());
        }
        Object orderType = orderData.getOrderType();
        if (orderType instanceof OrderType)
        {
            setValue(syncWithRange(new OrderParamValueHolder<OrderType>((OrderType) orderType)));
        }
        else if (orderType instanceof OrderTypeToken)
        {
            OrderTypeToken token = (OrderTypeToken) orderType;
            OrderType ot = null;
            if (!OrderTypeToken.isNull(token))
            {
                ot = new OrderType(token.key());
            }
            setValue(syncWithRange(new OrderParamValueHolder<OrderType>(ot)));
        }
        else
        {
            // Any other value is matched by its text against list keys or display names; null or
            // empty text gives a holder wrapping null.
            setValue(orderType == null || BaseUtils.isNull(orderType.toString()) ? new OrderParamValueHolder<OrderType>(null) : getObject(orderType.toString()));
        }
    }

    /**
     * Outside edit mode this is just the current value. In edit mode it prefers the type recorded
     * in the order status, falling back to the current value when there is no status or no type in
     * it.
     */
    public final OrderParamValueHolder<OrderType> getOrigValue()
    {
        if (!inEditMode())
        {
            return getValue();
        }
        AbstractOrderData.StatusRecordOrderData statusRecord = oeProvider().getOrderStatusData();
        OrderType ot = statusRecord != null ? statusRecord.getOrderType() : null;

        if (ot != null)
        {
            return new OrderParamValueHolder<OrderType>(ot);
        }

        return getValue();
    }

    public final OrderParamValueHolder<OrderType> syncWithRange(OrderParamValueHolder<OrderType> value)
    {
        return syncWithRange(value, getData(), oeProvider().isTransmitted());
    }

    /**
     * Returns the list entry equal to value, or the NULL-type placeholder when it is not found.
     * When the result has the NULL token and the order is transmitted, the caller's value is kept
     * instead, so a working order whose type left the list still shows its real type; both cases
     * are logged as errors.
     */
    public static OrderParamValueHolder<OrderType> syncWithRange(OrderParamValueHolder<OrderType> value, List<OrderParamValueHolder<OrderType>> range, boolean isTransmitted)
    {
        OrderParamValueHolder<OrderType> ret = new OrderParamValueHolder<OrderType>(NULL);
        // A null list or null value counts as not found (index -1).
        int ix = range != null && value != null ? range.indexOf(value) : -1;
        if (ix >= 0)
        {
            ret = range.get(ix);
        }
        if (ret.paramValue() != null && BaseUtils.equals(ret.paramValue().token(), OrderTypeToken.NULL))
        {
            if (isTransmitted)
            {
                ret = value;
                S.err(String.format("ImpactOrderType.syncWithRange: %s is out of range %s but keep orig since working order.", value, range));
            }
            else
            {
                S.err(String.format("ImpactOrderType.syncWithRange: %s is out of range %s keep NULL", value, range));
            }
        }
        return ret;
    }

    public boolean isValidValue(OrderParamValueHolder<OrderType> value)
    {
        OrderType ot = value != null ? value.paramValue() : null;
        // Checks only against the fixed ALLOWED set, independent of edit mode or the rules.
        return ot != null && ALLOWED.contains(ot.token());
    }


    @Override
    public OrderParamValueHolder<OrderType> getObject(final String text)
    {
        // Matches by token key or by display name, so both stored codes and shown labels resolve.
        // Each list entry must wrap a non-null type, since its token is read directly.
        for (OrderParamValueHolder<OrderType> data : (List<OrderParamValueHolder<OrderType>>) getData())
        {
            final OrderTypeToken token = data.paramValue().token();
            if (
                BaseUtils.equals(token.key(), text) ||
                BaseUtils.equals(token.displayName(), text)
            )
            {
                return data;
            }
        }
        // With no match, a fresh NULL-type holder is returned rather than null.
        return new OrderParamValueHolder<OrderType>(new OrderType(OrderTypeToken.NULL.key()));

    }

    /**
     * LIMIT and STOP may each change to MARKET; no other change is listed.
     */
    public static Map<OrderTypeToken, OrderTypeToken> createOrderTypeChangeRuleMap()
    {
        Map<OrderTypeToken, OrderTypeToken> map = new HashMap<OrderTypeToken, OrderTypeToken>();

        map.put(OrderTypeToken.LIMIT, OrderTypeToken.MARKET);
        map.put(OrderTypeToken.STOP, OrderTypeToken.MARKET);

        return map;
    }

    @Override
    public int hiddenFocusRequesterId()
    {
        return R.id.hidden_focus_requester;
    }
}
