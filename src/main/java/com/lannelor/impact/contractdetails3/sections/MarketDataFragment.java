/*
 * Fills the general market-data section of a contract-details screen from a market-data Record.
 * onViewCreatedGuarded looks up every view in the inflated layout and wires the dividend-history
 * button, and updateUiFromRecordImpl then dereferences those fields, so it needs the views to be
 * bound first. Plain text fields are written only when the record carries a non-null value. Prices
 * and volumes also drive three HighLowTodayBand widgets: today's range, the 52-week range and
 * volume. The dividend row appears only for stocks that report both dividend and yield, and its
 * history link is also gated by a feature flag.
 */
package com.lannelor.impact.contractdetails3.sections;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import com.lannelor.handydsa.R;
import com.lannelor.impact.contractdetails3.components.HighLowTodayBand;
import com.lannelor.impact.dividends.DividendsActivity;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.SecType;

import control.AllowedFeatures;
import control.Record;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import org.json.JSONException;

import utils.NumberUtils;

public class MarketDataFragment extends BaseMarketDataFragment {

  private static final String TODAY = L.getString(R.string.TODAY);
  private static final String WEEKS_52 = L.getString(R.string.IMPACT_WEEKS_52);
  /**
   * Field set this section reports through mktDataFlags. It is one static instance shared by every
   * fragment of this class, and it includes the open, 52-week, dividend and volume fields that
   * updateUiFromRecordImpl reads.
   */
  private static final FlagsHolder MARKET_DATA_SECTION_FLAGS =
      new FlagsHolder(
          MktDataField.OPEN,
          MktDataField.HIGH,
          MktDataField.LOW,
          MktDataField.LAST_PRICE,
          MktDataField.OPEN_52_WEEK,
          MktDataField.HIGH_52_WEEK,
          MktDataField.LOW_52_WEEK,
          MktDataField.VOLUME,
          MktDataField.AVG_DAILY_VOLUME,
          MktDataField.MARKETCAP,
          MktDataField.HISTORIC_VOL,
          MktDataField.EPS,
          MktDataField.IV_LAST,
          MktDataField.PE,
          MktDataField.DIVIDEND_YIELD,
          MktDataField.DIVIDEND);

  private TextView m_low;

  private TextView m_high;
  private TextView m_low52;
  private TextView m_high52;
  private TextView m_max;
  private TextView m_marketCapValue;
  private TextView m_histVolat;
  private TextView m_eps;
  private HighLowTodayBand m_highLowToday;
  private HighLowTodayBand m_highLow52weeks;
  private HighLowTodayBand m_volume;
  private TextView m_iv;
  private TextView m_pe;
  private Group m_dividendGroup;
  private TextView m_divYield;
  private Group m_dividendHistoryGroup;
  private View m_dividendHistoryButton;

  @Override
  public boolean isSectionHidden() {
    // Only funds hide this section, so option contracts show it alongside the option-specific
    // section.
    return secType() == SecType.FUND;
  }

  @Override
  public int getLayoutResId() {
    return R.layout.contract_details_3_mkt_data;
  }

  @Override
  public void onViewCreatedGuarded(View view, Bundle savedInstanceState)
      throws JSONException {
    super.onViewCreatedGuarded(view, savedInstanceState);
    m_low = view.findViewById(R.id.low);
    m_high = view.findViewById(R.id.high);
    m_low52 = view.findViewById(R.id.low2);
    m_high52 = view.findViewById(R.id.high2);
    m_max = view.findViewById(R.id.max);
    m_marketCapValue = view.findViewById(R.id.marketCap_value);
    m_histVolat = view.findViewById(R.id.histVolat);
    m_eps = view.findViewById(R.id.eps);
    m_iv = view.findViewById(R.id.iv);
    m_pe = view.findViewById(R.id.pe);

    m_dividendGroup = view.findViewById(R.id.dividend_group);
    m_divYield = view.findViewById(R.id.div_yield);

    m_dividendHistoryGroup = view.findViewById(R.id.dividend_history_group);
    m_dividendHistoryButton = view.findViewById(R.id.dividend_history);
    // The handler reads the conid-exchange string and contract parcelable from this fragment's
    // arguments at click time, not at bind time. It forwards them under the same keys to
    // DividendsActivity. requireArguments throws if the fragment was created without arguments.
    m_dividendHistoryButton.setOnClickListener(
        v -> {
          String conidEx = requireArguments().getString("com.lannelor.activity.conidExchange");
          ContractSelectedParcelable contractData =
              requireArguments().getParcelable("com.lannelor.contractdetails.data");
          final Intent intent =
              new Intent(view.getContext(), DividendsActivity.class)
                  .putExtra("com.lannelor.activity.conidExchange", conidEx)
                  .putExtra("com.lannelor.contractdetails.data", contractData);
          // getActivity returns null once the fragment is detached, and a click in that state is
          // dropped instead of starting the activity.
          Activity activity = getActivity();
          if (activity != null) {
            activity.startActivity(intent);
          }
        });

    m_highLowToday = view.findViewById(R.id.highLow_today);
    m_highLow52weeks = view.findViewById(R.id.highLow_52weeks);
    m_volume = view.findViewById(R.id.volume);
  }

  @Override
  public void updateUiFromRecordImpl(final Record record) {
    // A field missing from this record leaves the text from an earlier update on screen instead of
    // clearing it.
    String marketCap = record.marketcap();
    if (BaseUtils.isNotNull(marketCap)) {
      m_marketCapValue.setText(marketCap);
    }

    String histVol = record.histVol();
    if (BaseUtils.isNotNull(histVol)) {
      m_histVolat.setText(histVol);
    }

    String priceStrFromRecord = record.high();
    final double highPrice;
    if (BaseUtils.isNotNull(priceStrFromRecord)) {
      m_high.setText(priceStrFromRecord);
      highPrice = parsePrice(priceStrFromRecord);
    } else {
      // Double.MAX_VALUE marks a missing high for the band call. The low and 52-week bounds below
      // use the same marker.
      highPrice = Double.MAX_VALUE;
    }

    String priceStrFromRecord2 = record.low();
    final double lowPrice;
    if (BaseUtils.isNotNull(priceStrFromRecord2)) {
      m_low.setText(priceStrFromRecord2);
      lowPrice = parsePrice(priceStrFromRecord2);
    } else {
      lowPrice = Double.MAX_VALUE;
    }

    String openStr = record.open();
    String lastPriceStr = record.lastPrice();
    // Open and last are parsed even when absent, but their captions are null in that case, so the
    // band gets no label text for a missing price.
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

    // Today's band takes the low and high bounds computed above, with the last and open prices
    // each passed along with their captions and the TODAY title.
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

    // The 52-week open has no null check here, unlike the 52-week high and low, which are shown as
    // text only when present.
    String strOpen52 = record.open52week();
    final double openPrice52week = parsePrice(strOpen52);

    String priceStrFromRecord3 = record.high52week();
    final double high52w;
    if (BaseUtils.isNotNull(priceStrFromRecord3)) {
      m_high52.setText(priceStrFromRecord3);
      high52w = parsePrice(priceStrFromRecord3);
    } else {
      high52w = Double.MAX_VALUE;
    }

    String priceStrFromRecord4 = record.low52week();
    final double low52w;
    if (BaseUtils.isNotNull(priceStrFromRecord4)) {
      m_low52.setText(priceStrFromRecord4);
      low52w = parsePrice(priceStrFromRecord4);
    } else {
      low52w = Double.MAX_VALUE;
    }

    // This band gets no captions and Double.MAX_VALUE for the second price, so only one marker is
    // labelled in its arguments.
    m_highLow52weeks.setBandRangeAndValues(
        low52w,
        high52w,
        openPrice52week,
        highPrice,
        lastPrice,
        null,
        Double.MAX_VALUE,
        null,
        false,
        WEEKS_52);

    String strVol = record.volume();
    // The caption stays empty when volume is absent, but in that case volume stays null and the
    // volume band below is not updated at all.
    String volumeCaption = "";
    Double volume = null;
    if (BaseUtils.isNotNull(strVol)) {
      volumeCaption = L.getString(R.string.IMPACT_VOLUME_0, strVol);
      volume = NumberUtils.stringToDouble(strVol);
    }
    Double dailyVolume = null;
    String strAvgVol = record.avgDailyVolume();

    if (BaseUtils.isNotNull(strAvgVol)) {
      Double aveDailyVol = NumberUtils.stringToDouble(strAvgVol);
      if (aveDailyVol != null) {
        // The average is doubled so that a typical day's volume sits near the middle of the band
        // instead of at its end.
        dailyVolume = 2 * aveDailyVol;
      }
    }

    if (volume != null && dailyVolume != null) {
      // The band's right end is the larger of the current volume and twice the average daily volume.
      double max = volume;
      // Example: volume 1.2M and average 1M give dailyVolume 2M, so max is 2M and the end label is
      // reformatted from 2M. With volume 3M, max stays 3M and the label keeps the record's own
      // volume string.
      if (volume < dailyVolume) {
        max = dailyVolume;
        strVol = NumberUtils.formatBigDecimalMB(dailyVolume, null);
      }
      // m_max and the volume band are updated only when both volume and average are parsed.
      // Otherwise they keep their earlier state.
      m_max.setText(strVol);

      m_volume.setBandRangeAndValues(
          0.0, max, 0.0, volume, Double.MAX_VALUE, null, Double.MAX_VALUE, null, true, volumeCaption);
    }

    String strEps = record.eps();
    if (BaseUtils.isNotNull(strEps)) {
      m_eps.setText(strEps);
    }

    String strIv = record.ivLast();
    if (BaseUtils.isNotNull(strIv)) {
      m_iv.setText(strIv);
    }

    String strPe = record.pe();
    if (BaseUtils.isNotNull(strPe)) {
      m_pe.setText(strPe);
    }

    String div_yield = record.dividendYield();
    String dividend = record.dividend();
    // All three conditions are needed: a non-stock type, or a missing dividend or yield, hides
    // both dividend groups.
    boolean hasDividend =
        SecType.isStock(secType())
            && BaseUtils.isNotNull(div_yield)
            && BaseUtils.isNotNull(dividend);

    if (hasDividend) {
      m_divYield.setText(dividend + " / " + div_yield);
      m_dividendGroup.setVisibility(View.VISIBLE);
      // The history link also needs the feature flag, so a stock with dividends can show the yield
      // row without the history button.
      BaseUIUtil.visibleOrGone(m_dividendHistoryGroup, AllowedFeatures.allowImpactDividendHistory());
    } else {
      // Both groups are hidden explicitly because an earlier update may have made them visible.
      m_dividendHistoryGroup.setVisibility(View.GONE);
      m_dividendGroup.setVisibility(View.GONE);
    }
  }

  @Override
  public String loggerName() {
    return "MarketDataFragment";
  }

  @Override
  public FlagsHolder mktDataFlags() {
    return MARKET_DATA_SECTION_FLAGS;
  }
}
