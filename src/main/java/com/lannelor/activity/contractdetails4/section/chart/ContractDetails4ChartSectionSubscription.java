/*
 * Links a contract-details chart section to market data and to the orders section. The constructor
 * registers the subscription with its owner's manager, builds the market-data logic from the
 * record and the section's flags, and keys the chart child by the record's contract. Subscribe and
 * unsubscribe run the parent's handling first, then forward to the market-data logic. Binding
 * first hands the orders section's live-orders model to the chart and then binds market data;
 * unbinding releases market data after the parent unbinds.
 */
package com.lannelor.activity.contractdetails4.section.chart;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.contractdetails.ContractDetailsData;
import com.lannelor.activity.contractdetails.ICDSubscriptionsManager;
import com.lannelor.activity.contractdetails4.IContractDetailsFragment4;
import com.lannelor.activity.contractdetails4.MktDataSubscriptionLogic;
import com.lannelor.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import com.lannelor.activity.contractdetails4.section.ContractDetails4SectionFragLogic;
import com.lannelor.activity.contractdetails4.section.orders.ContractDetails4OrderSubscription;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.ChartSubscription;
import com.lannelor.shared.activity.base.ChildSubscription;
import com.lannelor.shared.activity.base.ParentSubscription;
import com.lannelor.shared.activity.liveorders.ContractLiveOrdersTableModel;
import com.lannelor.shared.chart.ChartView;

import control.Record;

public class ContractDetails4ChartSectionSubscription extends ParentSubscription
{
	public final MktDataSubscriptionLogic mktDataLogic;

	public ContractDetails4ChartSectionSubscription(BaseSubscription.SubscriptionKey key, ContractDetails4SectionFragLogic owner,
													ContractDetails4SectionDescriptor sd, ContractDetailsData cdData)
	{
		super(key);

		ICDSubscriptionsManager sub_manager = owner.subscriptionManager();
		// A missing manager does not stop construction: the error is logged and the fields below
		// are still set up.
		if(sub_manager != null)
		{
			sub_manager.registerSubscription(this, owner.getCarouselIndex());
		}
		else
			logger().err("" +
					".constructor can't register subscription. CD subscription manager was not found");

		Record record = cdData.record();
		// The flags come from the section descriptor for this contract, so the same logic class
		// serves sections that need different market-data fields.
		mktDataLogic = new MktDataSubscriptionLogic(record, sd.sectionMktDataFlags(cdData));

		// chartSubscription() casts childSubscription(), so it relies on the child being the
		// ChartSubscription built by the keyed createChildSubscription below.
		ChartSubscription chart_subscription = chartSubscription();
		chart_subscription.key(record.conidExchObj(), record);
	}

	@Override
	public ChildSubscription createChildSubscription(BaseSubscription.SubscriptionKey subscriptionKey)
	{
		// Each child is a chart in the contract-details-4 mode; the key argument is not used.
		return new ChartSubscription(this,false, ChartView.Mode.contractDetails4);
	}

	public ChartSubscription chartSubscription()
	{
		return (ChartSubscription)childSubscription();
	}

	@Override
	public void onSubscribe()
	{
		super.onSubscribe();
		mktDataLogic.onSubscribe();
	}

	@Override
	public void onUnsubscribe()
	{
		super.onUnsubscribe();
		mktDataLogic.onUnSubscribe();
	}

	@Override
	public void preBind(IBaseFragment frag)
	{
		// The cast has no type check, unlike the instanceof test further down, so preBind expects
		// a contract-details-4 fragment.
		IContractDetailsFragment4 cdfrag = (IContractDetailsFragment4)frag;
		ICDSubscriptionsManager subscription_manager = cdfrag.subscriptionManager();
		if(subscription_manager != null)
		{
			// The orders model is attached before super.preBind runs; if the orders section is not
			// found or is of another type, the chart keeps whatever orders model it already had.
			BaseSubscription sub = subscription_manager.locateSubscription(ContractDetails4SectionDescriptor.ORDERS);
			if(sub instanceof ContractDetails4OrderSubscription)
			{
				ContractLiveOrdersTableModel orders = ((ContractDetails4OrderSubscription)sub).getModel();
				ChartSubscription chartSubscription = (ChartSubscription)childSubscription();
				if(chartSubscription != null)
				{
					chartSubscription.setOrdersModel(orders);
				}
			}
		}

		super.preBind(frag);
		if(frag instanceof IContractDetailsFragment4)
		{
			mktDataLogic.onBind((IContractDetailsFragment4)frag);
		}
	}

	@Override
	public void postUnbind(IBaseFragment frag)
	{
		super.postUnbind(frag);
		if(frag instanceof IContractDetailsFragment4)
		{
			mktDataLogic.onUnBind();
		}
	}

	/**
	 * The no-argument factory returns null; the chart child comes from the keyed overload above.
	 */
	@Override
	public ChildSubscription createChildSubscription(){ return null; }

	@Override
	public String loggerName(){ return "ContractDetails4ChartSectionSubscription"; }
}
