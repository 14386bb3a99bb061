/*
 * Owns one price-select chart child and, when the chart trader supports the contract, a
 * live-orders model attached to that chart. The orders subscription follows the parent's
 * lifecycle: it opens before the parent subscribes and closes after it unsubscribes. It is also
 * re-opened when the account changes, and cleanup destroys the model. The child chart can reuse
 * the shared bundle of a contract-details chart, found through an int carried in the subscription
 * key.
 */
package com.lannelor.activity.orders;

import account.Account;

import amc.datamodel.orders.ContractLiveOrdersLogic;

import android.app.Activity;
import android.os.Bundle;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.contractdetails2.ContractDetailsSubscription2;
import com.lannelor.shared.activity.base.ChartSubscription;
import com.lannelor.shared.activity.base.ChildSubscription;
import com.lannelor.shared.activity.base.ParentSubscription;
import com.lannelor.shared.activity.liveorders.ContractLiveOrdersTableModel;
import com.lannelor.shared.chart.ChartTraderModel;
import com.lannelor.shared.chart.ChartView;
import com.connection.util.BaseUtils;

import control.Control;
import control.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * The orders model is final but is null for unsupported contracts, so every orders method checks
 * it first.
 */
public class ChartPriceSelectSubscription extends ParentSubscription {
	public static final List ORDERS_MD_FLAGS = new ArrayList<>();
	public Account m_account;
	public final ContractLiveOrdersTableModel m_contractOrdersModel;
	public boolean m_priceChangedInChartTrader = false;

	public ChartPriceSelectSubscription(Record record, SubscriptionKey key) {
		super(key);
		// The child chart must already exist once super(key) returns, since it is cast and keyed
		// here straight away.
		ChartSubscription ctrader = chartSubscription();
		ctrader.key(record.conidExchObj(), record);
		if (ChartTraderModel.isSupportedContract(record)) {
		  // The model gets its own copy of ORDERS_MD_FLAGS and overrides the order flags, logger
		  // name and server id prefix so that its traffic is kept apart from other live-orders
		  // models.
		  m_contractOrdersModel = new ContractLiveOrdersTableModel(record.conidExchObj(), new ArrayList(ORDERS_MD_FLAGS)) {
		    @Override
		    public long ordersFlags() {
		      return super.ordersFlags() | 0x1800000L;
		    }
		    @Override
		    public String loggerName() {
		      return "ChartPriceSelectSubscription.ContractLiveOrdersTableModel"; 
		    }
		    @Override
		    public String serverIdPrefix() {
		      return "ps";
		    }
		  };
		  ((ContractLiveOrdersLogic)m_contractOrdersModel.helper()).unsubscribeOnDestroy(false);
	    ctrader.setOrdersModel(m_contractOrdersModel);
		} else {
		  // A null model marks a contract the chart trader does not support.
		  m_contractOrdersModel = null;
		}
	}
	
  @Override
  public void cleanup(Activity act) {
    // Any Activity that is not a BaseActivity fails this cast with ClassCastException.
    cleanup((BaseActivity<?>)act);
  }

  public void cleanup(BaseActivity<?> act) {
		super.cleanup(act);
		cleanup();
	}

	@Override
	public void cleanup(IBaseFragment fragment) {
		super.cleanup(fragment);
		cleanup();
	}
	
	/**
	 * Shared tail of both cleanup paths; when no orders model exists, it does nothing.
	 */
	private void cleanup() {
		if(m_contractOrdersModel != null) {
	    m_contractOrdersModel.destroy();
		}
	}
	
	@Override
	public ChildSubscription createChildSubscription(SubscriptionKey key) {
		// The key must be a ChartPriceSelectChartSubscriptionKey or this cast throws; -1 means
		// there is no contract-details subscription to borrow from.
		int contractDetailsSubscriptionKey = ((ChartPriceSelectChartSubscriptionKey)key).m_contractDetailsSubscriptionKey;
		final Bundle sharedBundle;
		ChartSubscription contractDetails;
		// If the lookup finds nothing, the chart starts without a shared bundle rather than
		// failing.
		if(contractDetailsSubscriptionKey != -1 && (contractDetails = ContractDetailsSubscription2.locateChartSubscription(contractDetailsSubscriptionKey)) != null) {
			sharedBundle = contractDetails.sharedBundle();
		} else {
			sharedBundle = null;
		}
		final ChartSubscription result = new ChartSubscription(this, true, ChartView.Mode.priceSelect);
		if(sharedBundle != null) {
			result.sharedBundle(sharedBundle);
		}
		return result;
	}
	
	public ChartSubscription chartSubscription() {
		return (ChartSubscription)childSubscription();
	}

  @Override
  public void onSubscribe() {
    // Orders are subscribed before the parent and unsubscribed after it, mirroring each other.
    subscribeOrders();    
    super.onSubscribe();
  }
  @Override
  public void onUnsubscribe() {
    super.onUnsubscribe();
    unsubscribeOrders();
  }
  
  private void subscribeOrders() {
    // The isOrdersSubscribed guard stops double subscription; the account falls back to the global
    // one on first use.
    if (m_contractOrdersModel != null && !m_contractOrdersModel.isOrdersSubscribed()) {
      if (m_account == null) {
        m_account = Control.instance().account();
      }
      m_contractOrdersModel.subscribeData(m_account);
    }
  }
  private void unsubscribeOrders() {
    if (m_contractOrdersModel != null && m_contractOrdersModel.isOrdersSubscribed()) {
      m_contractOrdersModel.unsubscribeData();
    }
  }
  
  public void notifyAccountChanged(Account account) {
    // Does nothing for an equal account; otherwise the order is unsubscribe, swap, subscribe, so
    // the model is never left subscribed under the old account.
    if (!BaseUtils.equals(m_account, account)) {
      unsubscribeOrders();
      m_account = account;
      subscribeOrders();
    }
  }
  
  @Override
  public ChildSubscription createChildSubscription() {
    return null;
  }
  
  /**
   * @return the priceChangedInChartTrader
   */
  public boolean getPriceChangedInChartTrader() {
    return m_priceChangedInChartTrader;
  }
  
  /**
   * @param priceChangedInChartTrader the priceChangedInChartTrader to set
   */
  public void setPriceChangedInChartTrader(boolean priceChangedInChartTrader) {
    m_priceChangedInChartTrader = priceChangedInChartTrader;
  }
  
	/**
	 * Carries the contract-details subscription id, or -1 for none, into createChildSubscription.
	 */
	public static final class ChartPriceSelectChartSubscriptionKey extends SubscriptionKey {
		public final int m_contractDetailsSubscriptionKey;
		
		public ChartPriceSelectChartSubscriptionKey(SubscriptionKey key, int contractDetailsSubscriptionKey) {
			super(key);
			m_contractDetailsSubscriptionKey = contractDetailsSubscriptionKey;
		}
	}
}
