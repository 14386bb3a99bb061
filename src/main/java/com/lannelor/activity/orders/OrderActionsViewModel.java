/*
 * Shows a row of post-trade order action buttons and decides, for each action, whether it is
 * available, shown but unavailable, or hidden. The constructor inflates the layout from a ViewStub
 * and keys each button by OrderAction in an EnumMap. updateActions works out each action's
 * availability from the order data, contract record and trader record. updateButtonsVisibility
 * then applies the results and, if anything changed, gives all buttons the same width. Click
 * listeners are wrapped so that a button marked unavailable shows a hint popup instead of running
 * its action. updateHintInClickListener reuses the listener stored by setOnClickListener, so
 * setOnClickListener must be called first.
 */
package com.lannelor.activity.orders;

import account.Account;

import alerts.SecTypeWrapper;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.method.TransformationMethod;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

import com.lannelor.activity.orders.posttrade.PostTradeExperienceUtils;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.alerts.AlertsUtility;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.options.OptionsUtils;
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.ContractDetailsUtils;
import com.connection.util.BaseUtils;
import com.connection.util.ILog;

import contract.SecType;

import control.Record;
import control.Side;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import orders.AbstractOrderData;
import orders.OrderStatus;
import orders.OrderType;

import utils.S;

/**
 * Class that will keep data related to the order actions that are presented on the
 * order actions view of the {@link PostTradeExperienceFragment}
 *
 * @see OrderAction
 */
public class OrderActionsViewModel {
    /**
     * Last exit-strategy reason that was logged, so the same warning is not repeated on every
     * update.
     */
    public String m_lastHideReason;
    /**
     * Filled by the constructor with all nine buttons, so get() finds every OrderAction; the width
     * pass iterates these values in enum declaration order.
     */
    public final EnumMap<OrderAction, TextView> orderActionViews;
    /**
     * Raw, undecorated listeners, kept so that updateHintInClickListener can wrap them again with
     * a different hint.
     */
    public final EnumMap<OrderAction, OnClickListener> orderActionListeners;
    /**
     * Pixel width that the widest single-line label may use; a wider label switches all buttons to
     * two lines.
     */
    public final int m_widthLimit;
    public final ViewGroup m_parent;
    public final ILog m_logger;

    public enum OrderAction {
        EXIT_STRATEGY,
        MODIFY_ORDER,
        CANCEL_ORDER,
        CREATE_ALERT,
        DUPLICATE_ORDER,
        OPPOSITE_ORDER,
        RECURRING_INVESTMENT,
        OPTION_WIZARD,
        OPTION_CHAIN
    }

    /**
     * Sends a click either to the wrapped action or to a hint popup, depending on the view's
     * activated state.
     */
    public static class OnClickListenerDecorator implements OnClickListener {
        public final OnClickListener m_listener;
        /**
         * When null, clicking an activated button does nothing, because showInformationPopup
         * returns straight away.
         */
        @Nullable
        public final Integer m_hintId;

        public OnClickListenerDecorator(OnClickListener listener, @Nullable Integer hintId) {
            m_listener = listener;
            m_hintId = hintId;
        }

        /**
         * Opens the popup above the view when fewer than 300 px remain below it, and as a
         * drop-down otherwise. Example: screen height 2000, view top 1600, height 150 gives 250 px
         * below, which is under 300. The popup is then placed with Gravity.BOTTOM and a y offset
         * of display height minus 1600, so its bottom edge meets the view's top.
         */
        public final void showInformationPopup(View view) {
            if (m_hintId == null) return;
            PopupWindow window = new PopupWindow(view.getContext(), null, R.attr.popupMenuStyle);
            window.setFocusable(true);
            LayoutInflater inflater = LayoutInflater.from(view.getContext());
            TextView textView = (TextView) inflater.inflate(R.layout.hint_popup, null);
            textView.setText(m_hintId);

            window.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            window.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            window.setContentView(textView);
            int[] viewLocation = new int[2];
            view.getLocationOnScreen(viewLocation);
            int spaceTillButtons = 300;

            int screenHeight = BaseUIUtil.getScreenHeight(view.getContext());
            int spaceFromBottomScreen = screenHeight - view.getHeight() - viewLocation[1];
            if (spaceFromBottomScreen < spaceTillButtons) {
                Point p = new Point();
                view.getDisplay().getRealSize(p);
                window.showAtLocation(view, Gravity.START | Gravity.BOTTOM, viewLocation[0], p.y - viewLocation[1]);
            } else {
                window.showAsDropDown(view);
            }
        }

        @Override
        public void onClick(View view) {
            // Only UNAVAILABLE sets the activated flag, so activated here means the action is
            // shown but blocked.
            if (view.isActivated()) {
                showInformationPopup(view);
            } else {
                m_listener.onClick(view);
            }
        }
    }

    /**
     * Maps each availability to a visibility value and an activated flag. AVAILABLE is visible and
     * not activated. UNAVAILABLE is visible and activated, which makes clicks show a hint. HIDDEN
     * is GONE.
     */
    public enum OrderActionAvailability {
        AVAILABLE(View.VISIBLE, false),
        UNAVAILABLE(View.VISIBLE, true),
        HIDDEN(View.GONE, false);

        private final int m_visibility;
        private final boolean m_isActivated;

        OrderActionAvailability(int visibility, boolean isActivated) {
            m_visibility = visibility;
            m_isActivated = isActivated;
        }
    }

    /**
     * m_parent must be inflated before getOrderActionViews runs, because the button lookups use
     * it.
     */
    public OrderActionsViewModel(ViewStub stub, int widthLimit, ILog logger) {
        m_logger = logger;
        stub.setLayoutResource(R.layout.post_trade_exp_order_actions);

        m_parent = (ViewGroup) stub.inflate();
        orderActionViews = new EnumMap<>(OrderAction.class);
        orderActionListeners = new EnumMap<>(OrderAction.class);

        // Only the button is kept here; the drawable id is used up inside getOrderActionViews.
        for (kotlin.Triple<OrderAction, Button, Integer> triple : getOrderActionViews()) {
            orderActionViews.put(triple.getFirst(), triple.getSecond());
        }

        m_widthLimit = widthLimit;
    }

    /**
     * Finds the nine buttons in the inflated layout and gives each one a top icon. Each call
     * builds new drawables and applies them again.
     */
    public final List<kotlin.Triple<OrderAction, Button, Integer>> getOrderActionViews() {
        final List<kotlin.Triple<OrderAction, Button, Integer>> list = new ArrayList<>();

        list.add(new kotlin.Triple<>(OrderAction.EXIT_STRATEGY, m_parent.findViewById(R.id.exit_strategy_btn), R.drawable.ic_exit_strategy));
        list.add(new kotlin.Triple<>(OrderAction.MODIFY_ORDER, m_parent.findViewById(R.id.modify_order_button), R.drawable.ic_impact_edit));
        list.add(new kotlin.Triple<>(OrderAction.CANCEL_ORDER, m_parent.findViewById(R.id.cancel_btn), R.drawable.ic_cancel));
        list.add(new kotlin.Triple<>(OrderAction.CREATE_ALERT, m_parent.findViewById(R.id.create_aler_btn), R.drawable.ic_create_alert));
        list.add(new kotlin.Triple<>(OrderAction.DUPLICATE_ORDER, m_parent.findViewById(R.id.duplicate_order_btn), R.drawable.ic_duplicate));
        list.add(new kotlin.Triple<>(OrderAction.OPPOSITE_ORDER, m_parent.findViewById(R.id.opposite_order_btn), R.drawable.ic_opposite));
        list.add(new kotlin.Triple<>(OrderAction.OPTION_WIZARD, m_parent.findViewById(R.id.option_wizard_btn), R.drawable.options_wizard));
        list.add(new kotlin.Triple<>(OrderAction.OPTION_CHAIN, m_parent.findViewById(R.id.option_chain_btn), R.drawable.icon_opchain));
        list.add(new kotlin.Triple<>(OrderAction.RECURRING_INVESTMENT, m_parent.findViewById(R.id.recurring_investment_btn), R.drawable.ic_recurring_investments));

        int drawableSize = L.getDimensionPixels(R.dimen.post_trade_button_drawable_size);
        int bottomInset = L.getDimensionPixels(R.dimen.post_trade_button_bottom_inset);
        for (kotlin.Triple<OrderAction, Button, Integer> triple : list) {
            Button button = triple.getSecond();
            // A single-layer LayerDrawable lets the icon be forced to a fixed square size with a
            // bottom inset, whatever the drawable's own size.
            Drawable[] layers = new Drawable[1];
            layers[0] = AppCompatResources.getDrawable(m_parent.getContext(), triple.getThird());

            LayerDrawable layerDrawable = new LayerDrawable(layers);
            layerDrawable.setLayerHeight(0, drawableSize);
            layerDrawable.setLayerWidth(0, drawableSize);
            layerDrawable.setLayerInsetBottom(0, bottomInset);
            button.setCompoundDrawablesWithIntrinsicBounds(null, layerDrawable, null, null);
        }

        return list;
    }

    /**
     * Returns the opacity of a badge as the incoming view moves over the button. If the button is
     * not found, it logs and returns 1, fully opaque. Left to right: the incoming view's right
     * edge is offset plus its measured width. Example: button bounds 100–200, offset 120, width 30
     * gives edge 150; (200−150)/100 = 0.5. Right to left: the offset alone is compared with the
     * bounds. Example: offset 175 gives (175−100)/100 = 0.75.
     */
    public float computeNewBadgeAlpha(int horizontalOffset, int actionResId, View incoming) {
        View actionBtn = m_parent.findViewById(actionResId);
        if (actionBtn == null) {
            m_logger.err("OrderActionViewModel.computeNewBadgeAlpha: orderActionView with id " + actionResId + " was not found");
            return 1.0f;
        }
        float alpha;
        int buttonLeftBound = actionBtn.getLeft();
        int buttonRightBound = actionBtn.getRight();
        int horizontalIncomingBound;

        if (BaseUIUtil.isInRtl()) {
            if (horizontalOffset > buttonRightBound) {
                alpha = 1.0f;
            } else if (horizontalOffset < buttonLeftBound) {
                alpha = 0f;
            } else {
                horizontalIncomingBound = horizontalOffset - buttonLeftBound;
                alpha = horizontalIncomingBound / (float) (buttonRightBound - buttonLeftBound);
            }
        } else {
            horizontalIncomingBound = horizontalOffset + incoming.getMeasuredWidth();

            if (horizontalIncomingBound < buttonLeftBound) {
                alpha = 1.0f;
            } else if (horizontalIncomingBound > buttonRightBound) {
                alpha = 0f;
            } else {
                int diff = buttonRightBound - horizontalIncomingBound;
                alpha = diff / (float) (buttonRightBound - buttonLeftBound);
            }
        }

        return alpha;
    }

    public void updateActions(
            @NotNull AbstractOrderData orderData,
            @Nullable Record contractRecord,
            @Nullable Record traderRecord
    ) {
        // Order and option actions are applied as two batches, and each batch recalculates widths
        // only if it changed something.
        updateOrderActions(orderData, contractRecord);
        updateOptionsActions(contractRecord, traderRecord);
    }

    public final void updateOrderActions(AbstractOrderData orderData, Record contractRecord) {
        // Capacity is the enum size. The list holds exit strategy, cancel and modify, alert,
        // duplicate and opposite, then recurring investment.
        final List<Pair<OrderAction, OrderActionAvailability>> actions = new ArrayList<>(OrderAction.values().length);
        actions.add(getExitStrategyOrderAction(orderData, contractRecord));
        actions.addAll(getCancellationOrderActions(orderData));
        actions.add(getAlertOrderAction(orderData, contractRecord));
        actions.addAll(getDuplicatorOrderActions(orderData, contractRecord));
        actions.add(getRecurrentInvestmentAction(contractRecord));
        updateButtonsVisibility(actions);
    }

    public void updateOptionsActions(Record contractRecord, Record traderRecord) {
        final List<Pair<OrderAction, OrderActionAvailability>> actions = new ArrayList<>();
        actions.add(getOptionWizardAction(contractRecord, traderRecord));
        actions.add(getOptionChainAction(contractRecord, traderRecord));
        updateButtonsVisibility(actions);
    }

    /**
     * Installs a decorator with no hint, so an unavailable button stays silent until
     * updateHintInClickListener provides one.
     */
    public void setOnClickListener(OrderAction orderAction, OnClickListener listener) {
        orderActionListeners.put(orderAction, listener);
        orderActionViews.get(orderAction).setOnClickListener(new OnClickListenerDecorator(listener, null));
    }

    /**
     * Uses |= rather than ||, so every action is applied even after one has changed; widths are
     * then recalculated at most once per batch.
     */
    public final void updateButtonsVisibility(Iterable<Pair<OrderAction, OrderActionAvailability>> actions) {
        boolean visibilityChanged = false;
        for (Pair<OrderAction, OrderActionAvailability> actionData : actions) {
            visibilityChanged |= updateButtonVisibility(actionData.first, actionData.second);
        }
        if (visibilityChanged) {
            adjustOrderActionsWidth();
        }
    }

    public final boolean updateButtonVisibility(OrderAction action, OrderActionAvailability availability) {
        final View v = orderActionViews.get(action);
        // The XOR is false when both activated flags match, so no change is reported only when
        // visibility and activated state both already match.
        if (v.getVisibility() == availability.m_visibility && !(v.isActivated() ^ availability.m_isActivated)) {
            return false;
        }
        v.setVisibility(availability.m_visibility);
        v.setActivated(availability.m_isActivated);
        return true;
    }

    /**
     * Passing a null hintId removes the popup for this action while keeping its stored listener.
     */
    public final void updateHintInClickListener(OrderAction orderAction, @Nullable Integer hintId) {
        OnClickListener listener = orderActionListeners.get(orderAction);
        final View v = orderActionViews.get(orderAction);
        v.setOnClickListener(new OnClickListenerDecorator(listener, hintId));
    }

    /**
     * Measures each visible label after its transformation (for example, capitalisation) and adds
     * horizontal padding. Stops as soon as the limit is passed, because the caller only needs to
     * know that it was exceeded. Returns −1 when every view is GONE.
     */
    public final int getMaxTextWidth(int maxWidthLimit, Iterable<TextView> views) {
        int maxWidth = -1;
        for (TextView view : views) {
            if (view.getVisibility() == View.GONE) continue;

            TransformationMethod tm = view.getTransformationMethod();
            CharSequence text = (tm != null) ? tm.getTransformation(view.getText(), view) : view.getText();
            int cw = (int) view.getPaint().measureText(text.toString()) + view.getPaddingLeft() + view.getPaddingRight();
            maxWidth = Math.max(maxWidth, cw);
            if (maxWidth > maxWidthLimit) break;
        }
        return maxWidth;
    }

    /**
     * Splits each visible label into two parts and returns the widest part plus padding, which is
     * the width needed for a two-line label; it never stops early.
     */
    public final int getMaxWordWidth(Iterable<TextView> views) {
        int maxWidth = -1;
        for (TextView view : views) {
            if (view.getVisibility() == View.GONE) continue;
            TransformationMethod tm = view.getTransformationMethod();
            CharSequence text = (tm != null) ? tm.getTransformation(view.getText(), view) : view.getText();
            List<String> words = BaseUIUtil.splitTextIntoTwoPartsIgnoringSpaces(text.toString());
            for (String word : words) {
                int ww = (int) view.getPaint().measureText(word) + view.getPaddingLeft() + view.getPaddingRight();
                maxWidth = Math.max(maxWidth, ww);
            }
        }
        return maxWidth;
    }

    /**
     * Example: limit 200 and labels measuring 150 and 240. Since 240 is over 200, the widest word
     * part (say 130) is used with 2 lines. The width is set on every button, including GONE ones.
     */
    public final void adjustOrderActionsWidth() {
        final Collection<TextView> orderActions = orderActionViews.values();
        int maxWidth = getMaxTextWidth(m_widthLimit, orderActions);
        int lines = 1;
        if (maxWidth > m_widthLimit) {
            maxWidth = getMaxWordWidth(orderActions);
            lines = 2;
        }

        // −1 means no button is visible, so the widths are left as they are.
        if (maxWidth < 0) return;

        for (TextView button : orderActions) {
            if (button.getWidth() == maxWidth) continue;

            button.setWidth(maxWidth);
            button.setLines(lines);
        }
    }

    /**
     * Reads the status, the in-cash flag (false when absent) and the exit-strategy flag (true when
     * absent). The order type token is passed only when the value is an OrderType. The returned
     * status supplies the reason, the availability and the hint.
     */
    public final Pair<OrderAction, OrderActionAvailability> getExitStrategyOrderAction(
            AbstractOrderData orderData,
            Record contractRecord) {

        String orderStatus = BaseUtils.notNull(orderData.getOrderStatus());
        boolean isInstId = S.safeUnbox(orderData.isInCash(), false);
        boolean isBracket = S.safeUnbox(orderData.getExitStrategyAvailability(), true);
        Object orderType = orderData.getOrderType();

        PostTradeExperienceFragment.ExitStrategyButtonStatus exitStrategyData = PostTradeExperienceUtils.shouldHideExitStrategy(orderStatus,
                isInstId, orderType instanceof OrderType ? ((OrderType) orderType).token() : null, contractRecord, (Number) orderData.getStatusCumFill(), isBracket);

        String exitStrategyReason = exitStrategyData.reason();
        OrderActionAvailability availability = exitStrategyData.availability();
        Integer hintId = exitStrategyData.hintId();

        // Only an unavailable exit strategy gets a hint installed; other states keep whatever
        // decorator is already there.
        if (availability == OrderActionAvailability.UNAVAILABLE) {
            updateHintInClickListener(OrderAction.EXIT_STRATEGY, hintId);
        }

        // A null reason means the tool is shown; the warning is logged only when the text differs
        // from the last one.
        String reason = exitStrategyReason == null ? "exit strategy tool not-hidden" : "exit strategy tool hidden: " + exitStrategyReason;
        if (!BaseUtils.equals(reason, m_lastHideReason)) {
            S.warning(reason);
            m_lastHideReason = reason;
        }
        return new Pair<>(OrderAction.EXIT_STRATEGY, availability);
    }

    /**
     * Both actions are hidden unless duplication is allowed. For a cash-quantity order, any order
     * on the sell side is unavailable. Example: an in-cash buy order can be duplicated, but its
     * opposite is a sell, so it is unavailable with the cash-quantity hint. The duplicate action
     * never gets a hint here.
     */
    public final Collection<Pair<OrderAction, OrderActionAvailability>> getDuplicatorOrderActions(final AbstractOrderData orderData, final Record contractRecord) {
        boolean isInCash = S.safeUnbox(orderData.isInCash(), false);
        Integer hintId = null;
        SecType secType = contractRecord != null ? contractRecord.secTypeObj() : null;
        Side orderSide = Side.get(BaseUtils.notNull(orderData.getAction()));
        OrderActionAvailability duplicatorOrderActionAvailability;
        OrderActionAvailability oppositeOrderActionAvailability;

        boolean isDuplicationAllowed = PostTradeExperienceUtils.isDuplicationAllowed(orderSide, orderData, secType);
        if (isDuplicationAllowed) {
            duplicatorOrderActionAvailability = (isInCash && orderSide.isSellSide() ? OrderActionAvailability.UNAVAILABLE : OrderActionAvailability.AVAILABLE);

            Side oppositeSide = orderSide.getOppositeSide();
            // A side with no opposite falls back to BUY so that the availability check can still
            // run.
            if (oppositeSide == null) {
                S.err("orderSide=" + orderSide + " is invalid to get oppositeSide. It should not happen. Fallback to BUY.");
                oppositeSide = Side.BUY_SIDE;
            }

            oppositeOrderActionAvailability = (isInCash && oppositeSide.isSellSide()) ? OrderActionAvailability.UNAVAILABLE : OrderActionAvailability.AVAILABLE;
            // hintId is null in this method, so an available opposite action has its hint cleared.
            updateHintInClickListener(OrderAction.OPPOSITE_ORDER, oppositeOrderActionAvailability == OrderActionAvailability.UNAVAILABLE ? Integer.valueOf(R.string.OPPOSITE_ORDER_CASH_QTY_ORDER_DISABLED) : hintId);

        } else {
            duplicatorOrderActionAvailability = OrderActionAvailability.HIDDEN;
            oppositeOrderActionAvailability = OrderActionAvailability.HIDDEN;
        }

        return Arrays.asList(
                new Pair<>(OrderAction.DUPLICATE_ORDER, duplicatorOrderActionAvailability),
                new Pair<>(OrderAction.OPPOSITE_ORDER, oppositeOrderActionAvailability)
        );
    }

    public final Collection<Pair<OrderAction, OrderActionAvailability>> getCancellationOrderActions(final AbstractOrderData orderData) {
        String orderStatus = BaseUtils.notNull(orderData.getOrderStatus());
        OrderActionAvailability cancelAvailability = OrderStatus.cancelationAllowed(orderStatus) ? OrderActionAvailability.AVAILABLE : OrderActionAvailability.HIDDEN;
        // Modify always follows cancel and is never UNAVAILABLE; a status that does not allow
        // cancellation hides both.
        OrderActionAvailability modifyAvailability = cancelAvailability;
        return Arrays.asList(
                new Pair<>(OrderAction.CANCEL_ORDER, cancelAvailability),
                new Pair<>(OrderAction.MODIFY_ORDER, modifyAvailability)
        );
    }

    /**
     * Shown only when the account allows alerts, the security type is supported and the contract
     * allows conditional orders; a null contract record hides it.
     */
    public final Pair<OrderAction, OrderActionAvailability> getAlertOrderAction(final AbstractOrderData orderData, final Record contractRecord) {
        final Account orderAccount = (Account) orderData.getAccount();
        SecType secType = contractRecord != null ? contractRecord.secTypeObj() : null;

        final boolean isConditionAllowed = contractRecord != null && contractRecord.allowInConditionalOrders();
        final boolean isAlertsAllowed =
                AlertsUtility.isAlertAllowedForAccount(orderAccount) && SecTypeWrapper.isSupported(secType)
                        && isConditionAllowed;

        return new Pair<>(OrderAction.CREATE_ALERT, isAlertsAllowed ? OrderActionAvailability.AVAILABLE : OrderActionAvailability.HIDDEN);
    }


    /**
     * Uses the same check as getOptionChainAction, so the wizard and the chain are always shown or
     * hidden together.
     */
    public final Pair<OrderAction, OrderActionAvailability> getOptionWizardAction(Record contractRecord, Record traderRecord) {
        boolean isAllowed = optionInstrumentAllowed(contractRecord, traderRecord);

        return new Pair<>(OrderAction.OPTION_WIZARD, isAllowed ? OrderActionAvailability.AVAILABLE : OrderActionAvailability.HIDDEN);
    }

    public final Pair<OrderAction, OrderActionAvailability> getOptionChainAction(Record contractRecord, Record traderRecord) {
        boolean isAllowed = optionInstrumentAllowed(contractRecord, traderRecord);

        return new Pair<>(OrderAction.OPTION_CHAIN, isAllowed ? OrderActionAvailability.AVAILABLE : OrderActionAvailability.HIDDEN);
    }

    /**
     * Needs both the contract's recurring-investment flag and the current account's eligibility
     * from the RecurringInvestmentManager singleton.
     */
    public final Pair<OrderAction, OrderActionAvailability> getRecurrentInvestmentAction(Record contractRecord) {
        final boolean isAvailable =
                contractRecord.allowRecurringInvestments()
                        && RecurringInvestmentManager.instance().isCurrentAccountEligibleForRecurringInvestments();
        return new Pair<>(OrderAction.RECURRING_INVESTMENT, isAvailable ? OrderActionAvailability.AVAILABLE : OrderActionAvailability.HIDDEN);
    }

    /**
     * True for options, futures options, warrants or option combos, and only when the trader
     * record allows option trading.
     */
    public final boolean optionInstrumentAllowed(Record contractRecord, Record traderRecord) {
        return (SecType.isOptionOrFOPorWarrant(contractRecord.secTypeObj()) || OptionsUtils.isOptionsCombo(contractRecord))
                && ContractDetailsUtils.allowOptionTrader(traderRecord);
    }

    public View orderActionView(OrderAction orderAction) {
        return orderActionViews.get(orderAction);
    }
}
