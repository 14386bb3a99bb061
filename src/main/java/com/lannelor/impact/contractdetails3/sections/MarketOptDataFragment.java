/*
 * Fills the option-specific market-data section, which is shown only for OPT contracts.
 * onViewCreatedGuarded binds the ask, bid, high, low, volume and implied-volatility views and
 * today's high/low band, and updateUiFromRecordImpl writes into them. A record without a given
 * field leaves that view's earlier text in place. The today band is filled the same way as in the
 * general market-data section.
 */
package com.lannelor.impact.contractdetails3.sections;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lannelor.handydsa.R;
import com.lannelor.impact.contractdetails3.components.HighLowTodayBand;
import com.lannelor.shared.i18n.L;
import com.connection.util.BaseUtils;

import contract.SecType;

import control.Record;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import org.json.JSONException;

public class MarketOptDataFragment extends BaseMarketDataFragment {

  private static final String TODAY = L.getString(R.string.TODAY);
  /**
   * Fields this section reports through mktDataFlags. It is one static instance shared by all
   * instances of this class.
   */
  private static final FlagsHolder MARKET_DATA_SECTION_FLAGS =
      new FlagsHolder(
              MktDataField.VOLUME, MktDataField.ASK_PRICE, MktDataField.BID_PRICE, MktDataField.OPEN,
              MktDataField.LOW, MktDataField.HIGH, MktDataField.LAST_PRICE, MktDataField.IMPLIED_VOLATILITY
          );

  private TextView m_low;
  private TextView m_high;
  private TextView m_ivPercentile;
  private TextView m_volumeToday;
  private TextView m_ask;
  private TextView m_bid;
  private HighLowTodayBand m_highLowToday;

  @Override
  public void onViewCreatedGuarded(View view, Bundle savedInstanceState)
      throws JSONException {
    super.onViewCreatedGuarded(view, savedInstanceState);
    m_low = view.findViewById(R.id.low);
    m_high = view.findViewById(R.id.high);
    m_ivPercentile = view.findViewById(R.id.iv_percentile_value);
    m_volumeToday = view.findViewById(R.id.volume_today_value);
    m_ask = view.findViewById(R.id.ask_value);
    m_bid = view.findViewById(R.id.bid_value);
    m_highLowToday = view.findViewById(R.id.highLow_today);
  }

  @Override
  public void updateUiFromRecordImpl(final Record record) {
    // strFld is reused for ask and bid. Each view is overwritten only when its field is present.
    String strFld = record.askPrice();
    if (BaseUtils.isNotNull(strFld)) {
      m_ask.setText(strFld);
    }

    strFld = record.bidPrice();
    if (BaseUtils.isNotNull(strFld)) {
      m_bid.setText(strFld);
    }

    String strFldPrice = record.high();
    final double highPrice;
    if (BaseUtils.isNotNull(strFldPrice)) {
      m_high.setText(strFldPrice);
      highPrice = parsePrice(strFldPrice);
    } else {
      // Double.MAX_VALUE marks a missing high for the band call below.
      highPrice = Double.MAX_VALUE;
    }

    // The low starts at the same missing marker and is replaced only when the record has a low,
    // matching the high branch's result.
    double lowPrice = Double.MAX_VALUE;
    strFldPrice = record.low();
    if (BaseUtils.isNotNull(strFldPrice)) {
      m_low.setText(strFldPrice);
      lowPrice = parsePrice(strFldPrice);
    }

    String openStr = record.open();
    String lastPriceStr = record.lastPrice();
    // Open and last are parsed even when absent, while their captions stay null.
    final double openPrice = parsePrice(openStr);
    final double lastPrice = parsePrice(lastPriceStr);
    final String lastPriceCaption;
    if (BaseUtils.isNotNull(lastPriceStr)) {
      lastPriceCaption = L.getString(R.string.IMPACT_LAST_0, lastPriceStr);
    } else {
      lastPriceCaption = null;
    }
    final String openPriceCaption;
    if (BaseUtils.isNotNull(openStr)) {
      openPriceCaption = L.getString(R.string.IMPACT_OPEN_0, openStr);
    } else {
      openPriceCaption = null;
    }

    // The band gets low and high bounds, last and open prices with their captions, and the TODAY
    // title.
    m_highLowToday.setBandRangeAndValues(
        lowPrice,
        highPrice,
        openPrice,
        lastPrice,
        lastPrice,
        lastPriceCaption,
        openPrice,
        openPriceCaption,
        false,
        TODAY);

    strFldPrice = record.volume();
    if (BaseUtils.isNotNull(strFldPrice)) {
      m_volumeToday.setText(strFldPrice);
    }

    // Implied volatility from the record is written into the view bound from iv_percentile_value.
    strFldPrice = record.impliedVolatility();
    if (BaseUtils.isNotNull(strFldPrice)) {
      m_ivPercentile.setText(strFldPrice);
    }
  }

  @Override
  public boolean isSectionHidden() {
    // Every security type other than OPT hides this section, while the general section hides only
    // funds, so options show both.
    return secType() != SecType.OPT;
  }

  @Override
  public int getLayoutResId() {
    return R.layout.contract_details_3_mkt_data_option;
  }

  @Override
  public String loggerName() {
    return "MarketOptDataFragment";
  }

  @Override
  public FlagsHolder mktDataFlags() {
    return MARKET_DATA_SECTION_FLAGS;
  }
}
