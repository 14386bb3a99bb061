package com.lannelor.shared.activity.alerts;

import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.connection.util.BaseUtils;

import contract.ContractInfo;

import control.Control;
import control.PriceRule;
import control.Record;

import orders.IOrderRulesProcessor;
import orders.OrderRulesResponse;

import utils.S;

/**
 * State of the condition editor that outlives the activity: the chosen contract, the edited price
 * and percent, and the price rules of the contract. The rules are requested as soon as a contract
 * is known; once they arrive the provider builds its price editor from them.
 */
public class ConditionEditorSubscriptionLogic {

	public final StatefullSubscription m_subscription;
	public final StatefullSubscription.SyncMessageState m_messageState;
	public IConditionEditProvider m_provider;

	public String m_conidExch;
	public String m_contractDetails;
	/** Price of the edited condition; null for a new one, which then starts at the market price. */
	public String m_price;
	public Integer m_percent;
	public OrderRulesResponse m_rules;
	public String m_rulesRequestId;

	public ConditionEditorSubscriptionLogic(StatefullSubscription subscription, IConditionEditProvider provider) {
		m_subscription = subscription;
		m_provider = provider;
		m_messageState = subscription.new SyncMessageState();
	}

	/** Caption of a contract in an alert condition: its symbol and descriptions, empty parts skipped. */
	public static String getAlertContractDetails(String symbol, String description1, String description2) {
		StringBuilder sb = new StringBuilder();
		for (String part : new String[] { symbol, description1, description2 }) {
			if (BaseUtils.isNotNull(part)) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(part);
			}
		}
		return sb.toString();
	}

	public void setProvider(IConditionEditProvider provider) {
		m_provider = provider;
	}

	public boolean priceRulesProcessed() {
		return m_rules != null;
	}

	public PriceRule priceRule() {
		return m_rules != null ? m_rules.getPriceRule() : null;
	}

	public int percent() {
		return m_percent != null ? m_percent : 0;
	}

	public void setPercentIfNull(int value) {
		if (m_percent == null) {
			m_percent = value;
		}
	}

	/** The price step of the rules' increment band that holds the price. */
	public double getStepForPrice(double price) {
		return priceRule().getPriceIncrement(m_rules.priceIncrementForPrice(price)).value();
	}

	/**
	 * The edited condition's price; for a new condition the last price of the contract's market
	 * data, else the preset limit price of the rules, else 0.
	 */
	public double priceValue() {
		String price = m_price;
		if (BaseUtils.isNull(price) && m_conidExch != null) {
			Record record = Control.instance().getRecord(m_conidExch);
			price = record != null ? record.lastPrice() : null;
		}
		PriceRule priceRule = priceRule();
		if (BaseUtils.isNotNull(price) && priceRule != null) {
			try {
				return priceRule.getPrice(price).value();
			} catch (Exception e) {
				S.warning("ConditionEditorSubscriptionLogic.priceValue can't parse price " + price + ": " + e);
			}
		}
		return m_rules != null && m_rules.limitPrice() != null ? m_rules.limitPrice() : 0;
	}

	public String conidExch() {
		return m_conidExch;
	}

	public String contractDetails() {
		return m_contractDetails;
	}

	/** Takes the contract of an edited condition, unless one is already chosen. */
	public void setConidExchIfNull(String conidExch, String contractDetails, String price) {
		if (m_conidExch == null) {
			m_price = price;
			setContract(conidExch, contractDetails);
		}
	}

	/** A newly chosen contract starts at its market price. */
	public void selectedContract(ContractSelectedParcelable contract) {
		ContractInfo info = contract.contractInfo();
		m_price = null;
		setContract(contract.conidExch(), getAlertContractDetails(info.symbol(), info.description1(), info.description2()));
	}

	public void setContract(String conidExch, String contractDetails) {
		m_conidExch = conidExch;
		m_contractDetails = contractDetails;
		m_rules = null;
		if (m_rulesRequestId != null) {
			Control.instance().removeCommand(m_rulesRequestId);
		}
		m_rulesRequestId = Control.instance().requestRules(conidExch, 'B', null, m_rulesProcessor);
	}

	public final IOrderRulesProcessor m_rulesProcessor = new IOrderRulesProcessor() {
		@Override
		public void onOrderRules(OrderRulesResponse rules) {
			m_rules = rules;
			m_rulesRequestId = null;
			m_subscription.runOnUIThread(new Runnable() {
				@Override
				public void run() {
					m_provider.processPriceRules();
				}
			});
		}

		@Override
		public void fail(String reason) {
			m_rulesRequestId = null;
			showMessage(reason);
		}
	};

	public void showMessage(String message) {
		m_messageState.showMessage(message);
	}
}
