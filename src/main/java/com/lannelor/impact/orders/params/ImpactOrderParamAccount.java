/*
 * Account selection row. The order rules produce the account list, wrapped in value holders, as
 * the row's choices. The editor shows the account's display name, while getString yields the
 * account or allocation id. Construction subscribes to allocation data and picks the initial
 * account through postInit. destroy unsubscribes after destroying the UI holder. Incoming order
 * data may carry an allocation id instead of an Account, and that id is resolved through
 * AllocationDataHolder.
 */
package com.lannelor.impact.orders.params;

import account.Account;
import account.AllocationDataGlobalModelsProfileListener;
import account.AllocationDataHolder;

import com.lannelor.shared.activity.orders.OrderParamUiHolder;
import com.lannelor.shared.activity.orders.OrderParamUiResParams;
import com.lannelor.shared.activity.orders.OrderParamValueHolder;
import com.lannelor.shared.activity.orders.OrderSubscriptionLogic;
import com.lannelor.shared.activity.orders.OrderUtils;
import com.lannelor.shared.activity.orders.oe2.IOe2OrderEditActionProvider;
import com.lannelor.shared.activity.orders.oe2.Oe2EditorType;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.Control;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import orders.AbstractOrderData;
import orders.OrderRulesResponse;

import utils.S;

public class ImpactOrderParamAccount extends ImpactBaseOrderParamItem {

    /**
     * This listener only logs. It is subscribed in the constructor and unsubscribed in destroy, so
     * destroy must be called to end the subscription.
     */
    public final AllocationDataGlobalModelsProfileListener m_allocListListener = new AllocationDataGlobalModelsProfileListener("ImpactOrderParamAccount") {

        @Override
        public void notifyAllAllocationsReceived() {
            S.log("ImpactOrderParamAccount.notifyAllAllocationsReceived");
        }
    };

    public ImpactOrderParamAccount(IOe2OrderEditActionProvider oeProvider, OrderParamUiResParams resParams) {
        super(oeProvider, resParams);
        m_allocListListener.subscribe();
        // Forced, so a default account always goes through the out-of-range correction.
        // orderRules() here returns any rules already set, or the template fallback.
        postInit(true);
    }

    @Override
    public void orderRules(OrderRulesResponse orderRules) {
        super.orderRules(orderRules);
        // The choices are rebuilt from scratch on each rules change, but the current value is not
        // re-checked against them.
        List allowedValues = OrderSubscriptionLogic.generateAccountsList(orderRules);
        List<OrderParamValueHolder> data = new ArrayList<>();
        for (Iterator iterator = allowedValues.iterator(); iterator.hasNext(); ) {
            Account account = (Account) iterator.next();
            data.add(new OrderParamValueHolder(account));
        }
        setData(data);
    }

    @Override
    public String getString(Object entry) {
        return getString((OrderParamValueHolder) entry);
    }

    @Override
    public OrderParamUiHolder createOrderParamUiHolder(OrderParamUiResParams resParams) {
        return new ImpactListUiHolder(Oe2EditorType.ACCOUNT, this, resParams);
    }

    public String getString(OrderParamValueHolder value) {
        Account account = value != null ? (Account) value.paramValue() : null;
        // Returns an empty string when there is no holder or no account.
        return account != null ? account.accountOrAllocId() : "";
    }

    @Override
    public void setEditorValue(Object entry) {
        setEditorValue((OrderParamValueHolder) entry);
    }

    public void setEditorValue(OrderParamValueHolder value) {
        super.setEditorValue(value);
        Account account = value != null ? (Account) value.paramValue() : null;
        ImpactOrderParamUiHolder v = uiHolder();
        if (v != null) {
            // The editor shows the display name, whereas getString returns accountOrAllocId.
            v.updateEditor(account != null ? account.displayName() : "");
        }
    }

    @Override
    public void update(AbstractOrderData orderData) {
        Object orderAccount = orderData.getAccount();
        Account theAccount = null;
        if (orderAccount instanceof Account) {
            theAccount = (Account) orderAccount;
        } else {
            // some times we get allocId instead of account, convert it
            theAccount = AllocationDataHolder.findAccountByAllocId(BaseUtils.notNull(orderAccount));
        }

        if (theAccount != null) {
            setValue(new OrderParamValueHolder(theAccount));
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        m_allocListListener.unSubscribe();
    }

    @Override
    public void setLabel(boolean invalidValue) {
        super.setLabel(invalidValue);
        // An invalid label hides the whole row container; a valid one shows it.
        BaseUIUtil.visibleOrGone(container(), !invalidValue);
    }

    public void postInit(boolean forced) {
        final OrderParamValueHolder valueHolder = (OrderParamValueHolder) getValue();
        Account defaultValue = valueHolder != null ? (Account) valueHolder.paramValue() : null;

        final Control control = Control.instance();
        if (defaultValue == null) {
            // Falls back to the globally selected account when the row has no value yet.
            defaultValue = control.account();
        }
        if (control.allocatDataHolder().singleAccountSetup()) {
            // In a single-account setup the row is hidden through setLabel(true), and the
            // uncorrected default is still set below.
            setLabel(true);
        } else {
            final OrderRulesResponse orderRules = orderRules();
            // Example: when forced is false and a default exists, that default is kept as is; when
            // forced is true or there is no default, OrderUtils corrects it using close-position,
            // close-side and order-origin from the provider.
            Account correctedValue = (defaultValue != null && !forced) ? defaultValue :
                    OrderUtils.correctAccountOutOfRange(defaultValue, orderRules, oeProvider().isClosePosition(), oeProvider().isCloseSide(),
                            oeProvider().orderOrigin());
            // Warns only when the correction replaced the default.
            if (!BaseUtils.equals(defaultValue, correctedValue)) {
                S.warning(String.format("ImpactOrderParamAccount.postInit: ignoring default account %s since is out of range, selecting %s",
                        defaultValue, correctedValue));
            }
            defaultValue = correctedValue;
        }
        // The holder may wrap null when neither the row nor Control had an account and the
        // correction returned none.
        setValue(new OrderParamValueHolder(defaultValue));
    }
}
