/*
 * Shows the market data section for an option contract. The section is hidden unless the
 * contract's security type is OPT, and it subscribes to eight fields. After the base view setup,
 * onViewCreatedGuarded binds the text views and the high/low band, and updateUiFromRecordImpl then
 * copies each record into them. A text field is overwritten only when the record's value is
 * non-empty, so an empty value leaves the previous text on screen.
 */
package com.lannelor.impact.contractdetails3;

import aa.StringUtils;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lannelor.handydsa.R;

import h8.ResourceStrings;

import nb.SecType;

import ob.MarketDataRecord;

import oc.MarketDataField;
import oc.MarketDataFlags;

import org.json.JSONException;

public class MarketOptDataFragment extends BaseMarketDataFragment
{
    private static final String TODAY = ResourceStrings.getString(R.string.TODAY);
    /**
     * Returned by mktDataFlags, and covers every record value that updateUiFromRecordImpl reads:
     * volume, ask, bid, open, low, high, last and IV percentile.
     */
    private static final MarketDataFlags MARKET_DATA_SECTION_FLAGS =
            new MarketDataFlags(
                    MarketDataField.VOLUME,
                    MarketDataField.ASK,
                    MarketDataField.BID,
                    MarketDataField.OPEN,
                    MarketDataField.LOW,
                    MarketDataField.HIGH,
                    MarketDataField.LAST_PRICE,
                    MarketDataField.IV_PERCENTILE
            );

    private TextView m_low;
    private TextView m_high;
    private TextView m_ivPercentile;
    private TextView m_volumeToday;
    private TextView m_bid;
    private TextView m_ask;
    private HighLowTodayBand m_highLowToday;

    @Override public boolean isSectionHidden()
    {
        return secType() != SecType.OPT;
    }

    @Override public MarketDataFlags mktDataFlags()
    {
        return MARKET_DATA_SECTION_FLAGS;
    }

    @Override public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws IllegalAccessException, InstantiationException, JSONException
    {
        // Base setup runs first, and the lookups below expect the layout from getLayoutResId to be
        // inflated into view.
        super.onViewCreatedGuarded(view, savedInstanceState);
        m_low = view.findViewById(R.id.low);
        m_high = view.findViewById(R.id.high);
        m_ivPercentile = view.findViewById(R.id.iv_percentile_value);
        m_volumeToday = view.findViewById(R.id.volume_today_value);
        m_ask = view.findViewById(R.id.ask_value);
        m_bid = view.findViewById(R.id.bid_value);
        m_highLowToday =  view.findViewById(R.id.highLow_today);
    }

    @Override public void updateUiFromRecordImpl(MarketDataRecord contract)
    {
        String ask = contract.askPrice();
        if(StringUtils.isNotEmpty(ask))
            m_ask.setText(ask);
        String bid = contract.bidPrice();
        if(StringUtils.isNotEmpty(bid))
            m_bid.setText(bid);
        // Stays Double.MAX_VALUE when the record has no high price, and that value goes to the
        // band as it is.
        double high = Double.MAX_VALUE;
        {
            String sHigh = contract.highPrice();
            if(StringUtils.isNotEmpty(sHigh))
            {
                m_high.setText(sHigh);
                high = parsePrice(sHigh);
            }
        }
        // Low uses the same default: an empty low string passes Double.MAX_VALUE to the band, and
        // m_low keeps its old text.
        double low = Double.MAX_VALUE;
        {
            String sLow = contract.lowPrice();
            if(StringUtils.isNotEmpty(sLow))
            {
                m_low.setText(sLow);
                low = parsePrice(sLow);
            }
        }
        double open;
        double last;
        String sLast;
        String sOpen;
        {
            sOpen = contract.openPrice();
            sLast = contract.lastPrice();
            // Unlike high and low, open and last are parsed without an emptiness check, so
            // parsePrice receives whatever the record returns.
            open = parsePrice(sOpen);
            last = parsePrice(sLast);
        }
        // The label is null when the price string is empty; for example, a last price of "1.25"
        // gives the IMPACT_LAST_0 string formatted with "1.25".
        String txtLastLabel = StringUtils.isNotEmpty(sLast) ? ResourceStrings.getFormattedString(R.string.IMPACT_LAST_0, sLast) : null;
        String txtOpenLabel = StringUtils.isNotEmpty(sOpen) ? ResourceStrings.getFormattedString(R.string.IMPACT_OPEN_0, sOpen) : null;
        // Open and last each appear twice in the argument list, and each price string's label
        // follows its second use.
        m_highLowToday.setData(low, high, open, last, last, txtLastLabel, open, txtOpenLabel, false, TODAY);
        String volumeToday = contract.volume();
        if(StringUtils.isNotEmpty(volumeToday))
            m_volumeToday.setText(volumeToday);
        String ivPercentile = contract.ivPercentile();
        if(StringUtils.isNotEmpty(ivPercentile))
            m_ivPercentile.setText(ivPercentile);
    }

    @Override public int getLayoutResId()
    {
        return R.layout.contract_details_3_mkt_data_option;
    }
}
