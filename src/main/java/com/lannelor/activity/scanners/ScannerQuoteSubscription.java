/*
 * Parent subscription for the scanner quote screen. It owns a ScannerQuoteTableModel whose data
 * subscription starts in onSubscribe and stops in onUnsubscribe and cleanup. It creates an
 * ExpandedRowSubscription as its child for expanded rows, and it registers itself with
 * SubscriptionMgr on construction and on each subscribe. Bind, unbind, failure and resubscribe
 * events are passed on to the attached ScannerActivity.
 */
package com.lannelor.activity.scanners;

import android.app.Activity;

import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.ChildSubscription;
import com.lannelor.shared.activity.base.ExpandedRowSubscription;
import com.lannelor.shared.activity.base.ParentSubscription;
import com.lannelor.shared.activity.scanners.IScannerQuoteSubscription;
import com.lannelor.shared.activity.scanners.ScannerQuoteTableModel;

import java.util.Arrays;

import utils.S;

public class ScannerQuoteSubscription extends ParentSubscription implements IScannerQuoteSubscription
{
	@Override
	public void requestFail(String[] reason)
	{
		// The failure is logged even when no activity is attached to receive it.
		S.err("Failed to receive scanner quotes!" + Arrays.toString(reason));

		ScannerActivity activity = (ScannerActivity)activity();
		if (activity != null) {
			activity.requestFail(reason);
		}
	}
	
	@Override
	public void preBind(Activity activity0)
	{
		// The table is bound before the base class binds, and unbound before the base class
		// unbinds in postUnbind.
		ScannerActivity activity = (ScannerActivity) activity0;
		activity.bindTable();
		super.preBind(activity);
	}
	
	@Override
	public void postUnbind(Activity activity0)
	{
		ScannerActivity activity = (ScannerActivity) activity0;
		activity.unbindTable();
		super.postUnbind(activity);
	}
	
	@Override
	public void onSubscribe()
	{
		// The model subscribes before the parent does; unsubscribing runs in the reverse order.
		m_model.subscribeData();
		super.onSubscribe();
		SubscriptionMgr.setSubscription(this);
		S.log( "Scanner quotes subscribed", true );
	}
	
	@Override
	public void onUnsubscribe()
	{
		super.onUnsubscribe();
		m_model.unsubscribeData();
		S.log( "Scanner quotes unsubscribed", true );
	}
	
	@Override
	public void resubscribe()
	{
		super.resubscribe();
		ScannerActivity activity = (ScannerActivity)activity();
		if( activity != null ) {
			activity.resubscribed();
		}
	}
	
	@Override
	public void cleanup(Activity activity)
	{
		super.cleanup(activity);
		// The model is checked for null before it unsubscribes during cleanup.
		if (m_model != null) {
			m_model.unsubscribeData();
		}
	}
	
	public ScannerQuoteSubscription(ScannerQuoteTableModel model, BaseSubscription.SubscriptionKey key)
	{
		super( key );
		m_model = model;
		
		SubscriptionMgr.setSubscription( this );
	}
	
	@Override
	public ScannerQuoteTableModel model()
	{
		return m_model;
	}
	
	@Override
	public ChildSubscription createChildSubscription()
	{
		return new ExpandedRowSubscription(this);
	}
	
	@Override
	public ExpandedRowSubscription expandedRowSubscription()
	{
		return (ExpandedRowSubscription)childSubscription();
	}
	
	public ScannerQuoteTableModel m_model;

}
