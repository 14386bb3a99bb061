/*
 * Base controller for attached child orders that decides, from the order rules and the order data,
 * whether the attach section may show. update caches the result in m_isSupported, then
 * checkVisibility shows the container only when it is supported and not in label mode. Support is
 * a bit set of AttachOrderType flags, where any non-zero set counts. A static set of forced flags
 * is merged in during edit mode.
 */
package com.lannelor.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import contract.SecType;

import orders.AbstractOrderData;
import orders.OrderRulesResponse;
import orders.OrderType;
import orders.OrderTypeToken;

public abstract class AttachController extends SimpleController {
    public final OrderParamItemDropDown m_orderType;
    public boolean m_isSupported;
    /**
     * Static, so forced flags apply to every controller until they are toggled off.
     */
    public static int s_forceAttachOrderTypes;

    public AttachController(View view, Activity activity, OrderParamItemDropDown orderTypeDropDown) {
        this(view, activity, OrderChangeCallback.DUMMY_CALLBACK, orderTypeDropDown);
    }

    public AttachController(View view, Activity activity,
                            OrderChangeCallback orderChangeCallback,
                            OrderParamItemDropDown orderTypeDropDown) {
        super(view, activity, orderChangeCallback);
        m_orderType = orderTypeDropDown;
    }

    // Toggles the forced flag of the given type and reports whether it is now set
    public static boolean forceAttachOrderType(AttachOrderType orderType) {
        // XOR toggles one bit: from 0, forcing STOP_LOSS gives 2, and forcing it again returns to
        // 0.
        s_forceAttachOrderTypes ^= orderType.m_flag;
        return orderType.isSupported(s_forceAttachOrderTypes);
    }

    @Override
    public void update(Object data) {
        m_isSupported = isSupportedByDataAndOrderRules((AbstractOrderData) data);
        checkVisibility();
    }

    public final boolean isSupportedByDataAndOrderRules(AbstractOrderData data) {
        if (SecType.isMuniBond(m_orderType.record())) {
            return false;
        }

        OrderRulesResponse orderRules = orderRules();

        if (orderRules == null) {
            return false;
        }

        if (orderRules.blockChildOrders()) {
            return false;
        }

        // In edit mode the order's own flags decide, ORed with the forced ones: stored 1 with
        // forced 2 gives 3, and null stored flags use the forced set alone.
        if (inEditMode()) {
            Integer attachOrderTypes = data.getAttachOrderTypes();
            return isSupported(attachOrderTypes == null ?
                s_forceAttachOrderTypes :
                attachOrderTypes | s_forceAttachOrderTypes);
        }

        // New orders derive flags from the allowed order types: LIMIT enables profit taker (1) and
        // STOP enables stop loss (2), so either one alone is enough.
        int flags = 0;
        for (OrderType orderType : orderRules.getOrderTypes(true)) {
            if (orderType.token() == OrderTypeToken.LIMIT) {
                flags |= AttachOrderType.PROFIT_TAKER.m_flag;
            } else if (orderType.token() == OrderTypeToken.STOP) {
                flags |= AttachOrderType.STOP_LOSS.m_flag;
            }
        }

        return isSupported(flags);
    }

    @Override
    public void checkVisibility() {
        setContainerVisible(isSupported() && !isLabel());
    }

    public boolean isSupported() {
        return m_isSupported;
    }

    public boolean isSupported(int flags) {
        return flags > 0;
    }


    public enum AttachOrderType {
        PROFIT_TAKER(1), STOP_LOSS(2);

        public final int m_flag;

        AttachOrderType(int flag) {
            m_flag = flag;
        }

        public boolean isSupported(int flags) {
            return (flags & m_flag) > 0;
        }
    }
}
