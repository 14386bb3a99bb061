/*
 * Decides two post-trade options for a placed order: whether an opposite-side duplicate may be
 * offered, and how the exit-strategy button should appear. Both are static checks that need no
 * shared state. shouldHideExitStrategy walks an ordered chain of conditions, and the first one
 * that fails picks the outcome. It returns a diagnostic message, an optional string resource id
 * for the user, and an availability of AVAILABLE, UNAVAILABLE or HIDDEN.
 */
package com.lannelor.activity.orders.posttrade;

import com.lannelor.activity.orders.OrderActionsViewModel;
import com.lannelor.activity.orders.PostTradeExperienceFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.orders.AttachOrderData;
import com.lannelor.shared.chart.ChartTraderModel;
import com.connection.util.BaseUtils;

import contract.SecType;

import control.AllowedFeatures;
import control.Control;
import control.Record;
import control.Side;

import orders.AbstractOrderData;
import orders.OrderTypeToken;

public abstract class PostTradeExperienceUtils {
    /**
     * Returns true only when the order data permits duplicating the opposite side, the side is buy
     * or sell, the security is neither a combo nor a fund, and no order subtype is set. For
     * example, a buy stock order with the flag on and no subtype yields true.
     */
    public static boolean isDuplicationAllowed(Side side, AbstractOrderData abstractOrderData, SecType secType) {
        if (!abstractOrderData.getAllowDuplicateOpposite()) {
            return false;
        }
        if ((!side.isBuySide() && !side.isSellSide()) || SecType.isCombo(secType) || BaseUtils.isNotNull(abstractOrderData.getOrderSubtype()) || SecType.isFund(secType)) {
            return false;
        }
        return true;
    }

    /**
     * record is dereferenced before any check, so it must be non-null. The per-order flag is
     * tested first and overrides the record. number is read only for a Cancelled status, where
     * null and zero are treated alike.
     */
    public static PostTradeExperienceFragment.ExitStrategyButtonStatus shouldHideExitStrategy(String status, boolean cashQtyOrder, OrderTypeToken orderTypeToken, Record record, Number number, boolean exitStrategyAllowedForOrder) {
        String message;
        Integer messageId;
        // Stays AVAILABLE only when every check passes; each failing branch replaces it.
        OrderActionsViewModel.OrderActionAvailability orderActionAvailability = OrderActionsViewModel.OrderActionAvailability.AVAILABLE;
        Boolean bExitStrategyAvailable = record.exitStrategyAvailable();
        if (!exitStrategyAllowedForOrder) {
            message = "exit strategy not allowed for this order";
            messageId = Integer.valueOf(R.string.EXIT_STRATEGY_RESTRICTED_FOR_ORDER);
            orderActionAvailability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
        } else if (bExitStrategyAvailable == null) {
            message = "unknown exitStrategyAvailable";
            messageId = null;
            orderActionAvailability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
        } else if (!bExitStrategyAvailable.booleanValue()) {
            message = "exitStrategy is not available per Record";
            messageId = null;
            orderActionAvailability = OrderActionsViewModel.OrderActionAvailability.HIDDEN;
        } else if (Control.instance().allowedFeatures().allowExitStrategy()) {
            String reason;
            // A Cancelled order with a nonzero number, e.g. 5, is not stopped here. It goes on to
            // the contract, order-type and cash-quantity checks and can end up AVAILABLE.
            if (BaseUtils.equals("Cancelled", status) && (number == null || number.doubleValue() == 0.0)) {
                orderActionAvailability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
                messageId = Integer.valueOf(R.string.EXIT_STRATEGY_ORDER_CANCELLED);
                reason = "order is Cancelled";
            } else if (BaseUtils.equals("Inactive", status)) {
                orderActionAvailability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
                messageId = Integer.valueOf(R.string.EXIT_STRATEGY_ORDER_INACTIVE);
                reason = "order is Inactive";
            } else if (BaseUtils.equals("Filled", status)) {
                orderActionAvailability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
                messageId = Integer.valueOf(R.string.EXIT_STRATEGY_ORDER_FILLED);
                reason = "order is Filled";
            } else if (!ChartTraderModel.isSupportedContract(record)) {
                reason = "chart is not supported for contract: sectype=" + record.secType() + "; record" + record;
                orderActionAvailability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
                messageId = Integer.valueOf(R.string.EXIT_STRATEGY_CONTRACT_TYPE_NOT_SUPPORTED);
            } else if (!AttachOrderData.supportExitStrategyOrderType(orderTypeToken)) {
                reason = "order Type is not supported: " + orderTypeToken;
                orderActionAvailability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
                messageId = Integer.valueOf(R.string.EXIT_STRATEGY_ORDER_TYPE_NOT_SUPPORTED);
            } else if (cashQtyOrder) {
                orderActionAvailability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
                messageId = Integer.valueOf(R.string.POSTTRADE_TOOLS_NOTSUPPORTED);
                reason = "CashQtyOrder";
            } else {
                messageId = null;
                reason = null;
            }
            // Each sub-check reason gets a common prefix, so the message shows the record allowed
            // the tool but a later check failed.
            if (reason != null) {
                message = "exit strategy tool available per record but: " + reason;
            } else {
                message = null;
            }
        } else {
            // The message includes the current static flag value to aid diagnosis.
            message = "AllowedFeatures: allowExitStrategy not allowed: " + AllowedFeatures.s_allowExitStrategy;
            messageId = null;
            orderActionAvailability = OrderActionsViewModel.OrderActionAvailability.HIDDEN;
        }
        // message is diagnostic text only, while messageId is what a user could see; several
        // unavailable or hidden outcomes leave messageId null.
        return new PostTradeExperienceFragment.ExitStrategyButtonStatus(message, messageId, orderActionAvailability);
    }
}
