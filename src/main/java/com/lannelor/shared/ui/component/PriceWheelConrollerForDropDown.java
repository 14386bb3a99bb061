/*
 * Drives a drop-down price wheel for order entry: it formats and parses wheel values through a
 * PriceRule, sets the wheel's lower bound from what the rule permits, and can show a bid/ask/mid
 * panel above the wheel. When a Record is supplied, the constructor builds a BidAskUpdaterHandler,
 * and the first PhoneWheelView created subscribes one record listener. That listener is kept in a
 * shared field, so later wheel views do not subscribe again, and destroy() unsubscribes it. On
 * each record change the ask, bid and mid prices are formatted through the rule and sent two ways:
 * to the handler, which fills the panel after a 100 ms delay, and to every wheel item through a
 * posted runnable. Panel clicks are forwarded to onItemClicked; the mid-price type fields switch
 * the order type to MIDPRICE, and the market entry clears the value and switches to MARKET.
 */
package com.lannelor.shared.ui.component;

import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.orders.IOrderEntryHolder;
import com.lannelor.shared.activity.orders.OrderParamItemWheelEditor;
import com.lannelor.shared.activity.orders.OrderUtils;
import com.lannelor.shared.activity.wheeleditor.PriceWheelTextViewContainer;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.IDestroyable;
import com.connection.util.BaseUtils;

import control.IRecordListener;
import control.Price;
import control.PriceRule;
import control.Record;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import orders.OrderType;
import orders.OrderTypeToken;

import utils.S;

public class PriceWheelConrollerForDropDown extends DoubleWheelControllerForDropDown implements IDestroyable
{
	/**
	 * Placeholder for a missing price, shown in the panel and in the wheel items;
	 * processClickCallback ignores clicks whose text equals it.
	 */
	public static final String N_A = L.getString(R.string.N_A);
	/**
	 * Market data fields the record listener requests from the record through flags().
	 */
	public static final FlagsHolder BID_ASK_FLAG = new FlagsHolder(MktDataField.BID_PRICE, MktDataField.ASK_PRICE, MktDataField.MID_PRICE);
	public final PriceRule m_priceRule;
	public final Record m_record;
	public final IOrderEntryHolder m_orderEntryHolder;
	public final BidAskUpdaterHandler m_bidAskUpdateHandler;
	public final boolean m_highlightSelected;
	public final OrderParamItemWheelEditor m_orderParam;
	/**
	 * Stays null until a PhoneWheelView subscribes, which only happens when the bid/ask handler
	 * exists; destroy() skips unsubscribing while it is null.
	 */
	public IRecordListener m_recordListener;

	public PriceWheelConrollerForDropDown(ViewGroup wheelContainer, double step, PriceRule priceRule, Record record, boolean showNone, IOrderEntryHolder orderEntryHolder, OrderParamItemWheelEditor orderParam, boolean highlightSelected) {
		super(wheelContainer, step, showNone);
		m_orderEntryHolder = orderEntryHolder;
		m_orderParam = orderParam;
		m_priceRule = priceRule;
		m_record = record;
		// The inner bid/ask layout starts hidden and is first made visible by the handler's task;
		// the outer container is visible only when a record is present.
		final View dropDownContainer = wheelContainer.findViewById(R.id.layout_wheel_holder);
		final View bidAskContainer = wheelContainer.findViewById(R.id.layout_bid_ask_container);
		final View bidAskLayout = bidAskContainer.findViewById(R.id.layout_bid_ask);
		bidAskLayout.setVisibility(View.GONE);
		final boolean listeningForMD = isListeningForMD();
		bidAskContainer.setVisibility(listeningForMD ? View.VISIBLE : View.GONE);
		// With no record the handler stays null, and no listener is ever created; orderParam and
		// orderEntryHolder are only dereferenced here when a record exists.
		m_bidAskUpdateHandler = listeningForMD ?
			new BidAskUpdaterHandler(bidAskContainer, dropDownContainer,
				showNone, orderParam.isMidPriceWidgetAllowedToDisplay(), orderEntryHolder.side()) : null;
		m_highlightSelected = highlightSelected;
	}

	@Override
	public IntegerWheelAdapter[] createAdapters(WheelAdapterLogicHolder holder) {
		// Lower bound from the rule: negatives allowed gives -1000000, zero allowed gives 0,
		// otherwise one step. For example, with step 0.01 and neither allowed, a holder value of 0
		// is raised to 0.01 in the adjusted holder.
		double minValue;
		if (m_priceRule.allowNegativePrice()) {
			minValue = -1000000.0;
		} else if(m_priceRule.allowZeroPrice()) {
			minValue = 0;
		} else {
			minValue = holder.step();
		}
		// The adjusted holder, not the argument, is passed to the superclass; the argument is only
		// read here.
		WheelAdapterLogicHolder newLogicHolder = holder.createCopy().min(minValue);
		if (holder.value() < minValue) {
			newLogicHolder.value(minValue);
		}
		return super.createAdapters(newLogicHolder);
	}

	@Override
	public String getStringValue(double value) {
		// Double.MIN_VALUE serves as the "none" sentinel and renders as PriceRule.NONE; any other
		// value is scaled by multiplier() before the rule formats it.
		return value != Double.MIN_VALUE ? OrderUtils.getPriceString(value * multiplier(), m_priceRule)
			: PriceRule.NONE;
	}

	@Override
	public Double parseToDouble(String text) {
		// Text recognised as "none" maps to NONE_VALUE. Otherwise the rule parses the text, with
		// the superclass parser as fallback when the rule returns null, and values the rule treats
		// as empty come back as null.
		if (PriceRule.isNone(text)) {
			return PriceRule.NONE_VALUE;
		}
		final Price price = m_priceRule.getPrice(text);
		final double value = price != null ? price.value() : super.parseToDouble(text);
		return PriceRule.isEmptyValue(value) ? null : value;
	}

	@Override
	public WheelView createInnerWheelView(View.OnClickListener clickCallback, String value) {
		// The current value is passed as the selected item only when highlighting is enabled;
		// otherwise the item gets null.
		return new PhoneWheelView(container(), clickCallback, !m_highlightSelected ? null : value);
	}

	@Override
	public void processClickCallback(String text) {
		// Drops clicks on the placeholder text, so a missing price can never be picked as a value;
		// they are only logged.
		if (!BaseUtils.equals(text, N_A)) {
			super.processClickCallback(text);
		} else {
			S.log("PriceWheelConrollerForDropDown.onItemClicked ignored " + text);
		}
	}

	public final void changeOrderTypeToZeroSpread() {
		m_orderEntryHolder.setOrderType(new OrderType(OrderTypeToken.MIDPRICE.key()), true);
	}

	/**
	 * Must be called when the controller is discarded, or the record keeps notifying the listener.
	 */
	@Override
	public void destroy() {
		if (m_record != null && m_recordListener != null) {
			m_record.unsubscribe(m_recordListener);
		}
	}

	public boolean isListeningForMD() {
		return m_record != null;
	}

	/**
	 * Wheel view whose rows are PriceWheelTextViewContainer items; it keeps the selected item text
	 * so that each price update can pass it along to the rows.
	 */
	public final class PhoneWheelView extends WheelViewForDropDown {
		public final String m_selectedItem;

		public PhoneWheelView(ViewGroup wheelContainer, View.OnClickListener clickCallback, String selectedItem) {
			super(wheelContainer, clickCallback, selectedItem);
			m_selectedItem = selectedItem;
			// Subscribes only when a handler exists and no listener has yet been created, so the
			// record gets a single listener per controller.
			if(m_bidAskUpdateHandler != null && m_recordListener == null) {
				m_recordListener = new IRecordListener() {
					@Override
					public void onRecordChanged(Record record) {
						// Prices are read from m_record and formatted through the controller's
						// rule. A missing ask or bid stays null, while a missing mid becomes N_A.
						final String askPrice = parsePriceWithRule(m_record.askPrice());
						final String bidPrice = parsePriceWithRule(m_record.bidPrice());
						final String midPrice = BaseUtils.isNotNull(m_record.midPrice()) ?
							parsePriceWithRule(m_record.midPrice()) : N_A;
						// Availability comes from the record passed to the callback, not from
						// m_record.
						final String mktDataAvailability = record.mktDataAvailability();
						m_bidAskUpdateHandler.update(askPrice, bidPrice, midPrice, mktDataAvailability);
						final LinearLayout container = PhoneWheelView.this.container();
						// Row updates are posted to the container's message queue so they run on
						// its thread; the captured strings are final copies for this change.
						container.post(new Runnable() {
							@Override
							public void run() {
								// Every child is cast to PriceWheelTextViewContainer, which holds
								// because createTextView inflates only that type.
								for(int i = 0; i < container.getChildCount(); i++) {
									((PriceWheelTextViewContainer)container.getChildAt(i)).updatePrice(
										askPrice, bidPrice, midPrice, m_selectedItem, mktDataAvailability);
								}
							}
						});
					}

					@Override
					public FlagsHolder flags() {
						return BID_ASK_FLAG;
					}
				};
				m_record.subscribe(m_recordListener);
			}
		}

		@Override
		public TextViewHolder createTextView(LayoutInflater layoutInflater) {
			// Inflated with no parent. The null prices give the new row an initial state that
			// knows only the selected item until the first record update.
			PriceWheelTextViewContainer textViewContainer =
				(PriceWheelTextViewContainer) layoutInflater.inflate(R.layout.wheel_item_price_drop_down, null, false);
			textViewContainer.updatePrice(null, null, null, m_selectedItem, null);
			return new TextViewHolder(textViewContainer.priceTextView(), textViewContainer);
		}

		@Override
		public void initResources(Resources resources) {
			super.initResources(resources);
			// Applies the drop-down text size after the superclass has set up its resources.
			textSize(L.getDimensionPixels(R.dimen.order_entry_drop_down_item_text_size));
			wheelItemSelectDrawableRes(0);
		}

		/**
		 * Returns null for a null or empty value. Otherwise the value is parsed, with
		 * Double.MAX_VALUE as the default, and re-rendered through getStringValue, so feed prices
		 * match the wheel's own formatting; the result is trimmed.
		 */
		public final String parsePriceWithRule(String value) {
			String result = null;
			if (BaseUtils.isNotNull(value)) {
				final double price = PriceWheelConrollerForDropDown.this.parseValue(value, Double.MAX_VALUE);
				result = PriceWheelConrollerForDropDown.this.getStringValue(price).trim();
			}
			return result;
		}
	}

	/**
	 * Owns the panel views. update() records the latest strings and schedules m_task on this
	 * Handler to apply them.
	 */
	public class BidAskUpdaterHandler extends Handler {
		public final TextView m_askField;
		public final TextView m_bidField;
		public final TextView m_midField;
		public final TextView m_noneField;
		public final View m_marketContainer;
		public final View m_midPriceSellField;
		public final View m_midPriceBuyField;
		public final TextView m_askLabel;
		public final TextView m_bidLabel;
		public final TextView m_midLabel;
		public final TextView m_bidDiamond;
		public final TextView m_midDiamond;
		public final TextView m_askDiamond;
		public final View m_askContainer;
		public final View m_bidContainer;
		public final View m_midContainer;
		public final View m_bidAskHolder;
		public final View m_wheelHolder;
		public String m_bidPrice, m_midPrice, m_askPrice, m_mktDataAvailability;

		public BidAskUpdaterHandler(View bidAskContainer, View wheelHolder, boolean showNone, boolean allowMidPrice, char side) {
			m_wheelHolder = wheelHolder;
			m_askContainer = bidAskContainer.findViewById(R.id.ask_container);
			m_midContainer = bidAskContainer.findViewById(R.id.mid_container);
			m_bidContainer = bidAskContainer.findViewById(R.id.bid_container);
			m_marketContainer = bidAskContainer.findViewById(R.id.market_container);
			m_askField = (TextView) bidAskContainer.findViewById(R.id.ask_price);
			m_bidField = (TextView) bidAskContainer.findViewById(R.id.bid_price);
			m_midField = (TextView) bidAskContainer.findViewById(R.id.mid_price);
			m_noneField = (TextView) bidAskContainer.findViewById(R.id.none);
			m_midPriceBuyField = bidAskContainer.findViewById(R.id.mid_price_type_buy);
			m_midPriceSellField = bidAskContainer.findViewById(R.id.mid_price_type_sell);
			m_askLabel = (TextView) bidAskContainer.findViewById(R.id.ask_label);
			m_bidLabel = (TextView) bidAskContainer.findViewById(R.id.bid_label);
			m_midLabel = (TextView) bidAskContainer.findViewById(R.id.mid_label);
			m_bidDiamond = (TextView) bidAskContainer.findViewById(R.id.bid_diamond);
			m_midDiamond = (TextView) bidAskContainer.findViewById(R.id.mid_diamond);
			m_askDiamond = (TextView) bidAskContainer.findViewById(R.id.ask_diamond);
			// Diamond views are optional in the layout, hence the null checks. They start hidden,
			// and the task later decides whether to decorate them.
			if (m_bidDiamond != null) {
				m_bidDiamond.setVisibility(View.GONE);
			}
			if (m_midDiamond != null) {
				m_midDiamond.setVisibility(View.GONE);
			}
			if (m_askDiamond != null) {
				m_askDiamond.setVisibility(View.GONE);
			}
			m_askLabel.setText(L.getString(R.string.ASK).toUpperCase());
			m_bidLabel.setText(L.getString(R.string.BID).toUpperCase());
			m_midLabel.setText(L.getString(R.string.MID).toUpperCase());
			m_bidAskHolder = bidAskContainer.findViewById(R.id.layout_bid_ask);
			m_askField.setText("");
			m_bidField.setText("");
			m_midField.setText("");
			// Maps a click on a price container to that price's TextView, so onItemClicked
			// receives the view that holds the price text. Mid-price type clicks change the order
			// type and pass null. Any other view, such as the none field or the whole container,
			// is forwarded unchanged.
			class WheelItemClickListener implements View.OnClickListener {
				@Override
				public void onClick(View view) {
					if (view == m_askContainer) {
						view = m_askField;
					} else if (view == m_bidContainer) {
						view = m_bidField;
					} else if (view == m_midContainer) {
						view = m_midField;
					} else if (view == m_midPriceBuyField || view == m_midPriceSellField) {
						changeOrderTypeToZeroSpread();
						view = null;
					}
					onItemClicked(view);
				}
			}
			final WheelItemClickListener brokerMDClickListener = new WheelItemClickListener();
			m_askContainer.setOnClickListener(brokerMDClickListener);
			m_bidContainer.setOnClickListener(brokerMDClickListener);
			m_midContainer.setOnClickListener(brokerMDClickListener);
			m_noneField.setOnClickListener(brokerMDClickListener);
			m_midPriceBuyField.setOnClickListener(brokerMDClickListener);
			m_midPriceSellField.setOnClickListener(brokerMDClickListener);
			// The none field shows only with showNone. The mid-price buy field needs allowMidPrice
			// and side 'B', and the sell field needs allowMidPrice and side 'S'.
			BaseUIUtil.visibleOrGone(m_noneField, showNone);
			BaseUIUtil.visibleOrGone(m_midPriceBuyField, allowMidPrice && side == 'B');
			BaseUIUtil.visibleOrGone(m_midPriceSellField, allowMidPrice && side == 'S');
			bidAskContainer.setOnClickListener(brokerMDClickListener);
			// The market entry is shown and given a click listener only when the order parameter
			// asks for it.
			final boolean enableMarketItem = m_orderParam.displayMarketOrderTypeItem();
			BaseUIUtil.visibleOrGone(m_marketContainer, enableMarketItem);
			if(enableMarketItem) {
				m_marketContainer.setOnClickListener(view -> {
					final OrderParamItemWheelEditor orderParam = PriceWheelConrollerForDropDown.this.m_orderParam;
					// The value is cleared before the order type becomes MARKET, and then the
					// click is forwarded like any other item.
					orderParam.setValue(null);
					m_orderEntryHolder.setOrderType(new OrderType(OrderTypeToken.MARKET.key()), false);
					onItemClicked(view);
				});
			}
		}

		/**
		 * Each call overwrites the pending strings and posts m_task 100 ms later. Tasks already
		 * queued are not removed, so every one that runs applies whatever strings are latest at
		 * that moment.
		 */
		public final void update(String askPrice, String bidPrice, String midPrice, String mktDataAvailability) {
			m_askPrice = askPrice;
			m_bidPrice = bidPrice;
			m_midPrice = midPrice;
			m_mktDataAvailability = mktDataAvailability;
			postDelayed(m_task, 100);
		}

		/**
		 * Fills the panel from the stored strings, writing N_A and hiding the diamond for any
		 * missing price.
		 */
		public final Runnable m_task = new Runnable() {
			@Override
			public void run() {
				if (BaseUtils.isNotNull(m_askPrice)) {
					m_askField.setText(m_askPrice);
				} else {
					m_askField.setText(N_A);
					if (m_askDiamond != null) {
						m_askDiamond.setVisibility(View.GONE);
					}
				}
				if (BaseUtils.isNotNull(m_bidPrice)) {
					m_bidField.setText(m_bidPrice);
				} else {
					m_bidField.setText(N_A);
					if (m_bidDiamond != null) {
						m_bidDiamond.setVisibility(View.GONE);
					}
				}
				// Mid is shown only when all three prices exist and it differs from both bid and
				// ask. For example, bid "10.00", ask "10.05" and mid "10.00" display N_A.
				if (BaseUtils.isNotNull(m_midPrice) && BaseUtils.isNotNull(m_askPrice) && BaseUtils.isNotNull(m_bidPrice)) {
					final String value = BaseUtils.equals(m_midPrice, m_bidPrice) ||
						BaseUtils.equals(m_midPrice, m_askPrice) ? N_A : m_midPrice;
					m_midField.setText(value);
				} else {
					m_midField.setText(N_A);
					if (m_midDiamond != null) {
						m_midDiamond.setVisibility(View.GONE);
					}
				}

				// Diamonds are decorated only for prices that are present; mid uses the same
				// three-price condition as its text.
				if(m_bidDiamond != null && BaseUtils.isNotNull(m_bidPrice)) {
					PriceWheelTextViewContainer.decorateMktDataHintIfNeeded(m_mktDataAvailability, m_bidDiamond);
				}
				if(m_midDiamond != null && BaseUtils.isNotNull(m_midPrice) &&
					BaseUtils.isNotNull(m_askPrice) && BaseUtils.isNotNull(m_bidPrice)) {
					PriceWheelTextViewContainer.decorateMktDataHintIfNeeded(m_mktDataAvailability, m_midDiamond);
				}
				if(m_askDiamond != null && BaseUtils.isNotNull(m_askPrice)) {
					PriceWheelTextViewContainer.decorateMktDataHintIfNeeded(m_mktDataAvailability, m_askDiamond);
				}
				// Reveals the inner panel on the first run. The wheel holder's width is set to
				// MATCH_PARENT on every run.
				if (m_bidAskHolder.getVisibility() != View.VISIBLE) {
					m_bidAskHolder.setVisibility(View.VISIBLE);
				}
				m_wheelHolder.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			}
		};
	}
}
