/*
 * Shows a snapshot market-data dialog with its own layout, formatting last, bid and ask values as
 * price-by-size strings. In left-to-right layouts the price comes first, with the trading-currency
 * prefix. In right-to-left layouts size comes first, with no prefix, forced left-to-right. The
 * trading currency is read from the bundle once at construction, and tapping the refresh text
 * requests fresh snapshot data.
 */
package com.lannelor.impact.contractdetails3.components;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.contractdetails.SnapshotDialog;
import com.lannelor.shared.activity.orders.OrderUtils;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;

import control.Record;

import static com.lannelor.shared.util.BaseUIUtil.isInRtl;
import static com.lannelor.shared.util.BaseUIUtil.visibleOrGone;
import static com.connection.util.BaseUtils.isNotNull;
import static com.connection.util.BaseUtils.notNull;

public class ImpactSnapshotDialog extends SnapshotDialog {

    public final String m_tradingCurrency;
    public final View m_bidAskSeparator;

    public ImpactSnapshotDialog(Activity activity, Bundle bundle) {
        super(activity, bundle);
        // Read once here; every price string built below uses it for its currency prefix.
        m_tradingCurrency = bundle.getString("com.lannelor.order.rule.trading.currency");

        refreshText().setOnClickListener(v -> subscribeForSnapshotMktData());
        // The separator between bid and ask is shown only when a bid is present, through
        // updateBidAskInt.
        m_bidAskSeparator = contentView().findViewById(R.id.bid_ask_separator);
    }

    @Override
    public View initAndCreateLayout() {
        // Inflated without a parent view, so the dialog sets it as its own content.
        return getLayoutInflater().inflate(R.layout.impact_vendor_rule_market_data, null);
    }

    @Override
    public void updateLastPrice(Record ctrRecord) {
        String lastPrice = ctrRecord.lastPrice();
        String lastSize = ctrRecord.lastSize();
        CharSequence res = "";
        // With both values null the text is empty; otherwise, e.g. price 10.5 and size 200 give
        // "<prefix>10.5 x 200" in left-to-right and "200 x 10.5" in right-to-left, with any
        // missing part replaced through notNull.
        if (isNotNull(lastPrice) || isNotNull(lastSize)) {
            res = !isInRtl()
                    ? String.format("%s x %s", notNull(OrderUtils.getCurrencyPrefixIfNeeded(m_tradingCurrency)) + notNull(lastPrice), notNull(lastSize))
                    : BaseUIUtil.forceLTRTextDirection(String.format("%s x %s", notNull(lastSize), notNull(lastPrice)));
        }
        lastPrice().setText(res);
    }

    @Override
    public void updateBidAskInt(boolean hasBid, boolean hasAsk) {
        super.updateBidAskInt(hasBid, hasAsk);
        visibleOrGone(m_bidAskSeparator, hasBid);
    }

    @Override
    public CharSequence bidSizeXPrice(boolean hasBid, String bidSize, String bidPrice) {
        // Returns an empty string when there is no bid; ask below follows the same pattern with
        // ask price and size.
        return hasBid ?
                !isInRtl() ? String.format("%s x %s", notNull(OrderUtils.getCurrencyPrefixIfNeeded(m_tradingCurrency)) + notNull(bidPrice), notNull(bidSize))
                        : BaseUIUtil.forceLTRTextDirection(String.format("%s x %s", notNull(bidSize), notNull(bidPrice)))
                : "";
    }

    @Override
    public CharSequence askPriceXSize(boolean hasAsk, String askPrice, String askSize) {
        return hasAsk ?
                !isInRtl() ? String.format("%s x %s", notNull(OrderUtils.getCurrencyPrefixIfNeeded(m_tradingCurrency)) + notNull(askPrice), notNull(askSize))
                        : BaseUIUtil.forceLTRTextDirection(String.format("%s x %s", notNull(askSize), notNull(askPrice)))
                : "";
    }

    @Override
    public void updateDescription(TextView desc) {
        desc.setText(L.getString(R.string.IMPACT_SNAPSHOT_DIALOG_TITLE, BaseUIUtil.forceLTRTextDirection(contractRecord().getShortSymbol())));
    }

    /**
     * Static factory so callers can get a Dialog without naming this subclass.
     */
    public static Dialog createImpactDialog(Activity activity, Bundle extras) {
        return new ImpactSnapshotDialog(activity, extras);
    }
}
