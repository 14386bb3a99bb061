/*
 * Market-data section of the contract details screen. onViewCreatedGuarded binds the text views,
 * the dividend groups and three HighLowTodayBand views. updateUiFromRecordImpl then copies each
 * non-empty record field into its text view and feeds parsed prices into the bands. Missing range
 * bounds are passed as Double.MAX_VALUE, which the band treats as undefined. A field whose text is
 * empty leaves the previous text in place. Dividend rows appear only for security types with
 * dividends when both dividend and yield are present.
 */
package com.lannelor.impact.contractdetails3;

import utils.StringUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import com.lannelor.handydsa.R;
import com.lannelor.impact.dividends.DividendsActivity;

import contract.SecType;

import core.Features;
import core.MarketDataRecord;

import details.ContractDetailsData;

import mktdata.MarketDataField;
import mktdata.MarketDataFlags;

import numbers.NumberUtils;

import resources.ResourceUtils;

import ui.ViewUtils;

import org.json.JSONException;

public class MarketDataFragment extends BaseMarketDataFragment
{
    private static final String TODAY = ResourceUtils.getString(R.string.TODAY);
    private static final String WEEKS_52 = ResourceUtils.getString(R.string.IMPACT_WEEKS_52);
    private TextView m_histVolat;
    private TextView m_high;
    private TextView m_low;
    private TextView m_high52;
    private TextView m_low52;
    private TextView m_max;
    private TextView m_eps;
    private TextView m_pe;
    private TextView m_iv;
    private TextView m_marketCapValue;
    private TextView m_divYield;
    private View m_dividendHistoryButton;
	private Group m_dividendGroup;
	private Group m_dividendHistoryGroup;
	private HighLowTodayBand m_volume;
	private HighLowTodayBand m_highLowToday;
	private HighLowTodayBand m_highLow52weeks;
	/**
	 * The set of fields this section asks the base class to supply.
	 */
	private static final MarketDataFlags MARKET_DATA_SECTION_FLAGS = new MarketDataFlags(MarketDataField.MARKET_CAP, MarketDataField.HIST_VOLATILITY, MarketDataField.HIGH, MarketDataField.LOW, MarketDataField.OPEN, MarketDataField.LAST, MarketDataField.PREV_52_WEEKS_HIGH, MarketDataField.HIGH_52_WEEKS, MarketDataField.LOW_52_WEEKS, MarketDataField.VOLUME, MarketDataField.AVG_VOLUME, MarketDataField.EPS, MarketDataField.IMPLIED_VOLATILITY, MarketDataField.PE_RATIO, MarketDataField.DIVIDEND, MarketDataField.DIVIDEND_YIELD);

	@Override
	public boolean isSectionHidden() {
		return secType() == SecType.NO_MARKET_DATA;
	}

    @Override
    public MarketDataFlags mktDataFlags()
    {
        return MARKET_DATA_SECTION_FLAGS;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.contract_details_3_mkt_data;
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws IllegalAccessException, InstantiationException, JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        m_low = (TextView) view.findViewById(R.ViewIds.low);
        m_high = (TextView) view.findViewById(R.ViewIds.high);
        m_low52 = (TextView) view.findViewById(R.ViewIds.low2);
        m_high52 = (TextView) view.findViewById(R.ViewIds.high2);
        m_max = (TextView) view.findViewById(R.ViewIds.max);
        m_marketCapValue = (TextView) view.findViewById(R.ViewIds.marketCap_value);
        m_histVolat = (TextView) view.findViewById(R.ViewIds.histVolat);
        m_eps = (TextView) view.findViewById(R.ViewIds.eps);
        m_iv = (TextView) view.findViewById(R.ViewIds.iv);
        m_pe = (TextView) view.findViewById(R.ViewIds.pe);
		m_dividendGroup = view.findViewById(R.ViewIds.dividend_group);
        m_divYield = (TextView) view.findViewById(R.ViewIds.div_yield);
		m_dividendHistoryGroup = view.findViewById(R.ViewIds.dividend_history_group);
        m_dividendHistoryButton = view.findViewById(R.ViewIds.dividend_history);
        // The arguments are read on each click and forwarded under the same keys; requireArguments
        // throws if the fragment has none. The null check skips the launch when no activity is
        // attached.
        m_dividendHistoryButton.setOnClickListener((v) -> {
            var conidExchange = requireArguments().getString("com.lannelor.activity.conidExchange");
            var data = (ContractDetailsData) requireArguments().getParcelable("com.lannelor.contractdetails.data");
            var dividendHistoryIntent = new Intent(view.getContext(), DividendsActivity.class) // Dividends
                    .putExtra("com.lannelor.activity.conidExchange", conidExchange)
                    .putExtra("com.lannelor.contractdetails.data", data);
            var activity = getActivity();
            if( activity != null) {
            	activity.startActivity(dividendHistoryIntent);
            }
        });
        m_highLowToday = view.findViewById(R.ViewIds.highLow_today);
        m_highLow52weeks = view.findViewById(R.ViewIds.highLow_52weeks);
        m_volume = view.findViewById(R.ViewIds.volume);
    }

    @Override
    public void updateUiFromRecordImpl(MarketDataRecord record) {
    	String text;
        if( StringUtils.isNotEmpty(text = record.marketCap())) m_marketCapValue.setText(text);
        if( StringUtils.isNotEmpty(text = record.histVolatility())) m_histVolat.setText(text);
        double high;
        // An empty high becomes the band's undefined-bound marker, not a parsed value.
        if( StringUtils.isNotEmpty(text = record.high())) {
        	m_high.setText(text);
        	high = parsePrice(text);
		}
        else {
        	high = Double.MAX_VALUE;
		}
		double low;
		if( StringUtils.isNotEmpty(text = record.low())) {
			m_low.setText(text);
			low = parsePrice(text);
		}
		else {
			low = Double.MAX_VALUE;
		}
		String openText, lastClose;
		openText = record.open();
		lastClose = record.last();
		double open = parsePrice(openText);
		double last = parsePrice(lastClose);
		var lastLabelText = StringUtils.isNotEmpty(lastClose) ? ResourceUtils.formatString(R.string.IMPACT_LAST_0, lastClose) : null;
		var openLabelText = StringUtils.isNotEmpty(openText) ? ResourceUtils.formatString(R.string.IMPACT_OPEN_0, openText) : null;
		// Today band mapping: the range is low to high, and the span runs from open to last,
		// coloured positive when last exceeds open. The ringed marker with the Last label sits at
		// last. The Open label at open appears only while the band is selected.
		m_highLowToday.setData(low, high, open, last, last, lastLabelText, open, openLabelText, false, TODAY);
		double prev52WeeksHigh = parsePrice(record.prev52WeeksHigh());
		double weeks52high;
		if( StringUtils.isNotEmpty(text = record.high52Weeks())) {
			m_high52.setText(text);
			weeks52high = parsePrice(text);
		}
		else {
			weeks52high = Double.MAX_VALUE;
		}
		double weeks52low;
		if( StringUtils.isNotEmpty(text = record.low52Weeks())) {
			m_low52.setText(text);
			weeks52low = parsePrice(text);
		}
		else {
			weeks52low = Double.MAX_VALUE;
		}
		// 52-week band: the span runs from the previous 52-week high to today's high, and the
		// marker sits at last. It has no labels, and its lower marker is undefined.
		m_highLow52weeks.setData(weeks52low, weeks52high, prev52WeeksHigh, high, last, null, Double.MAX_VALUE, null, false, WEEKS_52);
		Double volume;
		String volumeLabel;
		String volumeText = record.volume();
		if( StringUtils.isNotEmpty(volumeText)) {
			volumeLabel = ResourceUtils.formatString(R.string.IMPACT_VOLUME_0, volumeText);
			volume = NumberUtils.parseDouble(volumeText);
		}
		else {
			volumeLabel = "";
			volume = null;
		}
		Double avgVolume;
		Double maxVolume;
		// avgVolume is assigned only when the text is non-empty, because && stops evaluation
		// early.
		if( StringUtils.isNotEmpty(text = record.avgVolume()) && (avgVolume = NumberUtils.parseDouble(text)) != null) {
			// the band reaches at least twice the average volume
			maxVolume = avgVolume * 2.0;
		}
		else {
			maxVolume = null;
		}
		// The volume band is updated only when both volumes parse, and it keeps its old data
		// otherwise. The band reaches the larger of volume and twice the average. Example: average
		// 1000 and volume 1500 give a band max of 2000, and m_max shows 2000 formatted. Volume
		// 2500 gives a max of 2500, and m_max keeps the volume text.
		if( volume != null && maxVolume != null ) {
			double bandMax;
			if( volume < maxVolume ) {
				bandMax = maxVolume;
				volumeText = NumberUtils.format(maxVolume, null);
			}
			else {
				bandMax = volume;
			}
			m_max.setText(volumeText);
			// The span runs from 0 to the volume. The centre line marks half the band maximum,
			// which equals the average volume whenever the maximum is twice the average. A
			// Double.MAX_VALUE open value falls outside 0..bandMax, so no open marker is drawn.
			m_volume.setData(0, bandMax, 0, volume, Double.MAX_VALUE, null, Double.MAX_VALUE, null, true, volumeLabel);
		}
        if( StringUtils.isNotEmpty(text = record.eps())) m_eps.setText(text);
        if( StringUtils.isNotEmpty(text = record.impliedVolatility())) m_iv.setText(text);
        if( StringUtils.isNotEmpty(text = record.peRatio())) m_pe.setText(text);
        String divText, yieldText;
		divText = record.dividend();
		yieldText = record.dividendYield();
        if( SecType.hasDividends(secType()) && StringUtils.isNotEmpty(divText) && StringUtils.isNotEmpty(yieldText) ) {
        	m_divYield.setText(yieldText+" / "+divText);
			m_dividendGroup.setVisibility(View.VISIBLE);
			// The history row follows the feature flag only while the dividend row is visible.
			ViewUtils.setVisible(m_dividendHistoryGroup, Features.dividendHistoryEnabled());
		}
        else {
        	m_dividendHistoryGroup.setVisibility(View.GONE);
			m_dividendGroup.setVisibility(View.GONE);
        }
    }
}
