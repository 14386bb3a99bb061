/*
 * Shows a bottom-sheet preview of an exit strategy (a profit taker, a stop loss or both) before it
 * is submitted. The constructor inflates the layout into m_root, sends the submit button's clicks
 * to the owning ExitStrategyActivity and sets the sheet's peek height. onPrepareDialog then fills
 * the view from the activity's subscription: a description panel for each attached order, an
 * optional directed-exchange warning, and a label/value table of order details. That table is
 * rebuilt on every call, so the dialog can be prepared more than once.
 */
package com.lannelor.activity.orders;

import account.AllocationDataHolder;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.orders.AttachOrderData;
import com.lannelor.shared.activity.orders.IExitStrategyParent;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.TwsBottomSheetDialog;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import contract.ContractInfo;
import contract.SecType;

import control.Record;
import control.Side;

import java.util.ArrayList;
import java.util.List;

import orders.OrderRulesResponse;
import orders.OrderTypeToken;
import orders.TimeInForceToken;

import utils.S;

public class ExitStrategyPreviewDialog extends TwsBottomSheetDialog {
    public final View m_root;

    public ExitStrategyPreviewDialog(ExitStrategyActivity owner) {
        super(owner);
        setOwnerActivity(owner);
        // The layout is inflated without a parent, so it is attached only by the setContentView
        // call below.
        m_root = getLayoutInflater().inflate(R.layout.exit_strategy_preview, null);
        m_root.findViewById(R.id.submit_button).setOnClickListener(v -> owner.onSubmitPressed());
        setContentView(m_root);
        // This must follow setContentView, because alignView walks two parents up from m_root, and
        // those parents exist only once the content is attached to the sheet's container.
        alignView(m_root);
        // Optical-bounds layout mode is applied only in left-to-right layouts; in RTL the holder
        // keeps its default layout mode.
        if (!BaseUIUtil.isInRtl()) {
            ((ViewGroup) m_root.findViewById(R.id.layout_holder)).setLayoutMode(ViewGroup.LAYOUT_MODE_OPTICAL_BOUNDS);
        }
    }

    /**
     * Refreshes every part of the preview from the activity's current subscription; the Bundle is
     * not read.
     */
    public void onPrepareDialog(ExitStrategyActivity activity, Bundle b) {
        ExitStrategySubscription es = activity.getSubscription();
        initAttachOrderInfo(R.id.profit_taker, es.profitTaker());
        initAttachOrderInfo(R.id.stop_loss, es.stopLoss());
        View directedExchangePanel = m_root.findViewById(R.id.directed_exchange_panel);
        TextView directedExchangeTxt = (TextView) m_root.findViewById(R.id.directed_exchange_text);
        Record record = es.record();
        String dirExchange = record.directedExchange();
        // The warning panel is shown only when the record has a non-null directed exchange;
        // otherwise it is set to GONE so it takes no space.
        if (BaseUtils.isNotNull(dirExchange)) {
            directedExchangePanel.setVisibility(View.VISIBLE);
            directedExchangeTxt.setText(L.getString(R.string.THIS_IS_A_DIRECT_ROUTED_ORDER, BaseUIUtil.getDirectedExchangeForDetailedWarning(dirExchange, record.usOvernightTrading())));
        } else {
            directedExchangePanel.setVisibility(View.GONE);
        }
        initOrderDetails(es);
    }

    /**
     * Clears the details list, collects label/value pairs in display order, then inflates one row
     * per pair, giving 5 to 7 rows depending on which legs are enabled.
     */
    public final void initOrderDetails(ExitStrategySubscription es) {
        IExitStrategyParent parent = es.exitStrategyParent();
        OrderRulesResponse rules = es.orderRules();
        // The allocation id of the parent order is turned into an account, creating one if the
        // lookup finds none, and that account is shown.
        String account = AllocationDataHolder.findAccountByAllocIdOrCreate(parent.account()).account();

        TextView account_value = (TextView) m_root.findViewById(R.id.accountValue);
        account_value.setText(account);
        AttachOrderData profitTaker = es.profitTaker();
        AttachOrderData stopLoss = es.stopLoss();
        LinearLayout list = (LinearLayout) m_root.findViewById(R.id.list);
        // Without this, preparing the dialog again would append a second set of rows.
        list.removeAllViews();
        Side side = Side.get(BaseUtils.notNull(parent.side()));
        SecType secType = SecType.get(parent.secType());
        Number activeSize = parent.getActiveSize();
        // A missing active size is shown as a quantity of 0.
        double qty = activeSize !=null? activeSize.doubleValue(): 0.0;
        // Rules may still be null here; each value taken from them then falls back (null pattern,
        // empty currency, null fund formatter) instead of failing.
        String quantityDisplayPattern = rules !=null? rules.sizeDisplayFormatter(): null;
        String formattedQuantityDisplayString = OrderRulesResponse.getFormattedQuantityDisplayString(qty, false, quantityDisplayPattern, secType,
                rules !=null? rules.tradingCurrency(): "", S.safeUnbox(parent.isInCash(), false), side.code(),
                false, rules !=null? rules.fundSellSideFormatter(): null);

        boolean isPT = profitTaker.enabled();
        boolean isSL = stopLoss.enabled();
        // Both legs enabled gives a bracket, only the profit taker gives a limit order, and every
        // other case gives a stop order, including the case where neither leg is enabled.
        String orderType = isPT
                ? isSL ? L.getString(R.string.BRACKET) : OrderTypeToken.LIMIT.displayName()
                : OrderTypeToken.STOP.displayName();

        Record record = es.record();
        String symbol = ContractInfo.getDescription(record);

        List<Pair<String, String>> propsList = new ArrayList<>();
        propsList.add(new Pair<>(L.getString(R.string.SYMBOL),symbol));
        propsList.add(new Pair<>(L.getString(R.string.QUANTITY),formattedQuantityDisplayString));
        propsList.add(new Pair<>(L.getString(R.string.ORDER_TYPE_2),orderType));
        // A price row is added only for each enabled leg, using that leg's dominant price.
        if (isPT) {
            String price = profitTaker.orderRecord().dominantPrice();
            propsList.add(new Pair<>(L.getString(R.string.PROFIT_TAKER_LIMIT_PRICE),price));
        }
        if (isSL) {
            String price = stopLoss.orderRecord().dominantPrice();
            propsList.add(new Pair<>(L.getString(R.string.STOP_LOSS_STOP_PRICE),price));
        }
        // Time in force and outside-RTH are fixed here at GTC and No, matching the values
        // ExitStrategySubscriptionLogic uses in its rules requests.
        propsList.add(new Pair<>(L.getString(R.string.TIME_IN_FORCE),TimeInForceToken.GTC.displayName()));
        propsList.add(new Pair<>(L.getString(R.string.OUTSIDE_RTH), L.getString(R.string.NO)));
        LayoutInflater lInf = getLayoutInflater();
        for (Pair<String, String> pair : propsList) {
            // Passing list as the parent with attachToRoot false gives the row LinearLayout
            // parameters; the row is then added explicitly.
            View entry = lInf.inflate(R.layout.exit_strategy_preview_label_value, list, false);
            ((TextView) entry.findViewById(R.id.label)).setText(pair.first);
            ((TextView) entry.findViewById(R.id.value)).setText(pair.second);
            list.addView(entry);
        }
    }

    /**
     * Hides the panel when the leg is disabled. Otherwise it picks one of four templates (limit or
     * stop, profit or loss), fills in the values and sets the leg's icon.
     */
    public final void initAttachOrderInfo(int orderPanel, AttachOrderData aData) {
        View panel = findViewById(orderPanel);
        boolean isVisible = aData.enabled();
        BaseUIUtil.visibleOrGone(panel, isVisible);
        if (isVisible) {
            boolean isPT = aData.isProfitTaker();
            String price = aData.orderRecord().dominantPrice();
            String amount = aData.profitLoss();
            boolean isLimit = aData.isLimitOrder();
            boolean isProfit = aData.isProfit();
            String stringWithHolders;
            if (isLimit) {
                stringWithHolders = isProfit
                        ? L.getString(R.string.ATTACH_LIMIT_ORDER_AS_PROFIT_DESCRIPTION)
                        : L.getString(R.string.ATTACH_LIMIT_ORDER_AS_LOSS_DESCRIPTION);
            } else {
                stringWithHolders = isProfit
                        ? L.getString(R.string.ATTACH_STOP_ORDER_AS_PROFIT_DESCRIPTION)
                        : L.getString(R.string.ATTACH_STOP_ORDER_AS_LOSS_DESCRIPTION);
            }
            // Each placeholder is replaced with a bold HTML fragment; for example a price of
            // 101.50 becomes <b>101.50</b>, and Html.fromHtml below turns it into bold text.
            stringWithHolders = stringWithHolders
                    .replace("{attachType}", "<b>" + (isPT ? L.getString(R.string.PROFIT_TAKER) : L.getString(R.string.STOP_LOSS)) + "</b>")
                    .replace("{price}","<b>" + price + "</b>")
                    .replace("{amount}","<b>" + amount + "</b>");

            Spanned withFormatUsingHtml = Html.fromHtml(stringWithHolders);

            ((TextView) panel.findViewById(R.id.description)).setText(withFormatUsingHtml);
            ImageView icon = ((ImageView) panel.findViewById(R.id.icon));
            if (Config.INSTANCE.invertedTickColors()) { // inverted colors: swap the icons and flip them
                icon.setImageResource(isPT? R.drawable.exit_stop_loss: R.drawable.exit_profit_taker);
                icon.setRotation(180);
            } else {
                icon.setImageResource(isPT? R.drawable.exit_profit_taker: R.drawable.exit_stop_loss);
            }
        }
    }

    /**
     * Walks two levels up from the content view to the container holding the BottomSheetBehavior,
     * and sets the peek height to the full display height so that the collapsed sheet can show up
     * to a whole screen of content.
     */
    private void alignView(View view) {
        View topView = (View) view.getParent().getParent();
        BottomSheetBehavior baseSheet = BottomSheetBehavior.from(topView);
        baseSheet.setPeekHeight(BaseUIUtil.getDisplayDimension(view.getContext()).heightPixels);
    }
}
