/*
 * Binds the expanded contract-details part of a table row: today's high and low in the first pair
 * of cells, and a second titled pair whose title and values depend on the record's security type.
 * update casts the row's expander data provider and, when it is present, picks a text color, then
 * calls updateTodayHighLow and setSecondaryTitleAndValues in that order. When there is no
 * provider, it blanks the four value cells instead. CashPriceSupport wraps the record so that
 * PriceRenderer.prepare can read the record's price rendering hint before a price is set as text.
 */
package com.lannelor.shared.ui.table;

import amc.table.BaseTableRow;

import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.SecType;

import control.Record;

/**
 * Class represents contract details row expander
 * 
 */
public class ExpandContractDetailsViewHolder extends ExpandContDetViewHolder {
	/**
	 * The first pair always shows today's high and low; what the second pair shows follows the
	 * title put in m_title2 on each bind.
	 */
	public final AdjustableTextView m_todayHigh, m_todayLow, m_value21, m_value22;
	public final TextView m_title2;

	public ExpandContractDetailsViewHolder(View itemView) {
		this(itemView, false);
	}

	/**
	 * The first title is set once here to the today high/low string, while the second title
	 * changes on every bind; headerMode is only passed on to the superclass.
	 */
	public ExpandContractDetailsViewHolder(View itemView, boolean headerMode) {
		super(itemView, headerMode);
		m_todayHigh = (AdjustableTextView)itemView.findViewById(R.id.value_1_1);
		m_todayLow = (AdjustableTextView)itemView.findViewById(R.id.value_1_2);
		m_value21 = (AdjustableTextView)itemView.findViewById(R.id.value_2_1);
		m_value22 = (AdjustableTextView)itemView.findViewById(R.id.value_2_2);
		((TextView)itemView.findViewById(R.id.title_1)).setText(R.string.TODAY_HL);
		m_title2 = (TextView)itemView.findViewById(R.id.title_2);
		BaseUIUtil.setSmallestTextSize(itemView, m_todayHigh, m_todayLow, m_value21, m_value22);
	}
	
	@Override
	public void update(BaseTableRow r) {
		super.update(r);
		// Any non-null provider is assumed to be a CtExpanderDataProvider; a provider of another
		// type would fail this cast.
		CtExpanderDataProvider ct = (CtExpanderDataProvider)r.expanderDataProvider();
		if (ct != null) {
			Record record = ct.record();
			int color = defaultFgColor();
			// Only show mode 6, which the existing comment ties to frozen market data, switches to
			// the theme's frozen color; every other mode keeps the default foreground color.
			int mode = BaseUIUtil.getMktDataShowMode(record, record.getExchangeOrListingExchange(), false);
			if (mode == 6) { // frozen market data
				color = BaseUIUtil.getColorFromTheme(context(), R.attr.frozen_fg);
			} 
			updateTodayHighLow(r, color);
			setSecondaryTitleAndValues(record);
		} else {
			m_todayHigh.setText("");
			m_todayLow.setText("");
			m_value21.setText("");
			m_value22.setText("");
		}
	}

	/**
	 * Reads the provider again from the row, so it must only be called for a row whose provider is
	 * non-null, since ct.record() is called on it directly. The color applies only to these two
	 * cells, and prepare runs before setText for each one.
	 */
	public final void updateTodayHighLow(BaseTableRow r, int color) {
		CtExpanderDataProvider ct = (CtExpanderDataProvider)r.expanderDataProvider();
		Record record = ct.record();
	    CashPriceSupport priceSupport = new CashPriceSupport(record);
	    PriceRenderer.prepare(priceSupport, m_todayHigh, record.high());
	    PriceRenderer.prepare(priceSupport, m_todayLow, record.low());
	    m_todayHigh.setTextColor(color);
	    m_todayHigh.setText(record.high());
	    m_todayLow.setTextColor(color);
	    m_todayLow.setText(record.low());
	}

	/**
	 * Walks the security types in order: FUT shows open interest, OPT and FOP show delta and
	 * gamma, WAR and IOPT show the mark price, CMDTY and CASH show the prior close, BOND and BILL
	 * show the last yield, UNKNOWN blanks everything, and any other type shows the 52-week high
	 * and low.
	 */
	public final void setSecondaryTitleAndValues(Record record) {
		SecType secType = SecType.get(record.secType());
		// m_value21 is reset with pips(0) on every bind, and only the CMDTY/CASH branch prepares
		// it again through PriceRenderer.
		m_value21.pips(0);
		if (secType == SecType.FUT) {
			m_title2.setText(R.string.FUT_OI);
			m_value21.setText(record.futOpenInterest());
			m_value22.setText("");
		} else {
			if (secType == SecType.OPT || secType == SecType.FOP) {
				m_title2.setText(R.string.GREEKS);
				// For OPT and FOP the delta and gamma cells are blanked when a value is
				// null, so they do not keep text from an earlier bind.
				if (BaseUtils.isNotNull(record.delta())) {
					// For example, a delta of "0.45" is shown as "δ 0.45".
					m_value21.setText("\u03b4 " + record.delta()); // delta
				} else {
					m_value21.setText("");
				}
				if (BaseUtils.isNotNull(record.gamma())) {
					m_value22.setText("\u03b3 " + record.gamma()); // gamma
				} else {
					m_value22.setText("");
				}
			} else {
				if (secType == SecType.WAR || secType == SecType.IOPT) {
					m_title2.setText(R.string.MRK_PR);
					m_value21.setText(record.markPrice());
					m_value22.setText("");
				} else {
					if (secType == SecType.CMDTY || secType == SecType.CASH) {
						m_title2.setText(R.string.PRIOR_CLOSE);
						{
							// The block limits priceSupport to the prepare call for the
							// prior-close cell.
							CashPriceSupport priceSupport = new CashPriceSupport(record);
							PriceRenderer.prepare(priceSupport, m_value21, 
									record.close());
						}
						m_value21.setText(record.close());
						m_value22.setText("");
					} else {
						if (secType == SecType.BOND || secType == SecType.BILL) {
							m_title2.setText(R.string.LST_YILD);
							m_value21.setText(record.lastYield());
							m_value22.setText("");
						} else {
							if (secType == SecType.UNKNOWN) {
								m_title2.setText("");
								m_value21.setText("");
								m_value22.setText("");
							} else {
								m_title2.setText(R.string.HL_52);
								m_value21.setText(record.high52week());
								m_value22.setText(record.low52week());
							}
						}
					}
				}
			}
		}
		// Both secondary cells go back to the default color after every branch, so the frozen
		// color is never used here.
		m_value21.setTextColor(defaultFgColor());
		m_value22.setTextColor(defaultFgColor());
	}
	
	/*
	 * Supplies the record's price rendering hint to the price renderer
	 */
    public static class CashPriceSupport implements ICashPriceSupport {
        /**
         * Holds the bound record; getPriceRenderingHint reads the record's current hint on each
         * call.
         */
        public final Record m_record;
        public CashPriceSupport(Record record) {
            m_record = record;
        }
        @Override
        public int getPriceRenderingHint() {
            return m_record.priceRenderingHint();
        }
    };
}
