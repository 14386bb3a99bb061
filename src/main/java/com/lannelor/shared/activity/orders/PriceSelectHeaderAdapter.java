/*
 * Drives a price header. The constructor binds the last-price, change, bid/ask and snapshot
 * widgets once, then update repaints them from a Record. m_snapshotMode chooses between the live
 * market-data panel and the snapshot panel with exchange and time text. It also decides whether
 * the refresh icon shows or a snapshot animation runs. When an animation ends, its finish callback
 * goes through updateSnapshotButton, which may start it again and sets the refresh icon's enabled
 * state from the result.
 */
package com.lannelor.shared.activity.orders;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.component.SnapshotAnimation;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.Control;
import control.MktDataAvailability;
import control.Record;

public class PriceSelectHeaderAdapter {

	public final View m_container;
	public final TextView m_lastPrice;
	public final TextView m_changePrice;
	public final TextView m_changePercent;
	public final View m_bidPanel;
	public final TextView m_bidPrice;
	public final TextView m_bidSize;
	public final View askPanel;
	public final TextView m_askPrice;
	public final TextView m_askSize;
	public final View m_mdContainer;
	public final TextView m_exchangeText;
	public final TextView m_timeText;
	public final View m_detailsIcon;
	public final View m_refreshIcon;
	public final View m_snapshotDataPanel;
	public final View m_snapshotExchangesTimeS;
	public final Record m_record;
	public final int m_defLastColor;
	public final int m_defaultLastPriceBackgroundColor;
	public final int m_naTextColor;
	public final int m_positiveFrozenTextColor;
	public final int m_negativeFrozenTextColor;
	public final int m_DownColor;
	public final int m_UpColor;
	public final SnapshotAnimation m_snapshotAnimation;
	/**
	 * SnapshotAnimation runs this when an animation ends, looping back through
	 * updateSnapshotButton.
	 */
	public final Runnable m_snapshotAnimationFinishCallback = new Runnable()
	{
		@Override
		public void run()
		{
			updateSnapshotButton();
		}
	};
	public final Activity m_activity;
	/**
	 * switchToSnapshotMode sets it only from false to true; update, updateSnapshotVisibility and
	 * updateSnapshotButton read it on every call.
	 */
	public boolean m_snapshotMode;
	public PriceSelectHeaderAdapter(Activity activity, View v, View.OnClickListener listener, boolean snapshotMode, Record chartDialogRecord)
	{

		m_activity = activity;
		m_record = chartDialogRecord;
		m_snapshotMode = snapshotMode;
		m_container = v.findViewById(R.id.chart_price_select_header);
		m_lastPrice = (TextView) v.findViewById(R.id.last_price);
		m_changePrice = (TextView) v.findViewById(R.id.change_price);
		m_changePercent = (TextView) v.findViewById(R.id.change_percent);
		m_bidPanel = v.findViewById(R.id.bid_container);
		m_bidPrice = (TextView) v.findViewById(R.id.bid_price);
		m_bidSize = (TextView) v.findViewById(R.id.bid_size);
		askPanel = v.findViewById(R.id.ask_container);
		m_askPrice = (TextView) v.findViewById(R.id.ask_price);
		m_askSize = (TextView) v.findViewById(R.id.ask_size);

		m_refreshIcon = v.findViewById(R.id.refreshIcon);
		m_detailsIcon = v.findViewById(R.id.details_icon);
		m_snapshotExchangesTimeS = v.findViewById(R.id.snapshotExchangesTimeS);

		// Kept local, since it only needs the shared click listener set below.
		View snapshotText = v.findViewById(R.id.snapshot_refresh_text);
		m_snapshotAnimation = new SnapshotAnimation(v, R.id.bid_container, R.id.ask_container, R.id.bid_price, R.id.bid_size, R.id.bid_x, R.id.bid_label, -1, R.id.ask_price, R.id.ask_size, R.id.ask_x, R.id.ask_label, -1);

		m_mdContainer = v.findViewById(R.id.md_container);
		m_exchangeText = (TextView) v.findViewById(R.id.exchange_text);
		m_timeText = (TextView) v.findViewById(R.id.time_text);

		m_snapshotDataPanel = v.findViewById(R.id.price_panel_snapshot_data);

		// Read before any update, so it holds the layout's own last-price color, passed as the
		// default to the show-mode coloring.
		m_defLastColor = m_lastPrice.getCurrentTextColor();
		m_defaultLastPriceBackgroundColor = L.getColor(R.color.transparent_black);
		m_naTextColor = BaseUIUtil.getColorFromTheme( m_activity, R.attr.na_color);
		m_positiveFrozenTextColor = BaseUIUtil.getColorFromTheme( m_activity, R.attr.frozen_up);
		m_negativeFrozenTextColor = BaseUIUtil.getColorFromTheme( m_activity, R.attr.frozen_down);
		m_DownColor = BaseUIUtil.getColorFromTheme( m_activity, R.attr.negative);
		m_UpColor = BaseUIUtil.getColorFromTheme( m_activity, R.attr.positive);

		// All three clickable views share one listener, which receives the clicked view to tell
		// them apart.
		m_refreshIcon.setOnClickListener(listener);
		m_detailsIcon.setOnClickListener(listener);
		snapshotText.setOnClickListener(listener);
		// Runs last so panel visibility matches the initial mode before the first update.
		applySnapshotModeToPanels();

	}

	@SuppressWarnings("deprecation")
	public final void applySnapshotModeToPanels()
	{
		// The live market-data container and the two snapshot views are never visible at the same
		// time.
		BaseUIUtil.visibleOrGone(m_mdContainer, !m_snapshotMode);
		BaseUIUtil.visibleOrGone(m_snapshotDataPanel, m_snapshotMode);
		BaseUIUtil.visibleOrGone(m_snapshotExchangesTimeS, m_snapshotMode);
	}

	public void update(Record record)
	{
		// showMode, derived from the record and its exchange, picks both the background and the
		// text color of the last price.
		int showMode = BaseUIUtil.getMktDataShowMode(record, record.getExchangeOrListingExchange(), false);

		m_lastPrice.setBackgroundColor(BaseUIUtil.getShowModeBgColor(showMode, m_defaultLastPriceBackgroundColor, true, m_lastPrice.getContext()));
		m_lastPrice.setTextColor(BaseUIUtil.getShowModeFgColor(showMode, m_defLastColor, true, m_lastPrice.getContext()));

		int renderHint = record.priceRenderingHint();
		m_lastPrice.setText(formatPrice(renderHint, record.lastPrice()));

		String bidPrice = record.bidPrice();
		String askPrice = record.askPrice();

		// Both bid and ask panels hide together only when neither price exists; if just one
		// exists, both show and the missing side's null is still passed to createBidAskPrice.
		boolean showPanels = (bidPrice != null || askPrice != null);

		BaseUIUtil.visibleOrGone(showPanels, m_bidPanel);
		BaseUIUtil.visibleOrGone(showPanels, askPanel);

		if (showPanels)
		{
			CharSequence bid = BaseUIUtil.createBidAskPrice(bidPrice, renderHint);
			m_bidPrice.setText(bid);

			CharSequence ask = BaseUIUtil.createBidAskPrice(askPrice, renderHint);
			m_askPrice.setText(ask);

			if (m_bidSize != null)
				m_bidSize.setText(record.bidSize());

			if (m_askSize != null)
				m_askSize.setText(record.askSize());
		}

		// Frozen data swaps the up and down colors for their frozen variants below.
		boolean isFrozen = MktDataAvailability.isFrozen(record.mktDataAvailability());

		String changePrice = record.changePrice();
		int changePriceFgColor;
		// Non-numeric change gets the n/a color; otherwise, for example, a change
		// isMarketValueDown reports as down on frozen data gets m_negativeFrozenTextColor.
		if (BaseUIUtil.isNotNumeric(changePrice))
		{
			changePriceFgColor = m_naTextColor;
		}
		else if (BaseUIUtil.isMarketValueDown(changePrice))
		{
			changePriceFgColor = isFrozen ? m_negativeFrozenTextColor : m_DownColor;
		}
		else
		{
			changePriceFgColor = isFrozen ? m_positiveFrozenTextColor : m_UpColor;
		}

		CharSequence change = BaseUIUtil.createPipsPrice(changePrice, renderHint);
		BaseUIUtil.setChangePriceAndTextColor(change, m_changePrice, changePriceFgColor);

		// The percent reuses the color chosen from the price change, so the two always match.
		BaseUIUtil.setChangePriceAndTextColor(BaseUtils.notNull(record.changePercent()), m_changePercent, changePriceFgColor);

		updateSnapshotVisibility(record);

		if(m_snapshotMode)
		{
			m_exchangeText.setVisibility(View.VISIBLE);
			BaseUIUtil.setSnapshotDataPanelTexts(m_activity, m_exchangeText, m_timeText, record);
		}
		else
		{
			m_exchangeText.setVisibility(View.GONE);
		}

		m_container.requestLayout();
	}

	public final CharSequence formatPrice(int hint, String priceTxt)
	{
		// Applies the hint-dependent last-price formatting first, then the pip styling.
		return BaseUIUtil.createPipsPrice(BaseUIUtil.formatLastPriceIfNeeded(hint, priceTxt), hint);
	}

	public final void updateSnapshotVisibility(Record record)
	{
		boolean showRefresh = false;
		boolean showDetails = false;
		boolean startAnimation = false;

		// Without the show-exchanges feature both icons hide and no animation starts.
		if (Control.instance().allowedFeatures().allowShowExchanges())
		{
			String mktDataAvaliability = record.mktDataAvailability();
			boolean isLiveMode = !m_snapshotMode;
			// true in snapshot mode, or when the availability string is not a short one and reports snapshot data
			boolean snapshotApplies = !isLiveMode || ((mktDataAvaliability == null || mktDataAvaliability.length() >= 2) && MktDataAvailability.isSnapshot(mktDataAvaliability));
			// Details is live-mode only; when snapshot applies, live mode shows refresh and
			// snapshot mode animates instead, so the two never happen together.
			showDetails = !m_snapshotMode && MktDataAvailability.isDetails(mktDataAvaliability);
			showRefresh = snapshotApplies && (!m_snapshotMode);
			startAnimation = snapshotApplies && m_snapshotMode;
		}

		BaseUIUtil.visibleOrGone(m_refreshIcon, showRefresh);
		BaseUIUtil.visibleOrGone(m_detailsIcon, showDetails);

		// The animation is driven by the snapshot record from Control, not by the record passed
		// in.
		if (startAnimation)
			startSnapshotIconAnimationIfNeeded(getSnapshotRecord());
	}

	public void updateSnapshotButton()
	{
		// With no activity there is nothing to post to, so the refresh icon's state is left as it
		// is.
		if(m_activity == null)
			return;
		
		m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				boolean enable = true;

				// Outside snapshot mode, or with no record to key the lookup, the icon is enabled;
				// otherwise the animation's return value decides.
				if (m_snapshotMode && m_record != null)
				{
					enable = startSnapshotIconAnimationIfNeeded(getSnapshotRecord());
				}

				m_refreshIcon.setEnabled(enable);
			}
		});
	}

	public final Record getSnapshotRecord()
	{
		// Keyed by the constructor record's conidExch, so m_record must be non-null when this
		// runs.
		return Control.instance().getSnapshotRecord(m_record.conidExch());
	}

	public final boolean startSnapshotIconAnimationIfNeeded(Record record)
	{
		// Outside snapshot mode nothing animates and true comes back, which updateSnapshotButton
		// turns into an enabled icon.
		if (m_snapshotMode)
			return m_snapshotAnimation.startSnapshotIconAnimationIfNeeded(record, m_snapshotAnimationFinishCallback);
		else
			return true;
	}

	@SuppressWarnings("deprecation")
	public void applyAlpha(float alpha)
	{
		m_snapshotExchangesTimeS.setAlpha(alpha);
	}

	public void switchToSnapshotMode()
	{
		// A repeat call does nothing; only panel visibility changes here, and icons and texts wait
		// for the next update.
		if (!m_snapshotMode)
		{
			m_snapshotMode = true;
			applySnapshotModeToPanels();
		}
	}
}
