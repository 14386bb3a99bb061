/*
 * Fills the header label with the symbol, forced to left-to-right, and the listing exchange, each
 * with an accessibility description, then keeps the exchange text current from market-data
 * records. A click asks the provider to open the combo builder.
 */
package com.lannelor.shared.activity.combo;

import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.md.IRecordListenable;
import com.lannelor.shared.md.RecordListener;
import com.lannelor.shared.util.BaseUIUtil;

import control.Record;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

public class HeaderAdapter implements IRecordListenable, View.OnClickListener {

    /**
     * Only listing exchange, security type and symbol are requested for the header.
     */
    public static final FlagsHolder MKT_FLAGS = new FlagsHolder(MktDataField.LISTING_EXCHANGE, MktDataField.SEC_TYPE, MktDataField.SYMBOL);

    public final TextView m_listedExchange;
    public final IOptionChainProvider m_provider;
    public final View m_container;

    public HeaderAdapter(IOptionChainProvider provider, View view, Record record, String symbol) {
        m_provider = provider;
        View container = view.findViewById(R.id.header_label);
        m_container =  container;
        m_listedExchange = (TextView) container.findViewById(R.id.exchange);
        TextView symbolView = (TextView) container.findViewById(R.id.symbol);
        BaseUIUtil.accessabilityDescription(symbolView, symbol, "SYMBOL");
        CharSequence symbolLTR = BaseUIUtil.forceLTRTextDirection(symbol);
        symbolView.setText(symbolLTR);
        String listingEx = record.getExchangeOrListingExchange();
        BaseUIUtil.accessabilityDescription(m_listedExchange, listingEx, "EXCHANGE");
        m_listedExchange.setText(listingEx);
        IOptionChainSubscription subscription = provider.getSubscription();
        this.onModeChanged(subscription.isInComboBuilderMode());
        // A listener is created only when the subscription has none, so an existing one stays
        // bound to the adapter that created it.
        if (subscription.headerRecordListener() == null) {
            subscription.headerRecordListener(new RecordListener(this, MKT_FLAGS));
        }
    }

    /**
     * Does nothing here; the constructor calls it once with the current combo-builder mode.
     */
    public void onModeChanged(boolean isComboBuilderMode) {
    }

    @Override
    public void onClick(View v) {
        m_provider.onComboBuilder();
    }

    @Override
    public void updateFromRecord(final Record record) {
        // The TextView is changed through the provider's runOnUiThread, since Android views may
        // only be touched on the UI thread.
        m_provider.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String listingEx = record.getExchangeOrListingExchange();
                m_listedExchange.setText(listingEx);
            }
        });
    }
}
