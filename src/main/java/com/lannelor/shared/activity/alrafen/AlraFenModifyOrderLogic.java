/*
 * Runs the screen that changes the price of an existing order. The constructor reads the order id,
 * contract, base and new price, side and order rules from the launching Intent, then wires the
 * transmit button. initSubscription must be called next, because the price list and the message
 * both read the subscription's rules and selected price. Picking a price in the list stores it in
 * the subscription and redraws the "from → to" message. onModifyOrder sends the adapter's current
 * price through the subscription.
 */
package com.lannelor.shared.activity.alrafen;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;

import control.PriceRule;

import orders.OrderRulesDataParcelable;
import orders.OrderRulesResponse;

public class AlraFenModifyOrderLogic {

	public final View m_contentView;
	public final IAlraFenModifyOrderProvider m_provider;
	/**
	 * Falls back to 0 when the Intent carries no order id.
	 */
	public Long m_orderId;
	public String m_basePrice;
	public String m_newPrice;
	/**
	 * Only 'B' is shown as a buy; any other value, including the '0' default, is shown as a sell.
	 */
	public char m_side;
	/**
	 * Never null once construction finishes, because a missing parcel makes the constructor throw
	 * before this is assigned.
	 */
	public final OrderRulesResponse m_orderRules;
	public PriceListAdapter m_priceListAdapter;
	public Button m_transmit;
	public String m_conidExch;
	public TextView m_modifyMessageText;
	public IAlraFenModifyOrderSubscription m_subscription;
	
	public AlraFenModifyOrderLogic(IAlraFenModifyOrderProvider provider, View contentView, Intent intent) {
		m_provider = provider;
		m_contentView = contentView;
		m_conidExch = intent.getStringExtra("com.lannelor.activity.conidExchange");
		m_orderId = intent.getLongExtra("com.lannelor.act.order.orderId", 0);
		m_basePrice = intent.getStringExtra("com.lannelor.activity.alrafen.basePrice");
		m_newPrice = intent.getStringExtra("com.lannelor.activity.alrafen.newPrice");
		m_side = intent.getCharExtra("com.lannelor.act.contractdetails.orderSide", '0');
        OrderRulesDataParcelable orderRulesParcel;
        // API 33 and later use the typed overload; older releases use the untyped call, which is
        // deprecated from API 33 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        	orderRulesParcel = intent.getParcelableExtra("com.lannelor.act.order.orderRules", OrderRulesDataParcelable.class);
    	} else {
    		orderRulesParcel = intent.getParcelableExtra("com.lannelor.act.order.orderRules");
    	}

        if (orderRulesParcel == null) {
			throw new IllegalArgumentException("Order rules were not found in intent");
		} else {
			m_orderRules = OrderRulesResponse.parseMessage(orderRulesParcel);
		}
		// Views are looked up inside m_contentView, so that layout must already hold these ids
		// when the constructor runs.
		m_modifyMessageText = (TextView) findViewById(R.id.alrafen_modify_description);
        initTransmitButton();
	}
	
	public View findViewById(int id) {
		return m_contentView.findViewById(id);
	}
	
	/**
	 * Must run before updateModifyMessage, onModifyOrder or onSaveInstanceStateGuarded, since they
	 * all dereference m_subscription or the adapter built here.
	 */
	public void initSubscription(IAlraFenModifyOrderSubscription s) {
		m_subscription = s;
		initPriceList();
		updateModifyMessage();
	}

	public void initTransmitButton() {
		m_transmit = (Button)findViewById(R.id.modify_order_button);
		m_transmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_provider.doTransmit(0);
			}
		});
	}
	
	public void updateModifyMessage() {
		String selectedPriceStr = getSelectedPriceStr(m_subscription.orderRules().getPriceRule());
		// Builds an HTML fragment that convertToStyledText renders with bold prices, e.g. base
		// "10.50" and selection "10.60" give FROM <b>10.50 </b>TO <b>10.60 </b> with the localized
		// words.
		StringBuffer price = new StringBuffer(L.getString(R.string.FROM)).append(" <b>").append(m_basePrice)
				.append(" </b>").append(L.getString(R.string.TO)).append(" <b>").append(selectedPriceStr)
				.append(" </b>");
		String side = m_side == 'B' ? L.getString(R.string.BUY) : L.getString(R.string.SELL);
		String msg = L.getString(R.string.MODIFY_PRICE_EXISTING_ORDER, side, price.toString());
		m_modifyMessageText.setText(BaseUIUtil.convertToStyledText(msg));
	}

	public void initPriceList() {
		OrderRulesResponse rules = m_subscription.orderRules();
		PriceRule priceRule = rules.getPriceRule();
		String selectedPriceStr = getSelectedPriceStr(priceRule);
		// The step is looked up for the selected price, so the list steps in the increment that
		// applies to that price.
		double priceIncrValue = priceRule.getPriceIncrement(rules.priceIncrementForPrice(selectedPriceStr)).value();
		m_priceListAdapter = new PriceListAdapter(m_provider.contentView(), m_provider.getLayoutInflater(), 
				priceRule, m_newPrice, selectedPriceStr, priceIncrValue, m_provider.statusBarColor());
		m_priceListAdapter.onPriceSelectedListener(new PriceListAdapter.PriceSelectedListener() {
			@Override
			public void onPriceSelected(CharSequence newPrice) {
				// Rules are re-read from the subscription at selection time, and the chosen text
				// is parsed back to a double before storing.
				PriceRule priceRule = m_subscription.orderRules().getPriceRule();
				m_subscription.selectedPrice(priceRule.getPrice(newPrice.toString()).value());
				updateModifyMessage();
			}
		});
	}

	/**
	 * A negative stored price (the subscription starts at -1) means nothing is chosen yet, so it
	 * is seeded from m_newPrice. A positive value is formatted through the rule; otherwise the raw
	 * m_newPrice string is returned. For example, with -1 stored and m_newPrice "12.34", 12.34 is
	 * stored and its formatted form is returned.
	 */
	public final String getSelectedPriceStr(PriceRule priceRule) {
		if (m_subscription.selectedPrice() < 0) {
			m_subscription.selectedPrice(priceRule.getPrice(m_newPrice).value());
		}
		return m_subscription.selectedPrice() > 0 ? priceRule.getPrice(m_subscription.selectedPrice()).toString() : m_newPrice;
	}
	
	public void onModifyOrder() {
		m_subscription.transmitOrderModification(m_orderId, m_priceListAdapter.getSelectedPrice());
	}

	/**
	 * Copies the adapter's choice into the subscription so the list rebuilt later starts from it
	 * instead of reseeding from m_newPrice.
	 */
	public void onSaveInstanceStateGuarded(Bundle outState) {
		m_subscription.selectedPrice(m_priceListAdapter.getSelectedPrice());
    }

	// 13 - confirmation dialog, 16 - warning dialog
	public Dialog onCreateDialog(int id) {
    	// Any other id yields null.
    	switch (id) {
    		case 13:
				return m_subscription.confirmationDialog();
			case 16:
				return m_subscription.warningDialog();
    	}
		return null;
	}

	public OrderRulesResponse orderRules() { return m_orderRules; }

	public char side() { return m_side; }
}
