/*
 * Abstract view holder for an expanded contract-details row. On each update it reads the row's
 * CtExpanderDataProvider, fills the bid and ask texts, shows either the embedded chart or a status
 * text in its place, refreshes the partition allocation helper, and shows the option exercise
 * panel when the record has a non-false exercise value. Two pieces of state persist across
 * updates: the last conidEx, which the exercise click handler reads, and a flag that keeps a
 * snapshot animation from restarting. When the holder is built for legs only, the body is hidden
 * and update does nothing.
 */
package com.lannelor.shared.ui.table;

import amc.table.BaseTableRow;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.partitions.PartitionAllocationHelper;
import com.lannelor.shared.chart.ChartPaintData;
import com.lannelor.shared.chart.ChartView;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.ZigzagUtil;
import com.connection.util.BaseUtils;

import control.Control;
import control.Record;

import utils.S;

public abstract class ExpandContDetViewHolder extends ViewHolder
{
	public final ChartView 	m_chartView;
	public final TextView 	m_chartStatusView;
	public final View 		m_bidAskContainer;
	public final TextView 	m_bidSizeXPrice;
	public final TextView 	m_askPriceXSize;
	public final View		m_expanderBody;
	public final int		m_chartHeight;
	/**
	 * Set after a snapshot animation starts and cleared only when the chart data cannot paint, so
	 * the animation runs once until the chart is replaced by a status text.
	 */
	public boolean 			m_snapshotAnimationStarted;
	
	public  final PartitionAllocationHelper 	m_partitionAllocationHelper;
	
	/**
	 * Stored on every update that has a provider; the exercise click handler uses whatever value
	 * the last such update left.
	 */
	public String m_conidEx;
	public String m_bboExchangesKey;
	
	public final boolean m_showLegsOnly;
	
	public static final String SNAPSHOT = L.getString(R.string.SNAPSHOT);
	public static final String DETAILS = L.getString(R.string.DETAILS);
	
	public final View m_optionExerciseContainer;
	
	public static float getExpanderChartFont()
	{
		return L.getDimension(R.dimen.chart_row_font_size);
	}
	
	public ExpandContDetViewHolder(View root, boolean showLegsOnly)
	{
		super(root);

		m_showLegsOnly = showLegsOnly;
		m_expanderBody = root.findViewById(R.id.expander_body);
		if (showLegsOnly) {
			m_expanderBody.setVisibility(View.GONE);
		}
		m_chartView = (ChartView) root.findViewById(R.id.chart_view);
		// Passes false; in the shown code, the chart bitmap is recycled by
		// CtExpanderDataProvider.cleanup.
		m_chartView.recycleBitmap(false);
		m_chartView.chartFontSize(getExpanderChartFont());
		// Fixed pixel height, used for both the chart and the status view so the row keeps its
		// height when one replaces the other.
		m_chartHeight = L.getDimensionPixels(R.dimen.embedded_chart_height_new);
		
		m_chartStatusView = (TextView)root.findViewById(R.id.chart_status_view);

		m_bidSizeXPrice = (TextView) root.findViewById(R.id.bidSizeXPrice);
		BaseUIUtil.accessabilityDescription(m_bidSizeXPrice, null, "BID_SIZE_X_PRICE");

		m_askPriceXSize = (TextView) root.findViewById(R.id.askPriceXSize);
		BaseUIUtil.accessabilityDescription(m_askPriceXSize, null, "ASK_PRICE_X_SIZE");

		m_bidAskContainer = root.findViewById(R.id.bid_ask);
		
		m_optionExerciseContainer = root.findViewById(R.id.portfolio_position_container);
		m_optionExerciseContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// m_conidEx is read at click time, so the ticket opens for the record from the
				// most recent update.
				ZigzagUtil.openExerciseTicketScreen(Control.instance().getRecord(m_conidEx));
			}
		});

		LayoutInflater inflater = (LayoutInflater) root.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		m_partitionAllocationHelper = new PartitionAllocationHelper(inflater, root);
	}

	public final int chartWidth(View anyViewInTable)
	{
		// Integer percentage of the screen width: for example, 1080 * 80 / 100 = 864 px.
		return BaseUIUtil.getScreenWidth(anyViewInTable.getContext()) * L.getInteger(R.integer.embedded_chart_width_weight) / 100;
	}

	@Override
	public void update(BaseTableRow row)
	{
		if (m_showLegsOnly) {
			return;
		}
		
		// A row without a provider goes to the else branch, which blanks the panel and hides the
		// chart.
		CtExpanderDataProvider expanderDataProvider = (CtExpanderDataProvider)row.expanderDataProvider();
		if (expanderDataProvider != null)
		{
			Record record =  expanderDataProvider.record();
			String value = record.getExchangeOrListingExchange();
			int showModeRecord = BaseUIUtil.getMktDataShowMode(record, value, false);

			m_conidEx = record.conidExch();
			m_bboExchangesKey = record.bboExchangeKeys();
			
			// show mode 2: market data not available
			if (showModeRecord != 2)
			{
				String bidSize = record.bidSize();
				String askSize = record.askSize();
				CharSequence bid = BaseUIUtil.createBidAskPrice(record.bidPrice(), record.priceRenderingHint());
				CharSequence ask = BaseUIUtil.createBidAskPrice(record.askPrice(), record.priceRenderingHint());
				// A side counts as present when either its price or its size is non-null.
				boolean hasBid = BaseUtils.isNotNull(bid) || BaseUtils.isNotNull(bidSize);
				boolean hasAsk = BaseUtils.isNotNull(ask) || BaseUtils.isNotNull(askSize);
				// In LTR, bid reads "size x price" and ask reads "price x size"; in RTL the two
				// parts are swapped and forced left-to-right. For example, bid size 100 at 1.25
				// gives "100 x 1.25" in LTR and "1.25 x 100" in RTL. A missing side gets "", and
				// when both sides are missing both texts become null, which hides the container.
				if (hasBid || hasAsk)
					setBidAskPanel(
							hasBid ? BaseUIUtil.isInRtl() ? BaseUIUtil.forceLTRTextDirection(String.format("%s x %s", S.notNull(bid), BaseUtils.notNull(bidSize))) : String.format("%s x %s", BaseUtils.notNull(bidSize), S.notNull(bid)) : "", 
							hasAsk ? BaseUIUtil.isInRtl() ? BaseUIUtil.forceLTRTextDirection(String.format("%s x %s", BaseUtils.notNull(askSize), S.notNull(ask))) : String.format("%s x %s", S.notNull(ask), BaseUtils.notNull(askSize)) : "");
				else
					setBidAskPanel(null, null);
			}
			else
				setBidAskPanel(
						"???", 
						"???");
			
			ChartPaintData chartPaintData = expanderDataProvider.chartPaintData();

			// When the data cannot paint, the status view takes the chart's exact width and
			// height, so the row size does not change.
			if (!chartPaintData.canPaint())
			{
				String errorText = chartPaintData.errorText();

				m_chartView.setVisibility(View.GONE);
				m_chartStatusView.setVisibility(View.VISIBLE);
				m_chartStatusView.setText(errorText);
				ViewGroup.LayoutParams params = m_chartStatusView.getLayoutParams();
				params.width = chartWidth(m_chartStatusView);
				params.height = m_chartHeight;
				m_chartStatusView.setLayoutParams(params);
				
				
				if (Control.logAll()) {
					S.log("Adapter bitmap REMOVED "+expanderDataProvider.keyString()+" TEXT:" + errorText, true);
				}

				// Clearing the flag lets the next snapshot data start its animation again.
				m_snapshotAnimationStarted = false;
			}
			else
			{
				m_chartStatusView.setVisibility(View.GONE);
				m_chartView.setVisibility(View.VISIBLE);
				m_chartView.setChartPaintData(chartPaintData);
				
				// Starts the animation only on the first update that has snapshot data, because
				// later updates find the flag already set.
				if (chartPaintData.isChartSnapshot() && !m_snapshotAnimationStarted) {
					m_chartView.startSnapshotAnimation(chartPaintData);
					m_snapshotAnimationStarted = true;
				}

				ViewGroup.LayoutParams params = m_chartView.getLayoutParams();
				params.width = chartWidth(m_chartView);
				params.height = m_chartHeight;
				m_chartView.setLayoutParams(params);

				if (Control.logAll()) {
					S.log("Adapter ChartPaintData SET " + expanderDataProvider.conidEx() + " " + chartPaintData, true);
				}
			}
			m_partitionAllocationHelper.update(record);			

			String optionExerciseZigzag = record.optionExerciseZigzag();
			// Shown for any non-null value other than the string "false"; for example, "true"
			// shows the panel and "false" hides it.
			BaseUIUtil.visibleOrGone(m_optionExerciseContainer, 
					BaseUtils.isNotNull(optionExerciseZigzag) && !BaseUtils.equals(optionExerciseZigzag, Boolean.FALSE.toString()));
		}
		else {
			// The empty strings make setBidAskPanel hide the container, and the helper gets null
			// in place of a record.
			setBidAskPanel("", "");
			m_chartStatusView.setVisibility(View.GONE);
			m_chartView.setVisibility(View.GONE);
			m_partitionAllocationHelper.update(null);
			m_optionExerciseContainer.setVisibility(View.GONE);
		}
	}
	
	public final void setBidAskPanel(CharSequence bid, CharSequence ask)
	{
		// Both null and "" hide the container; only non-empty text, including "???", shows it.
		boolean vis = BaseUtils.isNotEmpty(bid) || BaseUtils.isNotEmpty(ask);
		BaseUIUtil.visibleOrGone(m_bidAskContainer, vis);

		m_bidSizeXPrice.setText(bid);
		m_askPriceXSize.setText(ask);
	}
}
