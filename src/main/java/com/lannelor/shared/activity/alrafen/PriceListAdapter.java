/*
 * Builds a vertical ladder of price rows around a symbol's current price, spaced one minTick
 * apart, and keeps at most one row selected. The constructor inflates the rows from highest to
 * lowest price and wraps each one in a PriceItemAdapter. Each adapter's text view carries the
 * adapter as its tag, so the one shared click listener can find the row that was clicked, clear
 * the other rows and report the new price to the registered PriceSelectedListener.
 * getSelectedPrice reads the selected row's text back through the same PriceRule that formatted
 * it.
 */
package com.lannelor.shared.activity.alrafen;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.ui.component.CenterScrollView;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.PriceRule;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PriceListAdapter {


	/**
	 * Row count is 9 on a large tablet, 7 on a tablet and 5 otherwise; it is computed once, when
	 * the class loads.
	 */
	public static final int PRICE_LIST_ITEMS_COUNT = BaseUIUtil.isLargeTablet(SharedFactory.getTwsApp().instance()) ? 9 : BaseUIUtil
			.isTablet() ? 7 : 5;

	public final CenterScrollView m_scroll;
	public final PriceRule m_priceRule;
	public final List    m_priceItems = new LinkedList();
	public PriceSelectedListener m_listener;

	public PriceListAdapter(Activity activity, LayoutInflater inflater, PriceRule priceRule, String symbol, String selectedPrice, double minTick, int itemSelectedBgColor){
		this(activity.getWindow().getDecorView(), inflater, priceRule, symbol,selectedPrice,minTick, itemSelectedBgColor);
	}

	public PriceListAdapter(View rootView, LayoutInflater inflater, PriceRule priceRule, String symbol, String selectedPrice, double minTick, int itemSelectedBgColor) {

		ViewGroup priceListcontainer = (ViewGroup) rootView.findViewById(R.id.price_list_container);
		m_scroll = (CenterScrollView) rootView.findViewById(R.id.price_list);
		m_priceRule = priceRule;

		// PRICE_LIST_ITEMS_COUNT / 2 is integer division, so floor does not change it; with 5
		// rows, price 10.00 and tick 0.05, lowestPrice is 9.90 and the top row below starts at
		// 9.90 + 4 * 0.05 = 10.10.
		double lowestPrice = priceRule.getPrice(symbol).value() - (Math.floor(PRICE_LIST_ITEMS_COUNT / 2) * minTick);
		double symbolPrice = (priceRule.allowNegativePrice() ? lowestPrice : Math.max(lowestPrice, 0d))
				+ (PRICE_LIST_ITEMS_COUNT - 1) * minTick;
		int selectedObjectIndex = -1;
		
		View item = null;
		//index is used as a position in the list
		for(int index = 0; index < PRICE_LIST_ITEMS_COUNT && ( !(symbolPrice < 0) || priceRule.allowNegativePrice()); index++){

			item = inflater.inflate(R.layout.alrafen_price_list_item, null);
			String price = priceRule.getPrice(symbolPrice).toString();

			// A row is selected only when the rule's formatted text exactly matches selectedPrice,
			// so a differently formatted but equal value does not match.
			boolean selected = BaseUtils.equals(selectedPrice, price);
			PriceItemAdapter adapter = new PriceItemAdapter(item, price,  selected, itemSelectedBgColor);
			// The listener goes on the text view rather than the row, because that is the view
			// whose tag holds the adapter.
			adapter.textView().setOnClickListener(m_onClickListener);
			m_priceItems.add(adapter);
			priceListcontainer.addView(item);

			
			symbolPrice-=minTick;
			
			
			// If several rows format to the same matching text, the last one found sets the index.
			if (selected) selectedObjectIndex = index;
			
		}

		if (selectedObjectIndex != -1) {
			// Rows after the middle index sit below the centre, so they scroll to BOTTOM; for
			// example, with 7 rows the middle is 3, and index 5 gives BOTTOM while index 1 gives
			// TOP.
			m_scroll.scrollPosition(selectedObjectIndex == Math.floor(PRICE_LIST_ITEMS_COUNT/2) ?
					CenterScrollView.ScrollPosition.CENTER :
						( 
					selectedObjectIndex > Math.floor(PRICE_LIST_ITEMS_COUNT/2) ? 
							CenterScrollView.ScrollPosition.BOTTOM 
							:
								CenterScrollView.ScrollPosition.TOP 
						)
					);
		}

		final View priceLadder = rootView.findViewById(R.id.price_ladder);
		// item is the last inflated row; it is measured UNSPECIFIED to get its natural height, and
		// the ladder is kept at least three rows tall, unless no row was built or no ladder view
		// exists.
		if (priceLadder != null && item != null){
			final int cvMeasureSpec = View.MeasureSpec.makeMeasureSpec(
					1,
					View.MeasureSpec.UNSPECIFIED);
			item.measure(cvMeasureSpec, cvMeasureSpec);
			priceLadder.setMinimumHeight(item.getMeasuredHeight() * 3);
		}
	}

	/**
	 * Returns 0 when no row is selected, which cannot be told apart from a selected price of 0.
	 */
	public double getSelectedPrice() {

		for (Iterator iterator = m_priceItems.iterator(); iterator.hasNext();) {
			PriceItemAdapter item = (PriceItemAdapter) iterator.next();
			if (item.selected()) {
				return m_priceRule.getPrice(item.textView().getText().toString()).value();
			}
		}

		return 0;
	}

	public final OnClickListener m_onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			final PriceItemAdapter adapter = (PriceItemAdapter) v.getTag();
			// Clicking the row that is already selected does nothing and fires no callback.
			if (!adapter.selected()) {
				for (Iterator iterator = m_priceItems.iterator(); iterator.hasNext();) {
					PriceItemAdapter item = (PriceItemAdapter) iterator.next();
					if (item.selected()) item.setSelected(false);
				}
				adapter.setSelected(true);
				if (m_listener != null) m_listener.onPriceSelected(adapter.textView().getText());
			}
		}
	};

	public void onPriceSelectedListener(PriceSelectedListener listener) {
		m_listener = listener;
	}

	/**
	 * Holds one row's text view and its selection state; the primary and secondary text colours
	 * are read from the theme once, in the constructor.
	 */
	public static class PriceItemAdapter {

		public final TextView m_priceTextView;
		public boolean m_selected;
		public int m_selectedBG;
		public int m_primaryColor;
		public int m_secondaryColor;

		public PriceItemAdapter(View item, CharSequence priceText, boolean selected, int selectedBg) {

			m_priceTextView = BaseUIUtil.findTextView(item, R.id.price_text);
			m_priceTextView.setText(priceText);
			m_selectedBG = selectedBg;

			m_primaryColor = BaseUIUtil.getColorFromTheme(item.getContext(), R.attr.primary_text);
			m_secondaryColor = BaseUIUtil.getColorFromTheme(item.getContext(), R.attr.secondary_text);

			setSelected(selected);
			m_priceTextView.setTag(this);
		}

		/**
		 * A selected row gets the solid background and the primary text colour, and an unselected
		 * row gets the selector drawable and the secondary colour.
		 */
		public void setSelected(boolean selected) {

			m_selected = selected;
			if (selected) m_priceTextView.setBackgroundColor(m_selectedBG);
			else m_priceTextView.setBackgroundResource(R.drawable.selector_alrafen_order_price_light);
			m_priceTextView.setTextColor(selected ? m_primaryColor : m_secondaryColor);
		}

		public boolean selected() {
			return m_selected;
		}

		public TextView textView() {
			return m_priceTextView;
		}
	}

	public interface PriceSelectedListener {

		void onPriceSelected(CharSequence price);
	}
}
